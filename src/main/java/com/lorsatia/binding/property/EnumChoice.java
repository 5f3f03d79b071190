package com.lorsatia.binding.property;

/**
 * Simple class to hold an enum value and its associated strings.
 * <p>
 * EnumBinding uses a list of these to specify which Enum values may be chosen from.
 */
public class EnumChoice<T extends Enum<?> > {

  private String key;
  private String label;
  private T value;

  public EnumChoice(String key, String label, T value) {
    this.key = key;
    this.label = label;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }
}
