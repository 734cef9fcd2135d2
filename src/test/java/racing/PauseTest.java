/*
 * Starts a race with the car in first gear and moving, then opens the Paused menu. The menu opens
 * either by a soft key or by the platform pausing the MIDlet or hiding the canvas. The tests check
 * that race time and position stand still while the menu is open and that Continue, Restart and
 * Main menu each lead where they should. They also check that a finish reached just before pausing
 * is acted on only after Continue.
 */
package racing;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletAccess;

import com.nokia.mid.sound.Sound;

import unnamed.GameCanvas;
import unnamed.RaceScreen;

/** The Paused menu during a race: soft keys, the phone taking the game away, and its items. */
public class PauseTest
{
    RaceMidlet m;
    RaceScreen race;

    @Before
    public void racing() throws Exception
    {
        m = Phone.start();
        Phone.toTitle();
        Phone.startRace();
        race = m.raceScreen;
        Phone.press(Phone.UP);
        // UP shifts into first gear, and a second of frames gets the car moving, so a frozen
        // position can be told from an advancing one.
        Phone.frames(10, 100);
    }

    @Test
    public void softKeyFreezesTheRaceAndContinueGoesOn()
    {
        Phone.press(Phone.SOFT_RIGHT);
        assertSame(m.pauseMenu, m.currentMenu);
        int time = race.raceTime, z = race.car.posZ;
        Phone.frames(20, 100);
        assertEquals(time, race.raceTime);
        assertEquals(z, race.car.posZ);
        Phone.pick(0);
        assertNull(m.currentMenu);
        Phone.frames(5, 100);
        assertTrue(race.raceTime > time);
        assertTrue(race.car.posZ > z);
    }

    @Test
    public void finishReachedDuringThePauseCountsOnceTheMenuCloses()
    {
        // Placing the car at the last segment start reaches the finish; one frame puts the race
        // into state 2.
        race.car.posZ = race.track.segmentStarts[race.track.segmentStarts.length - 1];
        Phone.frame(100);
        assertEquals(2, race.state);
        Phone.press(Phone.SOFT_LEFT);
        // With the menu open, 40 frames leave the game in the race state instead of going on to
        // ranking.
        Phone.frames(40, 100);
        assertEquals(1, m.state);
        Phone.pick(0);
        Phone.frames(35, 100);
        assertEquals(4, m.state);
    }

    @Test
    public void restartRacesAgainWithoutRanking()
    {
        int z = race.car.posZ;
        Phone.press(Phone.SOFT_LEFT);
        Phone.pick(1);
        // Restart passes through other game states; the loop waits until both the current and the
        // next state are back at the race.
        for (int i = 0; i < 20 && (m.state != 1 || m.nextState != 1); i++)
            Phone.frame(100);
        assertEquals(1, m.state);
        assertEquals(0, race.state);
        // The car starts again behind where it was, at the countdown (race state 0), on the first
        // track.
        assertTrue(race.car.posZ < z);
        assertEquals(0, race.levelIndex);
    }

    @Test
    public void mainMenuGoesBackToTheTitle()
    {
        Phone.press(Phone.SOFT_LEFT);
        Phone.pick(2);
        Phone.frames(3, 100);
        assertEquals(0, m.state);
    }

    @Test
    public void phoneTakingTheGameAwayKeepsTheRacePaused() throws Exception
    {
        MIDletAccess access = MIDletBridge.getMIDletAccess(m);
        // A sound is started first so that pauseApp stopping it can be seen.
        RaceMidlet.soundPlayer.playSound("/s/m.s", 1);
        access.pauseApp();
        assertEquals(Sound.SOUND_STOPPED, RaceMidlet.soundPlayer.player.getState());
        assertSame(m.pauseMenu, m.currentMenu);
        access.startApp();
        Phone.frames(5, 100);
        assertEquals(1, m.state);
        assertSame(m.pauseMenu, m.currentMenu);
        Phone.pick(0);

        // Hiding and showing the canvas must act as pauseApp and startApp do: the menu stays open
        // through the frames that follow.
        GameCanvas.instance.hideNotify();
        assertSame(m.pauseMenu, m.currentMenu);
        GameCanvas.instance.showNotify();
        Phone.frames(5, 100);
        assertEquals(1, m.state);
        assertSame(m.pauseMenu, m.currentMenu);

        // Outside a race the title stays, and its tune is not started again.
        Phone.toTitle();
        access.pauseApp();
        access.startApp();
        Phone.frames(5, 100);
        assertEquals(0, m.state);
        assertEquals(Sound.SOUND_STOPPED, RaceMidlet.soundPlayer.player.getState());
    }
}
