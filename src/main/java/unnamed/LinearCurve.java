/*
 * Reads the SampledCurve table piecewise linearly. evaluate returns the first or last sample
 * outside 0..maxInput and, when interpolate is set, blends neighbours by bits 3 to 14 of the
 * input. derivative divides the gap between neighbouring samples by 8 and is 0 outside the range.
 */
package unnamed;

public class LinearCurve extends SampledCurve {
    public boolean interpolate = true;

    public LinearCurve(int[] positions, int[] values) {
        super(positions, values);
    }

    public int evaluate(int input) {
        if (input <= 0) {
            return super.table[0];
        } else if (input >= super.maxInput) {
            return super.table[super.lastIndex];
        } else {
            int index = input >> 15;
            int value = super.table[index];
            if (this.interpolate) {
                int fraction = input >> 3 & 4095;
                if (fraction > 0) {
                    value = (value * (4096 - fraction) + super.table[index + 1] * fraction) >> 12;
                }
            }

            return value;
        }
    }

    public int derivative(int input) {
        if (input > 0 && input < super.maxInput) {
            int index = input >> 15;
            return (super.table[index + 1] - super.table[index]) >> 3;
        } else {
            return 0;
        }
    }
}
