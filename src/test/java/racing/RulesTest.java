/*
 * Checks the game's rules one unit at a time, calling the midlet, race screen, car, curves,
 * renderer, JPEG decoder and fixed-point maths directly instead of stepping frames. Expected
 * values come from the default tables and from hand arithmetic in FixedMath's format, where 4096
 * is 1.0. Tests that use the shared midlet change its tables in place.
 */
package racing;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Test;

import unnamed.Car;
import unnamed.CubicCurve;
import unnamed.FixedMath;
import unnamed.JpegDecoder;
import unnamed.KeyState;
import unnamed.LinearCurve;
import unnamed.LookupTables;
import unnamed.Mesh3D;
import unnamed.RaceScreen;
import unnamed.Rasterizer;
import unnamed.RectShape;

/** The rules the race rests on: rankings, unlocking, time formats, gears, zones, rendering, curves, JPEG, maths. */
public class RulesTest
{
    @Test
    public void timesRankInOrderWithTiesAfterAndSlowOnesDropped() throws Exception
    {
        RaceMidlet m = Phone.start();
        // Track 1 holds 120000, 125000, 130000, 135000, 140000.
        m.rankNames[7] = "BOB";
        // A tie goes after the equal time: 125000 lands at index 7, in third place, pushing BOB's
        // 130000 down and dropping 140000.
        assertEquals(3, m.insertTime(1, 125000));
        assertEquals(125000, m.rankTimes[7]);
        assertEquals(130000, m.rankTimes[8]);
        assertEquals("BOB", m.rankNames[8]);
        assertEquals(135000, m.rankTimes[9]);
        assertEquals(7, m.insertIndex);
        // A time slower than all five returns 6 and is not stored, and insertIndex stays as it
        // was.
        assertEquals(6, m.insertTime(1, 999999));
        assertEquals(7, m.insertIndex);
        // The list is now 120000, 125000, 125000, 130000, 135000; 134999 beats only the last,
        // takes fifth place and drops 135000.
        assertEquals(5, m.insertTime(1, 134999));
        assertEquals(134999, m.rankTimes[9]);

        // Track 0, split 1 holds 39333 upwards, 1400 apart.
        int j = 5;
        // The time equals the first split, so it goes second and the first value is copied down to
        // j + 1.
        assertEquals(2, m.insertSplitTime(0, 1, m.splitTimes[j]));
        assertEquals(m.splitTimes[j], m.splitTimes[j + 1]);
        assertEquals(1, m.insertSplitTime(0, 1, 100));
        assertEquals(100, m.splitTimes[j]);
        assertEquals(6, m.insertSplitTime(0, 1, 999999));
    }

    @Test
    public void aTopThreePlaceUnlocksTheNextTrackUpToTheLast() throws Exception
    {
        RaceMidlet m = Phone.start();
        javax.microedition.lcdui.Graphics g = Phone.screen.getGraphics();
        RaceMidlet.unlockedTracks = 0;
        m.raceScreen.levelIndex = 0;
        m.rank = 4;
        // Fourth place unlocks nothing, and third place unlocks track 1. First place on the last
        // track, index 4, leaves the count at 4.
        m.startRanking(g, 0);
        assertEquals(0, RaceMidlet.unlockedTracks);
        m.rank = 3;
        m.startRanking(g, 0);
        assertEquals(1, RaceMidlet.unlockedTracks);
        RaceMidlet.unlockedTracks = 4;
        m.raceScreen.levelIndex = 4;
        m.rank = 1;
        m.startRanking(g, 0);
        assertEquals(4, RaceMidlet.unlockedTracks);
        // Resets the shared static and the race level this test changed.
        RaceMidlet.unlockedTracks = 0;
        m.raceScreen.levelIndex = -1;
    }

    @Test
    public void timesAreFormattedAndRanksGetTheirSuffix() throws Exception
    {
        RaceScreen screen = Phone.start().raceScreen;
        assertEquals("01:58.000", screen.formatTime(118000, null));
        // With no separators given, a negative time is shown by its magnitude.
        assertEquals("00:05.007", screen.formatTime(-5007, null));
        // With separators, the result uses the given characters, and the first one depends on the
        // sign: ':' for -83456 ms, ';' for 12 ms. 83456 ms is 1 min 23.456 s.
        assertEquals(":01<23=456", screen.formatTime(-83456, RaceScreen.timeSeparators));
        assertEquals(";00<00=012", screen.formatTime(12, RaceScreen.timeSeparators));
        int[] counts = { 1, 2, 3, 4, 11, 12, 13, 20, 21, 22, 0 };
        int[] forms = { 0, 1, 2, 3, 3, 3, 3, 3, 0, 1, 3 };
        // The forms follow the English ordinal rule: 1 and 21 take form 0, 2 and 22 form 1, 3 form
        // 2, and 4, 11 to 13, 20 and 0 form 3.
        for (int i = 0; i < counts.length; i++)
            assertEquals("count " + counts[i], forms[i], RaceScreen.ordinalSuffixIndex(counts[i]));
    }

