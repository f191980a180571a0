/*
 * Runs a game's front-end menus as a small state machine, where the byte state picks which screen
 * paint draws, update ticks and key handlers serve: 0 main menu, 1 play menu, 2 settings, 3 help,
 * 4 about, 5 language list, 6 sound question, 7 exit confirm, 8 new-game confirm, and -1 for none.
 * Transitions from input go through requestState, which blocks host input and parks the target in
 * pendingState; the next update runs applyState. applyState releases the old screen's images,
 * retains the new screen's images and then unpauses the host. keyPressed and keyReleased mostly
 * just call host.requestSelect or requestBack. update then runs keyHeld or dispatchRelease with
 * host.heldKey when consumeSelect or consumeBack returns true, and those methods move the cursor
 * or act. Confirmed choices go to SaveData, and leaving the menu sets the host's requested screen
 * and moves to state -1.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuScreen2 {
    private GameCanvas2 host;
    /**
     * Cursor row shared by every list screen; applyState copies it into and out of the two saved
     * fields below when leaving or entering states 0 and 2.
     */
    private byte selected = 0;
    /**
     * Cursor row of the main menu, stored when state 0 is left and put back into selected when
     * state 0 is entered again.
     */
    private byte savedMainMenuSelection = 0;
    private byte savedSettingsSelection = 0;
    /**
     * Index of the highlighted language on the language list. It only becomes the host language
     * when finishLanguageList confirms it.
     */
    private int languageChoice = 0;
    /**
     * Set by a confirm key while it is held; drawing code hides the highlight while it is true,
     * and the finish methods clear it before running the chosen entry.
     */
    private boolean busy = false;
    /**
     * A value of -2 means no transition is waiting; requestState stores the target here and update
     * consumes it.
     */
    private int pendingState = -2;
    private final String[] labels = new String[5];
    private final String[] playLabels = new String[2];
    private final String[] settingsLabels = new String[2];
    /**
     * Index of the first visible line on the help or about page, moved in steps of 5 by the hold
     * handlers.
     */
    private byte scrollTop = 0;
    /**
     * Text shown by drawScrollList; showHelp and showAbout point it at the help or about lines of
     * the current language.
     */
    private String[] lines = null;
    private byte scrollDir = 0;
    /**
     * Toggled on every tick of the help and about pages; the scroll arrows are drawn only when it
     * is true, so they blink.
     */
    private boolean animate = true;
    /**
     * Starts at -1 so that the first applyState call finds no old screen to unload.
     */
    private byte state = -1;
    private String title;
    /**
     * Countdown set to 4 by key handling on the settings and language screens. The tick methods
     * lower it to 0, and its parity picks the frame in drawAnimatedIcon.
     */
    private byte timer = 0;

    /**
     * Pauses the host, fills the labels in the host language and opens the main menu or the about
     * page at once. It uses enterState, so the first screen is set up inside the constructor and
     * not on a later update.
     */
    public MenuScreen2(GameCanvas2 host, boolean startInAbout) {
        this.host = host;
        this.host.setPaused(true);
        loadLabels(host.getLanguage());
        if (!startInAbout) {
            enterState(0);
            return;
        }
        enterState(4);
    }

    /**
     * Each unload helper releases the image indices that the matching show method retains: 22 for
     * the main menu, 21 for the dialogs, 21 and 20 for the help and about pages, and 21 and 32 for
     * settings. Keep every retain paired with a release when editing a screen.
     */
    private static void unloadMainMenu() {
        ImageManager.release(22);
    }

    private static void unloadSoundQuestion() {
        ImageManager.release(21);
    }

    private static void unloadExitConfirm() {
        ImageManager.release(21);
    }

    private static void unloadNewGameConfirm() {
        ImageManager.release(21);
    }

    private static void unloadAbout() {
        ImageManager.release(21);
        ImageManager.release(20);
    }

    private static void unloadHelp() {
        ImageManager.release(21);
        ImageManager.release(20);
    }

    private static void unloadSettings() {
        ImageManager.release(21);
        ImageManager.release(32);
    }

    /**
     * Retains image 32 for the animated icons and starts the icon countdown at 4. The 200 ms frame
     * delay sets the pace of that countdown and of the blinking.
     */
    private void showSettings() {
        ImageManager.retain(32);
        ImageManager.unloadAndReload();
        this.timer = 4;
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][10], Texts.strings[this.host.getLanguage()][12]);
        this.host.setFrameDelay(200L);
    }

    private void showHelp() {
        ImageManager.retain(21);
        ImageManager.retain(20);
        ImageManager.unloadAndReload();
        this.scrollTop = 0;
        this.animate = true;
        this.title = Texts.strings[this.host.getLanguage()][30];
        this.lines = Texts.helpLines[this.host.getLanguage()];
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][10], "");
        this.host.setFrameDelay(200L);
    }

    /**
     * Starts the highlight on the language the host is using, so the list opens on the current
     * choice.
     */
    private void showLanguageList() {
        ImageManager.retain(32);
        ImageManager.unloadAndReload();
        this.timer = 4;
        this.languageChoice = this.host.getLanguage();
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][10], Texts.strings[this.host.getLanguage()][12]);
        this.host.setFrameDelay(200L);
    }

    /**
     * Retains no image of its own; state 1 likewise has no unload branch in applyState.
     */
    private void showPlayMenu() {
        ImageManager.unloadAndReload();
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][10], Texts.strings[this.host.getLanguage()][12]);
    }

    /**
     * Clears busy so that a confirm held when the previous screen closed does not hide the
     * highlight on return.
     */
    private void showMainMenu() {
        ImageManager.retain(22);
        ImageManager.unloadAndReload();
        this.busy = false;
        HudOverlay.setTexts("", Texts.strings[this.host.getLanguage()][12]);
    }

    /**
     * Same as showHelp but for state 4, showing Texts.aboutLines.
     */
    private void showAbout() {
        ImageManager.retain(21);
        ImageManager.retain(20);
        ImageManager.unloadAndReload();
        this.scrollTop = 0;
        this.animate = true;
        this.title = Texts.strings[this.host.getLanguage()][31];
        this.lines = Texts.aboutLines[this.host.getLanguage()];
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][10], "");
        this.host.setFrameDelay(200L);
    }

    /**
     * The sound question, exit confirm and new-game confirm screens share the same setup: image 21
     * plus the hint texts at indices 7 and 8.
     */
    private void showSoundQuestion() {
        ImageManager.retain(21);
        ImageManager.unloadAndReload();
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][7], Texts.strings[this.host.getLanguage()][8]);
    }

    private void showExitConfirm() {
        ImageManager.retain(21);
        ImageManager.unloadAndReload();
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][7], Texts.strings[this.host.getLanguage()][8]);
    }

    private void showNewGameConfirm() {
        ImageManager.retain(21);
        ImageManager.unloadAndReload();
        HudOverlay.setTexts(Texts.strings[this.host.getLanguage()][7], Texts.strings[this.host.getLanguage()][8]);
    }

    /**
     * requestState still needs host, so host can be nulled only after the exit to state -1 has
     * been requested.
     */
    public final void destroy() {
        requestState(-1);
        this.host = null;
    }

    /**
     * Defers the change to the next update. Blocking input stops further key events from acting on
     * the screen that is about to be replaced, and applyState unblocks it once the new state is
     * not -1.
     */
    private void requestState(int next) {
        this.host.setInputBlocked(true);
        this.pendingState = next;
        this.host.resumeThread();
    }

    /**
     * Switches at once, for the constructor. pendingState keeps the target until the next update,
     * where applyState sees state equal to pendingState, does nothing, and update resets the field
     * to -2.
     */
    private void enterState(int next) {
        this.pendingState = next;
        applyState();
    }

    /**
     * Order matters: the old screen saves its cursor and releases its images before the new screen
     * retains its own and restores a cursor. The host stays paused across the switch.
     */
    private void applyState() {
        // A request for the screen already shown leaves everything untouched, so its images and
        // cursor are not reloaded.
        if (this.state == this.pendingState) {
            return;
        }
        // Resets a counter on the host class on every real transition.
        GameCanvas2.warmupCount = 0;
        this.host.setPaused(true);
        // States 1, 6, 7 and 8 store no cursor; state 1 also releases no images here, since
        // showPlayMenu retained none.
        switch (this.state) {
            case 0:
                this.savedMainMenuSelection = this.selected;
                unloadMainMenu();
                break;
            case 2:
                this.savedSettingsSelection = this.selected;
                unloadSettings();
                break;
            case 3:
                unloadHelp();
                break;
            case 4:
                unloadAbout();
                break;
            case 5:
                ImageManager.release(32);
                break;
            case 6:
                unloadSoundQuestion();
                break;
            case 7:
                unloadExitConfirm();
                break;
            case 8:
                unloadNewGameConfirm();
                break;
        }
        // The old screen is fully torn down before state changes, so paint never draws the new
        // screen with images from the old one.
        this.state = (byte) this.pendingState;
        switch (this.state) {
            case 0:
                showMainMenu();
                // The cursor is restored after the show method runs, so entering the main menu
                // puts the cursor back on the row left last time.
                this.selected = this.savedMainMenuSelection;
                break;
            case 1:
                showPlayMenu();
                break;
            case 2:
                showSettings();
                this.selected = this.savedSettingsSelection;
                break;
            case 3:
                showHelp();
                break;
            case 4:
                showAbout();
                break;
            case 5:
                showLanguageList();
                break;
            case 6:
                showSoundQuestion();
                break;
            case 7:
                showExitConfirm();
                break;
            case 8:
                showNewGameConfirm();
                break;
        }
        // For -1 the host stays paused with input blocked, because the menu is being left.
        if (this.state != -1) {
            this.host.setPaused(false);
            this.host.setInputBlocked(false);
        }
        this.host.repaintIfVisible();
        // Wakes the host thread if it has stopped, so the new screen gets ticked and drawn.
        if (!this.host.isRunning()) {
            this.host.resumeThread();
        }
    }

    /**
     * Fills the menu labels in language target. settingsLabels[1] joins string 23 with string 24 or
     * 25, depending on the sound flag. The second half is read in the host's current language, so
     * it matches target only after setLanguage has run, as it does in finishLanguageList.
     */
    private void loadLabels(int target) {
        // Main menu rows in order: 0 opens the play flow, 1 the language list, 2 help, 3 about, 4
        // the exit confirm, matching the cases in runMainMenuEntry.
        this.labels[0] = Texts.strings[target][20];
        this.labels[1] = Texts.strings[target][29];
        this.labels[2] = Texts.strings[target][26];
        this.labels[3] = Texts.strings[target][27];
        this.labels[4] = Texts.strings[target][22];
        this.playLabels[0] = Texts.strings[target][33];
        this.playLabels[1] = Texts.strings[target][32];
        // Settings row 0 reuses the same string as main menu row 1, and both lead to the language
        // list.
        this.settingsLabels[0] = Texts.strings[target][29];
        if (this.host.isSoundOn()) {
            this.settingsLabels[1] = Texts.strings[target][23] + Texts.strings[this.host.getLanguage()][24];
        } else {
            this.settingsLabels[1] = Texts.strings[target][23] + Texts.strings[this.host.getLanguage()][25];
        }
    }

    /**
     * States -1 and any other value draw nothing, so nothing is painted while the menu is being
     * left.
     */
    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                drawMainMenu(g);
                return;
            case 1:
                drawPlayMenu(g);
                return;
            case 2:
                drawSettings(g);
                return;
            case 3:
                drawHelpPage(g);
                return;
            case 4:
                drawAboutPage(g);
                return;
            case 5:
                drawLanguageList(g);
                return;
            case 6:
                drawSoundQuestion(g);
                return;
            case 7:
                drawExitConfirm(g);
                return;
            case 8:
                drawNewGameConfirm(g);
                return;
            default:
                return;
        }
    }

    /**
     * Draws a row frame centred on x = 88 from sprite sheet 19, whose top half is the idle look
     * and bottom half the highlighted look. Two end caps surround six middle tiles, each one
     * character spacing wide. For example, with spacing 8 and a sheet 20 wide, the left cap sits
     * at 88 - 24 - 10 = 54, the tiles at 64 to 104 and the right cap at 112.
     */
    private static void drawSelector(Graphics g, boolean active, int y) {
        if (active) {
            ImageManager.drawImageClipped(g, ImageManager.images[19], 0, ImageManager.images[19].getHeight() / 2, ImageManager.images[19].getWidth() / 2 + 1, ImageManager.images[19].getHeight() / 2, 88 - 6 * BitmapFont.getCharSpacing() / 2 - ImageManager.images[19].getWidth() / 2, y, 0);
            ImageManager.drawImageClipped(g, ImageManager.images[19], ImageManager.images[19].getWidth() / 2, ImageManager.images[19].getHeight() / 2, ImageManager.images[19].getWidth() / 2, ImageManager.images[19].getHeight() / 2, 88 + 6 * BitmapFont.getCharSpacing() / 2, y, 0);
            // Each middle tile copies a slice one character spacing wide from the horizontal
            // centre of the sheet.
            for (int i = 0; i < 6; i++) {
                ImageManager.drawImageClipped(g, ImageManager.images[19], ImageManager.images[19].getWidth() / 2 - BitmapFont.getCharSpacing() / 2, ImageManager.images[19].getHeight() / 2, BitmapFont.getCharSpacing(), ImageManager.images[19].getHeight() / 2, 88 - 6 * BitmapFont.getCharSpacing() / 2 + i * BitmapFont.getCharSpacing(), y, 0);
            }
            return;
        }
        ImageManager.drawImageClipped(g, ImageManager.images[19], 0, 0, ImageManager.images[19].getWidth() / 2, ImageManager.images[19].getHeight() / 2, 88 - 6 * BitmapFont.getCharSpacing() / 2 - ImageManager.images[19].getWidth() / 2, y, 0);
        ImageManager.drawImageClipped(g, ImageManager.images[19], ImageManager.images[19].getWidth() / 2, 0, ImageManager.images[19].getWidth() / 2, ImageManager.images[19].getHeight() / 2, 88 + 6 * BitmapFont.getCharSpacing() / 2, y, 0);
        for (int i = 0; i < 6; i++) {
            ImageManager.drawImageClipped(g, ImageManager.images[19], ImageManager.images[19].getWidth() / 2 - BitmapFont.getCharSpacing() / 2, 0, BitmapFont.getCharSpacing(), ImageManager.images[19].getHeight() / 2, 88 - 6 * BitmapFont.getCharSpacing() / 2 + i * BitmapFont.getCharSpacing(), y, 0);
        }
    }

    /**
     * Image 32 holds two 24-pixel frames side by side; an even timer shows the first frame. Since
     * the timer stops at 0, the icon settles on that frame once the countdown ends.
     */
    private void drawAnimatedIcon(Graphics g, int x, int y) {
        if (this.timer % 2 == 0) {
            ImageManager.drawImageClipped(g, ImageManager.images[32], 0, 0, 24, ImageManager.images[32].getHeight(), x, y, 0);
        } else {
            ImageManager.drawImageClipped(g, ImageManager.images[32], 24, 0, 24, ImageManager.images[32].getHeight(), x, y, 0);
        }
    }

    /**
     * Shows at most 5 lines from scrollTop, spaced glyph height minus 2 apart. With glyph height
     * 10 the lines sit at y 76, 84, 92, 100 and 108.
     */
    private void drawScrollList(Graphics g) {
        if (this.animate) {
            if (this.scrollTop != 0) {
                // Image 20 is cut into four frames across its width; frame 1 is the up arrow above
                // the text. Subtracting width/8 centres a quarter-wide frame on x = 88.
                ImageManager.drawImageClipped(g, ImageManager.images[20], 1 * (ImageManager.images[20].getWidth() / 4), 0, ImageManager.images[20].getWidth() / 4, ImageManager.images[20].getHeight(), 88 - ImageManager.images[20].getWidth() / 8, 76 - ImageManager.images[20].getHeight() - 5, 0);
            }
            // Frame 0 marks that more lines lie below; with glyph height 10 it sits at 76 + 35 - 2
            // = 109.
            if (this.scrollTop < this.lines.length - 5) {
                int offset = (BitmapFont.getGlyphHeight() - 3) * 5;
                ImageManager.drawImageClipped(g, ImageManager.images[20], 0 * (ImageManager.images[20].getWidth() / 4), 0, ImageManager.images[20].getWidth() / 4, ImageManager.images[20].getHeight(), 88 - ImageManager.images[20].getWidth() / 8, 76 + offset - 2, 0);
            }
        }
        // Scroll mode is switched on only for these lines and switched off again at the end, so
        // other text drawn later is unaffected.
        BitmapFont.setScroll(true);
        for (int i = this.scrollTop; i < this.lines.length && i < this.scrollTop + 5; i++) {
            BitmapFont.drawText(g, this.lines[i], 88, 76 + (i - this.scrollTop) * (BitmapFont.getGlyphHeight() + 1 - 3));
        }
        BitmapFont.setScroll(false);
    }

    /**
     * Title image 22 is anchored with 17, the MIDP HCENTER | TOP anchor, at x 88. Rows are 17
     * pixels apart from y 113, each frame starting a quarter of its sheet height above the row
     * line.
     */
    private void drawMainMenu(Graphics g) {
        GameCanvas2.drawBackground(g);
        g.drawImage(ImageManager.images[22], 88, 7, 17);
        for (int i = 0; i < this.labels.length; i++) {
            // While busy is set, no row is highlighted, even the selected one.
            if (i == this.selected && !this.busy) {
                ImageManager.drawImageClipped(g, ImageManager.images[19], 0, ImageManager.images[19].getHeight() / 2, ImageManager.images[19].getWidth(), ImageManager.images[19].getHeight() / 2, 88 - (ImageManager.images[19].getWidth() / 2), (113 + i * 17) - (ImageManager.images[19].getHeight() / 4), 0);
            } else {
                ImageManager.drawImageClipped(g, ImageManager.images[19], 0, 0, ImageManager.images[19].getWidth(), ImageManager.images[19].getHeight() / 2, 88 - (ImageManager.images[19].getWidth() / 2), (113 + i * 17) - (ImageManager.images[19].getHeight() / 4), 0);
            }
            // Text is drawn 2 pixels above the row line, over the frame drawn just before it.
            BitmapFont.drawText(g, this.labels[i], 88, 113 + i * 17 - 2);
        }
        HudOverlay.drawBanners(g);
    }

    private void drawPlayMenu(Graphics g) {
        GameCanvas2.drawBackground(g);
        for (int i = 0; i < this.playLabels.length; i++) {
            // Uses the tiled selector rather than the single full-width frame used on the main
            // menu.
            drawSelector(g, i == this.selected && !this.busy, (113 + i * 17) - (ImageManager.images[19].getHeight() / 4));
            BitmapFont.drawText(g, this.playLabels[i], 88, 113 + i * 17 - 2);
        }
        HudOverlay.drawBanners(g);
    }

    /**
     * Same layout as the main menu but starting at LayoutConstants.titleY. The selected row also
     * gets an animated icon 4 pixels outside each side of its frame.
     */
    private void drawSettings(Graphics g) {
        GameCanvas2.drawBackground(g);
        for (int i = 0; i < this.settingsLabels.length; i++) {
            if (i == this.selected && !this.busy) {
                ImageManager.drawImageClipped(g, ImageManager.images[19], 0, ImageManager.images[19].getHeight() / 2, ImageManager.images[19].getWidth(), ImageManager.images[19].getHeight() / 2, 88 - (ImageManager.images[19].getWidth() / 2), (LayoutConstants.titleY + i * 17) - (ImageManager.images[19].getHeight() / 4), 0);
            } else {
                ImageManager.drawImageClipped(g, ImageManager.images[19], 0, 0, ImageManager.images[19].getWidth(), ImageManager.images[19].getHeight() / 2, 88 - (ImageManager.images[19].getWidth() / 2), (LayoutConstants.titleY + i * 17) - (ImageManager.images[19].getHeight() / 4), 0);
            }
            // The icons follow selected even while busy, when the frame highlight is hidden.
            if (i == this.selected) {
                drawAnimatedIcon(g, 88 - ImageManager.images[19].getWidth() / 2 - 24 - 4, LayoutConstants.titleY + i * 17 - ImageManager.images[19].getHeight() / 4 - ImageManager.images[32].getHeight() / 2 + 4);
                drawAnimatedIcon(g, 88 + ImageManager.images[19].getWidth() / 2 + 4, LayoutConstants.titleY + i * 17 - ImageManager.images[19].getHeight() / 4 - ImageManager.images[32].getHeight() / 2 + 4);
            }
            BitmapFont.drawText(g, this.settingsLabels[i], 88, LayoutConstants.titleY + i * 17 - 2);
        }
        HudOverlay.drawBanners(g);
    }

    /**
     * The alignment is set before and again after drawTopHint, so the scroll list is drawn with
     * alignment (3, 3) whatever drawTopHint leaves set.
     */
    private void drawHelpPage(Graphics g) {
        GameCanvas2.drawBackground(g);
        BitmapFont.setScroll(false);
        BitmapFont.setAlignment(3, 3);
        HudOverlay.drawTopHint(g, this.title);
        BitmapFont.setAlignment(3, 3);
        drawScrollList(g);
        HudOverlay.drawBanners(g);
    }

    private void drawAboutPage(Graphics g) {
        GameCanvas2.drawBackground(g);
        BitmapFont.setScroll(false);
        BitmapFont.setAlignment(3, 3);
        HudOverlay.drawTopHint(g, this.title);
        BitmapFont.setAlignment(3, 3);
        drawScrollList(g);
        HudOverlay.drawBanners(g);
    }

    /**
     * Centres the list vertically with base y = (208 - (n - 2) * 17 - n * h / 4) / 2 for n
     * languages and sheet height h. For example, n = 3 and h = 40 give (208 - 17 - 30) / 2 = 80,
     * so frame tops fall at 80, 97 and 114, and the first text line at 80 + 10 - 2 = 88.
     */
    private void drawLanguageList(Graphics g) {
        GameCanvas2.drawBackground(g);
        for (int i = 0; i < Texts.languageNames.length; i++) {
            // The highlight follows languageChoice, not selected.
            if (i == this.languageChoice && !this.busy) {
                ImageManager.drawImageClipped(g, ImageManager.images[19], 0, ImageManager.images[19].getHeight() / 2, ImageManager.images[19].getWidth(), ImageManager.images[19].getHeight() / 2, 88 - (ImageManager.images[19].getWidth() / 2),
                        (208 - (Texts.languageNames.length - 2) * 17 - Texts.languageNames.length * ImageManager.images[19].getHeight() / 4) / 2 + i * 17, 0);
            } else {
                ImageManager.drawImageClipped(g, ImageManager.images[19], 0, 0, ImageManager.images[19].getWidth(), ImageManager.images[19].getHeight() / 2, 88 - (ImageManager.images[19].getWidth() / 2),
                        (208 - (Texts.languageNames.length - 2) * 17 - Texts.languageNames.length * ImageManager.images[19].getHeight() / 4) / 2 + i * 17, 0);
            }
            if (i == this.languageChoice) {
                drawAnimatedIcon(g, 88 - ImageManager.images[19].getWidth() / 2 - 24 - 4,
                        (208 - (Texts.languageNames.length - 2) * 17 - Texts.languageNames.length * ImageManager.images[19].getHeight() / 4) / 2 + i * 17 - ImageManager.images[32].getHeight() / 2 + 4);
                drawAnimatedIcon(g, 88 + ImageManager.images[19].getWidth() / 2 + 4,
                        (208 - (Texts.languageNames.length - 2) * 17 - Texts.languageNames.length * ImageManager.images[19].getHeight() / 4) / 2 + i * 17 - ImageManager.images[32].getHeight() / 2 + 4);
            }
            BitmapFont.drawText(g, Texts.languageNames[i], 88,
                    (208 - (Texts.languageNames.length - 2) * 17 - Texts.languageNames.length * ImageManager.images[19].getHeight() / 4) / 2 + ImageManager.images[19].getHeight() / 4 + i * 17 - 2);
        }
        HudOverlay.drawBanners(g);
    }

    /**
     * Places the question text at 104 - h/3 + h/2 - glyph/2 for height h of image 21. For example,
     * h = 30 and glyph 10 give 104 - 10 + 15 - 5 = 104.
     */
    private void drawSoundQuestion(Graphics g) {
        GameCanvas2.drawBackground(g);
        HudOverlay.drawTopHint(g, null);
        BitmapFont.drawText(g, Texts.strings[this.host.getLanguage()][0], 88, 104 - ImageManager.images[21].getHeight() / 3 + ImageManager.images[21].getHeight() / 2 - BitmapFont.getGlyphHeight() / 2);
        HudOverlay.drawBanners(g);
    }

    private void drawExitConfirm(Graphics g) {
        GameCanvas2.drawBackground(g);
        HudOverlay.drawTopHint(g, Texts.strings[this.host.getLanguage()][22]);
        // The second-row toggle is called once before and once after the text, so the font mode is
        // back to its earlier setting for the banners.
        BitmapFont.toggleSecondRow();
        BitmapFont.drawText(g, Texts.strings[this.host.getLanguage()][1], 88, 104);
        BitmapFont.toggleSecondRow();
        HudOverlay.drawBanners(g);
    }

    /**
     * Three message lines are drawn one glyph height apart, centred on y 104.
     */
    private void drawNewGameConfirm(Graphics g) {
        GameCanvas2.drawBackground(g);
        HudOverlay.drawTopHint(g, null);
        BitmapFont.toggleSecondRow();
        BitmapFont.drawText(g, Texts.strings[this.host.getLanguage()][34], 88, 104 - BitmapFont.getGlyphHeight());
        BitmapFont.drawText(g, Texts.strings[this.host.getLanguage()][35], 88, 104);
        BitmapFont.drawText(g, Texts.strings[this.host.getLanguage()][36], 88, BitmapFont.getGlyphHeight() + 104);
        BitmapFont.toggleSecondRow();
        HudOverlay.drawBanners(g);
    }

    /**
     * Runs once per host frame. It first turns a pending select or back into keyHeld or
     * dispatchRelease for host.heldKey, then applies any requested transition and ticks the
     * current screen. It returns false for state -1 and state 8, after calling
     * ImageManager.unloadAndReload, and true for every other state.
     */
    public final boolean update() {
        // Select is checked first; a back flag is looked at only when no select was pending on
        // this call.
        if (this.host.consumeSelect()) {
            keyHeld(this.host.heldKey);
            this.host.repaintIfVisible();
        } else if (this.host.consumeBack()) {
            dispatchRelease(this.host.heldKey);
            this.host.repaintIfVisible();
        }
        // Transitions run after input handling, so a transition requested by this call's input
        // takes effect in the same update.
        if (this.pendingState != -2) {
            applyState();
            // Reset after applyState so the same request is not applied again. This also clears
            // the target left here by enterState.
            this.pendingState = -2;
        }
        switch (this.state) {
            case -1:
                break;
            case 0:
                tickMainMenu();
                return true;
            case 1:
                tickPlayMenu();
                return true;
            case 2:
                tickSettings();
                return true;
            case 3:
                tickHelp();
                return true;
            case 4:
                tickAbout();
                return true;
            case 5:
                tickLanguageList();
                return true;
            case 6:
                tickSoundQuestion();
                return true;
            case 7:
                tickExitConfirm();
                return true;
            case 8:
                tickNewGameConfirm();
                break;
            default:
                return true;
        }
        ImageManager.unloadAndReload();
        return false;
    }

    /**
     * Consumes any back or select still pending and calls the host's request method again for it.
     * busy is cleared only when neither is pending.
     */
    private void tickMainMenu() {
        this.host.repaintIfVisible();
        if (this.host.consumeBack()) {
            this.host.requestBack();
        } else if (this.host.consumeSelect()) {
            this.host.requestSelect();
        } else {
            this.busy = false;
        }
    }

    private void tickPlayMenu() {
        this.host.repaintIfVisible();
        if (this.host.consumeBack()) {
            this.host.requestBack();
        } else if (this.host.consumeSelect()) {
            this.host.requestSelect();
        } else {
            this.busy = false;
        }
    }

    /**
     * Runs the icon countdown down to 0 and never below it. Unlike the main menu tick, it leaves
     * busy alone, because runSettingsEntry reads busy.
     */
    private void tickSettings() {
        this.host.repaintIfVisible();
        if (this.timer > 0) {
            this.timer = (byte) (this.timer - 1);
        }
        if (this.host.consumeBack()) {
            this.host.requestBack();
        } else if (this.host.consumeSelect()) {
            this.host.requestSelect();
        }
    }

    /**
     * Only blinks the scroll arrows; scrolling itself happens in onHelpHold.
     */
    private void tickHelp() {
        this.animate = !this.animate;
        this.host.repaintIfVisible();
    }

    private void tickAbout() {
        this.animate = !this.animate;
        this.host.repaintIfVisible();
    }

    private void tickLanguageList() {
        this.host.repaintIfVisible();
        if (this.timer > 0) {
            this.timer = (byte) (this.timer - 1);
        }
        if (this.host.consumeBack()) {
            this.host.requestBack();
        } else if (this.host.consumeSelect()) {
            this.host.requestSelect();
        }
    }

    private void tickSoundQuestion() {
        this.host.repaintIfVisible();
        if (this.host.consumeBack()) {
            this.host.requestBack();
        } else if (this.host.consumeSelect()) {
            this.host.requestSelect();
        }
    }

    private void tickExitConfirm() {
        this.host.repaintIfVisible();
        if (this.host.consumeBack()) {
            this.host.requestBack();
        } else if (this.host.consumeSelect()) {
            this.host.requestSelect();
        }
    }

    private void tickNewGameConfirm() {
        this.host.repaintIfVisible();
        if (this.host.consumeBack()) {
            this.host.requestBack();
        } else if (this.host.consumeSelect()) {
            this.host.requestSelect();
        }
    }

    /**
     * Clears busy so a confirm cut short before the screen was hidden does not leave the highlight
     * hidden.
     */
    public final void onShow() {
        this.busy = false;
        this.host.resumeThread();
    }

    /**
     * States 6, 7 and 8 ignore presses; those screens act on release only.
     */
    public final void keyPressed(int code) {
        switch (this.state) {
            case 0:
                onMainMenuPress(code);
                return;
            case 1:
                onPlayMenuPress(code);
                return;
            case 2:
                onSettingsPress(code);
                return;
            case 3:
                onHelpPress(code);
                return;
            case 4:
                onAboutPress(code);
                return;
            case 5:
                onLanguageListPress(code);
                return;
            default:
                return;
        }
    }

    /**
     * State 5 does no work on hold; the language list moves its highlight in finishLanguageList.
     */
    private void keyHeld(int code) {
        switch (this.state) {
            case 0:
                onMainMenuHold(code);
                return;
            case 1:
                onPlayMenuHold(code);
                return;
            case 2:
                onSettingsHold(code);
                return;
            case 3:
                onHelpHold(code);
                return;
            case 4:
                onAboutHold(code);
                return;
            case 5:
                return;
            default:
                return;
        }
    }

    /**
     * Presses only call host.requestSelect. Code -6 is excluded, and codes 50, 53 and 56 are the
     * MIDP KEY_NUM2, KEY_NUM5 and KEY_NUM8 keys.
     */
    private void onMainMenuPress(int code) {
        if (code != -6) {
            int action = 0;
            // getGameAction throws IllegalArgumentException for a code that is not a valid key;
            // action stays 0 then, so only the raw key codes can match.
            try {
                action = this.host.getGameAction(code);
            } catch (IllegalArgumentException e) {
            }
            if (code == -7 || code == 53 || action == 8) {
                this.host.requestSelect();
            } else if (code == 50 || action == 1) {
                this.host.requestSelect();
            } else if (code == 56 || action == 6) {
                this.host.requestSelect();
            }
        }
    }

    /**
     * Game actions 8, 1 and 6 are the MIDP FIRE, UP and DOWN actions. Confirm only sets busy, and
     * the entry runs later in finishMainMenu.
     */
    private void onMainMenuHold(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if ((code == -7 || code == 53 || action == 8) && !this.busy) {
            this.busy = true;
        } else if ((code == 50 || action == 1) && !this.busy) {
            // Adding the length before taking the remainder keeps the index from going negative;
            // moving up from row 0 gives (0 + 5 - 1) % 5 = 4, the last row.
            this.selected = (byte) ((this.selected + this.labels.length) - 1);
            this.selected = (byte) (this.selected % this.labels.length);
        } else if ((code == 56 || action == 6) && !this.busy) {
            this.selected = (byte) (this.selected + 1);
            // Moving down from the last row gives (4 + 1) % 5 = 0, back to the top.
            this.selected = (byte) (this.selected % this.labels.length);
        }
    }

    private void onPlayMenuPress(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == -7 || code == 53 || action == 8) {
            this.host.requestSelect();
        } else if (code == 50 || action == 1) {
            this.host.requestSelect();
        } else if (code == 56 || action == 6) {
            this.host.requestSelect();
        }
    }

    /**
     * Same cursor rules as the main menu, wrapping over the two play-menu rows.
     */
    private void onPlayMenuHold(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if ((code == -7 || code == 53 || action == 8) && !this.busy) {
            this.busy = true;
        } else if ((code == 50 || action == 1) && !this.busy) {
            this.selected = (byte) ((this.selected + this.playLabels.length) - 1);
            this.selected = (byte) (this.selected % this.playLabels.length);
        } else if ((code == 56 || action == 6) && !this.busy) {
            this.selected = (byte) (this.selected + 1);
            this.selected = (byte) (this.selected % this.playLabels.length);
        }
    }

    private void onSettingsPress(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == -7 || code == 53 || action == 8) {
            this.host.requestSelect();
        } else if (code == 50 || action == 1) {
            this.host.requestSelect();
        } else if (code == 56 || action == 6) {
            this.host.requestSelect();
        }
    }

    /**
     * Unlike the main menu, confirm here sets busy even when it is already set, and each branch
     * restarts the icon countdown.
     */
    private void onSettingsHold(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == -7 || code == 53 || action == 8) {
            this.busy = true;
            this.timer = 4;
        } else if (code == 50 || action == 1) {
            if (!this.busy) {
                // With two rows and row 1 skipped, the cursor stays on 0: up gives (0 + 2 - 1) % 2
                // = 1, and the check below turns that into 0. Down works the same way through (0 +
                // 1) % 2 = 1.
                this.selected = (byte) ((this.selected + this.settingsLabels.length - 1) % this.settingsLabels.length);
            }
            // entry 1 cannot be selected, skip over it
            if (this.selected == 1) {
                this.selected = (byte) ((this.selected + this.settingsLabels.length - 1) % this.settingsLabels.length);
            }
            this.timer = 4;
        } else if (code == 56 || action == 6) {
            if (!this.busy) {
                this.selected = (byte) ((this.selected + 1) % this.settingsLabels.length);
            }
            if (this.selected == 1) {
                this.selected = (byte) ((this.selected + 1) % this.settingsLabels.length);
            }
            this.timer = 4;
        }
    }

    private void onHelpPress(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == 50 || action == 1) {
            this.host.requestSelect();
        } else if (code == 56 || action == 6) {
            this.host.requestSelect();
        }
    }

    /**
     * An UP key or KEY_NUM2 pages back; any other held key pages forward. Each step is one full
     * page of 5 lines.
     */
    private void onHelpHold(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == 50 || action == 1) {
            this.scrollDir = -1;
        } else {
            this.scrollDir = 1;
        }
        if (this.scrollDir == -1 && this.scrollTop > 0) {
            this.scrollTop = (byte) (this.scrollTop - 5);
        }
        if (this.scrollDir == 1 && this.scrollTop < this.lines.length - 5) {
            this.scrollTop = (byte) (this.scrollTop + 5);
        }
    }

    private void onAboutPress(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == 50 || action == 1) {
            this.host.requestSelect();
        } else if (code == 56 || action == 6) {
            this.host.requestSelect();
        }
    }

    private void onAboutHold(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == 50 || action == 1) {
            this.scrollDir = -1;
        } else {
            this.scrollDir = 1;
        }
        if (this.scrollDir == -1 && this.scrollTop > 0) {
            this.scrollTop = (byte) (this.scrollTop - 5);
        }
        if (this.scrollDir == 1 && this.scrollTop < this.lines.length - 5) {
            this.scrollTop = (byte) (this.scrollTop + 5);
        }
    }

    /**
     * Code 53 or 8 starts the icon countdown and sets busy only when busy is clear; up and down
     * just restart the countdown.
     */
    private void onLanguageListPress(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if ((code == 53 || code == 8) && !this.busy) {
            this.timer = 4;
            this.busy = true;
        }
        if (code == 50 || action == 1) {
            this.timer = 4;
        }
        if (code == 56 || action == 6) {
            this.timer = 4;
        }
    }

    /**
     * Releases reach every state from 0 to 8. The handlers mostly send code -6 back to the main
     * menu and re-request back for confirm-type keys.
     */
    public final void keyReleased(int code) {
        switch (this.state) {
            case 0:
                onReleaseMainMenu(code);
                return;
            case 1:
                onReleasePlayMenu(code);
                return;
            case 2:
                onReleaseSettings(code);
                return;
            case 3:
                onReleaseHelp(code);
                return;
            case 4:
                onReleaseAbout(code);
                return;
            case 5:
                onReleaseLanguageList(code);
                return;
            case 6:
                onReleaseSoundQuestion(code);
                return;
            case 7:
                onReleaseExitConfirm(code);
                return;
            case 8:
                onReleaseNewGameConfirm(code);
                return;
            default:
                return;
        }
    }

    /**
     * Runs the confirmed action of the current screen; states 3, 4, 6, 7 and 8 do nothing here.
     */
    private void dispatchRelease(int code) {
        switch (this.state) {
            case 0:
                finishMainMenu();
                return;
            case 1:
                finishPlayMenu();
                return;
            case 2:
                finishSettings();
                return;
            case 4:
                return;
            case 5:
                finishLanguageList(code);
                return;
            case 7:
                return;
            default:
                return;
        }
    }

    /**
     * A confirm key released on the main menu asks the host for a back event, which update turns
     * into dispatchRelease and then finishMainMenu.
     */
    private void onReleaseMainMenu(int code) {
        if (code != -6) {
            int action = 0;
            try {
                action = this.host.getGameAction(code);
            } catch (IllegalArgumentException e) {
            }
            if (code == -7 || code == 53 || action == 8) {
                this.host.requestBack();
            }
        }
    }

    /**
     * Clears busy before running the row, so the highlight comes back if the entry keeps the menu
     * on screen.
     */
    private void finishMainMenu() {
        this.busy = false;
        runMainMenuEntry();
    }

    private void onReleasePlayMenu(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        // Code -6 leaves the play menu for the main menu, where applyState restores the main menu
        // cursor.
        if (code == -6) {
            this.selected = 0;
            requestState(0);
        } else if (code == -7 || code == 53 || action == 8) {
            this.host.requestBack();
        }
    }

    private void finishPlayMenu() {
        this.busy = false;
        runPlayMenuEntry();
    }

    private void onReleaseSettings(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == -6) {
            // Zeroing the cursor here makes applyState save 0 as the settings cursor, so settings
            // reopens on row 0.
            this.selected = 0;
            requestState(0);
        } else if (code == -7 || code == 53 || action == 8) {
            this.host.requestBack();
        }
    }

    /**
     * Acts only if a confirm set busy; see runSettingsEntry.
     */
    private void finishSettings() {
        runSettingsEntry();
    }

    /**
     * Code -6 leaves the help page; other keys are handled on hold.
     */
    private void onReleaseHelp(int code) {
        if (code == -6) {
            requestState(0);
        }
    }

    private void onReleaseAbout(int code) {
        if (code == -6) {
            requestState(0);
        }
    }

    /**
     * Every recognised key other than -6 re-requests a back event, so the navigation and confirm
     * in finishLanguageList run on the next update.
     */
    private void onReleaseLanguageList(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        if (code == -6) {
            requestState(0);
        } else if (code == -7 || code == 53 || action == 8) {
            this.host.requestBack();
        } else if (code == 50 || action == 1) {
            this.host.requestBack();
        } else if (code == 56 || action == 6) {
            this.host.requestBack();
        }
    }

    /**
     * Confirm saves the highlighted language: it reloads the labels, writes the two-byte state
     * (sound flag, language), and returns to the main menu. Up and down wrap through
     * Texts.languageCount entries and preview the hint texts in that language.
     */
    private void finishLanguageList(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        // Confirm makes the highlighted language the host language before reloading labels, and
        // clears busy before leaving.
        if (code == -7 || code == 53 || action == 8) {
            this.host.setLanguage(this.languageChoice);
            loadLabels(this.languageChoice);
            this.busy = false;
            // Settings record: byte 0 is 1 when sound is on and 0 otherwise, and byte 1 is the
            // language index.
            byte[] data = new byte[2];
            if (this.host.isSoundOn()) {
                data[0] = 1;
            } else {
                data[0] = 0;
            }
            data[1] = this.host.getLanguage();
            SaveData.saveState(data);
            requestState(0);
        } else if (code == 50 || action == 1) {
            // Up from the first language wraps to the last; with 3 languages, choice 0 becomes 2.
            if (this.languageChoice - 1 == -1) {
                this.languageChoice = Texts.languageCount - 1;
            } else {
                this.languageChoice--;
            }
            HudOverlay.setTexts(Texts.strings[this.languageChoice][10], Texts.strings[this.languageChoice][12]);
        } else if (code == 56 || action == 6) {
            // Down from the last language wraps to index 0.
            if (this.languageChoice + 1 == Texts.languageCount) {
                this.languageChoice = 0;
            } else {
                this.languageChoice++;
            }
            HudOverlay.setTexts(Texts.strings[this.languageChoice][10], Texts.strings[this.languageChoice][12]);
        }
    }

    /**
     * Codes -7 and -6 both store the current sound flag and language in the same two-byte record
     * as finishLanguageList, then open settings. Other keys are ignored.
     */
    private void onReleaseSoundQuestion(int code) {
        switch (code) {
            case -7:
            case -6:
                byte[] data = new byte[2];
                if (this.host.isSoundOn()) {
                    data[0] = 1;
                } else {
                    data[0] = 0;
                }
                data[1] = this.host.getLanguage();
                SaveData.saveState(data);
                requestState(2);
                return;
            default:
                return;
        }
    }

    /**
     * Code -6 asks the host for screen -1 and closes the menu; a confirm-type key returns to the
     * main menu.
     */
    private void onReleaseExitConfirm(int code) {
        int action = 0;
        try {
            action = this.host.getGameAction(code);
        } catch (IllegalArgumentException e) {
        }
        // The return ensures a -6 release never also runs the confirm branch below.
        if (code == -6) {
            this.host.setRequestedScreen(-1);
            requestState(-1);
            return;
        }
        if (code == -7 || code == 53 || action == 8) {
            this.selected = 0;
            requestState(0);
        }
    }

    /**
     * Code -6 resets saved progress and asks the host for screen 4, but not while busy is set.
     * Code -7 returns to the main menu.
     */
    private void onReleaseNewGameConfirm(int code) {
        if (code == -6) {
            if (!this.busy) {
                SaveData.resetGame();
                this.host.setRequestedScreen(4);
                requestState(-1);
            }
        } else if (code == -7) {
            requestState(0);
        }
    }

    /**
     * Maps the main menu cursor to its action: row 0 starts play, 1 opens the language list, 2
     * help, 3 about and 4 the exit confirm.
     */
    private void runMainMenuEntry() {
        switch (this.selected) {
            case 0: {
                this.selected = 0;
                // When the host reports no saved game, the record is created and saved first, and
                // play starts on screen 4 without showing the play menu.
                if (this.host.hasNoSaveData()) {
                    this.host.setNoSaveData(false);
                    // fresh progress record: first and last byte 0, the rest -1
                    byte[] progress = new byte[16];
                    progress[0] = 0;
                    for (byte i = 1; i < 15; i++) {
                        progress[i] = -1;
                    }
                    progress[15] = 0;
                    SaveData.saveGame(progress);
                    this.host.setRequestedScreen(4);
                    requestState(-1);
                    return;
                }
                // Loaded progress is copied into LevelProgress before the check below, so both
                // branches start with the stored stage values.
                applyProgress(SaveData.loadGame());
                byte[] progress = SaveData.loadGame();
                // A stored first byte of 0 sends the player straight to screen 4; any other value
                // opens the play menu with its two choices.
                if (progress[0] == 0) {
                    this.host.setRequestedScreen(4);
                    requestState(-1);
                    break;
                }
                requestState(1);
                return;
            }
            case 1:
                if (this.host.isSoundOn()) {
                    this.selected = 1;
                }
                requestState(5);
                return;
            case 2:
                requestState(3);
                return;
            case 3:
                requestState(4);
                return;
            case 4:
                requestState(7);
                break;
            default:
                break;
        }
    }

    /**
     * Copies the first stageProgress.length bytes into both progress tables, so the record must be
     * at least that long; the fresh record above has 16 bytes.
     */
    private static void applyProgress(byte[] progress) {
        for (int i = 0; i < LevelProgress.stageProgress.length; i++) {
            LevelProgress.stageProgress[i] = progress[i];
            LevelProgress.bestProgress[i] = progress[i];
        }
    }

    /**
     * Play row 0 asks the host for screen 4 and closes the menu. Row 1 opens the new-game confirm,
     * which can reset the saved game.
     */
    private void runPlayMenuEntry() {
        switch (this.selected) {
            case 0:
                this.host.setRequestedScreen(4);
                requestState(-1);
                return;
            case 1:
                requestState(8);
                break;
            default:
                break;
        }
    }

    /**
     * Runs only after a confirm set busy, and clears busy first. Only row 0 does anything, opening
     * the language list.
     */
    private void runSettingsEntry() {
        if (this.busy) {
            this.busy = false;
            switch (this.selected) {
                case 0:
                    requestState(5);
                    break;
                default:
                    break;
            }
        }
    }

}
