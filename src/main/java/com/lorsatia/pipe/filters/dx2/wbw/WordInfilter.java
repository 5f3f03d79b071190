package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.PCDataConcatenatingInfilter;
import com.ibm.icu.text.BreakIterator;
import com.ibm.icu.text.DictionaryBasedBreakIterator;
import com.ibm.icu.text.RuleBasedBreakIterator;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * {@link WordInfilter} splits raw text content into word, space and punctuation
 * elements.
 */
public class WordInfilter extends PCDataConcatenatingInfilter {

  private static final String LORSATIA_NS_URI =
      "http://www.lorsatia.com/ns/well-formed-delta-v1";
  private static final String LORSATIA_PREFIX = "lorsatia";

  private static final String XML_NAMESPACE_URI =
      "http://www.w3.org/XML/1998/namespace";
  private static final String LANG_ATTRIBUTE = "lang";
  private static final String WORD_BY_WORD_ATTRIBUTE = "word-by-word";
  private static final String WORD_ELEMENT = "word";
  private static final String PUNCTUATION_ELEMENT = "punctuation";
  private static final String SPACE_ELEMENT = "space";
  private static final String PRESERVE_VALUE = "preserve";
  private static final String SPACE_ATTRIBUTE = "space";
  
  private Map<ULocale, RuleBasedBreakIterator> cachedIterators;

  private boolean ignoreXMLLangAttributes;
  private boolean cacheResetForNewDocument;
  private boolean processPreserveSpaceText;
  private RuleBasedBreakIterator defaultBreakIterator;

  /**
   * Constructs a {@link WordInfilter}.
   */
  public WordInfilter () {
    this.cachedIterators = new HashMap<ULocale, RuleBasedBreakIterator>();
    this.defaultBreakIterator =
        (RuleBasedBreakIterator) BreakIterator.getWordInstance();
    this.ignoreXMLLangAttributes = false;
    this.cacheResetForNewDocument = false;
    this.processPreserveSpaceText = true;
    resetCache ();
  }

  /**
   * Sets the default {@link RuleBasedBreakIterator}, by default this is
   * initialised with the ICU4J default word instance.
   * 
   * @param defaultBreakIterator
   *          The new default iterator.
   * @throws IllegalArgumentException
   *           Raised if the specified iterator is null.
   */
  public void setDefaultBreakIterator (
      RuleBasedBreakIterator defaultBreakIterator)
      throws IllegalArgumentException {
    if (defaultBreakIterator == null) {
      throw new IllegalArgumentException (
          "Cannot set a null default iterator");
    } else {
      this.defaultBreakIterator = defaultBreakIterator;
    }
  }

  /**
   * Returns the current default {@link RuleBasedBreakIterator}
   * 
   * @return The Current default break iterator.
   */
  public RuleBasedBreakIterator getDefaultBreakIterator () {
    return this.defaultBreakIterator;
  }

  /**
   * Indicates whether the iterator cache should be reset for each document or
   * not.
   * 
   * @param mode
   *          The new reset cache mode.
   */
  public void setCacheResetForNewDocument (boolean mode) {
    this.cacheResetForNewDocument = mode;
  }

  /**
   * Indicates if the cache is reset at the start of a new document.
   * 
   * @return This returns true if the cache is reset at the start of each
   *         document otherwise it returns false.
   */
  public boolean getCacheResetForNewDocument () {
    return this.cacheResetForNewDocument;
  }

  /**
   * Resets the cache of locale specific {@link RuleBasedBreakIterator}s.
   */
  public void resetCache () {
    this.cachedIterators.clear ();
  }

  /**
   * Returns the list of currently cached locales in an array.
   * 
   * @return An array of canonical locales.
   */
  public String[] getCachedLocales () {
    List<String> toReturn = new ArrayList<String> ();
    for (ULocale l : this.cachedIterators.keySet ()) {
      toReturn.add (l.getName ());
    }
    return toReturn.toArray (new String[0]);
  }

