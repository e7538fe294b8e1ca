// Replacement for the printer SDK's BitmapToByteData: turns a Bitmap into printer dots, one bit a
// dot (1 = black, the leftmost dot in the high bit), placed on a row of the page's width.
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapToByteData {
    /**
     * Threshold: dark under half grey; Grey: darker than the image's mean grey; Dithering:
     * Floyd-Steinberg error diffusion around half grey.
     */
    public enum BmpType {Threshold, Grey, Dithering}

    public enum AlignType {Left, Center, Right}

    /**
     * The rows of dots, (width + 7) / 8 bytes each, where width is the larger of pageWidth and the
     * bitmap's width.
     */
    static byte[] toDots(Bitmap bitmap, BmpType type, AlignType align, int pageWidth) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int rowWidth = Math.max(pageWidth, w);
        int offset = align == AlignType.Center ? (rowWidth - w) / 2 : align == AlignType.Right ? rowWidth - w : 0;
        int rowBytes = (rowWidth + 7) / 8;

        float[] grey = new float[w * h];
        float sum = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = bitmap.getPixel(x, y);
                grey[y * w + x] = Color.alpha(c) < 128 ? 255
                        : (Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000f;
                sum += grey[y * w + x];
            }
        }
        float cut = type == BmpType.Grey && grey.length > 0 ? sum / grey.length : 128;

        byte[] dots = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float g = grey[y * w + x];
                boolean black = g < cut;
                if (type == BmpType.Dithering) {
                    float error = g - (black ? 0 : 255);
                    spread(grey, w, h, x + 1, y, error * 7 / 16);
                    spread(grey, w, h, x - 1, y + 1, error * 3 / 16);
                    spread(grey, w, h, x, y + 1, error * 5 / 16);
                    spread(grey, w, h, x + 1, y + 1, error / 16);
                }
                if (black) {
                    int dot = x + offset;
                    dots[y * rowBytes + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        return dots;
    }

    private static void spread(float[] grey, int w, int h, int x, int y, float error) {
        if (x >= 0 && x < w && y < h)
            grey[y * w + x] += error;
    }
}
