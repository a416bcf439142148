/*
 * Turns an AWT image into the three float planes and the fixed frame and scan settings that the
 * encoder reads. The constructor grabs the ARGB pixels, converts each one to Y, Cb and Cr, and
 * stores the planes in components together with their block counts. Only the constructor fills the
 * pixel data, so everything else here is constant.
 */
package unlimited.jpeg.dmg;

import java.awt.Image;
import java.awt.image.PixelGrabber;

/**
 * The picture as JpegEncoder writes it: Y, Cb and Cr components with 1x1
 * sampling, each padded to whole 8x8 blocks by repeating the last column and row.
 */
public class ImageInfo {
    String comment = "JPEG Encoder";
    int imageWidth, imageHeight;
    int precision = 8;
    int numberOfComponents = 3;
    int[] componentId = { 1, 2, 3 };
    int[] hSampFactor = { 1, 1, 1 };
    int[] vSampFactor = { 1, 1, 1 };
    /**
     * Luminance uses table 0 and both chroma components share table 1; Huffman.encodeBlock maps a
     * table number t to its DC slot 2t and AC slot 2t+1.
     */
    int[] qTableNumber = { 0, 1, 1 };
    int[] dcTableNumber = { 0, 1, 1 };
    int[] acTableNumber = { 0, 1, 1 };
    int[] blockWidth = new int[3];   // in 8x8 blocks
    int[] blockHeight = new int[3];  // in 8x8 blocks
    Object[] components = new Object[3]; // float[row][column] per component
    /**
     * Coefficients 0 to 63 in one scan, with no successive approximation.
     */
    int spectralStart = 0, spectralEnd = 63, approxHigh = 0, approxLow = 0;

    public ImageInfo(Image image) {
        imageWidth = image.getWidth(null);
        imageHeight = image.getHeight(null);
        // Image.getWidth(null) gives -1 while the size is still unknown, so an image that has not
        // finished loading is refused here.
        if (imageWidth < 1 || imageHeight < 1) {
            throw new IllegalArgumentException("the image has no size");
        }
        int[] rgb = new int[imageWidth * imageHeight];
        PixelGrabber grabber = new PixelGrabber(image, 0, 0, imageWidth, imageHeight, rgb, 0, imageWidth);
        try {
            grabber.grabPixels();
        } catch (InterruptedException e) {
        }
        // Rounds up to whole blocks: a 10 x 17 picture gives bw = 2 and bh = 3, so the planes are
        // 24 rows by 16 columns.
        int bw = (imageWidth + 7) / 8, bh = (imageHeight + 7) / 8;
        float[][] y = new float[bh * 8][bw * 8];
        float[][] cb = new float[bh * 8][bw * 8];
        float[][] cr = new float[bh * 8][bw * 8];
        for (int row = 0; row < bh * 8; row++) {
            for (int col = 0; col < bw * 8; col++) {
                // Clamping repeats the edge pixels into the padding; with width 10, columns 10 to
                // 15 all read column 9.
                int p = rgb[Math.min(row, imageHeight - 1) * imageWidth + Math.min(col, imageWidth - 1)];
                int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                // JFIF colour conversion
                y[row][col] = (float) (0.299 * r + 0.587 * g + 0.114 * b);
                // The +128 offset moves the chroma values into 0..255, the same range as Y.
                cb[row][col] = (float) (-0.168736 * r - 0.331264 * g + 0.5 * b + 128);
                cr[row][col] = (float) (0.5 * r - 0.418688 * g - 0.081312 * b + 128);
            }
        }
        components[0] = y;
        components[1] = cb;
        components[2] = cr;
        for (int i = 0; i < 3; i++) {
            blockWidth[i] = bw;
            blockHeight[i] = bh;
        }
    }

    public String getComment() {
        return comment;
    }
}
