package com.lorsatia.pipe;

import java.util.EnumSet;

import org.xml.sax.Attributes;
import org.xml.sax.DTDHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

/**
 * A filter to set the processing on/off for some of the items sent to the
 * ContentHandler. This class will modify the behaviour of the underlying XMLFilter.
 * Items can be switched on or off one at a time or a whole group at a time. Similarly, you are able to 
 * switch on some items that belong to different groups, for example, data and 
 * declarations.
 * The groups are as follows:
 * <ul><li>ADDITIONAL_INFO:  LOCATOR, COMMENT, PROCESSING_INSTRUCTION </li>
 * <li>DATA: CDATA, CHARACTERS, IGNORABLE_WHITESPACE</li>
 * <li>DECLS:  ELEM_AND_ATTRIB_DECLS, ENTITY_AND_NOTATION_DECL</li>
 * <li>ELEM_AND_ATTRIB_DECLS: ELEMENT_DECL, ATTRIBUTE_DECL </li>
 * <li>ENTITY_DECLS:  INT_PAR_ENTITY_DECL,UNPAR_ENTITY_DECL, EXT_PAR_ENTITY_DECL</li>
 * <li>ENTITY_AND_NOTATION_DECL: ENTITY_DECLS, NOTATION_DECL</li>
 * <li>ENTITY_REFS: ENTITY, SKIPPED_ENTITY</li>
 * <li>EXCEPTIONS: WARNING, FATAL_ERROR, ERROR</li>
 * <li>INTERNAL_SUBSET: DTD DECLS, ENTITY_REFS</li>
 * <li>NORMAL_BODY: DATA, ELEMENT, PREFIX_MAPPING</li>
 * <li>BODY: DATA, ENTITY_REFS, ELEMENT, PREFIX_MAPPING</li>
 * </ul>
 * Note: by default all items are switched on.
 */
public class SwitchableXMLFilterImpl extends LexicalXMLFilterImpl implements DTDHandler{

  /**
   * The switches to turn on and off
   * @see #setProcessFilter(SaxEventItem, boolean)
   */
  // NOTE if this enum list is modified then the enum set 'contructors' will have to be
  // updated.
  public enum SaxEventItem{
    /**
     * Item to turn on or off 'locator' events
     * @see #setProcessFilter(SwitchableXMLFilterImpl.SaxEventItem, boolean)
     */
    LOCATOR,
    /**
     * Item to turn on or off 'Document' events
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    DOCUMENT,
    /**
     * Item to turn on or off 'DTD' events
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    DTD,
    /**
     * Item to turn on or off 'attributeDecl' events (i.e. a declaration of an attributes for an element appear in an !ATTLIST) 
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    ATTRIBUTE_DECL, 
    /**
     * Item to turn on or off 'elementDecl' events (i.e. a declaration of an element appear in an !ELEMENT) 
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    ELEMENT_DECL, 
    /**
     * Item to turn on or off declarations for internal parsed entities. 
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    INT_PAR_ENTITY_DECL, 
    /**
     * Item to turn on or off declarations for external parsed entities. 
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    EXT_PAR_ENTITY_DECL, 
    /**
     * Item to turn on or off declarations for unparsed entities.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    UNPAR_ENTITY_DECL, 
    /**
     * Item to turn on or off  'notationDecl' events. 
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    NOTATION_DECL, 
    /**
     * Item to turn on or off shared methods 'startEntity' and 'endEntity'.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    ENTITY, 
    /**
     * Item to turn on or off 'skippedEntity' events
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    SKIPPED_ENTITY, 
    /**
     * Item to turn on or off shared methods 'startCDATA' and 'endCDATA'.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    CDATA, 
    /**
     * Item to turn on or off 'characters' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    CHARACTERS, 
    /**
     * Item to turn on or off 'ignorableWhitespace' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    IGNORABLE_WHITESPACE, 
    /**
     * Item to turn on or off 'comment' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    COMMENT, 
    /**
     * Item to turn on or off 'processingInstruction' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    PROCESSING_INSTRUCTION,
    /**
     * Item to turn on or off 'startElement' and 'endElement' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    ELEMENT, 
    /**
     * Item to turn on or off 'startPrefixMapping' and 'endPrefixMapping'
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    PREFIX_MAPPING,
    /**
     * Item to turn on or off 'warning' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    WARNING, 
    /**
     * Item to turn on or off 'error' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    ERROR,
    /**
     * Item to turn on or off 'fatalError' events.
     * @see #setProcessFilter(SaxEventItem, boolean)
     */
    FATAL_ERROR};

