/*
 * Runs a map screen on a 176×208 canvas: numbered nodes, each with a state and an x/y position in
 * stageData, and a sprite that walks between linked nodes. Key events and each update call drive a
 * small state machine. requestState queues a state in pendingState, and the next update applies it
 * in changeState (exit action for the old state, then enter action for the new one) before running
 * that state's update. State 1 reads keys, 2 animates a walk through stepPath, 3 scrolls and fills
 * the next nodes through animateScroll and fillSlot, 4 closes bars, 5 shrinks a ring, and -1 hands
 * over to another screen. paint draws from the same fields those updates change.
 */
import javax.microedition.lcdui.Graphics;

public final class GameCanvas {
    // Three ints per stage: node state, x, y
    private int[] stageData;
    /**
     * 1-based number of the node the sprite stands on; its triple in stageData starts at (stage -
     * 1) * 3.
     */
    private int stage;
    /**
     * Node being walked to; equals stage when idle, and keyPressed acts only then.
     */
    private int nextStage;
    /**
     * Top-left of the 35×37 cell in images[24] chosen by setSpriteFrame, used for the decoration
     * sprites.
     */
    private int spriteX;
    private int spriteY;
    /**
     * paint draws the board only while this is true; updateFail clears it when the ring has
     * closed.
     */
    private boolean transitioning;
    /**
     * -2 means no change is queued; any other value is applied at the start of the next update.
     */
    private int pendingState = -2;
    /**
     * [0] previous clock reading, [1] latest reading, [2] milliseconds accumulated; shared by
     * stepPath and animateScroll, which each zero [2] when their threshold fires.
     */
    private long[] timestamps = new long[3];
    /**
     * animateScroll phase: 0 closes the bars, 2 scrolls down and does the work, 1 scrolls back and
     * opens the bars, -1 finishes.
     */
    private byte scrollPhase;
    private int subStep;
    private int scrollX;
    private int scrollY;
    /**
     * animX/animY track the camera during a walk as negated board coordinates and are copied to
     * scrollX/scrollY only inside the limits checked in stepPath.
     */
    private int animX;
    private int animY;
    /**
     * 1 forward, 2 down, 3 left, 4 right; selects the branch stepPath runs.
     */
    private byte moveDirection;
    /**
     * 3 faces left, 4 faces right; picks the player sheet in drawBoard and which successor a
     * forward or down step takes.
     */
    private byte facing;
    /**
     * Advanced on every walk tick that has not arrived; it runs 2 to 6 and then loops 3 to 6,
     * bounded by the length of hopSpeeds.
     */
    private byte hopStep;
    private static final byte[] hopSpeeds = {7, 6, 1, 2, 3, 4, 5};
    /**
     * Sprite displacement from its node during a walk, added when drawing and zeroed on arrival.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Walk frame 0..3, each frame a 16-pixel-wide cell of the player sheet.
     */
    private int frame;
    /**
     * First-call flag shared by stepPath and fillSlot; each sets it on entry and clears it when
     * finished, so it must be false whenever state 2 or 3 begins.
     */
    private boolean pathInitialized;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    private int deltaX;
    private int deltaY;
    private int totalDx;
    private int totalDy;
    private int stepCount;
    private int stepIndex;
    private int radius;
    private int[][] circlePoints;
    /**
     * Height in pixels of the dark bars paint fills from the top and the bottom edge.
     */
    private int fadeLevel;
    /**
     * Pixels scrolled down in animateScroll phase 2, undone one per update in phase 1.
     */
    private int fadeCounter;
    /**
     * Cell of images[24] drawn for every node whose state is below 5, advanced by fillSlot.
     */
    private int fillX;
    private int fillY;
    private int fillPhase;
    /**
     * slotA/slotB hold the node indexes fillSlot animates; 0 means no slot, which works because
     * every pairIndexA entry is at least 2, so a real slot index is at least 1.
     */
    private int slotA;
    private int slotB;
    /**
     * Milliseconds since a held direction last repeated; a repeat fires at 500.
     */
    private long idleTime;
    /**
     * Held direction, 0 for none, otherwise 1..4 with the same meaning as moveDirection.
     */
    private byte keyAction;
    /**
     * [0] previous and [1] latest clock reading for the key-repeat timer.
     */
    private long[] frameTimes = new long[2];
    /**
     * Two successor stage numbers per stage at (stage - 1) * 2: the first is taken facing left,
     * the second facing right. For example, stage 2 reads indexes 2 and 3, giving 4 and 5.
     */
    private static final int[] pairIndexA = {2, 3, 4, 5, 5, 6, 7, 8, 8, 9, 9, 10, 11, 12, 12, 13, 13, 14, 14, 15, 11, 11, 12, 12, 18, 19, 14,
            14, 15, 15, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22};
    /**
     * Indexed by stage - 2: the stage reached by stepping down from the rows listed in
     * tryStepDown.
     */
    private static final int[] pairIndexB = {1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8, 9, 10, 10, 11, 12, 13, 14, 15, 15, 19};
    /**
     * First and last stage of each stage's row at (stage - 1) * 2; stage 5 reads indexes 8 and 9,
     * giving 4 and 6, so it cannot move left from 4 or right from 6.
     */
    private static final int[] pairIndexC = {1, 1, 2, 3, 2, 3, 4, 6, 4, 6, 4, 6, 7, 10, 7, 10, 7, 10, 7, 10, 11, 15, 11, 15, 11, 15, 11, 15,
            11, 15, 18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 18, 19, 22, 22};
    /**
     * Nine triples of (sprite cell, x, y) drawn by drawBoard as fixed decoration.
     */
    private static final int[] pairIndexD = {0, -5, 133, 0, 166, 200, 0, 37, 261, 0, 111, 306, 2, 185, 131, 2, 143, 267, 2, 38, 317, 3, 2, 206,
            3, 169, 328};
    private GameCanvas2 display;
    /**
     * Current state; starts at 0 before any change has run.
     */
    private int state;
    /**
     * Counts 0..9 and wraps in every animating update.
     */
    private int tick;

