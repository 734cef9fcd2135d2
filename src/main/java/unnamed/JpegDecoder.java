/*
 * Decodes baseline JPEG resources into an Image, a Graphics target or a 16-bit pixel array.
 * decodeResource, through decodeStream, reads the markers up to the start of scan and fills the
 * frame size, quantization tables and Huffman tables into fields. decodeInto then runs decodeScan,
 * which reads each 16x16 MCU of four luma blocks and one Cb and one Cr block, dequantizes them,
 * runs an integer inverse DCT, upsamples chroma and converts the result to ARGB before drawing or
 * copying it. The two calls must run in that order on one instance, because the scan reads from
 * the stream the first call leaves open, and decodeInto closes it and frees the Huffman tables
 * afterwards. All decoder state lives in shared mutable fields, so an instance decodes one image
 * at a time.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class JpegDecoder implements Runnable
{
	public String fileName;
	public Graphics graphics;
	/**
	 * Percentage of MCUs done during a scan; decodeInto sets it to 0 before the scan and to 100
	 * afterwards, on success or failure.
	 */
	public int progress;
	/**
	 * Read from the frame header, then rounded up by readFrameHeader to a whole number of MCUs.
	 */
	public int width;
	public int height;
	public int componentCount;
	public int[] componentIds;
	/**
	 * Per-component sampling factors, split from the high and low nibbles of one header byte.
	 */
	public int[] hSampling;
	public int[] vSampling;
	public int[] quantTableIds;
	public int scanComponentCount;
	public int huffmanLength;
	public int tableClass;
	public int tableId;
	/**
	 * When true, idctRow and idctColumn take shortcuts for rows and columns whose flag bits are
	 * zero; at false every row and column gets the full transform.
	 */
	public boolean skipEmpty = false;
	/**
	 * The current entropy byte, shifted left so the next bit is always bit 7; bitsLeft counts its
	 * unread bits, and zero makes readBit fetch a new byte.
	 */
	public int bitBuffer;
	public int bitsLeft;
	public int dcBits;
	public int coefIndex;
	/**
	 * Bit count of the next coefficient, set in decodeAcCoefficients and read by storeCoefficient.
	 */
	public int coefSize;
	public int symbol;
	public int runLength;
	public int valueIndex;
	/**
	 * Shared loop index; each method resets it before its own loop, so a call made between loops
	 * may overwrite it.
	 */
	public int counter;
	public int blockIndex;
	/**
	 * Selects which of the four Huffman slots decodeHuffman uses; slots are numbered as
	 * readHuffmanTables computes them.
	 */
	public int tableIndex;
	/**
	 * Indexed by Huffman slot: symbols in code order, the first symbol position for each code
	 * length, and the smallest and largest code of each length, with -1 as the largest when a
	 * length has no codes.
	 */
	public int[][] huffValues = new int[4][];
	public int[][] valuePointers = new int[4][];
	public int[][] minCodes = new int[4][];
	public int[][] maxCodes = new int[4][];
	/**
	 * One block's 64 quantized coefficients in zigzag order, DC at index 0.
	 */
	public int[] coefficients = new int[64];
	/**
	 * Four tables of 64 entries, kept in the order read, so entry k pairs with coefficient k of
	 * the zigzag order.
	 */
	public int[][] quantTables = new int[4][64];
	public static byte[][] zigzag;
	/**
	 * Row-major 8x8 work area for the IDCT; this and the two flag arrays are allocated by
	 * decodeScan and set to null by decodeInto.
	 */
	public int[] block;
	public byte[] rowFlags;
	public byte[] columnFlags;
	/**
	 * bitCounts[n] is the number of codes of length n, for n from 1 to 16, in the table being
	 * read; huffCodes and huffSizes list each code and its length in order, with a size of 0
	 * ending the list.
	 */
	public int[] bitCounts = new int[17];
	public int[] huffCodes = new int[257];
	public int[] huffSizes = new int[257];
	public int[] codeBySymbol = new int[257];
	public int[] sizeBySymbol = new int[257];
	public InputStream input;
	public boolean restartEnabled;
	public int restartInterval;
	/**
	 * Scratch for upsample, holding source row 0 and source column 0 with every value repeated
	 * twice.
	 */
	public int[] firstRow = new int[16];
	public int[] firstColumn = new int[16];

	// zigzag order as {row, column} pairs
	static
	{
		byte[][] table = new byte[64][];
		int index = 0;
		table[index++] = new byte[2];
		table[index++] = new byte[]{0, 1};
		table[index++] = new byte[]{1, 0};
		table[index++] = new byte[]{2, 0};
		table[index++] = new byte[]{1, 1};
		table[index++] = new byte[]{0, 2};
		table[index++] = new byte[]{0, 3};
		table[index++] = new byte[]{1, 2};
		table[index++] = new byte[]{2, 1};
		table[index++] = new byte[]{3, 0};
		table[index++] = new byte[]{4, 0};
		table[index++] = new byte[]{3, 1};
		table[index++] = new byte[]{2, 2};
		table[index++] = new byte[]{1, 3};
		table[index++] = new byte[]{0, 4};
		table[index++] = new byte[]{0, 5};
		table[index++] = new byte[]{1, 4};
		table[index++] = new byte[]{2, 3};
		table[index++] = new byte[]{3, 2};
		table[index++] = new byte[]{4, 1};
		table[index++] = new byte[]{5, 0};
		table[index++] = new byte[]{6, 0};
		table[index++] = new byte[]{5, 1};
		table[index++] = new byte[]{4, 2};
		table[index++] = new byte[]{3, 3};
		table[index++] = new byte[]{2, 4};
		table[index++] = new byte[]{1, 5};
		table[index++] = new byte[]{0, 6};
		table[index++] = new byte[]{0, 7};
		table[index++] = new byte[]{1, 6};
		table[index++] = new byte[]{2, 5};
		table[index++] = new byte[]{3, 4};
		table[index++] = new byte[]{4, 3};
		table[index++] = new byte[]{5, 2};
		table[index++] = new byte[]{6, 1};
		table[index++] = new byte[]{7, 0};
		table[index++] = new byte[]{7, 1};
		table[index++] = new byte[]{6, 2};
		table[index++] = new byte[]{5, 3};
		table[index++] = new byte[]{4, 4};
		table[index++] = new byte[]{3, 5};
		table[index++] = new byte[]{2, 6};
		table[index++] = new byte[]{1, 7};
		table[index++] = new byte[]{2, 7};
		table[index++] = new byte[]{3, 6};
		table[index++] = new byte[]{4, 5};
		table[index++] = new byte[]{5, 4};
		table[index++] = new byte[]{6, 3};
		table[index++] = new byte[]{7, 2};
		table[index++] = new byte[]{7, 3};
		table[index++] = new byte[]{6, 4};
		table[index++] = new byte[]{5, 5};
		table[index++] = new byte[]{4, 6};
		table[index++] = new byte[]{3, 7};
		table[index++] = new byte[]{4, 7};
		table[index++] = new byte[]{5, 6};
		table[index++] = new byte[]{6, 5};
		table[index++] = new byte[]{7, 4};
		table[index++] = new byte[]{7, 5};
		table[index++] = new byte[]{6, 6};
		table[index++] = new byte[]{5, 7};
		table[index++] = new byte[]{6, 7};
		table[index++] = new byte[]{7, 6};
		table[index++] = new byte[]{7, 7};
		zigzag = table;
	}

	public JpegDecoder(String fileName, Graphics graphics)
	{
		this.fileName = fileName;
		this.graphics = graphics;
		// The thread starts before the constructor returns and decodes at offset 0,0; the sizes of
		// -1 matter only on the pixel-array path, which this decode does not use.
		new Thread(this).start();
	}

	public void run()
	{
		this.decodeToGraphics(this.fileName, this.graphics, 0, 0, -1, -1);
	}

	/**
	 * Leaves all fields unset; callers decode through the public decode methods.
	 */
	public JpegDecoder()
	{
	}

	public Image decodeRegion(String name, int x, int y, int w, int h)
	{
		Image image;
		// Returns null when the headers or the scan fail; a negative w asks for the whole image.
		if (this.decodeResource(name))
		{
			if (w < 0)
			{
				y = 0;
				x = 0;
				w = this.width;
				h = this.height;
			}
			// decodeScan draws each MCU shifted by -x and -y, so blocks outside the region fall
			// outside the image and are clipped by its Graphics.
			image = Image.createImage(w, h);
			if (!this.decodeInto(image.getGraphics(), null, x, y, w, h))
			{
				image = null;
			}
		}
		else
		{
			image = null;
		}
		return image;
	}

	public Image decodeImage(String name)
	{
		Image image;
		if (this.decodeResource(name))
		{
			image = Image.createImage(this.width, this.height);
			if (!this.decodeInto(image.getGraphics(), null, 0, 0, this.width, this.height))
			{
				image = null;
			}
		}
		else
		{
			image = null;
		}
		return image;
	}

	public Graphics decodeToGraphics(String name, Graphics target, int x, int y, int w, int h)
	{
		Graphics result;
		if (this.decodeResource(name))
		{
			if (!this.decodeInto(target, null, x, y, w, h))
			{
				result = null;
			}
			else
			{
				result = target;
			}
		}
		else
		{
			result = null;
		}
		return result;
	}

	public short[] decodeToPixels(String name, int x, int y, int w, int h)
	{
		short[] pixels;
		if (this.decodeResource(name))
		{
			// Allocated only after the headers are read, because width and height are unknown
			// until then.
			pixels = new short[this.width * this.height];
			if (!this.decodeInto(null, pixels, x, y, w, h))
			{
				pixels = null;
			}
		}
		else
		{
			pixels = null;
		}
		return pixels;
	}

	public boolean decodeResource(String name)
	{
		// A missing resource gives a null stream; the first read then throws a
		// NullPointerException, which decodeStream catches, returning false.
		InputStream stream = this.getClass().getResourceAsStream(name);
		return this.decodeStream(stream, name);
	}

	// reads the markers up to the start of scan
	public boolean decodeStream(InputStream stream, String name)
	{
		// Resets the bit reader and restart state so nothing carries over from an earlier decode.
		this.coefSize = 0;
		this.bitsLeft = 0;
		this.restartEnabled = false;
		this.input = stream;
		boolean reading = true;
		try
		{
			while (reading)
			{
				// Each pass reads a two-byte marker; readWord throws at the end of the stream,
				// which leaves the loop through the catch.
				switch (this.readWord())
				{
					case 65472: // SOF0
						this.readFrameHeader();
						break;
					case 65476: // DHT
						this.readHuffmanTables();
						break;
					case 65496: // SOI
						break;
					case 65497: // EOI
						reading = false;
						break;
					case 65498: // SOS
						// The stream now sits at the scan header's length field, which decodeScan
						// reads first.
						reading = false;
						break;
					case 65499: // DQT
						this.readQuantTables();
						break;
					case 65501: // DRI
						// Skips the segment length; an interval of zero turns restart handling
						// off.
						this.readWord();
						this.restartInterval = this.readWord();
						this.restartEnabled = this.restartInterval != 0;
						break;
					default:
						// The segment length counts its own two bytes, so two fewer bytes remain
						// to skip.
						for (short remaining = (short)(this.readWord() - 2); remaining > 0; --remaining)
						{
							this.input.read();
						}
						break;
				}
			}
		}
		catch (Exception e)
		{
			this.closeStream();
			// Any failure while parsing closes the stream and reports false.
			return false;
		}
		return true;
	}

	public boolean decodeInto(Graphics target, short[] pixels, int x, int y, int w, int h)
	{
		try
		{
			this.progress = 0;
			this.decodeScan(pixels, target, x, y, w, h);
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			// Running in finally means a second decodeInto without a new decodeResource finds no
			// stream or Huffman tables and returns false.
			this.closeStream();
			this.block = null;
			this.rowFlags = null;
			this.columnFlags = null;
			for (int i = 0; i < 4; i++)
			{
				this.huffValues[i] = null;
				this.minCodes[i] = null;
				this.maxCodes[i] = null;
				this.valuePointers[i] = null;
			}
			this.progress = 100;
		}
	}

	public void closeStream()
	{
		try
		{
			// The null check makes repeated calls harmless.
			if (this.input == null)
			{
				return;
			}
			this.input.close();
			this.input = null;
		}
		catch (IOException e)
		{
		}
	}

	private void readFrameHeader() throws IOException
	{
		// Skips the segment length and the sample precision byte; height comes before width.
		this.readWord();
		this.input.read();
		this.height = this.readWord();
		this.width = this.readWord();
		this.componentCount = this.input.read() & 255;
		this.componentIds = new int[this.componentCount];
		this.hSampling = new int[this.componentCount];
		this.vSampling = new int[this.componentCount];
		this.quantTableIds = new int[this.componentCount];
		this.counter = 0;
		while (this.counter < this.componentCount)
		{
			this.componentIds[this.counter] = this.input.read() & 255;
			this.hSampling[this.counter] = this.input.read() & 255;
			this.vSampling[this.counter] = this.hSampling[this.counter] & 15;
			this.hSampling[this.counter] >>= 4;
			this.quantTableIds[this.counter] = this.input.read() & 255;
			++this.counter;
		}
		// The MCU size comes from the first component's factors; with a horizontal factor of 2, a
		// width of 100 becomes (100 + 15) / 16 * 16 = 112.
		int mcuWidth = 8 * this.hSampling[0];
		int mcuHeight = 8 * this.vSampling[0];
		this.width = (this.width + (mcuWidth - 1)) / mcuWidth * mcuWidth;
		this.height = (this.height + (mcuHeight - 1)) / mcuHeight * mcuHeight;
	}

	private void readHuffmanTables() throws IOException
	{
		this.huffmanLength = this.readWord();
		this.huffmanLength -= 2;
		// One DHT segment can hold several tables; each pass subtracts one table's size (one
		// class/id byte, 16 counts and its symbols) until the length is used up.
		while (this.huffmanLength > 0)
		{
			this.tableClass = this.input.read() & 255;
			this.tableId = this.tableClass & 15;
			this.tableClass >>= 4;
			// Slot 0 is DC and slot 1 is AC for table id 0; slots 2 and 3 are DC and AC for any
			// other id.
			int index = (this.tableId == 0 ? 0 : 2) + (this.tableClass == 0 ? 0 : 1);
			this.huffmanLength -= this.readHuffmanCounts(index) + 1;
			this.buildHuffmanTable(index);
		}
	}

	private void readQuantTables() throws IOException
	{
		int length = this.readWord();
		length -= 2;
		for (; length > 0; length -= 64)
		{
			int info = this.input.read() & 255;
			length--;
			int id = info & 15;
			int precision = info >> 4;
			// Entries are read and stored only for ids 0 to 3.
			if ((id & ~3) == 0)
			{
				this.counter = 0;
				while (this.counter < 64)
				{
					this.quantTables[id][this.counter] = this.input.read() & 255;
					++this.counter;
				}
			}
		}
	}

	private void decodeAcCoefficients() throws IOException
	{
		// Clears positions 1 to 63, then reads run/size symbols; symbol 0x23 skips 2 zeros and
		// stores a 3-bit value at the next position.
		this.coefIndex = 1;
		this.counter = 1;
		while (this.counter < 64)
		{
			this.coefficients[this.counter] = 0;
			++this.counter;
		}
		while (true)
		{
			this.symbol = this.decodeHuffman();
			this.coefSize = this.symbol % 16;
			this.runLength = this.symbol >> 4;
			if (this.coefSize == 0)
			{
				// Size 0 with run 15 stands for 16 zeros; any other size-0 symbol ends the block,
				// leaving the rest zero.
				if (this.runLength == 15)
				{
					this.coefIndex += 16;
					continue;
				}
				return;
			}
			this.coefIndex += this.runLength;
			this.storeCoefficient(this.coefIndex);
			// At position 63 the block is full, so no end-of-block symbol is read.
			if (this.coefIndex == 63)
			{
				return;
			}
			++this.coefIndex;
		}
	}

	private void storeCoefficient(int index) throws IOException
	{
		this.coefficients[index] = this.readBits(this.coefSize);
		this.coefficients[index] = this.extend(this.coefficients[index], this.coefSize);
	}

	private int readBit() throws IOException
	{
		// Bits come out most significant first.
		if (this.bitsLeft == 0)
		{
			this.bitsLeft = 8;
			this.bitBuffer = this.input.read() & 255;
			// skip the stuffed byte after 0xFF
			if (this.bitBuffer == 255)
			{
				this.input.read();
			}
		}
		int bit = (this.bitBuffer & 128) >> 7;
		--this.bitsLeft;
		this.bitBuffer <<= 1;
		return bit;
	}

	/**
	 * Walks the code one bit at a time until it is no larger than the largest code of its length.
	 * With codes 00, 01 and 100, the bits 1,0,0 give 1 > -1 at length 1, then 2 > 1 at length 2,
	 * then 4 <= 4 at length 3, so the symbol index is 2 + 4 - 4 = 2.
	 */
	private int decodeHuffman() throws IOException
	{
		int code = this.readBit();
		int length = 1;
		for (; code > this.maxCodes[this.tableIndex][length]; code = (code << 1) + this.readBit(), length++)
		{
		}
		this.valueIndex = this.valuePointers[this.tableIndex][length];
		this.valueIndex = this.valueIndex + code - this.minCodes[this.tableIndex][length];
		return this.huffValues[this.tableIndex][this.valueIndex];
	}

	private int readBits(int count) throws IOException
	{
		// A count of 0 reads nothing and returns 0, which is how a DC size of 0 yields a zero
		// difference.
		int value = 0;
		int read = 0;
		while (read != count)
		{
			++read;
			value = (value << 1) + this.readBit();
		}
		return value;
	}

	/**
	 * Maps a size-bit value to a signed one: for size 3, 5 stays 5 and 2 becomes 2 - 8 + 1 = -5.
	 * For size 0, Java takes the shift count -1 as 31, so the bound is negative and 0 comes back
	 * unchanged.
	 */
	private int extend(int value, int size)
	{
		if (value < 1 << size - 1)
		{
			value += (-1 << size) + 1;
		}
		return value;
	}

	/**
	 * Big-endian 16-bit read. The end of the stream throws, so the marker loop cannot run on past
	 * it.
	 */
	private int readWord() throws IOException
	{
		int high = this.input.read();
		int low = this.input.read();
		// Only the second byte is tested; once the stream has ended, that read also returns -1.
		if (low < 0)
		{
			throw new EOFException();
		}
		return (high & 255) << 8 | low & 255;
	}

	private void decodeScan(short[] pixels, Graphics target, int offsetX, int offsetY, int clipWidth, int clipHeight) throws IOException
	{
		int[] dcPredictors = new int[3];
		int[] crBlock = new int[64];
		int[] cbBlock = new int[64];
		int[] crPixels = new int[256];
		int[] cbPixels = new int[256];
		int[] lumaPixels = new int[256];
		this.block = new int[64];
		this.rowFlags = new byte[8];
		this.columnFlags = new byte[8];
		// The canvas is fetched only when drawing to a Graphics target.
		GameCanvas canvas = target != null ? GameCanvas.instance : null;
		this.readWord();
		this.scanComponentCount = this.input.read() & 255;
		int[] scanIds = new int[this.scanComponentCount];
		int[] dcTables = new int[this.scanComponentCount];
		int[] acTables = new int[this.scanComponentCount];
		this.counter = 0;
		while (this.counter < this.scanComponentCount)
		{
			scanIds[this.counter] = this.input.read() & 255;
			dcTables[this.counter] = this.input.read() & 255;
			acTables[this.counter] = dcTables[this.counter] & 15;
			dcTables[this.counter] >>= 4;
			++this.counter;
		}
		// The three bytes closing the scan header are skipped.
		this.input.read();
		this.input.read();
		this.input.read();
		// Counts 16x16 MCUs; width and height are already rounded to the MCU size.
		int mcuColumns = this.width / 8 / 2;
		int mcuRows = this.height / 8 / 2;
		int mcuCount = 0;
		for (int row = 0; row < mcuRows; row++)
		{
			for (int column = 0; column < mcuColumns; column++)
			{
				// For 10 columns and 5 rows, row 2, column 3 gives 100 * 23 / 50 = 46.
				this.progress = 100 * (row * mcuColumns + column) / (mcuRows * mcuColumns);
				// four luma blocks per MCU
				this.blockIndex = 0;
				while (this.blockIndex < 4)
				{
					// Huffman slots here follow block position: 0 and 1 for luma, 2 and 3 for
					// chroma.
					this.tableIndex = 0;
					int size = this.decodeHuffman();
					this.dcBits = this.readBits(size);
					// The DC value is a difference from the previous block of the same component:
					// a predictor of 40 and a decoded -5 give 35, which becomes the new predictor.
					this.coefficients[0] = dcPredictors[0] + this.extend(this.dcBits, size);
					dcPredictors[0] = this.coefficients[0];
					this.tableIndex = 1;
					this.decodeAcCoefficients();
					// Places the 8x8 blocks in the 16-wide luma buffer: block 0 at 0, 1 at 8, 2 at
					// 128 and 3 at 136.
					int blockOffset = (this.blockIndex % 2 + this.blockIndex / 2 * 16) * 8;
					this.counter = 0;
					while (this.counter < 64)
					{
						// Each coefficient is multiplied by its quantization entry and written at
						// its row and column.
						lumaPixels[blockOffset + zigzag[this.counter][1] + zigzag[this.counter][0] * 16] = this.coefficients[this.counter] * this.quantTables[0][this.counter];
						++this.counter;
					}
					this.inverseDct(lumaPixels, blockOffset, 16);
					++this.blockIndex;
				}
				// one Cb and one Cr block
				this.blockIndex = 0;
				while (this.blockIndex < 2)
				{
					this.tableIndex = 2;
					int size = this.decodeHuffman();
					this.dcBits = this.readBits(size);
					// Predictors 1 and 2 belong to Cb and Cr; both chroma blocks use quantization
					// table 1.
					this.coefficients[0] = dcPredictors[this.blockIndex + 1] + this.extend(this.dcBits, size);
					dcPredictors[this.blockIndex + 1] = this.coefficients[0];
					this.tableIndex = 3;
					this.decodeAcCoefficients();
					if (this.blockIndex == 0)
					{
						this.counter = 0;
						while (this.counter < 64)
						{
							cbBlock[zigzag[this.counter][1] + zigzag[this.counter][0] * 8] = this.coefficients[this.counter] * this.quantTables[1][this.counter];
							++this.counter;
						}
						this.inverseDct(cbBlock, 0, 8);
					}
					else
					{
						this.counter = 0;
						while (this.counter < 64)
						{
							crBlock[zigzag[this.counter][1] + zigzag[this.counter][0] * 8] = this.coefficients[this.counter] * this.quantTables[1][this.counter];
							++this.counter;
						}
						this.inverseDct(crBlock, 0, 8);
					}
					++this.blockIndex;
				}
				// After every restartInterval MCUs the buffered bits and DC predictors are reset
				// and the two-byte restart marker is consumed; with an interval of 4 this happens
				// after MCUs 3, 7 and so on.
				if (this.restartEnabled && (mcuCount + 1) % this.restartInterval == 0)
				{
					this.bitsLeft = 0;
					dcPredictors[2] = 0;
					dcPredictors[1] = 0;
					dcPredictors[0] = 0;
					this.readWord();
				}
				mcuCount++;
				this.upsample(cbBlock, cbPixels);
				this.upsample(crBlock, crPixels);
				for (int i = 0; i < 256; i++)
				{
					// Works out to i itself.
					int index = i / 16 * 16 + i % 16;
					// Conversion in fixed point with 12 fractional bits; when Cb and Cr are both
					// 128 every channel equals luma, so a luma of 100 gives 0xFF646464.
					int red = lumaPixels[index] + (5742 * (crPixels[i] - 128) >> 12);
					int clampedRed = red > 255 ? 255 : red < 0 ? 0 : red;
					int green = lumaPixels[index] - (1410 * (cbPixels[i] - 128) + 2925 * (crPixels[i] - 128) >> 12);
					int clampedGreen = green > 255 ? 255 : green < 0 ? 0 : green;
					int blue = lumaPixels[index] + (7258 * (cbPixels[i] - 128) >> 12);
					// The constant puts 0xFF in the alpha byte.
					lumaPixels[index] = -16777216 + (clampedRed << 16) + (clampedGreen << 8) + (blue > 255 ? 255 : blue < 0 ? 0 : blue);
				}
				if (target != null)
				{
					// Draws the 16x16 ARGB block at the MCU position minus the offset.
					canvas.drawArgb(target, column * 16 - offsetX, row * 16 - offsetY, lumaPixels, 0, 16, 16, 16);
				}
				if (pixels != null)
				{
					// Writes into a clipWidth-wide array, keeping the top four bits of each
					// channel with alpha 0xF: red 0xAB, green 0xCD and blue 0xEF give 0xFACE.
					int destY = (row << 4) - offsetY;
					int source = 0;
					for (int line = 0; line < 16; line++)
					{
						int destX = (column << 4) - offsetX;
						if (destY >= 0 && destY < clipHeight)
						{
							for (int dx = 0; dx < 16; dx++)
							{
								if (destX >= 0 && destX < clipWidth)
								{
									int argb = lumaPixels[source];
									pixels[destY * clipWidth + destX] =
											(short)(0xF000 | ((argb & 0xF00000) >> 12)
											| ((argb & 0xF000) >> 8)
											| ((argb & 0xF0) >> 4));
								}
								source++;
								destX++;
							}
						}
						else
						{
							// A row outside the clip still advances the source by a full 16
							// pixels.
							source += 16;
						}
						destY++;
					}
				}
			}
		}
	}

	// scales an 8x8 chroma block up to 16x16
	private void upsample(int[] src, int[] dst)
	{
		for (int i = 0; i < 16; i++)
		{
			// Both scratch arrays repeat each value twice, so firstRow[2c+1] is src[c] and
			// firstColumn[2r-1] is the column-0 value of source row r-1.
			this.firstRow[i] = src[i / 2];
			this.firstColumn[i] = src[i / 2 * 8];
		}
		for (int row = 7; row > 0; row--)
		{
			int col;
			for (col = 7; col > 0; col--)
			{
				// Odd output rows and columns copy the source; the even output row between two
				// source rows takes their average, so 10 above and 30 below give 20.
				dst[col * 2 + 1 + (row * 2 + 1) * 16] = src[col + row * 8];
				dst[col * 2 + 1 + row * 2 * 16] = (src[col + row * 8] + src[col + (row - 1) * 8]) / 2;
			}
			// The loop leaves col at 0, so these handle source column 0 in the same way.
			dst[col * 2 + 1 + (row * 2 + 1) * 16] = src[col + row * 8];
			dst[col * 2 + 1 + row * 2 * 16] = (src[col + row * 8] + this.firstColumn[row * 2 - 1]) / 2;
		}
		for (int col = 7; col >= 0; col--)
		{
			// Averaging src[c] with itself makes output rows 0 and 1 both equal to source row 0.
			dst[col * 2 + 1] = (src[col] + this.firstRow[col * 2 + 1]) / 2;
			dst[col * 2 + 1 + 16] = src[col];
		}
		for (int row = 0; row < 16; row++)
		{
			for (int col = 7; col > 0; col--)
			{
				// Even output columns average their left and right neighbours; column 0 averages
				// column 1 with a source column-0 value from firstColumn.
				dst[row * 16 + col * 2] = (dst[row * 16 + col * 2 - 1] + dst[row * 16 + col * 2 + 1]) / 2;
			}
			dst[row * 16] = (dst[row * 16 + 1] + this.firstColumn[row]) / 2;
		}
	}

	private void inverseDct(int[] data, int offset, int stride)
	{
		// Copies the block out of data, transforms it, then adds 128 and clamps to 0..255. For a
		// block whose only non-zero value is a dequantized DC of 80, rows give 8 * 80 = 640 in
		// column 0, columns give (163840 + 8192) >> 14 = 10, and the pixel is 138.
		this.markNonZero(data, offset, stride);
		// The loop body runs once.
		for (int pass = 0; pass < 1; pass++)
		{
			for (int row = 0; row < 8; row++)
			{
				for (int col = 0; col < 8; col++)
				{
					this.block[(row << 3) + col] = data[offset + row * stride + col];
				}
			}
			this.idctBlock(0, 0);
		}
		for (int row = 0; row < 8; row++)
		{
			for (int col = 0; col < 8; col++)
			{
				int value = this.block[(row << 3) + col] + 128;
				data[offset + row * stride + col] = value > 255 ? 255 : value < 0 ? 0 : value;
			}
		}
	}

	private void idctBlock(int rowIndex, int columnIndex)
	{
		// Rows are transformed first, each result shifted right by 8, then columns, shifted by 14;
		// the flags matter only when skipEmpty is true.
		this.idctRow(0, this.rowFlags[rowIndex++]);
		this.idctRow(8, this.rowFlags[rowIndex++]);
		this.idctRow(16, this.rowFlags[rowIndex++]);
		this.idctRow(24, this.rowFlags[rowIndex++]);
		this.idctRow(32, this.rowFlags[rowIndex++]);
		this.idctRow(40, this.rowFlags[rowIndex++]);
		this.idctRow(48, this.rowFlags[rowIndex++]);
		this.idctRow(56, this.rowFlags[rowIndex]);
		this.idctColumn(0, this.columnFlags[columnIndex++]);
		this.idctColumn(1, this.columnFlags[columnIndex++]);
		this.idctColumn(2, this.columnFlags[columnIndex++]);
		this.idctColumn(3, this.columnFlags[columnIndex++]);
		this.idctColumn(4, this.columnFlags[columnIndex++]);
		this.idctColumn(5, this.columnFlags[columnIndex++]);
		this.idctColumn(6, this.columnFlags[columnIndex++]);
		this.idctColumn(7, this.columnFlags[columnIndex]);
	}

	private void idctRow(int offset, int flags)
	{
		if (this.skipEmpty && flags == 0)
		{
			return;
		}
		// Shifting the two DC-like inputs by 11 puts them on the same scale as the products of the
		// other inputs; adding 128 rounds the final shift by 8.
		int in0 = (this.block[offset] << 11) + 128;
		int in4 = this.block[4 + offset] << 11;
		int in6 = this.block[6 + offset];
		int in2 = this.block[2 + offset];
		int in1 = this.block[1 + offset];
		int in7 = this.block[7 + offset];
		int in5 = this.block[5 + offset];
		int in3 = this.block[3 + offset];
		int sum04 = in0 + in4;
		int diff04 = in0 - in4;
		int rot26 = 1108 * (in6 + in2);
		int even6 = rot26 - 3784 * in6;
		int even2 = rot26 + 1568 * in2;
		int e0 = sum04 + even2;
		int e3 = sum04 - even2;
		int e1 = diff04 + even6;
		int e2 = diff04 - even6;
		int rot17 = 565 * (in1 + in7);
		int odd7 = rot17 - 3406 * in7;
		int odd1 = rot17 + 2276 * in1;
		int rot35 = 2408 * (in3 + in5);
		int odd3 = rot35 - 4017 * in3;
		int odd5 = rot35 - 799 * in5;
		int o0 = odd1 + odd5;
		int o1 = odd1 - odd5;
		int o3 = odd7 + odd3;
		int o2 = odd7 - odd3;
		int m1 = 181 * (o1 + o2) + 128 >> 8;
		int m2 = 181 * (o1 - o2) + 128 >> 8;
		this.block[offset] = e0 + o0;
		this.block[1 + offset] = e1 + m1;
		this.block[2 + offset] = e2 + m2;
		this.block[3 + offset] = e3 + o3;
		this.block[7 + offset] = e0 - o0;
		this.block[6 + offset] = e1 - m1;
		this.block[5 + offset] = e2 - m2;
		this.block[4 + offset] = e3 - o3;
		this.block[offset] >>= 8;
		this.block[1 + offset] >>= 8;
		this.block[2 + offset] >>= 8;
		this.block[3 + offset] >>= 8;
		this.block[4 + offset] >>= 8;
		this.block[5 + offset] >>= 8;
		this.block[6 + offset] >>= 8;
		this.block[7 + offset] >>= 8;
	}

	private void idctColumn(int offset, int flags)
	{
		// With skipEmpty set and no flag bits below bit 7, the column gets its first value,
		// rounded and scaled by 64, in every row.
		if (this.skipEmpty && (flags & 127) == 0)
		{
			int dc = this.block[offset] + 32 >> 6;
			this.block[56 + offset] = dc;
			this.block[48 + offset] = dc;
			this.block[40 + offset] = dc;
			this.block[32 + offset] = dc;
			this.block[24 + offset] = dc;
			this.block[16 + offset] = dc;
			this.block[8 + offset] = dc;
			this.block[offset] = dc;
			return;
		}
		// The added 8192 rounds the final shift by 14, and each added 4 rounds a shift by 3.
		int in0 = (this.block[offset] << 8) + 8192;
		int in4 = this.block[32 + offset] << 8;
		int in6 = this.block[48 + offset];
		int in2 = this.block[16 + offset];
		int in1 = this.block[8 + offset];
		int in7 = this.block[56 + offset];
		int in5 = this.block[40 + offset];
		int in3 = this.block[24 + offset];
		int sum04 = in0 + in4;
		int diff04 = in0 - in4;
		int rot26 = 1108 * (in6 + in2) + 4;
		int even6 = rot26 - 3784 * in6 >> 3;
		int even2 = rot26 + 1568 * in2 >> 3;
		int e0 = sum04 + even2;
		int e3 = sum04 - even2;
		int e1 = diff04 + even6;
		int e2 = diff04 - even6;
		int rot17 = 565 * (in1 + in7) + 4;
		int odd7 = rot17 - 3406 * in7 >> 3;
		int odd1 = rot17 + 2276 * in1 >> 3;
		int rot35 = 2408 * (in3 + in5) + 4;
		int odd3 = rot35 - 4017 * in3 >> 3;
		int odd5 = rot35 - 799 * in5 >> 3;
		int o0 = odd1 + odd5;
		int o1 = odd1 - odd5;
		int o3 = odd7 + odd3;
		int o2 = odd7 - odd3;
		int m1 = 181 * (o1 + o2) + 128 >> 8;
		int m2 = 181 * (o1 - o2) + 128 >> 8;
		this.block[offset] = e0 + o0;
		this.block[8 + offset] = e1 + m1;
		this.block[16 + offset] = e2 + m2;
		this.block[24 + offset] = e3 + o3;
		this.block[56 + offset] = e0 - o0;
		this.block[48 + offset] = e1 - m1;
		this.block[40 + offset] = e2 - m2;
		this.block[32 + offset] = e3 - o3;
		this.block[offset] >>= 14;
		this.block[8 + offset] >>= 14;
		this.block[16 + offset] >>= 14;
		this.block[24 + offset] >>= 14;
		this.block[32 + offset] >>= 14;
		this.block[40 + offset] >>= 14;
		this.block[48 + offset] >>= 14;
		this.block[56 + offset] >>= 14;
	}

	// records which rows and columns of the block hold non-zero values
	private void markNonZero(int[] data, int offset, int stride)
	{
		for (int row = 0; row < 8; row++)
		{
			int flagIndex = row;
			for (int col = 0; col < 8; col++)
			{
				// A byte compound shift drops the oldest bit, so after eight shifts each row mask
				// holds only this block, with column 0 in bit 7.
				this.rowFlags[flagIndex] <<= 1;
				if (data[offset + row * stride + col] != 0)
				{
					this.rowFlags[flagIndex] |= 1;
				}
			}
			if (this.rowFlags[flagIndex] != 0)
			{
				// A row with any non-zero value sets bit 7 - row in all eight column entries;
				// these are only ORed in until decodeScan allocates new arrays.
				this.columnFlags[0] |= 1 << 7 - row;
				this.columnFlags[1] |= 1 << 7 - row;
				this.columnFlags[2] |= 1 << 7 - row;
				this.columnFlags[3] |= 1 << 7 - row;
				this.columnFlags[4] |= 1 << 7 - row;
				this.columnFlags[5] |= 1 << 7 - row;
				this.columnFlags[6] |= 1 << 7 - row;
				this.columnFlags[7] |= 1 << 7 - row;
			}
		}
	}

	public void buildHuffmanTable(int index) throws IOException
	{
		// Steps run in order, each reading the arrays the previous one filled; bitCounts and
		// huffValues must already hold this table.
		this.minCodes[index] = new int[17];
		this.maxCodes[index] = new int[18];
		this.valuePointers[index] = new int[17];
		int count = this.generateSizes();
		this.generateCodes();
		this.mapSymbols(index, count);
		this.buildDecodeTables(index);
	}

	private int readHuffmanCounts(int index) throws IOException
	{
		int total = 0;
		for (int length = 1; length < 17; length++)
		{
			this.bitCounts[length] = this.input.read() & 255;
			total += this.bitCounts[length];
		}
		this.huffValues[index] = new int[total];
		for (int i = 0; i < total; i++)
		{
			this.huffValues[index][i] = this.input.read() & 255;
		}
		// Returns the bytes read, 16 counts plus the symbols.
		return total + 16;
	}

	/**
	 * Counts of 0, 2 and 1 for lengths 1 to 3 give sizes 2, 2, 3 and a closing 0, returning 3.
	 */
	private int generateSizes()
	{
		int count = 0;
		int length = 1;
		int n = 1;
		while (true)
		{
			if (n > this.bitCounts[length])
			{
				n = 1;
				if (++length > 16)
				{
					this.huffSizes[count] = 0;
					return count;
				}
				continue;
			}
			this.huffSizes[count++] = length;
			n++;
		}
	}

	/**
	 * Codes rise by one within a length and are doubled per extra bit: sizes 2, 2, 3 give 00, 01,
	 * then 2 doubled to 100. The closing size 0 stops the loop.
	 */
	private void generateCodes()
	{
		int k = 0;
		int code = 0;
		int size = this.huffSizes[0];
		while (true)
		{
			this.huffCodes[k++] = code++;
			if (this.huffSizes[k] != size)
			{
				if (this.huffSizes[k] == 0)
				{
					return;
				}
				do
				{
					code <<= 1;
					size++;
				}
				while (this.huffSizes[k] != size);
			}
		}
	}

	private void mapSymbols(int index, int count)
	{
		// The do-while reads entry 0 even when count is 0, so an empty table throws here and
		// decodeStream's catch returns false.
		int k = 0;
		do
		{
			int value = this.huffValues[index][k];
			this.codeBySymbol[value] = this.huffCodes[k];
			this.sizeBySymbol[value] = this.huffSizes[k++];
		}
		while (k < count);
	}

	/**
	 * For codes 00, 01 and 100: length 1 gets a largest code of -1; length 2 gets first index 0
	 * and codes 0 to 1; length 3 gets first index 2 and codes 4 to 4.
	 */
	private void buildDecodeTables(int index)
	{
		int length = 0;
		int k = 0;
		while (++length <= 16)
		{
			if (this.bitCounts[length] == 0)
			{
				this.maxCodes[index][length] = -1;
				continue;
			}
			this.valuePointers[index][length] = k;
			this.minCodes[index][length] = this.huffCodes[k];
			k = k + this.bitCounts[length] - 1;
			this.maxCodes[index][length] = this.huffCodes[k++];
		}
	}
}
