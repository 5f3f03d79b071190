/*
 * Rewrites a SAX event stream so that lexical details a normal parse loses come out as ordinary
 * elements in dedicated namespaces: the XML declaration, the doctype and its internal-subset
 * declarations, prolog and epilog comments and processing instructions, entity reference
 * boundaries, CDATA sections, defaulted attributes and ignorable whitespace. Handlers track a
 * Region as the parser moves from prolog through DTD into the body. Prolog and internal-subset
 * items are buffered and written as the root element's first children when the first startElement
 * arrives. Trailing items are written just before the held-back root end tag in endDocument. A
 * PreserveItem set chooses markup versus pass-through, and a stack saves and restores process
 * filters around entities and the external subset.
 */
package com.lorsatia.pipe.filters;

import com.lorsatia.pipe.SwitchableXMLFilterImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Stack;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.Attributes2;
import org.xml.sax.ext.Locator2;
import org.xml.sax.helpers.AttributesImpl;

public abstract class LexicalPreservationBase extends SwitchableXMLFilterImpl {

  /**
   * Every PreserveItem constant; used as the starting value of the preserved set, so a new filter
   * preserves everything until a setter narrows it.
   */
  static final EnumSet<PreserveItem> allItems = EnumSet.allOf(PreserveItem.class);

  /**
   * Holds the kinds of lexical detail currently turned into markup. Each handler tests it per
   * event, so changes made between documents take effect on the next parse.
   */
  private final EnumSet<PreserveItem> preserved = EnumSet.copyOf(allItems);

  /**
   * Returns a copy, so callers cannot change the filter's settings through the returned set.
   */
  protected EnumSet<PreserveItem> getPreserved() {
    return EnumSet.copyOf(preserved);
  }

  protected boolean isPreserved(PreserveItem item) {
    return preserved.contains(item);
  }

  protected void setPreserved(PreserveItem item, boolean preserve) {
    if (preserve) {
      preserved.add(item);
    } else {
      preserved.remove(item);
    }
  }

  /**
   * Adds or removes only the given items and leaves all others as they were; the one-argument
   * overload below replaces the whole set instead.
   */
  protected void setPreserved(EnumSet<PreserveItem> items, boolean preserve) {
    if (preserve) {
      preserved.addAll(items);
    } else {
      preserved.removeAll(items);
    }
  }

  /**
   * Replaces the whole configuration: an empty set turns every item off, so all lexical events
   * pass through unchanged.
   */
  protected void setPreserved(EnumSet<PreserveItem> items) {
    preserved.clear();
    preserved.addAll(items);
  }

  /**
   * The resolve-dtd-uris feature is switched off so that system identifiers are reported as
   * written in the source rather than absolutized, which keeps the captured doctype and entity
   * declarations faithful. State is then reset so that a reused filter starts clean.
   */
  @Override
  protected void configureParentXmlReader(XMLReader parentReader, boolean isInCascade) throws SAXNotRecognizedException, SAXNotSupportedException {
    super.configureParentXmlReader(parentReader, isInCascade);
    parentReader.setFeature("http://xml.org/sax/features/resolve-dtd-uris", false);
    reset();
  }

  /**
   * Clears per-document state and seeds filterStack with the current process filter as its bottom
   * entry. Entity and external-subset handling push onto this entry and pop it again.
   */
  protected void reset() {
    locator = null;
    dtdItems = null;
    doctypeDecl = null;
    region = Region.BEFORE_DTD;
    entityDepth = 0;
    filterStack.clear();
    filterStack.push(getProcessFilter());
  }

  /**
   * Kept only when the parser supplies a Locator2, because writeXmlDecl needs its XML version and
   * encoding; otherwise it stays null and the fallbacks there apply.
   */
  private Locator2 locator;

  @Override
  public void setDocumentLocator(Locator locator) {
    if (locator instanceof Locator2) {
      this.locator = (Locator2) locator;
    }
    super.setDocumentLocator(locator);
  }

  /**
   * Internal-subset declarations, entity boundaries, comments and PIs, kept in document order
   * until writeDoctype drains them. Created in startDocument and null after reset.
   */
  private List<DeclItem> dtdItems;
  /**
   * Comments and PIs seen in the BEFORE_DTD, AFTER_DTD and AFTER_BODY regions. writeRegionItems
   * selects from it by region and does not remove entries.
   */
  private List<RegionItem> regionItems;

  /**
   * Set by startDTD; stays null for a document without a doctype, in which case writeDoctype
   * writes nothing.
   */
  private DoctypeItem doctypeDecl;
  /**
   * Advances BEFORE_DTD, IN_INT_SUBSET (with IN_EXT_DTD nested inside it), AFTER_DTD, IN_BODY and
   * AFTER_BODY as parser callbacks arrive. Every comment, PI and entity handler branches on it.
   */
  private Region region = Region.BEFORE_DTD;

