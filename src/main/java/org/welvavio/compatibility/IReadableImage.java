/*
 * Read-only image with a size and a lookup at fractional coordinates that returns a pixel as an
 * int array.
 */
package org.welvavio.compatibility;

public interface IReadableImage {
    int getWidth();
    int getHeight();
    int[] getPixel(double x, double y);
}
