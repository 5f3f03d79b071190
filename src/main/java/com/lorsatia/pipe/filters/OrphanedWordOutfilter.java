package com.lorsatia.pipe.filters;

import java.util.ArrayList;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class implements an outfilter which 'concatenates' adjacent lorsatia:word and/or lorsatia:punctuation
 * groups that are modified and separated by one or more lorsatia:unchanged, lorsatia:add and/or lorsatia:delete
 * elements, to leave lorsatia:word, lorsatia:punctuation and lorsatia:space which are all modified i.e. contain
 * a lorsatia:PCDataModify element.
 */
public final class OrphanedWordOutfilter extends XMLFilterImpl {
  /**
   * Namespace of the delta elements; only elements in this namespace are examined, all others are
   * passed through.
   */
  static final String LORSATIA_NS =  "http://www.lorsatia.com/ns/well-formed-delta-v1";
  static final String DXML_PREFIX = "lorsatia";
  static final String SPACE_LOCAL_NAME = "space";
  static final String WORD_LOCAL_NAME = "word";
  static final String PUNCTUATION_LOCAL_NAME = "punctuation";
  static final String PCDATA_MODIFY_LOCAL = "PCDATAmodify";
  private static final String PCDATA_MODIFY = DXML_PREFIX + ":" + PCDATA_MODIFY_LOCAL;
  static final String PCDATA_OLD_LOCAL = "PCDATAold";
  private static final String PCDATA_OLD = DXML_PREFIX + ":" + PCDATA_OLD_LOCAL;
  static final String PCDATA_NEW_LOCAL = "PCDATAnew";
  private static final String PCDATA_NEW = DXML_PREFIX + ":" + PCDATA_NEW_LOCAL;
  static final String DELTA_LOCAL_NAME = "delta";
  static final String MODIFY = "WFmodify";
  static final String ADD = "add";
  static final String DELETE = "delete";

  // element types of the buffered delta elements
  static final byte UNCHANGED_TYPE = 0;
  static final byte MODIFY_TYPE = 1;
  static final byte ADD_TYPE = 2;
  static final byte DELETE_TYPE = 3;

  /**
   * Largest number of unchanged words or punctuation between modified runs that can be merged into
   * them. A value of 0 turns the filter into a plain pass-through.
   */
  public static final int DEFAULT_ORPHANED_WORD_LIMIT = 2;
  /**
   * Largest share, as a whole percentage of all counted words, that the unchanged run may make up
   * and still be merged.
   */
  public static final int DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE = 20;

  /**
   * Word counts for the check in judgeOrphaned: the modified run before the unchanged run, the
   * unchanged run itself, and the modified run after it.
   */
  private int preceedingOrphanedWordCount = 0;
  private int countOrphaned = 0;
  private int followingOrphanedWordCount = 0;

  /**
   * State of the word, punctuation or space element now open, kept so it can be re-emitted later
   * by outputCurrent.
   */
  private String currentLocalName;
  private Attributes currentAttributes;
  private boolean currentModified;
  private boolean currentAdd;
  private boolean currentDelete;
  private String currentNewPCData;
  private String currentOldPCData;
  private boolean currentPCData;
  /** The buffered element made from the open token's first text; later chunks of its text join it. */
  private DeltaElement currentElement;
  /**
   * orphanedList holds the candidate unchanged run and the spaces around it. pendingList holds the
   * modified elements that follow that run. Both are emitted, in that order, by outputBuffer.
   */
  private ArrayList orphanedList = new ArrayList();
  private ArrayList pendingList = new ArrayList();

