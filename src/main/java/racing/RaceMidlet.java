/*
 * Runs a racing game as a set of numbered states: paintState picks the painting for the current
 * state, and each update method handles input for one state. The title state (0) shows the menus,
 * the track selector and a spinning car preview. Loading (3) prepares the chosen track, racing (1)
 * runs the race behind a pause menu, and ranking (4) takes a three-letter name, then asks whether
 * to retry. Best times, split times and names are kept in flat per-track arrays and saved as one
 * '|'-separated record with a backup record. The static engine, fonts, sound player and track
 * frames are created in initMidlet and are used by every later state.
 */
package racing;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.FixedMath;
import unnamed.GameApp;
import unnamed.GameCanvas;
import unnamed.JpegDecoder;
import unnamed.KeyState;
import unnamed.LookupTables;
import unnamed.Mesh3D;
import unnamed.NumberFont;
import unnamed.OptionMenu;
import unnamed.RaceScreen;
import unnamed.SoundPlayer;
import unnamed.TextStyle;

public class RaceMidlet extends GameApp {
    public RaceScreen raceScreen;
    public OptionMenu mainMenu;
    public OptionMenu bestTimesMenu;
    public OptionMenu instructionsMenu;
    public OptionMenu rankingMenu;
    public OptionMenu aboutMenu;
    public OptionMenu pauseMenu;
    public OptionMenu retryMenu;
    /**
     * Set once the track selector has been started for the current "Start Race" choice. Every
     * setMenu call clears it, so choosing "Start Race" again starts a fresh selector.
     */
    public boolean raceStarted;
    public OptionMenu currentMenu;
    public int elapsedTime;
    public int idleTime;
    /**
     * Accumulated pitch angle of the preview car. It grows each frame by speed times frame delta.
     */
    public int rotation;
    public Image titleImage;
    /**
     * Loading sub-step. startLoading sets 1, the next update moves it to 2, and the update after
     * that loads the level and sets 0. The loading screen is therefore painted before the level
     * load starts.
     */
    public int phase;
    /**
     * 125 entries, for 5 tracks by 5 splits by 5 places, indexed as (track * 5 + split) * 5 +
     * place and kept in ascending order per block.
     */
    public int[] splitTimes;
    /**
     * 25 entries, 5 places per track at track * 5 + place, ascending, so place 0 is the best time.
     */
    public int[] rankTimes;
    public String[] rankNames;
    public static final String[] defaultNames = { "ZED", "ZED", "ZED", "ZED", "ZED" };
    public static final int[] defaultTimes = { 118000, 120000, 135000, 113000, 170000 };
    /**
     * 80 by 50 ARGB 4444 buffer for the textured car preview. It is allocated in startTitle and
     * dropped in startLoading.
     */
    public short[] pixelBuffer;
    public static RaceMidlet instance;
    public static JpegDecoder loader;
    public static Mesh3D engine;
    public static TextStyle fontWhite;
    public static TextStyle fontBold;
    public static TextStyle fontBlack;
    public static Image fontImage;
    public static NumberFont themeDay;
    public static NumberFont themeNight;
    public static NumberFont themeDusk;
    public static SoundPlayer soundPlayer;
    public static String[] trackNames;
    public static Image[] trackFrames;
    /**
     * Highest track index the player may pick. Track i is selectable and drawn without the lock
     * slice only while i <= unlockedTracks.
     */
    public static int unlockedTracks;
    /**
     * Value that engine.cameraDistance eases toward in drawCarPreview.
     */
    public int cameraTarget;
    public int speed;
    public JpegDecoder titleLoader;
    /**
     * softLeft state from the previous update, so that only a new press acts.
     */
    public boolean prevPressed;
    public boolean firstFrame;
    public int frameDelta;
    public Graphics lastGraphics;
    public DirectGraphics directGraphics;
    /**
     * Set by "Restart" in the pause menu. startRanking and updateRanking check it to skip the
     * ranking screens.
     */
    public boolean restartRequested;
    /**
     * 1-based place from the last insertTime call. A value of 6 means the time did not reach the
     * top five.
     */
    public int rank;
    public int insertIndex;
    public static final String[] ordinalSuffixes = { "st.", "nd.", "rd.", "th." };
    /**
     * Name being entered. It is never reset, so the last name entered is the starting point for
     * the next entry.
     */
    public final char nameChars[] = { 'A', 'A', 'A' };
    public int cursor;
    /**
     * True while a direction key is down, so each press moves the letter or cursor by one step.
     * startRanking sets it so that a key still held from the race is ignored.
     */
    public boolean keyHeld;
    public boolean finished;
    public Image trackImage;
    /**
     * X boundaries of the slices in trackImage: slice i spans offsets[i] to offsets[i+1]. With {
     * 0, 76, 84, 92 }, slice 0 is 76 wide and slices 1 and 2 are 8 wide.
     */
    public int[] trackOffsets;
    /**
     * Track under the cursor. targetTrack is the track shown once the slide ends (-1 before the
     * first slide ends). chosenTrack is the confirmed track, or -1.
     */
    public int selectedTrack;
    public int targetTrack;
    public int chosenTrack;
    public int trackWidth;
    public int moveTimer;
    /**
     * Switches only if no menu is shown, the shown menu already has a chosen entry, or the request
     * goes to the main menu from another menu. For example, a second pause request while the pause
     * menu is open with nothing chosen leaves it as it is.
     */
    private void setMenu(OptionMenu desiredMenu) {
        if (currentMenu == null || currentMenu.getChosenIndex() >= 0 ||
                (desiredMenu == mainMenu && currentMenu != desiredMenu)) {
            desiredMenu.reset();
            currentMenu = desiredMenu;
        }
        // This is cleared on every call so that choosing "Start Race" again re-runs
        // startTrackSelect() and restarts the selector.
        raceStarted = false;
    }
    private void updateMenu(int delta, KeyState input) {
        if (currentMenu != null)
            currentMenu.update(delta, input);
    }
    /**
     * During a race the game pauses itself by opening the pause menu and returns without calling
     * the base pauseApp. In other states it delegates.
     */
    public void pauseApp() {
        if (soundPlayer != null)
            soundPlayer.stopSound();
        if (state == 1) {
            setMenu(pauseMenu);
            paused = true;
            return;
        }
        super.pauseApp();
    }
    /**
     * Paints the current state, running its entry step first when the state has just changed.
     */
    public void paintState(Graphics g) {
        switch (state) {
            case 0:
                if (pendingRepaint)
                    startTitle(g);
                drawTitle(g);
                return;
            case 1:
                if (pendingRepaint)
                    startRace(g, level);
                drawRace(g);
                return;
            // State 2 paints only on its entry frame. After that it draws nothing.
            case 2:
                if (pendingRepaint) {
                    drawGameOver(g);
                    return;
                }
                break;
            case 3:
                if (pendingRepaint)
                    startLoading(g, level);
                drawLoading(g);
                return;
            case 4:
                if (pendingRepaint)
                    startRanking(g, level);
                drawNameEntry(g);
                return;
            default:
                break;
        }
    }
    private void drawMenu(Graphics g, DirectGraphics v) {
        if (currentMenu != null)
            currentMenu.render(g, v);
    }
    /**
     * Draws the rotating car.
     */
    private void drawCarPreview(Graphics g, boolean chosen) {
        elapsedTime += frameDelta;
        // Fixed steps of 20 make the easing rate the same at any frame rate. Once a track is
        // chosen, stepping stops and elapsedTime keeps growing to drive the slide.
        while (elapsedTime > 20 && !chosen) {
            elapsedTime -= 20;
            int diff = engine.cameraDistance - cameraTarget;
            // Keeps 15/16 of the gap each step. Starting from -184320 with a target of -12288, the
            // gap of 172032 shrinks to 161280.
            engine.cameraDistance = cameraTarget + (15 * diff >> 4);
            // Speed eases toward 28672 the same way, keeping 31/32 of the gap each step. From the
            // 286720 set in startTrackSelect() it takes many steps to settle.
            speed = 28672 + ((speed - 28672) * 31 >> 5);
        }
        engine.resetRotation();
        // With speed 28672 and a delta of 50, rotation grows by 28672 * 50 >> 12 = 350 in a frame.
        engine.rotatePitch(rotation += (speed * frameDelta >> 12));
        engine.rotateYaw(1000);
        // Slides by screenWidth * elapsedTime / 700, capped at the full width. On a 176-wide
        // screen, 350 gives 88. The same 700 is the delay drawTitle waits before it leaves the
        // title state.
        int offsetX = Math.min(screenWidth, chosen ? screenWidth * elapsedTime / 700 : 0);
        int offsetY = 0;
        g.translate(offsetX, offsetY - 26);
        if (engine.model.texU != null) {
            // 4095 is 0x0FFF, which has zero alpha in the 4444 format, so only the rendered car
            // covers what is already on screen.
            for (int i = pixelBuffer.length - 1; i >= 0; --i)
                pixelBuffer[i] = 4095;
            engine.projectAndRenderTextured(pixelBuffer, 80, 50, raceScreen.spriteSheet);
            DirectGraphics v = DirectUtils.getDirectGraphics(g);
            // Centred horizontally, 5 pixels above the bottom edge, and raised a further 26 by the
            // translate above.
            v.drawPixels(pixelBuffer, true, 0, 80, (screenWidth - 80) / 2, screenHeight - 50 - 5, 80, 50, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else
            engine.render(g);
        g.translate(-offsetX, -(offsetY - 26));
    }
    /**
     * Reads the main record "ts". If it is missing, reads the backup "tsb", passing the current
     * tables' text along, and writes the result to "ts". If the main record exists, the backup is
     * deleted.
     */
    private void loadScores() {
        String scores = loadRecord("ts", null);
        if (scores == null) {
            scores = serializeScores();
            scores = loadRecord("tsb", scores);
            saveRecord("ts", scores);
        } else
            deleteStore("tsb");
        // Fields are read in the order serializeScores writes them. On a parse error or a short
        // record the exception is swallowed, so fields read before it keep their new values and
        // the rest keep the defaults set in initMidlet.
        try {
            String[] scoreTable = split(scores, '|');
            int index = 0;
            unlockedTracks = Integer.parseInt(scoreTable[index++]);
            for (int i = 0; i < splitTimes.length; ++i)
                splitTimes[i] = Integer.parseInt(scoreTable[index++]);
            for (int i = 0; i < rankTimes.length; ++i)
                rankTimes[i] = Integer.parseInt(scoreTable[index++]);
            for (int i = 0; i < rankNames.length; ++i)
                rankNames[i] = scoreTable[index++];
        } catch (Exception e) {
        }
    }
    private void saveScores() {
        String scores = serializeScores();
        // Up to three attempts on the main record, then the backup record.
        if (!saveRecord("ts", scores) && !saveRecord("ts", scores) && !saveRecord("ts", scores))
            saveRecord("tsb", scores);
    }
    /**
     * Writes "unlocked|" followed by the 125 split times, the 25 best times and the 25 names, each
     * ending with '|', for 176 fields in all.
     */
    private String serializeScores() {
        StringBuffer scores = new StringBuffer();
        scores.append(unlockedTracks);
        scores.append('|');
        for (int i = 0; i < splitTimes.length; ++i) {
            scores.append(splitTimes[i]);
            scores.append('|');
        }
        for (int i = 0; i < rankTimes.length; ++i) {
            scores.append(rankTimes[i]);
            scores.append('|');
        }
        for (int i = 0; i < rankNames.length; ++i) {
            scores.append(rankNames[i]);
            scores.append('|');
        }
        return scores.toString();
    }
    /**
     * Finds the first place whose time is greater than current, so a tie goes after the existing
     * entry. Lower places shift down and the fifth is dropped.
     */
    public int insertTime(int trackIndex, int current) {
        int j = trackIndex * 5;
        int i = 0;
        // Default track 0 holds 118000, 123000, 128000, 133000 and 138000. A current time of
        // 125000 stops at i = 2, moves places 2 and 3 down, drops 138000 and returns rank 3.
        while (i < 5 && current >= rankTimes[j + i])
            ++i;
        // When current is at least every stored time, i is 5: nothing changes, insertIndex keeps
        // its old value and rank becomes 6.
        if (i <= 4) {
            if (i < 4) {
                for (int k = 4; k > i; --k) {
                    rankTimes[j + k] = rankTimes[j + k - 1];
                    rankNames[j + k] = rankNames[j + k - 1];
                }
            }
            insertIndex = j + i;
            rankTimes[insertIndex] = current;
        }
        rank = i + 1;
        return rank;
    }
    /**
     * Same insertion as insertTime, on the 5-entry block of one split. It stores no names and does
     * not touch rank or insertIndex.
     */
    public int insertSplitTime(int trackIndex, int splitIndex, int current) {
        int j = (trackIndex * 5 + splitIndex) * 5;
        int i = 0;
        while (i < 5 && current >= splitTimes[j + i])
            ++i;
        if (i <= 4) {
            for (int k = 4; k > i; --k)
                splitTimes[j + k] = splitTimes[j + k - 1];
            splitTimes[j + i] = current;
        }
        return i + 1;
    }
    public static Image loadJpgImage(String name) {
        return new JpegDecoder().decodeImage(new StringBuffer("/i/").append(name).append(".j").toString());
    }
    /**
     * Needs GameCanvas.instance to be set before it is called.
     */
    public static Image loadPngImage(String name) {
        return GameCanvas.instance.loadImage(new StringBuffer("/i/").append(name).append(".p").toString());
    }
    /**
     * Builds the default score tables first, so that loadScores can overwrite them with saved
     * values.
     */
    public void initMidlet() {
        rankNames = new String[25];
        splitTimes = new int[125];
        rankTimes = new int[25];
        for (int i = 0; i < 5; ++i) {
            for (int k = 0; k < 5; ++k)
                rankNames[i * 5 + k] = defaultNames[k];
        }
        for (int i = 0; i < 5; ++i) {
            for (int k = 0; k < 5; ++k) {
                for (int j = 0; j < 5; ++j) {
                    // Place j of track i is the track's base time plus j * 5000.
                    rankTimes[i * 5 + j] = defaultTimes[i] + j * 5000;
                    // Split k scales the base by (k + 1) / 6 and spaces the places by (k + 1) *
                    // 700. For track 0, split 0, place 0 this gives 118000 / 6 = 19666, and place
                    // 1 is 20366.
                    splitTimes[(i * 5 + k) * 5 + j] = defaultTimes[i] * (k + 1) / 6 + j * (k + 1) * 700;
                }
            }
        }
        loader = new JpegDecoder();
        Image track = loadJpgImage("tr");
        // The sheet is cut into 96 by 96 tiles in row-major order, and tile i becomes the frame of
        // track i.
        int cols = track.getWidth() / 96;
        int lines = track.getHeight() / 96;
        int numTrackFrames = cols * lines;
        trackFrames = new Image[numTrackFrames];
        for (int i = 0; i < numTrackFrames; ++i) {
            trackFrames[i] = Image.createImage(96, 96);
            Graphics g = trackFrames[i].getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 96, 96);
            // Shifting the whole sheet left and up places tile i at the frame's origin. The black
            // fill covers any part of the frame the tile does not reach.
            g.drawImage(track, -(i % cols) * 96, -(i / cols % lines) * 96, Graphics.TOP | Graphics.LEFT);
        }
        Image na = loadPngImage("na");
        instance = this;
        engine = new Mesh3D(new LookupTables(), 6144);
        soundPlayer = new SoundPlayer(new String[] { "/s/m.s" }, 1);
        trackNames = new String[] { "New Zealand", "Kenya", "England", "Finland", "Monte Carlo" };
        unlockedTracks = 0;
        fontWhite = new TextStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 0xffffffff, "AAAAAAAAAAAAAAA", screenWidth, screenHeight / 5);
        fontBold = new TextStyle(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, 0xffffffff, "AAAAAAAAAAAAAAA", screenWidth, screenHeight / 5);
        fontBlack = new TextStyle(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, 0xff000000, "AAAAAAAAAAAAAAA", screenWidth, screenHeight / 5);
        fontImage = loadPngImage("fnt");
        themeDay = new NumberFont(0);
        themeNight = new NumberFont(1);
        themeDusk = new NumberFont(2);
        raceScreen = new RaceScreen();
        titleImage = loadJpgImage("tit");
        initLayout(100);
        mainMenu = new OptionMenu();
        bestTimesMenu = new OptionMenu();
        instructionsMenu = new OptionMenu();
        rankingMenu = new OptionMenu();
        aboutMenu = new OptionMenu();
        pauseMenu = new OptionMenu();
        retryMenu = new OptionMenu();
        // Slice 0 is drawn over locked tracks, and slices 1 and 2 are drawn left and right of the
        // shown track in drawTrackSelect.
        setTrackImage(na, new int[] { 0, 76, 84, 92 });
        rankingMenu.dimColor = aboutMenu.dimColor =
                instructionsMenu.dimColor = rankingMenu.highlightColor;
        // The unlockedTracks = 0 set above stays only if the saved record cannot supply a value.
        loadScores();
        // Item labels are compared as strings in updateTitle, updateRace and updateRanking, so any
        // renamed item must be changed there too.
        mainMenu.setContent("  Main Menu  ", new String[] { "Start Race",
                "Best Times", "Instructions", "About", "Exit" });
        instructionsMenu.setContent("Instructions", new String[] {
                "Unlock new tracks by", "qualifying in the Top 3.", "Controls:",
                "2 - accelerate", "4,6 - steer", "8 - decelerate",
                "LSK/RSK - pause", "Or corresponding navikey", "directions." });
        bestTimesMenu.setContent("  Best Times  ", new String[] { "New Zealand",
                "Kenya", "England", "Finland", "Monte Carlo" });
        aboutMenu.setContent("  About  ", new String[] { "V1.5",
                "\u00A92003 ZED", "3D Engine licenced",
                "by Plutonium Software" });
        pauseMenu.setContent("  Paused  ", new String[] { "Continue",
                "Restart", "Main menu" });
        retryMenu.setContent("  Retry?  ", new String[] { "Yes", "No" });
    }
    /**
     * Clearing currentMenu shows the title with no menu until a key press or idle time opens the
     * main menu.
     */
    public void startTitle(Graphics g) {
        raceScreen.unloadLevel();
        elapsedTime = 0;
        idleTime = 0;
        currentMenu = null;
        firstFrame = true;
        pixelBuffer = new short[80 * 50];
    }
    public void drawTitle(Graphics g) {
        ensureDirectGraphics(g);
        // On the first frame the title background is painted and the music starts, unless the game
        // is resuming from suspension.
        if (firstFrame) {
            paintBackground(g, titleImage);
            if (!suspended && titleImage != null)
                soundPlayer.playSound("/s/m.s", 10);
            suspended = false;
            firstFrame = false;
        }
        clearScreen(g);
        drawMenu(g, directGraphics);
        // The track selector runs only while "Start Race" is the chosen entry of the main menu.
        if (currentMenu == mainMenu && "Start Race".equals(currentMenu.getChosenItem())) {
            int trackId = getSelectedTrack();
            if (trackId == -1) {
                drawTrackSelect(g, directGraphics);
            } else if (elapsedTime > 700) {
                drawTrackSelect(g, directGraphics);
                updateState();
            } else
                drawTrackSelect(g, directGraphics);
            drawCarPreview(g, trackId >= 0);
        }
    }
    public void updateTitle(int delta, KeyState input) {
        // startLoading frees titleImage, so returning to the title decodes it again into a
        // screen-sized image. The loop blocks, showing the progress bar every 100, until the
        // decoder reports 100.
        if (titleImage == null) {
            firstFrame = true;
            titleImage = Image.createImage(screenWidth, screenHeight);
            Graphics g = titleImage.getGraphics();
            titleLoader = new JpegDecoder("/i/tit.j", g);
            while (titleLoader.progress < 100) {
                barY = screenHeight / 2;
                barX = screenWidth / 10;
                barWidth = screenWidth - barX * 2;
                showProgress(titleLoader.progress, false);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
            }
            progress = -1;
        }
        frameDelta = delta;
        idleTime += delta;
        // From the ranking list, soft-left goes back to the best-times list. Setting currentMenu
        // to null first makes setMenu accept the switch even though nothing is chosen.
        if (input.softLeft && !prevPressed) {
            if (currentMenu == rankingMenu) {
                currentMenu = null;
                setMenu(bestTimesMenu);
            } else
                setMenu(mainMenu);
        } else if (currentMenu == null && (
                (idleTime >= 5000 || input.left || input.right || input.up || input.down || input.fire)))
            setMenu(mainMenu);
        prevPressed = input.softLeft;
        updateMenu(delta, input);
        if (currentMenu == mainMenu) {
            String chosenItem = currentMenu.getChosenItem();
            // The selector is set up once per choice, and it takes input only until a track is
            // confirmed and the slide has finished.
            if ("Start Race".equals(chosenItem)) {
                if (!raceStarted) {
                    startTrackSelect();
                    raceStarted = true;
                }
                if (getSelectedTrack() == -1)
                    updateTrackSelect(delta, input);
            } else if ("Instructions".equals(chosenItem)) {
                setMenu(instructionsMenu);
            } else if ("Exit".equals(chosenItem))
                notifyDestroyed();
            else if ("Best Times".equals(chosenItem))
                setMenu(bestTimesMenu);
            else if ("About".equals(chosenItem))
                setMenu(aboutMenu);
        }
        if (currentMenu == bestTimesMenu) {
            int chosenItem = currentMenu.getChosenIndex();
            if (chosenItem >= 0) {
                // Entry i of the best-times list reads places 5 * i to 5 * i + 4. For example,
                // "England" (index 2) shows rankTimes[10] to rankTimes[14].
                int i = 5 * chosenItem;
                String[] contents = new String[5];
                for (int j = 0; j < 5; ++j)
                    contents[j] = raceScreen.formatTime(rankTimes[i + j], null) + " - " + rankNames[i + j];
                rankingMenu.setContent(bestTimesMenu.items[chosenItem], contents);
                setMenu(rankingMenu);
            }
        }
        // Choosing any line of a detail menu returns to the menu it came from.
        if (currentMenu == rankingMenu && currentMenu.getChosenIndex() >= 0)
            setMenu(bestTimesMenu);
        if ((currentMenu == aboutMenu || currentMenu == instructionsMenu) &&
                currentMenu.getChosenIndex() >= 0)
            setMenu(mainMenu);
    }
    public void loadAssets() {
        soundPlayer.stopSound();
        clearColor = 0xff727171;
        roundsLeft = 1;
        // level carries the chosen track index into startLoading, which clamps it to 0..4.
        level = getSelectedTrack();
        finished = false;
    }
    /**
     * When finished is set, startLoading and drawLoading do nothing and updateLoading resets the
     * race screen and advances at once.
     */
    public void startLoading(Graphics g, int track) {
        if (finished)
            return;
        elapsedTime = 0;
        pixelBuffer = null;
        // Drops the title image and preview buffer before the level loads, and System.gc() asks
        // for their memory back.
        titleImage = null;
        paintBackground(g, null);
        System.gc();
        if (track < 0)
            track = 0;
        else if (track >= 5)
            track = 4;
        level = track;
        phase = 1;
    }
    private void drawLoading(Graphics g) {
        if (finished)
            return;
        Image image = trackFrames[level];
        int height = 0;
        if (image != null) {
            height = image.getHeight();
            barWidth = image.getWidth();
            g.drawImage(image, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        // The progress bar sits directly under the track image and uses the image's width.
        barY = (screenHeight + height) / 2;
        barX = (screenWidth - barWidth) / 2;
        // Place 0 holds the track's best time.
        int best = rankTimes[level * 5];
        if (best >= 0)
            fontWhite.drawText(g, "Best: " + raceScreen.formatTime(best, null), screenWidth / 2,
                               (screenHeight + height) / 2 + 9, Graphics.HCENTER | Graphics.TOP);
    }
    public void updateLoading(int delta, KeyState input) {
        if (finished) {
            raceScreen.reset();
            updateState();
        }
        elapsedTime += delta;
        // A minimum display time of 3000 applies only after the level has loaded in phase 2.
        if (phase == 1)
            phase = 2;
        else if (phase == 2) {
            raceScreen.selectLevel(level);
            phase = 0;
        } else if (elapsedTime > 3000)
            updateState();
    }
    public void startRace(Graphics g, int track) {
        // Restart sets this flag later. startRanking and updateRanking then skip the ranking and
        // name entry screens.
        restartRequested = false;
        idleTime = 0;
        currentMenu = null;
        paintBackground(g, null);
        // When the game resumes into a race, the race opens paused.
        if (suspended) {
            setMenu(pauseMenu);
            suspended = false;
        }
    }
    /**
     * Fetches DirectGraphics only when the Graphics object changes, and reuses the cached one
     * otherwise.
     */
    private void ensureDirectGraphics(Graphics g) {
        if (g != lastGraphics) {
            lastGraphics = g;
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
    }
    public void updateRace(int delta, KeyState input) {
        frameDelta = delta;
        // Pressing either soft key opens the pause menu. setMenu leaves it alone if it is already
        // open.
        if (input.softLeft || input.softRight)
            setMenu(pauseMenu);
        if (currentMenu == pauseMenu) {
            updateMenu(delta, input);
            String chosen = pauseMenu.getChosenItem();
            if (chosen != null) {
                if ("Main menu".equals(chosen))
                    resetState();
                else if ("Restart".equals(chosen)) {
                    restartRequested = true;
                    updateState();
                }
            }
        } else {
            idleTime += delta;
            raceScreen.update(delta, input);
        }
        // The race ends only while no menu is open, so a finished race waits behind the pause
        // menu.
        if (raceScreen.isFinished() && currentMenu == null)
            updateState();
    }
    public void drawRace(Graphics g) {
        ensureDirectGraphics(g);
        if (currentMenu == pauseMenu) {
            raceScreen.paint(g, directGraphics);
            drawMenu(g, directGraphics);
            // Once a pause item is chosen, the menu is cleared after painting. "Continue" has no
            // branch in updateRace and resumes racing this way.
            if (pauseMenu.getChosenItem() != null)
                currentMenu = null;
        } else
            raceScreen.paint(g, directGraphics);
    }
    /**
     * Paints the ranking texts once onto the cleared background. drawNameEntry later repaints only
     * the name strip, so these texts stay visible.
     */
    public void startRanking(Graphics g, int track) {
        finished = false;
        elapsedTime = 0;
        paintBackground(g, null);
        if (restartRequested) {
            finished = true;
            return;
        }
        // A top-3 place on track L unlocks track L + 1, up to index 4. For example, 2nd on track 0
        // with unlockedTracks 0 sets it to 1.
        if (rank <= 3 && (raceScreen.levelIndex + 1) > unlockedTracks &&
            (raceScreen.levelIndex + 1) < 5) {
            unlockedTracks = raceScreen.levelIndex + 1;
            fontWhite.drawText(g, "New Track Unlocked", screenWidth / 2, screenHeight - 10, Graphics.HCENTER | Graphics.BOTTOM);
        }
        fontWhite.drawText(g, "Ranking: " + rank + ordinalSuffixes[RaceScreen.ordinalSuffixIndex(rank)],
                           screenWidth / 2, 10, Graphics.HCENTER | Graphics.TOP);
        if (rank <= 5) {
            fontWhite.drawText(g, "Enter Your Name", screenWidth / 2, screenHeight / 2 - 2, Graphics.HCENTER | Graphics.BOTTOM);
            cursor = 0;
            keyHeld = true;
        }
    }
    public void updateRanking(int delta, KeyState input) {
        // After a restart this state is left straight away.
        if (restartRequested)
            updateState();
        elapsedTime += delta;
        if (!finished) {
            if (rank <= 5) {
                boolean pressed = input.up || input.down || input.right || input.left;
                // A letter or cursor change happens only on the first update of a press. Up moves
                // the letter back with wrap from A to Z, and down moves it forward with wrap from
                // Z to A.
                if (!keyHeld) {
                    if (input.up) {
                        if (--nameChars[cursor] < 'A')
                            nameChars[cursor] = 'Z';
                    } else if (input.down) {
                        if (++nameChars[cursor] > 'Z')
                            nameChars[cursor] = 'A';
                    } else if (input.left && cursor > 0) {
                        --cursor;
                    } else if (input.right && cursor < nameChars.length - 1) {
                        ++cursor;
                    }
                }
                keyHeld = pressed;
                // Fire stores the name in the slot insertTime filled and saves all tables at once.
                if (input.fire) {
                    finished = true;
                    rankNames[insertIndex] = new String(nameChars);
                    saveScores();
                }
            } else {
                // Without a top-five place there is no name to enter: fire, soft-left or 3000 of
                // elapsed time ends the screen.
                finished = input.fire || input.softLeft || elapsedTime > 3000;
            }
        }
        updateMenu(delta, input);
        // Once the screen is done the retry menu opens. "Yes" advances the state and "No" ends the
        // round.
        if (finished) {
            if (currentMenu == null)
                setMenu(retryMenu);
            else if (currentMenu == retryMenu && retryMenu.getChosenIndex() >= 0) {
                if ("Yes".equals(retryMenu.getChosenItem()))
                    updateState();
                else
                    endRound();
            }
        }
    }
    public void drawNameEntry(Graphics g) {
        if (!finished) {
            if (rank <= 5) {
                g.setColor(0xff000000);
                g.fillRect(0, screenHeight / 2, screenWidth,
                           fontBold.getHeight() + 4);
                // Draw the name characters; the one under the cursor pulses.
                int x = (screenWidth - fontBold.getCharWidth('M') * 3) / 2;
                g.setFont(fontBold.font);
                for (int i = 0; i < nameChars.length; ++i) {
                    // elapsedTime / 2 % 400 maps to an angle from 0 to pi, and |cos| * 255 >> 12
                    // gives a blend weight. The weight is 255 at elapsedTime 0, 0 at 400 and 255
                    // again at 800.
                    g.setColor(i == cursor ? GameApp.blendRgb(0xff303030, 0xffffff,
                        (255 * Math.abs(FixedMath.cosineRadians(
                            (elapsedTime / 2 % 400) * FixedMath.FP_PI / 400)) >> 12)) : 0xffffffff);
                    g.drawChar(nameChars[i], x, screenHeight / 2 + 2 + 2, Graphics.HCENTER | Graphics.TOP);
                    x += fontBold.getCharWidth('M');
                }
            }
        } else {
            clearScreen(g);
            drawMenu(g, directGraphics);
        }
    }
    public void drawGameOver(Graphics g) {
    }
    public void updateGameOver(int delta, KeyState input) {
        // Game over has no screen of its own and moves on at the first update.
        updateState();
    }
    public void setTrackImage(Image image, int[] offsets) {
        trackImage = image;
        trackOffsets = offsets;
        trackWidth = 0;
    }
    /**
     * targetTrack -1 makes drawTrackSelect play its opening animation. The camera and speed start
     * far from their eased values so the car preview swings in.
     */
    public void startTrackSelect() {
        selectedTrack = 0;
        moveTimer = 0;
        chosenTrack = -1;
        targetTrack = -1;
        trackWidth = trackFrames[0].getWidth();
        engine.offsetX = 0;
        engine.offsetY = 0;
        engine.cameraDistance = -184320;
        speed = 286720;
        cameraTarget = -12288;
    }
    /**
     * A confirmed track counts only after the slide onto it has finished.
     */
    public int getSelectedTrack() {
        if (chosenTrack >= 0 && selectedTrack == targetTrack)
            return chosenTrack;
        return -1;
    }
    public void updateTrackSelect(int delta, KeyState input) {
        moveTimer += delta;
        // Input is taken only while nothing is confirmed and no slide is running. Each move
        // restarts moveTimer and leaves targetTrack behind, so one press moves one track.
        if (chosenTrack < 0 && selectedTrack == targetTrack) {
            if ((input.up || input.left) && selectedTrack > 0) {
                moveTimer = 0;
                --selectedTrack;
                return;
            }
            if ((input.down || input.right) && selectedTrack < 4) {
                moveTimer = 0;
                ++selectedTrack;
                return;
            }
            // Only unlocked tracks can be confirmed.
            if (input.fire && selectedTrack < 5 && selectedTrack <= unlockedTracks) {
                moveTimer = 0;
                chosenTrack = selectedTrack;
            }
        }
    }
    public void drawTrackSelect(Graphics g, DirectGraphics v) {
        // The slide ends when angle reaches 368640, that is, when moveTimer reaches 701 (526 * 701
        // = 368726). targetTrack then catches up with selectedTrack.
        int angle = 526 * moveTimer;
        if (angle >= 368640)
            targetTrack = selectedTrack;
        int x = -targetTrack * screenWidth;
        // Slide from the shown track towards the selected one.
        if (targetTrack != selectedTrack)
            x += (targetTrack - selectedTrack) * screenWidth * FixedMath.sineDegrees(angle) >> 12;
        g.setColor(clearColor);
        if (targetTrack < 0) {
            // Before the first slide ends, bars grow from the top and bottom toward the middle.
            // With moveTimer 350 on a 208-high screen, each bar is (1 + 104) * 350 / 700 = 52
            // high.
            int barHeight = (1 + screenHeight / 2) * moveTimer / 700;
            g.fillRect(0, 0, screenWidth, barHeight);
            g.fillRect(0, screenHeight - barHeight, screenWidth, barHeight);
        } else {
            g.fillRect(0, 0, screenWidth, screenHeight);
            fontWhite.drawText(g, "Select Track", screenWidth / 2, 20, Graphics.HCENTER | Graphics.TOP);
        }
        // The side slices are drawn only when no slide is running, 2 pixels outside the track
        // frame, and only where a neighbouring track exists.
        if (selectedTrack == targetTrack) {
            if (selectedTrack > 0)
                drawSprite(1, g, v, (screenWidth - trackWidth - (trackOffsets[2] - trackOffsets[1])) / 2 - 2,
                           screenHeight / 2);
            if (selectedTrack < 4)
                drawSprite(2, g, v, (screenWidth + trackWidth + (trackOffsets[3] - trackOffsets[2])) / 2 + 2,
                           screenHeight / 2);
        }
        // Only the selected and target frames are drawn. x grows by one screen width per index, so
        // frame i sits i widths to the right of frame 0.
        for (int i = 0; i < 5; ++i) {
            if (i == selectedTrack || i == targetTrack) {
                g.drawImage(trackFrames[i], screenWidth / 2 + x, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                if (i > unlockedTracks)
                    drawSprite(0, g, v, screenWidth / 2 + x, screenHeight / 2);
            }
            x += screenWidth;
        }
    }
    /**
     * Draws one slice of the track image strip, centred on the given point.
     */
    private void drawSprite(int index, Graphics g, DirectGraphics v, int centerX, int centerY) {
        int left = trackOffsets[index];
        int width = trackOffsets[index + 1] - left;
        int height = trackImage.getHeight();
        int x = centerX - width / 2;
        int y = centerY - height / 2;
        g.setClip(x, y, width, height);
        v.drawImage(trackImage, x - left, y, Graphics.TOP | Graphics.LEFT, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
