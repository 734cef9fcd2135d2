package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * U and V are 16.16 fixed point. Only bits 16..21 index the texture, so coordinates wrap every 64
 * texels, and texSrcBuffer needs at least 4096 entries.
 */
public class Rasterizer
{
	// =========================================================================
	public static final void drawShadedTriangle(Graphics graphics,
		short[] texSrcBuffer,
		int x0,
		int y0,
		int x1,
		int y1,
		int x2,
		int y2,
		int u0,
		int v0,
		int u1,
		int v1,
		int u2,
		int v2)
	{
		// Bring the points into a consistent winding order.
		if ((x0-x2)*(y2-y1)-(y2-y0)*(x1-x2) < 0)
		{
			// Spans draw only where edgeX2 exceeds edgeX1. This swap flips the sign of the cross
			// product so that edge 1 ends up on the left.
			int tempX = x0;
			int tempY = y0;
			int tempU = u0;
			int tempV = v0;
			x0 = x1;
			y0 = y1;
			u0 = u1;
			v0 = v1;
			x1 = tempX;
			y1 = tempY;
			u1 = tempU;
			v1 = tempV;
 		}

		// Rotate the points so that the first one is the topmost.
		if (y2 <= y0 && y1 > y2)
		{
			// Rotating the points keeps their winding. One of the two cyclic shifts always brings
			// the smallest y first.
			int tempX = x0;
			int tempY = y0;
			int tempU = u0;
			int tempV = v0;
			x0 = x2;
			y0 = y2;
			u0 = u2;
			v0 = v2;
			x2 = x1;
			y2 = y1;
			u2 = u1;
			v2 = v1;
			x1 = tempX;
			y1 = tempY;
			u1 = tempU;
			v1 = tempV;
		}
		else if (y1 < y0)
		{
			int tempX = x0;
			int tempY = y0;
			int tempU = u0;
			int tempV = v0;
			x0 = x1;
			y0 = y1;
			u0 = u1;
			v0 = v1;
			x1 = x2;
			y1 = y2;
			u1 = u2;
			v1 = v2;
			x2 = tempX;
			y2 = tempY;
			u2 = tempU;
			v2 = tempV;
 		}

		// Pass flags.
		// 0 = Flat top: the first two points share a row.
		// 1 = Last part: stop at its end.
		// 2 = The second point comes first: the first edge continues to the third point.
		// 3 = The third point comes first: the second edge continues to the second point.

		int upLimit = y1 < y2 ? y1 : y2;
		// upLimit is the row where the shorter edge ends. swapLimit is the last row, and that row
		// is not drawn.
		int swapLimit = y1 < y2 ? y2 : y1;
		int pass = 3;

		if (y0 == y1)
		{
			pass = 0;
		}
		else if (y1 == y2)
		{
			// Flat bottom case.
			pass = 1;
		}
		else if (y1 < y2)
		{
			pass = 2;
		}

		// Edge from point 0 to point 1.
		int edgeX1   = x0;
		int dx1      = x1-x0;
		// A zero height becomes 1 to avoid dividing by zero. Such an edge is replaced on the very
		// first row.
		int dy1      = (y1-y0) != 0 ? y1-y0 : 1;
		int twoDy1   = 2*dy1;
		int error1   = 0;
		int step1    = dx1/dy1;
		int stepDir1 = dx1 < 0 ? -1 : 1;
		// step1 is the whole pixels per row and error1 collects the remainder. Example: dx = 5, dy
		// = 2 gives step 2 and inc 2, so the rows land at 2 and then 5.
		int inc1     = 2*stepDir1*(dx1-step1*dy1);

		// Edge from point 0 to point 2.
		int edgeX2   = x0;
		int dx2      = x2-x0;
		int dy2      = (y2-y0) != 0 ? y2-y0 : 1;
		int twoDy2   = 2*dy2;
		int error2   = 0;
		int step2    = dx2/dy2;
		int stepDir2 = dx2 < 0 ? -1 : 1;
		int inc2     = 2*stepDir2*(dx2-step2*dy2);

		// U and V along the edges
		int edgeU1 = u0;
		// Integer division truncates, so texture coordinates drift over tall edges.
		int du1    = (u1-u0)/dy1;
		int edgeV1 = v0;
		int dv1    = (v1-v0)/dy1;
		int edgeU2 = u0;
		int du2    = (u2-u0)/dy2;
		int edgeV2 = v0;
		int dv2    = (v2-v0)/dy2;

		for (int y = y0;;y++)
		{
			// The finished edge restarts from its lower point. Pass then becomes 1, and the loop
			// returns on reaching swapLimit.
			if (y >= upLimit)
			{
				if (pass == 1)
				{
					return;
				}

				if (pass == 3)
				{
					// Continue the second edge from point 2 to point 1.
					edgeX2   = x2;
					dx2      = x1 - x2;
					dy2      = (y1-y2) != 0 ? y1-y2 : 1;
					twoDy2   = 2*dy2;
					error2   = 0;
					step2    = dx2/dy2;
					stepDir2 = dx2 < 0 ? -1 : 1;
					inc2     = 2*stepDir2*(dx2-step2*dy2);
					edgeU2   = u2;
					du2      = (u1 - u2)/dy2;
					edgeV2   = v2;
					dv2      = (v1 - v2)/dy2;
				}
				else
				{
					// Continue the first edge from point 1 to point 2.
					edgeX1   = x1;
					dx1      = x2 - x1;
					dy1      = (y2-y1) != 0 ? y2-y1 : 1;
					twoDy1   = 2*dy1;
					error1   = 0;
					step1    = dx1/dy1;
					stepDir1 = dx1 < 0 ? -1 : 1;
					inc1     = 2*stepDir1*(dx1-step1*dy1);
					edgeU1   = u1;
					du1      = (u2 - u1)/dy1;
					edgeV1   = v1;
					dv1      = (v2 - v1)/dy1;
				}

				upLimit = swapLimit;
				pass    = 1;
			}

			// Inner loop.
			int x  = edgeX1;
			int dx = (edgeX2-edgeX1);
			int U  = edgeU1;
			// A zero width divides by 1 instead, and that span draws nothing.
			int dU = (edgeU2-U)/(dx == 0 ? 1 : dx);
			int V  = edgeV1;
			int dV = (edgeV2-V)/(dx == 0 ? 1 : dx);

			while (--dx >= 0)
			{
				int texColor =  texSrcBuffer[((U>>16)&0x3f)+((V>>16)&0x3f)*64];
				U += dU;
				V += dV;

				// The top bit marks an opaque texel; the rest is 4 bits per channel.
				if ((0x8000&texColor) != 0)
				{
					// The 4-bit channels scale by * 255 / 15, so 0xF gives 255 and 0x8 gives 136.
					graphics.setColor((((0xf00&texColor)>>8)*(255)/15)<<16 |
									   (((0x0f0&texColor)>>4)*(255)/15)<<8 |
									   (((0x00f&texColor)  )*(255)/15));
					// One fillRect per texel. Rows and columns are not bounded here.
					graphics.fillRect(x++,y,1,1);
				}
				else
				{
					x++;
				}
			}

			edgeU1 += du1;
			edgeV1 += dv1;
			edgeU2 += du2;
			edgeV2 += dv2;
			edgeX1 += step1;
			error1 += inc1;

			// Error above dy means the edge passed the pixel midpoint, so take one more step and
			// pull error back by 2*dy.
			if (error1 > dy1)
			{
				edgeX1 += stepDir1;
				error1 -= twoDy1;
			}

			edgeX2 += step2;
			error2 += inc2;

			if (error2 > dy2)
			{
				edgeX2 += stepDir2;
				error2 -= twoDy2;
			}
		}
	}

