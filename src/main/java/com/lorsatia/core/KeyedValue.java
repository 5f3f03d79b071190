/*
 * Holds a string key, an optional comparable value and an optional note, and orders entries by
 * key, then runtime class name, then value, then note. equals builds on that ordering, while
 * hashCode uses only the key, which stays consistent because equal entries always share a key; the
 * key must be non-null, since both compareTo and hashCode call methods on it directly.
 */
package com.lorsatia.core;

public class KeyedValue<T extends Comparable<?>> implements Comparable<KeyedValue<?>> {
    
    protected final String key;
    protected T value;
    protected String note;
    
    private static final String nullMarker
            = decode(toChars(""));

    public KeyedValue(String key, T value, String note) {
        this.key = key;
        this.value = value;
        this.note = note;
    }

    public String getKey() {
        return key;
    }

    public T getValue() {
        return value;
    }

    /**
     * A null note reads as empty here, but compareTo and equals see the raw field, so entries with
     * a null note and with an empty note are unequal.
     */
    public String getNote() {
        return (note == null) ? "" : note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    // Comparing functions
    protected static int compareNullable(Comparable<?> a, Comparable<?> b) {
        // Null sorts before any value; two non-null values of different classes are ordered by
        // canonical class name, so an Integer precedes a String because "java.lang.Integer" is
        // less than "java.lang.String", and only same-class values reach their own compareTo.
        if (a == null) {
            return (b == null) ? 0 : -1;
        }
        if (b == null) { return 1; }
        // Compare the type names first, then the values
        int typeCompare = a.getClass().getCanonicalName().compareTo(b.getClass().getCanonicalName());
        return (typeCompare == 0) ? ((Comparable) a).compareTo(b) : typeCompare;
    }

    @Override
    public int compareTo(KeyedValue<?> o) {
        int compName = key.compareTo(o.key);
        if (compName == 0) {
            int compType = getClass().getCanonicalName().compareTo(o.getClass().getCanonicalName());
            if (compType == 0) {
                int compValue = compareNullable(value, o.value);
                if (compValue == 0) {
                    return compareNullable(note, o.note);
                }
                return compValue;
            }
            return compType;
        }
        return compName;
    }

    @Override
    public boolean equals(Object other) {
        // The class check comes first so the cast below cannot fail for an object of another type.
        boolean retval = (other != null) && (getClass() == other.getClass()); // same class required
        if (retval) {
            retval = compareTo((KeyedValue<?>)other) == 0;
        }
        return retval;
    }

    @Override
    public int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public String toString() {
        return key + ""
                + (value == null ? nullMarker : ("" + value
                + ""));
    }

    // Decoding of the embedded string constants.
    private static char[] toChars(String s) {
        // A lone character is XORed with a fixed mask; strings of any other length pass through
        // unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x18;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        // Each character is XORed with a key chosen by its position modulo 5, so the key sequence
        // repeats every five characters, and the result is interned.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 124;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 69;
                    break;
                default:
                    key = 24;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
}
