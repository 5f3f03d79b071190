package com.dallator.edf.diffmodule.compare.filter;

import org.w3c.dom.Document;

/**
 * Filter applied to a diff document, with the element names the filters use.
 */
public interface DiffPreprocessingFilter {

	String APPLET = "applet";

	String CAPTION = "caption";

    String COL = "col";
    
	String COLGROUP = "colgroup";

	String BODY = "body";

	String IFRAME = "iframe";

	String MAP = "map";

	String OBJECT = "object";

	String SCRIPT = "script";

	String THEAD = "thead";

	String TBODY = "tbody";
	
	String TFOOT = "tfoot";

	String TABLE = "table";

	String TR = "tr";

	/**
	 * Process the document.
     * 
	 * @param diffDocument
	 * @param id
	 */
	void process(Document diffDocument, String id);
}
