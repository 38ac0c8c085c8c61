/*
 * Static integer helpers: a bounded random pick drawn from one shared Random, branch-based max,
 * min and abs, and two overlap tests for axis-aligned boxes, one on raw coordinates and one on
 * Rect objects. A private 91-entry short table is filled once when the class loads.
 */
package unnamed;

import java.util.Random;

public final class MathUtil {
    /**
     * One generator is shared by every randomInRange call and is created when the class loads.
     */
    private static final Random random = new Random();
    /**
     * The static initializer fills this with 91 fixed values that never decrease from one index to
     * the next.
     */
    private static short[] table;

    
    /**
     * Inclusive on both ends: (3, 5) returns 3, 4 or 5; a reversed or empty range returns min.
     */
    public static final int randomInRange(int min, int max) {
        // The guard also keeps the modulus positive: with max one below min, max - min + 1 would
        // be 0 and the modulo would throw.
        if (max <= min) {
            return min;
        }
        // abs makes the draw non-negative before the modulo, so the remainder lies in 0..max-min;
        // for (10, 13) the span is 4, and a draw of 9 gives 9 % 4 + 10 = 11.
        return MathUtil.abs(random.nextInt()) % (max - min + 1) + min;
    }

    public static final int max(int n, int n2) {
        if (n > n2) {
            return n;
        }
        return n2;
    }

    public static final int min(int n, int n2) {
        if (n > n2) {
            return n2;
        }
        return n;
    }

    /**
     * Negates by branch, so -7 fails the test and 7 is returned.
     */
    public static final int abs(int n) {
        if (n >= 0) {
            return n;
        }
        return -n;
    }

    /**
     * Boxes are given as x, y, width, height; the four tests reject when one box lies wholly left
     * of, right of, above or below the other.
     */
    public static final boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Strict comparisons make touching edges count as overlap: boxes 0,0,10,10 and 10,0,5,5
        // give 0 + 10 < 10 false, no other test rejects, and the result is true.
        if (x1 + w1 < x2) {
            return false;
        }
        if (x1 > x2 + w2) {
            return false;
        }
        if (y1 + h1 < y2) {
            return false;
        }
        if (y1 > y2 + h2) {
            return false;
        }
        return true;
    }

    /**
     * Runs the same four tests as intersects on the Rect fields; a null on either side returns
     * false rather than throwing.
     */
    public static final boolean intersectsRect(Rect rect, Rect rect2) {
        if (rect != null && rect2 != null) {
            if (rect.x + rect.width < rect2.x) {
                return false;
            }
            if (rect.x > rect2.x + rect2.width) {
                return false;
            }
            if (rect.y + rect.height < rect2.y) {
                return false;
            }
            if (rect.y > rect2.y + rect2.height) {
                return false;
            }
            return true;
        }
        return false;
    }

    
    static {
        // Runs once when the class loads, before any static method can run.
        table = new short[91];
        MathUtil.table[0] = 0;
        MathUtil.table[1] = 4;
        MathUtil.table[2] = 8;
        MathUtil.table[3] = 13;
        MathUtil.table[4] = 17;
        MathUtil.table[5] = 22;
        MathUtil.table[6] = 26;
        MathUtil.table[7] = 31;
        MathUtil.table[8] = 35;
        MathUtil.table[9] = 40;
        MathUtil.table[10] = 44;
        MathUtil.table[11] = 48;
        MathUtil.table[12] = 53;
        MathUtil.table[13] = 57;
        MathUtil.table[14] = 61;
        MathUtil.table[15] = 66;
        MathUtil.table[16] = 70;
        MathUtil.table[17] = 74;
        MathUtil.table[18] = 79;
        MathUtil.table[19] = 83;
        MathUtil.table[20] = 87;
        MathUtil.table[21] = 91;
        MathUtil.table[22] = 95;
        MathUtil.table[23] = 100;
        MathUtil.table[24] = 104;
        MathUtil.table[25] = 108;
        MathUtil.table[26] = 112;
        MathUtil.table[27] = 116;
        MathUtil.table[28] = 120;
        MathUtil.table[29] = 124;
        MathUtil.table[30] = 127;
        MathUtil.table[31] = 131;
        MathUtil.table[32] = 135;
        MathUtil.table[33] = 139;
        MathUtil.table[34] = 143;
        MathUtil.table[35] = 146;
        MathUtil.table[36] = 150;
        MathUtil.table[37] = 154;
        MathUtil.table[38] = 157;
        MathUtil.table[39] = 161;
        MathUtil.table[40] = 164;
        MathUtil.table[41] = 167;
        MathUtil.table[42] = 171;
        MathUtil.table[43] = 174;
        MathUtil.table[44] = 177;
        MathUtil.table[45] = 181;
        MathUtil.table[46] = 184;
        MathUtil.table[47] = 187;
        MathUtil.table[48] = 190;
        MathUtil.table[49] = 193;
        MathUtil.table[50] = 196;
        MathUtil.table[51] = 198;
        MathUtil.table[52] = 201;
        MathUtil.table[53] = 204;
        MathUtil.table[54] = 207;
        MathUtil.table[55] = 209;
        MathUtil.table[56] = 212;
        MathUtil.table[57] = 214;
        MathUtil.table[58] = 217;
        MathUtil.table[59] = 219;
        MathUtil.table[60] = 221;
        MathUtil.table[61] = 223;
        MathUtil.table[62] = 226;
        MathUtil.table[63] = 228;
        MathUtil.table[64] = 230;
        MathUtil.table[65] = 232;
        MathUtil.table[66] = 233;
        MathUtil.table[67] = 235;
        MathUtil.table[68] = 237;
        MathUtil.table[69] = 238;
        MathUtil.table[70] = 240;
        MathUtil.table[71] = 242;
        MathUtil.table[72] = 243;
        MathUtil.table[73] = 244;
        MathUtil.table[74] = 246;
        MathUtil.table[75] = 247;
        MathUtil.table[76] = 248;
        MathUtil.table[77] = 249;
        MathUtil.table[78] = 250;
        MathUtil.table[79] = 251;
        MathUtil.table[80] = 252;
        MathUtil.table[81] = 252;
        MathUtil.table[82] = 253;
        MathUtil.table[83] = 254;
        MathUtil.table[84] = 254;
        MathUtil.table[85] = 255;
        MathUtil.table[86] = 255;
        MathUtil.table[87] = 255;
        MathUtil.table[88] = 255;
        MathUtil.table[89] = 255;
        MathUtil.table[90] = 256;
    }
}