  /**
   * The item representing all sax events
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_ALL = EnumSet.allOf(SaxEventItem.class);
  /**
   * The items representing declarations of internal/external/unparsed entities
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_ENTITY_DECLS = EnumSet.of(SaxEventItem.INT_PAR_ENTITY_DECL,
      SaxEventItem.EXT_PAR_ENTITY_DECL, SaxEventItem.UNPAR_ENTITY_DECL);
  /**
   * The items representing declarations of entities and of notations
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_ENTITY_AND_NOTATION_DECLS = EnumSet.copyOf(PROCESS_ENTITY_DECLS);

  static {
    // Runs at class initialisation, after the copy above and before any instance exists, so every
    // filter sees the set with NOTATION_DECL already in it. The result holds four items: the three
    // entity declaration items plus NOTATION_DECL.
    PROCESS_ENTITY_AND_NOTATION_DECLS.add(SaxEventItem.NOTATION_DECL);
  }
  /**
   * The items representing element and attribute declarations
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_ELEM_AND_ATTRIB_DECLS = EnumSet.of(
      SaxEventItem.ELEMENT_DECL, SaxEventItem.ATTRIBUTE_DECL);
  /**
   * The items representing element, attribute, entity and notation declarations
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_DECLS = EnumSet.copyOf(PROCESS_ENTITY_AND_NOTATION_DECLS);  
  static {
    // Static blocks run in text order, so PROCESS_ENTITY_AND_NOTATION_DECLS is already complete
    // when it is copied above. This adds ELEMENT_DECL and ATTRIBUTE_DECL, giving six declaration
    // items in all.
    PROCESS_DECLS.addAll(PROCESS_ELEM_AND_ATTRIB_DECLS);
  }
  /**
   * The items representing entity references
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_ENTITY_REFS = EnumSet.of(SaxEventItem.ENTITY, SaxEventItem.SKIPPED_ENTITY);
  /**
   * The items representing data
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_DATA = EnumSet.of(SaxEventItem.CDATA, SaxEventItem.CHARACTERS, SaxEventItem.IGNORABLE_WHITESPACE);

  /**
   * The items representing additional information
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_ADDITIONAL_INFO = EnumSet.of(SaxEventItem.LOCATOR, SaxEventItem.COMMENT, SaxEventItem.PROCESSING_INSTRUCTION);
 
  /**
   * The items representing the internal subset of a DTD
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_INTERNAL_SUBSET = EnumSet.copyOf(PROCESS_DECLS);
  static {
    // Static blocks run in text order, so PROCESS_DECLS already holds its six items when it is
    // copied. Adding the two entity reference items gives eight, and DTD on the next line makes
    // nine.
    PROCESS_INTERNAL_SUBSET.addAll(PROCESS_ENTITY_REFS);
    // Unlike the class comment's INTERNAL_SUBSET group, this set also includes DTD itself, so
    // startDTD and endDTD follow the declarations when this group is enabled or blocked.
    PROCESS_INTERNAL_SUBSET.add(SaxEventItem.DTD);
  }

  /**
   * The items representing the body but without entity references
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_NORMAL_BODY = EnumSet.copyOf(PROCESS_DATA);
  static {
    // PROCESS_DATA is copied rather than modified, so the DATA group keeps its three items while
    // this set grows to five.
    PROCESS_NORMAL_BODY.add(SaxEventItem.ELEMENT);
    PROCESS_NORMAL_BODY.add(SaxEventItem.PREFIX_MAPPING);
  }

  /**
   * The items representing the body but including entity references
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_BODY = EnumSet.copyOf(PROCESS_NORMAL_BODY);
  static {
    // Copying PROCESS_NORMAL_BODY keeps that set without entity references. This adds ENTITY and
    // SKIPPED_ENTITY, giving seven items.
    PROCESS_BODY.addAll(PROCESS_ENTITY_REFS);
  }
  /**
   * The items representing exceptions/errors
   * @see #setProcessFilter(EnumSet)
   */
  public static final EnumSet<SaxEventItem> PROCESS_EXCEPTIONS = EnumSet.of(SaxEventItem.WARNING, SaxEventItem.ERROR, SaxEventItem.FATAL_ERROR);

  // The list of the currently enabled events.
  private EnumSet<SaxEventItem> enabledEvents = EnumSet.copyOf(PROCESS_ALL);

  /**
   * Create a new instance of this module with all processing items 
   * switched on.
   */
  public SwitchableXMLFilterImpl() {}

  /**
   * {@inheritDoc} Resets the filter so that all events are passed through.
   */
  @Override
  protected void configureParentXmlReader(XMLReader parent, boolean configureParent)
      throws SAXNotRecognizedException, SAXNotSupportedException {
    // Any filter state set before the parent reader is configured is discarded here, so
    // setProcessFilter calls must come after this point to take effect. The configureParent flag
    // does not change this behaviour.
    setProcessFilter(PROCESS_ALL);
  }

