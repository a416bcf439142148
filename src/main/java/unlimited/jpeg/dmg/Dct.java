package unlimited.jpeg.dmg;

import javax.imageio.plugins.jpeg.JPEGQTable;

/**
 * Forward DCT and quantization of 8x8 blocks (ITU-T T.81 A.3.3 and A.3.4).
 * quantTables[0] is luminance and [1] chrominance, both in natural order:
 * the Annex K tables K.1 and K.2 scaled by quality 1..100 (50 keeps them).
 */
public class Dct {
    int[][] quantTables = new int[2][];
    private static final double[][] COS = new double[8][8];

    static {
        // COS[u][x] = C(u)/2 * cos((2x+1)u*pi/16), so F = COS * f * COS'
        for (int u = 0; u < 8; u++)
            for (int x = 0; x < 8; x++)
                COS[u][x] = (u == 0 ? Math.sqrt(0.5) : 1.0) / 2 * Math.cos((2 * x + 1) * u * Math.PI / 16);
    }

    public Dct(int quality) {
        quality = Math.max(1, Math.min(100, quality));
        int scale = quality < 50 ? 5000 / quality : 200 - 2 * quality;
        int[][] base = { JPEGQTable.K1Luminance.getTable(), JPEGQTable.K2Chrominance.getTable() };
        for (int k = 0; k < 2; k++) {
            quantTables[k] = new int[64];
            for (int i = 0; i < 64; i++)
                quantTables[k][i] = Math.max(1, Math.min(255, (base[k][i] * scale + 50) / 100));
        }
    }

    /** The DCT of a block of samples 0..255 (level-shifted by 128 here); [v][u]. */
    public double[][] forwardDct(float[][] block) {
        double[][] tmp = new double[8][8];
        double[][] out = new double[8][8];
        for (int v = 0; v < 8; v++)
            for (int x = 0; x < 8; x++)
                for (int y = 0; y < 8; y++)
                    tmp[v][x] += COS[v][y] * (block[y][x] - 128);
        for (int v = 0; v < 8; v++)
            for (int u = 0; u < 8; u++)
                for (int x = 0; x < 8; x++)
                    out[v][u] += tmp[v][x] * COS[u][x];
        return out;
    }

    /** The coefficients divided by the table and rounded, int[64] in natural order. */
    public int[] quantizeBlock(double[][] dct, int table) {
        int[] q = new int[64];
        for (int i = 0; i < 64; i++)
            q[i] = (int) Math.round(dct[i / 8][i % 8] / quantTables[table][i]);
        return q;
    }
}