  /**
   * Set when the current event is not one this filter buffers. Such an event first forces the
   * buffered elements to be judged and flushed.
   */
  private boolean outputCurrentElement = false;
  private boolean inWord = false;
  private boolean inSpace = false;
  private boolean inPunctuation = false;
  private boolean inPCDataModified = false;
  private boolean inPCDataNew = false;
  private boolean inPCDataOld = false;
  /**
   * The state flags below move from not buffering, to possiblyOrphaned (collecting the unchanged
   * run), to followingPossiblyOrphaned (collecting the modified run after it). judgeOrphaned
   * resets all three.
   */
  private boolean previousWordModified = false;
  private boolean possiblyOrphaned = false;
  private boolean followingPossiblyOrphaned = false;
  protected int orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
  protected int orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;

  /**
   * Passes prefix mappings through the pipeline unchanged
   */
  public void startPrefixMapping(String prefix, String uri) throws SAXException {
    super.startPrefixMapping(prefix, uri);
  }

  /**
   * given an element any that aren't word, punctuation, space, or pcdatamodify, pcdataold or pcdatanew
   * inside one of those, are passed through untouched. pcdatamodify order is not taken intoconsideration in the determination
   * of orphanhood (ie two modified words are considered to be adjacent even if the insert before
   * any unchanged text contained within).
   */
  public void startElement(String uri, String localName,
                           String qName, Attributes attributes) throws SAXException {
    // if orphanedLengthLimit is 0 we can pass straight through
    if (orphanedLengthLimit == 0) {
      // With a limit of 0 no run can ever be merged, so no state is kept at all.
      super.startElement(uri, localName, qName, attributes);
    }
    else {
      // records information on start elements of interest
      outputCurrentElement=false;
      if (uri.equals(LORSATIA_NS)) {
        if (localName.equals(WORD_LOCAL_NAME) ||
            localName.equals(PUNCTUATION_LOCAL_NAME) ||
            localName.equals(SPACE_LOCAL_NAME)) {
          // new instance of a tokenized element
          // record all information about the element for later redisplay if confirmed orphaned

          currentLocalName = localName;
          // The attributes are copied because a SAX parser may reuse the Attributes object after
          // this call returns.
          currentAttributes = new AttributesImpl(attributes);
          currentModified = false;
          currentAdd = false;
          currentDelete = false;
          currentNewPCData = "";
          currentOldPCData = "";
          currentPCData = false;
          currentElement = null;
          if (attributes.getValue(LORSATIA_NS, DELTA_LOCAL_NAME)!=null) {
            currentModified = attributes.getValue(LORSATIA_NS, DELTA_LOCAL_NAME).equals(MODIFY);
            currentAdd = attributes.getValue(LORSATIA_NS, DELTA_LOCAL_NAME).equals(ADD);
            currentDelete = attributes.getValue(LORSATIA_NS, DELTA_LOCAL_NAME).equals(DELETE);
          }
          inWord = localName.equals(WORD_LOCAL_NAME);
          inPunctuation = localName.equals(PUNCTUATION_LOCAL_NAME);
          inSpace = localName.equals(SPACE_LOCAL_NAME);
        }
        else if (localName.equals(PCDATA_MODIFY_LOCAL) && inToken()) {
          // recorded for later display
          inPCDataModified = true;
          // PCDATAmodify content is only re-emitted as modified when the enclosing token carries
          // the WFmodify delta value.
          currentPCData = currentModified;
        }
        else if ((localName.equals(PCDATA_OLD_LOCAL) ||
                 localName.equals(PCDATA_NEW_LOCAL)) && inToken()) {
          //marks to record character data
          inPCDataNew = localName.equals(PCDATA_NEW_LOCAL);
          inPCDataOld = localName.equals(PCDATA_OLD_LOCAL);
        }
        else {
          // other elements in the dxml namespace are passed through untouched
          outputCurrentElement=true;
        }
      }
      else {
          // elements outside of the dxml namespace are passed through untouched
          outputCurrentElement=true;
      }
      // if in an element not of interest then everything up to this one is confirmed/denied as orphaned/not orphaned
      // everything including this one is then passed through to the next filter
      if (outputCurrentElement==true) {
        // Buffered elements must be flushed before this element is forwarded. Otherwise they would
        // come out after it and the document order would change.
        judgeOrphaned();
        super.startElement(uri, localName, qName, attributes);
      }
    }
  }

