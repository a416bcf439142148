package unlimited.jpeg.dmg;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

/**
 * Baseline Huffman coding of quantized blocks with the typical tables of
 * ITU-T T.81 Annex K.3 (F.1.2 for the coding, C.2 for the codes).
 * bitsList and valuesList hold, in the order DC 0, AC 0, DC 1, AC 1, the
 * code counts per length 1..16 (element 0: table class and id) and the symbols.
 */
public class Huffman {
    Vector bitsList = new Vector();
    Vector valuesList = new Vector();
    private int[][] codes = new int[4][256];
    private int[][] sizes = new int[4][256];
    private int bitBuffer, bitCount;

    /** The tables do not depend on the picture size. */
    public Huffman(int width, int height) {
        JPEGHuffmanTable[] tables = { JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdACLuminance,
                JPEGHuffmanTable.StdDCChrominance, JPEGHuffmanTable.StdACChrominance };
        for (int t = 0; t < 4; t++) {
            short[] lengths = tables[t].getLengths();
            short[] symbols = tables[t].getValues();
            int[] bits = new int[17];
            int[] values = new int[symbols.length];
            bits[0] = ((t % 2) << 4) | (t / 2);
            int code = 0, k = 0;
            for (int len = 1; len <= 16; len++) {
                bits[len] = lengths[len - 1];
                for (int n = 0; n < bits[len]; n++, k++) {
                    values[k] = symbols[k];
                    codes[t][symbols[k]] = code++;
                    sizes[t][symbols[k]] = len;
                }
                code <<= 1;
            }
            bitsList.addElement(bits);
            valuesList.addElement(values);
        }
    }

    /** Writes one block (natural order), its DC as the difference to lastDc. */
    public void encodeBlock(BufferedOutputStream out, int[] block, int lastDc, int dcTable, int acTable) throws IOException {
        int dc = dcTable * 2, ac = acTable * 2 + 1;
        int diff = block[0] - lastDc;
        int size = magnitude(diff);
        writeBits(out, codes[dc][size], sizes[dc][size]);
        writeBits(out, diff < 0 ? diff - 1 : diff, size);
        int run = 0;
        for (int k = 1; k < 64; k++) {
            int value = block[JpegEncoder.zigzagOrder[k]];
            if (value == 0) {
                run++;
                continue;
            }
            for (; run > 15; run -= 16)
                writeBits(out, codes[ac][0xF0], sizes[ac][0xF0]);
            size = magnitude(value);
            writeBits(out, codes[ac][(run << 4) | size], sizes[ac][(run << 4) | size]);
            writeBits(out, value < 0 ? value - 1 : value, size);
            run = 0;
        }
        if (run > 0)
            writeBits(out, codes[ac][0], sizes[ac][0]);
    }

    /** Pads the last byte with 1 bits and writes it. */
    public void flushBuffer(BufferedOutputStream out) throws IOException {
        if (bitCount > 0)
            writeBits(out, 0x7f, 8 - bitCount);
    }

    private static int magnitude(int value) {
        return 32 - Integer.numberOfLeadingZeros(Math.abs(value));
    }

    /** Appends the low size bits of value; every 0xFF byte is followed by 0x00. */
    private void writeBits(BufferedOutputStream out, int value, int size) throws IOException {
        bitBuffer = (bitBuffer << size) | (value & ((1 << size) - 1));
        bitCount += size;
        while (bitCount >= 8) {
            bitCount -= 8;
            int b = (bitBuffer >> bitCount) & 0xff;
            out.write(b);
            if (b == 0xff)
                out.write(0);
        }
        bitBuffer &= (1 << bitCount) - 1;
    }
}