    static {
        byte[] stageRows = {9, 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 9, 9, 9, 9, 9, 9, 4};
    }

    private void enterPlayState() {
        // HUD texts are set only when no direction is still held from the walk that just ended.
        if (keyAction == 0) {
            HudOverlay.setTexts(Texts.strings[this.display.getLanguage()][10], Texts.strings[this.display.getLanguage()][20]);
        }
        // Restarts the repeat clock from now, and idleTime at 500 makes a still-held direction
        // repeat on the first play update.
        this.frameTimes[1] = System.currentTimeMillis();
        this.idleTime = 500L;
        // Play runs at a 200 ms loop delay; every animating state uses 20 ms.
        this.display.setFrameDelay(200L);
    }

    private void enterClearState() {
        HudOverlay.setTexts("", "");
        this.tick = 0;
        this.display.setFrameDelay(20L);
    }

    private void enterResultState() {
        HudOverlay.setTexts("", "");
        this.tick = 0;
        // Zeroing the latest reading makes animateScroll take a fresh reading, so its first
        // measured delta is 0.
        this.timestamps[1] = 0;
        this.display.setFrameDelay(20L);
    }

    private void enterOverState() {
        HudOverlay.setTexts("", "");
        this.tick = 0;
        this.display.setFrameDelay(20L);
    }

    private void enterLevelState() {
        HudOverlay.setTexts("", "");
        // One offset pair per degree, refilled each paint from the current radius.
        this.circlePoints = new int[360][2];
        // 156 shrinks by 10 per update, so the ring closes after 16 updates (156 - 160 = -4).
        this.radius = 156;
        this.tick = 0;
        this.display.setFrameDelay(20L);
    }

    /**
     * Frees the four images drawBoard draws (24, 26, 28, 29) and then has ImageManager unload and
     * reload.
     */
    public static void releaseImages() {
        ImageManager.release(24);
        ImageManager.release(26);
        ImageManager.release(28);
        ImageManager.release(29);
        ImageManager.unloadAndReload();
    }

    private void applySelection() {
        // Runs when leaving the walk state: stores the stage just reached, capped at 16, and
        // saves.
        LevelProgress.setStage(clampedStage());
        SaveData.saveGame(LevelProgress.bestProgress);
    }

    private static void refreshBoard() {
        SaveData.saveGame(LevelProgress.bestProgress);
    }

    private static void resetBoard() {
        // Runs when leaving state 4: puts the stored stage back to 1 before saving.
        LevelProgress.setStage((byte) 1);
        SaveData.saveGame(LevelProgress.bestProgress);
    }

    private void requestState(int newState) {
        // Input is blocked only while still in the starting state 0; changeState unblocks it
        // unless the new state is -1.
        if (this.state == 0) {
            this.display.setInputBlocked(true);
        }
        this.pendingState = newState;
        // Wakes the loop so the queued change is applied by the next update even if play had
        // paused it.
        this.display.resumeThread();
    }

    private void changeState() {
        // Requesting the current state is a no-op apart from the pendingState reset being skipped.
        if (this.state == this.pendingState) {
            return;
        }
        if (this.state == -1) {
            // Leaving -1 pauses the display and blocks input; the unblock below then runs, because
            // the new state differs from -1.
            this.display.setPaused(true);
            this.display.setInputBlocked(true);
        }
        // Exit actions run while state still holds the old value.
        switch (this.state) {
            case 2:
                applySelection();
                break;
            case 3:
                refreshBoard();
                break;
            case 4:
                resetBoard();
                break;
        }
        this.state = this.pendingState;
        switch (this.state) {
            case 1:
                enterPlayState();
                break;
            case 2:
                enterClearState();
                break;
            case 3:
                enterResultState();
                break;
            case 4:
                enterOverState();
                break;
            case 5:
                enterLevelState();
                break;
        }
        // Cleared only after the enter actions, so an enter action that called requestState would
        // have its request dropped here.
        this.pendingState = -2;
        if (this.state != -1) {
            this.display.setInputBlocked(false);
        }
        this.display.repaintIfVisible();
        // Ensures the loop is running to drive the new state.
        if (!this.display.isRunning()) {
            this.display.resumeThread();
        }
    }

    private void setSpriteFrame(int index) {
        // Maps 0..4 onto a grid of 35×37 cells in images[24], three on the first row and two on
        // the second; other values keep the previous cell. fillSlot uses the same grid.
        switch (index) {
            case 0:
                this.spriteX = 0;
                this.spriteY = 0;
                return;
            case 1:
                this.spriteX = 35;
                this.spriteY = 0;
                return;
            case 2:
                this.spriteX = 70;
                this.spriteY = 0;
                return;
            case 3:
                this.spriteX = 0;
                this.spriteY = 37;
                return;
            case 4:
                this.spriteX = 35;
                this.spriteY = 37;
                return;
            default:
                return;
        }
    }

    private byte clampedStage() {
        // Every stage above 15 collapses to 16, so stages 16..22 share one progress slot.
        if (this.stage > 15) {
            return (byte) 16;
        }
        return (byte) this.stage;
    }

    private int getStageValue() {
        // Same cap as clampedStage: stages above 15 read index 15, others read stage - 1.
        if (this.stage > 15) {
            return LevelProgress.stageProgress[15];
        }
        return LevelProgress.stageProgress[this.stage - 1];
    }

    private static int triangular(int n) {
        // Returns 1 + n(n + 1) / 2; for example n = 4 adds 1+2+3+4 to 1, giving 11, and n = 5 and
        // 6 give 16 and 22. These values bound node groups in drawBoard, stepPath and
        // animateScroll.
        int result = 1;
        int counter = 1;
        for (int i = 0; i < n; i++) {
            result += counter;
            counter++;
        }
        return result;
    }

