/*
 * Drives the shared emulated MIDlet through Phone from the title screen into each menu and back.
 * After each key press and settle it checks which menu is open and the text that menu shows. Two
 * checks skip the screens: one steps an OptionMenu directly with its own KeyState, and one calls
 * the private score loader by reflection against missing and hand-built records in the "ts" store.
 */
package racing;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

import com.nokia.mid.sound.Sound;

import unnamed.GameApp;
import unnamed.KeyState;
import unnamed.OptionMenu;

/** Title, main menu, Instructions, About, Best Times and the scores they rest on. */
public class MenuTest
{
    RaceMidlet m;

    @Before
    public void title() throws Exception
    {
        m = Phone.start();
        // Phone.start hands every test the same midlet, so each test starts from a fresh title
        // rather than from whatever the previous test left.
        Phone.toTitle();
    }

    @Test
    public void titleTuneThenMainMenuAfterFiveSecondsOrAKey()
    {
        assertEquals(0, m.state);
        assertNotNull(m.titleImage);
        assertEquals(Sound.SOUND_PLAYING, RaceMidlet.soundPlayer.player.getState());
        // 24 frames of 200 ms plus the 66 ms of toTitle's two frames leave the menu closed; the
        // two frames after that bring it in.
        Phone.frames(24, 200);
        assertNull(m.currentMenu);
        Phone.frames(2, 200);
        assertSame(m.mainMenu, m.currentMenu);

        Phone.toTitle();
        // Any key, not only FIRE, skips the wait.
        Phone.press(Phone.LEFT);
        assertSame(m.mainMenu, m.currentMenu);
    }

    @Test
    public void instructionsAndAboutReturnToTheMainMenu()
    {
        Phone.pickMain(2);
        assertSame(m.instructionsMenu, m.currentMenu);
        assertEquals("Controls:", m.instructionsMenu.items[2]);
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertSame(m.mainMenu, m.currentMenu);

        Phone.toTitle();
        Phone.pickMain(3);
        assertSame(m.aboutMenu, m.currentMenu);
        // About closes on SOFT_LEFT at once, with no settle, unlike Instructions.
        Phone.press(Phone.SOFT_LEFT);
        assertSame(m.mainMenu, m.currentMenu);
    }

    @Test
    public void bestTimesShowsATracksFiveTimesAndNames()
    {
        Phone.pickMain(1);
        assertSame(m.bestTimesMenu, m.currentMenu);
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertSame(m.rankingMenu, m.currentMenu);
        assertEquals("New Zealand", m.rankingMenu.title);
        // The first track's defaults run from 118000 ms to 138000 ms, all under the name ZED.
        assertEquals("01:58.000 - ZED", m.rankingMenu.items[0]);
        assertEquals("02:18.000 - ZED", m.rankingMenu.items[4]);
        Phone.press(Phone.SOFT_LEFT);
        assertSame(m.bestTimesMenu, m.currentMenu);
    }

    @Test
    public void menuPicksOnlyAfterKeysAreReleasedAndTheExitSlide()
    {
        OptionMenu menu = new OptionMenu();
        menu.setContent("T", new String[] { "a", "b" });
        KeyState keys = new KeyState();
        keys.down = true;
        // The cursor stays on "a" while DOWN is held from the start; only a press after a released
        // frame moves it.
        menu.update(10, keys);
        assertEquals(0, menu.cursor);
        menu.update(10, keys);
        assertEquals(0, menu.cursor);
        keys.reset();
        menu.update(10, keys);
        keys.down = true;
        menu.update(10, keys);
        assertEquals(1, menu.cursor);
        keys.reset();
        menu.update(10, keys);
        keys.fire = true;
        menu.update(10, keys);
        assertEquals(-1, menu.getChosenIndex());
        // After FIRE the choice waits for the exit slide: 499 ms on it is still -1, and one more
        // ms reports "b".
        menu.update(499, keys);
        assertEquals(-1, menu.getChosenIndex());
        menu.update(1, keys);
        assertEquals("b", menu.getChosenItem());
    }

    @Test
    public void splitKeepsEmptyFields()
    {
        assertArrayEquals(new String[] { "a", "", "b" }, GameApp.split("a,,b", ','));
        assertArrayEquals(new String[] { "" }, GameApp.split("", ','));
        // Unlike String.split, a trailing empty field is kept, and an empty string gives one empty
        // field.
        assertArrayEquals(new String[] { "a", "" }, GameApp.split("a,", ','));
    }

    @Test
    public void scoresFromAMissingOrDamagedStore() throws Exception
    {
        Method load = RaceMidlet.class.getDeclaredMethod("loadScores");
        load.setAccessible(true);
        m.deleteStore("ts");
        m.deleteStore("tsb");
        m.rankTimes[0] = 99000;
        load.invoke(m);
        // With both stores gone, the loader writes a new record from the in-memory values: an
        // unlock count of 0 first, and the 99000 just set.
        assertTrue(m.loadRecord("ts", "").startsWith("0|"));
        assertTrue(m.loadRecord("ts", "").indexOf("|99000|") > 0);

        // The record holds the unlock count, then 125 split times, then rank times; "x" does not
        // parse, so 77000 is taken and rankTimes[1] comes out as 123000.
        StringBuffer damaged = new StringBuffer("2|");
        for (int i = 0; i < 125; i++)
            damaged.append(i).append('|');
        damaged.append("77000|x|");
        m.saveRecord("ts", damaged.toString());
        load.invoke(m);
        assertEquals(2, RaceMidlet.unlockedTracks);
        assertEquals(124, m.splitTimes[124]);
        assertEquals(77000, m.rankTimes[0]);
        assertEquals(123000, m.rankTimes[1]);

        // Puts back the static and the first time this test changed and drops the record, because
        // later tests share this midlet.
        RaceMidlet.unlockedTracks = 0;
        m.rankTimes[0] = 118000;
        m.deleteStore("ts");
    }
}
