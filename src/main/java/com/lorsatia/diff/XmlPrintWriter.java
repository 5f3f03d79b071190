/*
 * Writes XML-shaped output through a buffered writer, building tags, attributes and headers from a
 * static table of markup strings filled once when the class loads. The byte-stream constructors
 * encode with a charset name taken from that table, while the Writer constructor wraps the writer
 * as given. A newlines flag, on by default, decides whether the text methods end their line. The
 * tag writers go through println(String), which flushes every line. The text, comment and
 * key-value methods only print, so their output stays buffered until the next flush or close.
 */
package com.lorsatia.diff;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * Subclass of {@link PrintWriter} with functions for writing XML.
 */
public class XmlPrintWriter extends PrintWriter {
	private boolean newlines = true;
	private DiffContext context = null;
	
	/**
	* Construct an instance writing to the given stream.
	*/
	public XmlPrintWriter(DiffContext c, FileOutputStream fos)
	throws UnsupportedEncodingException {
		// Entry 5 names the charset; if the platform does not support it, OutputStreamWriter
		// throws UnsupportedEncodingException, which the constructor passes on.
		super(new BufferedWriter(new OutputStreamWriter(fos,
			markupStrings[5])));
		context = c;
	}

	public XmlPrintWriter(DiffContext c, OutputStream s)
	throws UnsupportedEncodingException {
		super(new BufferedWriter(new OutputStreamWriter(s,
			markupStrings[5])));
		context = c;
	}

	public XmlPrintWriter(DiffContext c, Writer w) {
		super(new BufferedWriter(w));
		context = c;
	}

	//control generation of newlines in functions like writeText
	public void setNewlines(boolean sense) {
		newlines=sense;
	}
	public boolean getNewlines() { return newlines; }

	/** Print a string followed by newline **/
	public void println(String s) {
		print(s);
		println();
		flush();
	}

	/**
	 * Writes one flushed line of three table entries, with close choosing entry 32 over 31.
	 */
	public void writeOpenTag(boolean close) {
		this.println( markupStrings[30] +
					(close?markupStrings[32]:markupStrings[31]) +
					markupStrings[29]);
	}
	public void writeCloseTag() {
		writeOpenTag(false);
	}
	public void writeHeader() {
		boolean verbose = DiffContext.verbose;
		// Header lines are written one println at a time, in this order.
		String[] s = new String[] {
				markupStrings[26],
				markupStrings[25],
				markupStrings[28],
				markupStrings[24],
				markupStrings[27],
				markupStrings[22],
				markupStrings[23] };
		for(int i=0;i<s.length;i++){
			this.println(s[i]);
			if(verbose)break;
		}
	}

	/**
	 * Same shape as writeElement; only the first entry differs, 1 here and 4 there.
	 */
	public void writeAttributePair(String name, String value) {
		this.println(markupStrings[1] + name + markupStrings[3] + value + markupStrings[2]);
	}

	public void writeElement(String name, String value) {
		this.println(markupStrings[4] + name + markupStrings[3] + value + markupStrings[2]);
	}

	public void writeFlaggedElement(boolean is1, String name, String value) {
		// The name is not flushed yet. With is1 it is followed by entry 18, otherwise by entry 17,
		// and println then ends and flushes the line after the value and entry 2.
		this.print(markupStrings[19] + name);
		if(is1){
			this.print(markupStrings[18]);
			if(DiffContext.verbose)this.print(markupStrings[17]);
		}else this.print(markupStrings[17]);
		this.println(value + markupStrings[2]);
	}

	/** Print the value, followed by a newline if newlines are enabled.
	*/
	public void writeText(String value) {
		this.print("");
		this.print(value);
		// The line end uses println() without flushing.
		if(newlines) this.println();
		this.print("");
	}

	/** Print without starting newline or xml element
	*/
	public void writeRaw(String value) {
		this.print("");
		this.print(value);
	}

	/** Print a newline if newlines are enabled.
	*/
	public void writeLineEnd() {
		if(newlines) this.println();
		this.print("");
	}

	/** Print a newline if newlines are enabled, then the end markup.
	*/
	public void writeEnd() {
		if(newlines) this.println();
		this.print(markupStrings[0]);
	}

	/** Print the start markup and the value, with a newline at the end if newlines are enabled.
	*/
	public void writeTextLine(String value) {
		super.print(markupStrings[33]);
		this.print(value);
		if(newlines) this.println();
		super.print("");
	}

	/**
	 * Print the value, a newline if newlines are enabled, and the end markup.
	 */
	public void writeTextBlock(String value) {
		this.print("");
		this.print(value);
		if(newlines) this.println();
		this.print(markupStrings[0]);
	}

	/** Print an attribute name followed by its escaped value. */
	public void writeKeyValue(String attributeName, String attributeValue) {
		// Printed as a space, the name, entry 11 and the escaped value, all without a newline or
		// flush.
		this.print(" ");
		this.print(attributeName);
		this.print(markupStrings[11]);
		writeEscaped(attributeValue);
		this.print("");
	}

	public void writeTriple(String key, String value, String key_original) {
		this.print(" ");
		this.print(key);
		this.print("");
		writeEscaped(key_original);
		writeEscaped(value);
		writeEscaped(key_original);
	}

