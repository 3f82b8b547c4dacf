/*
 * Converts density-independent pixels to whole pixels for the context's display; the int cast
 * truncates, so 10dp at density 2.625 gives 26.
 */
package org.welvavio.mobile;

import android.content.Context;
import android.util.TypedValue;

public class LayoutUtils {

    public static int fromDP(int sizeDP, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, sizeDP, context.getResources().getDisplayMetrics());
    }

}
