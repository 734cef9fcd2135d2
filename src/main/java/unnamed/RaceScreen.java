/*
 * Runs one race: the constructor pre-renders 21 pitched frames of the player car through the
 * shared engine, then builds the full-screen road renderer and the car. loadLevel fills that
 * renderer from the static per-level tables at the end of the class, plus four roadside sprite
 * sets rendered from letter textures. selectLevel loads a level when it differs from the current
 * one and then calls reset, which reads the road curves, so a level must be selected before update
 * or paint run. Each frame, update advances the timers, steps the countdown, racing and finished
 * states, moves track and car, and records a split at each segment start passed. paint then draws
 * the road and a HUD of speed, gear, countdown, timer and a splash image of the latest time
 * difference and rank.
 */
package unnamed;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import racing.RaceMidlet;

// Per-level configuration arrays are intentionally kept in one place
// at the bottom of this file as compact static tables.
public class RaceScreen
{

	/** Player car. */
	public Car car;
	/** Road layer renderer. */
	public RoadRenderer track;

	/** Texture for the pre-rendered car sprites. */
	public short[] spriteSheet;

	/** Index of the loaded level, -1 if none. */
	public int levelIndex;

	/**
	 * Game states: 
	 * (0) Countdown until race start,
	 * (1) racing until finish,
	 * (2) finished.
	 */
	public int state;
	/** Time elapsed since last state change. */
	public int elapsedTime;
	/** Time spent racing. */
	public int raceTime;
	/** Cycling timer, wraps at 400. */
	public int blinkTimer;
	/** Next segment to check against, starting at 1. */
	public int checkpointIndex;
	/** Race time at which the splash image was created. */
	public int splashStartTime;

	/** Time/score difference image. */
	public Image splashImage;

	/** Right edge X of the speed display. */
	public int speedX;
	/** Top Y of the speed and gear displays. */
	public int gaugeY;
	/** X of centerline of gear indicator. */
	public int gearX;

	/** X of centerline of timer. */
	public int timerX;
	/** Y coordinate of top of timer. */
	public int timerY;
	/** X of diff image. */
	public int splashX;
	/** Y of diff image. */
	public int splashY;

	/**
	 * Drawn in the night font at screen center; paint shows index elapsedTime/1000 during the
	 * countdown and the last entry for the first second of racing, and updateState ends the
	 * countdown after (length - 1) seconds, so 3000 ms.
	 */
	public static final String[] countdownTexts = { "3", "2", "1", ";" };

	/**
	 * formatTime uses entry 0 as the sign of a positive difference, entry 1 for zero or negative,
	 * entry 2 between minutes and seconds and entry 3 before the milliseconds.
	 */
	public static final char[] timeSeparators = { ';', ':', '<', '=' };
	/**
	 * Hundreds, tens and units of the displayed speed; paint writes '\0' into leading zero places.
	 */
	public char[] speedDigits = new char[3];
	/**
	 * Minutes and seconds as five characters, refilled by fillTime on each paint.
	 */
	public char[] timeChars = new char[5];
	public char[] gearDigits = new char[1];
	/**
	 * Shared by every formatTime call, which is synchronized so two calls cannot interleave on
	 * this buffer.
	 */
	public StringBuffer formatBuffer = new StringBuffer();

	/**
	 * The car frames must be rendered before the car is built, and the road renderer before the
	 * car, because Car takes both.
	 */
	public RaceScreen()
	{
		int frame, percent, pitchOffset;
		Sprite[] carSprites = null;

		// selectLevel never passes -1, so the first selectLevel always loads.
		levelIndex = -1;

		// The 64x64 region at the image origin is the texture for the car when the engine model
		// carries texture coordinates.
		JpegDecoder decoder = new JpegDecoder();
		spriteSheet =
			decoder.decodeToPixels("/i/x.j", 0, 0, 64, 64);

		// An exception stops the loop, leaving the frames not yet rendered as null in the array
		// that Car still receives.
		try
		{

			// One frame per pitch step; 21 steps put frame 10 in the middle.
			carSprites = new Sprite[21];
			// Camera placement for the car renders; the distance works out to -12288.
			RaceMidlet.engine.offsetX = 0;
			RaceMidlet.engine.offsetY = 4096;
			RaceMidlet.engine.cameraDistance = -3072 << 2;

			for (frame = 0; frame < carSprites.length; frame++)
			{
				// Loading progress in percent
				percent = 100 * frame / carSprites.length;
				// Integer percent, e.g. frame 10 of 21 gives 1000 / 21 = 47.
				RaceMidlet.instance.initLayout(percent);

				// Pitch angle offset for each pre-rendered car frame
				pitchOffset = (22 * FixedMath.arcSine((frame << 13) / 20 - 4096) + 2048) >> 12;
				RaceMidlet.engine.resetRotation();
				// The pitch grows linearly from 180 + pitchOffset, where 180 gives FP_PI.
				// pitchOffset is a rounded integer: adding 2048 before >> 12 rounds to nearest.
				RaceMidlet.engine.rotatePitch(FixedMath.FP_PI * (180 + pitchOffset) / 180);

				// Textured rendering only when the model has U coordinates; otherwise the plain
				// render is used.
				if (RaceMidlet.engine.model.texU != null)
					carSprites[frame] = RaceMidlet.engine.renderTexturedToImage(this.spriteSheet);
				else
					carSprites[frame] = RaceMidlet.engine.renderToImage();
			}
		}
		catch (Exception e)
		{
		}

		// The road view covers the whole screen from its top-left corner.
		track =
			new RoadRenderer(
				0,
				0,
				RaceMidlet.instance.screenWidth,
				RaceMidlet.instance.screenHeight);

		car = new Car(track, carSprites);

		// HUD layout: the speed is right-aligned 10 px from the right edge, and speed and gear
		// share a top 10 px down.
		speedX = RaceMidlet.instance.screenWidth - 10;
		gaugeY = 10;
		gearX = 24;

		timerX = RaceMidlet.instance.screenWidth / 2;
		timerY = 21;

		// The splash is centered under the timer, its top 22 px below the timer's top.
		splashX = timerX;
		splashY = timerY + 22;
	}