  /**
   * Get a clone of the current filter settings.
   * @return a copy of the current filter settings.
   */
  public EnumSet<SaxEventItem> getProcessFilter() {
    // A copy is returned so that changing the result does not change which events this filter
    // passes.
    return EnumSet.copyOf(enabledEvents);
  }
  
  /**
   * Return true, if the event is part of the enabled filter.
   * @return true if the event is not currently blocked by the filter.
   */
  public boolean processEvent(SaxEventItem event) {
    // Reports the current state of the filter only; it does not send or block any event.
    return enabledEvents.contains(event);
  }

  /**
   * Allow, or block, pass through of single events of type {@link SaxEventItem}
   * from the parent XMLReader to the outputContentHandler. By default the events 
   * are allowed through the filter.
   * @see {@link SaxEventItem}
   * @param event the event to set the filter on.
   * @param state true to turn the events on, false to block.
   */
  public void setProcessFilter(SaxEventItem event, boolean state) {
    // Adding an item that is already present, or removing one that is absent, leaves the set
    // unchanged, so repeated calls do no harm.
    if (state) {
      // enabledEvents is this filter's own copy, so switching an item never changes PROCESS_ALL,
      // the group constants or other filters.
      enabledEvents.add(event);
    }
    else {
      enabledEvents.remove(event);
    }
  }

  /**
   * Allow, or block, pass through of a collection of events of type
   * {@link SaxEventItem} from the parent XMLReader to the outputContentHandler. By
   * default all events are allowed through the filter.
   * @see {@link SaxEventItem}
   * @param eventList list of events to be turned on or off.
   * @param state true to turn the events on, false to block.
   */
  public void setProcessFilter(EnumSet<SaxEventItem> eventList, boolean state) {
    // Only the listed items change; every other item keeps its state. An empty set changes
    // nothing.
    if (state) {
      // The group constants are shared. They are only read here, never changed.
      enabledEvents.addAll(eventList);
    }
    else {
      enabledEvents.removeAll(eventList);
    }
  }

  /**
   * Set a new filter based on the list of command {SaxEventItem)'s
   * that are passed in. Events currently on or off will be reset. Note
   * to turn all events on set {@link #PROCESS_ALL}.
   * @see {@link SaxEventItem}
   * @param eventList list of event {@link SaxEventItem} items to use as the new filter.
   */
  public void setProcessFilter(EnumSet<SaxEventItem> eventList) {
    // Clearing before adding makes this a replacement, not a merge. An empty set blocks every
    // event. Passing PROCESS_ALL turns every event back on; the constant itself is not modified.
    enabledEvents.clear();
    // addAll copies the items, so later changes to the passed set do not reach this filter. A null
    // set throws NullPointerException after the clear, leaving every event blocked.
    enabledEvents.addAll(eventList);
  }

