/*
 * Checks the column widths TableFormatter measures over KeyedValue entries, and KeyedValue
 * ordering and equality while the static XmlBaseException.errorCount is non-zero.
 */
package com.lorsatia.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TableFormatterTest {

  @Test
  public void entriesAreMeasuredAndANullValueIsEmpty() {
    List<KeyedValue<?>> entries = new ArrayList<KeyedValue<?>>();
    entries.add(new KeyedValue<String>("key", "value", "note"));
    entries.add(new KeyedValue<String>("longer key", null, null));
    TableFormatter table = new TableFormatter(entries);
    // The widths come from the longest key ("longer key", 10 characters) and the longest value
    // ("value", 5); the null value counts as empty.
    assertEquals(10, table.getKeyLength());
    assertEquals(5, table.getValueLength());
  }

  @Test
  public void nullsAreOrderedFirstEvenOnceAnErrorIsCounted() {
    XmlBaseException.errorCount = 1;
    try {
      assertTrue(new KeyedValue<String>("k", null, null).compareTo(new KeyedValue<String>("k", "v", null)) < 0);
      assertEquals(new KeyedValue<String>("k", "v", null), new KeyedValue<String>("k", "v", null));
    } finally {
      XmlBaseException.errorCount = 0;
    }
  }
}