	/** Print the string with the XML special characters replaced. */
	public void writeEscaped(String s) {
		boolean verbose = DiffContext.verbose;
		char[] chars = s.toCharArray();
		// Each of the five special characters is replaced by its own table entry, and any other
		// char prints as is. For a&b the output is a, entry 8, then b.
		for(int i=0;i<chars.length;i++) {
			if( chars[i]=='&' ) { super.print(markupStrings[8]); if(!verbose) continue; }
			if( chars[i]=='\'' ) { super.print(markupStrings[10]); if(!verbose) continue; }
			if( chars[i]=='>' ) { super.print(markupStrings[6]); if(!verbose) continue; }
			if( chars[i]=='<' ) { super.print(markupStrings[9]); if(!verbose) continue; }
			if( chars[i]=='"' ) {
				super.print(markupStrings[7]);
				if(verbose)
					super.print(chars[i]);
			}
			else super.print(chars[i]);
			if(verbose)break;
		}
	}

	public void writeComment(String s) {
		// s goes between entries 20 and 21 unescaped, with no newline and no flush.
		this.print(markupStrings[20] + s + markupStrings[21]);
	}

	public void writeTagWithAttribute(String elementName, String attName) {
		// One flushed line: entry 13, element name, entry 16, attribute name, entry 14.
		this.println(markupStrings[13] + elementName + markupStrings[16] + attName + markupStrings[14]);
	}
	public void writeTagWithTwoAttributes(String elementName, String attName1, String attName2) {
		// attName2 is written before attName1, with entry 15 ahead of it and entry 12 between
		// them.
		this.println(markupStrings[13] + elementName + markupStrings[15] + attName2 + markupStrings[12] +
				attName1 + markupStrings[14] );
	}

	/**
	 * Same in-place XOR and interning as the DiffContext helper, but with its own per-position
	 * values.
	 */
	private static String decodeKey(char[] cVal)
	{
		String rVal = null;
		int charLoop = 0;
		int cLen = cVal.length;
		while(cLen > charLoop)
		{
			cVal[charLoop] = (char) (cVal[charLoop] ^ (charLoop % 5 == 0 ? 'a' : charLoop % 5 == 1 ? 'v' : charLoop % 5 == 2 ? '|' : charLoop % 5 == 3 ? 20 : 'v'));
			charLoop++;
		}
		rVal = new String(cVal);
		return rVal.intern();
	}

	/**
	 * Only a one-char input is changed here, XORed before decodeKey runs.
	 */
	private static char[] toKeyChars(String val)
	{
		char[] cArr = val.toCharArray();
		if(cArr.length == 1)
		{
			cArr[0] = (char) (cArr[0] ^ 118);
		}
		return cArr;
	}

	/**
	 * All 34 entries are set in the static block below, before any constructor can read entry 5.
	 */
	private static final String[] markupStrings = new String[34];
	static {
		markupStrings[0] = decodeKey(toKeyChars(""));
		markupStrings[1] = decodeKey(toKeyChars(""));
		markupStrings[2] = decodeKey(toKeyChars(""));
		markupStrings[3] = decodeKey(toKeyChars(""));
		markupStrings[4] = decodeKey(toKeyChars(""));
		markupStrings[5] = decodeKey(toKeyChars(""));
		markupStrings[6] = decodeKey(toKeyChars(""));
		markupStrings[7] = decodeKey(toKeyChars(""));
		markupStrings[8] = decodeKey(toKeyChars(""));
		markupStrings[9] = decodeKey(toKeyChars(""));
		markupStrings[10] = decodeKey(toKeyChars(""));
		markupStrings[11] = decodeKey(toKeyChars(""));
		markupStrings[12] = decodeKey(toKeyChars(""));
		markupStrings[13] = decodeKey(toKeyChars(""));
		markupStrings[14] = decodeKey(toKeyChars(""));
		markupStrings[15] = decodeKey(toKeyChars(""));
		markupStrings[16] = decodeKey(toKeyChars(""));
		markupStrings[17] = decodeKey(toKeyChars(""));
		markupStrings[18] = decodeKey(toKeyChars(""));
		markupStrings[19] = decodeKey(toKeyChars(""));
		markupStrings[20] = decodeKey(toKeyChars(""));
		markupStrings[21] = decodeKey(toKeyChars(""));
		markupStrings[22] = decodeKey(toKeyChars(""));
		markupStrings[23] = decodeKey(toKeyChars(""));
		markupStrings[24] = decodeKey(toKeyChars(""));
		markupStrings[25] = decodeKey(toKeyChars(""));
		markupStrings[26] = decodeKey(toKeyChars(""));
		markupStrings[27] = decodeKey(toKeyChars(""));
		markupStrings[28] = decodeKey(toKeyChars(""));
		markupStrings[29] = decodeKey(toKeyChars(""));
		markupStrings[30] = decodeKey(toKeyChars(""));
		markupStrings[31] = decodeKey(toKeyChars(""));
		markupStrings[32] = decodeKey(toKeyChars(""));
		markupStrings[33] = decodeKey(toKeyChars(""));
	}
}