  /**
   * Nesting count of entities other than the external subset. Zero means the current event comes
   * straight from the document, not from replacement text.
   */
  private int entityDepth;

  // ** Filtering **

  private Stack<EnumSet<SwitchableXMLFilterImpl.SaxEventItem>> filterStack = new Stack<EnumSet<SwitchableXMLFilterImpl.SaxEventItem>>();

  /**
   * elementDepth counts open elements, so it returns to 0 when the root closes. filterDepth is -1
   * while no element-scoped filter is active. While it is non-negative, startElement forwards
   * nothing, and endElement pops the saved filter once depth returns to it.
   */
  private int elementDepth, filterDepth;
  /**
   * Records the names of the root element's end tag so that endDocument can emit it after the
   * trailing comments and PIs.
   */
  private ElementName elementName = new ElementName();

  @Override
  public void startDocument() throws SAXException {
    // Fresh buffers per document, so items from an earlier parse never leak into this one's
    // doctype or region output.
    dtdItems = new ArrayList<DeclItem>();
    regionItems = new ArrayList<RegionItem>();
    elementDepth = 0;
    filterDepth = -1;

    super.startDocument();

    // The four prefixes are mapped before any element, so they are in scope for the root and for
    // every preservation element written inside it.
    super.startPrefixMapping(lorsatiaPrefix, wellFormedNamespace);
    super.startPrefixMapping(preservePrefix, preserveNamespace);
    super.startPrefixMapping(entityRefPrefix, entityRefNamespace);
    super.startPrefixMapping(piPrefix, piNamespace);
  }

  @Override
  public void endDocument() throws SAXException {
    // Trailing comments and PIs are written while the root is still open, because a second
    // top-level element would not be well-formed. Only then is the deferred root end tag sent.
    if (preserved.contains(PreserveItem.PROCESS_INST) || preserved.contains(PreserveItem.COMMENT)) {
      writeRegionItems(Region.AFTER_BODY);
    }
    super.endElement(elementName.getNamespaceUri(), elementName.getLocalName(), elementName.getQualifiedName());
    super.endDocument();
  }

  @Override
  public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
    // Names are overwritten here on every start tag; only the copy taken in endElement at depth 0
    // is relied on by endDocument.
    elementName.setNames(uri, localName, qName);
    if (filterDepth < 0) {
      // Attributes2 is needed to tell specified attributes from ones defaulted by the DTD; for a
      // plain Attributes object the attributes pass through untouched.
      if (preserved.contains(PreserveItem.ATTRIBUTES) && attrs instanceof Attributes2) {
        attrs = withDefaultAttributes((Attributes2) attrs);
      }
      super.startElement(uri, localName, qName, attrs);
    }
    elementDepth += 1;

