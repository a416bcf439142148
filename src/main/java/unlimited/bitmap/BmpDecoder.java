package unlimited.bitmap;

import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/**
 * Reads a .bmp file (through javax.imageio) into pixels for an AWT image.
 */
public class BmpDecoder {
    private int width, height;
    private int[] pixels;

    /** Decodes the stream; IOException when it holds no readable bitmap. */
    public void read(InputStream in) throws IOException {
        BufferedImage image = ImageIO.read(in);
        if (image == null)
            throw new IOException("Not a readable bitmap");
        width = image.getWidth();
        height = image.getHeight();
        pixels = image.getRGB(0, 0, width, height, null, 0, width);
    }

    /** An image producer for the pixels last read (default RGB colour model). */
    public MemoryImageSource createImageSource() {
        return new MemoryImageSource(width, height, pixels, 0, width);
    }
}
