/*
 * Keeps ints in an array-backed stack that starts with room for 100 values and doubles when full.
 * peek, pop and peekSecond do no checks, so callers test isNotEmpty or hasAtLeastTwo first;
 * otherwise the array access throws ArrayIndexOutOfBoundsException.
 */
package com.lorsatia.diff;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

// Simple growable stack of ints
public class IntStack {
    private int[] values;
    private int size = 0;
    public IntStack() {
        values = new int[100];
    }
    public void push(int x) {
        // Grows only when the array is full: pushing the 101st value copies the 100 stored values
        // into a new 200-slot array.
        if (size + 1 > values.length) {
            int[] oldValues = values;
            values = new int[values.length * 2];
            System.arraycopy(oldValues, 0, values, 0, size);
        }
        values[size++] = x;
    }
    public int pop() {
        return values[--size];
    }
    public boolean isNotEmpty() {
        return size >= 1;
    }
    public boolean hasAtLeastTwo() {
        return size >= 2;
    }    
    public int peek() {
        return values[size - 1];
    }
    public int peekSecond() {
        return values[size - 2];
    }
    public void replaceTop(int x) {
        values[size - 1] = x;
    }
    /**
     * Boxes a snapshot of the values from bottom to top, so later pushes or pops leave the
     * returned iterator unchanged.
     */
    public ListIterator<Integer> iterator() {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < size; ++i) {
            list.add(new Integer(values[i]));
        }
        return list.listIterator();
    }
}
