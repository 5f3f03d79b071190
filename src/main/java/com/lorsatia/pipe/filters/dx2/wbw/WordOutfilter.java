/*
 * Turns a buffer of word-by-word comparison elements into text groups. Each run of changed
 * elements is joined into one A text and one B text, and unchanged space elements lying between
 * changes are added to both texts. Each run of unchanged elements is joined into one string. In a
 * changed run, whitespace shared by both texts is split off and written as unchanged text. Such
 * whitespace can sit at the start of both texts, at the end of both, or at the end of A and the
 * start of B. The inherited wrapUnchangedText flag chooses between outputTextGroup with equal A
 * and B values and plain characters.
 */
package com.lorsatia.pipe.filters.dx2.wbw;

import com.lorsatia.pipe.filters.dx2.Delta;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.SAXException;

/**
 * {@link WordOutfilter}aggregates comparison results containing word elements
 * into text groups.
 */
public final class WordOutfilter extends WordBufferingFilter {
  
  /**
   * Group 1 takes the whole whitespace run at the start, and DOTALL lets the rest span newlines;
   * for example " \nfoo" gives " \n". Text with no leading whitespace does not match.
   */
  private final Pattern LEADING_SPACE_PATTERN = Pattern.compile("\\A(\\s+).*", Pattern.DOTALL);
  /**
   * The reluctant .*? leaves the whole final whitespace run to group 1, so "foo  " gives "  ".
   */
  private final Pattern TRAILING_SPACE_PATTERN = Pattern.compile(".*?(\\s+)\\Z", Pattern.DOTALL);
  
  /**
   * Enables the filter to wrap text in an &lt;unchanged&gt; element.
   * @param wrapUnchanged "true" means wrap in an &lt;unchanged&gt; element and "false" means do not wrap.
   */
  @Override
  public void setwrapUnchangedText(String wrapUnchanged) {
    super.setwrapUnchangedText(wrapUnchanged);
  }