    @Test
    public void gearsShiftOncePerPressOrEvery400msHeldAndZonesFollowTheRoad() throws Exception
    {
        RaceScreen race = Phone.start().raceScreen;
        race.selectLevel(0);
        Car car = race.car;
        car.onGround = true;
        KeyState keys = new KeyState();
        keys.up = true;
        // A fresh UP shifts at once; in first gear the throttle is a fifth of 172032.
        car.update(10, keys);
        assertEquals(1, car.gear);
        assertEquals(172032 / 5, car.throttle);
        car.update(300, keys);
        assertEquals(1, car.gear);
        // With UP held, 10 + 300 ms is under 400 ms and keeps gear 1; another 150 ms reaches 460
        // ms and shifts to 2.
        car.update(150, keys);
        assertEquals(2, car.gear);
        keys.reset();
        keys.down = true;
        car.update(10, keys);
        assertEquals(1, car.gear);
        // A held DOWN shifts once on the press and not again 10 ms later.
        car.update(10, keys);
        assertEquals(1, car.gear);
        keys.reset();
        car.update(10, keys);
        keys.down = true;
        // After a released frame DOWN shifts again, down to gear 0, where the throttle is 0.
        car.update(10, keys);
        car.update(10, keys);
        assertEquals(0, car.gear);
        assertEquals(0, car.throttle);

        car.posZ = 0;
        car.posX = car.track.lateralCurve.evaluate(0);
        // Zones run 0 to 4 from left to right: the position the lateral curve gives at z = 0 is 2,
        // the edges are 1 and 3, and the limits are 0 and 4.
        assertEquals(2, car.updateZone());
        car.posX = car.leftEdge;
        assertEquals(1, car.updateZone());
        car.posX = car.leftLimit;
        assertEquals(0, car.updateZone());
        car.posX = car.rightEdge;
        assertEquals(3, car.updateZone());
        car.posX = car.rightLimit;
        assertEquals(4, car.updateZone());
    }

    @Test
    public void rendererTakesASwappedMeshALightAlongZAndWholeCellTracks() throws Exception
    {
        RaceScreen race = Phone.start().raceScreen;
        // A mesh set after a draw gets per-face arrays of its own size.
        Mesh3D mesh = new Mesh3D(new RectShape(40, 40), 256);
        mesh.renderToImage();
        mesh.setMesh(new LookupTables());
        assertNotNull(mesh.renderToImage());
        assertEquals(mesh.faceCount + 1, mesh.faceVisible.length);
        // Light along +z: no diffuse term, the ambient one alone.
        assertEquals(0xFF0C0C0C, Rasterizer.computeLighting(0xFFFFFF, 0x202020, 0, 0, 4096, 0, 0, 4096, 0xFFFFFF, 0x606060));
        // A length of whole 32768 cells takes one layer entry a cell.
        race.selectLevel(0);
        race.track.buildLayers(65536);
        // 65536 is two whole cells of 32768, hence two entries.
        assertEquals(2, race.track.layers[0].values.length);
    }

    @Test
    public void curvesInterpolateAndClampAtTheirEnds()
    {
        LinearCurve line = new LinearCurve(new int[] { 0, 65536 }, new int[] { 0, 8192 });
        // Below the first point and above the last, the curve clamps to the end values.
        assertEquals(0, line.evaluate(-5000));
        assertEquals(4096, line.evaluate(32768));
        assertEquals(2048, line.evaluate(16384));
        assertEquals(8192, line.evaluate(1000000));
        // The slope 8192 over 65536 is 1/8, which is 512 in the 4096 = 1.0 format; past the end
        // the slope is 0.
        assertEquals(512, line.derivative(16384));
        assertEquals(0, line.derivative(1000000));
        // Control points from one cell on still reach the last one.
        LinearCurve late = new LinearCurve(new int[] { 32768, 98304 }, new int[] { 0, 8192 });
        // Halfway from 32768 to 98304 gives half of 8192.
        assertEquals(4096, late.evaluate(65536));
        assertEquals(8192, late.evaluate(98304));

        CubicCurve flat = new CubicCurve(new int[] { 0, 98304 }, new int[] { 4096, 4096 });
        // Equal control values give a constant within 4, inside and outside the range, with a zero
        // slope.
        assertEquals(4096, flat.evaluate(-100000), 4);
        assertEquals(4096, flat.evaluate(50000), 4);
        assertEquals(4096, flat.evaluate(10000000), 4);
        assertEquals(0, flat.derivative(50000), 4);
        CubicCurve ramp = new CubicCurve(new int[] { 0, 131072 }, new int[] { 0, 131072 });
        assertTrue(ramp.evaluate(65536) > ramp.evaluate(32768));
        // The ramp rises one for one, so its slope mid-range is near 4096, within 64.
        assertEquals(4096, ramp.derivative(65536), 64);
    }

