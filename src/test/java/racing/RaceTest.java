/*
 * Plays whole races through Phone's key presses and frames. A run picks a track on the selection
 * screen, waits through loading and the countdown, drives to the finish and enters a name. Each
 * test starts from the title with no extra tracks unlocked, because the midlet and unlockedTracks
 * are shared between tests. Best times and split times are preset so that an ordinary run is sure
 * to rank first.
 */
package racing;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

import unnamed.Car;
import unnamed.RaceScreen;

/** Track selection, loading, driving, split times, finish, name entry and Retry?. */
public class RaceTest
{
    RaceMidlet m;

    @Before
    public void title() throws Exception
    {
        m = Phone.start();
        RaceMidlet.unlockedTracks = 0;
        Phone.toTitle();
    }

    /** Shifts up to fifth gear and drives on until the race screen is left. */
    void driveToFinish()
    {
        for (int i = 0; i < 5; i++)
            Phone.press(Phone.UP);
        // Allows up to 10000 frames of 100 ms, about 1000 s of game time, before checking that
        // ranking (state 4) was reached.
        for (int i = 0; i < 10000 && m.state == 1; i++)
            Phone.frame(100);
        assertEquals(4, m.state);
    }

    @Test
    public void trackSelectionStartsOnlyAnUnlockedTrack()
    {
        Phone.pickMain(0);
        Phone.frames(16, 50);
        assertEquals(0, m.selectedTrack);
        assertEquals(0, m.targetTrack);
        // The rotating car preview was rendered through the textured path.
        boolean drawn = false;
        for (int i = 0; i < m.pixelBuffer.length; i++)
            drawn |= m.pixelBuffer[i] != 4095;
        // Any buffer entry other than 4095 counts as drawn.
        assertTrue(drawn);
        // The preview undoes its own translation.
        Graphics g = Phone.screen.getGraphics();
        m.paintAll(g);
        assertEquals(0, g.getTranslateY());

        Phone.press(Phone.RIGHT);
        Phone.frames(16, 50);
        assertEquals(1, m.targetTrack);
        // With unlockedTracks at 0, track 1 is locked: FIRE leaves no chosen track and the game on
        // the title state.
        Phone.press(Phone.FIRE);
        Phone.frames(16, 50);
        assertEquals(-1, m.chosenTrack);
        assertEquals(0, m.state);

        Phone.press(Phone.LEFT);
        Phone.frames(16, 50);
        Phone.press(Phone.FIRE);
        Phone.frames(20, 50);
        assertEquals(3, m.state);
        assertEquals(0, m.level);
    }

    @Test
    public void loadingThenCountdownThenDriving()
    {
        Phone.pickMain(0);
        Phone.press(Phone.FIRE);
        // Waits for the loading state before counting frames, so the counts below start from it.
        while (m.state != 3)
            Phone.frame(100);
        Phone.frames(5, 100);
        RaceScreen race = m.raceScreen;
        assertEquals(0, race.levelIndex);
        assertNotNull(race.track.tileImage);
        assertNotNull(race.track.sprites[3][9]);
        Phone.frames(30, 100);
        assertEquals(1, m.state);
        // Race state 0 is the countdown; 30 more frames of 100 ms end it.
        assertEquals(0, race.state);
        Phone.frames(30, 100);
        assertEquals(1, race.state);

        Car car = race.car;
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(2, car.gear);
        int z = car.posZ;
        Phone.frames(20, 100);
        assertTrue(car.velocity > 0);
        assertTrue(car.posZ > z);
        // Twenty 100 ms frames make exactly 2000 ms, so this strict check also needs time counted
        // in other frames.
        assertTrue(race.raceTime > 2000);
        Phone.press(Phone.DOWN);
        assertEquals(1, car.gear);
        int heading = car.heading;
        Phone.frames(1, 100);
        m.input.left = true;
        Phone.frames(3, 100);
        m.input.left = false;
        assertTrue(car.heading < heading);
    }

    @Test
    public void splitRankedThenFinishRankedNamedAndSaved()
    {
        for (int i = 0; i < 5; i++)
        {
            // These values lie far above any real run, so this run's times go in first.
            m.splitTimes[i] = 900000 + i;
            m.rankTimes[i] = 900000 + i;
        }
        Phone.startRace();
        driveToFinish();
        // The first split was ranked first among track 0's, at checkpoint 1.
        assertTrue(m.splitTimes[0] < 900000);
        // Inserting at the front shifted the old first entry, 900000, to index 1.
        assertEquals(900000, m.splitTimes[1]);
        assertEquals(1, m.rank);
        assertTrue(m.rankTimes[0] < 900000);
        // A first place unlocks the next track, which makes the count 1.
        assertEquals(1, RaceMidlet.unlockedTracks);

        Phone.frame(50);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        // DOWN moves the letter from A to B, UP takes it back to A, and UP again wraps it to Z.
        assertEquals('Z', m.nameChars[0]);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        // RIGHT moves to the second letter and DOWN makes it B; the third letter keeps A, and FIRE
        // confirms.
        Phone.press(Phone.FIRE);
        assertEquals("ZBA", m.rankNames[0]);
        // The saved record begins with the unlock count, 1, and holds the new name.
        assertTrue(m.loadRecord("ts", "").startsWith("1|"));
        assertTrue(m.loadRecord("ts", "").indexOf("|ZBA|") > 0);

        // Retry? Yes races the same track again, from the countdown.
        Phone.settle();
        assertSame(m.retryMenu, m.currentMenu);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 50 && m.state != 1; i++)
            Phone.frame(100);
        assertEquals(1, m.state);
        assertEquals(0, m.raceScreen.state);
        assertEquals(0, m.raceScreen.levelIndex);

        // Retry? No ends at the title.
        Phone.frames(31, 100);
        driveToFinish();
        Phone.frame(50);
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertSame(m.retryMenu, m.currentMenu);
        // DOWN moves the Retry? cursor from Yes to No.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 50 && m.state != 0; i++)
            Phone.frame(100);
        assertEquals(0, m.state);
    }
}