	// =========================================================================
	public static final void drawTexturedTriangle(short[] displayBuffer,
		int displayBufferWidth,
		int displayBufferHeight,
		short[] texSrcBuffer,
		int x0,
		int y0,
		int x1,
		int y1,
		int x2,
		int y2,
		int u0,
		int v0,
		int u1,
		int v1,
		int u2,
		int v2)
	{
		// Same vertex ordering and edge stepping as drawShadedTriangle. This version writes into
		// displayBuffer and clips to its size.
		if ((x0-x2)*(y2-y1)-(y2-y0)*(x1-x2) < 0)
		{
			int tempX = x0;
			int tempY = y0;
			int tempU = u0;
			int tempV = v0;
			x0 = x1;
			y0 = y1;
			u0 = u1;
			v0 = v1;
			x1 = tempX;
			y1 = tempY;
			u1 = tempU;
			v1 = tempV;
		}

		if (y2 <= y0 && y1 > y2)
		{
			int tempX = x0;
			int tempY = y0;
			int tempU = u0;
			int tempV = v0;
			x0 = x2;
			y0 = y2;
			u0 = u2;
			v0 = v2;
			x2 = x1;
			y2 = y1;
			u2 = u1;
			v2 = v1;
			x1 = tempX;
			y1 = tempY;
			u1 = tempU;
			v1 = tempV;
		}
		else if (y1 < y0)
		{
			int tempX = x0;
			int tempY = y0;
			int tempU = u0;
			int tempV = v0;
			x0 = x1;
			y0 = y1;
			u0 = u1;
			v0 = v1;
			x1 = x2;
			y1 = y2;
			u1 = u2;
			v1 = v2;
			x2 = tempX;
			y2 = tempY;
			u2 = tempU;
			v2 = tempV;
 		}

		// Pass flags.
		// 0 = Flat top: the first two points share a row.
		// 1 = Last part: stop at its end.
		// 2 = The second point comes first: the first edge continues to the third point.
		// 3 = The third point comes first: the second edge continues to the second point.

		int upLimit = y1 < y2 ? y1 : y2;
		int swapLimit = y1 < y2 ? y2 : y1;
		int pass = 3;

		if (y0 == y1)
		{
			pass = 0;
		}
		else if (y1 == y2)
		{
			// Flat bottom case.
			pass = 1;
		}
		else if (y1 < y2)
		{
			pass = 2;
		}

		// Edge from point 0 to point 1.
		int edgeX1   = x0;
		int dx1      = x1-x0;
		int dy1      = (y1-y0) != 0 ? y1-y0 : 1;
		int twoDy1   = 2*dy1;
		int error1   = 0;
		int step1    = dx1/dy1;
		int stepDir1 = dx1 < 0 ? -1 : 1;
		int inc1     = 2*stepDir1*(dx1-step1*dy1);

		// Edge from point 0 to point 2.
		int edgeX2   = x0;
		int dx2      = x2-x0;
		int dy2      = (y2-y0) != 0 ? y2-y0 : 1;
		int twoDy2   = 2*dy2;
		int error2   = 0;
		int step2    = dx2/dy2;
		int stepDir2 = dx2 < 0 ? -1 : 1;
		int inc2     = 2*stepDir2*(dx2-step2*dy2);

		// U and V along the edges
		int edgeU1 = u0;
		int du1    = (u1-u0)/dy1;
		int edgeV1 = v0;
		int dv1    = (v1-v0)/dy1;
		int edgeU2 = u0;
		int du2    = (u2-u0)/dy2;
		int edgeV2 = v0;
		int dv2    = (v2-v0)/dy2;

		for (int y = y0;;y++)
		{
			if (y >= upLimit)
			{
				if (pass == 1)
				{
					return;
				}

				if (pass == 3)
				{
					// Continue the second edge from point 2 to point 1.
					edgeX2   = x2;
					dx2      = x1 - x2;
					dy2      = (y1-y2) != 0 ? y1-y2 : 1;
					twoDy2   = 2*dy2;
					error2   = 0;
					step2    = dx2/dy2;
					stepDir2 = dx2 < 0 ? -1 : 1;
					inc2     = 2*stepDir2*(dx2-step2*dy2);
					edgeU2   = u2;
					du2      = (u1 - u2)/dy2;
					edgeV2   = v2;
					dv2      = (v1 - v2)/dy2;
				}
				else
				{
					// Continue the first edge from point 1 to point 2.
					edgeX1   = x1;
					dx1      = x2 - x1;
					dy1      = (y2-y1) != 0 ? y2-y1 : 1;
					twoDy1   = 2*dy1;
					error1   = 0;
					step1    = dx1/dy1;
					stepDir1 = dx1 < 0 ? -1 : 1;
					inc1     = 2*stepDir1*(dx1-step1*dy1);
					edgeU1   = u1;
					du1      = (u2 - u1)/dy1;
					edgeV1   = v1;
					dv1      = (v2 - v1)/dy1;
				}

				upLimit = swapLimit;
				pass    = 1;
			}

			// Inner loop.
			if (y >= 0 && y < displayBufferHeight)
			{
				// Rows outside the buffer still advance the edges below; only their drawing is
				// skipped.
				int x  = edgeX1;
				int dx = (edgeX2-edgeX1);
				int U  = edgeU1;
				int dU = (edgeU2-U)/(dx == 0 ? 1 : dx);
				int V  = edgeV1;
				int dV = (edgeV2-V)/(dx == 0 ? 1 : dx);

				int positionInBuffer = y*displayBufferWidth+x;

				if (x < 0)
				{
					// Skip the part left of the buffer.
					dx += x;
					// x is negative here, so the start moves right by -x pixels and U and V
					// advance by that many texels.
					positionInBuffer -= x;
					U -= dU* x;
					V -= dV* x;
					x = 0;
				}

				if (x+dx > displayBufferWidth)
				{
					// A span starting past the right edge leaves dx at or below zero and draws
					// nothing.
					dx = displayBufferWidth-x;
				}

				while (--dx >= 0)
				{
					int texColor =  texSrcBuffer[((U>>16)&0x3f)+((V>>16)&0x3f)*64];
					U += dU;
					V += dV;
					// Texels are copied as stored, top bit included, with no opacity test.
					displayBuffer[positionInBuffer++] = (short)texColor;
				}
			}

			edgeU1 += du1;
			edgeV1 += dv1;
			edgeU2 += du2;
			edgeV2 += dv2;
			edgeX1 += step1;
			error1 += inc1;

			if (error1 > dy1)
			{

				edgeX1 += stepDir1;
				error1 -= twoDy1;
			}

			edgeX2 += step2;
			error2 += inc2;

			if (error2 > dy2)
			{
				edgeX2 += stepDir2;
				error2 -= twoDy2;
			}
		}
	}