  /**
   * Indicates if xml:lang attributes should be honoured.
   * 
   * @param mode
   *          "TRUE" indicates that xml:lang attributes should be ignored.
   */
  public void setIgnoreXMLLangAttributes (boolean mode) {
    this.ignoreXMLLangAttributes = mode;
  }

  /**
   * Returns whether xml:lang attributes are ignored or not.
   * 
   * @return This returns TRUE if xml:lang attributes are ignored otherwise it
   *         returns FALSE.
   */
  public boolean getIgnoreXMLLangAttributes () {
    return this.ignoreXMLLangAttributes;
  }

  /**
   * Adds a {@link RuleBasedBreakIterator} that can be selected by a particular
   * xml:lang attribute value.
   * 
   * @param it
   *          The iterator to add.
   * @param locale
   *          The xml:lang locale it will be associated with.
   */
  public void addBreakIterator (RuleBasedBreakIterator it, ULocale locale) {
    BreakIterator.registerInstance (it, locale, BreakIterator.KIND_WORD);
  }

  /**
   * Generates infoset items which represents word, space and punctuation items
   * based on unicode text boundaries.
   * 
   * @param ch
   *          The character array containing the raw text.
   * @param start
   *          The start index position for the processing.
   * @param end
   *          The number of characters to process.
   */
  @Override
  public void bufferedCharacters (char[] ch, int start, int end)
      throws SAXException {
    String wbwAttrValue =
        getClosestAttributeValueFromAnyAncestor (LORSATIA_NS_URI,
            WORD_BY_WORD_ATTRIBUTE, -1);
    String xmlSpaceAttrValue =
        getClosestAttributeValueFromAnyAncestor (XML_NAMESPACE_URI,
            SPACE_ATTRIBUTE, -1);
    // Text is split unless an ancestor sets lorsatia:word-by-word="false", or is marked
    // xml:space="preserve" while preserve-space processing is off; anything else, including a
    // missing attribute, is split.
    if (!"false".equals (wbwAttrValue)
        && (processPreserveSpaceText || !PRESERVE_VALUE
            .equals (xmlSpaceAttrValue))) {
      // The third parameter is a length, not an end index, so this copies end characters beginning
      // at start.
      String textData = new String (ch, start, end);
      String xml_lang =
          getClosestAttributeValueFromAnyAncestor (XML_NAMESPACE_URI,
              LANG_ATTRIBUTE, -1);
      RuleBasedBreakIterator wit = null;
      ULocale locale = null;
      // An empty or missing xml:lang, or the ignore flag, falls back to the default iterator,
      // which is never looked up in or added to the cache.
      if (xml_lang == null || "".equals (xml_lang) || ignoreXMLLangAttributes) {
        wit = defaultBreakIterator;
      } else {
        // The cache key is the canonical locale, so spellings of xml:lang that canonicalise to the
        // same locale share one iterator.
        locale = ULocale.createCanonical (xml_lang);
        if (cachedIterators.containsKey (locale)) {
          wit = cachedIterators.get (locale);
        } else {
          // An iterator registered through addBreakIterator for this locale is returned here on
          // first use, so it has to be registered before the locale is first cached.
          wit = (RuleBasedBreakIterator) BreakIterator.getWordInstance (locale);
          cachedIterators.put (locale, wit);
        }
      }

      // first() is read before setText, so this relies on the iterator starting at 0, which only
      // matches the offsets into ch when start is 0.
      int startOfWord = wit.first ();
      int endOfWord;
      AttributesImpl attrs = new AttributesImpl ();
      wit.setText (textData);

      // Consecutive space segments are collected and output together.
      StringBuilder preserveTextBuffer = new StringBuilder ();
      String delta;

      // Each pass covers the segment from startOfWord to endOfWord, and the loop stops when next()
      // returns DONE after the last boundary.
      for (endOfWord = wit.next (); endOfWord != BreakIterator.DONE;) {
        delta = "";
        if (wit instanceof DictionaryBasedBreakIterator) {
          // Dictionary based iterators give no rule status, so check the text itself.
          if (textData.substring (startOfWord, endOfWord).trim ().length () == 0) {
            delta = SPACE_ELEMENT;
          } else {
            delta = WORD_ELEMENT;
          }
        } else {
          // A WORD_NONE status marks a segment that is not a word; whether it holds only
          // whitespace then decides between space and punctuation.
          if (wit.getRuleStatus () == RuleBasedBreakIterator.WORD_NONE) {
            if (textData.substring (startOfWord, endOfWord).trim ().length () == 0) {
              delta = SPACE_ELEMENT;
            } else {
              delta = PUNCTUATION_ELEMENT;
            }
          } else {
            delta = WORD_ELEMENT;
          }
        }
        if (delta.equals (SPACE_ELEMENT)) {
          // Segment offsets index textData, and ch is read with those same offsets, so the text
          // taken equals the segment only when start is 0.
          preserveTextBuffer.append (ch, startOfWord, endOfWord - startOfWord);
        } else {
          // output space:
          outputSpaceText (preserveTextBuffer.toString ());
          preserveTextBuffer = new StringBuilder ();
          super.outputStartElement (LORSATIA_NS_URI, delta, LORSATIA_PREFIX
              + ":" + delta, attrs);

          super.outputCharacters (ch, startOfWord, endOfWord - startOfWord);
          super.outputEndElement (LORSATIA_NS_URI, delta, LORSATIA_PREFIX + ":"
              + delta);
        }
        startOfWord = endOfWord;
        endOfWord = wit.next ();
      }

      // output filtered space at end:
      outputSpaceText (preserveTextBuffer.toString ());
    } else {
      // Text that is not split passes through unchanged, with no wrapper element.
      super.outputCharacters (ch, start, end);
    }
  }

