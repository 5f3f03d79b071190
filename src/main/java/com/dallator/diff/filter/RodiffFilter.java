/*
 * Acts as a SAX filter between a parent XMLReader and downstream handlers: parse registers it as
 * the parent's entity resolver, DTD, content, error and lexical handler, and most events are
 * relayed to the handlers held in its own fields. Elements in the rodiff namespace are swallowed,
 * and while one is open its character data collects in a buffer that its end tag releases with a
 * label from buildLabel. Inside such an annotation, ins and del children get their own buffer and
 * force an insert or delete label. The first forwarded element has its namespace declarations
 * rewritten, elements carrying ignore-element lose that and the rodiff change attributes, and
 * lorsatia prefix mappings are dropped. The in-flags, buffer and currentAttributes are instance
 * state set in startElement and cleared in endElement, so an instance serves one parse at a time
 * with events in document order.
 */
package com.dallator.diff.filter;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Filters RoDiff annotations in XHTML.
 * Text inside rodiff comment, cdata or pi elements is buffered, and at the endElement
 * flushBuffer emits it as a CDATA section, comment or processing instruction labelled
 * with its change type.
 */
public class RodiffFilter extends XMLFilterImpl implements ContentHandler, DTDHandler, EntityResolver, ErrorHandler, LexicalHandler {
    
    /** Set while inside an ins element of an annotation */
    private boolean inInsert = false;
    /**
     * Set between the start and end of a rodiff comment element by setRodiffFlag, which makes
     * flushBuffer emit a comment.
     */
    private boolean inComment = false;
    /**
     * Set while a rodiff cdata element is open; flushBuffer checks it before inComment and inPi,
     * so CDATA output wins if several are set.
     */
    private boolean inCdata = false;
    /**
     * Raised by startDocument and lowered at the first element outside the rodiff namespace, so
     * only that element gets its namespace declarations rewritten.
     */
    private boolean atDocumentStart = false;

    /** Buffer */
    private StringBuffer buffer = null;
    /** Current attributes for label */
    AttributesImpl currentAttributes = null;
    
    /** Parent reader */
    private XMLReader parentReader = null;
    /** Entity resolver */
    private EntityResolver entityResolver = null;
    /** DTD handler */
    private DTDHandler dtdHandler = null;
    /** Content handler */
    private ContentHandler contentHandler = null;
    /** Error handler */
    private ErrorHandler errorHandler = null;
    
    boolean inDtd = false;
    
    boolean pendingFlag = false;
    StringBuffer textBuffer =  null;
    
    /** Set while inside a del element of an annotation */
    private boolean inDelete = false;
    /**
     * Set while a rodiff pi element is open; the buffer is then emitted as a processing
     * instruction whose target is the label.
     */
    private boolean inPi = false; // for comments the inComment flag is enough
    /**
     * Prefix whose mappings are not passed on and whose xmlns declaration is removed from the
     * first forwarded element.
     */
    private String lorsatiaPrefix = "lorsatia";
    /**
     * Label stems; buildLabel appends the rodiff:index value, so insertLabel with index 2 gives
     * insert2.
     */
    static String insertLabel = "insert";
    static String deleteLabel = "delete";
    static String unchangedLabel = "unchanged";
    /**
     * Matched by qualified name; an element carrying it is forwarded with it, rodiff:insert and
     * rodiff:delete removed.
     */
    static String ignoreElementAttribute = "ignore-element";
    /**
     * True while a forwarded style element is open; an annotation inside it with no change
     * attribute gets an empty label.
     */
    private boolean inStyle = false;

    /**
     * Leaves the parent null; setParent must be called before parse, or registerWithParent throws.
     */
    public RodiffFilter () {
    }
    
    /**
    * Construct an RodiffFilter instance
    */
    public RodiffFilter (XMLReader parent) {
        // Goes through setParent, so a null parent throws NullPointerException here.
        setParent(parent);
    }
    