    public final void paint(Graphics g) {
        if (this.transitioning) {
            drawBoard(g);
        }
        // The bars are drawn after the board, with the clip reset, so they cover it; the bottom
        // bar's 208-pixel height runs past the screen edge.
        ImageManager.resetClip(g);
        g.setColor(20, 28, 74);
        g.fillRect(0, 0, 176, this.fadeLevel);
        g.fillRect(0, 208 - this.fadeLevel, 176, 208);
        if (this.state == 5) {
            drawRing(g);
        }
        if (this.state == 1) {
            HudOverlay.drawBanners(g);
        }
    }

    private void drawRing(Graphics g) {
        // radius1 and radius2 hold the ring centre: the player's drawn position plus 8, half the
        // 16-pixel sprite width.
        int radius1 = this.stageData[((this.stage - 1) * 3) + 1] + this.scrollX + 71 + this.offsetX + 10 + 8;
        int radius2 = this.stageData[((this.stage - 1) * 3) + 2] + this.scrollY + 86 + this.offsetY - 10 + 8;
        ImageManager.resetClip(g);
        g.setColor(20, 28, 74);
        for (int i = 0; i < 360; i++) {
            // Each table entry times the radius, shifted right 16, treats the table values as
            // 16-bit fixed-point factors.
            this.circlePoints[i][0] = (EmptyIntArrays.emptyFirst[i] * this.radius) >> 16;
            this.circlePoints[i][1] = (EmptyIntArrays.emptySecond[i] * this.radius) >> 16;
        }
        // Four rectangles cover everything outside the square of side 2 * radius around the
        // centre.
        g.fillRect(0, 0, 176, radius2 - this.radius);
        g.fillRect(0, 0 + radius2 + this.radius, 176, 208);
        g.fillRect(0, 0 + radius2 - this.radius, radius1 - this.radius, this.radius * 2);
        g.fillRect(0 + radius1 + this.radius, 0 + radius2 - this.radius, 176, this.radius * 2);
        // Per-degree strips, one loop per quarter, fill the gaps between the circle edge and that
        // square.
        for (int i = 270; i < 359; i++) {
            g.fillRect(0 + radius1 + this.circlePoints[i][0], 0 + radius2 + this.circlePoints[i][1], radius1 + this.radius, this.circlePoints[i + 1][1] - this.circlePoints[i][1]);
        }
        for (int i = 0; i < 90; i++) {
            g.fillRect(0 + radius1 + this.circlePoints[i][0], 0 + radius2 + this.circlePoints[i][1], radius1 + this.radius, (this.circlePoints[i][1] + this.circlePoints[i + 1][1]) - 1);
        }
        for (int i2 = 90; i2 < 180; i2++) {
            g.fillRect((0 + radius1) - (this.radius - this.circlePoints[i2][0]), 0 + radius2 + this.circlePoints[i2][1], this.radius, (this.circlePoints[i2][1] + this.circlePoints[i2 + 1][1]) - 1);
        }

        for (int i = 180; i < 270; i++) {
            g.fillRect((0 + radius1) - (this.radius - this.circlePoints[i][0]), 0 + radius2 + this.circlePoints[i][1], this.radius, (this.circlePoints[i][1] - this.circlePoints[i + 1][1]) + 1);
        }
    }

    private void drawBoard(Graphics g) {
        g.setColor(58, 125, 188);
        g.fillRect(0, 0, 176, 208);
        // Board positions become screen positions by adding scrollX + 71 and scrollY + 86, as in
        // every draw below.
        for (int i = 0; i < pairIndexD.length / 3; i++) {
            setSpriteFrame(pairIndexD[i * 3]);
            ImageManager.drawImageClipped(g, ImageManager.images[24], this.spriteX, this.spriteY, 35, 37, pairIndexD[(i * 3) + 1] + this.scrollX + 71, pairIndexD[(i * 3) + 2] + this.scrollY + 86, 0);
        }
        // Skips the last node and any node with state -1; states 5 and 6 show the finished cell,
        // lower states show the cell fillSlot is animating.
        for (int i2 = 0; i2 < (this.stageData.length / 3) - 1; i2++) {
            if (this.stageData[i2 * 3] != -1) {
                if (this.stageData[i2 * 3] >= 5) {
                    ImageManager.drawImageClipped(g, ImageManager.images[24], 35, 37, 35, 37, this.stageData[(i2 * 3) + 1] + this.scrollX + 71, this.stageData[(i2 * 3) + 2] + this.scrollY + 86, 0);
                } else {
                    ImageManager.drawImageClipped(g, ImageManager.images[24], this.fillX, this.fillY, 35, 37, this.stageData[(i2 * 3) + 1] + this.scrollX + 71, this.stageData[(i2 * 3) + 2] + this.scrollY + 86, 0);
                }
            }
        }
        g.setColor(255, 244, 243);
        ImageManager.resetClip(g);
        // A light area 500 pixels tall ends just below the row of node index 11 (triangular(4)).
        g.fillRect(0, this.stageData[(triangular(4) * 3) + 2] + this.scrollY + 86 - 45 + 14 - 500, 176, 500);
        // Draws a 23×23 marker for node indexes 10..14, between triangular(4) - 1 and
        // triangular(5) - 1.
        for (int i4 = triangular(4) - 1; i4 < triangular(5) - 1; i4++) {
            ImageManager.drawImageClipped(g, ImageManager.images[24], 121, 13, 23, 23, this.stageData[(i4 * 3) + 1] + this.scrollX + 71 - 19 + 27, this.stageData[(i4 * 3) + 2] + this.scrollY + 86 - 45 + 14, 0);
        }
        for (int i4 = 0; i4 < this.stageData.length / 3; i4++) {
            // Every node in state 6 gets the 42×27 overlay, including the last node, which the
            // earlier loop skips.
            if (this.stageData[i4 * 3] == 6) {
                ImageManager.drawImageClipped(g, ImageManager.images[24], 70, 37, 42, 27, (this.stageData[(i4 * 3) + 1] + this.scrollX + 71) - 3, (this.stageData[(i4 * 3) + 2] + this.scrollY + 86) - 21, 0);
            }
        }
        // Only the first 10 node indexes get the 21×13 mark when in state 6.
        for (int i5 = 0; i5 < triangular(4) - 1; i5++) {
            if (this.stageData[i5 * 3] == 6) {
                ImageManager.drawImageClipped(g, ImageManager.images[24], 123, 0, 21, 13, (this.stageData[(i5 * 3) + 1] + this.scrollX + 71) + 8, (this.stageData[(i5 * 3) + 2] + this.scrollY + 86) - 34, 0);
            }
        }
        // images[26] marks a node in state 5 or 6 whose bestProgress is 3: indexes 0..14 use their
        // own entry, and only index 21 of the rest uses entry 15.
        for (int i6 = 0; i6 < triangular(6); i6++) {
            if (this.stageData[i6 * 3] >= 5) {
                if (i6 < triangular(5) - 1) {
                    if (LevelProgress.bestProgress[i6] == 3) {
                        ImageManager.drawImageClipped(g, ImageManager.images[26], 0, 0, ImageManager.images[26].getWidth(), ImageManager.images[26].getHeight(), this.stageData[(i6 * 3) + 1] + this.scrollX + 71 + 15, this.stageData[(i6 * 3) + 2] + this.scrollY + 86 - 4, 0);
                    }
                } else if (i6 == triangular(6) - 1 && LevelProgress.bestProgress[15] == 3) {
                    ImageManager.drawImageClipped(g, ImageManager.images[26], 0, 0, ImageManager.images[26].getWidth(), ImageManager.images[26].getHeight(), this.stageData[(i6 * 3) + 1] + this.scrollX + 71 + 15, this.stageData[(i6 * 3) + 2] + this.scrollY + 86 - 4, 0);
                }
            }
        }
        // Facing left reads frames from the right end of images[28]: frame 0 is the last 16-pixel
        // cell.
        if (this.facing == 3) {
            ImageManager.drawImageClipped(g, ImageManager.images[28], ImageManager.images[28].getWidth() - ((this.frame + 1) * 16), 0, 16, 25, this.stageData[((this.stage - 1) * 3) + 1] + this.scrollX + 71 + this.offsetX + 10, this.stageData[((this.stage - 1) * 3) + 2] + this.scrollY + 86 + this.offsetY - 10, 0);
            return;
        }
        ImageManager.drawImageClipped(g, ImageManager.images[29], this.frame * 16, 0, 16, 25, this.stageData[((this.stage - 1) * 3) + 1] + this.scrollX + 71 + this.offsetX + 10, this.stageData[((this.stage - 1) * 3) + 2] + this.scrollY + 86 + this.offsetY - 10, 0);
    }

