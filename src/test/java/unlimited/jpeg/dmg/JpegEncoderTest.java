/*
 * Checks two helpers. JpegEncoder is tested by encoding a drawn picture and decoding it with
 * ImageIO, bounding the mean per-channel error, and by its failures on an image that cannot be
 * decoded and on a failing stream. ShortcutResolver is tested with a hand-built Windows shortcut
 * and with a file that is not one.
 */
package unlimited.jpeg.dmg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JpegEncoderTest {

    @Test
    void encodedPictureReadsBackCloseToSource() throws Exception {
        BufferedImage source = new BufferedImage(37, 21, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = source.createGraphics();
        g.setColor(new Color(200, 30, 40));
        g.fillRect(0, 0, 37, 21);
        g.setColor(new Color(20, 160, 60));
        g.fillRect(12, 0, 25, 10);
        g.setColor(new Color(240, 230, 80));
        g.fillOval(3, 8, 20, 12);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 80 on a three-colour picture whose sizes are not multiples of 8, so edge blocks
        // are covered too.
        new JpegEncoder(source, 80, out).writeImage();

        BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(37, decoded.getWidth());
        assertEquals(21, decoded.getHeight());
        long error = 0;
        // Shifts 0, 8 and 16 pick blue, green and red. The mean is over 37 × 21 × 3 = 2331 samples
        // and must stay under 6 of 255.
        for (int y = 0; y < 21; y++)
            for (int x = 0; x < 37; x++)
                for (int shift = 0; shift <= 16; shift += 8)
                    error += Math.abs((source.getRGB(x, y) >> shift & 0xff) - (decoded.getRGB(x, y) >> shift & 0xff));
        double mean = error / (37.0 * 21 * 3);
        assertTrue(mean < 6, "mean abs error " + mean);

        byte[] notAPicture = "not a picture".getBytes();
        // The toolkit image built from bytes that are not a picture cannot be read, and the
        // constructor is expected to throw.
        assertThrows(IllegalArgumentException.class, () -> new JpegEncoder(Toolkit.getDefaultToolkit().createImage(notAPicture), 80, out));

        // Every write fails, as it would on a full disk; writeImage must let the IOException
        // through.
        OutputStream full = new OutputStream() {
            public void write(int b) throws IOException {
                throw new IOException("disk full");
            }
        };
        assertThrows(IOException.class, () -> new JpegEncoder(source, 80, full).writeImage());
    }

    @Test
    void shortcutGivesLocalTargetOrPathUnchanged(@TempDir Path dir) throws Exception {
        // The buffer is the 0x4C-byte header, a 2-byte IDList size, a 4-byte IDList, a 28-byte
        // LinkInfo header and 16 bytes for its two strings.
        byte[] lnk = new byte[0x4C + 2 + 4 + 28 + 16];
        lnk[0] = 0x4C;
        lnk[20] = 3;                       // HasLinkTargetIDList, HasLinkInfo
        lnk[0x4C] = 4;                     // IDList of 4 bytes, skipped
        int info = 0x4C + 2 + 4;
        lnk[info + 8] = 1;                 // VolumeIDAndLocalBasePath
        lnk[info + 16] = 28;               // LocalBasePathOffset
        lnk[info + 24] = 28 + 9;           // CommonPathSuffixOffset
        // The 8-byte base path sits at offset 28 and ends at the still-zero byte 36, so the suffix
        // starts at 37, which is 28 + 9. The resolved path joins the two.
        System.arraycopy("C:\\pics\\".getBytes(), 0, lnk, info + 28, 8);
        System.arraycopy("a.jpg".getBytes(), 0, lnk, info + 37, 5);
        Path link = Files.write(dir.resolve("a.lnk"), lnk);
        assertEquals("C:\\pics\\a.jpg", ShortcutResolver.resolve(link.toString()));

        Path other = Files.write(dir.resolve("b.lnk"), "not a link".getBytes());
        // A file that is not a shortcut gives back its own path unchanged.
        assertEquals(other.toString(), ShortcutResolver.resolve(other.toString()));
    }
}