	// =========================================================================
	// Computes the color resulting from the diffuse lighting of a single point
	// given the material color, normal vector, light direction vector and
	// light color, plus an ambient term.
	// =========================================================================
	public static final int computeLighting(
		int colMaterial,
		int colWorldLight,
		int lnxArg, int lnyArg, int lnzArg,
		int lxArg,  int lyArg,  int lzArg,
		int colLight,
		int colAmbient)
	{
		// clinr, clinb and clang hold the channels at bits 16, 8 and 0 of the result.
		int clinr = 0;
		int clinb = 0;
		int clang = 0;

		// Flip the light direction.
		int lx = -lxArg;
		int ly = -lyArg;
		int lz = -lzArg;

		// Normalized z of the half vector; computed but not used below.
		int hz = lz+FixedMath.FP_FRACTIONAL_MULTIPLIER;
		// A zero half vector (light along +z) divides by 1 and stays zero, as in normalizeVector.
		int halfZ = (int)(((long)(hz<<FixedMath.FP_FRACTIONAL_BITS))/Math.max(1, FixedMath.sqrt((int)((long)lx*lx+(long)ly*ly+(long)hz*hz>>FixedMath.FP_FRACTIONAL_BITS))));

		// With unit vectors this is at most 1.0 (4096). Only a positive value adds diffuse light.
		int ln = (lx*lnxArg+ly*lnyArg+lz*lnzArg) >> FixedMath.FP_FRACTIONAL_BITS;

		// Dropping 12 + 8 bits removes ln's scale and one 0..255 factor: 255 * 255 * 4096 >> 20 =
		// 254.
		if (ln > 0)
		{
			// Compute the diffuse color.
			clinr = (((colMaterial>>16)&0xFF) * ((colLight>>16)&0xFF) * ln) >> (FixedMath.FP_FRACTIONAL_BITS+8);
			clinb = (((colMaterial>>8 )&0xFF) * ((colLight>>8 )&0xFF) * ln) >> (FixedMath.FP_FRACTIONAL_BITS+8);
			clang = (((colMaterial    )&0xFF) * ((colLight    )&0xFF) * ln) >> (FixedMath.FP_FRACTIONAL_BITS+8);
		}

		// Compute the ambient color.
		clinr += (((colAmbient>>16)&0xFF) * ((colWorldLight>>16)&0xFF)) >> 8;
		clinb += (((colAmbient>>8 )&0xFF) * ((colWorldLight>>8 )&0xFF)) >> 8;
		clang += (((colAmbient    )&0xFF) * ((colWorldLight    )&0xFF)) >> 8;

		// Clip the color channels.
		clinr = clinr < 0 ? 0 : clinr > 255 ? 255 : clinr;
		clinb = clinb < 0 ? 0 : clinb > 255 ? 255 : clinb;
		clang = clang < 0 ? 0 : clang > 255 ? 255 : clang;

		// Alpha is always 0xFF.
		return 0xFF000000 | clinr<<16 | clinb<<8 | clang;
	}

