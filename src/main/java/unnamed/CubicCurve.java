/*
 * Evaluates a uniform cubic B-spline and its derivative over the table that SampledCurve builds,
 * with one control point per 32768 input units. evaluate and derivative take the four table points
 * around the input and clamp indices at the table ends. They weight the points at one of 16 steps
 * per segment, then blend linearly toward the next step by the remaining fraction. The static
 * block fills the weights once in 12-bit fixed point.
 */
package unnamed;

public class CubicCurve extends SampledCurve {
    public static final int[] weight0 = new int[17];
    public static final int[] weight1 = new int[17];
    public static final int[] weight2 = new int[17];
    public static final int[] weight3 = new int[17];
    public static final int[] derivWeight0 = new int[17];
    public static final int[] derivWeight1 = new int[17];
    public static final int[] derivWeight2 = new int[17];
    public static final int[] derivWeight3 = new int[17];

    public CubicCurve(int[] positions, int[] values) {
        super(positions, values);
    }

    public int evaluate(int input) {
        // Indices index-1 to index+2 cover the segment that holds input; index -1 clamps to 0 at
        // the start.
        int index = (input >> 15) - 1;
        int p0 = super.table[index < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int p1 = super.table[(index += 1) < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int p2 = super.table[(index += 1) < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int p3 = super.table[(index += 1) < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int step = input >> 11 & 15;
        // This is (input << 1) & 4095, the low 11 bits that fall within one step, scaled to
        // 0..4094.
        int fraction = input << 4 >> 3 & 4095;
        int result = (p0 * weight0[step] + p1 * weight1[step] + p2 * weight2[step] + p3 * weight3[step]) >> 12;
        if (fraction > 0) {
            int next = (p0 * weight0[step + 1] + p1 * weight1[step + 1] + p2 * weight2[step + 1] + p3 * weight3[step + 1]) >> 12;
            result = (result * (4096 - fraction) + next * fraction) >> 12;
        }

        return result;
    }

    public int derivative(int input) {
        int index = (input >> 15) - 1;
        int p0 = super.table[index < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int p1 = super.table[(index += 1) < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int p2 = super.table[(index += 1) < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int p3 = super.table[(index += 1) < 0 ? 0 : (index > super.lastIndex ? super.lastIndex : index)];
        int step = input >> 11 & 15;
        int fraction = input << 4 >> 3 & 4095;
        int result = (p0 * derivWeight0[step] + p1 * derivWeight1[step] + p2 * derivWeight2[step] + p3 * derivWeight3[step]) >> 12;
        if (fraction > 0) {
            int next = (p0 * derivWeight0[step + 1] + p1 * derivWeight1[step + 1] + p2 * derivWeight2[step + 1] + p3 * derivWeight3[step + 1]) >> 12;
            result = (result * (4096 - fraction) + next * fraction) >> 12;
        }

        return result;
    }

    // cubic B-spline basis weights and their derivatives at 16 steps per segment
    static {
        for (int step = 0; step <= 16; ++step) {
            int t = step << 12 >> 4;
            int t2 = t * t >> 12;
            int t3 = t2 * t >> 12;
            int inv = 4096 - t;
            weight0[step] = ((inv * inv >> 12) * inv >> 12) / 6;
            weight1[step] = (16384 - 6 * t2 + 3 * t3) / 6;
            weight2[step] = (4096 + 3 * t + 3 * t2 - 3 * t3) / 6;
            weight3[step] = t3 / 6;
            derivWeight0[step] = -((t - 4096) * (t - 4096)) >> 16;
            derivWeight1[step] = 3 * t2 - 4 * t >> 4;
            derivWeight2[step] = 4096 + 2 * t - 3 * t2 >> 4;
            derivWeight3[step] = t2 >> 4;
        }

    }
}
