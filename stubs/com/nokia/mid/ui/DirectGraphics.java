/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the pixel
 * format and the two pixel calls that the game uses.
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

    /** 16-bit pixels, four bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
            int width, int height, int format);

    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);
}