	/**
	 * Builds a 64x64 sprite texture for a letter: color from a 4-column atlas, alpha from a
	 * per-letter byte file.
	 */
	public short[] loadLetter(char letter)
	{
		short[] result;
		DataInputStream dataInputStream;
		int value, pixel, alpha;

		// Validate character range
		if (letter < 'a' || letter > 'z')
			return new short[64 * 64];

		JpegDecoder decoder = new JpegDecoder();
		// Atlas cell by letter index: column index & 3, row index >> 2, each 64 px; e.g. 'f' (5)
		// reads x 64, y 64.
		result =
			decoder.decodeToPixels(
				"/i/abc.j",
				(((letter - 'a') & 3) << 6),
				((letter - 'a') >> 2) << 6,
				64, 64);

		try
		{
			// Load raw alpha data
			dataInputStream =
				new DataInputStream(
					getClass()
						.getResourceAsStream('/' + "i/" + letter + ".r"));

			// Modify the region's alpha values
			value = 0;
			pixel = 0;
			// One byte per pixel; the loop ends at end of stream or after 4096 pixels, so a longer
			// file cannot write past the array.
			while ((value = dataInputStream.read()) != -1 && pixel < 4096)
			{
				// Byte 0 becomes 255 and byte 0x30 becomes 0xCF; after << 8 and the 0xF000 mask
				// only the top 4 bits of that value survive, e.g. 0xC000.
				alpha = 255 - value; // Invert alpha
				alpha <<= 8;
				// The low 12 bits keep the decoded image's value and only the top 4 bits are
				// replaced.
				result[pixel] = (short)(alpha
					& 0xF000 | result[pixel] & 0x0FFF);
				pixel++;
			}
			dataInputStream.close();
		}
		catch (Throwable e)
		{
		}

		return result;
	}

	public boolean isFinished()
	{
		// elapsedTime is reset on each state change, so this turns true 3000 ms after the finish.
		return state == 2 && elapsedTime > 3000;
	}

	public void selectLevel(int level)
	{
		// Negative levels clamp to 0; the level is reloaded only when it changes, but reset runs
		// every time.
		if (level < 0)
			level = 0;
		if (level != levelIndex)
			loadLevel(level);
		reset();
	}

	public void unloadLevel()
	{
		// Setting -1 makes the next selectLevel reload even the same level.
		levelIndex = -1;
		this.track.tileImage = null;
		this.track.sprites = null;
		this.track.layers = null;
		// References are dropped so the collector can reclaim images and sprites, and then the
		// curves, before a new level allocates its own.
		System.gc();

		this.track.lateralCurve =
			this.track.widthCurve =
				this.track.leftEdgeCurve =
					this.track.rightEdgeCurve =
						this.track.heightCurve =
							this.track.leftShoulderCurve =
								this.track.rightShoulderCurve = null;
		System.gc();
	}

