package unnamed;

/**
 * A curve resampled onto a table with one entry per 32768 input units. Subclasses evaluate and
 * differentiate it.
 */
public abstract class SampledCurve {
    public int[] table;
    public int lastIndex;
    public int maxInput;

    public SampledCurve(int[] positions, int[] values) {
        this.build(positions, values);
    }

    // resamples the control points into a table with one entry per 32768 units
    public void build(int[] positions, int[] values) {
        int last = positions[positions.length - 1];
        // Samples start at 0, so the table runs to the last position rounded up to whole cells,
        // plus one entry. For example, positions up to 70000 give 4 samples.
        int sampleCount = 1 + (last + 32768 - 1 >> 15);
        this.table = new int[sampleCount];
        int segment = 0;

        for (int sample = 0; sample < sampleCount; ++sample) {
            // Samples sit at absolute positions sample * 32768. Samples at or before the first
            // control point take values[0].
            int samplePos = sample << 15;

            for (; segment < positions.length - 1 && positions[segment + 1] < samplePos; ++segment) {
            }

            if (positions[segment] >= samplePos) {
                this.table[sample] = values[0];
            } else if (segment < positions.length - 1 && positions[positions.length - 1] > samplePos) {
                // long keeps span times value from overflowing.
                long span = positions[segment + 1] - positions[segment];
                long offset = samplePos - positions[segment];
                this.table[sample] = (int) (((span - offset) * values[segment] + offset * values[segment + 1]) / span);
            } else {
                this.table[sample] = values[positions.length - 1];
            }
        }

        this.lastIndex = this.table.length - 1;
        this.maxInput = this.lastIndex << 15;
    }

    public abstract int evaluate(int input);

    public abstract int derivative(int input);
}