    public final boolean update() {
        // A queued change is applied first, so the dispatch below runs the new state in the same
        // call.
        if (this.pendingState != -2) {
            changeState();
        }
        switch (this.state) {
            case -1:
                // false when inactive; every other state returns true.
                return false;
            case 1:
                updateTimedMove();
                break;
            case 2:
                updateMove();
                break;
            case 3:
                updateClear();
                break;
            case 4:
                updateWin();
                break;
            case 5:
                updateFail();
                break;
        }
        return true;
    }

    private void updateTimedMove() {
        this.frameTimes[0] = this.frameTimes[1];
        this.frameTimes[1] = System.currentTimeMillis();
        if (this.keyAction != 0) {
            // Time is added only while a direction is held, and a repeat runs the same step
            // function the key press used.
            this.idleTime += this.frameTimes[1] - this.frameTimes[0];
            if (this.idleTime >= 500) {
                this.idleTime = 0L;
                switch (this.keyAction) {
                    case 1:
                        if (tryStepForward()) {
                            requestState(2);
                            break;
                        }
                        break;
                    case 2:
                        if (tryStepDown()) {
                            requestState(2);
                            break;
                        }
                        break;
                    case 3:
                        if (tryStepLeft()) {
                            requestState(2);
                            break;
                        }
                        break;
                    case 4:
                        if (tryStepRight()) {
                            requestState(2);
                            break;
                        }
                        break;
                }
            }
        }
        // Play state pauses the loop after each update unless a state change is queued. Key events
        // and requestState resume it.
        if (this.pendingState == -2) {
            this.display.pauseThread();
        }
        this.display.repaintIfVisible();
    }

    private void updateMove() {
        // Dispatches only once stepPath has reached the final node, not a waypoint.
        if (stepPath()) {
            this.frame = 0;
            // Checks whether the held direction can continue from the new node. keyReleased here
            // only clears keyAction, because its other branches need state 1, and play then starts
            // without a repeat.
            switch (this.keyAction) {
                case 1:
                    if (this.stageData[((this.stage - 1) * 3) + 0] != 6) {
                        keyReleased(this.display.heldKey);
                        break;
                    }
                    break;
                case 2:
                    if (!canStepDown()) {
                        keyReleased(this.display.heldKey);
                        break;
                    }
                    break;
                case 3:
                    if (this.stage != pairIndexC[((this.stage - 1) * 2) + 0] && this.stageData[(pairIndexB[this.stage - 3] - 1) * 3] == 6) {
                        break;
                    } else {
                        keyReleased(this.display.heldKey);
                        break;
                    }
                case 4:
                    if (this.stage != pairIndexC[((this.stage - 1) * 2) + 1] && this.stageData[(pairIndexB[this.stage - 2] - 1) * 3] == 6) {
                        break;
                    } else {
                        keyReleased(this.display.heldKey);
                        break;
                    }
            }
            requestState(1);
        }
        this.tick++;
        if (this.tick == 10) {
            this.tick = 0;
        }
        this.display.repaintIfVisible();
    }

    private void updateClear() {
        this.tick++;
        if (this.tick == 10) {
            this.tick = 0;
        }
        // On completion progress is saved and play resumes.
        if (animateScroll()) {
            SaveData.saveGame(LevelProgress.bestProgress);
            requestState(1);
        }
        this.display.repaintIfVisible();
    }