	private void loadLevel(int level)
	{
		char modeLetter;
		GameApp midlet = RaceMidlet.instance;

		this.unloadLevel();
		levelIndex = level;

		// Progress steps run 5, 30, 50, 60, 70, 80, 90 and 100 as the level loads.
		midlet.showProgress(5, true);

		// The background atlas has two 240x144 cells per row: column levelIndex & 1, row
		// levelIndex >> 1; e.g. level 3 reads x 240, y 144, level 4 reads x 0, y 288.
		track.setBackground(
			new JpegDecoder().decodeRegion(
				"/i/bg.j",
				(levelIndex & 1) * 240,
				(levelIndex >> 1) * 144,
				240,
				144),
			horizonOffsets[levelIndex],
			skyColors[levelIndex],
			groundColors[levelIndex]);

		midlet.showProgress(30, true);

		// Each curve pairs a position row with a value row of the same level; bend and hill use
		// cubic curves, widths, edges and shoulders linear ones.
		track.lateralCurve =
			new CubicCurve(bendPositions[levelIndex], bendOffsets[levelIndex]);
		track.widthCurve =
			new LinearCurve(
				widthPositions[levelIndex],
				roadWidths[levelIndex]);
		track.leftEdgeCurve =
			new LinearCurve(
				leftEdgePositions[levelIndex],
				leftEdgeWidths[levelIndex]);
		track.rightEdgeCurve =
			new LinearCurve(rightEdgePositions[levelIndex], rightEdgeWidths[levelIndex]);
		track.heightCurve =
			new CubicCurve(hillPositions[levelIndex], hillHeights[levelIndex]);
		track.leftShoulderCurve =
			new LinearCurve(leftShoulderPositions[levelIndex], leftShoulderHeights[levelIndex]);
		track.rightShoulderCurve =
			new LinearCurve(rightShoulderPositions[levelIndex], rightShoulderHeights[levelIndex]);
		track.layerColors = layerColors[levelIndex];
		track.segmentLengths = sectionLengths[levelIndex];
		// Layers are built for 409600 past the track's total length.
		track.buildLayers(track.totalLength() + 409600);

		midlet.showProgress(50, true);

		// Four sprite sets per level; set n uses the letter at index levelIndex * 4 + n of the
		// string, e.g. level 1, set 2 reads index 6, 'f'.
		track.sprites = new Sprite[4][];
		for (int n = 0; n < 4; n++)
		{
			int w = 10;
			// Up to 10 attempts, each after a collection; success sets w to -1 so the
			// post-decrement test fails and the loop ends. If all attempts fail the set stays
			// null.
			while (w -- > 0)
			{
				try
				{
					System.gc();
					track.sprites[n] =
						buildSprites(
							loadLetter(
								"cba deffgiahjklm ilh".charAt(
									((levelIndex << 2) + n))),
							spriteWidths[levelIndex][n],
							spriteHeights[levelIndex][n]);
					w = -1;
				}
				catch (Throwable t)
				{
				}
			}
			midlet.showProgress(60 + 10 * n, true);
		}

		// The level's fourth letter also sets the mode: space gives 0 (level 0), 'm' gives 2
		// (level 3), any other letter 1.
		modeLetter = "cba deffgiahjklm ilh".charAt(((levelIndex << 2) + 3));
		track.trackMode = modeLetter == ' ' ? 0 : (modeLetter == 'm' ? 2 : 1);
		track.baseScale = baseScales[levelIndex];

		track.shoulderDrag = shoulderDrags[levelIndex];
		midlet.showProgress(100, true);
	}

	/**
	 * Renders a textured rectangle 10 times at growing camera distances, one image per distance.
	 */
	private Sprite[] buildSprites(
		short[] textureRgb,
		int spriteWidth,
		int spriteHeight)
	{

		int p;
		Sprite[] results = new Sprite[10];
		RectShape model;
		Mesh3D instance;

		// The larger side maps to 255 and the other scales to match, e.g. 4096 wide by 5585 high
		// gives (187, 255); equal sides take the second branch, (255, 255).
		model =
			spriteWidth > spriteHeight ? new RectShape(255 * spriteWidth / spriteWidth,
				255 * spriteHeight / spriteWidth) : new RectShape(255
				* spriteWidth
				/ spriteHeight,
				255 * spriteHeight / spriteHeight);
		model.setFacing(0x08);

		// The mesh is scaled by the larger sprite dimension.
		instance = new Mesh3D(model, Math.max(spriteWidth, spriteHeight));
		instance.offsetX = 0;
		instance.offsetY = 0;
		instance.resetRotation();
		p = 0;
		while (p < 10)
		{
			// The arcsine argument (p << 12) / 9 runs from 0 at p = 0 to 4096 at p = 9, e.g. 1820
			// at p = 4, and the result is divided by FP_HALF_PI.
			instance.cameraDistance = -(8192 + (128341 * FixedMath.arcSine((p << 12) / 9) / FixedMath.FP_HALF_PI + 2048));
			results[p] = instance.renderTexturedToImage(textureRgb);
			p++;
		}
		// Dropping the texture and mesh before collecting frees them before the next set is built.
		textureRgb = null;
		instance = null;
		System.gc();

		return results;

	}

	/**
	 * Needs a loaded level: the car is placed at the lateral and height curve values at position
	 * 0.
	 */
	public void reset()
	{
		state = 0;
		elapsedTime = 0;
		checkpointIndex = 1;
		// The car starts airborne and off the ground until racing begins, when updateState sets
		// onGround.
		car.onGround = false;
		car.inAir = true;
		splashImage = null;
		// The flag is true only for level 4.
		track.reset(levelIndex == 4);
		car.reset(
			track.lateralCurve.evaluate(0),
			track.heightCurve.evaluate(0),
			3 * 4096);
	}

	private void updateState()
	{
		int previousState = state;
		switch (state)
		{
			case 0 :
				// With four countdown entries the countdown lasts 3000 ms.
				if (elapsedTime >= 1000 * (countdownTexts.length - 1))
					state = 1;
				break;
			case 1 :
				// Racing ends once the car reaches the last segment start.
				if (car.posZ
					>= track.segmentStarts[track.segmentStarts.length - 1])
					state = 2;
				break;
		}

		// Update timers
		if (state != previousState)
		{
			int bestTime;
			elapsedTime = 0;
			switch (state)
			{
				case 1 :
					car.onGround = true;
					raceTime = 0;
					break;
				case 2 :
					car.onGround = false;
					car.inAir = true;
					// Each level owns five rankTimes entries starting at levelIndex * 5; a new
					// first place reads the entry after it, e.g. level 2, rank 1 reads index 11,
					// and any other rank reads index 10.
					bestTime = levelIndex * 5;
					int rank =
						RaceMidlet.instance.insertTime(levelIndex, raceTime);
					bestTime =
						RaceMidlet.instance.rankTimes[bestTime + (rank == 1 ? 1 : 0)];
					// The splash shows raceTime minus that entry, with banner "1"; splits use "0".
					showSplash(raceTime - bestTime, rank, "1");
					break;
			}
		}
	}