  @Override
  protected void outputBuffer () throws SAXException {
    // With an empty buffer nothing is written and bufferClear is not reached.
    if (super.bufferSize () == 0) {
      return; // do nothing.
    }
    int bufferIdx = 0;
    Matcher aLeadingMatcher, bLeadingMatcher, aTrailingMatcher, bTrailingMatcher;
    // Each pass consumes one run of elements and moves bufferIdx past it.
    while (bufferIdx < super.bufferSize ()) {
      WordByWordElement obj = get (bufferIdx);
      
      StringBuffer textAtoUse = new StringBuffer();
      StringBuffer textBtoUse = new StringBuffer();
      StringBuffer unchangedWord = new StringBuffer();
      
      if (!obj.getDelta ().equals (Delta.DELTA_UNCHANGED)) {
        // The body runs at least once for the first changed element. The loop goes on while the
        // next element is a space element, changed or not, or is changed. An unchanged space
        // between two changes joins the run, but an unchanged word ends it.
        do {
          if (obj.getDelta ().equals (Delta.DELTA_UNCHANGED)){
            // append lorsatia:text in unchanged to both buffers.
            if (obj.getUnchangedValue() != null) {
              textAtoUse.append (obj.getUnchangedValue ());
              textBtoUse.append (obj.getUnchangedValue ());
            }
          } else {
          // get A value
          if (obj.getAValue () != null) {
            textAtoUse.append (obj.getAValue ());
          }
          // get B Value
          if (obj.getBValue () != null) {
            textBtoUse.append (obj.getBValue ());
          }
          }
          bufferIdx++;
          // Past the end, obj keeps the last element, but the loop condition tests the index
          // first.
          if (bufferIdx < super.bufferSize ())
            obj = get (bufferIdx);
        } while (bufferIdx < super.bufferSize ()
            && (obj instanceof DeltaSpaceElement || ! obj.getDelta().equals(Delta.DELTA_UNCHANGED) )
            );
        // Extract preceding whitespace
        aLeadingMatcher = LEADING_SPACE_PATTERN.matcher (textAtoUse.toString ());
        bLeadingMatcher = LEADING_SPACE_PATTERN.matcher (textBtoUse.toString ());
        StringBuffer leadingCommon = new StringBuffer();
        // Whitespace is split off only when one side's leading run is a prefix of the other's, and
        // the shorter run is removed from both. Example: A "  x" and B " y" move one space to
        // leadingCommon, leaving A " x" and B "y".
        if (aLeadingMatcher.matches () && bLeadingMatcher.matches ()) {
          String aLeading = aLeadingMatcher.group(1);
          String bLeading = bLeadingMatcher.group(1);
          if (aLeading.length() == bLeading.length() && aLeading.equals(bLeading)){
            textAtoUse.delete (0, aLeading.length());
            textBtoUse.delete (0, bLeading.length());
            leadingCommon.append(aLeading);
          } else if (aLeading.length() < bLeading.length() && bLeading.startsWith(aLeading)) {
            textAtoUse.delete (0, aLeading.length());            
            textBtoUse.delete (0, aLeading.length());
            leadingCommon.append(aLeading);
          } else if (bLeading.length() < aLeading.length() && aLeading.startsWith(bLeading)) {
            textAtoUse.delete (0, bLeading.length());            
            textBtoUse.delete (0, bLeading.length());
            leadingCommon.append(bLeading);
          }
        }
        
        // Extract trailing whitespace
        aTrailingMatcher = TRAILING_SPACE_PATTERN.matcher (textAtoUse.toString ());
        bTrailingMatcher = TRAILING_SPACE_PATTERN.matcher (textBtoUse.toString ());

        StringBuffer trailingCommon = new StringBuffer();
        // The same prefix rule applies at the end: the shorter trailing run, if it is a suffix of
        // the other, is removed from both texts.
        if (aTrailingMatcher.matches () && bTrailingMatcher.matches ()) {
          String aTrailing = aTrailingMatcher.group(1);
          String bTrailing = bTrailingMatcher.group(1);
          if (aTrailing.length() == bTrailing.length() && aTrailing.equals(bTrailing)){
            textAtoUse.delete (textAtoUse.length() - aTrailing.length(), textAtoUse.length());
            textBtoUse.delete (textBtoUse.length() - bTrailing.length(), textBtoUse.length());
            trailingCommon.append(aTrailing);
          } else if (aTrailing.length() < bTrailing.length() &&  bTrailing.endsWith(aTrailing)) {
            textAtoUse.delete (textAtoUse.length() - aTrailing.length(), textAtoUse.length());            
            textBtoUse.delete (textBtoUse.length() - aTrailing.length(), textBtoUse.length());
            trailingCommon.append(aTrailing);
          } else if (bTrailing.length() < aTrailing.length() && aTrailing.endsWith(bTrailing)) {
            textAtoUse.delete (textAtoUse.length() - bTrailing.length(), textAtoUse.length());           
            textBtoUse.delete (textBtoUse.length() - bTrailing.length(), textBtoUse.length());
            trailingCommon.append(bTrailing);
          }
        }
        
        // Special case, where there is trailing space on A, and leading space on B.
        aTrailingMatcher = TRAILING_SPACE_PATTERN.matcher (textAtoUse.toString ());
        bLeadingMatcher = LEADING_SPACE_PATTERN.matcher (textBtoUse.toString ());
        StringBuffer trailingMixed = new StringBuffer();
        if (aTrailingMatcher.matches() && bLeadingMatcher.matches()){
          String aTrailing = aTrailingMatcher.group(1);
          String bLeading = bLeadingMatcher.group(1);
          if (aTrailing.equals(bLeading)){
            textAtoUse.delete (textAtoUse.length() - aTrailing.length(), textAtoUse.length());            
            textBtoUse.delete (0, bLeading.length());            
            trailingMixed.append(aTrailing);
          } else if (aTrailing.length() < bLeading.length() && bLeading.startsWith(aTrailing)) {
            textAtoUse.delete (textAtoUse.length() - aTrailing.length(), textAtoUse.length());            
            textBtoUse.delete (0, aTrailing.length());            
            trailingMixed.append(aTrailing);
          } else if (bLeading.length() < aTrailing.length() && aTrailing.endsWith(bLeading)) {
            textAtoUse.delete (textAtoUse.length() - bLeading.length(), textAtoUse.length());            
            textBtoUse.delete (0, bLeading.length());            
            trailingMixed.append(bLeading);
          }
        }
        // Leading common, changed text, then trailing common, written in that order, rebuild the
        // original sequence. These calls are made even when the common string is empty.
        if (super.wrapUnchangedText) {
          super.outputTextGroup (leadingCommon.toString(), leadingCommon.toString());
        } else {
          outputCharacters(leadingCommon.toString ().toCharArray (), 0, leadingCommon.length ());
        }
        if (trailingMixed.length() > 0) {
          super.outputTextGroup (textAtoUse.toString(), null);
          if (super.wrapUnchangedText) {
            super.outputTextGroup (trailingMixed.toString(), trailingMixed.toString());
          } else {
            outputCharacters(trailingMixed.toString ().toCharArray (), 0, trailingMixed.length ());
          }
          super.outputTextGroup(null, textBtoUse.toString());
        } else {
          // Without a shared A-to-B run, both texts go out as a single group.
          super.outputTextGroup (textAtoUse.toString (), textBtoUse.toString ());
        }
        if (super.wrapUnchangedText) {
          super.outputTextGroup (trailingCommon.toString(), trailingCommon.toString());
        } else {
          outputCharacters(trailingCommon.toString ().toCharArray (), 0, trailingCommon.length ());
        }
      } else {
        // unchanged word store for one output call.
        // First add the current one, then any further consecutive ones.
        
        do {
          // Null unchanged values are skipped. Consecutive unchanged elements are joined and
          // written in one call.
          if (obj.getUnchangedValue() != null){
            unchangedWord.append(obj.getUnchangedValue());
          }
          bufferIdx++;
          if (bufferIdx < super.bufferSize ()) {
            obj = get (bufferIdx);
          }
        } while (bufferIdx < super.bufferSize () && obj.getDelta().equals(Delta.DELTA_UNCHANGED));
        if (super.wrapUnchangedText) {
          super.outputTextGroup (unchangedWord.toString(), unchangedWord.toString());
        } else {
          outputCharacters(unchangedWord.toString ().toCharArray (), 0, unchangedWord.length ());
        }
      }
    }
    // Clearing only after every run is written means the next fill starts again at index 0.
    super.bufferClear ();
  }

}