    private void updateFail() {
        this.tick++;
        if (this.tick == 10) {
            this.tick = 0;
        }
        shrinkRadius();
        // After the ring has closed, the board stops drawing and control passes to screen 4.
        if (this.radius <= 0) {
            this.display.repaintIfVisible();
            this.transitioning = false;
            this.display.setRequestedScreen(4);
            requestState(-1);
            return;
        }
        this.display.repaintIfVisible();
    }

    private void updateWin() {
        this.tick++;
        if (this.tick == 10) {
            this.tick = 0;
        }
        this.display.repaintIfVisible();
        // The slide ends only after a repaint with the bars nearly covering the screen.
        if (isSlideDone()) {
            this.display.setRequestedScreen(5);
            requestState(-1);
        }
    }

    private boolean animateScroll() {
        // The animation runs only while stage is below 11 (triangular(4)) or every stage is
        // complete; otherwise it reports done at once and updateClear goes straight back to play.
        if (this.stage < triangular(4) || LevelProgress.isAllComplete()) {
            switch (this.scrollPhase) {
                case 0:
                    // From 0, the bars reach 50 pixels in 10 updates.
                    this.fadeLevel += 5;
                    if (this.fadeLevel >= 50) {
                        this.scrollPhase = 2;
                        return false;
                    }
                    return false;
                case 1:
                    // Scrolls back the fadeCounter pixels first, then opens the bars 5 pixels per
                    // update.
                    if (this.fadeCounter != 0) {
                        this.fadeCounter--;
                        this.scrollY--;
                        return false;
                    }
                    this.fadeLevel -= 5;
                    if (this.fadeLevel <= 0) {
                        this.scrollPhase = -1;
                        return false;
                    }
                    return false;
                case 2:
                    if (LevelProgress.isAllComplete()) {
                        // With all stages complete the view scrolls 50 pixels, waits 500 ms, then
                        // sets node index 12 (stage 13) to state 6.
                        if (this.fadeCounter < 50) {
                            this.fadeCounter++;
                            this.scrollY++;
                        } else {
                            // A zeroed reading, as left by enterResultState, is replaced with now
                            // so the first delta is 0 rather than the full clock value.
                            if (this.timestamps[1] == 0) {
                                this.timestamps[1] = System.currentTimeMillis();
                            }
                            this.timestamps[0] = this.timestamps[1];
                            this.timestamps[1] = System.currentTimeMillis();
                            this.timestamps[2] = this.timestamps[2] + (this.timestamps[1] - this.timestamps[0]);
                            if (this.timestamps[2] >= 500) {
                                this.stageData[36] = 6;
                                this.scrollPhase = 1;
                                this.timestamps[2] = 0;
                            }
                        }
                    } else if (this.fadeCounter < 25) {
                        this.fadeCounter++;
                        this.scrollY++;
                    } else {
                        if (this.timestamps[1] == 0) {
                            this.timestamps[1] = System.currentTimeMillis();
                        }
                        this.timestamps[0] = this.timestamps[1];
                        this.timestamps[1] = System.currentTimeMillis();
                        this.timestamps[2] = this.timestamps[2] + (this.timestamps[1] - this.timestamps[0]);
                        if (this.timestamps[2] >= 75) {
                            if (fillSlot()) {
                                this.scrollPhase = 1;
                            }
                            this.timestamps[2] = 0;
                        }
                    }
                    return false;
                default:
                    // Resetting to 0 here readies the next clear; returning true ends state 3.
                    this.scrollPhase = 0;
                    return true;
            }
        }
        return true;
    }

    private boolean isSlideDone() {
        // From 0 it takes 54 updates: 106 * 2 = 212 is not over 213, 108 * 2 = 216 is, and the two
        // bars of 108 cover all 208 rows.
        this.fadeLevel += 2;
        if (this.fadeLevel * 2 > 213) {
            return true;
        }
        return false;
    }

    private void shrinkRadius() {
        this.radius -= 10;
    }