	public void update(int delta, KeyState input)
	{
		// raceTime grows only while racing, so it freezes at the finish time.
		elapsedTime += delta;
		if (state == 1)
			raceTime += delta;

		// Update overall state
		updateState();
		// Update track
		track.update(delta, input, -car.tilt << 12, car);

		// Show the split time for each checkpoint passed
		while (car.posZ >= track.segmentStarts[checkpointIndex]
			&& checkpointIndex < track.segmentLengths.length)
		{
			// Each level has five checkpoints of five entries; e.g. level 1, checkpoint 3 starts
			// at (5 + 2) * 5 = 35, plus 1 when the new time ranks first.
			int bestTime = (levelIndex * 5 + (checkpointIndex - 1)) * 5;
			int rank =
				RaceMidlet.instance.insertSplitTime(
					levelIndex,
					checkpointIndex - 1,
					raceTime);
			bestTime =
				RaceMidlet.instance.splitTimes[bestTime + (rank == 1 ? 1 : 0)];
			// Advanced before the splash so the next loop test checks the following segment start.
			checkpointIndex++;
			showSplash(raceTime - bestTime, rank, "0");
		}

		// For non-negative delta this stays in 0 to 399.
		blinkTimer = (blinkTimer + delta) % 400;

	}

	/**
	 * Returns the ordinal suffix index: 0 for numbers ending in 1, 1 for 2, 2 for 3,
	 * and 3 for all others including 10 to 20.
	 *
	 * @param count the number the suffix is for
	 * @return suffix index in {0, 1, 2, 3}
	 */
	public static int ordinalSuffixIndex(int count)
	{
		int mod10;
		// 10 to 20 are caught first so 11, 12 and 13 take index 3.
		if (count >= 10 && count <= 20)
			return 3;
		// E.g. 21 gives 0, 22 gives 1, 23 gives 2 and 24 gives 3, which the next test maps to 3; 0
		// gives -1, also mapped to 3.
		mod10 = (count - 1) % 10;
		if (mod10 < 0 || mod10 > 2)
			return 3;
		return mod10;
	}

