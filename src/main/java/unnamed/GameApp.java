/*
 * Runs the MIDlet's game as a state machine on one thread. run() loops at about a 33 ms frame
 * interval. When nextState differs from state it switches through setState; otherwise it calls the
 * abstract update hook for the current state with a clamped time step. Key events arrive from the
 * shared GameCanvas through keyDown and keyUp into input, and painting comes back through
 * paintAll, which draws a loading bar while progress is non-negative. Hide and show events keep
 * the game clock from running backwards, and small helpers store one string per record store and
 * blend packed colours.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import racing.RaceMidlet;

public abstract class GameApp extends MIDlet
    implements Runnable
{

    /**
     * Binds to the shared GameCanvas instance first, because screen size, the current Displayable
     * and the loading bar geometry all come from it; initLayout(0) then shows a progress of 15 at
     * once.
     */
    public GameApp()
    {
        gameThread = null;
        paused = false;
        suspended = false;
        clearColor = 0xff727171;
        backBuffer = null;
        needsFullRepaint = false;
        loaded = false;
        offscreenGraphics = null;
        offscreenImage = null;
        pausedAt = 0L;
        pausedTime = 0L;
        canvas = GameCanvas.instance;
        canvas.setApp(this);
        display = canvas;
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Display.getDisplay(this).setCurrent(display);
        input = new KeyState();
        initLayout(0);
    }

    /**
     * A resume after pauseApp only clears the flag, so the running loop carries on; any other call
     * starts a fresh game through startGame.
     */
    public void startApp()
    {
        if(paused)
            paused = false;
        else
            startGame();
    }

    /**
     * Both flags are set; fire clears suspended in keyDown, while only startApp clears paused.
     */
    public void pauseApp()
    {
        suspended = true;
        paused = true;
    }

    /**
     * State 10 makes run() leave its loop at the top of the next frame. nextState is set to 10 as
     * well, so a frame already under way cannot switch to another state. The 100 ms sleep gives
     * the thread time to notice.
     */
    public void destroyApp(boolean flag)
    {
        nextState = 10;
        state = 10;
        try
        {
            Thread.sleep(100L);
        }
        catch(Exception exception) { }
    }

    /**
     * Stores the image that clearScreen draws instead of the flat colour, and marks the next clear
     * as full.
     */
    public void paintBackground(Graphics g, Image buffer)
    {
        backBuffer = buffer;
        needsFullRepaint = true;
        clearScreen(g);
    }

    /**
     * Failures, such as a store that does not exist, are ignored so callers can delete
     * unconditionally.
     */
    public void deleteStore(String storeName)
    {
        System.gc();
        try
        {
            RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception exception) { }
    }

    /**
     * Keeps a single record per store by deleting the store first, so the value always sits in
     * record 1, which is what loadRecord reads. On failure it returns false, and the old value has
     * already been deleted.
     */
    public boolean saveRecord(String storeName, String value)
    {
        deleteStore(storeName);
        RecordStore store = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, true);
            byte data[] = value.getBytes();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
            return true;
        }
        catch(Exception exception)
        {
            // An open store could not be deleted by the next save.
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception exception2) { }
            return false;
        }
    }

    /**
     * Reads record 1 as a string in the platform default encoding; a missing store or record
     * yields defaultValue. The finally block closes the store on both paths, including the early
     * return.
     */
    public String loadRecord(String storeName, String defaultValue)
    {
        String value;
        RecordStore store = null;
        value = null;
        try
        {
            store = RecordStore.openRecordStore(storeName, false);
            value = new String(store.getRecord(1));
            return value;
        }
        catch(Exception exception)
        {
            value = defaultValue;
        }
        finally
        {
            try
            {
                if(store != null)
                    store.closeRecordStore();
            }
            catch(Exception exception2) { }
        }
        return value;
    }

    /**
     * Translation and clip are reset to the whole screen first, so offsets or clips left by
     * earlier drawing cannot shift or crop the clear. The needsFullRepaint request is consumed
     * here.
     */
    public void clearScreen(Graphics g)
    {
        boolean clear = needsFullRepaint && backBuffer == null;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, screenWidth, screenHeight);
        needsFullRepaint = false;
        g.setColor(clearColor);
        // Fills with clearColor when there is no background image, otherwise draws it at the
        // top-left.
        if(clear || backBuffer == null)
            g.fillRect(0, 0, screenWidth, screenHeight);
        else
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The thread is created only once, so a later call just resets the state machine and the
     * running loop picks it up.
     */
    public void startGame()
    {
        resetState();
        if(gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * state -1 matches no case, so the loop's next frame sees nextState 0 differ from it and calls
     * setState(0). Clearing loaded makes assets load again on the next entry to state 3.
     */
    public void resetState()
    {
        level = 0;
        loaded = false;
        roundsLeft = 0;
        nextState = 0;
        state = -1;
        System.gc();
    }

    public void endRound()
    {
        // Decrements roundsLeft first, so a value of 1 leads to state 2.
        if(--roundsLeft <= 0)
            nextState = 2;
        else
            nextState = 3;
    }

    /**
     * Picks the state that follows the current one, using the numbers run() maps to hooks: title 0
     * goes to loading 3, loading 3 goes to race 1, race 1 goes to ranking 4, game over 2 resets
     * the game, and ranking 4 goes either to game over or to the next level's loading. Any other
     * state is left unchanged.
     */
    public void updateState()
    {
        switch(state)
        {
        case 0:
            nextState = 3;
            break;

        case 1:
            nextState = 4;
            break;

        case 2:
            resetState();
            break;

        case 3:
            nextState = 1;
            break;

        case 4:
            // Example: with roundsLeft 2, ranking raises level and loads the next round; with 0 it
            // goes to game over.
            if(roundsLeft <= 0)
            {
                nextState = 2;
            } else
            {
                level++;
                nextState = 3;
            }
            break;
        }
    }

    /**
     * Clears the loading bar, flags a repaint and resets held keys so input from the previous
     * state does not carry over. Entering state 3 loads assets only once until resetState clears
     * loaded.
     */
    public void setState(int newState)
    {
        progress = -1;
        pendingRepaint = true;
        input.reset();
        switch(newState)
        {
        case 3:
            if(!loaded)
            {
                loadStep = 0;
                loadAssets();
                loaded = true;
            }
            break;
        }
        state = newState;
    }

    /**
     * Centres the bar vertically with a tenth of the width as margin on each side, and maps
     * baseOffset 0–100 onto 15–100. Example: a width of 240 gives barX 24 and barWidth 192, and
     * baseOffset 50 shows (50*85)/100+15 = 57.
     */
    public void initLayout(int baseOffset)
    {
        barY = screenHeight / 2;
        barX = screenWidth / 10;
        barWidth = screenWidth - barX * 2;
        showProgress((baseOffset * 85) / 100 + 15, false);
    }

    /**
     * Repaints synchronously so the bar appears while the caller is still busy, then blocks in 100
     * ms steps while paused. When notify is true, paintAll also draws the current state over the
     * bar.
     */
    public void showProgress(int value, boolean notify)
    {
        progress = value;
        renderDuringProgress = notify;
        display.repaint();
        display.serviceRepaints();
        do
        {
            if(!paused)
                break;
            sleepFor(100);
        } while(true);
    }

    public abstract void paintState(Graphics graphics);

    public abstract void initMidlet();

    public abstract void updateTitle(int i, KeyState keystate);

    public abstract void loadAssets();

    public abstract void updateLoading(int i, KeyState keystate);

    public abstract void updateRace(int i, KeyState keystate);

    public abstract void updateRanking(int i, KeyState keystate);

    public abstract void updateGameOver(int i, KeyState keystate);

    /**
     * Game clock: wall time plus the correction that onShow adds when the system clock reads
     * earlier than at hide.
     */
    private long now()
    {
        return System.currentTimeMillis() + pausedTime;
    }

    public void run()
    {
        if(!initialized)
        {
            initMidlet();
            initialized = true;
        }
        long sleepUntil = 0L;
        long lastFrameTime = 0L;
        long lastUpdateTime = now();
        KeyState frameInput = new KeyState();
        progress = -1;
        do
        {
            // destroyApp sets state 10, which ends this thread.
            if(state == 10)
                break;
            // Waits until 33 ms after the previous frame start. sleepFor clamps the wait to 15–200
            // ms, so an overrun frame still sleeps 15 ms.
            int delta = (int)(sleepUntil - now());
            sleepFor(delta);
            lastFrameTime = now();
            // frame interval of 33 ms
            sleepUntil = lastFrameTime + 33L;
            if(paused)
                lastFrameTime = now();
            if(nextState != state)
            {
                setState(nextState);
                // A transition frame runs no update, and the timers restart so the new state's
                // first step is not charged with the time setState spent loading.
                lastUpdateTime = lastFrameTime = now();
            } else
            {
                // Example: after a 1 s stall the update sees 200; on a very fast frame it sees 15.
                int updateDelta = (int)(now() - lastUpdateTime);
                if(updateDelta > 200)
                    updateDelta = 200;
                else
                if(updateDelta < 15)
                    updateDelta = 15;
                // Updates receive frameInput, refreshed from input once per frame, not input
                // itself.
                frameInput.copyFrom(input);
                try
                {
                    switch(state)
                    {
                    case 0:
                        updateTitle(updateDelta, frameInput);
                        break;

                    case 1:
                        updateRace(updateDelta, frameInput);
                        break;

                    case 2:
                        updateGameOver(updateDelta, frameInput);
                        break;

                    case 3:
                        updateLoading(updateDelta, frameInput);
                        break;

                    case 4:
                        updateRanking(updateDelta, frameInput);
                        break;
                    }
                }
                catch(Throwable exception) { }
            }
            // serviceRepaints blocks until paintAll has run, which keeps drawing in step with
            // updates.
            display.repaint();
            display.serviceRepaints();
            // While paused, lastUpdateTime stays where it was, so the first step after resuming is
            // capped at 200.
            if(!paused)
                lastUpdateTime = lastFrameTime;
        } while(true);
    }

    /**
     * Negative delays from an overrun frame become 15 ms, so the loop always yields.
     */
    private void sleepFor(int delay)
    {
        if(delay < 15)
            delay = 15;
        else
        if(delay > 200)
            delay = 200;
        try
        {
            Thread.sleep(delay);
        }
        catch(Exception exception) { }
    }

    /**
     * Records the game clock at hide so onShow can detect a clock that went backwards, then
     * pauses.
     */
    public void onHide()
    {
        pausedAt = now();
        System.gc();
        pauseApp();
    }

    /**
     * If the clock now reads earlier than at hide, the gap is added to pausedTime so now()
     * continues from pausedAt. Example: hide at 5000 and show at 4000 adds 1000. A pending pause
     * is lifted through startApp, and the next clear is full.
     */
    public void onShow()
    {
        long now = now();
        if(now < pausedAt)
            pausedTime += pausedAt - now;
        needsFullRepaint = true;
        if(paused)
            startApp();
    }

    /**
     * Without platform double buffering, all drawing goes to an offscreen image created once at
     * screen size.
     */
    public void paintAll(Graphics g)
    {
        Graphics target = g;
        if(!display.isDoubleBuffered())
        {
            if(offscreenImage == null)
            {
                offscreenImage = Image.createImage(screenWidth, screenHeight);
                offscreenGraphics = offscreenImage.getGraphics();
            }
            target = offscreenGraphics;
        }
        // The bar is a black frame 7 pixels high with a white fill 5 pixels high,
        // (barWidth-2)*progress/100 wide. Example: barWidth 192 and progress 50 fill 95 pixels.
        if(progress >= 0)
        {
            target.setColor(clearColor);
            target.fillRect(0, 0, screenWidth, screenHeight);
            target.setColor(0);
            target.fillRect(barX, barY - 1, barWidth, 7);
            target.setColor(0xffffffff);
            target.fillRect(barX + 1, barY, ((barWidth - 2) * progress) / 100, 5);
            if(RaceMidlet.fontWhite != null)
                RaceMidlet.fontWhite.drawText(target, "Loading...", screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
        }
        // The state itself is painted only when no loading bar is shown, or when showProgress
        // asked for it.
        if(progress < 0 || renderDuringProgress)
            try
            {
                paintState(target);
            }
            catch(Throwable exception) { }
        pendingRepaint = false;
    }

    /**
     * Codes -5, -6 and -7 are checked directly, and the game action is mapped as well, so one key
     * can set two flags. Opposite directions are exclusive: pressing one clears the other. Fire
     * also clears suspended.
     */
    public void keyDown(int keyCode)
    {
        int gameAction = -1;
        switch(keyCode)
        {
        case -5:
            input.fire = true;
            suspended = false;
            break;

        case -6:
            input.softLeft = true;
            break;

        case -7:
            input.softRight = true;
            break;
        }
        if(gameAction < 0)
            gameAction = display.getGameAction(keyCode);
        switch(gameAction)
        {
        case Canvas.LEFT:
            input.left = true;
            input.right = false;
            break;

        case Canvas.RIGHT:
            input.right = true;
            input.left = false;
            break;

        case Canvas.DOWN:
            input.down = true;
            input.up = false;
            break;

        case Canvas.UP:
            input.up = true;
            input.down = false;
            break;

        case Canvas.FIRE:
            input.fire = true;
            suspended = false;
            break;
        }
    }

    /**
     * Releasing a direction clears only that flag, so an opposite key that was overridden by a
     * later press stays cleared even if it is still held.
     */
    public void keyUp(int keyCode)
    {
        int gameAction = -1;
        switch(keyCode)
        {
        case -5:
            input.fire = false;
            break;

        case -6:
            input.softLeft = false;
            break;

        case -7:
            input.softRight = false;
            break;
        }
        if(gameAction < 0)
            gameAction = display.getGameAction(keyCode);
        switch(gameAction)
        {
        case Canvas.LEFT:
            input.left = false;
            break;

        case Canvas.RIGHT:
            input.right = false;
            break;

        case Canvas.DOWN:
            input.down = false;
            break;

        case Canvas.UP:
            input.up = false;
            break;

        case Canvas.FIRE:
            input.fire = false;
            break;
        }
    }

    /**
     * Keeps empty fields: "a,,b," with ',' gives "a", "", "b" and "".
     */
    public static String[] split(String source, char delimiter)
    {
        Vector result = new Vector();
        int start = 0;
        int end;
        while((end = source.indexOf(delimiter, start)) >= 0) 
        {
            result.addElement(source.substring(start, end));
            start = end + 1;
        }
        result.addElement(source.substring(start, source.length()));
        String split[] = new String[result.size()];
        for(int i = 0; i < split.length; i++)
            split[i] = (String)result.elementAt(i);

        return split;
    }

    /**
     * Mixes each RGB channel as (c*(255-ratio)+c2*ratio)/255 and drops alpha. Example: 0xFF0000
     * and 0x0000FF at ratio 128 give 0x7F0080.
     */
    public static int blendRgb(int c, int c2, int ratio)
    {
        if(ratio > 255)
            ratio = 255;
        int factor = 255 - ratio;
        int r = (((c >> 16 & 0xff) * factor + (c2 >> 16 & 0xff) * ratio) / 255) << 16;
        int g = (((c >> 8 & 0xff) * factor + (c2 >> 8 & 0xff) * ratio) / 255) << 8;
        int b = ((c & 0xff) * factor + (c2 & 0xff) * ratio) / 255;
        return r | g | b;
    }

    /**
     * The same mix covers all four channels with ratio clamped to 0–255; alpha is masked to 8 bits
     * before mixing, so a negative input colour cannot carry sign bits into the result.
     */
    public static int blendArgb(int c, int c2, int ratio)
    {
        if(ratio > 255)
            ratio = 255;
        else
        if(ratio < 0)
            ratio = 0;
        int factor = 255 - ratio;
        int a = (((c >> 24 & 0xff) * factor + (c2 >> 24 & 0xff) * ratio) / 255) << 24;
        int r = (((c >> 16 & 0xff) * factor + (c2 >> 16 & 0xff) * ratio) / 255) << 16;
        int g = (((c >> 8 & 0xff) * factor + (c2 >> 8 & 0xff) * ratio) / 255) << 8;
        int b = ((c & 0xff) * factor + (c2 & 0xff) * ratio) / 255;
        return a | r | g | b;
    }

    public static int startTime = (int)System.currentTimeMillis();
    public Thread gameThread;
    public boolean paused;
    public boolean suspended;
    public int screenWidth;
    public int screenHeight;
    public KeyState input;
    public boolean initialized;
    public boolean loaded;
    /**
     * Current state number; run() dispatches on it, and 10 stops the loop.
     */
    public int state;
    /**
     * Requested state, applied by run() through setState on the next frame.
     */
    public int nextState;
    public boolean needsFullRepaint;
    public Image backBuffer;
    public int clearColor;
    public int level;
    /**
     * Rounds remaining; endRound and ranking choose between another round and game over from it.
     */
    public int roundsLeft;
    public int loadStep;
    /**
     * Loading bar percentage, or -1 when no bar is drawn.
     */
    public int progress;
    public boolean renderDuringProgress;
    public static GameCanvas canvas;
    public Canvas display;
    public boolean pendingRepaint;
    public int barY;
    public int barX;
    public int barWidth;
    public long pausedAt;
    /**
     * Accumulated correction that now() adds to wall time.
     */
    public long pausedTime;
    public Image offscreenImage;
    public Graphics offscreenGraphics;

}