  /**********************************************************************************/
  /*          Override the SAX event call backs                                     */
  /**********************************************************************************/

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDocumentLocator(Locator locator) {
    // When LOCATOR is blocked, handlers further down never receive a Locator.
    if (enabledEvents.contains(SaxEventItem.LOCATOR)) {
      super.setDocumentLocator(locator);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startDocument() throws SAXException {
    // DOCUMENT governs both startDocument and endDocument, so the pair is always passed or blocked
    // together.
    if (enabledEvents.contains(SaxEventItem.DOCUMENT)) {
      super.startDocument();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endDocument() throws SAXException {
    if (enabledEvents.contains(SaxEventItem.DOCUMENT)) {
      super.endDocument();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    // DTD governs startDTD and endDTD only. The declarations between them have their own items, so
    // blocking DTD alone still lets them through.
    if (enabledEvents.contains(SaxEventItem.DTD)) {
      // LexicalXMLFilterImpl passes this on only when a lexical handler is set, so an enabled item
      // may still produce nothing.
      super.startDTD(name, publicId, systemId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endDTD() throws SAXException {
    if (enabledEvents.contains(SaxEventItem.DTD)) {
      super.endDTD();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void elementDecl(String name, String model) throws SAXException {
    if (enabledEvents.contains(SaxEventItem.ELEMENT_DECL)) {
      // Declarations go on to the declaration handler held by LexicalXMLFilterImpl and are dropped
      // when none is set.
      super.elementDecl(name, model);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void attributeDecl(String eName, String aName, String type, String mode, String value)
  throws SAXException {
    if (enabledEvents.contains(SaxEventItem.ATTRIBUTE_DECL)) {
      super.attributeDecl(eName, aName, type, mode, value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void internalEntityDecl(String name, String value) throws SAXException {
    // Only internal parsed entities come through here. External and unparsed ones are switched
    // separately.
    if (enabledEvents.contains(SaxEventItem.INT_PAR_ENTITY_DECL)) {
      super.internalEntityDecl(name, value);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
    if (enabledEvents.contains(SaxEventItem.EXT_PAR_ENTITY_DECL)) {
      super.externalEntityDecl(name, publicId, systemId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
  throws SAXException {
    // Unparsed entity and notation declarations arrive through DTDHandler, so they reach the DTD
    // handler held by XMLFilterImpl, not the declaration handler.
    if (enabledEvents.contains(SaxEventItem.UNPAR_ENTITY_DECL)) {
      super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void notationDecl(String name, String publicId, String systemId) throws SAXException {
    // NOTATION_DECL is in PROCESS_ENTITY_AND_NOTATION_DECLS but not in PROCESS_ENTITY_DECLS, so
    // blocking entity declarations alone leaves notations passing.
    if (enabledEvents.contains(SaxEventItem.NOTATION_DECL)) {
      super.notationDecl(name, publicId, systemId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startEntity(String name) throws SAXException {
    // ENTITY governs both startEntity and endEntity, so the two calls stay balanced for the next
    // handler.
    if (enabledEvents.contains(SaxEventItem.ENTITY)) {
      super.startEntity(name);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endEntity(String name) throws SAXException {
    if (enabledEvents.contains(SaxEventItem.ENTITY)) {
      super.endEntity(name);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void skippedEntity(String name) throws SAXException {
    // SKIPPED_ENTITY is separate from ENTITY, so skipped references can be kept while entity
    // boundaries are dropped, or the reverse.
    if (enabledEvents.contains(SaxEventItem.SKIPPED_ENTITY)) {
      super.skippedEntity(name);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startCDATA() throws SAXException {
    // CDATA governs both startCDATA and endCDATA. Blocking it leaves the text inside a CDATA
    // section flowing as plain characters, unless CHARACTERS is also blocked.
    if (enabledEvents.contains(SaxEventItem.CDATA)) {
      super.startCDATA();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endCDATA() throws SAXException {
    if (enabledEvents.contains(SaxEventItem.CDATA)) {
      super.endCDATA();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    // Text inside a CDATA section also arrives here. Blocking CHARACTERS drops that text even
    // while CDATA passes, which leaves an empty startCDATA and endCDATA pair downstream.
    if (enabledEvents.contains(SaxEventItem.CHARACTERS)) {
      super.characters(ch, start, length);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // Ignorable whitespace has its own item, and blocking CHARACTERS does not block it.
    if (enabledEvents.contains(SaxEventItem.IGNORABLE_WHITESPACE)) {
      super.ignorableWhitespace(ch, start, length);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    // Comments arrive only when the parent accepted this filter as its lexical handler at parse
    // time.
    if (enabledEvents.contains(SaxEventItem.COMMENT)) {
      super.comment(ch, start, length);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    if (enabledEvents.contains(SaxEventItem.PROCESSING_INSTRUCTION)) {
      super.processingInstruction(target, data);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement(String uri, String localName, String qName, Attributes atts)
  throws SAXException {
    // ELEMENT governs both startElement and endElement, so start and end tags are passed or
    // blocked together. Blocking it still lets text and other events through.
    if (enabledEvents.contains(SaxEventItem.ELEMENT)) {
      super.startElement(uri, localName, qName, atts);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (enabledEvents.contains(SaxEventItem.ELEMENT)) {
      super.endElement(uri, localName, qName);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    // PREFIX_MAPPING is separate from ELEMENT. When mappings are blocked, elements still carry
    // their namespace URIs and qualified names, but downstream gets no start or end of a prefix
    // scope.
    if (enabledEvents.contains(SaxEventItem.PREFIX_MAPPING)) {
      super.startPrefixMapping(prefix, uri);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endPrefixMapping(String prefix) throws SAXException {
    if (enabledEvents.contains(SaxEventItem.PREFIX_MAPPING)) {
      super.endPrefixMapping(prefix);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void warning(SAXParseException e) throws SAXException {
    // When an item in EXCEPTIONS is blocked, that report is dropped here and never reaches super,
    // so nothing downstream sees it.
    if (enabledEvents.contains(SaxEventItem.WARNING)) {
      super.warning(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void error(SAXParseException e) throws SAXException {
    // A downstream error handler that throws can end the parse. Blocking ERROR means such a
    // handler never gets that chance for these reports.
    if (enabledEvents.contains(SaxEventItem.ERROR)) {
      super.error(e);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void fatalError(SAXParseException e) throws SAXException {
    // Blocking FATAL_ERROR only keeps the report from the downstream error handler. The parser may
    // still stop after a fatal error.
    if (enabledEvents.contains(SaxEventItem.FATAL_ERROR)) {
      super.fatalError(e);
    }
  }
}
