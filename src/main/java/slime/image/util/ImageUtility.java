/*
 * Reads every pixel of an AWT image through PixelGrabber. It then either lists the image's
 * distinct colors or redraws the image onto an 8-bit indexed palette. Both methods grab pixels the
 * same way and return null if the grab is interrupted or aborted. A pixel whose alpha byte is 0 is
 * folded into one shared transparent white. getColors puts that color first in its array, and
 * colorQuantizedImage places it at palette index 0 and marks it as the transparent index.
 */
package slime.image.util;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.PixelGrabber;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for image files
 */
public class ImageUtility {
    /**
     * Cannot be instantiated
     */
    private ImageUtility() {}

    /**
     * Get the array of the color types in this image
     *
     * @param   image the image file
     * @return  the array of the color types in the image
     */
    public static Color[] getColors(Image image) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        int[] pixels = new int[width * height];

        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            pixelGrabber.grabPixels();
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption after this
            // method returns null.
            Thread.currentThread().interrupt();
            return null;
        }

        if ((pixelGrabber.getStatus() & ImageObserver.ABORT) != 0) return null;

        Set<Color> colorSet = new HashSet<Color>();
        Color transparent = new Color(255, 255, 255, 0);
        for (int pixel : pixels) {
            // Only the alpha byte is tested, so 0x00FF0000 and 0x00000000 both count as the one
            // transparent entry, whatever their RGB.
            if (((pixel >> 24) & 0xFF) == 0) {
                colorSet.add(transparent);
            } else {
                // new Color(int) drops the alpha byte, so a partly transparent pixel such as
                // 0x80FF0000 is stored as opaque red.
                colorSet.add(new Color(pixel));
            }
        }

        Color[] colors = new Color[colorSet.size()];
        // Putting transparent at slot 0 and the rest after it fills the array exactly. With n
        // colors, transparent sits at index 0 and the other n-1 follow in set iteration order.
        if (colorSet.contains(transparent)) {
            colorSet.remove(transparent);
            colors[0] = transparent;
            int index = 1;
            for (Color color : colorSet) {
                colors[index++] = color;
            }
        } else {
            colorSet.toArray(colors);
        }
        return colors;
    }

    /**
     * Keep up to 40 of the most used colors that are not web-safe,
     * add the 216 web-safe colors, and reduce the color types to that palette
     *
     * @param   image the image file to quantize the colors
     * @return  the image file the colors are quantized
     */
    public static Image colorQuantizedImage(Image image) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        int[] pixels = new int[width * height];

        PixelGrabber pixelGrabber = new PixelGrabber(image, 0, 0, width, height, pixels, 0, width);
        try {
            pixelGrabber.grabPixels();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }

        if ((pixelGrabber.getStatus() & ImageObserver.ABORT) != 0) return null;

        // Counts how often one color occurs. Equality and hashing use only the color, and
        // compareTo orders by count, so a reverse sort puts the most frequent color first.
        class ColorCounter implements Comparable<ColorCounter> {
            Color color;
            int count;

            ColorCounter(Color color) {
                this.color = color;
                this.count = 1;
            }

            @Override
            public boolean equals(Object obj) {
                return color.equals(((ColorCounter)obj).color);
            }

            @Override
            public int hashCode() {
                return color.hashCode();
            }

            public int compareTo(ColorCounter o) {
                return count - o.count;
            }
        }

        Map<Color, ColorCounter> colorMap = new HashMap<Color, ColorCounter>();
        Color transparent = new Color(255, 255, 255, 0);
        for (int pixel : pixels) {
            if (((pixel >> 24) & 0xFF) == 0) {
                // set colormap entry 0 to transparent
                if (!colorMap.containsKey(transparent)) {
                    ColorCounter colorCounter = new ColorCounter(transparent);
                    // A count of Integer.MAX_VALUE makes the transparent entry sort ahead of every
                    // counted color, so it ends up in palette slot 0.
                    colorCounter.count = Integer.MAX_VALUE;
                    colorMap.put(transparent, colorCounter);
                }
            } else {
                Color color = new Color(pixel);
                // A channel that is a multiple of 51 (0, 51 ... 255) is already on the web-safe
                // grid. Only colors with an off-grid channel are counted: (51,102,153) is skipped,
                // while (50,102,153) is counted.
                if (color.getRed() % 51 > 0 || color.getGreen() % 51 > 0 || color.getBlue() % 51 > 0) {
                    ColorCounter colorCounter = colorMap.get(color);
                    if (colorCounter == null) {
                        colorMap.put(color, new ColorCounter(color));
                    } else {
                        colorCounter.count++;
                    }
                }
            }
        }

        List<ColorCounter> colorList = new ArrayList<ColorCounter>(colorMap.values());

        Collections.sort(colorList, Collections.reverseOrder());
        // At most 40 entries, including transparent, are kept. With the 216 grid colors this gives
        // at most 256 entries, the limit of an 8-bit IndexColorModel.
        int size = Math.min(colorList.size(), 40);
        int[] colors = new int[size + 216];
        for (int i=0; i< size; i++) {
            colors[i] = colorList.get(i).color.getRGB();
        }

        int index = size;
        // Each channel steps by 0x33 (51) from 0 to 0xFF, which gives 6×6×6 = 216 grid colors
        // written after the kept colors.
        for (int red=0; red<=0x000000FF0000; red+=0x330000) {
            for (int green=0; green<=0x000000FF00; green+=0x3300) {
                for (int blue=0; blue<=0x000000FF; blue+=0x33) {
                    colors[index] = red | green | blue;
                    index++;
                }
            }
        }

        int colorCount = colors.length;
        IndexColorModel indexColorModel = new IndexColorModel(8, colorCount, colors, 0, false,
                                                              !colorList.isEmpty() && colorList.get(0).color.equals(transparent) ? 0 : -1, 0);
        BufferedImage colorQuantized = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, indexColorModel);
        Graphics g = colorQuantized.getGraphics();
        // Drawing the source onto the indexed image converts each pixel to one of the palette
        // entries.
        g.drawImage(image, 0, 0, null);
        g.dispose();
        return colorQuantized;
    }
}
