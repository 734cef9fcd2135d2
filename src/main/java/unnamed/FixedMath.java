package unnamed;

// =============================================================================
// Fixed point math with 12 fractional bits.
// =============================================================================
public abstract class FixedMath
{
	/**
	 * One unit is 4096 (1 << 12), so 1.5 is 6144 and the smallest step is 1/4096.
	 */
	public static final int FP_FRACTIONAL_BITS			= 12;
	public static final int FP_FRACTIONAL_MULTIPLIER	= 1 << FP_FRACTIONAL_BITS;
	/**
	 * 12868 / 4096 is about 3.14159, which makes FP_HALF_PI 6434.
	 */
	public static final int FP_PI						= 12868;
	public static final int FP_HALF_PI					= FP_PI >> 1;

	// =========================================================================
	// Converts an integer value to a fixed point value.
	// =========================================================================
	public static final int toFixed(int val)
	{
		// Only valid for magnitudes below 524288; beyond that the shift drops high bits.
		return val << FP_FRACTIONAL_BITS;
	}

	// =========================================================================
	// Multiply.
	// =========================================================================
	public static final int multiply(int a, int b)
	{
		int integralA;
		int integralB;
		int fractionalA;
		int fractionalB;
		int result;
		int fractionalBits;
		// Mask of the fractional bits; it shrinks together with them.
		int mask = FP_FRACTIONAL_MULTIPLIER-1;
		boolean negative = false;

		// Handle the integer only cases separately for speed.
		if (  (a&mask) == 0)
		{
			// Exact when a is whole: 2.0 * 1.5 is 2 * 6144 = 12288 (3.0). This path has no
			// overflow check.
			return (a>>FP_FRACTIONAL_BITS)*b;
		}

		if (  (b&mask) == 0)
		{
			return  a*(b>>FP_FRACTIONAL_BITS);
		}

		// The signs are split off so the shifts and masks below work on magnitudes only.
		if ((a < 0 && b > 0) || (a > 0 && b < 0))
		{
			negative = true;
		}

		if (a < 0)
		{
			a = -a;
		}

		if (b < 0)
		{
			b = -b;
		}

		fractionalBits = FP_FRACTIONAL_BITS;

		// Shifts both operands right until the larger fits in 31 - fractionalBits bits, giving up
		// low bits for headroom. The result is shifted back up by the bits dropped.
		while ((a > b ? a : b) >= 1 << (31 - fractionalBits))
		{
			a >>= 1;
			b >>= 1;
			mask >>= 1;
			fractionalBits--;
		}

		integralA     = a >> fractionalBits;
		integralB     = b >> fractionalBits;
		fractionalA   = a & mask;
		fractionalB   = b & mask;

		// Uses (Ia + Fa)(Ib + Fb) = Ia*Ib + Fa*Fb + Ia*Fb + Fa*Ib, rescaling each partial product
		// on its own so the full double-width product never has to fit in an int. The final shift
		// applies to the whole sum.
		result = ((integralA * integralB) << fractionalBits) +
				 (((fractionalA   * fractionalB  ) >> fractionalBits) +
				   (((a&(~mask))   * fractionalB  )  >> fractionalBits)) +
				 ((fractionalA   * (b&(~mask))) >> fractionalBits) << (FP_FRACTIONAL_BITS-fractionalBits);

		// Only a sum that wraps to a negative value is caught here.
		if (result < 0)
		{
			throw new ArithmeticException("Overflow");
		}

		if (negative)
		{
			return -result;
		}

		return result;
	}

	// =========================================================================
	// Divide.
	// =========================================================================
	public static final int divide(int a, int b)
	{
		if (b == FP_FRACTIONAL_MULTIPLIER)
		{
			return a;
		}

		// Handle the integer only case separately for speed.
		if ((b & ((1 << FP_FRACTIONAL_BITS) - 1)) == 0)
		{
			// A b of zero also takes this path, so division by zero throws ArithmeticException
			// here.
			return a / (b >> FP_FRACTIONAL_BITS);
		}

		boolean negative = false;

		if ((a < 0 && b > 0) || (a > 0 && b < 0))
		{
			negative = true;
		}

		if (a < 0)
		{
			a = -a;
		}

		if (b < 0)
		{
			b = -b;
		}

		int fractionalBits = FP_FRACTIONAL_BITS;

		// Keeps a << fractionalBits within an int, shifting both operands alike so the ratio
		// survives. Example: 1.0 / 0.5 needs no shift and gives (4096 << 12) / 2048 = 8192, which
		// is 2.0.
		while ((a > b ? a : b) >= 1 << (31 - fractionalBits))
		{
			a >>= 1;
			b >>= 1;
			fractionalBits--;
		}

		int result = (a << fractionalBits) / b << (FP_FRACTIONAL_BITS - fractionalBits);

		if (negative)
		{
			return -result;
		}

		return result;
	}