    private boolean stepPath() {
        // Runs once per walk segment: it reads both endpoints and faces the sprite toward the
        // target.
        if (!this.pathInitialized) {
            this.targetX = this.stageData[((this.nextStage - 1) * 3) + 1];
            this.targetY = this.stageData[((this.nextStage - 1) * 3) + 2];
            this.startX = this.stageData[((this.stage - 1) * 3) + 1];
            this.startY = this.stageData[((this.stage - 1) * 3) + 2];
            if (this.startX > this.targetX) {
                this.facing = 3;
            } else {
                this.facing = 4;
            }
            this.stepIndex = 0;
            this.totalDx = this.targetX - this.startX;
            this.totalDy = this.targetY - this.startY;
            // Diagonal walks move 6 pixels of height per step; stepCount takes the sign of
            // totalDy.
            this.stepCount = this.totalDy / 6;
            this.timestamps[1] = System.currentTimeMillis();
            this.pathInitialized = true;
        }
        this.timestamps[0] = this.timestamps[1];
        this.timestamps[1] = System.currentTimeMillis();
        this.timestamps[2] = this.timestamps[2] + (this.timestamps[1] - this.timestamps[0]);
        // A step runs only after 100 ms have accumulated, so the walk speed does not depend on the
        // loop delay.
        if (this.timestamps[2] >= 100) {
            this.frame++;
            if (this.frame == 4) {
                this.frame = 0;
            }
            switch (this.moveDirection) {
                // For a target 60 pixels up and 30 right, stepCount = -10; at step 3, deltaY = 3 *
                // -60 / -10 = 18 and deltaX = 3 * 30 / -10 = -9, so offsets are -18 and 9, moving
                // up and right. The negative count is why the end test uses Math.abs.
                case 1:
                    this.stepIndex++;
                    this.deltaX = (this.stepIndex * this.totalDx) / this.stepCount;
                    this.deltaY = (this.stepIndex * this.totalDy) / this.stepCount;
                    this.offsetX = -this.deltaX;
                    this.offsetY = -this.deltaY;
                    this.animX = (-this.startX) + this.deltaX;
                    this.animY = (-this.startY) + this.deltaY;
                    if (this.stepIndex >= Math.abs(this.stepCount)) {
                        this.animX = -this.targetX;
                        this.animY = -this.targetY;
                        break;
                    }
                    break;
                case 2:
                    // Downward targets give a positive stepCount, so offsets equal the deltas and
                    // the plain comparison ends the walk.
                    this.stepIndex++;
                    this.deltaX = (this.stepIndex * this.totalDx) / this.stepCount;
                    this.deltaY = (this.stepIndex * this.totalDy) / this.stepCount;
                    this.offsetX = this.deltaX;
                    this.offsetY = this.deltaY;
                    this.animX = (-this.startX) - this.deltaX;
                    this.animY = (-this.startY) - this.deltaY;
                    if (this.stepIndex >= this.stepCount) {
                        this.animX = -this.targetX;
                        this.animY = -this.targetY;
                        break;
                    }
                    break;
                case 3:
                    // A zero animY is replaced with the start row before horizontal motion.
                    if (this.animY == 0) {
                        this.animY = -this.startY;
                    }
                    // Moves the camera 6 pixels toward the target and the sprite offset by 6 the
                    // other way; an overshoot is snapped to the target by the end test.
                    if (this.animX < (-this.targetX)) {
                        this.animX += 6;
                        this.offsetX -= 6;
                    } else {
                        this.animX -= 6;
                        this.offsetX += 6;
                    }
                    if (this.animX >= (-this.targetX)) {
                        this.animX = -this.targetX;
                        this.animY = -this.targetY;
                        break;
                    }
                    break;
                case 4:
                    if (this.animY == 0) {
                        this.animY = -this.startY;
                    }
                    if (this.animX < (-this.targetX)) {
                        this.animX += 6;
                        this.offsetX -= 6;
                    } else {
                        this.animX -= 6;
                        this.offsetX += 6;
                    }
                    if (this.animX <= (-this.targetX)) {
                        this.animX = -this.targetX;
                        this.animY = -this.targetY;
                        break;
                    }
                    break;
            }
            // The camera follows horizontally only while -animX lies between the x of node index
            // 15 plus 79 and the x of the second-to-last node minus 79.
            if ((-this.animX) >= this.stageData[((triangular(5) - 1) * 3) + 1] + 71 + 8 && (-this.animX) <= this.stageData[this.stageData.length - 5] - 71 - 8) {
                this.scrollX = this.animX;
            }
            // The camera follows vertically only while -animY is at least the last node's y plus
            // 86 minus the height of images[26].
            if ((-this.animY) >= this.stageData[this.stageData.length - 1] + 86 - ImageManager.images[26].getHeight()) {
                this.scrollY = this.animY;
            }
            // Arrival requires both axes exactly on target; the snaps above make that exact.
            if (this.animX == (-this.targetX) && this.animY == (-this.targetY)) {
                this.offsetX = 0;
                this.offsetY = 0;
                this.hopStep = 0;
                this.pathInitialized = false;
                // Nodes 18 and 19 are waypoints between 13 and 22: arriving there sets the far end
                // as the new target and returns false, so the walk continues with a fresh path.
                if (this.nextStage == 18) {
                    if (this.stage == 13) {
                        this.stage = this.nextStage;
                        this.nextStage = 22;
                    } else {
                        this.stage = this.nextStage;
                        this.nextStage = 13;
                    }
                    return false;
                } else if (this.nextStage == 19) {
                    if (this.stage == 22) {
                        this.stage = this.nextStage;
                        this.nextStage = 13;
                    } else {
                        this.stage = this.nextStage;
                        this.nextStage = 22;
                    }
                    return false;
                } else {
                    this.stage = this.nextStage;
                    return true;
                }
            } else {
                // 0 becomes 2 at once; reaching 7 (hopSpeeds.length) wraps to 3, so the cycle is
                // 2, 3, 4, 5, 6, 3, 4...
                this.hopStep = (byte) (this.hopStep + 1);
                if (this.hopStep < 2) {
                    this.hopStep = 2;
                } else if (this.hopStep >= hopSpeeds.length) {
                    this.hopStep = 3;
                }
                this.timestamps[2] = 0;
                return false;
            }
        }
        return false;
    }

    private boolean fillSlot() {
        // Picks the current stage's two successors; a successor not yet at state 5 becomes a slot
        // and has both progress entries set to 0.
        if (!this.pathInitialized) {
            if (this.stageData[(pairIndexA[((this.stage - 1) * 2) + 0] - 1) * 3] < 5) {
                this.slotA = pairIndexA[((this.stage - 1) * 2) + 0] - 1;
                LevelProgress.stageProgress[this.slotA] = 0;
                LevelProgress.bestProgress[this.slotA] = 0;
            } else {
                this.slotA = 0;
            }
            if (this.stageData[(pairIndexA[((this.stage - 1) * 2) + 1] - 1) * 3] < 5) {
                this.slotB = pairIndexA[((this.stage - 1) * 2) + 1] - 1;
                LevelProgress.stageProgress[this.slotB] = 0;
                LevelProgress.bestProgress[this.slotB] = 0;
            } else {
                this.slotB = 0;
            }
            this.fillPhase = 0;
            this.subStep = 0;
            this.pathInitialized = true;
        }
        // Selects the cell drawn for nodes below state 5; phase 5 keeps the last cell.
        switch (this.fillPhase) {
            case 0:
                this.fillX = 0;
                this.fillY = 0;
                break;
            case 1:
                this.fillX = 35;
                this.fillY = 0;
                break;
            case 2:
                this.fillX = 70;
                this.fillY = 0;
                break;
            case 3:
                this.fillX = 0;
                this.fillY = 37;
                break;
            case 4:
                this.fillX = 35;
                this.fillY = 37;
                break;
        }
        this.subStep++;
        // Each phase lasts two calls, and the new phase number becomes the state of the slot being
        // filled, slotA before slotB.
        if (this.subStep == 2) {
            this.fillPhase++;
            this.subStep = 0;
            if (this.slotA != 0) {
                if (this.stageData[this.slotA * 3] < 5) {
                    this.stageData[this.slotA * 3] = this.fillPhase;
                }
            } else if (this.stageData[this.slotB * 3] < 5) {
                this.stageData[this.slotB * 3] = this.fillPhase;
            }
        }
        // When slotA reaches state 5 it is dropped, and the phase restarts at 0 if slotB is still
        // waiting.
        if (this.fillPhase == 5) {
            if (this.slotA != 0) {
                this.slotA = 0;
                if (this.slotB != 0) {
                    this.fillPhase = 0;
                }
            } else if (this.slotB != 0) {
                this.slotB = 0;
            }
        }
        // With one slot the phases take 10 calls to reach 5 and 2 more to reach 6; at 75 ms per
        // call that is about 900 ms. The current node is then set to 6, the state that allows
        // stepping forward.
        if (this.fillPhase == 6) {
            this.stageData[((this.stage - 1) * 3) + 0] = 6;
            this.pathInitialized = false;
            return true;
        }
        return false;
    }