  /**
   * given an element any that aren't word, punctuation, pcdatamodify space, pcdataold or pcdatanew
   * are passed through untouched
   */
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (orphanedLengthLimit == 0) {
      super.endElement(uri, localName, qName);
    }
    else {
      outputCurrentElement=false;
      if (uri.equals(LORSATIA_NS)) {
        if (localName.equals(WORD_LOCAL_NAME) ||
            localName.equals(PUNCTUATION_LOCAL_NAME) ||
            localName.equals(SPACE_LOCAL_NAME)) {
          // if the elements information has not been stored for output
          // it's output. if it has it's judged orphanhood is deferred
          if (!possiblyOrphaned) {
            // Tokens seen while not buffering are re-emitted as soon as they close. Buffered
            // tokens were already stored in a list by the characters handlers.
            outputCurrent();
          }
          inWord = false;
          inSpace = false;
          inPunctuation = false;
        }
        else if (localName.equals(PCDATA_MODIFY_LOCAL) && inToken()) {
          inPCDataModified = false;
        }
        else if ((localName.equals(PCDATA_OLD_LOCAL) ||
                 localName.equals(PCDATA_NEW_LOCAL)) && inToken()) {
          inPCDataNew = false;
          inPCDataOld = false;
        }
        else {
          // other elements in the dxml namespace are passed through untouched
          outputCurrentElement=true;
        }
      } else {
        // elements outside of the dxml namespace are passed through untouched 
        outputCurrentElement=true;
      }
      // if in an element not of interest then everything up to this one is confirmed/denied as orphaned/not orphaned
      // everything including this one is then passed through to the next filter
      if (outputCurrentElement==true) {
        // Closing an element of no interest ends any run. The buffer is judged and flushed before
        // the end tag so the output stays properly nested.
        judgeOrphaned();
        super.endElement(uri, localName, qName);
      }
    }
  }

  /** Whether a word, punctuation or space element is open. */
  private boolean inToken() {
    return inWord || inSpace || inPunctuation;
  }

  /**
   * Determines whether the characters are part of a group of characters
   * that needs to be deferred until orphanhood is determined or not.
   * If there are characters being deferred, either the characters are 
   * added to the list or output is triggered if they are not part of
   * a modified word.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (orphanedLengthLimit == 0) {
      super.characters(ch, start, length);
    }
    else if (!inWord && !inSpace && !inPunctuation) {
      // Text outside the token elements is no part of a run: a run being buffered is judged and
      // written first, so the text keeps its place.
      if (possiblyOrphaned) {
        judgeOrphaned();
      }
      super.characters(ch, start, length);
    }
    else {
      // An unchanged word or punctuation that directly follows a modified one starts a new
      // candidate run. Any earlier run, including one that already had modified words after it, is
      // judged first.
      if ((inWord || inPunctuation) && !inPCDataModified && !currentAdd && !currentDelete && (previousWordModified)) {
        // not in a modified word, as not in a PCData element
        // if this is the start either not started the orphan check or just finished checking one
        if (!possiblyOrphaned || followingPossiblyOrphaned) {
          // need to judge whether all the buffered groups are orphaned or not
          judgeOrphaned();
          possiblyOrphaned = true;
          followingPossiblyOrphaned = false;
          previousWordModified = false;
        }
      }
      else if ((inWord || inPunctuation) && (inPCDataModified || currentAdd || currentDelete) && possiblyOrphaned) {
        // modified word continues a possibly orphaned word 
        followingPossiblyOrphaned = true;
        previousWordModified = true;
      }
  
      // The dispatch order matters: followingPossiblyOrphaned is only meaningful while
      // possiblyOrphaned is also set, so it is tested first.
      if (outputCurrentElement) {
        // just pass the character throught (it is outside the namespace of interest)
        super.characters(ch, start, length);
      }
      else if (!possiblyOrphaned) {
        notPossiblyOrphanedCharacters(ch, start, length);
      }
      else if (followingPossiblyOrphaned) {
        followingPossiblyOrphanedCharacters(ch, start, length);
      }
      else if (possiblyOrphaned) {
        possiblyOrphanedCharacters(ch, start, length);
      }
    }
  }

  /**
   * Buffering is not yet occurred
   */
  private void notPossiblyOrphanedCharacters(char[] ch, int start, int length) {
    // only used to capture PCData and record whether the last element was a modified word
    if (inPCDataOld) {
      if (inWord || inPunctuation)  {
        if (currentOldPCData.length() == 0) {
          followingOrphanedWordCount++;
        }
        previousWordModified = true;
      } 
      currentOldPCData +=new String(ch, start, length);
    }
    else if (inPCDataNew) {
      if (inWord || inPunctuation)  {
        // PCDATAnew does not increase the count, because its PCDATAold sibling already counted
        // this word once.
        previousWordModified = true; 
      }
      currentNewPCData +=new String(ch, start, length);
    }
    else if (currentDelete) {
      if (inWord || inPunctuation)  {
        if (currentOldPCData.length() == 0) {
          followingOrphanedWordCount++;
        }
        previousWordModified = true;
      }
      currentOldPCData +=new String(ch, start, length);
    }
    else if (currentAdd) {
      if (inWord || inPunctuation)  {
        if (currentNewPCData.length() == 0) {
          followingOrphanedWordCount++;
        }
        previousWordModified = true;
      }
      currentNewPCData +=new String(ch, start, length);
    }
    else {
      if (inWord || inPunctuation)  {
        // Unchanged text clears the flag, so a following unchanged word does not start a candidate
        // run.
        previousWordModified = false;
      }
      currentOldPCData +=new String(ch, start, length);
    }
  }

  /**
   * Buffering is occurring but we are not and cannot start checking orhanhood
   */
  private void followingPossiblyOrphanedCharacters(char[] ch, int start, int length) {
    if (currentElement != null) {
      joinText(new String(ch, start, length));
      return;
    }
    // the text is recorded in the pending list with its modification type
    if (inPCDataOld) {
      // The old text creates the element, or the new text where the old is empty; the token's
      // later text, the PCDATAnew half included, joins that element.
      DeltaElement deltaElement = null;
      if (inWord) {
        followingOrphanedWordCount++;
        deltaElement = new DeltaWordElement(this, MODIFY_TYPE, currentAttributes);
      }
      else if (inSpace) {
        deltaElement = new DeltaSpaceElement(this, MODIFY_TYPE, currentAttributes);
      }
      else if (inPunctuation) {
        deltaElement = new DeltaPunctuationElement(this, MODIFY_TYPE, currentAttributes);
      }
      pendingList.add(deltaElement);
      deltaElement.setOldValue(new String(ch, start, length));
    }
    else if (inPCDataNew) {
      // the old text was empty and made no element, so the new text makes it
      DeltaElement deltaElement = inWord ? new DeltaWordElement(this, MODIFY_TYPE, currentAttributes)
          : inSpace ? new DeltaSpaceElement(this, MODIFY_TYPE, currentAttributes)
          : new DeltaPunctuationElement(this, MODIFY_TYPE, currentAttributes);
      if (inWord) {
        followingOrphanedWordCount++;
      }
      deltaElement.setOldValue("");
      pendingList.add(deltaElement);
      deltaElement.setNewValue(new String(ch, start, length));
    }
    else if (currentAdd) {
      DeltaElement deltaElement = null;
      if (inWord) {
        followingOrphanedWordCount++;
        deltaElement = new DeltaWordElement(this, ADD_TYPE, currentAttributes);
      }
      else if (inSpace) {
        deltaElement = new DeltaSpaceElement(this, ADD_TYPE, currentAttributes);
      }
      else if (inPunctuation) {
        deltaElement = new DeltaPunctuationElement(this, ADD_TYPE, currentAttributes);
      }
      pendingList.add(deltaElement);
      deltaElement.setNewValue(new String(ch, start, length));
    }
    else if (currentDelete) {
      DeltaElement deltaElement = null;
      if (inWord) {
        followingOrphanedWordCount++;
        deltaElement = new DeltaWordElement(this, DELETE_TYPE, currentAttributes);
      }
      else if (inSpace) {
        deltaElement = new DeltaSpaceElement(this, DELETE_TYPE, currentAttributes);
      }
      else if (inPunctuation) {
        deltaElement = new DeltaPunctuationElement(this, DELETE_TYPE, currentAttributes);
      }
      pendingList.add(deltaElement);
      deltaElement.setOldValue(new String(ch, start, length));
    }
    else {
      // Only an unchanged space is expected here. An unchanged word or punctuation would have
      // started a new run in characters() before this was reached.
      DeltaElement deltaElement = null;
      if (inSpace) {
        deltaElement = new DeltaSpaceElement(this, UNCHANGED_TYPE, currentAttributes);
      }
      pendingList.add(deltaElement);
      deltaElement.setUnchangedValue(new String(ch, start, length));
    }
    currentElement = (DeltaElement)pendingList.get(pendingList.size() - 1);
  }

  /**
   * A token's text may come in several characters calls: a later chunk is added to the element
   * that the first one made, to the half it belongs to.
   */
  private void joinText(String text) {
    if (inPCDataOld) {
      currentElement.setOldValue(currentElement.getOldValue() + text);
    }
    else if (inPCDataNew) {
      String newValue = currentElement.getNewValue();
      currentElement.setNewValue(newValue == null ? text : newValue + text);
    }
    else if (currentAdd) {
      currentElement.setNewValue(currentElement.getNewValue() + text);
    }
    else if (currentDelete) {
      currentElement.setOldValue(currentElement.getOldValue() + text);
    }
    else {
      currentElement.setUnchangedValue(currentElement.getUnchangedValue() + text);
    }
  }

  /**
   * Buffering is occurring and orphan narrowing is underway
   */
  private void possiblyOrphanedCharacters(char[] ch, int start, int length) {
    if (currentElement != null) {
      joinText(new String(ch, start, length));
      return;
    }
    // Words and punctuation reaching this point are always unchanged. Only these count towards
    // countOrphaned; spaces keep whatever delta type they had.
    DeltaElement deltaElement = null;
    // wordy elements report that they have unchanged text as it cannot be modified as we are
    // interseted in sequences of modified elements that are separated by unchanged elements with content
    if (inWord) {
      countOrphaned++;
      deltaElement = new DeltaWordElement(this, UNCHANGED_TYPE, currentAttributes);
      deltaElement.setUnchangedValue(new String(ch, start, length));
      orphanedList.add(deltaElement);
    }
    else if (inPunctuation) {
      countOrphaned++;
      deltaElement = new DeltaPunctuationElement(this, UNCHANGED_TYPE, currentAttributes);
      deltaElement.setUnchangedValue(new String(ch, start, length));
      orphanedList.add(deltaElement);
    }
    else if (inSpace) {
      if (inPCDataOld) {
        deltaElement = new DeltaSpaceElement(this, MODIFY_TYPE, currentAttributes);
        deltaElement.setOldValue(new String(ch, start, length));
	orphanedList.add(deltaElement);
      }
      else if (inPCDataNew) {
        // the old text was empty and made no space, so the new text makes it
        deltaElement = new DeltaSpaceElement(this, MODIFY_TYPE, currentAttributes);
        deltaElement.setOldValue("");
        orphanedList.add(deltaElement);
        deltaElement.setNewValue(new String(ch, start, length));
      }
      else if (currentAdd) {
        deltaElement = new DeltaSpaceElement(this, ADD_TYPE, currentAttributes);
        deltaElement.setNewValue(new String(ch, start, length));
	orphanedList.add(deltaElement);
      }
      else if (currentDelete) {
        deltaElement = new DeltaSpaceElement(this, DELETE_TYPE, currentAttributes);
        deltaElement.setOldValue(new String(ch, start, length));
	orphanedList.add(deltaElement);
      }
      else {
        deltaElement = new DeltaSpaceElement(this, UNCHANGED_TYPE, currentAttributes);
        deltaElement.setUnchangedValue(new String(ch, start, length));
	orphanedList.add(deltaElement);
      }
    }
    currentElement = deltaElement;
  }

  /**
   * Output the current element and it's children
   */
  private void outputCurrent() throws SAXException {
    // output the element and its char content
    super.startElement(LORSATIA_NS, currentLocalName,
                       DXML_PREFIX + ":" + currentLocalName,  currentAttributes);
    // PCDATAmodify is rebuilt only if it was seen inside a WFmodify token. Empty text is skipped,
    // but the empty old or new element is still written.
    if (currentModified && currentPCData) {
      super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
      super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
      if (currentOldPCData.length() != 0) {
        super.characters(currentOldPCData.toCharArray(), 0, currentOldPCData.length());
      }
      super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
      super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
      if (currentNewPCData.length() != 0) {
        super.characters(currentNewPCData.toCharArray(), 0, currentNewPCData.length());
      }
      super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
      super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
    }
    else if (currentAdd) {
      if (currentNewPCData.length() != 0) {
        super.characters(currentNewPCData.toCharArray(), 0, currentNewPCData.length());
      }
    }
    else if (currentDelete) {
      if (currentOldPCData.length() != 0) {
        super.characters(currentOldPCData.toCharArray(), 0, currentOldPCData.length());
      }
    }
    else {
      if (currentOldPCData.length() != 0) {
        super.characters(currentOldPCData.toCharArray(), 0, currentOldPCData.length());
      }
    }
    super.endElement(LORSATIA_NS, currentLocalName, DXML_PREFIX + ":" + currentLocalName);
  }

  /* 
   * checks whether the buffered unchanged words between modified words are
   * orphaned, i.e. few enough in number (orphanedLengthLimit) and in proportion
   * (orphanedThresholdPercentage); if so they are output as modified words
   */
  private void judgeOrphaned() throws SAXException {
    // Worked example: preceding 3, orphaned 1, following 3 gives total 7 and 1/7 = 14%. That is
    // within 20% and the limit of 2, so the run is merged. With preceding 2, orphaned 2, following
    // 2 the share is 33%, so the run is left as is.
    boolean orphaned = false;

    // compute orphaned threshold
    int total = preceedingOrphanedWordCount + followingOrphanedWordCount + countOrphaned;
    // When total is 0, the division of doubles gives NaN and the cast yields 0. The countOrphaned
    // > 0 test below still makes the result false.
    int percentage = (int)(((double)countOrphaned / (double)total) * 100);

    // compute orphaned
    orphaned = (countOrphaned > 0 && 
                preceedingOrphanedWordCount > 0 && 
                followingOrphanedWordCount > 0 && 
                percentage <= orphanedThresholdPercentage &&
                countOrphaned <= orphanedLengthLimit); 

    previousWordModified = false;
    possiblyOrphaned = false;
    followingPossiblyOrphaned = false;
    // The modified run after this check becomes the preceding run of the next check, so one
    // modified run can bound two unchanged runs.
    preceedingOrphanedWordCount = followingOrphanedWordCount;
    countOrphaned = 0;
    followingOrphanedWordCount = 0;

    // outputs the array list of buffered elements
    outputBuffer(orphaned);
    pendingList = new ArrayList();
    orphanedList = new ArrayList();
  }
  
  /**
   * Outputs the elements buffered in orphanedList and pendingList
   */
  private void outputBuffer(boolean replaceWords) throws SAXException {
    // outputs the list of all the orphans which can either be untouched
    // or all changed, but not a mixture (though they remain in groups
    // delimited by the elements upon which they are to output: unchanged, 
    // add and delete)
    for (Iterator iter = orphanedList.iterator(); iter.hasNext();) {
      DeltaElement orphan = (DeltaElement)iter.next();
      outputOrphaned(orphan, replaceWords);
    }
    // following this element is the elements contained within the 
    // intervening lorsatia elemnts (unchanged, add and delete)  
    for (Iterator iter = pendingList.iterator(); iter.hasNext();) {
      DeltaElement dxmlElement = (DeltaElement)iter.next();
      outputPending(dxmlElement);
    }
  }

  /**
   * Output the contents of the lorsatia elements sat within pendingList
   */
  private void outputPending(DeltaElement dxmlElement) throws SAXException {
    AttributesImpl atts = dxmlElement.getAttributes();
    String localName = dxmlElement.getLocalName();
    // The delta attribute is overwritten at the index of the existing attribute, so the stored
    // attributes must already contain lorsatia:delta.
    if (dxmlElement.getType() == MODIFY_TYPE) {
      atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME),  MODIFY);
    }
    else if (dxmlElement.getType() == ADD_TYPE) {
      atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME),  ADD);
    }
    else if (dxmlElement.getType() == DELETE_TYPE) {
      atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME),  DELETE);
    }
    super.startElement(LORSATIA_NS, localName, DXML_PREFIX + ":" + localName,  atts);
    if (dxmlElement.getType() == MODIFY_TYPE) {
      String oldChars = dxmlElement.getOldValue();
      String newChars = dxmlElement.getNewValue();
      super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
      super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
      // Old or new text may be null when one half of the PCDATAmodify pair had no character
      // events.
      if (oldChars != null && oldChars.length() != 0) {
        super.characters(oldChars.toCharArray(), 0, oldChars.length());
      }
      super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
      super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
      if (newChars != null && newChars.length() != 0) {
        super.characters(newChars.toCharArray(), 0, newChars.length());
      }
      super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
      super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
    }
    else if (dxmlElement.getType() == ADD_TYPE) {
      String newChars = dxmlElement.getNewValue();
      super.characters(newChars.toCharArray(), 0, newChars.length());
    }
    else if (dxmlElement.getType() == DELETE_TYPE) {
      String oldChars = dxmlElement.getOldValue();
      super.characters(oldChars.toCharArray(), 0, oldChars.length());
    }
    else {
      String unchangedChars = dxmlElement.getUnchangedValue();
      if (unchangedChars.length() != 0) {
        super.characters(unchangedChars.toCharArray(), 0, unchangedChars.length());
      }
    }
    super.endElement(LORSATIA_NS, localName, DXML_PREFIX + ":" + localName);
  }

  /**
   * Output the contents of the lorsatia elements sat within orphanedList
   */
  private void outputOrphaned(DeltaElement element, boolean replaceWords) throws SAXException {
    AttributesImpl atts = element.getAttributes();
    String localName = element.getLocalName();
    // When merging, each unchanged word or punctuation becomes WFmodify with identical old and new
    // text. Spaces keep their own type.
    if ((element.getType() == MODIFY_TYPE) || 
        ((localName.equals(WORD_LOCAL_NAME) || localName.equals(PUNCTUATION_LOCAL_NAME)) && replaceWords)) {
      atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME),  MODIFY);
    }
    else if (element.getType() == ADD_TYPE) {
      atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME),  ADD);
    }
    else if (element.getType() == DELETE_TYPE) {
      atts.setValue(atts.getIndex(LORSATIA_NS, DELTA_LOCAL_NAME),  DELETE);
    }
    super.startElement(LORSATIA_NS, localName, DXML_PREFIX + ":" + localName,  atts);

    if (element.getType() == MODIFY_TYPE || 
        ((localName.equals(WORD_LOCAL_NAME) || localName.equals(PUNCTUATION_LOCAL_NAME)) && replaceWords)) {
      String oldChars;
      String newChars;
      // The merge check comes first because merged words are UNCHANGED_TYPE and hold only an
      // unchanged value.
      if ((localName.equals(WORD_LOCAL_NAME) || localName.equals(PUNCTUATION_LOCAL_NAME)) && replaceWords) {
        // it's a word or punctuation, so actually 'unchanged'
        oldChars = element.getUnchangedValue();
        newChars = oldChars;
      }
      else {
        // it's changed (the element type is MODIFY)
        oldChars = element.getOldValue();
        newChars = element.getNewValue();
      }
      super.startElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY, new AttributesImpl());
      super.startElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD, new AttributesImpl());
      if (oldChars.length() != 0) {
        super.characters(oldChars.toCharArray(), 0, oldChars.length());
      }
      super.endElement(LORSATIA_NS, PCDATA_OLD_LOCAL, PCDATA_OLD);
      super.startElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW, new AttributesImpl());
      // the new text is null when the PCDATAnew half had no character events
      if (newChars != null && newChars.length() != 0) {
        super.characters(newChars.toCharArray(), 0, newChars.length());
      }
      super.endElement(LORSATIA_NS, PCDATA_NEW_LOCAL, PCDATA_NEW);
      super.endElement(LORSATIA_NS, PCDATA_MODIFY_LOCAL, PCDATA_MODIFY);
    }
    else if (element.getType() == ADD_TYPE) {
      String newChars = element.getNewValue();
      super.characters(newChars.toCharArray(), 0, newChars.length());
    }
    else if (element.getType() == DELETE_TYPE) {
      String oldChars = element.getOldValue();
      super.characters(oldChars.toCharArray(), 0, oldChars.length());
    }
    else {
      String unchangedChars = element.getUnchangedValue();
      if (unchangedChars.length() != 0) {
        super.characters(unchangedChars.toCharArray(), 0, unchangedChars.length());
      }
    }
    super.endElement(LORSATIA_NS, localName, DXML_PREFIX + ":" + localName);
  }

  /**
   * A negative or unparsable value sets the default and still throws, so the caller sees the error
   * while the filter stays usable.
   */
  public void setorphanedLengthLimit(String s) throws SAXException {
    try {
      int num = Integer.parseInt(s);
      if (num < 0) {
        orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
        throw new SAXException("Invalid value for orphanedLengthLimit (it can't be less than 0), using default of " + DEFAULT_ORPHANED_WORD_LIMIT);
      }
      orphanedLengthLimit = num;
    }
    catch (NumberFormatException nfe) {
      orphanedLengthLimit = DEFAULT_ORPHANED_WORD_LIMIT;
      throw new SAXException("Invalid value for orphanedLengthLimit, using default of " + DEFAULT_ORPHANED_WORD_LIMIT, nfe);
    }
  }

  /**
   * Values above 100 are accepted. With such a value, the percentage test in judgeOrphaned always
   * passes.
   */
  public void setorphanedThresholdPercentage(String s) throws SAXException {
    try {
      int num = Integer.parseInt(s);
      if (num < 0) {
        orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
        throw new SAXException("Invalid value for orphanedThresholdPercentage (it can't be less than 0), using default of " + DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE + "%");
      }
      orphanedThresholdPercentage = num;
    }
    catch (NumberFormatException nfe) {
      orphanedThresholdPercentage = DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE;
      throw new SAXException("Invalid value for orphanedThresholdPercentage, using default of " + DEFAULT_ORPHANED_THRESHOLD_PERCENTAGE + "%", nfe);
    }
  }
}
