package racing;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import unnamed.GameCanvas;
import unnamed.KeyState;

/**
 * Test helper: runs RaceMidlet in MicroEmulator headless, then stops its game thread so that
 * tests step the game as GameApp.run does, with explicit time steps instead of sleeps.
 */
public final class Phone
{
    public static final int FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    public static RaceMidlet midlet;
    public static Image screen;
    private static final KeyState frameInput = new KeyState();

    public static synchronized RaceMidlet start() throws Exception
    {
        if (midlet != null)
            return midlet;
        Thread host = new Thread(new Runnable() {
            public void run()
            {
                Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "racing.RaceMidlet" });
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 120000;
        RaceMidlet m;
        // Up once the title image is decoded by the first intro update.
        while ((m = RaceMidlet.instance) == null || m.state != 0 || m.titleImage == null || m.progress != -1)
        {
            if (System.currentTimeMillis() > end)
                throw new IllegalStateException("the MIDlet did not start");
            Thread.sleep(50);
        }
        m.nextState = 10;
        m.state = 10;
        m.gameThread.join(10000);
        midlet = m;
        screen = Image.createImage(m.screenWidth, m.screenHeight);
        toTitle();
        return m;
    }

    /** Back to a fresh title screen, as the game does after "Main menu" or Retry? No. */
    public static void toTitle()
    {
        midlet.paused = midlet.suspended = false;
        midlet.input.reset();
        midlet.resetState();
        frame(33);
        frame(33);
    }

    /** One pass of GameApp.run's loop with an update step of delta ms, then a paint. */
    public static void frame(int delta)
    {
        RaceMidlet m = midlet;
        if (m.nextState != m.state)
            m.setState(m.nextState);
        else
        {
            frameInput.copyFrom(m.input);
            switch (m.state)
            {
            case 0: m.updateTitle(delta, frameInput); break;
            case 1: m.updateRace(delta, frameInput); break;
            case 2: m.updateGameOver(delta, frameInput); break;
            case 3: m.updateLoading(delta, frameInput); break;
            case 4: m.updateRanking(delta, frameInput); break;
            }
        }
        Graphics g = screen.getGraphics();
        m.paintAll(g);
    }

    public static void frames(int count, int delta)
    {
        for (int i = 0; i < count; i++)
            frame(delta);
    }

    /** A key pressed for one frame and released, through the game's canvas. */
    public static void press(int keyCode)
    {
        GameCanvas.instance.keyPressed(keyCode);
        frame(33);
        GameCanvas.instance.keyReleased(keyCode);
        frame(33);
    }

    /** From the title: brings in the main menu and picks its item at index. */
    public static void pickMain(int index)
    {
        press(FIRE);
        pick(index);
    }

    /** Picks the open menu's item at index and lets the menu close. */
    public static void pick(int index)
    {
        for (int i = 0; i < index; i++)
            press(DOWN);
        press(FIRE);
        settle();
    }

    /** From the title: Start Race, the first track, the loading screen and the countdown. */
    public static void startRace()
    {
        pickMain(0);
        press(FIRE);
        while (midlet.state != 1 || midlet.raceScreen.state != 1)
            frame(100);
    }

    /** Steps the game until the current menu reports a choice (its exit slide has run). */
    public static void settle()
    {
        frames(30, 50);
    }
}