    /**
     * The timeout fails the test instead of hanging if decoding does not end.
     */
    @Test(timeout = 60000)
    public void jpegDecodesColoursAndAMissingOrTruncatedResourceGivesNull() throws Exception
    {
        // Four blocks 16 pixels wide: gray, blue, red, and gray with red over its top two rows.
        BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.GRAY);
        g.fillRect(0, 0, 16, 16);
        g.fillRect(48, 0, 16, 16);
        g.setColor(Color.BLUE);
        g.fillRect(16, 0, 16, 16);
        // Red, and red on the top two rows only, which make the first chroma row of the block.
        g.setColor(Color.RED);
        g.fillRect(32, 0, 16, 16);
        g.fillRect(48, 0, 16, 2);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);

        JpegDecoder decoder = new JpegDecoder();
        assertTrue(decoder.decodeStream(new ByteArrayInputStream(jpeg.toByteArray()), "test"));
        assertEquals(64, decoder.width);
        short[] pixels = new short[64 * 16];
        assertTrue(decoder.decodeInto(null, pixels, 0, 0, 64, 16));
        // Pixels are 16-bit, with one 4-bit field per channel and alpha highest. The expected
        // values are 0xf888 for gray, 0xf00f for blue and 0xff00 for red, each checked at row 8 of
        // its block.
        assertNibbles(0xf888, pixels[8 * 64 + 4], 0xffff);
        assertNibbles(0xf00f, pixels[8 * 64 + 28], 0xffff);
        assertNibbles(0xff00, pixels[8 * 64 + 44], 0xffff);
        // Row 1 of the last block is red and row 8 is gray, so the red of the top rows must stay
        // out of row 8.
        assertNibbles(0xff00, pixels[64 + 56], 0xffff);
        assertNibbles(0xf888, pixels[8 * 64 + 56], 0xffff);
        // A resource that does not exist gives null, and a stream of the SOI marker 0xFF 0xD8 with
        // nothing after it fails to decode.
        assertNull(new JpegDecoder().decodeToPixels("/i/missing.j", 0, 0, 8, 8));
        assertFalse(new JpegDecoder().decodeStream(new ByteArrayInputStream(new byte[] { -1, -40 }), "SOI alone"));
    }

    /**
     * Compares each 4-bit field that mask selects, allowing an error of 1.
     */
    private static void assertNibbles(int expected, short actual, int mask)
    {
        for (int shift = 0; shift < 16; shift += 4)
            if ((mask >> shift & 15) != 0)
                assertEquals(expected >> shift & 15, actual >> shift & 15, 1);
    }

    @Test
    public void fixedPointMathsAndItsErrors()
    {
        // In the 4096 = 1.0 format these checks are 2 × 1.5 = 3, -0.5 × 1.5 = -0.75, 1 / 0.5 = 2,
        // 1 / -2 = -0.5 and √4 = 2.
        assertEquals(12288, FixedMath.multiply(8192, 6144));
        assertEquals(-3072, FixedMath.multiply(-2048, 6144));
        assertEquals(8192, FixedMath.divide(4096, 2048));
        assertEquals(-2048, FixedMath.divide(4096, -8192));
        assertEquals(8192, FixedMath.sqrt(16384), 1);
        assertEquals(0, FixedMath.arcSine(0));
        // The arcsine of 1 and of -1 reaches plus and minus half pi, within 2.
        assertEquals(FixedMath.FP_HALF_PI, FixedMath.arcSine(4096), 2);
        assertEquals(-FixedMath.FP_HALF_PI, FixedMath.arcSine(-4096), 2);
        // About 13.86, where e^x in fixed point is near 2^32: past the int range.
        assertEquals(Integer.MAX_VALUE, FixedMath.exponential(56784));
        // Exponential saturates at Integer.MAX_VALUE or 0 instead of throwing.
        assertEquals(0, FixedMath.exponential(-56784));
        // Division by zero, a negative root, a sine above 1 and an overflowing product all throw
        // ArithmeticException instead.
        assertArithmeticError(new Runnable() { public void run() { FixedMath.divide(4096, 0); } });
        assertArithmeticError(new Runnable() { public void run() { FixedMath.sqrt(-1); } });
        assertArithmeticError(new Runnable() { public void run() { FixedMath.arcSine(4097); } });
        assertArithmeticError(new Runnable() { public void run() { FixedMath.multiply(Integer.MAX_VALUE, Integer.MAX_VALUE); } });
    }

    private static void assertArithmeticError(Runnable call)
    {
        try
        {
            call.run();
            // The fail here throws an AssertionError, which the catch below does not take, so a
            // call that returns normally fails the test.
            fail("no ArithmeticException");
        }
        catch (ArithmeticException expected)
        {
        }
    }
}