	// =========================================================================
	// Absolute value.
	// =========================================================================
	public static final int abs(int val)
	{
		// Integer.MIN_VALUE has no positive counterpart and comes back unchanged.
		return val < 0 ? -val : val;
	}

	// =========================================================================
	// Iterative square root.
	// =========================================================================
	public static final int sqrtIterations(int v, int iterations)
	{
		if (v < 0)
		{
			throw new ArithmeticException("Bad Input");
		}

		if (v == 0)
		{
			return 0;
		}

		// Newton step r = (r + v / r) / 2 from the guess (v + 1.0) / 2. For 4.0 (16384) the guess
		// is 10240 (2.5), then 8396, converging on 8192 (2.0).
		int r = (v + FP_FRACTIONAL_MULTIPLIER) >> 1;

		for (int i = 0; i < iterations; i++)
		{
			r = (r + divide(v, r)) >> 1;
		}

		if (r < 0)
		{
			throw new ArithmeticException("Overflow");
		}

		return r;
	}

	// =========================================================================
	// Square root.
	// =========================================================================
	public static final int sqrt(int v)
	{
		return sqrtIterations(v, 16);
	}

	// =========================================================================
	// Sine of an angle given in radians, using a polynomial approximation over
	// a quarter turn.
	// =========================================================================
	public static final int sineRadians(int x)
	{
		// Convert to degrees and reduce to the range 0 -> 360 degrees
		x = multiply(x, divide(toFixed(180),FP_PI)) % toFixed(360);

		// x arrives in radians. The % keeps the sign of x, so negative angles are moved up by 360
		// here.
		if (x < 0)
		{
			x = toFixed(360) + x;
		}

		// Fold into the range -90 -> 90 degrees.
		x = x >= toFixed(90) && x < toFixed(270) ? toFixed(180) - x : x >= toFixed(270) && x < toFixed(360) ? -(toFixed(360) - x) : x;

		// Map -90 -> 90 degrees to -1 -> 1
		x = x / 90;

		// After x / 90, 90 degrees (368640) is 1.0 (4096). At 1.0 the polynomial sums to -18 + 326
		// - 2646 + 6434 = 4096, so 90 degrees gives exactly 1.0.
		int x2 = multiply(x, x);

		// Calculate the sine
		return multiply(multiply(multiply(multiply(-18, x2) + 326, x2) - 2646, x2) + 6434, x);
	}

	public static final int cosineRadians(int x)
	{
		// cos(x) = sin(PI/2 - x)
		return sineRadians(FP_HALF_PI - x);
	}

	// =========================================================================
	// Sine of an angle given in fixed point degrees.
	// =========================================================================
	public static final int sineDegrees(int x)
	{
		// Reduce to the range 0 -> 360 degrees
		x = x % (360 << FP_FRACTIONAL_BITS);

		if (x < 0)
		{
			x = (360 << FP_FRACTIONAL_BITS) + x;
		}

		// Fold into the range -90 -> 90 degrees.
		x = x >= (90 << FP_FRACTIONAL_BITS) && x < (270 << FP_FRACTIONAL_BITS) ? (180 << FP_FRACTIONAL_BITS) - x : x >= (270 << FP_FRACTIONAL_BITS) && x < (360 << FP_FRACTIONAL_BITS) ? -((360 << FP_FRACTIONAL_BITS) - x) : x;

		// Map -90 -> 90 degrees to -1 -> 1
		x = x / 90;

		// Same evaluation with plain shifts. x is at most 1.0 here, so the products fit in an int.
		int x2 = x * x >> FP_FRACTIONAL_BITS;

		// Calculate the sine
		return ((((((-18 * x2 >> FP_FRACTIONAL_BITS) + 326) * x2 >> FP_FRACTIONAL_BITS) - 2646) * x2 >> FP_FRACTIONAL_BITS) + 6434) * x >> FP_FRACTIONAL_BITS;
	}

	public static final int cosineDegrees(int x)
	{
		// cos(x) = sin(90 - x)
		return sineDegrees((90 << FP_FRACTIONAL_BITS) - x);
	}

