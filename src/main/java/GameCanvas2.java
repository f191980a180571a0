/*
 * Runs the game's one loop thread and passes updates, painting and key events to whichever of five
 * screen objects `currentScreen` selects. Screen 0 builds the title screen, -1 tears everything
 * down, and 1 to 5 pick a screen. Each frame `run` updates the current screen; when that update
 * returns false it sets `switchPending`, and `switchScreen` then disposes the old screen and
 * builds the one given to `setRequestedScreen`. Key and show/hide callbacks share the input flags
 * (`keyHeld`, `heldKey`, `selectRequested`, `backRequested`, `hidden`, `paused`) with the loop.
 * Once `destroyed` is set, the loop exits and the MIDlet is notified.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas2 extends FullCanvas implements Runnable {
    /**
     * Counts painted frames, stopping at 3; `keyPressed` and `keyReleased` ignore every key until
     * three frames have been drawn.
     */
    public static byte warmupCount = 0;
    private MIDlet midlet;
    public MenuScreen titleScreen = null;
    public MenuScreen2 mainMenu = null;
    public GameCanvas mapScreen = null;
    public GameScreen2 puzzleScreen = null;
    public GameScreen creditsScreen = null;
    public MusicPlayer musicPlayer = null;

    /**
     * 0 makes the loop build the title screen and move to 1 on its first frame; -1 makes the loop
     * call `release`; 1 to 5 pick the screen that is updated, painted and given keys.
     */
    private int currentScreen = 0;
    /**
     * -2 means no screen has been requested; `switchScreen` acts only on a request that differs
     * from `currentScreen`.
     */
    private int pendingScreen = -2;
    /**
     * Set by the loop when the current screen's update returns false; a requested screen is
     * entered only after this.
     */
    private boolean switchPending = false;
    private boolean paused = false;
    /**
     * True while `switchScreen` swaps screens; key handlers and `hideNotify` skip the screen
     * objects meanwhile. It stays true if the new screen is -1.
     */
    private boolean switching = false;
    private boolean needsRepaint = false;
    private boolean visible = true;
    private boolean destroyed = false;
    /**
     * Set by `hideNotify`; while set, the loading text is painted instead of a screen, and only
     * releasing key code 53 clears it.
     */
    private boolean hidden = false;
    private boolean noSaveData = false;
    private boolean soundOn = false;
    private boolean cheatEnabled = false;
    /**
     * While true, `keyPressed` collects digit keys into `codeBuffer` instead of starting a new
     * code.
     */
    private boolean enteringCode = false;
    private String codeBuffer = "";
    private byte languageIndex = 0;
    private boolean keyHeld = false;
    /**
     * Reset to 9999 each time the input state is cleared, together with `keyHeld`, so a release
     * from before the reset is not matched.
     */
    public int heldKey = 0;
    public boolean selectRequested = false;
    public boolean backRequested = false;
    private boolean inputBlocked = false;
    private Thread thread = null;
    private boolean running = true;
    private boolean firstFrame = true;
    private long frameDelay = 0L;
    /**
     * Index 0 holds the start time of the current frame and index 1 holds how long the last
     * frame's work took; `run` uses index 1 to shorten the next sleep.
     */
    private long[] frameTimes = new long[]{0L, 0L, 0L};
    private static Image cheatBanner;
    private boolean painting = false;
    /**
     * `drawBackground` reads only row 0.
     */
    public static int[][] backgroundColors;

    static {
        backgroundColors = new int[][] {{143, 216, 246}, {185, 229, 241}};
    }

    /**
     * Reads the saved state first so the saved language (byte 1) is in place before anything
     * draws, and starts the loop thread last, after every field it reads is set.
     */
    public GameCanvas2(MIDlet midlet) {
        this.midlet = midlet;
        byte[] saved;
        // A missing save leaves language 0 and records that no save data exists.
        if ((saved = SaveData.loadState()) == null) {
            noSaveData = true;
        } else {
            languageIndex = saved[1];
        }

        // Images 19 and 45 must be retained before `loadImages`, which creates only retained
        // images; the font on the next lines needs image 45 loaded.
        ImageManager.retain(19);
        ImageManager.retain(45);
        ImageManager.loadImages();
        BitmapFont.setImageWithGap(ImageManager.images[45], true, 3);
        BitmapFont.setAlignment(3, 3);
        // The cheat banner is a blank screen-wide strip one text line tall; drawCheatBox frames it.
        cheatBanner = Image.createImage(176, BitmapFont.getGlyphHeight() + 8);
        LevelProgress.setWorld((byte)1);
        LevelProgress.setStage((byte)1);
        thread = new Thread(this);
        thread.start();
    }

    /**
     * Called by the loop when `currentScreen` is -1. Setting `destroyed` ends the outer loop in
     * `run`, which then notifies the MIDlet; clearing `running` ends the inner loop first.
     */
    private void release() {
        running = false;
        destroyed = true;
        if (musicPlayer != null) {
            musicPlayer.stop();
            musicPlayer = null;
        }

        titleScreen = null;
        mainMenu = null;
        mapScreen = null;
        puzzleScreen = null;
        creditsScreen = null;
        ImageManager.unloadAll();
    }

    public final void setLanguage(int index) {
        languageIndex = (byte)index;
    }

    public final void setRequestedScreen(int screen) {
        pendingScreen = screen;
    }

    public final void setNoSaveData(boolean save) {
        noSaveData = save;
    }

    /**
     * The overlay is suppressed along with the canvas. On pausing, pending input is cleared so
     * that a key held across the pause does not act on resume.
     */
    public final void setPaused(boolean paused) {
        HudOverlay.setSuppressed(paused);
        this.paused = paused;
        if (this.paused) {
            keyHeld = false;
            selectRequested = false;
            backRequested = false;
            heldKey = 9999;
        }
    }

    /**
     * Disposes the current screen before building the next one, with a garbage collection in
     * between, so the old screen's images can be freed before the new screen allocates its own.
     */
    private void switchScreen() {
        if (switchPending && pendingScreen != -2 && currentScreen != pendingScreen) {
            visible = false;
            switching = true;
            keyHeld = false;
            selectRequested = false;
            backRequested = false;
            heldKey = 9999;
            // Each case frees that screen's resources and drops its reference; screen 0 or -1 has
            // nothing to free.
            switch (currentScreen) {
                case 1: titleScreen.dispose(); titleScreen = null; break;
                case 2: mainMenu.destroy(); mainMenu = null; break;
                // Leaving screen 3 calls GameCanvas.releaseImages and drops the screen reference.
                case 3: GameCanvas.releaseImages(); mapScreen = null; break;
                case 4: GameScreen2.releaseMenuImages(); puzzleScreen = null; break;
                case 5: GameScreen.unloadResources(); creditsScreen = null;
            }

            System.gc();
            // The request is cleared here, so a later request is needed before another switch.
            currentScreen = pendingScreen;
            pendingScreen = -2;
            switchPending = false;
            switch (currentScreen) {
                case 1: titleScreen = new MenuScreen(this); break;
                case 2: mainMenu = new MenuScreen2(this, false); break;
                // Screen 3 is not built here, so mapScreen stays null unless something else
                // assigns it before the next update or paint.
                case 3: break;
                case 4: puzzleScreen = new GameScreen2(this); break;
                case 5: creditsScreen = new GameScreen(this);
            }

            // A switch to -1 leaves `visible` false and `switching` true, so nothing is painted
            // and no key reaches a screen before the loop calls `release` on its next frame.
            if (currentScreen != -1) {
                visible = true;
                switching = false;
            }

            repaintIfVisible();
        }
    }

    /**
     * Screens pick this up through `consumeSelect`; if the loop has been stopped, the request also
     * restarts it.
     */
    public final void requestSelect() {
        selectRequested = true;
        if (!running) {
            resumeThread();
        }
    }

    public final void requestBack() {
        backRequested = true;
        if (!running) {
            resumeThread();
        }
    }

    public final void setInputBlocked(boolean blocked) {
        inputBlocked = blocked;
    }

    public final byte getLanguage() {
        return languageIndex;
    }

    public final boolean isRunning() {
        return running;
    }

    public final boolean hasNoSaveData() {
        return noSaveData;
    }

    public final boolean isSoundOn() {
        return soundOn;
    }

    public final void requestRepaint() {
        needsRepaint = true;
    }

    /**
     * Reads and clears the repaint flag in one call, so only one caller sees each request.
     */
    public final boolean consumeRepaint() {
        if (!needsRepaint) {
            return false;
        } else {
            needsRepaint = false;
            return true;
        }
    }

    public final boolean isCheatEnabled() {
        return cheatEnabled;
    }

    public final boolean isHidden() {
        return hidden;
    }

    public final boolean consumeSelect() {
        if (selectRequested) {
            selectRequested = false;
            return true;
        } else {
            return false;
        }
    }

    public final boolean consumeBack() {
        if (backRequested) {
            backRequested = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * `serviceRepaints` waits until the paint has run, so the caller continues only after the
     * frame is drawn.
     */
    public final void repaintIfVisible() {
        if (visible && !paused) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Fills a 176-pixel-wide scene with fixed bands: rows 0 to 103 use colour row 0, rows 104 to
     * 259 use a mid blue, rows 104 to 111 are overdrawn darker, and rows 156 to 207 are overdrawn
     * lighter.
     */
    public static void drawBackground(Graphics g) {
        g.setColor(backgroundColors[0][0], backgroundColors[0][1], backgroundColors[0][2]);
        g.fillRect(0, 0, 176, 104);
        g.setColor(48, 144, 198);
        g.fillRect(0, 104, 176, 156);
        g.setColor(32, 127, 182);
        g.fillRect(0, 104, 176, 8);
        g.setColor(32, 161, 207);
        g.fillRect(0, 156, 176, 52);
    }

    /**
     * The cheat box is drawn after the screen so it sits on top.
     */
    public final void paint(Graphics g) {
        if (visible && !paused) {
            painting = true;
            drawScreen(g);
            drawCheatBox(g);
            painting = false;
        }
    }

    /**
     * Also counts frames for `warmupCount`. The flag check below clears a pending repaint request
     * once a screen has been drawn.
     */
    private void drawScreen(Graphics g) {
        if (!paused) {
            painting = true;
            if (warmupCount < 3) {
                ++warmupCount;
            }

            if (hidden) {
                drawLoadingScreen(g);
            } else {
                switch (currentScreen) {
                    case 1: titleScreen.render(g); break;
                    case 2: mainMenu.paint(g); break;
                    case 3: mapScreen.paint(g); break;
                    case 4: puzzleScreen.paint(g); break;
                    case 5: creditsScreen.render(g);
                }
                if (needsRepaint) {
                    needsRepaint = false;
                }
            }

            painting = false;
        }
    }

    /**
     * Draws three lines of text centred at x 88 and stacked one glyph height apart around y 104.
     * With a glyph height of 10, their y positions are 89, 99 and 109. The font's previous
     * second-row setting is restored afterwards.
     */
    private void drawLoadingScreen(Graphics g) {
        ImageManager.resetClip(g);
        g.setColor(116, 181, 253);
        g.fillRect(0, 0, 176, 208);
        BitmapFont.setAlignment(3, 3);
        BitmapFont.drawText(g, Texts.strings[languageIndex][33], 88, 56);
        boolean wasSecondRow = BitmapFont.setSecondRow(true);
        BitmapFont.drawText(g, Texts.strings[languageIndex][4] , 88, 104 - BitmapFont.getGlyphHeight() - BitmapFont.getGlyphHeight() / 2);
        BitmapFont.drawText(g, Texts.strings[languageIndex][5] , 88, 104 - BitmapFont.getGlyphHeight() / 2);
        BitmapFont.drawText(g, Texts.strings[languageIndex][6] , 88, 104 + BitmapFont.getGlyphHeight() - BitmapFont.getGlyphHeight() / 2);
        BitmapFont.setSecondRow(wasSecondRow);
    }

    /**
     * Frames the banner area at the screen centre. On a 176 by 208 screen with glyph height 10,
     * the banner is 18 pixels tall, the white frame starts at x 2, y 97 and is 172 by 14, and the
     * black frame starts one pixel inside it.
     */
    private void drawCheatBox(Graphics g) {
        if (cheatEnabled && cheatBanner != null) {
            g.setColor(255, 255, 255);
            g.drawRect(getWidth() / 2 - cheatBanner.getWidth() / 2 + 2, getHeight() / 2 - cheatBanner.getHeight() / 2 + 2, 172, BitmapFont.getGlyphHeight() + 4);
            g.setColor(0, 0, 0);
            g.drawRect(getWidth() / 2 - cheatBanner.getWidth() / 2 + 3, getHeight() / 2 - cheatBanner.getHeight() / 2 + 3, 170, BitmapFont.getGlyphHeight() + 2);
            // Switches the text alignment only for the label, then restores 3,3, which the rest of
            // the drawing code expects.
            BitmapFont.setAlignment(1, 3);
            BitmapFont.drawText(g, "CHEAT ENABLE", getWidth() / 2 - cheatBanner.getWidth() / 2 + 88, getHeight() / 2 - cheatBanner.getHeight() / 2 + 4);
            BitmapFont.setAlignment(3, 3);
        }
    }

    /**
     * The inner loop runs one frame per pass while `running` is true; when it is false, the outer
     * loop only repaints until it is resumed or destroyed.
     */
    public final void run() {
        while (!destroyed) {
            while(running) {
                if (firstFrame) {
                    firstFrame = false;
                } else {
                    try {
                        // Sleeps for the frame delay minus the last frame's work time, but never
                        // less than 10 ms. With a delay of 80 and 30 ms of work it sleeps 50; with
                        // 75 ms of work it sleeps 10. The first frame after start or `halt` does
                        // not sleep.
                        Thread.sleep(Math.max(10L, frameDelay - frameTimes[1]));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                frameTimes[0] = System.currentTimeMillis();
                switch (currentScreen) {
                    // Case -1 is reached only after `switchScreen` has entered -1.
                    case -1:
                        release();
                        break;
                    case 0:
                        titleScreen = new MenuScreen(this);
                        currentScreen = 1;
                        break;
                    case 1:
                        if (!titleScreen.step()) {
                            switchPending = true;
                        }
                        break;
                    case 2:
                        if (!mainMenu.update()) {
                            switchPending = true;
                        }
                        break;
                    case 3:
                        if (!mapScreen.update()) {
                            switchPending = true;
                        }
                        break;
                    case 4:
                        if (!puzzleScreen.update()) {
                            switchPending = true;
                        }
                        break;
                    case 5:
                        if (!creditsScreen.update()) {
                            switchPending = true;
                        }
                }

                switchScreen();
                // The timing is taken after `switchScreen`, so the cost of building a screen
                // counts toward the next sleep.
                frameTimes[1] = System.currentTimeMillis() - frameTimes[0];
            }

            repaintIfVisible();
        }

        midlet.notifyDestroyed();
    }

    public final void setFrameDelay(long delay) {
        frameDelay = delay;
    }

    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * `notify` needs the thread's monitor, hence the synchronized block. A destroyed canvas is
     * never restarted.
     */
    public final void resumeThread() {
        if (!running && !destroyed) {
            running = true;
            synchronized (thread) {
                thread.notify();
            }
        }
    }

    public final void pauseThread() {
        if (running && !destroyed) {
            running = false;
        }
    }

    /**
     * Accepts the listed raw codes and the characters 1 to 9 and '#'. Any other key counts only if
     * its game action is `Canvas` UP, LEFT, RIGHT or DOWN (1, 2, 5, 6).
     */
    private boolean isGameKey(int key) {
        switch (key) {
            case -6: case -5: case -7: case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9': case '#':
                return true;
            default:
                int action = 0;

                try {
                    // `getGameAction` throws for an invalid key code; that leaves the action at 0,
                    // so the key is rejected.
                    action = getGameAction(key);
                } catch (IllegalArgumentException e) {
                }

                switch (action) {
                    case 1: case 2: case 5: case 6:
                        return true;
                    default:
                        return false;
                }
        }
    }

    /**
     * Only one key is handled at a time: a press is ignored while another key is still held or
     * while a select or back request has not yet been consumed.
     */
    protected final void keyPressed(int key) {
        if (warmupCount >= 3) {
            if (!inputBlocked) {
                if (!switching) {
                    if (!paused) {
                        if (!keyHeld) {
                            if (!selectRequested && !backRequested) {
                                if (isGameKey(key)) {
                                    keyHeld = true;
                                    heldKey = key;
                                    // '#' on the level screen starts a four-digit code, a second '#' checks it
                                    if (enteringCode) {
                                        switch (key) {
                                            case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
                                                // The buffer holds at most four digits; a fifth
                                                // digit ends code entry without a check.
                                                if (codeBuffer.length() == 4) {
                                                    enteringCode = false;
                                                } else {
                                                    codeBuffer = codeBuffer + (char) key;
                                                }
                                                break;
                                            case '#':
                                                if (codeBuffer.equals("3376")) {
                                                    // A matching code toggles the cheat state, so
                                                    // entering it again turns the cheat off.
                                                    cheatEnabled = !cheatEnabled;
                                                }
                                                enteringCode = false;
                                                break;
                                            default:
                                                enteringCode = false;
                                        }

                                        repaintIfVisible();
                                    } else if (currentScreen == 2 && key == 35) {
                                        enteringCode = true;
                                        codeBuffer = "";
                                    }

                                    // The overlay sees the key first; if it handles the key while
                                    // suppressed, no screen receives it.
                                    if (HudOverlay.handleKeyPress(key)) {
                                        if (HudOverlay.isSuppressed()) {
                                            return;
                                        }

                                        if (!running) {
                                            repaintIfVisible();
                                        }
                                    }

                                    // Key presses still reach the screen after any code handling
                                    // above, so '#' and the digits also go to the menu on screen
                                    // 2. Screens 0, 1 and 5 get nothing on a press and act only on
                                    // the release.
                                    if (!hidden) {
                                        switch (currentScreen) {
                                            case 0: return;
                                            case 1: return;
                                            case 2: mainMenu.keyPressed(key); return;
                                            case 3: mapScreen.keyPressed(key); return;
                                            case 4: puzzleScreen.onKeyPressed(key);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only the release of the key recorded in `heldKey` counts, and only while no back request is
     * pending.
     */
    protected final void keyReleased(int key) {
        if (warmupCount >= 3) {
            if (!inputBlocked) {
                if (!switching) {
                    if (!paused) {
                        if (keyHeld) {
                            if (heldKey == key) {
                                if (!backRequested) {
                                    if (HudOverlay.handleKeyRelease(key)) {
                                        if (HudOverlay.isSuppressed()) {
                                            return;
                                        }

                                        if (!running) {
                                            repaintIfVisible();
                                        }
                                    }

                                    // While hidden, releasing key code 53 is the only way to leave
                                    // the loading screen; it lifts the overlay suppression and
                                    // restarts the loop.
                                    if (hidden) {
                                        if (key == 53) {
                                            HudOverlay.setSuppressed(false);
                                            hidden = false;
                                            repaintIfVisible();
                                            resumeThread();
                                        }
                                    } else {
                                        switch (currentScreen) {
                                            case 1: titleScreen.onKey(key); break;
                                            case 2: mainMenu.keyReleased(key); break;
                                            case 3: mapScreen.keyReleased(key); break;
                                            case 4: puzzleScreen.onKeyReleaseDispatch(key); break;
                                            case 5: creditsScreen.onKey(key);
                                        }
                                    }

                                    // Clearing the held flag lets `keyPressed` accept the next
                                    // key.
                                    keyHeld = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * On hide, clears input, suppresses the overlay and marks the canvas hidden so that paint
     * shows the loading text. The current screen is told to reset its input state, except during a
     * switch, when the screen objects may be half replaced.
     */
    protected final void hideNotify() {
        if (!destroyed) {
            if (!hidden) {
                selectRequested = false;
                backRequested = false;
                keyHeld = false;
                heldKey = 9999;
                HudOverlay.setSuppressed(true);
                hidden = true;
                if (!switching) {
                    switch (currentScreen) {
                        case 1: titleScreen.resetPressed(); break;
                        case 2: mainMenu.onShow(); break;
                        case 3: mapScreen.releaseKey(); break;
                        case 4: puzzleScreen.handleBack(); break;
                        case 5: creditsScreen.pulse();
                    }
                }
            }
        }
    }

    /**
     * Only asks for a repaint; the canvas stays hidden until key code 53 is released.
     */
    protected final void showNotify() {
        needsRepaint = true;
    }

    /**
     * Stops the loop's frames and makes the next frame after a resume run without sleeping.
     */
    public final void halt() {
        running = false;
        firstFrame = true;
        painting = false;
    }
}
