/*
 * Maps an input to an ARGB value from a table with one entry per 32768 input units, clamping
 * outside 0..maxInput. Between entries it blends neighbours with GameApp.blendArgb by a 0..255
 * weight, and halfway, at 16384, gives weight 127.
 */
package unnamed;

public class TableLookup {
    public boolean interpolate = true;
    public int[] values;
    public int lastIndex;
    public int maxInput;

    public TableLookup(int[] values) {
        this.setValues(values);
    }

    public void setValues(int[] values) {
        this.values = values;
        this.lastIndex = this.values.length - 1;
        this.maxInput = this.lastIndex << 15;
    }

    public int lookup(int input) {
        if (input <= 0) {
            return this.values[0];
        } else if (input >= this.maxInput) {
            return this.values[this.lastIndex];
        } else {
            int index = input >> 15;
            int value = this.values[index];
            if (this.interpolate) {
                int fraction = input >> 3 & 4095;
                if (fraction > 0) {
                    value = GameApp.blendArgb(value, this.values[index + 1], fraction * 255 >> 12);
                }
            }

            return value;
        }
    }
}
