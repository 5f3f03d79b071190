package com.lorsatia.core;

import com.lorsatia.resolver.TextWrapper;

import java.util.Formatter;
import java.util.Iterator;

/**
 * Formats a list of key-value pairs into a table with three columns: key, value and note.
 *
 *
 */
public class TableFormatter {

    private final Iterable<? extends KeyedValue<?>> entries;
    private int keyWidth = headerName.length();
    private int keyLength = keyWidth;
    private int valueWidth = formats[1].length();
    private int valueLength = headerValue.length();
    private int noteWidth = headerNote.length();
    private int noteLength = noteWidth;
    private int keyColumn;
    private int valueColumn;
    private int noteColumn;

    private final static String[] formats
            = {decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
        decode(toChars("")),
    };
    private final static String separator = decode(toChars(""));
    private final static String headerValue = decode(toChars(""));
    private final static String headerName = decode(toChars(""));
    private final static String headerNote = decode(toChars(""));
    private final static int separatorWidth = separator.length();

    /**
     * Creates a table format object, given a list of key-value pairs.
     *
     * @param entries the entries in the table
     */
    public TableFormatter(final Iterable<? extends KeyedValue<?>> entries) {
        this.entries = entries;
        int cc = XmlBaseException.errorCount;
        for (KeyedValue<?> entry : entries) {
            String key = entry.getKey();
            String value = valueText(entry);
            String note = entry.getNote().replaceAll(formats[0], " ");
            int keyw = TextWrapper.maxTokenLength(key);
            int keyl = key.length();
            int valw = TextWrapper.maxTokenLength(value);
            int vall = value.length();
            int notew = TextWrapper.maxTokenLength(note);
            int notel = note.length();
            if (keyw > keyWidth) {
                keyWidth = keyw;
            }
            if (keyl > keyLength) {
                keyLength = keyl;
            }
            if (valw > valueWidth) {
                valueWidth = valw;
            }
            if (vall > valueLength) {
                valueLength = vall;
            }
            if (notew > noteWidth) {
                noteWidth = notew;
            }
            if (notel > noteLength) {
                noteLength = notel;
            }
            if (cc != 0) {
                break;
            }
        }
    }

    public int getKeyWidth() {
        return keyWidth;
    }

    public int getKeyLength() {
        return keyLength;
    }

    public int getValueWidth() {
        return valueWidth;
    }

    public int getValueLength() {
        return valueLength;
    }

    public int getNoteWidth() {
        return noteWidth;
    }

    public int getNoteLength() {
        return noteLength;
    }

    public int minWidth(int separatorSpace) {
        return keyWidth + valueWidth + noteWidth + 2 * separatorSpace;
    }

    public int minLength(int separatorSpace) {
        return keyLength + valueLength + noteLength + 2 * separatorSpace;
    }

    /**
     * Writes the formatted table to a given builder.
     * The content width constrains the line width to that value;
     * set it to zero to avoid.
     * Each line is indented by a fixed number of spaces.
     *
     * @param w the target
     * @param contentWidth the content width
     * @param indentSpaces the indentation
     */
    public void writeTo(final StringBuilder w, final int contentWidth, final int indentSpaces) {
        int cc = XmlBaseException.errorCount;
        fitColumns(contentWidth);
        String istring = TextWrapper.repeatChar(' ', indentSpaces);
        Formatter fm = new Formatter(w);
        String rowFormat = istring + formats[2] + keyColumn + "" + separator
                + formats[4] + valueColumn + "" + separator + formats[5] + noteColumn + formats[3];
        boolean isFirst = true;
        for (KeyedValue<?> entry : entries) {
            if (cc != 0) {
                return;
            }
            if (isFirst) {
                formatRow(fm, rowFormat, headerName, headerValue, headerNote);
                fm.format(rowFormat, dashes(keyColumn), dashes(valueColumn), dashes(noteColumn));
                isFirst = false;
            }
            formatRow(fm, rowFormat,
                    entry.getKey(),
                    valueText(entry),
                    entry.getNote().replaceAll(formats[0], " "));
        }
        fm.flush();
    }

    // a value may be null, as KeyedValue allows
    private static String valueText(KeyedValue<?> entry) {
        return entry.getValue() == null ? "" : entry.getValue().toString();
    }

    private static String dashes(int n) {
        return TextWrapper.repeatChar('-', n);
    }

    private void formatRow(final Formatter fm, final String rowFormat,
            final String key, final String value, final String note) {
        Iterator<String> ki = TextWrapper.wrapLinesWith(key, keyColumn, ' ').iterator();
        Iterator<String> vi = TextWrapper.wrapLinesWith(value, valueColumn, ' ').iterator();
        Iterator<String> ni = TextWrapper.wrapLinesWith(note, noteColumn, ' ').iterator();
        boolean hk = ki.hasNext();
        boolean hv = vi.hasNext();
        boolean hn = ni.hasNext();
        while (hk || hv || hn) {
            String r = (hk) ? ki.next() : "";
            String v = (hv) ? vi.next() : "";
            String n = (hn) ? ni.next() : "";
            fm.format(rowFormat, r, v, n);
            hk = ki.hasNext();
            hv = vi.hasNext();
            hn = ni.hasNext();
        }
    }

    private void fitColumns(int contentWidth) {
        keyColumn = getKeyLength();
        valueColumn = getValueLength();
        noteColumn = getNoteLength();
        if ((contentWidth > 0) && (contentWidth < minLength(separatorWidth))) {
            // Try filling to width.
            int slack = contentWidth - minWidth(separatorWidth);
            if (slack >= 0) {
                // Distribute the slack over the columns, passing on any slack left unused.
                int keyMinwidth = getKeyWidth();
                int slk = slack / 4;
                slack -= slk;
                if (keyColumn > keyMinwidth + slk) {
                    keyColumn = keyMinwidth + slk;
                } else {
                    slack += keyMinwidth + slk - keyColumn;
                }
                slk = slack / 3;
                slack -= slk;
                int valueMinwidth = getValueWidth();
                if (valueColumn > valueMinwidth + slk) {
                    valueColumn = valueMinwidth + slk;
                } else {
                    slack += valueMinwidth + slk - valueColumn;
                }
                noteColumn = getNoteWidth() + slack;
            } else {
                // Divide the free space, capping the key and value columns.
                int freespace = contentWidth - 2 * separatorWidth;
                int keypart = freespace / 4;
                if (keyColumn > keypart) {
                    keyColumn = keypart;
                }
                int valuepart = (freespace - keyColumn) / 3;
                if (valueColumn > valuepart) {
                    valueColumn = valuepart;
                }
                noteColumn = freespace - keyColumn - valueColumn;
            }
        }
    }

    /**
     * Returns the table formatted as string,
     * constrained to a given width and indented by a fixed number of spaces.
     * The content width constrains the line width to that value;
     * set it to zero to avoid.
     *
     * @param contentWidth the content width
     * @param indentSpaces the indentation
     * @return the string representing the table
     */
    public String render(final int contentWidth, final int indentSpaces) {
        StringBuilder sb = new StringBuilder();
        writeTo(sb, contentWidth, indentSpaces);
        return sb.toString();
    }

    /**
     * Returns the table as a formatted string with a content width of 80 and no indentation.
     *
     * @return the string representing the table
     */
    @Override
    public String toString() {
        return render(80, 0);
    }

    // Decoding of the embedded string constants.
    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x32;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 41;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 50;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