	/**
	 * Builds a transparent image with three centered rows: the banner, the signed time difference
	 * and the rank with its suffix glyph.
	 */
	private void showSplash(int difference, int rank, String banner)
	{
		String timestamp = formatTime(difference, timeSeparators);

		// Suffix index 0 to 3 becomes glyph code 62 to 65 in the day font.
		char suffix = (char) (62 + ordinalSuffixIndex(rank));
		// The banner is measured as "0" in the dusk font, and the wider of that and the timestamp
		// sets the width.
		int width =
			Math.max(
				RaceMidlet.themeDusk.measureString("0"),
				RaceMidlet.themeDay.measureString(timestamp));
		// The 4 px give a 2 px gap below the banner and 2 px between the timestamp and the rank,
		// which sits at the bottom.
		int height =
			RaceMidlet.themeDusk.getDigitHeight()
				+ RaceMidlet.themeDay.getDigitHeight() * 2
				+ 4;

		// ARGB 0 gives a fully transparent background behind the text.
		splashImage = DirectUtils.createImage(width, height, 0);
		// paint drops the image 3000 ms of race time later; since raceTime stops at the finish,
		// the finish splash stays up.
		splashStartTime = raceTime;

		Graphics g = splashImage.getGraphics();
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		RaceMidlet.themeDusk.drawNumber(
			g,
			dg,
			banner,
			null,
			width / 2,
			0,
			Graphics.HCENTER | Graphics.TOP);
		RaceMidlet.themeDay.drawNumber(
			g,
			dg,
			timestamp,
			null,
			width / 2,
			RaceMidlet.themeDusk.getDigitHeight() + 2,
			Graphics.HCENTER | Graphics.TOP);
		RaceMidlet.themeDay.drawNumber(
			g,
			dg,
			"" + rank + suffix,
			null,
			width / 2,
			height - RaceMidlet.themeDay.getDigitHeight(),
			Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * The road is drawn first so the HUD lies over it.
	 */
	public void paint(Graphics g, DirectGraphics dg)
	{
		// paint track
		track.render(g, dg, car);

		int t = car.velocity; // speed
		// E.g. velocity 204800 gives 58 * 204800 / 40960 = 290, drawn as 2, 9, 0.
		t = 58 * t / 40960; // scale for display
		// Draw speedometer
		int hundreds = t / 100;
		int tens = (t -= 100 * hundreds) / 10;
		// A leading zero becomes '\0', so 50 is drawn as '\0', '5', '0' and 0 as '\0', '\0', '0'.
		speedDigits[0] = hundreds == 0 ? '\0' : (char) ('0' + hundreds);
		speedDigits[1] = hundreds == 0 && tens == 0 ? '\0' : (char) ('0' + tens);
		speedDigits[2] = (char) ('0' + t % 10);
		RaceMidlet.themeDay.drawNumber(
			g,
			dg,
			"B",
			null,
			speedX,
			gaugeY,
			Graphics.RIGHT | Graphics.TOP);
		RaceMidlet.themeDay.drawNumber(
			g,
			dg,
			null,
			speedDigits,
			speedX,
			gaugeY + RaceMidlet.themeDay.getDigitHeight() + 1,
			Graphics.RIGHT | Graphics.TOP);

		// Draw gear
		gearDigits[0] = (char) ('0' + car.gear);
		RaceMidlet.themeDay.drawNumber(
			g,
			dg,
			"C",
			null,
			gearX,
			gaugeY,
			Graphics.HCENTER | Graphics.TOP);
		RaceMidlet.themeDay.drawNumber(
			g,
			dg,
			null,
			gearDigits,
			gearX,
			gaugeY + RaceMidlet.themeDay.getDigitHeight() + 1,
			Graphics.HCENTER | Graphics.TOP);

		// -1 means no countdown text: state 0 shows index 0, 1 or 2 for each second, and the first
		// second of racing asks for the length, which is clamped to the last entry.
		t = -1;
		if (state == 0)
			t = this.elapsedTime / 1000;
		if (state == 1 && this.elapsedTime <= 1000)
			t = countdownTexts.length;

		if (t >= countdownTexts.length)
			t = countdownTexts.length - 1;
		if (t >= 0)
		{
			RaceMidlet.themeNight.drawNumber(
				g,
				dg,
				countdownTexts[t],
				null,
				RaceMidlet.instance.screenWidth / 2,
				RaceMidlet.instance.screenHeight / 2,
				Graphics.HCENTER | Graphics.BOTTOM);
		}
		// The race timer is shown while racing and after the finish.
		if (state != 0)
		{
			fillTime(raceTime, timeChars);
			RaceMidlet.themeNight.drawNumber(
				g,
				dg,
				null,
				timeChars,
				timerX,
				timerY,
				Graphics.HCENTER | Graphics.TOP);
		}
		if (splashImage != null)
		{
			// Expiry is checked here, so the splash disappears on the first paint after 3000 ms.
			if (raceTime - splashStartTime > 3000)
				splashImage = null;
			else
				dg.drawImage(
					splashImage,
					splashX,
					splashY,
					Graphics.HCENTER | Graphics.TOP,
					0);
		}
	}

	/**
	 * E.g. -75043 ms gives separator 1, then "01", separator 2, "15", separator 3, "043"; with
	 * null separators there is no sign and 75043 gives "01:15.043".
	 */
	public synchronized String formatTime(int ms, char[] separators)
	{
		int minutes, seconds, millis;
		formatBuffer.setLength(0);
		if (separators != null)
			formatBuffer.append(separators[ms > 0 ? 0 : 1]);
		millis = ms;
		if (millis < 0)
			millis = -millis;
		minutes = millis / 60000;
		seconds = (millis -= 60000 * minutes) / 1000;
		millis -= 1000 * seconds;

		// Minutes and seconds are zero-padded to two digits and milliseconds to three; 100 minutes
		// or more print in full.
		if (minutes < 10)
			formatBuffer.append('0');
		formatBuffer.append(minutes);

		formatBuffer.append(separators == null ? ':' : separators[2]);

		if (seconds < 10)
			formatBuffer.append('0');
		formatBuffer.append(seconds);

		formatBuffer.append(separators == null ? '.' : separators[3]);

		if (millis < 10)
			formatBuffer.append("00");
		else if (millis < 100)
			formatBuffer.append('0');
		formatBuffer.append(millis);

		return formatBuffer.toString();
	}

	/**
	 * Writes MM:SS into a five-character buffer, dropping milliseconds; e.g. 754000 ms gives
	 * "12:34" and 605432 gives "10:05".
	 */
	private void fillTime(int time, char[] buffer)
	{
		int m, s;
		// Negative times show as 00:00 but with a blank first place.
		if (time < 0)
			time = 0;
		m = time / 60000;
		time -= 60000 * m;
		s = time / 1000;

		// Under 10 minutes the first place is '\0', blank like the speed digits; the tens are
		// capped at 9, so 123 minutes gives '9', '3'.
		if (m < 10)
			buffer[0] = 0;
		else
			buffer[0] = (char) ('0' + Math.min(9, m / 10));
		buffer[1] = (char) ('0' + m % 10);
		buffer[2] = ':';

		if (s < 10)
			buffer[3] = '0';
		else
			buffer[3] = (char) ('0' + s / 10);
		buffer[4] = (char) ('0' + s % 10);
	}

	// --- Level data ---

	public static final int[] skyColors =
		{ -328453, -10969857, -11441548, -5855569, -524289 };

	public static final int[] groundColors =
		{ -8873368, -8233893, -11441841, -3223867, -12962780 };

	public static final int[] horizonOffsets = { 95, 69, 50, 50, 70 };

	/**
	 * Ten colors per level, handed to the road renderer as layerColors.
	 */
	public static final int[][] layerColors;

	/**
	 * Fixed-point values with 4096 as one; level 3 uses 60 instead of 25.
	 */
	public static final int[] shoulderDrags =
		{ 25 * 4096, 25 * 4096, 25 * 4096, 60 * 4096, 25 * 4096 };

	/** Segment lengths per level (5 levels × 6 segments). */
	public static final int[][] sectionLengths;

	/** Base scale per level. */
	public static final int[] baseScales = { 4096, 3 * 1024, 2744, 2457, 4096 };

	/**
	 * Positions ascend from 0 in each row; loadLevel builds one curve from each position row and
	 * the value row of the same level.
	 */
	public static final int[][] bendPositions;
	public static final int[][] bendOffsets;
	public static final int[][] widthPositions;
	public static final int[][] roadWidths;
	public static final int[][] leftEdgePositions;
	public static final int[][] leftEdgeWidths;
	public static final int[][] rightEdgePositions;
	public static final int[][] rightEdgeWidths;
	public static final int[][] hillPositions;
	public static final int[][] hillHeights;
	public static final int[][] leftShoulderPositions;
	public static final int[][] leftShoulderHeights;
	public static final int[][] rightShoulderPositions;
	public static final int[][] rightShoulderHeights;

	/**
	 * Per level and sprite set, in 4096 units; buildSprites uses their ratio for the rectangle
	 * shape and the larger one as mesh scale.
	 */
	public static final int[][] spriteWidths;
	public static final int[][] spriteHeights;

	static
	{
		layerColors =
			new int[][] {
				{ -6441100, -6441100, -8942430, -7495568, -7495568, -6441100, -4335724, -8942430, -5390192, -7495568 },
				{ -4809888, -4085906, -3164804, -4085906, -4809888, -4809888, -4085906, -3164804, -4085906, -4809888 },
				{ -11436723, -11966393, -8751753, -11966393, -11436723, -11436723, -11966393, -8751753, -11966393, -11436723 },
				{ -1381649, -394756, -1381649, -3158060, -1381649, -1381649, -394756, -1381649, -3158060, -1381649 },
				{ -10591376, -10591376, -9407362, -10591376, -10591376, -10591376, -10591376, -9407362, -10591376, -10591376 } };
		// Every level gets six equal segments of 2048000, so 12288000 in total and five split
		// checkpoints.
		sectionLengths = new int[5][];
		for (int i = 0; i < 5; i++)
		{
			sectionLengths[i] =
				new int[] {
					2048000,
					2048000,
					2048000,
					2048000,
					2048000,
					2048000 };
		}
		spriteWidths =
			new int[][] {
				{ 4096, 2048, 2048, 4096 },
				{ 8192, 2048, 2048, 4096 },
				{ 8192, 2048, 2048, 4096 },
				{ 8192, 8192, 2048, 4096 },
				{ 4096, 2048, 2048, 4096 } };

		spriteHeights =
			new int[][] {
				{ 5585, 585, 6981, 2184 },
				{ 5851, 611, 1092, 2184 },
				{ 9324, 1187, 6981, 942 },
				{ 26080, 15616, 8084, 942 },
				{ 2685, 1187, 8084, 942 } };

		// Each row pairs with the same row of bendOffsets at equal length, and each starts at 0.
		// The same pairing holds for hillPositions/hillHeights and the other position tables.
		bendPositions = new int[5][];
		bendPositions[0] =
			new int[] {
				0, 258048, 360448, 552960, 1028096, 1303552, 1754112, 2077696, 2376704, 2764800,
				3139584, 3608576, 4349952, 5273600, 5580800, 5990400, 6481920, 6979584, 7860224,
				8181760, 8972288, 9213952, 9488384, 9734144, 10704896, 11171840, 11331584, 11544576 };
		bendPositions[1] =
			new int[] {
				0, 274432, 462848, 806912, 966656, 1212416, 1679360, 2129920, 2473984, 2551808,
				2703360, 3211264, 3522560, 4214784, 4599808, 4812800, 4964352, 5206016, 5844992,
				6103040, 6774784, 7237632, 7684096, 8171520, 8847360, 9830400, 10162176, 10268672,
				10399744, 10592256, 11218944, 11882496 };
		bendPositions[2] =
			new int[] {
				0, 294912, 532480, 630784, 819200, 991232, 1269760, 1503232, 1859584, 2162688,
				2375680, 2637824, 2953216, 3399680, 3940352, 4296704, 4435968, 5029888, 5611520,
				6156288, 6635520, 6856704, 7008256, 7135232, 7225344, 7376896, 7520256, 7647232,
				7761920, 7892992, 8241152, 8531968, 8847360, 9338880, 9912320, 11173888, 12005376 };
		bendPositions[3] =
			new int[] {
				0, 708608, 974848, 1437696, 1679360, 2043904, 2555904, 2985984, 3248128, 3596288,
				4227072, 4730880, 5763072, 6189056, 6885376, 7127040, 7704576, 8298496, 8871936,
				9150464, 9383936, 9977856, 10944512, 11227136, 11685888, 12046336 };
		bendPositions[4] =
			new int[] {
				0, 264875, 400043, 454656, 643072, 872448, 942080, 1110016, 1355776, 1515520,
				1662976, 1789952, 1896448, 2461696, 2686976, 3022848, 3205803, 3549867, 3719168,
				3943083, 4237995, 4419584, 4599808, 4763648, 4927488, 5185536, 5304320, 5533696,
				5917355, 6081195, 6609579, 6782976, 6975488, 7264939, 7426048, 7815168, 7991296,
				8252075, 8404992, 8612523, 8855552, 9056256, 9256960, 9478144, 9678848, 9777152,
				9871360, 10137600, 10246827, 10563584, 10801152, 11112448, 11337728, 11452416,
				11714560, 12083200 };

		bendOffsets = new int[5][];
		bendOffsets[0] =
			new int[] {
				0, 0, 53248, -94208, -98304, -308111, -181135, -276138, 7281, 80214,
				26966, 389462, -5802, -1706, 119126, -210602, 129366, -204458, 342,
				452608, 210944, 325632, 251904, 423936, -108544, 112640, 120832, -2048 };
		bendOffsets[1] =
			new int[] {
				0, -4096, 98304, 151552, 24576, 106496, 45056, 126976, 237568, 327680,
				163840, 110592, 241664, -36864, 36864, 225280, 290816, 335872, 110592,
				176128, 282624, 16384, 114688, -200704, 303104, 73728, 126976, 217088,
				360448, 458752, 315392, 208896 };
		bendOffsets[2] =
			new int[] {
				0, 0, -49152, -172032, -237568, -208896, 40960, 81920, -90112, -315392,
				-196608, 45056, 188416, 45056, -290816, -188416, -24576, 94208, -122880,
				-8192, -344064, -430080, -413696, -290816, -233472, -266240, -397312, -466944,
				-430080, -360448, -450560, 53248, 24576, -290816, -32768, -303104, 163840 };
		bendOffsets[3] =
			new int[] {
				0, -40960, -151552, -151552, -315392, -323584, -61440, -131072, -352256, -225280,
				-356352, -159744, -299008, -8192, 53248, -28672, 151552, -110592, 4096,
				-118784, -53248, -327680, -172032, 94208, 94208, -131072 };
		bendOffsets[4] =
			new int[] {
				0, -685, -74413, -18432, -200704, 28672, -49152, 69632, -61440, 83968,
				-8192, -16384, -94208, -161792, -14336, -165888, -45741, -279213, -88064,
				-193197, 85331, -165888, -69632, -215040, 100352, -16384, 51200, -100352,
				60755, -70317, -78509, 28672, -188416, -152237, 16384, -303104, -118784,
				-213677, 110592, -152237, 122880, 49152, 126976, -110592, 118784, 106496,
				202752, 188416, 68947, 159744, -32768, -32768, 245760, 153600, 327680, 81920 };

		hillPositions = new int[5][];
		hillPositions[0] =
			new int[] {
				0, 1638400, 1900544, 2252800, 2617344, 3572736, 4318208, 4679680, 4806656, 5038080,
				5693440, 6635520, 6881280, 8022016, 8239104, 8562688, 8800256, 9091072, 9267200,
				9541632, 9963520, 10393600, 10876928, 11880448 };
		hillPositions[1] =
			new int[] {
				0, 2048000, 2326528, 2535424, 2764800, 3055616, 3395584, 3805184, 4145152, 4530176,
				5246976, 6045696, 6467584, 7262208, 8159232, 9338880, 10657792, 11878400 };
		hillPositions[2] =
			new int[] {
				0, 700416, 1601536, 3055616, 3174400, 3379200, 3825664, 4329472, 4681728, 5050368,
				5550080, 6008832, 6324224, 6656000, 8105984, 8413184, 8912896, 9277440, 9687040,
				10006528, 10399744, 10493952, 11395072, 11919360 };
		hillPositions[3] =
			new int[] {
				0, 409600, 794624, 1122304, 1830912, 2064384, 2584576, 3690496, 4141056, 4636672,
				5128192, 5545984, 6107136, 7016448, 8192000, 9363456, 9740288, 10182656, 10514432,
				11542528 };
		hillPositions[4] =
			new int[] {
				0, 147456, 307200, 762114, 1110016, 1388544, 1777922, 1896448, 2273280, 2662658,
				2961666, 3493888, 3645440, 4038656, 4501504, 5197824, 5726208, 6242304, 6586368,
				7774208, 8077312, 8273920, 8577024, 8798208, 9265152, 9613312, 9904128, 10903552,
				11313152, 11460608, 11731202, 12042240 };

		hillHeights = new int[5][];
		hillHeights[0] =
			new int[] {
				0, 0, 102400, 102400, -262144, -220273, 304015, 301056, 124928, 24576,
				-40960, 0, 212992, 280576, 239616, -2048, 6144, -206848, -276480,
				-223232, 79872, 71680, 178176, -2048 };
		hillHeights[1] =
			new int[] {
				0, 0, 16384, 86016, 135168, 86016, 49152, -53248, -188416, -229376,
				-118784, 90112, 0, 65536, -53248, 126976, -192512, 204800 };
		hillHeights[2] =
			new int[] {
				0, 0, 81920, 462848, 417792, 471040, 372736, 528384, 446464, 352256,
				172032, 69632, 180224, 0, 4096, 81920, 380928, 507904, 401408,
				172032, -282624, -303104, -204800, -8192 };
		hillHeights[3] =
			new int[] {
				0, -21504, -107520, -54272, 130048, 52224, -95232, -164864, -46080, -123904,
				84992, 31744, 175104, 60416, 40960, -201728, -99328, -41984, 179200, 31744 };
		hillHeights[4] =
			new int[] {
				0, 0, 77824, 262295, -20480, 81920, -85865, 86016, -20480, 295063,
				77975, -20480, 106496, 90112, -49152, 135168, -79872, 45056, -114688,
				-20480, 108544, -75776, 90112, -63488, -108544, 59392, -169984, 73728,
				-34816, -174080, -184169, 16384 };

		// Levels 0 and 1 have a single point, so their road width stays 36864.
		widthPositions = new int[5][];
		widthPositions[0] = new int[] { 0 };
		widthPositions[1] = new int[] { 0 };
		widthPositions[2] =
			new int[] {
				0, 3137536, 3403776, 3932160, 4280320, 4349952, 4710400, 6758400, 6963200, 7168000,
				7782400, 7987200, 8192000, 8462336, 8601600 };
		widthPositions[3] =
			new int[] {
				0, 2252800, 2490368, 2867200, 3481600, 3571712, 3846144, 9277440, 9371648, 9523200,
				9572352 };
		widthPositions[4] =
			new int[] {
				0, 4128768, 4288512, 4485120, 4825088, 5017600, 6717440, 6766592, 7045120, 8212480,
				8257536, 8458240, 9871360, 10051584, 10203136, 10440704, 10522624 };
		roadWidths = new int[][] {
				{ 36864 },
				{ 36864 },
				{ 36864, 36864, 65536, 94208, 73728, 106496, 36864, 36864, 20480, 16384, 20480, 36864, 36864, 122880, 36864 },
				{ 32768, 28672, 61440, 28672, 28672, 61440, 24576, 24576, 36864, 32768, 24576 },
				{ 36864, 36864, 49152, 36864, 69632, 36864, 36864, 53248, 36864, 36864, 65536, 36864, 36864, 20480, 36864, 16384, 36864 },
		};
		// Only level 1 has a varying left edge; the rest hold one width.
		leftEdgePositions = new int[][] {
				{ 0 }, { 0, 4096000, 4300800, 8192000, 8396800 },
				{ 0 }, { 0 }, { 0 } };
		leftEdgeWidths = new int[][] {
				{ 20384 },
				{ 20384, 20480, 40960, 40960, 20480 },
				{ 20384 },
				{ 16384 },
				{ 28576 },
		};

		// Right edges are one constant width per level.
		rightEdgePositions = new int[][] {
				{ 0 }, { 0 }, { 0 }, { 0 }, { 0 } };
		rightEdgeWidths = new int[][] {
				{ 20480 }, { 20480 }, { 20480 }, { 16384 }, { 28576 } };
		// Shoulder rows pair position and height entries of equal count, e.g. ten for the left
		// shoulder of level 4.
		leftShoulderPositions = new int[5][];
		leftShoulderPositions[0] = new int[] { 0 };
		leftShoulderPositions[1] =
			new int[] { 0, 2048000, 2252800, 4096000, 4300800, 6144000, 6348800 };
		leftShoulderPositions[2] =
			new int[] { 0, 6533120, 6553600, 6758400, 6819840, 7905280, 7987200 };
		leftShoulderPositions[3] = new int[] { 0 };
		leftShoulderPositions[4] =
			new int[] { 0, 2252800, 2457600, 3067200, 3070000, 4096000, 5314000, 5324800, 5934400, 5940000 };

		leftShoulderHeights = new int[][] {
				{ 4096 },
				{ 0, 0, 4096, 4096, 12288, 12288, 4096 },
				{ -3924, 4096, -4096, -4096, -81920, -81920, -4096 },
				{ 8192 },
				{ 20384, 24576, -16384, -16384, 24576, 24576, 24576, -16384, -16384, 24576 } };

		rightShoulderPositions = new int[5][];
		rightShoulderPositions[0] = new int[] { 0 };
		rightShoulderPositions[1] =
			new int[] { 0, 6144000, 6553600, 8192000, 8396800, 10240000, 10444800 };
		rightShoulderPositions[2] =
			new int[] { 0, 6451200, 6471680, 6758400, 6819840, 7905280, 7987200 };
		rightShoulderPositions[3] = new int[] { 0 };
		rightShoulderPositions[4] =
			new int[] { 0, 6144000, 6553600, 8192000, 8396800, 10240000 };
		rightShoulderHeights =
			new int[][] { { 4096 }, { 4096, 4096, -8192, -8192, -16384, -16384, 4096 },
				{ -3924, 4096, -4096, -4096, -81920, -81920, -4096 },
				{ 8192 }, { -81920, -81920, 19384, 19384, -16384, -81920 } };
	}

}
