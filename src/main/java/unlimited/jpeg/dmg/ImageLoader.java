package unlimited.jpeg.dmg;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Loads GIF, JPEG and BMP files (through javax.imageio) as previews and thumbnails.
 */
public class ImageLoader {
    private Canvas observer = new Canvas();

    /** The picture scaled to fit inside w x h with its aspect kept; null when unreadable. */
    public Image loadScaled(String path, int w, int h) {
        BufferedImage source;
        try {
            source = ImageIO.read(new File(path));
        } catch (IOException e) {
            return null;
        }
        if (source == null)
            return null;
        double scale = Math.min((double) w / source.getWidth(), (double) h / source.getHeight());
        int sw = Math.max(1, (int) Math.round(source.getWidth() * scale));
        int sh = Math.max(1, (int) Math.round(source.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(sw, sh, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, sw, sh, null);
        g.dispose();
        return scaled;
    }

    /** As loadScaled: the file list's thumbnail. */
    public Image loadThumbnail(String path, int w, int h) {
        return loadScaled(path, w, h);
    }

    /** Waits until the image is loaded. */
    public void prepare(Image image) {
        MediaTracker tracker = new MediaTracker(observer);
        tracker.addImage(image, 0);
        try {
            tracker.waitForID(0);
        } catch (InterruptedException e) {
        }
    }

    /** The size in pixels, read from the file's header; -1 x -1 when unreadable (as Image.getWidth). */
    public Dimension getImageSize(String path) {
        try (ImageInputStream in = ImageIO.createImageInputStream(new File(path))) {
            Iterator readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader reader = (ImageReader) readers.next();
                try {
                    reader.setInput(in);
                    return new Dimension(reader.getWidth(0), reader.getHeight(0));
                } finally {
                    reader.dispose();
                }
            }
        } catch (Exception e) {
        }
        return new Dimension(-1, -1);
    }
}