  /**
   * Writes whitespace as one lorsatia:space element; an empty string writes nothing, so no empty
   * elements appear.
   */
  private void outputSpaceText (String spaceContent) throws SAXException {
    if (spaceContent.length () > 0) {
      super.outputStartElement (LORSATIA_NS_URI, SPACE_ELEMENT,
              LORSATIA_PREFIX + ":" + SPACE_ELEMENT,
              new AttributesImpl ());
      super.outputCharacters (spaceContent.toCharArray (), 0,
              spaceContent.length ());
      super.outputEndElement (LORSATIA_NS_URI, SPACE_ELEMENT,
              LORSATIA_PREFIX + ":" + SPACE_ELEMENT);
    }
  }

  @Override
  public void endDocument () throws SAXException {
    // Closes the prefix mapping that startDocument opened, so every generated lorsatia element is
    // inside its scope.
    super.endPrefixMapping (LORSATIA_PREFIX);
    super.endDocument ();
  }

  @Override
  public void startDocument () throws SAXException {
    // The cache is cleared only when the flag is set; otherwise iterators are kept across
    // documents handled by this instance.
    if (cacheResetForNewDocument) {
      resetCache ();
    }
    super.startDocument ();
    super.startPrefixMapping (LORSATIA_PREFIX, LORSATIA_NS_URI);
  }

  /**
   * @deprecated This parameters has no effect.
   */
  @Deprecated
  public void setisCharacterByCharacter (boolean sbs) {
    // Does nothing.
  }

  /**
   * @deprecated This parameters has no effect.
   * @return false always
   */
  @Deprecated
  public boolean getisCharacterByCharacter () {
    return false;
  }

  /**
   * Allows setting of processing of xml:space attributes with value preserve.
   * If set to false, text marked with xml:space="preserve" is output as is,
   * without being split into words.
   * 
   * @param preserve "true" means that any text marked as "preserve" is
   *                 processed, "false" means that any text is just
   *                 preserved as is.
   * @deprecated
   */
  @Deprecated
  public void setProcessPreserveSpaceText (String preserve) {
    processPreserveSpaceText = Boolean.parseBoolean (preserve);
  }

  /**
   * @deprecated
   * @return true if text marked with xml:space preserve is processed
   */
  @Deprecated
  public boolean isProcessPreserveSpaceText () {
    return processPreserveSpaceText;
  }
}
