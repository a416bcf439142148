/*
 * Encodes an AWT Image as a baseline JPEG onto an output stream. The constructor waits for the
 * image to load, then builds the ImageInfo component data, a Dct quantizer for the chosen quality
 * and Huffman tables sized to the image. writeImage writes the header segments, the coded scan and
 * the end marker in that order, then always closes the stream, so each encoder writes one image.
 * The Frame superclass serves as the Component that MediaTracker requires.
 */
package unlimited.jpeg.dmg;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class JpegEncoder extends Frame {

    Thread runner;
    Image image;
    int width, height, quality;
    Huffman huffmanTables;
    ImageInfo imageInfo;
    Dct quantizer;
    BufferedOutputStream output;
    int restartInterval;

    /**
     * Maps each zigzag scan position to a row-major index in an 8x8 block; writeHeaders uses it to
     * emit quantization tables in scan order.
     */
    public static int zigzagOrder[] =
            { 0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
              12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
              35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
              58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63 };

    public JpegEncoder(Image src, int quality, OutputStream out) {
        // Blocks until the image has loaded; an interrupt is swallowed and construction continues.
        MediaTracker mediaTracker = new MediaTracker(this);
        mediaTracker.addImage(src, 0);
        try {
            mediaTracker.waitForID(0);
        } catch (InterruptedException e) {
        }
        this.quality = quality;
        imageInfo = new ImageInfo(src);
        height = imageInfo.imageHeight;
        width = imageInfo.imageWidth;
        output = new BufferedOutputStream(out);
        quantizer = new Dct(this.quality);
        huffmanTables = new Huffman(width, height);
    }

    /**
     * Replaces the quantizer so that both the quantization-table segment and the scan use tables
     * for the new quality; call it before writeImage. The Huffman tables are unchanged.
     */
    public void setQuality(int q) {
        quality = q;
        quantizer = new Dct(q);
    }

    public int getQuality() {
        return quality;
    }

    public void writeImage() throws IOException {
        try {
            writeHeaders(output);
            encodeScan(output);
            writeEndOfImage(output);
            output.flush();
        } finally {
            output.close();
        }
    }

    public void encodeScan(BufferedOutputStream out) throws IOException {
        int mcuWidth, mcuHeight;
        float[][] block = new float[8][8];
        double[][] dctBlock = new double[8][8];
        int[] quantBlock = new int[8 * 8];
        int lastDc[] = new int[imageInfo.numberOfComponents];

        int x, y;
        int comp, vBlock, hBlock;
        int mcuI, mcuJ, i, j;
        float dataUnit[][];
        int hOffset, vOffset;

        // Rounds each dimension up to a multiple of 8: width 100 gives (12 + 1) * 8 = 104, while
        // 96 stays 96.
        if (width % 8 == 0)
            mcuWidth = width;
        else
            mcuWidth = (int) (Math.floor((double) width / 8.0) + 1) * 8;
        if (height % 8 == 0)
            mcuHeight = height;
        else
            mcuHeight = (int) (Math.floor((double) height / 8.0) + 1) * 8;

        // Each loop bound ends up as the smallest of the padded size and every component's
        // blockWidth or blockHeight; each step then moves x or y by 8 samples.
        for (i = 0; i < imageInfo.numberOfComponents; i++) {
            mcuWidth = Math.min(mcuWidth, imageInfo.blockWidth[i]);
            mcuHeight = Math.min(mcuHeight, imageInfo.blockHeight[i]);
        }

        for (mcuI = 0; mcuI < mcuHeight; mcuI++) {
            for (mcuJ = 0; mcuJ < mcuWidth; mcuJ++) {
                x = mcuJ * 8;
                y = mcuI * 8;
                for (comp = 0; comp < imageInfo.numberOfComponents; comp++) {
                    dataUnit = (float[][]) imageInfo.components[comp];
                    // A component contributes vSampFactor by hSampFactor blocks per MCU, each read
                    // 8 samples further right or down from the MCU corner.
                    for (vBlock = 0; vBlock < imageInfo.vSampFactor[comp]; vBlock++) {
                        for (hBlock = 0; hBlock < imageInfo.hSampFactor[comp]; hBlock++) {
                            hOffset = hBlock * 8;
                            vOffset = vBlock * 8;
                            for (i = 0; i < 8; i++) {
                                for (j = 0; j < 8; j++) {
                                    block[i][j] = dataUnit[y + vOffset + i][x + hOffset + j];
                                }
                            }

                            // Each block is transformed, quantized with its component's table and
                            // Huffman-coded. The previous DC value of the same component, starting
                            // at 0, is passed along so the DC term is coded as a difference.
                            dctBlock = quantizer.forwardDct(block);
                            quantBlock = quantizer.quantizeBlock(dctBlock, imageInfo.qTableNumber[comp]);
                            huffmanTables.encodeBlock(out, quantBlock, lastDc[comp], imageInfo.dcTableNumber[comp], imageInfo.acTableNumber[comp]);
                            lastDc[comp] = quantBlock[0];
                        }
                    }
                }
            }
        }
        // Flushes the Huffman coder's buffer before writeImage appends the end marker.
        huffmanTables.flushBuffer(out);
    }

    public void writeEndOfImage(BufferedOutputStream out) throws IOException {
        writeMarker(new byte[] { (byte) 0xFF, (byte) 0xD9 }, out);
    }

    public void writeHeaders(BufferedOutputStream out) throws IOException {

        byte[] tmp;

        // SOI frame
        writeMarker(new byte[] { (byte) 0xFF, (byte) 0xD8 }, out);

        // JFIF marker
        byte jfif[] = new byte[18];
        // The stored length 16 covers bytes 2 to 17, so writeSegment writes all 18 bytes.
        jfif[0] = (byte) 0xff;
        jfif[1] = (byte) 0xE0;
        jfif[2] = 0; // length
        jfif[3] = 16; // length
        jfif[4] = 'J'; // identifier
        jfif[5] = 'F'; // identifier
        jfif[6] = 'I'; // identifier
        jfif[7] = 'F'; // identifier
        jfif[8] = 0;
        jfif[9] = 1; // major version
        jfif[10] = 0; // minor version
        jfif[11] = 0; // density units
        jfif[12] = 0; // horizontal density
        jfif[13] = 1; // horizontal density
        jfif[14] = 0; // vertical density
        jfif[15] = 1; // vertical density
        jfif[16] = 0;
        jfif[17] = 0;
        writeSegment(jfif, out);

        // The length counts the text plus its two length bytes: a 10-character comment stores 12,
        // and writeSegment writes 14 bytes.
        int commentLength = imageInfo.getComment().length();
        byte comment[] = new byte[4 + commentLength];
        comment[0] = (byte) 0xff;
        comment[1] = (byte) 0xfe;
        comment[2] = (byte) (((commentLength + 2) >> 8) & 0xff);
        comment[3] = (byte) ((commentLength + 2) & 0xff);
        System.arraycopy(imageInfo.comment.getBytes(), 0, comment, 4, imageInfo.comment.length());
        writeSegment(comment, out);

        int dqtcounter;
        int k;
        int i;
        // Two tables of one id byte plus 64 entries give 130 bytes; the stored length 132 adds the
        // length field, and each entry must fit in one byte.
        byte dqt[] = new byte[4 + 2 * 65];
        dqt[0] = (byte) 0xff;
        dqt[1] = (byte) 0xdb;
        dqt[2] = 0; // length
        dqt[3] = (byte) (2 + 2 * 65);// length
        for (dqtcounter = 4, k = 0; k < 2; k++) {
            dqt[dqtcounter++] = (byte) k;
            int quantTable[] = (int[]) quantizer.quantTables[k];
            for (i = 0; i < 64; i++) {
                dqt[dqtcounter++] = (byte) quantTable[zigzagOrder[i]];
            }
        }
        writeSegment(dqt, out);

        // update width, height info in startOfFrame Marker
        byte startOfFrame[] = new byte[17 + 2 * 1];
        startOfFrame[0] = (byte) 0xff;
        startOfFrame[1] = (byte) 0xC0;
        startOfFrame[2] = 0; // length
        startOfFrame[3] = (byte) (17); // length
        startOfFrame[4] = (byte) imageInfo.precision;// precision
        startOfFrame[5] = (byte) ((imageInfo.imageHeight >> 8) & 0xff);
        startOfFrame[6] = (byte) (imageInfo.imageHeight & 0xff);
        startOfFrame[7] = (byte) ((imageInfo.imageWidth >> 8) & 0xff);
        startOfFrame[8] = (byte) (imageInfo.imageWidth & 0xff);
        startOfFrame[9] = (byte) imageInfo.numberOfComponents;
        int frameCounter;
        for (frameCounter = 10, k = 0; k < startOfFrame[9]; k++) {
            startOfFrame[frameCounter++] = (byte) imageInfo.componentId[k];
            // Packs horizontal sampling into the high nibble and vertical into the low one, so
            // factors 2 and 1 give 0x21.
            startOfFrame[frameCounter++] = (byte) ((imageInfo.hSampFactor[k] << 4) + imageInfo.vSampFactor[k]);
            startOfFrame[frameCounter++] = (byte) imageInfo.qTableNumber[k]; // quant table
        }
        writeSegment(startOfFrame, out);

        // All four Huffman tables go into one segment, whose length is patched in after the loop.
        byte huffTable[] = new byte[] { (byte) 0xff, (byte) 0xc4, 0, 0 };
        int startOff, endOff, markerOff, table;
        endOff = startOff = 4;
        byte huffTableLength[] = new byte[17];
        // For each table, bitsList supplies a leading class and id byte followed by 16 code-length
        // counts, whose sum is how many values follow from valuesList. The segment is regrown by
        // copying, so a table whose counts sum to 12 adds 17 + 12 = 29 bytes.
        for (table = 0; table < 4; table++) {
            int localCount = 0;
            huffTableLength[endOff++ - startOff] = (byte) ((int[]) huffmanTables.bitsList.elementAt(table))[0];
            for (k = 1; k < 17; k++) {
                int huffBits = ((int[]) huffmanTables.bitsList.elementAt(table))[k];
                huffTableLength[endOff++ - startOff] = (byte) huffBits;
                localCount += huffBits;
            }
            markerOff = endOff;
            byte huffMarker[] = new byte[localCount];
            for (k = 0; k < localCount; k++) {
                int huffValue = ((int[]) huffmanTables.valuesList.elementAt(table))[k];
                huffMarker[endOff++ - markerOff] = (byte) huffValue;
            }
            // append this table to the segment built so far
            tmp = new byte[endOff];
            System.arraycopy(huffTable, 0, tmp, 0, startOff);
            System.arraycopy(huffTableLength, 0, tmp, startOff, 17);
            System.arraycopy(huffMarker, 0, tmp, startOff + 17, localCount);
            huffTable = tmp;
            startOff = endOff;
        }
        // The length excludes the two marker bytes, as writeSegment expects.
        huffTable[2] = (byte) (((endOff - 2) >> 8) & 0xff);
        huffTable[3] = (byte) ((endOff - 2) & 0xff);
        writeSegment(huffTable, out);

        // Also sized for at most three components: 4 + 1 + 3 * 2 + 3 = 14 bytes, with stored
        // length 12.
        byte sosMarker[] = new byte[14];
        sosMarker[0] = (byte) 0xff;
        sosMarker[1] = (byte) 0xda;
        sosMarker[2] = 0; // length
        sosMarker[3] = 12; // length
        sosMarker[4] = (byte) imageInfo.numberOfComponents;
        int sosLength = 5;
        int index;
        for (index = 0; index < sosMarker[4]; index++) {
            sosMarker[sosLength++] = (byte) imageInfo.componentId[index];
            sosMarker[sosLength++] = (byte) ((imageInfo.dcTableNumber[index] << 4) + imageInfo.acTableNumber[index]);
        }
        sosMarker[sosLength++] = (byte) imageInfo.spectralStart;
        sosMarker[sosLength++] = (byte) imageInfo.spectralEnd;
        sosMarker[sosLength++] = (byte) ((imageInfo.approxHigh << 4) + imageInfo.approxLow);
        writeSegment(sosMarker, out);
    }

    void writeMarker(byte[] data, BufferedOutputStream out) throws IOException {
        out.write(data, 0, 2);
    }

    /**
     * Reads the big-endian length from bytes 2 and 3 and writes that many bytes plus the marker.
     * Every segment's length must therefore count itself but not the marker, and the array must
     * hold at least that many bytes.
     */
    void writeSegment(byte data[], BufferedOutputStream out) throws IOException {
        int i;
        i = ((data[2] & 0xff) << 8) + (data[3] & 0xff) + 2;
        out.write(data, 0, i);
    }

}