    private void initBoard() {
        // Board-wide setup: the first 10 nodes get state 6, the rest state 5, then node index 12
        // and the last node are set apart, and every progress entry becomes 3 and is saved.
        for (int i = 0; i < 10; i++) {
            this.stageData[i * 3] = 6;
        }
        for (int i2 = 10; i2 < (this.stageData.length / 3) - 1; i2++) {
            this.stageData[i2 * 3] = 5;
        }
        this.stageData[36] = 6;
        this.stageData[this.stageData.length - 3] = 5;
        for (int i3 = 0; i3 < LevelProgress.stageProgress.length; i3++) {
            LevelProgress.stageProgress[i3] = 3;
            LevelProgress.bestProgress[i3] = 3;
        }
        SaveData.saveGame(LevelProgress.bestProgress);
    }

    private void initHardBoard() {
        // Like initBoard but without the node index 12 and last-node overrides; progress is 3
        // except index 12 at 2 and the last entry at 0.
        for (int i = 0; i < 10; i++) {
            this.stageData[i * 3] = 6;
        }
        for (int i2 = 10; i2 < (this.stageData.length / 3) - 1; i2++) {
            this.stageData[i2 * 3] = 5;
        }
        for (int i3 = 0; i3 < LevelProgress.stageProgress.length - 1; i3++) {
            LevelProgress.stageProgress[i3] = 3;
            LevelProgress.bestProgress[i3] = 3;
        }
        LevelProgress.stageProgress[12] = 2;
        LevelProgress.bestProgress[12] = 2;
        LevelProgress.stageProgress[LevelProgress.stageProgress.length - 1] = 0;
        LevelProgress.bestProgress[LevelProgress.stageProgress.length - 1] = 0;
        SaveData.saveGame(LevelProgress.bestProgress);
    }

    public final void releaseKey() {
        this.keyAction = 0;
    }

