/*
 * Points the parser at XHTML 1.0 Transitional DTD and entity files bundled beside this class:
 * resolveEntity checks the public id against a fixed table, then looks for a known file name in
 * the system id, and returns null otherwise so the parser resolves the entity itself.
 */
package com.dallator.diff.filter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Resolves XHTML DTDs and entity files to copies bundled as class resources.
 */
class XhtmlEntityResolver implements EntityResolver {

    private Map<String, String> publicIdMap = null;
    
    /**
     * Creates a new XhtmlEntityResolver instance
     */
    public XhtmlEntityResolver() {
        publicIdMap = new HashMap<String, String>();
        publicIdMap.put("-//W3C//DTD XHTML 1.0 Transitional//EN", "dtd/xhtml1-transitional.dtd");
        publicIdMap.put("-//W3C//ENTITIES Latin 1 for XHTML//EN", "dtd/xhtml-lat1.ent");
        publicIdMap.put("-//W3C//ENTITIES Symbols for XHTML//EN", "dtd/xhtml-symbol.ent");
        publicIdMap.put("-//W3C//ENTITIES Special for XHTML//EN", "dtd/xhtml-special.ent");
    }
    
    public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
        String uri = null;
        try {
            // The system id checks find a file name anywhere in the trimmed id, so a system id
            // ending in xhtml-lat1.ent maps to dtd/xhtml-lat1.ent.
            if (publicId != null && publicIdMap.get(publicId) != null) {
                // If public id is mapped, return built-in entity
                uri = publicIdMap.get(publicId);
            } else if (systemId.trim().indexOf("xhtml1-transitional.dtd") != -1) {
                uri = "dtd/xhtml1-transitional.dtd";
            } else if (systemId.trim().indexOf("xhtml-lat1.ent") != -1) {
                uri = "dtd/xhtml-lat1.ent";
            } else if (systemId.trim().indexOf("xhtml-special.ent") != -1) {
                uri = "dtd/xhtml-special.ent";
            } else if (systemId.trim().indexOf("xhtml-symbol.ent") != -1) {
                uri = "dtd/xhtml-symbol.ent";
            } 
        } catch (Exception e) {
            // An exception during lookup, such as a null system id with an unmapped public id, is
            // printed and leaves uri null, so null is returned.
            e.printStackTrace();
        } 
        if (uri != null) {
            // The resource URL becomes the system id, with the encoding fixed to UTF-8.
            InputSource is = new InputSource(this.getClass().getResource(uri).toString());
            is.setEncoding("utf-8");
            return is;
        } else {
            return null;
        }
    }       
}
