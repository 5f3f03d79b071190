/*
 * Keyed value that can carry a second value overriding the inherited one. getValue2 yields that
 * second value, or the inherited value when none is set, and both compareTo and toString use this
 * effective value. Instances are made only by copying key, value and note from an existing
 * KeyedValue.
 */
package com.lorsatia.core;

public class ValueKey<T extends Comparable<?>> extends KeyedValue<T> {

  private T value2;
  private static final String nullText = decodeText(toXorChars(""));
  
	/**
	 * Copies kv's fields without a second value, so getValue2 starts out equal to the copied
	 * value.
	 */
	public ValueKey(KeyedValue<T> kv) {
		this(kv.key, kv.value, kv.note, null);
	}

  public ValueKey(KeyedValue<T> kv, T value2) {
    this(kv.key, kv.value, kv.note, value2);
  }
  
	private ValueKey(String key, T value, String note, T value2) {
		super(key, value, note);
		this.value2 = value2;
	}

	/**
	 * Example: value 3 with value2 null gives 3; with value2 7 it gives 7.
	 */
	public T getValue2() {
		return value2 == null ? value : value2;
	}

	/**
	 * Sets only the second value and leaves the inherited value unchanged; passing null restores
	 * the fallback to it.
	 */
	public void setValue(T value2) {
		this.value2 = value2;
	}

	@Override
	public int compareTo(KeyedValue<?> kv) {
		// Ordering chain: key, then class name, then effective second value, then inherited value,
		// then note; each later step runs only on a tie.
		int cmp = key.compareTo(kv.key);
		if (cmp == 0) {
			// Equal canonical names mean kv is of this same class, which makes the cast to
			// ValueKey below hold.
			cmp = getClass().getCanonicalName().compareTo(kv.getClass().getCanonicalName());
			if (cmp == 0) {
				// Example: value 3 with no value2, against value 5 with value2 3, ties here at 3;
				// the inherited values 3 and 5 then decide.
				cmp = compareNullable(getValue2(), ((ValueKey<?>) kv).getValue2());
				if (cmp == 0) {
					cmp = compareNullable(value, kv.value);
					if (cmp == 0) {
						cmp = compareNullable(note, kv.note);
					}
				}
			}
		}
		return cmp;
	}

	@Override
	public String toString() {
		Object v2 = getValue2();
		// v2 is null only when both values are null; nullText then takes its place.
		return key + "" + (v2 == null ? nullText : ""+ v2 + "");
	}
	
	/**
	 * Only a one-character input changes, by XOR with 39; decodeText then applies a five-key
	 * cycle.
	 */
	private static char[] toXorChars(String it){
  	char[] chars = it.toCharArray();
  	  if(chars.length == 1){
  	   chars[0] = (char)(39 ^ chars[0]);
  	  }
  	return chars;
  }

  private static String decodeText(char[] encoded){
 	 char[] myExtracted = encoded;
     for(int i = 0, fieldsLength = myExtracted.length; i < fieldsLength; i++){
        int b = myExtracted[i];
      
  switch(i%5){
  	 case 
  	  0 : b ^= 82;
  	  break;
  	 case 
  	  1 : b ^= 27;
  	  break;
  	 case 
  	  2 : b ^= 44;
  	  break;
  	 case 
  	  3 : b ^= 97;
  	  break;
  	 default : b ^= 39;
  	 }
     myExtracted[i] = (char)b;
    }
     return new String(myExtracted).intern();
	  }
	
}
