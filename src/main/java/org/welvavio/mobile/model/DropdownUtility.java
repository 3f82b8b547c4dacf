/*
 * Converts between a dropdown position and the key in column 0 of {key, label} option tables.
 */
package org.welvavio.mobile.model;

public class DropdownUtility {
    public static String getOptionValue(String[][] collection, int selectedIndex, int defaultValue){
        // Index 5 in a two-row table falls back to row defaultValue, which must itself be in
        // range.
        return collection[(selectedIndex < collection.length) ? selectedIndex : defaultValue][0];
    }

    public static int getSelectedOption(String[][] options, String keyValue, int defaultValue){
        for (int i = 0; i < options.length; i++){
            if (keyValue.equals(options[i][0])) {
                return i;
            }
        }
        return defaultValue;
    }
}
