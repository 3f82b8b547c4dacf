/*
 * Holds a fixed display entry made of a label, a call sign and a suffix. Its string form is the
 * call sign. It also offers one shared "Disabled" entry that has no call sign, and a comparator
 * that orders entries by label, ignoring case.
 */
package org.welvavio.mobile.viewmodel;

import java.util.Comparator;

public class BroadcastItem {

    public final String label;
    public final String callSign;
    public final String suffix;

    public BroadcastItem(String label, String callSign, String suffix) {
        this.label = label;
        this.callSign = callSign;
        this.suffix = suffix;
    }

    /**
     * Returns the call sign alone, so the shared disabled entry gives null here.
     */
    public String toString() {
        return callSign;
    }

    private static BroadcastItem nullInstance = new BroadcastItem("Disabled", null, null);

    public static BroadcastItem getNullInstance() {
        return nullInstance;
    }

    public static class LabelComparator implements Comparator<BroadcastItem> {

        @Override
        public int compare(BroadcastItem o1, BroadcastItem o2) {
            return String.CASE_INSENSITIVE_ORDER.compare(o1.label, o2.label);
        }


    }
}