    // True only for the first element, the root, because region then stays IN_BODY until the root
    // closes. The root start tag has already been sent above, so everything written here becomes
    // the root's first children, in the order xmldecl, prolog items, doctype, post-doctype items.
    if (region != Region.IN_BODY) {
      region = Region.IN_BODY;

      if (preserved.contains(PreserveItem.XML_DECL)) {
        writeXmlDecl();
      }

      if (preserved.contains(PreserveItem.PROCESS_INST) || preserved.contains(PreserveItem.COMMENT)) {
        writeRegionItems(Region.BEFORE_DTD);
      }
      if (preserved.contains(PreserveItem.DOCTYPE)) {
        writeDoctype();
      }
      if (preserved.contains(PreserveItem.PROCESS_INST) || preserved.contains(PreserveItem.COMMENT)) {
        writeRegionItems(Region.AFTER_DTD);
      }
    }
  }

  /**
   * Builds a "{uri}local" key for each attribute the parser did not find in the source. For
   * example, if a is specified and b and c with empty namespace are defaulted, the result is the
   * original attributes plus preserve:defaultAttributes="{}b {}c". The list capacity count - i is
   * an upper bound on the remaining attributes. When nothing is defaulted, the original object is
   * returned without copying.
   */
  private static Attributes withDefaultAttributes(Attributes2 attrs) {
    Attributes preserveAttrs = attrs;
    final int count = attrs.getLength();
    List<String> defaultAttrs = null;
    for (int i = 0; i < count; i += 1) {
      if (!attrs.isSpecified(i)) {
        if (defaultAttrs == null) {
          defaultAttrs = new ArrayList<String>(count - i);
        }
        defaultAttrs.add("{" + attrs.getURI(i) + "}" + attrs.getLocalName(i));
      }
    }
    if (defaultAttrs != null) {
      AttributesImpl implAttrs = new AttributesImpl(attrs);
      implAttrs.addAttribute(preserveNamespace, defaultAttributesName, defaultAttributesQName, "CDATA", joinAttributeNames(defaultAttrs));
      preserveAttrs = implAttrs;
    }
    return preserveAttrs;
  }

  /**
   * Sorts the keys so the attribute value does not depend on the parser's attribute order, then
   * joins them with single spaces. Index 0 is read unconditionally, so the list must hold at least
   * one key; the only caller ensures this.
   */
  private static String joinAttributeNames(List<String> defaultAttrs) {
    String[] defaultAttrsArray = new String[defaultAttrs.size()];
    defaultAttrs.toArray(defaultAttrsArray);
    Arrays.sort(defaultAttrsArray);
    StringBuffer alist = new StringBuffer();
    alist.append(defaultAttrsArray[0]);
    for (int i = 1; i < defaultAttrsArray.length; i += 1) {
      alist.append(' ').append(defaultAttrsArray[i]);
    }
    return alist.toString();
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // Depth is decremented first, so the root's end tag is the one that brings it to 0.
    elementDepth -= 1;
    if (filterDepth > 0) {
      if (elementDepth == filterDepth) {
        filterDepth = -1;
        setProcessFilter(filterStack.pop());
      }
    } else if (elementDepth == 0) {
      region = Region.AFTER_BODY;
      elementName.setNames(uri, localName, qName);
    } else {
      super.endElement(uri, localName, qName);
    }
  }

  /**
   * Writes an empty preserve:xmldecl element. Version and encoding come from Locator2 when
   * available; otherwise only the version is tried through the document-xml-version property. Any
   * value that cannot be obtained is left out rather than reported as an error.
   */
  private void writeXmlDecl() throws SAXException {
    AttributesImpl xmlDeclItemAttrs = new AttributesImpl();
    String xmlVersion = null;
    String encoding = null;

    if (locator != null) {
      xmlVersion = locator.getXMLVersion();
      encoding = locator.getEncoding();
    } else {
      try {
        xmlVersion = (String) this.getProperty("http://xml.org/sax/properties/document-xml-version");
      } catch (SAXNotRecognizedException e) {
      } catch (SAXNotSupportedException e) {
      }
    }
    if (xmlVersion != null) {
      xmlDeclItemAttrs.addAttribute("", "xml-version", "xml-version", "CDATA", xmlVersion);
    }
    if (encoding != null) {
      xmlDeclItemAttrs.addAttribute("", "encoding", "encoding", "CDATA", encoding);
    }
    try {
      // Only a true is-standalone feature adds standalone="yes"; false or an unsupported feature
      // adds nothing.
      if (this.getFeature("http://xml.org/sax/features/is-standalone")) {
        xmlDeclItemAttrs.addAttribute("", "standalone", "standalone", "(yes|no)", "yes");
      }
    } catch (SAXNotRecognizedException e) {
    } catch (SAXNotSupportedException e) {
    }

    super.startElement(preserveNamespace, xmlDeclName, xmlDeclQName, xmlDeclItemAttrs);
    super.endElement(preserveNamespace, xmlDeclName, xmlDeclQName);
  }

  private void writeDoctype() throws SAXException {
    // Drains dtdItems in document order inside preserve:doctype. Entity boundaries become separate
    // er: start and end elements, so declarations that came from an entity nest inside its
    // element. Comments and PIs go through writeRegionItem, and each declaration becomes an empty
    // element carrying its attributes. Because the list is emptied, a second call writes only an
    // empty doctype element.
    if (doctypeDecl != null) {
      super.startElement(preserveNamespace, doctypeName, doctypeQName, doctypeDecl.getAttributes());
      while (!dtdItems.isEmpty()) {
        DeclItem item = dtdItems.remove(0);
        if (item instanceof EntityRefItem) {
          final EntityRefItem erItem = (EntityRefItem) item;
          writeEntity(item.name, erItem.getEvent(), item.parameter);
        } else if (item instanceof RegionItem) {
          writeRegionItem((RegionItem) item);
        } else {
          super.startElement(preserveNamespace, item.getEventName(), item.getQName(), item.getAttributes());
          super.endElement(preserveNamespace, item.getEventName(), item.getQName());
        }
      }
      super.endElement(preserveNamespace, doctypeName, doctypeQName);
    }
  }

  /**
   * The preserve:pi-and-comment wrapper is opened lazily on the first matching item, so a region
   * with no items produces no wrapper. The region attribute holds the enum constant's name, for
   * example "AFTER_DTD".
   */
  private void writeRegionItems(Region r) throws SAXException {
    boolean itemsOpen = false;
    if (regionItems != null) {
      for (RegionItem i : regionItems) {
        if (i.region == r) {
          if (!itemsOpen) {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute("", "region", "region", "CDATA", r.toString());

            super.startElement(preserveNamespace, piAndCommentName, piAndCommentQName, attrs);
            itemsOpen = true;
          }
          writeRegionItem(i);
        }
      }
      if (itemsOpen) {
        super.endElement(preserveNamespace, piAndCommentName, piAndCommentQName);
      }
    }
  }

  /**
   * When the kind is preserved, a PI becomes an element pi:target in the PI namespace and a
   * comment becomes preserve:comment, each with the text as character content. Otherwise the item
   * is replayed as the original event. The check happens at write time, so internal-subset items
   * buffered regardless of settings are still sorted correctly here.
   */
  private void writeRegionItem(RegionItem item) throws SAXException {
    final boolean isPi = (item instanceof ProcessingInstructionItem);
    if ((isPi) ? preserved.contains(PreserveItem.PROCESS_INST) : preserved.contains(PreserveItem.COMMENT)) {
      final String ns = (isPi) ? piNamespace : preserveNamespace;
      char[] chars = item.content.toCharArray();
      super.startElement(ns, item.getEventName(), item.getQName(), item.getAttributes());
      super.characters(chars, 0, chars.length);
      super.endElement(ns, item.getEventName(), item.getQName());
    } else {
      if (isPi) {
        super.processingInstruction(item.getEventName(), item.content);
      } else {
        final char[] chars = item.content.toCharArray();
        super.comment(chars, 0, chars.length);
      }
    }
  }

  private void writeEntityMarker(String name, EntityMarker event) throws SAXException {
    writeEntity(name, event, false);
  }

  /**
   * The entity name becomes the local name in the er namespace. The parameter="yes" attribute only
   * appears on START and EMPTY, since end tags carry no attributes.
   */
  private void writeEntity(String name, EntityMarker event, boolean parameter) throws SAXException {
    String qname = entityRefPrefix + ":" + name;
    AttributesImpl attrs = new AttributesImpl();
    if (parameter) {
      attrs.addAttribute("", "parameter", "parameter", "CDATA", "yes");
    }
    switch (event) {
    case START:
      super.startElement(entityRefNamespace, name, qname, attrs);
      break;
    case END:
      super.endElement(entityRefNamespace, name, qname);
      break;
    case EMPTY:
      super.startElement(entityRefNamespace, name, qname, attrs);
      super.endElement(entityRefNamespace, name, qname);
      break;
    default:
      break;
    }
  }

  @Override
  public void startDTD(String name, String publicId, String systemId) throws SAXException {
    // Captures name, publicId and systemId for writeDoctype; the event itself is not forwarded
    // here.
    doctypeDecl = new DoctypeItem(name, publicId, systemId);
    region = Region.IN_INT_SUBSET;
  }

  @Override
  public void endDTD() throws SAXException {
    region = Region.AFTER_DTD;
  }

  @Override
  public void startEntity(String name) throws SAXException {
    super.startEntity(name);
    // SAX names the external DTD subset "[dtd]". Outside the body that name takes the else branch,
    // while in the body any name is handled as an ordinary entity.
    if (region == Region.IN_BODY || !"[dtd]".equals(name)) {
      if (region == Region.IN_INT_SUBSET) {
        // Only top-level references in the internal subset are recorded. Nested ones would
        // duplicate markers inside an entity that is already delimited.
        if (entityDepth == 0) {
          if (processEvent(SaxEventItem.ENTITY)) {
            dtdItems.add(new EntityRefItem(name, EntityMarker.START));
          }
        }
      } else {
        // A body marker needs ENTITY_REF. Nested entities also need INNER_ENTITY_REF, so with it
        // off only the outermost reference gets a marker.
        if ((region == Region.IN_BODY) && processEvent(SaxEventItem.ENTITY) && (preserved.contains(PreserveItem.ENTITY_REF)) && (preserved.contains(PreserveItem.INNER_ENTITY_REF) || entityDepth == 0)) {
          writeEntityMarker(name, EntityMarker.START);
        }
      }
      // When replacement text is not preserved, the filter is saved and replaced only at the
      // outermost entity, so a nested entity does not push a second time. The marker above is
      // written before the change, so it is checked against the filter in force outside the
      // entity.
      if (entityDepth == 0 && !preserved.contains(PreserveItem.ENTITY_REPLACEMENT_TEXT)) {
        filterStack.push(getProcessFilter());
        setProcessFilter(PROCESS_ALL, false);
      }
      entityDepth += 1;
    } else {
      // start of the external DTD subset
      region = Region.IN_EXT_DTD;
      filterStack.push(getProcessFilter());
      setProcessFilter(PROCESS_ALL, false);
    }
  }

  @Override
  public void endEntity(String name) throws SAXException {
    if (region == Region.IN_EXT_DTD && "[dtd]".equals(name)) {
      region = Region.IN_INT_SUBSET;
      setProcessFilter(filterStack.pop());
    } else {
      // Mirrors startEntity in reverse order: depth drops and the saved filter is restored before
      // the END marker is decided. The end marker is therefore checked under the same filter as
      // the start marker, keeping start and end markers paired.
      entityDepth -= 1;
      if (entityDepth == 0 && !preserved.contains(PreserveItem.ENTITY_REPLACEMENT_TEXT)) {
        setProcessFilter(filterStack.pop());
      }

      if (region == Region.IN_INT_SUBSET) {
        if (entityDepth == 0) {
          if (processEvent(SaxEventItem.ENTITY)) {
            dtdItems.add(new EntityRefItem(name, EntityMarker.END));
          }
        }
      } else {
        if ((region == Region.IN_BODY) && processEvent(SaxEventItem.ENTITY) && (preserved.contains(PreserveItem.ENTITY_REF)) && (preserved.contains(PreserveItem.INNER_ENTITY_REF) || entityDepth == 0)) {
          writeEntityMarker(name, EntityMarker.END);
        }
      }
    }
    super.endEntity(name);
  }

  @Override
  public void skippedEntity(String name) throws SAXException {
    // An entity the parser did not expand has no content, so it becomes a single EMPTY marker,
    // under the same region and depth rules as startEntity.
    if (region == Region.IN_INT_SUBSET) {
      if (entityDepth == 0) {
        if (processEvent(SaxEventItem.ENTITY)) {
          dtdItems.add(new EntityRefItem(name, EntityMarker.EMPTY));
        }
      }
    } else {
      if ((region == Region.IN_BODY) && processEvent(SaxEventItem.ENTITY) && preserved.contains(PreserveItem.ENTITY_REF) && (preserved.contains(PreserveItem.INNER_ENTITY_REF) || entityDepth == 0)) {
        writeEntityMarker(name, EntityMarker.EMPTY);
      }
    }
    super.skippedEntity(name);
  }

  @Override
  public void elementDecl(String name, String model) throws SAXException {
    // Each declaration handler follows one pattern: it is dropped entirely when the filter rejects
    // it, recorded for the doctype only when it comes from the internal subset, and forwarded to
    // the next handler in either case.
    if (processEvent(SaxEventItem.ELEMENT_DECL)) {
      if (region == Region.IN_INT_SUBSET) {
        dtdItems.add(new ElementDeclItem(name, model));
      }
      super.elementDecl(name, model);
    }
  }

  @Override
  public void attributeDecl(String eName, String aName, String type, String mode, String value) throws SAXException {
    if (processEvent(SaxEventItem.ATTRIBUTE_DECL)) {
      if (region == Region.IN_INT_SUBSET) {
        dtdItems.add(new AttributeDeclItem(eName, aName, type, mode, value));
      }
      super.attributeDecl(eName, aName, type, mode, value);
    }
  }

  @Override
  public void internalEntityDecl(String name, String value) throws SAXException {
    if (processEvent(SaxEventItem.INT_PAR_ENTITY_DECL)) {
      if (region == Region.IN_INT_SUBSET) {
        dtdItems.add(new InternalEntityDeclItem(name, value));
      }
      super.internalEntityDecl(name, value);
    }
  }

  @Override
  public void externalEntityDecl(String name, String publicId, String systemId) throws SAXException {
    if (processEvent(SaxEventItem.EXT_PAR_ENTITY_DECL)) {
      if (region == Region.IN_INT_SUBSET) {
        dtdItems.add(new ExternalEntityDeclItem(name, publicId, systemId));
      }
      super.externalEntityDecl(name, publicId, systemId);
    }
  }

  @Override
  public void unparsedEntityDecl(String name, String publicId, String systemId, String notationName) throws SAXException {
    if (processEvent(SaxEventItem.UNPAR_ENTITY_DECL)) {
      if (region == Region.IN_INT_SUBSET) {
        dtdItems.add(new UnparsedEntityDeclItem(name, publicId, systemId, notationName));
      }
      super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
  }

  @Override
  public void notationDecl(String name, String publicId, String systemId) throws SAXException {
    if (processEvent(SaxEventItem.NOTATION_DECL)) {
      if (region == Region.IN_INT_SUBSET) {
        dtdItems.add(new NotationDeclItem(name, publicId, systemId));
      }
      super.notationDecl(name, publicId, systemId);
    }
  }

  @Override
  public void comment(char[] ch, int start, int length) throws SAXException {
    // Comments in the external subset are dropped. Internal-subset comments are always buffered
    // for writeDoctype. Body comments are written at once, and prolog or epilog comments are
    // buffered for writeRegionItems or passed straight through, depending on the COMMENT setting.
    if (processEvent(SaxEventItem.COMMENT)) {
      switch (region) {
      case IN_EXT_DTD:
        break;
      case IN_INT_SUBSET:
        dtdItems.add(new CommentItem(region, String.valueOf(ch, start, length)));
        break;
      case IN_BODY:
        if (preserved.contains(PreserveItem.COMMENT)) {
          writeRegionItem(new CommentItem(region, String.valueOf(ch, start, length)));
        } else {
          super.comment(ch, start, length);
        }
        break;
      default:
        if (preserved.contains(PreserveItem.COMMENT)) {
          regionItems.add(new CommentItem(region, String.valueOf(ch, start, length)));
        } else {
          super.comment(ch, start, length);
        }
        break;
      }
    }
  }

  @Override
  public void processingInstruction(String target, String data) throws SAXException {
    // Same region handling as comment(), governed by the PROCESS_INST setting instead.
    if (processEvent(SaxEventItem.PROCESSING_INSTRUCTION)) {
      switch (region) {
      case IN_EXT_DTD:
        break;
      case IN_INT_SUBSET:
        dtdItems.add(new ProcessingInstructionItem(region, target, data));
        break;
      case IN_BODY:
        if (preserved.contains(PreserveItem.PROCESS_INST)) {
          writeRegionItem(new ProcessingInstructionItem(region, target, data));
        } else {
          super.processingInstruction(target, data);
        }
        break;
      default:
        if (preserved.contains(PreserveItem.PROCESS_INST)) {
          regionItems.add(new ProcessingInstructionItem(region, target, data));
        } else {
          super.processingInstruction(target, data);
        }
        break;
      }
    }
  }

  @Override
  public void startCDATA() throws SAXException {
    if (processEvent(SaxEventItem.CDATA)) {
      // The preserve:cdata element wraps the section's text while startCDATA is still forwarded,
      // so downstream handlers see both the marker element and the lexical event.
      if (region != Region.IN_EXT_DTD && preserved.contains(PreserveItem.CDATA)) {
        super.startElement(preserveNamespace, cdataName, cdataQName, new AttributesImpl());
      }
    }
    super.startCDATA();
  }

  @Override
  public void endCDATA() throws SAXException {
    if (processEvent(SaxEventItem.CDATA)) {
      if (region != Region.IN_EXT_DTD && preserved.contains(PreserveItem.CDATA)) {
        super.endElement(preserveNamespace, cdataName, cdataQName);
      }
    }
    super.endCDATA();
  }

  // ** Support **

  // Escapes '!' and wraps entity references and markup characters in "!(...!)" sequences.
  private static String escapeEntityValue(String string) {
    // Literal "!" is doubled first so it cannot be confused with the markers added later.
    // References then become !(name!), with no & or ;, and markup characters become !(*lt!),
    // !(*gt!) and so on, whose "*" cannot occur in a reference name. For example "x&amp;y<!"
    // becomes "x&amp;y<!!", then "x!(amp!)y<!!", and finally "x!(amp!)y!(*lt!)!!".
    return entityRefPattern.matcher(string.replaceAll("!", "!!")).replaceAll("!($1!)").replaceAll("<", "!(*lt!)").replaceAll(">", "!(*gt!)").replaceAll("'", "!(*apos!)").replaceAll("\"", "!(*quot!)").replaceAll("&", "!(*amp!)");
  }

  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    super.characters(ch, start, length);
  }

  @Override
  public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    // When preserved, ignorable whitespace is reported as ordinary character data so that
    // serializers keep it.
    if (preserved.contains(PreserveItem.IGNORABLE_WHITESPACE)) {
      super.characters(ch, start, length);
    } else {
      super.ignorableWhitespace(ch, start, length);
    }
  }

  /**
   * Group 1 is the reference name without & and ;. Because "#" is allowed, character references
   * such as &#38; match too.
   */
  private static final Pattern entityRefPattern = Pattern.compile("&([\\w#]+);");

  /**
   * Mutable holder for an element's three names, so the deferred root end tag can be rebuilt in
   * endDocument.
   */
  private static class ElementName {

    private String namespaceUri;
    private String localName;
    private String qualifiedName;

    private void setNames(String namespaceUri, String localName, String qualifiedName) {
      this.namespaceUri = namespaceUri;
      this.localName = localName;
      this.qualifiedName = qualifiedName;
    }

    public String getNamespaceUri() {
      return namespaceUri;
    }

    public String getLocalName() {
      return localName;
    }

    public String getQualifiedName() {
      return qualifiedName;
    }
  }

  // ** Constants and enums **

  private static final String wellFormedNamespace = "http://www.lorsatia.com/ns/well-formed-delta-v1";
  private static final String lorsatiaPrefix = "lorsatia";

  private static final String preserveNamespace = "http://www.lorsatia.com/ns/preserve";
  private static final String preservePrefix = "preserve";
  private static final String entityRefNamespace = "http://www.lorsatia.com/ns/entity-references";
  private static final String entityRefPrefix = "er";
  private static final String piNamespace = "http://www.lorsatia.com/ns/processing-instructions";
  private static final String piPrefix = "pi";

  private static final String xmlDeclName = "xmldecl";
  private static final String xmlDeclQName = "preserve:xmldecl";
  private static final String doctypeName = "doctype";
  private static final String doctypeQName = "preserve:doctype";
  private static final String defaultAttributesName = "defaultAttributes";
  private static final String defaultAttributesQName = "preserve:defaultAttributes";
  private static final String piAndCommentName = "pi-and-comment";
  private static final String piAndCommentQName = "preserve:pi-and-comment";
  private static final String cdataName = "cdata";
  private static final String cdataQName = "preserve:cdata";
  private static final String commentName = "comment";

  private static final String keyName = "key";
  private static final String keyQName = "lorsatia:key";
  private static final String nameAttrName = "name";

  /**
   * Base for buffered DTD and region entries. Each entry becomes one element whose local name is
   * getEventName() and whose attributes come from getAttributes(). Keyed entries also carry a
   * lorsatia:key attribute built from getKeyValue().
   */
  private static abstract class DeclItem {
    protected final String name;
    protected final boolean keyed;
    protected final boolean parameter;

    DeclItem(String name, boolean keyed) {
      // SAX reports parameter entity names with a leading "%". For example "%common" gives name
      // "common" with parameter true, while null or empty names give parameter false.
      this.parameter = (name != null) && (name.length() > 0) && (name.charAt(0) == '%');
      this.name = parameter ? name.substring(1) : name;
      this.keyed = keyed;
    }

    public AttributesImpl getAttributes() {
      AttributesImpl attrs = new AttributesImpl();
      // An entry without a name gets neither the name attribute nor the key.
      if (name != null) {
        attrs.addAttribute("", nameAttrName, nameAttrName, "CDATA", name);
        if (keyed) {
          attrs.addAttribute(wellFormedNamespace, keyName, keyQName, "CDATA", getKeyValue());
        }
      }
      return attrs;
    }

    public abstract String getKeyValue();

    public abstract String getEventName();

    public String getQName() {
      return preservePrefix + ":" + getEventName();
    }
  }

  /**
   * The fixed name "comment" becomes both the event name and, through getQName, the qualified name
   * preserve:comment.
   */
  private static class CommentItem extends RegionItem {
    public CommentItem(Region r, String content) {
      super(r, commentName, content);
    }
  }

  private static class ProcessingInstructionItem extends RegionItem {
    public ProcessingInstructionItem(Region r, String target, String data) {
      super(r, target, data);
    }

    /**
     * A PI's element name is its target, placed under the pi prefix; for example target
     * "xml-stylesheet" gives pi:xml-stylesheet.
     */
    public String getQName() {
      return piPrefix + ":" + getEventName();
    }
  }

  private static abstract class EntityDeclItem extends DeclItem {
    EntityDeclItem(String m, boolean k) {
      super(m, k);
    }

    public String getKeyValue() {
      // The key separates the parameter and general entity namespaces; for example "%x" gives
      // entity_par_x and "x" gives entity_gen_x.
      return "entity_" + (parameter ? "par_" : "gen_") + name;
    }
  }

  /**
   * Records an entity boundary inside the internal subset. It is never keyed, and writeDoctype
   * writes it through writeEntity using its name, marker and parameter flag.
   */
  private static class EntityRefItem extends DeclItem {
    private final EntityMarker event;

    EntityRefItem(String m, EntityMarker event) {
      super(m, false);
      this.event = event;
    }

    public String getKeyValue() {
      return "entity_" + (parameter ? "par_" : "gen_") + name;
    }

    public String getEventName() {
      return parameter ? "useParameterEntity" : "useGeneralEntity";
    }

    public EntityMarker getEvent() {
      return event;
    }
  }

  private static class ExternalEntityDeclItem extends EntityDeclItem {

    private final String publicId;
    private final String systemId;

    /**
     * Declarations use the keyed form. The four-argument constructor lets subclasses choose, and
     * DoctypeItem passes false.
     */
    public ExternalEntityDeclItem(String m, String p, String s) {
      this(m, p, s, true);
    }

    ExternalEntityDeclItem(String m, String p, String s, boolean k) {
      super(m, k);
      this.systemId = s;
      this.publicId = p;
    }

    public AttributesImpl getAttributes() {
      AttributesImpl attrs = super.getAttributes();
      if (publicId != null) {
        attrs.addAttribute("", "publicId", "publicId", "CDATA", publicId);
      }
      if (systemId != null) {
        attrs.addAttribute("", "systemId", "systemId", "CDATA", systemId);
      }
      return attrs;
    }

    public String getEventName() {
      return parameter ? "externalParsedParameterEntityDecl" : "externalParsedGeneralEntityDecl";
    }
  }

  private static class InternalEntityDeclItem extends EntityDeclItem {
    private final String value;

    public InternalEntityDeclItem(String m, String v) {
      super(m, true);
      this.value = v;
    }

    public AttributesImpl getAttributes() {
      AttributesImpl attrs = super.getAttributes();
      if (value != null) {
        // The replacement text is escaped so that references and markup characters inside it
        // survive as plain attribute text instead of being expanded or rejected.
        attrs.addAttribute("", "value", "value", "CDATA", escapeEntityValue(value));
      }
      return attrs;
    }

    public String getEventName() {
      return parameter ? "internalParsedParameterEntityDecl" : "internalParsedGeneralEntityDecl";
    }
  }

  private static class UnparsedEntityDeclItem extends ExternalEntityDeclItem {

    private final String notationName;

    public UnparsedEntityDeclItem(String m, String p, String s, String n) {
      super(m, p, s, true);
      this.notationName = n;
    }

    public AttributesImpl getAttributes() {
      AttributesImpl attrs = super.getAttributes();
      if (notationName != null) {
        attrs.addAttribute("", "notationName", "notationName", "CDATA", notationName);
      }
      return attrs;
    }

    public String getEventName() {
      return "unparsedEntityDecl";
    }
  }

  /**
   * Holds a comment or PI with the region it was seen in. The name slot stores the PI target, or
   * "comment" for comments. Its own attributes are always empty, and the text is written as
   * element content.
   */
  private static abstract class RegionItem extends DeclItem {
    private final Region region;
    private final String content;

    RegionItem(Region r, String target, String content) {
      super(target, false);
      this.region = r;
      this.content = content;
    }

    public String getKeyValue() {
      return name;
    }

    public AttributesImpl getAttributes() {
      return new AttributesImpl();
    }

    public String getEventName() {
      return name;
    }
  }

  private static class NotationDeclItem extends DeclItem {

    private final String publicId;
    private final String systemId;

    public NotationDeclItem(String m, String p, String s) {
      super(m, true);
      this.systemId = s;
      this.publicId = p;
    }

    public AttributesImpl getAttributes() {
      AttributesImpl attrs = super.getAttributes();
      if (publicId != null) {
        attrs.addAttribute("", "publicId", "publicId", "CDATA", publicId);
      }
      if (systemId != null) {
        attrs.addAttribute("", "systemId", "systemId", "CDATA", systemId);
      }
      return attrs;
    }

    /**
     * Notations get their own key prefix, so a notation and an element with the same name produce
     * different keys.
     */
    public String getKeyValue() {
      return "notation_" + name;
    }

    public String getEventName() {
      return "notationDecl";
    }
  }

  /**
   * Unkeyed external-style entry whose name is the root element name given to startDTD. It
   * supplies the name, publicId and systemId attributes of preserve:doctype.
   */
  private static class DoctypeItem extends ExternalEntityDeclItem {
    public DoctypeItem(String m, String p, String s) {
      super(m, p, s, false);
    }

    public AttributesImpl getAttributes() {
      return super.getAttributes();
    }

    @Override
    public String getEventName() {
      return "dtdDecl";
    }
  }

  private static class ElementDeclItem extends DeclItem {
    private final String elementModel;

    ElementDeclItem(String m, String c) {
      super(m, true);
      elementModel = c;
    }

    /**
     * For example element "para" gives the key element_para.
     */
    public String getKeyValue() {
      return "element_" + this.name;
    }

    public AttributesImpl getAttributes() {
      AttributesImpl attrs = super.getAttributes();
      if (elementModel != null) {
        attrs.addAttribute("", "model", "model", "CDATA", elementModel);
      }
      return attrs;
    }

    @Override
    public String getEventName() {
      return "elementDecl";
    }
  }

  private static class AttributeDeclItem extends DeclItem {
    private final String elementName;
    private final String attrType;
    private final String mode;
    private final String defaultValue;

    /**
     * Argument order follows attributeDecl: element name, attribute name (stored as name), type,
     * mode, default.
     */
    AttributeDeclItem(String e, String m, String t, String mode, String v) {
      super(m, true);
      elementName = e;
      attrType = t;
      this.mode = mode;
      defaultValue = v;
    }

    /**
     * The key combines element and attribute names, because the same attribute name can be
     * declared for several elements; for example attribute(para,id).
     */
    public String getKeyValue() {
      return "attribute(" + elementName + "," + this.name + ")";
    }

    public AttributesImpl getAttributes() {
      AttributesImpl attrs = super.getAttributes();
      if (elementName != null) {
        attrs.addAttribute("", "eName", "eName", "CDATA", elementName);
      }
      if (attrType != null) {
        attrs.addAttribute("", "type", "type", "CDATA", attrType);
      }
      if (mode != null) {
        attrs.addAttribute("", "mode", "mode", "CDATA", mode);
      }
      if (defaultValue != null) {
        attrs.addAttribute("", "value", "value", "CDATA", defaultValue);
      }
      return attrs;
    }

    public String getEventName() {
      return "attributeDecl";
    }
  }

  public enum PreserveItem {
    /**
     * Each constant is a lexical detail that can be preserved as markup; the preserved set starts
     * with all of them enabled.
     */
    DOCTYPE, XML_DECL, ATTRIBUTES, ENTITY_REF, INNER_ENTITY_REF, ENTITY_REPLACEMENT_TEXT, CDATA, COMMENT, PROCESS_INST, IGNORABLE_WHITESPACE;
  }

  public enum Region {
    /**
     * Constants appear in document order; IN_EXT_DTD sits inside IN_INT_SUBSET while the external
     * subset is being read.
     */
    BEFORE_DTD, IN_INT_SUBSET, IN_EXT_DTD, AFTER_DTD, IN_BODY, AFTER_BODY;
  }

  private enum EntityMarker {
    /**
     * START and END bracket an expanded entity, and EMPTY marks one the parser skipped.
     */
    START, END, EMPTY
  }

}