    /**
    * Set the parent reader
    */
    public void setParent (XMLReader parent) {
        if (parent == null)
          throw new NullPointerException ("Null parent");
        parentReader = parent;
    }
    
    
    /**
    * Get the Parent Reader
    */
    public XMLReader getParent() {
        return parentReader;
    }
    
    
    /**
    * Set Reader Feature
    * 
    * @param featureId the feature id
    * @param state the feature state
    */
    public void setFeature (String featureId, boolean state)
        throws SAXNotRecognizedException, SAXNotSupportedException {
        // Features go straight to the parent; with no parent every feature is reported as
        // unrecognised.
        if (parentReader != null)
            parentReader.setFeature (featureId, state);
        else
            throw new SAXNotRecognizedException ("Feature: " + featureId);
    }
    
    
    /**
    * Get Reader Feature
    * 
    * @param featureId the feature id
    * @return the feature
    */
    public boolean getFeature (String featureId) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (parentReader != null)
            return parentReader.getFeature (featureId);
        else
            throw new SAXNotRecognizedException ("Feature: " + featureId);
    }
    
    
    /**
    * Set Reader Property
    * 
    * @param propertyId the property id
    * @param value the property state
    */
    public void setProperty (String propertyId, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (parentReader != null)
            parentReader.setProperty (propertyId, value);
        // Without a parent, the lexical handler property is silently accepted
        else if (propertyId.equals ("http://xml.org/sax/properties/lexical-handler"))
            ;
        else {
            throw new SAXNotRecognizedException ("Property: " + propertyId);
        }
    }
    
    
    /**
    * Get Reader Property
    * 
    * @param propertyId the property id
    * @return the property
    */
    public Object getProperty (String propertyId) throws SAXNotRecognizedException, SAXNotSupportedException {
        if (parentReader != null)
            return parentReader.getProperty (propertyId);
        else
            throw new SAXNotRecognizedException ("Property: " + propertyId);
    }
    
    
    /**
    * Set Entity Resolver
    */
    public void setEntityResolver (EntityResolver handler) {
        // Handlers are kept in this filter's fields, not given to the parent, which receives the
        // filter itself in registerWithParent; null is refused, so a handler once set cannot be
        // cleared.
        if (handler == null)
          throw new NullPointerException ("Null entity resolver");
        else
            entityResolver = handler;
    }
    
    
    /**
    * Get Entity Resolver
    */
    public EntityResolver getEntityResolver () {
        return entityResolver;
    }
    
    
    /**
    * Set DTD Handler
    */
    public void setDTDHandler (DTDHandler handler) {
        if (handler == null)
          throw new NullPointerException ("Null DTD handler");
        else
            dtdHandler = handler;
    }
    
    
    /**
    * Get DTD Handler
    */
    public DTDHandler getDTDHandler () {
        return dtdHandler;
    }
    
    
    /**
    * Set Content Handler
    */
    public void setContentHandler (ContentHandler handler) {
        if (handler == null)
          throw new NullPointerException ("Null content handler");
        else
            contentHandler = handler;
    }
    
    
    /**
    * Get Content Handler
    */
    public ContentHandler getContentHandler () {
        return contentHandler;
    }
    
    
    /**
    * Set Error Handler
    */
    public void setErrorHandler (ErrorHandler handler) {
        if (handler == null)
          throw new NullPointerException ("Null error handler");
        else
            errorHandler = handler;
    }
    
    
    /**
    * Get Error Handler
    */
    public ErrorHandler getErrorHandler () {
        return errorHandler;
    }
    
    
    /**
    * Parse
    * 
    * @param source the input source
    */
    public void parse (InputSource source) throws SAXException, IOException {
        // Must run before the parent parses so every event is routed through this filter's
        // callbacks instead of reaching the downstream handlers directly.
        registerWithParent();
        parentReader.parse (source);
    }
    
    
    /**
    * Parse (URI) 
    */
    public void parse (String systemId) throws SAXException, IOException {
        // Wraps the system id and takes the same path as parse(InputSource).
        parse (new InputSource (systemId));
    }
    
    
    //
    // EntityResolver
    //
    
    public InputSource resolveEntity (String publicId, String systemId) throws SAXException, IOException {
    	// Returning null when no resolver is set lets the parent fall back to its default
    	// resolution.
    	if (entityResolver != null) 
            return entityResolver.resolveEntity (publicId, systemId);
    	else 
            return null;
    }
    
    
    //
    // DTDHandler
    //
    
    public void notationDecl (String name, String publicId, String systemId) throws SAXException {
        if (dtdHandler != null)
            dtdHandler.notationDecl (name, publicId, systemId);
    }
    
    
    public void unparsedEntityDecl (String name, String publicId, String systemId, String notationName) throws SAXException {
        if (dtdHandler != null)
            dtdHandler.unparsedEntityDecl (name, publicId, systemId, notationName);
    }
    
    
    //
    // ContentHandler
    //
    
    /**
    * Set document locator
    */
    public void setDocumentLocator (Locator locator) {
        if (contentHandler != null)
        	contentHandler.setDocumentLocator (locator);
    }
    
    
    public void startDocument () throws SAXException {
        atDocumentStart = true;
        if (contentHandler != null)
            contentHandler.startDocument ();
    }
    
    
    public void endDocument () throws SAXException {
        if (contentHandler != null)
            contentHandler.endDocument ();
    }
    
    
    /**
     * Mappings for the lorsatia prefix are dropped both at start and at end, so the calls
     * downstream stay paired.
     */
    public void startPrefixMapping (String prefix, String uri) throws SAXException {
        // Filter lorsatia prefix
        if (!lorsatiaPrefix.equals (prefix) && contentHandler != null)
            contentHandler.startPrefixMapping (prefix, uri);
    }
    
    
    public void endPrefixMapping (String prefix) throws SAXException {
        // Filter lorsatia prefix
        if (!lorsatiaPrefix.equals (prefix) && contentHandler != null)
           contentHandler.endPrefixMapping (prefix); 
    }
    
    
    /**
     * Rewrites attributes in up to two steps, then either opens an annotation buffer, opens an ins
     * or del buffer inside an annotation, or forwards the element.
     */
    public void startElement (String namespaceUri, String localName, String qname, Attributes attributes) throws SAXException {
        // Scrub out the lorsatia prefixes
        AttributesImpl newAtts = null;
        int lorsatiaIndex;
        // Rodiff elements met before it leave the flag raised, so the rewrite lands on the first
        // element that is actually forwarded.
        if (atDocumentStart && !namespaceUri.equals("http://www.dallator.com/ns/diff/rodiff")) {
            atDocumentStart = false;
            // At the first element that is not a rodiff annotation (which is never forwarded), munge attributes
            newAtts = new AttributesImpl(attributes);
            // The first element gets a copy of its attributes with any xmlns:lorsatia declaration
            // removed, so the lorsatia namespace never reaches the output.
            if (0 < newAtts.getLength() && (0 <= (lorsatiaIndex = newAtts.getIndex("http://www.w3.org/2000/xmlns/", lorsatiaPrefix)))) {
                newAtts.removeAttribute(lorsatiaIndex);
            }
            // Checks the parser's original attributes, not the copy, for an xmlns:rodiff
            // declaration and adds one bound to the rodiff namespace when absent.
            String namespace = attributes.getValue("http://www.w3.org/2000/xmlns/", "rodiff");
            if (namespace == null){
                newAtts.addAttribute("http://www.w3.org/2000/xmlns/", "rodiff", "xmlns:rodiff", "CDATA", "http://www.dallator.com/ns/diff/rodiff");
                
            }
            // The default namespace declaration is looked up under the xmlns namespace with local
            // name xmlns; when absent, the XHTML namespace is declared.
            String xns = attributes.getValue("http://www.w3.org/2000/xmlns/", "xmlns");
            if (xns == null) {
                // Ensure that the document element keeps an xmlns declaration
                newAtts.addAttribute("http://www.w3.org/2000/xmlns/", "xmlns", "xmlns", "CDATA", "http://www.w3.org/1999/xhtml");
            }
            // From here on the rewritten copy is what gets forwarded and what the ignore-element
            // check reads.
            attributes = newAtts;
        }
        if (attributes != null && attributes.getValue(ignoreElementAttribute) != null) {
            newAtts = new AttributesImpl(attributes);

            // No guard needed: the getValue check above proves the attribute exists, while the two
            // removals below are guarded because getIndex returns -1 for a missing name.
            newAtts.removeAttribute(newAtts.getIndex(ignoreElementAttribute));
            int insert;
            if ((insert = newAtts.getIndex("rodiff:insert")) != -1) {
                newAtts.removeAttribute(insert);
            }
            int delete;
            if ((delete = newAtts.getIndex("rodiff:delete")) != -1) {
                newAtts.removeAttribute(delete);
            }


            attributes = newAtts;
        }
        // Any element in the rodiff namespace starts a fresh buffer and keeps a copy of its
        // attributes, which buildLabel reads for rodiff:insert, rodiff:delete and rodiff:index.
        if (setRodiffFlag(namespaceUri, localName, true)) {
            buffer = new StringBuffer();
            currentAttributes = new AttributesImpl(attributes); 
        }
        else {
            // ins and del are matched by local name in any namespace, and only while an annotation
            // is open; they replace the current buffer with a new one and are not forwarded
            // either.
            if ((inCdata || inComment || inPi) && (localName.equals("ins") || localName.equals("del"))) {
                buffer = new StringBuffer();
                if (localName.equals("ins")) inInsert = true;
                else inDelete = true; 
            } else {
                // Tracked so buildLabel can give unmarked annotations inside a style element an
                // empty label.
                if (localName.equals("style")) this.inStyle = true;                                
                if(contentHandler != null) contentHandler.startElement (namespaceUri, localName, qname, attributes);                
                
            }            
        }
    }
    
    
    public void endElement (String namespaceUri, String localName, String qname) throws SAXException {
        // Called with true so the annotation flag stays set while flushBuffer reads it; only after
        // the flush does the second call with false clear it.
        if (setRodiffFlag(namespaceUri, localName, true)) {
            flushBuffer(localName);
            // With the buffer null, characters goes back to passing text straight through.
            buffer = null;
            currentAttributes = null;
            setRodiffFlag(namespaceUri, localName, false);
        }
        else {
            // Closing an ins or del emits its own labelled output and nulls the buffer, so later
            // text in the same annotation is forwarded as plain characters.
            if ((inCdata || inComment || inPi) && (localName.equals("ins") || localName.equals("del"))) {
                flushBuffer(localName);
                buffer = null;
                // The insert or delete flag is lowered only after flushBuffer has used it for the
                // label.
                if (localName.equals("ins")) inInsert = false;
                else inDelete = false; 
            } else {
                if (localName.equals("style")) this.inStyle = false;                
                if (contentHandler != null)
                    contentHandler.endElement (namespaceUri, localName, qname);
                
            }            
        }
    }
    
    
    /**
     * While any buffer is open, text is held back and reaches the content handler only through
     * flushBuffer.
     */
    public void characters (char[] characters, int start, int length) throws SAXException {
        if (buffer != null) 
            buffer.append(characters, start, length);
        else if (contentHandler != null)
            contentHandler.characters (characters, start, length);           
    }
    
    
    /**
     * Ignorable whitespace bypasses the buffer and is forwarded even inside an annotation.
     */
    public void ignorableWhitespace (char[] characters, int start, int length) throws SAXException {
        if (contentHandler != null) 
            contentHandler.ignorableWhitespace (characters, start, length);
    }
    
    
    /**
     * flushBuffer also calls this method to emit a rodiff pi, so both paths reach the content
     * handler the same way.
     */
    public void processingInstruction (String target, String data) throws SAXException {
        if (contentHandler != null) 
            contentHandler.processingInstruction (target, data);
    }
    
    
    public void skippedEntity (String entity) throws SAXException {
        if (contentHandler != null)
            contentHandler.skippedEntity (entity);
    }
    
    //
    // ErrorHandler
    //
    
    public void warning (SAXParseException exception) throws SAXException {
        if (errorHandler != null) 
            errorHandler.warning (exception);
    }
    
    
    public void error (SAXParseException exception) throws SAXException {
        if (errorHandler != null)
            errorHandler.error (exception);
    }
    
    
    public void fatalError (SAXParseException exception) throws SAXException {
        if (errorHandler != null)
            errorHandler.fatalError (exception);
    }
    
    
    //
    // Private methods
    //
    
    private void registerWithParent () {
        // Parsing without a parent fails here with NullPointerException before any event is
        // produced.
        if (parentReader == null)
          throw new NullPointerException ("No parent for filter");
        parentReader.setEntityResolver (this);
        parentReader.setDTDHandler(this);
        parentReader.setContentHandler (this);
        parentReader.setErrorHandler (this);
        try {
            // Needed for comment and CDATA events to arrive; if the parent rejects the property,
            // the stack trace is printed and parsing continues without lexical events.
            parentReader.setProperty("http://xml.org/sax/properties/lexical-handler", this);
        }
        catch (SAXNotRecognizedException e) {
            e.printStackTrace();
        }
        catch (SAXNotSupportedException e) {
            e.printStackTrace();
        }
    }
    
    
    /**
     * @see org.xml.sax.ext.LexicalHandler#comment(char[], int, int)
     */
    public void comment (char[] chars, int start, int length) throws SAXException {
        // Comments from the source and from flushBuffer reach the output only when the content
        // handler also implements LexicalHandler; otherwise they are dropped.
        if (contentHandler instanceof LexicalHandler)
            ((LexicalHandler)contentHandler).comment(chars, start, length);
    }
    
    
    /**
     * @see org.xml.sax.ext.LexicalHandler#endCDATA()
     */
    public void endCDATA() throws SAXException {
        if (contentHandler instanceof LexicalHandler)
            ((LexicalHandler)contentHandler).endCDATA();
    }
    
    
    /**
     * @see org.xml.sax.ext.LexicalHandler#endDTD()
     */
    public void endDTD () throws SAXException {
        // DTD boundaries are not passed on, so the declaration stays out of the filtered event
        // stream.
        inDtd = false;
    }
    
    
    /**
     * @see org.xml.sax.ext.LexicalHandler#endEntity(java.lang.String)
     */
    public void endEntity (String name) throws SAXException {
    }
    
    
    /**
     * @see org.xml.sax.ext.LexicalHandler#startCDATA()
     */
    public void startCDATA () throws SAXException {
        // Paired with endCDATA; flushBuffer calls both around its text so a CDATA-aware handler
        // sees a section.
        if (contentHandler instanceof LexicalHandler)
            ((LexicalHandler)contentHandler).startCDATA();
    }
    
    
    /**
     * @see org.xml.sax.ext.LexicalHandler#startDTD(java.lang.String, java.lang.String, java.lang.String)
     */
    public void startDTD (String name, String publicId, String systemId) throws SAXException {
    }
    
    
    /**
     * @see org.xml.sax.ext.LexicalHandler#startEntity(java.lang.String)
     */
    public void startEntity (String name) throws SAXException {
    }
    
    
    /**
     * @param namespaceUri
     * @param localName
     * @param value the flag value to set for a rodiff element
     * @return whether the element is in the rodiff namespace
     */
    private boolean setRodiffFlag(String namespaceUri, String localName, boolean value) {
        // Only the rodiff namespace counts; pi, comment and cdata get their flag set to value,
        // while any other local name in it still returns true without touching a flag.
        if (namespaceUri.equals("http://www.dallator.com/ns/diff/rodiff")) {
            if (localName.equals("pi")){
                this.inPi = value;
            }
            else if (localName.equals("comment")) inComment = value;
            else if (localName.equals("cdata")) inCdata = value;                 
            return true;
        } else return false;
    }
    
    
    /**
     * The output form follows the first flag found set among cdata, comment and pi; if none is
     * set, nothing is emitted.
     */
    private void flushBuffer (String localName) throws SAXException {
        String delText;
        // A null buffer means no collection was started, so nothing is written.
        if (buffer == null) return;
        String label = buildLabel();
            if (inCdata) {                       
                // Example: a cdata annotation with rodiff:insert and rodiff:index 3 around abc
                // becomes the CDATA section insert3 abc.
                delText = buffer.insert(0, label + " ").toString();
                startCDATA();
                // Calls the content handler directly, so one must be set whenever a cdata
                // annotation is flushed.
                contentHandler.characters(delText.toCharArray(), 0, delText.length());
                endCDATA();
            } else if (inComment) {
                // The label is separated from the text by a space
                delText = buffer.insert(0, label + " ").toString();
                // Goes through this filter's comment method, which forwards only to a
                // LexicalHandler.
                comment(delText.toCharArray(), 0, delText.length());
            } else if (inPi) {
                // The label becomes the instruction target and the buffered text its data, with no
                // space added; rodiff:delete with no index gives target delete.
                processingInstruction(label, buffer.toString());
            }
    }
    
    
    /**
     * @return the change label for the buffered text
     */
    String buildLabel () {
        String label;
        String index = "";
        // Read by qualified name from the saved annotation attributes, so currentAttributes must
        // be set; with no index the label is the bare stem.
        String indexAttr = currentAttributes.getValue("rodiff:index");
        if (indexAttr != null) index = indexAttr;
        // Build up the label
        String insertAttr, deleteAttr;
        // An open ins or del child overrides the annotation's own attributes, with inInsert
        // checked first.
        if (inInsert) {
            label = insertLabel + index;
        } else if (inDelete) {
            label = deleteLabel + index;
        } else {
            // Otherwise derive it from the element's attributes
            insertAttr = currentAttributes.getValue("rodiff:insert");
            deleteAttr = currentAttributes.getValue("rodiff:delete");
            // rodiff:insert wins over rodiff:delete; with neither, an annotation inside style gets
            // an empty label, so a comment there starts with a bare space, and any other gets
            // unchanged plus the index, such as unchanged7.
            if (insertAttr != null) label = insertLabel + index;
            else if (deleteAttr != null) label = deleteLabel + index;
            else if (inStyle) label = "";
            else label = unchangedLabel + index; 
        }
        return label;
    }        

}
