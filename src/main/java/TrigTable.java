/**
 * Integer trigonometry and square root in fixed point with six fraction bits. sin rounds its angle
 * to a whole degree, reads a 91-entry quarter-wave table and mirrors it for the other quadrants.
 * sqrt runs sixteen Newton steps, using divide64 for the fixed-point division.
 */
public final class TrigTable {
    private static final int[] thresholds = new int[] {
        64, 173, 472, 1285, 3494
    };
    private static final short[] sineTable = new short[] {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 25, 26, 27, 28, 29, 30, 31, 32, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 41, 42, 43, 44, 45, 46, 46, 47, 48, 49, 49, 50, 51, 51, 52, 53, 53, 54, 54, 55, 55, 56, 57, 57, 58, 58, 58, 59, 59, 60, 60, 60, 61, 61, 61, 62, 62, 62, 62, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 64
    };
    private static final int[] reciprocalTable = new int[] {
        0, 0, 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 13, 14, 15, 16, 17, 18, 20, 21, 22, 23, 25, 26, 27, 29, 30, 31, 33, 34, 36, 37, 39, 40, 42, 43, 45, 47, 49, 50, 52, 54, 56, 58, 60, 62, 65, 67, 69, 72, 74, 77, 80, 83, 86, 89, 93, 96, 100, 104, 108, 113, 117, 122, 128, 134, 140, 147, 154, 162, 171, 180, 191, 202, 216, 230, 247, 266, 288, 314, 345, 382, 428, 486, 561, 664, 813, 1046, 1465, 2444, 7333, 33554431
    };

    private static int roundUp64(int n) {
        // Rounds to the nearest multiple of 64: 100 gives 132 & -64 = 128, so toIndex yields
        // degree 2.
        return n + 32 & -64;
    }

    private static int toIndex(int angle) {
        return TrigTable.roundUp64(angle) >> 6;
    }

    private static int divide64(int numerator, int denominator) {
        long result;
        // The fixed-point quotient is numerator*64/denominator, clamped to the int range.
        if((result = ((long)numerator << 6) / denominator) > 2147483647L) {
            return Integer.MAX_VALUE;
        } else {
            return result < -2147483647L? -2147483647: (int)result;
        }
    }

    // Newton iteration on 6-bit fixed-point values
    private static final int sqrtIterate(int n, int iterations) {
        if(n == 0) {
            return 0;
        } else {
            // Example: n = 256 (4.0) starts at 160, then goes to 131, 128, 128, which is 2.0.
            int x = n + 64 >> 1;

            for(int i = 0; i < iterations; ++i) {
                x = x + TrigTable.divide64(n, x) >> 1;
            }

            return x;
        }
    }

    public static final int sqrt(int n) {
        return TrigTable.sqrtIterate(n, 16);
    }

    // Angle in 1/64 degree units; result scaled by 64
    public static final int sin(int angle) {
        // 23040 is 360*64, and the remainder is made non-negative. Example: 1920 (30 degrees)
        // reads sineTable[30] = 32, half of 64; 13440 (210 degrees) takes the third branch and
        // gives -32.
        if((angle %= 23040) < 0) {
            angle += 23040;
        }

        angle = angle <= 5760? TrigTable.sineTable[TrigTable.toIndex(angle)]: (angle <= 11520? TrigTable.sineTable[180 - TrigTable.toIndex(angle)]: (angle <= 17280? -TrigTable.sineTable[TrigTable.toIndex(angle) - 180]: -TrigTable.sineTable[360 - TrigTable.toIndex(angle)]));
        return angle;
    }
}