	// =========================================================================
	// Normalizes the passed vector.
	// =========================================================================
	public static final void normalizeVector(int vector[], int idx)
	{
		// Works on the three entries from idx. The squares are summed as long and scaled back by
		// 12 bits before sqrt. A zero-length vector is left as is.
		int osr = FixedMath.sqrt((int)(((long)vector[idx]*vector[idx]+(long)vector[idx+1]*vector[idx+1]+(long)vector[idx+2]*vector[idx+2])>>FixedMath.FP_FRACTIONAL_BITS));

		if (osr > 0)
		{
			vector[idx+0] = (int)(((long)((vector[idx+0])<<FixedMath.FP_FRACTIONAL_BITS))/osr);
			vector[idx+1] = (int)(((long)((vector[idx+1])<<FixedMath.FP_FRACTIONAL_BITS))/osr);
			vector[idx+2] = (int)(((long)((vector[idx+2])<<FixedMath.FP_FRACTIONAL_BITS))/osr);
		}
	}

	// =========================================================================
	// Computes the cross product of the two passed vectors putting the results
	// into the vector provided.
	// =========================================================================
	public static final void crossProduct(int va[], int vaIdx, int vb[], int vbIdx, int vc[], int vcIdx)
	{
		// Products are int, so components must stay below 8.0 (32768) in magnitude. vc must not
		// overlap va or vb, because later lines read inputs after earlier ones are written.
		vc[vcIdx+0] = (va[vaIdx+1]*vb[vbIdx+2]-va[vaIdx+2]*vb[vbIdx+1])>>FixedMath.FP_FRACTIONAL_BITS;
		vc[vcIdx+1] = (va[vaIdx+2]*vb[vbIdx+0]-va[vaIdx+0]*vb[vbIdx+2])>>FixedMath.FP_FRACTIONAL_BITS;
		vc[vcIdx+2] = (va[vaIdx+0]*vb[vbIdx+1]-va[vaIdx+1]*vb[vbIdx+0])>>FixedMath.FP_FRACTIONAL_BITS;
	}
}