	// =========================================================================
	// sin(x) / cos(x) for an angle in fixed point degrees.
	// =========================================================================
	public static final int tangent(int x)
	{
		// cosineDegrees(x) is 0 at 90 degrees, so there this integer division throws
		// ArithmeticException.
		return (sineDegrees(x)<<FP_FRACTIONAL_BITS)/cosineDegrees(x);
	}

	// =========================================================================
	public static final int arcSine(int v)
	{
		if (abs(v) > FP_FRACTIONAL_MULTIPLIER)
		{
			throw new ArithmeticException("Bad Input");
		}

		boolean negative = v < 0 ? true: false;

		if (v < 0)
		{
			v = -v;
		}

		final int fv = multiply(multiply(multiply(multiply(35, v) - 146, v) + 347, v) - 877, v) + 6434;

		// v = 0 gives fv = 6434 and sqrt(1.0) = 1.0, so the result is 0. v = 1.0 gives sqrt(0) = 0
		// and the result FP_HALF_PI. Negative v uses asin(-v) = -asin(v).
		final int result = (FP_HALF_PI) - multiply(sqrt(FP_FRACTIONAL_MULTIPLIER - v), fv);

		if (negative)
		{
			return -result;
		}

		return result;
	}

	// =========================================================================
	public static final int arcTangent(int v)
	{
		// Uses atan(v) = asin(v / sqrt(1 + v*v)). multiply(v, v) throws once v is large enough to
		// overflow.
		return arcSine(divide(v, sqrt(FP_FRACTIONAL_MULTIPLIER + (multiply(v, v)))));
	}

	public static final int e_power_n_count     	= 5;
	/**
	 * Entry n holds e^n in fixed point for n = 0..4. 11134 / 4096 is about 2.718.
	 */
	public static final int[] e_power_n 			= { 1<<FP_FRACTIONAL_BITS, 11134, 30266, 82270, 223636 };
	public static final int e 						= e_power_n[1];

	// =========================================================================
	// Returns e raised to the power of the passed value.
	// =========================================================================
	public static final int exponential(int x)
	{
		if (x == 0)
		{
			return 1<<FP_FRACTIONAL_BITS;
		}

		boolean negative = x >= 0 ? false : true;

		if (negative)
		{
			x = -x;
		}

		if (x > (21 << FP_FRACTIONAL_BITS))
		{
			// Out of range. Return zero or the largest value.
			return negative ?  0 : Integer.MAX_VALUE;
		}

		int integral = x >> FP_FRACTIONAL_BITS;

		long result = 1<<FP_FRACTIONAL_BITS;

		// Takes one factor of e^4 per 4 whole units, then e^(integral % 4) from the table. For 5.0
		// that is e^4 * e^1.
		for (int i = 0; i < integral>>2; i++)
		{
			result = (result * e_power_n[e_power_n_count-1]) >> FP_FRACTIONAL_BITS;
		}

		if (integral%4 > 0)
		{
			result = (result * e_power_n[(integral%4)]) >> FP_FRACTIONAL_BITS;
		}

		if ((x&(FP_FRACTIONAL_MULTIPLIER-1)) > 0)
		{
			int fractStep = 1<<FP_FRACTIONAL_BITS;
			int fractValue = 0;
			int step = 1;

			// The fraction f uses the series sum of f^k / k!. It stops once the factorial outgrows
			// the term, or either value overflows or reaches zero.
			for (int i = 0; i < 16; i++)
			{
				fractValue += (fractStep / step);
				long multiplier = fractStep * (x&(FP_FRACTIONAL_MULTIPLIER-1));
				fractStep = (int)(multiplier >> FP_FRACTIONAL_BITS);
				step *= i+1;

				if (step > fractStep || fractStep <= 0 || step <= 0)
				{
					break;
				}
			}

			result = (result * fractValue) >> FP_FRACTIONAL_BITS;
		}

		if (negative)
		{
			// e^-x = 1 / e^x. Dividing 4096 * 4096 by the fixed point result gives the reciprocal
			// in fixed point. Both are long, since e^x passes the int range above about 13.17.
			return (int)(((long)FP_FRACTIONAL_MULTIPLIER * FP_FRACTIONAL_MULTIPLIER) / result);
		}

		// Past the int range the largest value comes back, as it does above 21.
		return (int)Math.min(result, Integer.MAX_VALUE);
	}
}