    public final void keyPressed(int keyCode) {
        int key = 0;
        // A code the display rejects leaves key at 0, so only the raw keyCode tests below can
        // match.
        try {
            key = this.display.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (this.state == 1) {
            // Keys act only in play and only when no walk is pending.
            if (this.nextStage == this.stage) {
                if (this.display.isCheatEnabled()) {
                    // KEY_NUM1 (49), KEY_NUM3 (51) and KEY_NUM7 (55) act only when the display
                    // enables them; 51 marks the current world complete and requests state 4 at
                    // stage 16 or above, otherwise state 3.
                    if (keyCode == 49) {
                        initBoard();
                        SaveData.saveGame(LevelProgress.bestProgress);
                        this.display.repaintIfVisible();
                        return;
                    } else if (keyCode == 51) {
                        LevelProgress.stageProgress[LevelProgress.getWorldIndex()] = 3;
                        LevelProgress.bestProgress[LevelProgress.getWorldIndex()] = 3;
                        if (clampedStage() == 16) {
                            requestState(4);
                            return;
                        } else {
                            requestState(3);
                            return;
                        }
                    } else if (keyCode == 55) {
                        initHardBoard();
                        SaveData.saveGame(LevelProgress.bestProgress);
                        this.display.repaintIfVisible();
                        return;
                    }
                }
                // Zeroing idleTime makes the first repeat of a held key come 500 ms after the
                // press, which has already stepped once.
                this.frameTimes[1] = System.currentTimeMillis();
                this.idleTime = 0L;
                // Each direction accepts a digit key (2, 8, 4, 6) or the MIDP game actions UP (1),
                // DOWN (6), LEFT (2) and RIGHT (5).
                if (keyCode == 50 || key == 1) {
                    this.keyAction = 1;
                    if (tryStepForward()) {
                        requestState(2);
                        return;
                    }
                    return;
                } else if (keyCode == 56 || key == 6) {
                    this.keyAction = 2;
                    if (tryStepDown()) {
                        requestState(2);
                        return;
                    }
                    return;
                } else if (keyCode == 52 || key == 2) {
                    this.keyAction = 3;
                    if (tryStepLeft()) {
                        requestState(2);
                        return;
                    }
                    return;
                } else if (keyCode == 54 || key == 5) {
                    this.keyAction = 4;
                    if (tryStepRight()) {
                        requestState(2);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            }
        }
    }

    public final void keyReleased(int keyCode) {
        int key = 0;
        try {
            key = this.display.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        // Any release stops key repeat, whatever the state.
        this.keyAction = 0;
        if (this.state == 1) {
            // -6 hands over to screen 2; -7, KEY_NUM5 or the FIRE game action (8) suppresses the
            // HUD and calls loseLife.
            if (keyCode == -6) {
                this.display.setRequestedScreen(2);
                requestState(-1);
            } else if (keyCode == -7 || keyCode == 53 || key == 8) {
                HudOverlay.setSuppressed(true);
                loseLife();
            }
        }
    }

    private boolean tryStepForward() {
        this.moveDirection = 1;
        // From stage 13 with its node open, forward leads to waypoint 19 when facing right and 18
        // otherwise; stepPath then carries the walk on to 22.
        if (this.stage == 13 && this.stageData[((this.stage - 1) * 3) + 0] == 6) {
            if (this.facing == 4) {
                this.nextStage = 19;
                return true;
            }
            this.nextStage = 18;
            return true;
        } else if (this.stageData[((this.stage - 1) * 3) + 0] == 6) {
            if (this.facing == 4) {
                this.nextStage = pairIndexA[((this.stage - 1) * 2) + 1];
                return true;
            }
            this.nextStage = pairIndexA[((this.stage - 1) * 2) + 0];
            return true;
        } else {
            return false;
        }
    }

    private boolean tryStepDown() {
        this.moveDirection = 2;
        // Stage 1 has no way down; stage 22 goes down through waypoint 19 or 18 by facing.
        if (this.stage == 1) {
            return false;
        }
        if (this.stage == 22) {
            if (this.facing == 4) {
                this.nextStage = 19;
                return true;
            }
            this.nextStage = 18;
            return true;
        } else if (this.stage == 2 || this.stage == 4 || this.stage == 7 || this.stage == 11 || this.stage == 3 || this.stage == 6 || this.stage == 10 || this.stage == 15) {
            this.nextStage = pairIndexB[this.stage - 2];
            return true;
        } else {
            // Finds up to two parents by scanning pairIndexA for this stage. An even index means
            // this stage is a parent's left successor (stored in prev[1]), an odd index its right
            // successor (prev[0]). For stage 5, index 3 gives prev[0] = 1 (stage 2) and index 4
            // gives prev[1] = 2 (stage 3).
            int[] prev = new int[]{-1, -1};
            int j = 0;
            for (int i = 0; i < pairIndexA.length && j < 2; i++) {
                if (pairIndexA[i] == this.stage) {
                    if (i % 2 == 0) {
                        prev[1] = i / 2;
                    } else {
                        prev[0] = i / 2;
                    }
                    j++;
                }
            }
            // A side with no parent falls back to this.stage.
            if (prev[0] == -1) {
                prev[0] = this.stage;
            }
            if (prev[1] == -1) {
                prev[1] = this.stage;
            }
            // Facing right tries the parent whose left successor this is, then the other; only a
            // parent node in state 6 is accepted, and nextStage converts the index back to a stage
            // number.
            if (this.facing == 4) {
                if (this.stageData[prev[1] * 3] == 6) {
                    this.nextStage = prev[1] + 1;
                    return true;
                } else if (this.stageData[prev[0] * 3] == 6) {
                    this.nextStage = prev[0] + 1;
                    return true;
                } else {
                    return false;
                }
            } else if (this.stageData[prev[0] * 3] == 6) {
                this.nextStage = prev[0] + 1;
                return true;
            } else if (this.stageData[prev[1] * 3] == 6) {
                this.nextStage = prev[1] + 1;
                return true;
            } else {
                return false;
            }
        }
    }

    private boolean canStepDown() {
        // Mirrors tryStepDown so updateMove can tell whether a held down key may continue. Only
        // the stage 22 branch also sets nextStage; the listed single-parent stages return true
        // without a state check.
        if (this.stage != 1) {
            if (this.stage == 22) {
                if (this.facing == 4) {
                    this.nextStage = 19;
                    return true;
                }
                this.nextStage = 18;
                return true;
            } else if (this.stage == 2 || this.stage == 4 || this.stage == 7 || this.stage == 11 || this.stage == 3 || this.stage == 6 || this.stage == 10 || this.stage == 15) {
                return true;
            } else {
                int[] prev = new int[]{-1, -1};
                int j = 0;
                for (int i = 0; i < pairIndexA.length && j < 2; i++) {
                    if (pairIndexA[i] == this.stage) {
                        if (i % 2 == 0) {
                            prev[1] = i / 2;
                        } else {
                            prev[0] = i / 2;
                        }
                        j++;
                    }
                }
                if (prev[0] == -1) {
                    prev[0] = this.stage;
                }
                if (prev[1] == -1) {
                    prev[1] = this.stage;
                }
                if (this.facing == 4) {
                    if (this.stageData[prev[1] * 3] == 6) {
                        return true;
                    }
                    return this.stageData[prev[0] * 3] == 6;
                } else if (this.stageData[prev[0] * 3] == 6) {
                    return true;
                } else {
                    return this.stageData[prev[1] * 3] == 6;
                }
            }
        } else {
            return false;
        }
    }

    private boolean tryStepLeft() {
        // A press against the current facing only turns the sprite and moves nothing, so stepping
        // left when facing right takes two presses.
        if (this.facing == 4) {
            this.facing = 3;
            return false;
        }
        this.moveDirection = 3;
        // Blocked at the row's first stage, or when the node pairIndexB names for stage - 1 is not
        // in state 6; for stage 5 that is pairIndexB[2] = 2, node index 1.
        if (this.stage == pairIndexC[((this.stage - 1) * 2) + 0] || this.stageData[(pairIndexB[this.stage - 3] - 1) * 3] != 6) {
            return false;
        }
        // Relies on nextStage equalling stage, which keyPressed checks and stepPath restores on
        // arrival.
        this.nextStage--;
        return true;
    }

    private boolean tryStepRight() {
        if (this.facing == 3) {
            this.facing = 4;
            return false;
        }
        this.facing = 4;
        this.moveDirection = 4;
        // Blocked at the row's last stage, or when the node pairIndexB names for this stage is not
        // in state 6.
        if (this.stage == pairIndexC[((this.stage - 1) * 2) + 1] || this.stageData[(pairIndexB[this.stage - 2] - 1) * 3] != 6) {
            return false;
        }
        this.nextStage++;
        return true;
    }

    private void loseLife() {
        // A progress of 3 resets the stored stage to 1; otherwise it becomes progress + 1, so
        // progress 1 stores 2. Control then passes to screen 4.
        if (getStageValue() == 3) {
            LevelProgress.setStage((byte) 1);
        } else {
            LevelProgress.setStage((byte) (getStageValue() + 1));
        }
        this.display.setRequestedScreen(4);
        requestState(-1);
    }
}
