/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. It converts 16-bit
 * 4444 ARGB pixels to and from MIDP 2's int ARGB through Graphics.drawRGB and Image.getRGB.
 */
package com.nokia.mid.ui;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

    /** A mutable image of the given size filled with one ARGB colour. */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        // Alpha is dropped, so the fill is opaque, unlike Nokia's createImage, which keeps it.
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void getPixels(short[] pixels, int offset, int scanlength, int x, int y,
                    int width, int height, int format) {
                int[] argb = new int[width * height];
                imageOf(g).getRGB(argb, 0, width, x, y, width, height);
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = argb[row * width + col];
                        pixels[offset + row * scanlength + col] = (short) (((p >>> 16) & 0xF000)
                                | ((p >>> 12) & 0x0F00) | ((p >>> 8) & 0x00F0) | ((p >>> 4) & 0x000F));
                    }
                }
            }

            // Manipulation and format are ignored, while Nokia's drawPixels flips and rotates.
            public void drawPixels(short[] pixels, boolean transparency, int offset,
                    int scanlength, int x, int y, int width, int height, int manipulation,
                    int format) {
                // The host's drawRGB throws for pixels off the screen, so only the part inside
                // the clip is drawn.
                int left = Math.max(x, g.getClipX());
                int top = Math.max(y, g.getClipY());
                int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
                int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
                if (right <= left || bottom <= top) {
                    return;
                }
                int w = right - left;
                int h = bottom - top;
                int[] argb = new int[w * h];
                for (int row = 0; row < h; row++) {
                    for (int col = 0; col < w; col++) {
                        int p = pixels[offset + (row + top - y) * scanlength + col + left - x] & 0xFFFF;
                        int c = ((p & 0xF000) << 12) | ((p & 0x0F00) << 8) | ((p & 0x00F0) << 4) | (p & 0x000F);
                        c |= c << 4;
                        argb[row * w + col] = transparency ? c : c | 0xFF000000;
                    }
                }
                g.drawRGB(argb, 0, w, left, top, w, h, true);
            }
        };
    }

    // The MIDlet's class loader loads the host's graphics classes a second time, so the image
    // behind a Graphics is reached through its getImage() method by reflection.
    static Image imageOf(Graphics g) {
        try {
            Method getImage = g.getClass().getMethod("getImage", new Class[0]);
            return (Image) getImage.invoke(g, new Object[0]);
        } catch (Exception e) {
            throw new IllegalArgumentException("no image behind this Graphics: " + e);
        }
    }
}
