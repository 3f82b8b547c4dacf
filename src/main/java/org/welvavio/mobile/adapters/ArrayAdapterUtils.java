/*
 * Pulls display strings out of item collections: the second value of each pair, or index 1 of each
 * row.
 */
package org.welvavio.mobile.adapters;

import java.util.List;

import org.welvavio.base.util.Pair;

public class ArrayAdapterUtils {
    private ArrayAdapterUtils() {
    } // util class for static methods

    public static <T> String[] extractText(final List<Pair<T, String>> items) {
        final String[] text = new String[items.size()];
        for (int i = 0; i < items.size(); i++)
            text[i] = items.get(i).getSecond();
        return text;
    }

    /**
     * Each row needs at least two entries, since index 1 is read.
     */
    public static String[] extractText(final String[][] items) {
        final String[] text = new String[items.length];
        for (int i = 0; i < items.length; i++)
            text[i] = items[i][1];
        return text;
    }
}
