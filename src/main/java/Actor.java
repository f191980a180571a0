/*
 * Animates and moves one game piece on a board of 16-pixel cells that is 11 columns wide, taking
 * its sprite strip, frame table and movement rules from its kind. A move method (moveLeft,
 * moveRight or moveDown) saves the position, picks a starting mode and marks the actor active.
 * update must then be called every tick: it advances the frame every frameDelay milliseconds,
 * claims the cell ahead once per cycle through claimTile or its kind 4 and kind 5 variants, and at
 * the end of each cycle calls nextAction, which chooses the next mode from GameScreen2 cell
 * queries. draw renders the current triple of the mode's table, and encodePosition returns the
 * actor to the cell where its last move began. Actors are chained through next and prev links, and
 * the static toggle is shared by every actor.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The mode is both a row of the frame table and the movement state. In stepMove, modes 1 to 6 step
 * leftward and modes 7 to 12 step rightward. Mode 23 is the moveDown state, mode 30 is a looping
 * idle animation, and modes 21, 22, 25 to 28, 31 and 32 are used only by particular kinds.
 */
public final class Actor {
    /**
     * Compared against cell numbers in claimTile, used as the owner in node marks, and passed to
     * splitBrothers.
     */
    private byte index;
    /**
     * Selects the frame table, the image and the step method in nextAction. It is not fixed: start
     * turns kind 6 into kind 1, and encodePosition turns kind 1 back into 6.
     */
    private byte kind;
    /**
     * Board column; 0 to 10 are on the board, while kind 5 treats -1 and 11 as having walked off
     * an edge.
     */
    private byte col;
    private byte row;
    private boolean visible = true;
    /**
     * Column and row captured by saveState, which every move method calls; encodePosition restores
     * from here.
     */
    private byte[] savedPos = new byte[2];
    /**
     * Incremented only by kind 5 steps in mode 21; above 20, meeting a kind 3 node ends the walk
     * instead of turning back.
     */
    private int stepCount = 0;
    /**
     * While false, update does nothing; the value also decides which draw pass (foreground or
     * background) renders the actor.
     */
    private boolean active = false;
    /**
     * Set by halt and by several kind 4 and kind 5 branches; isAvailable and finishMove read it.
     */
    private boolean blocked = false;
    /**
     * Set when a claim succeeds on a node that is not kind 3. While true, update makes no further
     * claims, and a landing in stepMove or stepSwitch stops the actor through restartFromWait.
     */
    private boolean pending = false;
    /**
     * Created only for kind 3, with -1 marking an empty slot; addMark and hasMark throw on other
     * kinds because the array stays null.
     */
    private byte[] marks = null;
    /**
     * Static, so it is shared across every actor; encodePosition flips it on each kind 6 or kind 1
     * reset, so that the reset actors are alternately shown and hidden.
     */
    private static boolean toggle = true;
    /**
     * Counts completed mode 31 or 32 cycles; draw raises the hidden sprite by 16 pixels per count.
     */
    private int counter = 0;
    private Image image = null;
    /**
     * Drawn instead of image for sprite indices above 50, using altHeight in place of frameHeight.
     */
    private Image imageAlt = null;
    /**
     * Width of one sprite cell in the horizontal strip; sprite n starts at x = frameWidth * (n -
     * 1).
     */
    private int frameWidth;
    private int frameHeight;
    private int altHeight;
    /**
     * Extra animation drawn before the sprite and stepped by update; it is dropped once its update
     * returns true.
     */
    private AnimEffect effect = null;
    /**
     * Scratch value in drawPartial, used first as a source x offset and then as a frame table row
     * index.
     */
    private int drawOffset = 0;
    /**
     * Index 0 is the previous clock sample, index 1 the latest sample, and index 2 the time
     * accumulated since the last frame advance.
     */
    private long[] times = {0, 0, 0};
    private byte[][] frames;
    /**
     * Per-mode frame delays. Every constructor branch sets this to null, so nextAction keeps
     * frameDelay at 100 ms.
     */
    private long[] delays;
    private long frameDelay = 100;
    /**
     * In mode 30 the frame advances only once every loopCount elapsed delays. With 2 and a 100 ms
     * delay, each idle frame shows for about 200 ms.
     */
    private int loopCount = 2;
    private int loopIndex = 0;
    /**
     * Row of frames being played; it is changed by the step methods at the end of each cycle and
     * sometimes by the claim methods in mid-cycle.
     */
    private byte mode = 0;
    /**
     * Triple index within the current row. The values -1 and -2 are special: draw uses the first
     * or fourth triple of row 0 for one tick.
     */
    private byte frame = 0;
    /**
     * Counts finished mode 25 or 26 cycles for kind 7; only the count of 2 triggers a mode change.
     * encodePosition resets it.
     */
    private byte stage = 0;
    /**
     * Board model queried for cell types, neighbours and node state, and notified of claims,
     * marks, splits and wins.
     */
    private GameScreen2 map;
    private Actor next;
    private Actor prev;
    // Animation tables indexed by mode; each row holds (sprite index, x offset, y offset) triples per frame.
    // Sprite indices above 50 refer to the alternate image.
    private static final byte[][] basicFrames = {
        {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -16, 0},
        {8, -16, 0, 9, -16, 0, 10, -16, 0},
        {11, 0, 5, 12, 0, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {6, -16, 0, 5, -16, 0, 4, -16, 0},
        {3, 0, 5, 2, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -16, 5, 6, -16, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -16, 5, 8, -16, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -8, -22, 4, -12, -21, 4, -16, -22, 4, -20, -21},
        {10, -8, -22, 10, -4, -21, 10, 0, -22, 10, 4, -21},
        {4, -8, -20, 4, -8, -24, 4, -8, -28, 4, -8, -32},
        {10, -8, -20, 10, -8, -24, 10, -8, -28, 10, -8, -32},
        {4, -8, -20, 4, -8, -16, 4, -8, -14, 4, -8, -10},
        {10, -8, -20, 10, -8, -16, 10, -8, -14, 10, -8, -10},
        null, null, null, null, null, null, null, null,
        {4, 10},
        {52, 0, 0, 51, 0, 0, 52, 0, 0}
    };
    /**
     * Rows 0 to 12 match the basic table; rows 13 to 29 are null, and row 30 loops sprites 51 to
     * 53 of the alternate image for the idle mode.
     */
    private static final byte[][] kingFrames = {
        {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -16, 0},
        {8, -16, 0, 9, -16, 0, 10, -16, 0},
        {11, 0, 5, 12, 0, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {6, -16, 0, 5, -16, 0, 4, -16, 0},
        {3, 0, 5, 2, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -16, 5, 6, -16, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -16, 5, 8, -16, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null,
        {51, 0, 0, 51, 0, 0, 52, 0, 0, 52, 0, 0, 53, 0, 0, 52, 0, 0, 51, 0, 0}
    };
    /**
     * Used by kind 3, which plays only modes 0, 1 and 23 (row 23 cycles sprites 1, 2, 3, 2). Row
     * 29 holds the two sprite indices that drawPartial reads.
     */
    private static final byte[][] biggerFrames = {
        {1, -4, 0, 4, -4, 0, 1, -4, 0},
        {4, -4, 0, 1, -4, 0, 4, -4, 0},
        null, null, null, null,
        null, {4, -4, 0, 1, -4, 0, 4, -4, 0},
        null,
        null,
        null, null, null,
        {1, -4, 0, 1, -4, 0, 1, -4, 0, 1, -4, 0, 1, -4, 0},
        {1, -4, 0, 1, -4, 0, 1, -4, 0, 1, -4, 0, 1, -4, 0},
        {1, -5, -22, 4, -9, -21, 1, -13, -22, 4, -17, -21},
        {1, -3, -22, 4, 1, -21, 1, 5, -22, 4, 9, -21},
        {1, -4, -20, 4, -4, -24, 1, -4, -28, 4, -4, -32},
        {1, -4, -20, 4, -4, -24, 1, -4, -28, 4, -4, -32},
        {1, -4, -20, 4, -4, -16, 1, -4, -14, 4, -4, -10},
        {1, -4, -20, 4, -4, -16, 1, -4, -14, 4, -4, -10},
        null,
        null,
        {1, -4, 0, 2, -4, 0, 3, -4, 0, 2, -4, 0},
        null, null, null, null, null,
        {1, 1},
        {4, -4, 0, 1, -4, 0, 4, -4, 0}
    };
    /**
     * Used by kind 5. Rows 21 and 22 drive the modes in which stepSearch walks left and right, and
     * row 30 mixes alternate image sprites 51 and 52 with base sprite 1.
     */
    private static final byte[][] clownFrames = {
        {1, 0, 0, 12, -16, 0, 13, -16, 0},
        {1, 0, 0, 8, -16, 0, 9, -16, 0},
        {4, -8, 5, 7, -8, 10, 6, -8, 16},
        {5, -8, 0, 4, -8, 4, 7, -8, 8, 6, -8, 12},
        {5, -32, 0, 3, -16, 0, 10, -16, 0},
        null,
        {7, -8, 0, 6, -12, 0},
        {1, 0, 0, 2, 0, 0, 3, 0, 0},
        {4, -8, 5, 5, -8, 10, 6, -8, 16},
        {4, -8, 0, 5, -8, 4, 6, -8, 8, 7, -8, 12},
        {4, -16, 0, 9, 0, 0, 11, 0, 0},
        null,
        {6, -8, 0, 7, -4, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -8, -22, 4, -12, -21, 4, -16, -22, 4, -20, -21},
        {4, -8, -22, 4, -4, -21, 4, 0, -22, 4, 4, -21},
        {4, -8, -20, 4, -8, -24, 4, -8, -28, 4, -8, -32},
        {4, -8, -20, 4, -8, -24, 4, -8, -28, 4, -8, -32},
        {4, -8, -20, 4, -8, -16, 4, -8, -14, 4, -8, -10},
        {4, -8, -20, 4, -8, -16, 4, -8, -14, 4, -8, -10},
        {5, 0, 0, 4, -4, 0, 7, -8, 0, 6, -12, 0},
        {4, -16, 0, 5, -12, 0, 6, -8, 0, 7, -4, 0},
        null, null, null, null, null, null,
        {4, 4},
        {51, -2, 0, 1, 0, 0, 52, 1, 0, 1, 0, 0, 51, -2, 0, 1, 0, 0, 52, 1, 0}
    };
    /**
     * Used by kind 7. Rows 27 and 28 slide sprite 1 one cell left or right (offsets 5, 10, 16),
     * and rows 25 and 26 are the animation that stepSpecial plays twice before resuming a fall.
     */
    private static final byte[][] workerFrames = {
        {1, 0, 0, 13, 0, 0, 14, 0, 0, 7, -16, 0},
        {8, -16, 0, 9, -16, 0, 10, -16, 0},
        {11, 0, 5, 12, 0, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {6, -16, 0, 5, -16, 0, 4, -16, 0},
        {3, 0, 5, 2, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -16, 5, 6, -16, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -16, 5, 8, -16, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -8, -22, 4, -12, -21, 4, -16, -22, 4, -20, -21},
        {10, -8, -22, 10, -4, -21, 10, 0, -22, 10, 4, -21},
        {4, -8, -20, 4, -8, -24, 4, -8, -28, 4, -8, -32},
        {10, -8, -20, 10, -8, -24, 10, -8, -28, 10, -8, -32},
        {4, -8, -20, 4, -8, -16, 4, -8, -14, 4, -8, -10},
        {10, -8, -20, 10, -8, -16, 10, -8, -14, 10, -8, -10},
        null, null, null, null,
        {15, -8, 0, 16, -8, 0, 17, -8, 0, 18, -8, 0},
        {15, -8, 0, 16, -8, 0, 17, -8, 0, 18, -8, 0},
        {1, -5, 0, 1, -10, 0, 1, -16, 0},
        {1, 5, 0, 1, 10, 0, 1, 16, 0},
        {4, 10},
        {15, -6, 0, 16, -6, 0, 15, -6, 0, 16, -6, 0}
    };
    /**
     * Used by kind 6. Row 23 holds two frames for the moveDown state that stepCarry ends with a
     * split, and row 0 uses sprites 24 and 25 where the basic table uses 13 and 14.
     */
    private static final byte[][] brothersFrames = {
        {1, 0, 0, 24, 0, 0, 25, 0, 0, 7, -16, 0},
        {8, -16, 0, 9, -16, 0, 10, -16, 0},
        {11, 0, 5, 12, 0, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {6, -16, 0, 5, -16, 0, 4, -16, 0},
        {3, 0, 5, 2, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {2, 0, 0, 3, 0, 0, 4, 0, 0},
        {5, -16, 5, 6, -16, 10, 7, -16, 16},
        {7, -16, 5, 7, -16, 10, 7, -16, 16},
        {12, 0, 0, 11, 0, 0, 10, 0, 0},
        {9, -16, 5, 8, -16, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {4, -8, -22, 4, -12, -21, 4, -16, -22, 4, -20, -21},
        {10, -8, -22, 10, -4, -21, 10, 0, -22, 10, 4, -21},
        {4, -8, -20, 4, -8, -24, 4, -8, -28, 4, -8, -32},
        {10, -8, -20, 10, -8, -24, 10, -8, -28, 10, -8, -32},
        {4, -8, -20, 4, -8, -16, 4, -8, -14, 4, -8, -10},
        {10, -8, -20, 10, -8, -16, 10, -8, -14, 10, -8, -10},
        null, null,
        {13, 0, 0, 14, 0, 0},
        null, null, null, null, null,
        {4, 10},
        {13, 0, 0, 14, 0, 0, 13, 0, 0}
    };
    /**
     * Installed by start for kind 1, which plays only modes 2 to 4 and 8 to 10 through stepWalk;
     * the other rows are null and would fail if selected.
     */
    private static final byte[][] splitBrotherFrames = {
        null, null,
        {15, 0, 0, 16, 0, 0, 17, 0, 0},
        {17, 0, 5, 17, 0, 10, 17, 0, 16},
        {17, 0, 0, 18, 0, 0, 19, 0, 0},
        null, null, null,
        {20, -16, 0, 21, -16, 0, 17, 0, 0},
        {17, 0, 5, 17, 0, 10, 17, 0, 16},
        {17, 0, 0, 22, -16, 0, 23, -16, 0},
        null, null, null, null, null, null,
        null, null, null, null, null, null, null, null, null, null, null, null, null,
        {1, 1, 1},
        null
    };
    /**
     * Used by kind 8, which has a single sprite. Movement is given only by offsets: for example,
     * row 1 shifts x by -5, -10 and -16, which is one full cell to the left.
     */
    private static final byte[][] bridgerFrames = {
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, -5, 0, 1, -10, 0, 1, -16, 0},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, -5, 0, 1, -10, 0, 1, -16, 0},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 5, 0, 1, 10, 0, 1, 16, 0},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 5, 0, 1, 10, 0, 1, 16, 0},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 5, 1, 0, 10, 1, 0, 16},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0},
        {1, 0, -22, 1, -4, -21, 1, -8, -22, 1, -14, -21},
        {1, 0, -22, 1, 4, -21, 1, 8, -22, 1, 14, -21},
        {1, 0, -20, 1, 0, -24, 1, 0, -28, 1, 0, -32},
        {1, 0, -20, 1, 0, -24, 1, 0, -28, 1, 0, -32},
        {1, 0, -20, 1, 0, -16, 1, 0, -14, 1, 0, -10},
        {1, 0, -20, 1, 0, -16, 1, 0, -14, 1, 0, -10},
        null, null, null, null, null, null, null, null,
        {1, 1},
        {51, 0, 0, 52, 0, 0, 53, 0, 0}
    };
    /**
     * Used by kind 4, which rises instead of falling, so its climbing rows have negative y offsets
     * such as -5, -10 and -16. Rows 31 and 32 supply the sprite for the hidden climb that
     * stepSwitch counts with counter.
     */
    private static final byte[][] alienFrames = {
        {1, -16, 0, 13, -16, 4, 14, -16, 4, 7, 0, 0},
        {12, -16, 0, 11, -16, 0, 10, -16, 0},
        {9, 0, -5, 8, 0, -10, 1, -16, -16},
        {1, -16, -5, 1, -16, -10, 1, -16, -16},
        {2, -16, 0, 3, -16, 0, 4, -16, 0},
        {5, 0, -5, 6, 0, -10, 7, 0, -16},
        {7, 0, -5, 7, 0, -10, 7, 0, -16},
        {6, 0, 0, 5, 0, 0, 4, 0, 0},
        {3, -16, -5, 2, -16, -10, 1, -16, -16},
        {1, -16, -5, 1, -16, -10, 1, -16, -16},
        {8, 0, 0, 9, 0, 0, 10, 0, 0},
        {11, -16, -5, 12, -16, -10, 7, 0, -16},
        {7, 0, -5, 7, 0, -10, 7, 0, -16},
        {1, -16, 0, 1, -16, 0, 1, -16, 0, 1, -16, 0, 1, -16, 0},
        {1, -16, 0, 1, -16, 0, 1, -16, 0, 1, -16, 0, 1, -16, 0},
        {4, -8, -11, 4, -12, -10, 4, -16, -11, 4, -20, -10},
        {10, -8, -11, 10, -4, -10, 10, 0, -11, 10, 4, -10},
        {4, -8, -10, 4, -8, -14, 4, -8, -18, 4, -8, -22},
        {10, -8, -10, 10, -8, -14, 10, -8, -18, 10, -8, -22},
        {4, -8, -10, 4, -8, -6, 4, -8, -4, 4, -8, 0},
        {10, -8, -10, 10, -8, -6, 10, -8, -4, 10, -8, 0},
        null, null, null, null, null, null, null, null,
        {4, 10},
        {51, 0, 0, 52, 0, 0, 53, 0, 0, 54, 0, 0, 53, 0, 0, 52, 0, 0, 51, 0, 0},
        {1, -16, -5, 1, -16, -10, 1, -16, -16},
        {7, 0, -5, 7, 0, -10, 7, 0, -16}
    };

    /**
     * Only kinds 2 through 9 get an image here. Any other kind leaves image null, so the height
     * read below throws a NullPointerException; kind 1 is reached only later, through start.
     */
    public Actor(byte index, byte kind, byte col, byte row, GameScreen2 gameView, byte markCount) {
        this.map = gameView;
        this.index = index;
        this.kind = kind;
        this.col = col;
        this.row = row;
        // Kind 3 reserves markCount slots for marks, all starting empty (-1). This array exists
        // only for kind 3.
        if (this.kind == 3) {
            this.marks = new byte[markCount];
            for (int markIndex = 0; markIndex < this.marks.length; ++markIndex) {
                this.marks[markIndex] = -1;
            }
        }
        switch (this.kind) {
            case 2: {
                this.frames = basicFrames;
                this.delays = null;
                this.frameWidth = 32;
                this.image = ImageManager.images[31];
                break;
            }
            case 3: {
                this.frames = biggerFrames;
                this.delays = null;
                this.frameWidth = 24;
                this.image = ImageManager.images[32];
                break;
            }
            case 4: {
                this.frames = alienFrames;
                this.delays = null;
                this.frameWidth = 32;
                this.image = ImageManager.images[30];
                break;
            }
            case 5: {
                this.frames = clownFrames;
                this.delays = null;
                this.frameWidth = 32;
                this.image = ImageManager.images[34];
                break;
            }
            case 6: {
                this.frames = brothersFrames;
                this.delays = null;
                this.frameWidth = 32;
                this.image = ImageManager.images[37];
                break;
            }
            case 7: {
                this.frames = workerFrames;
                this.delays = null;
                this.frameWidth = 32;
                this.image = ImageManager.images[36];
                break;
            }
            case 8: {
                this.frames = bridgerFrames;
                this.delays = null;
                this.frameWidth = 16;
                this.image = ImageManager.images[33];
                break;
            }
            case 9: {
                this.frames = kingFrames;
                this.delays = null;
                this.frameWidth = 32;
                this.image = ImageManager.images[35];
                break;
            }
            default:
                break;
        }
        // Sprites are bottom-aligned to their cell. With a 32-pixel strip, draw places the top 16
        // pixels above the cell's top edge.
        this.frameHeight = this.image.getHeight();
        this.frame = 0;
        ProgressBar.randomUpTo(9);
    }

    public final byte getRow() {
        return this.row;
    }

    public final Actor getNext() {
        return this.next;
    }

    /**
     * Only stores the link; the caller must keep both directions consistent.
     */
    public final void setNext(Actor actor) {
        this.next = actor;
    }

    public final Actor getPrev() {
        return this.prev;
    }

    public final void setPrev(Actor actor) {
        this.prev = actor;
    }

    /**
     * Resets the actor to its saved cell and its start-of-move state, then returns the cell
     * number. saveState must have run first, or the position becomes the zeroed savedPos.
     */
    public final byte encodePosition() {
        this.mode = 0;
        this.frame = 0;
        this.col = this.savedPos[0];
        this.row = this.savedPos[1];
        this.active = false;
        this.blocked = false;
        this.pending = false;
        this.visible = true;
        // Kind 1 actors revert to kind 6 here. The shared toggle alternates visibility: starting
        // from true, the first actor reset this way stays visible and sets toggle to false, and
        // the next one is hidden and sets it back to true.
        if (this.kind == 6 || this.kind == 1) {
            if (!toggle) {
                this.visible = false;
            }
            this.kind = 6;
            this.frames = brothersFrames;
            toggle = !toggle;
        }
        // Kind 3 forgets every node mark so that claims can be recorded afresh.
        if (this.kind == 3) {
            for (int markIndex = 0; markIndex < this.marks.length; ++markIndex) {
                this.marks[markIndex] = -1;
            }
        }
        this.stepCount = 0;
        this.stage = 0;
        this.counter = 0;
        // Row-major cell number over 11 columns: col 4, row 2 gives 2 * 11 + 4 = 26. A value above
        // 127 wraps when cast to byte; for example, row 12, col 0 gives 132, which becomes -124.
        return (byte) (this.row * 11 + this.col);
    }

    /**
     * Turns this actor into kind 1 and starts it moving one column sideways with the split brother
     * frames. It steps left if it was in mode 23 and right otherwise.
     */
    public final void start() {
        this.frames = splitBrotherFrames;
        this.kind = 1;
        // The column changes immediately, before any frame is drawn; stepWalk then only decides
        // how far the actor falls before it halts.
        if (this.mode == 23) {
            this.mode = 2;
            --this.col;
        } else {
            this.mode = 8;
            ++this.col;
        }

        this.frame = 0;
        // Clearing the accumulator and sampling the clock now makes the first update measure
        // elapsed time from this call, not from an old sample.
        this.times[2] = 0L;
        this.times[1] = System.currentTimeMillis();
        this.active = true;
    }

    /**
     * savedPos is left untouched, so encodePosition still returns to the last saveState position.
     */
    public final void setPosition(byte newCol, byte newRow) {
        this.col = newCol;
        this.row = newRow;
    }

    public final void saveState() {
        this.savedPos[0] = this.col;
        this.savedPos[1] = this.row;
    }

    public final void setVisible(boolean visibility) {
        this.visible = visibility;
    }

    /**
     * Writes into the first -1 slot. The array must be kind 3's and hold a free slot; with none,
     * the scan runs past the end and throws ArrayIndexOutOfBoundsException.
     */
    public final void addMark(byte markPos) {
        int markIndex;
        for (markIndex = 0; this.marks[markIndex] != -1; ++markIndex) {
        }
        this.marks[markIndex] = markPos;
    }

    /**
     * Deactivating also moves the actor to the background draw pass, in its rest pose (mode 0,
     * frame 0).
     */
    public final void refresh() {
        this.active = false;
        this.mode = 0;
        this.frame = 0;
        ProgressBar.randomUpTo(7);
    }

    public final byte getKind() {
        return this.kind;
    }

    /**
     * Kinds 3 and 8 always count as available; other kinds count only once hidden or blocked.
     * finishMove relies on this through allNodesAvailable.
     */
    public final boolean isAvailable() {
        return this.kind == 3 || this.kind == 8 || !this.visible || this.blocked;
    }

    /**
     * Mode 30 is the idle loop and kind 3 never walks, so neither counts as moving even while
     * active. update uses this to decide whether to hold the last frame.
     */
    public final boolean isMoving() {
        return this.mode != 30 && this.kind != 3 && this.active;
    }

    public final boolean isIdle() {
        return this.mode == 0 || this.mode == 30;
    }

    /**
     * Linear scan of the kind 3 slots. Asking for -1 returns true whenever an empty slot remains,
     * because empty slots hold -1.
     */
    public final boolean hasMark(byte targetBase) {
        for (int markIndex = 0; markIndex < this.marks.length; ++markIndex) {
            if (this.marks[markIndex] == targetBase) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders the actor in the pass that matches its state: active actors draw when foreground is
     * true, idle ones when it is false. Each branch clips to one sprite cell and draws the whole
     * strip shifted left, so that only the chosen sprite shows.
     */
    public final void draw(Graphics graphics, boolean foreground) {
        if (this.active != foreground) {
            return;
        }
        // The effect is drawn under the sprite and is still drawn when the actor is hidden.
        if (this.effect != null) {
            this.effect.draw(graphics);
        }
        if (this.visible) {
            // Frame -1 lasts for one tick after a bounce set it. It shows row 0's first triple,
            // which is sprite 1 with no offset in most tables.
            if (this.frame == -1) {
                graphics.setClip(0 + this.col * 16 + 0 + this.frames[0][1], 0 + this.row * 16 + 32 - (this.frameHeight - 16) + this.frames[0][2], this.frameWidth, this.frameHeight);
                graphics.drawImage(this.image, 0 + this.col * 16 + 0 + this.frames[0][1] - this.frameWidth * (this.frames[0][0] - 1), 0 + this.row * 16 + 32 - (this.frameHeight - 16) + this.frames[0][2], 20);
            } else if (this.frame == -2) {
                graphics.setClip(0 + this.col * 16 + 0 + this.frames[0][10], 0 + this.row * 16 + 32 - (this.frameHeight - 16) + this.frames[0][11], this.frameWidth, this.frameHeight);
                graphics.drawImage(this.image, 0 + this.col * 16 + 0 + this.frames[0][10] - this.frameWidth * (this.frames[0][9] - 1), 0 + this.row * 16 + 32 - (this.frameHeight - 16) + this.frames[0][11], 20);
            } else if (this.frames[this.mode][this.frame * 3] > 50) {
                graphics.setClip(0 + this.col * 16 + 0 + this.frames[this.mode][this.frame * 3 + 1], 0 + this.row * 16 + 32 - (this.altHeight - 16) + this.frames[this.mode][this.frame * 3 + 2], this.frameWidth, this.altHeight);
                graphics.drawImage(this.imageAlt, 0 + this.col * 16 + 0 + this.frames[this.mode][this.frame * 3 + 1] - this.frameWidth * (this.frames[this.mode][this.frame * 3] - 51), 0 + this.row * 16 + 32 - (this.altHeight - 16) + this.frames[this.mode][this.frame * 3 + 2], 20);
            } else {
                // For example, with col 2, row 3, frameHeight 32, frameWidth 32 and triple (3,
                // -16, 0): the clip is at (16, 64) and the image is drawn at x = 16 - 64 = -48, so
                // the third sprite cell lands in the clip.
                graphics.setClip(0 + this.col * 16 + 0 + this.frames[this.mode][this.frame * 3 + 1], 0 + this.row * 16 + 32 - (this.frameHeight - 16) + this.frames[this.mode][this.frame * 3 + 2], this.frameWidth, this.frameHeight);
                graphics.drawImage(this.image, 0 + this.col * 16 + 0 + this.frames[this.mode][this.frame * 3 + 1] - this.frameWidth * (this.frames[this.mode][this.frame * 3] - 1), 0 + this.row * 16 + 32 - (this.frameHeight - 16) + this.frames[this.mode][this.frame * 3 + 2], 20);
            }
        } else if (this.mode == 32 || this.mode == 31) {
            graphics.setClip(0 + this.col * 16 + 0 + this.frames[this.mode][this.frame * 3 + 1], 32 - this.counter * 16 - (this.frameHeight - 16) + this.frames[this.mode][this.frame * 3 + 2], this.frameWidth, this.frameHeight);
            graphics.drawImage(this.image, 0 + this.col * 16 + 0 + this.frames[this.mode][this.frame * 3 + 1] - this.frameWidth * (this.frames[this.mode][this.frame * 3] - 1), 32 - this.counter * 16 - (this.frameHeight - 16) + this.frames[this.mode][this.frame * 3 + 2], 20);
        }
        // While a kind 4 actor rests in mode 0 at frame 1 or 2, the tile above is drawn over the
        // sprite's top part.
        if (this.kind == 4 && this.mode == 0 && (this.frame == 1 || this.frame == 2)) {
            TileSet.drawTile(graphics, this.map.cellTypeAt(this.col, (byte) (this.row - 1), (byte) 8), this.col, this.row - 1, 0, 32);
        }
    }

    /**
     * Draws the actor at a pixel position given by the caller rather than from its own cell.
     * Phases 7 and 8 use rows 13 and 14 at a given step. Any other phase uses the row 29 sprites
     * with positions from LayoutConstants for the kind.
     */
    public final void drawPartial(Graphics graphics, int baseX, int baseY, byte facing, int step, byte phase, int tileCol, int tileRow) {
        // Facings 2 and 4 are treated as 3, and facings 6 and 8 as 7, so only those two facings
        // are tested below.
        switch (facing) {
            case 2:
            case 4:
                facing = 3;
                break;
            case 6:
            case 8:
                facing = 7;
        }
        switch (phase) {
            case 7:
                break;
            case 8:
                // Phase 8 plays the step sequence backwards: step 1 becomes 3, and step 4 becomes
                // 0.
                step = 4 - step;
                break;
            default:
                switch (facing) {
                    case 3:
                        // Row 29, byte 0, is a sprite index for facing 3. For the basic table it
                        // is 4, giving a source offset of 3 * 32 = 96 pixels.
                        this.drawOffset = (this.frames[29][0] - 1) * this.frameWidth;
                        ImageManager.drawImageClipped(graphics, this.image, this.drawOffset, 0, this.frameWidth, this.frameHeight, baseX + 16 + 3 - 8 - LayoutConstants.regions[this.kind][0], baseY - this.frameHeight + LayoutConstants.spacings[step + 2] + LayoutConstants.regions[this.kind][1], 20);
                        return;
                    default:
                        // Every facing other than 3 uses byte 1 of row 29; in the basic table that
                        // is sprite 10, at source x 288.
                        this.drawOffset = (this.frames[29][1] - 1) * this.frameWidth;
                        ImageManager.drawImageClipped(graphics, this.image, this.drawOffset, 0, this.frameWidth, this.frameHeight, baseX + 3 + 8 - LayoutConstants.regions[this.kind][2], baseY - this.frameHeight + LayoutConstants.spacings[step + 2] + LayoutConstants.regions[this.kind][3], 20);
                }
                return;
        }
        // Here drawOffset is reused as a row index: 13 for facing 3 and 14 otherwise. The chosen
        // row must hold at least step + 1 triples; rows 13 and 14 hold five, covering steps 0 to
        // 4.
        if (facing == 3) {
            this.drawOffset = 13;
        } else {
            this.drawOffset = 14;
        }
        // Draws source x 0, which is sprite 1. x comes from the tile column plus the step's x
        // offset; y adds both the step triple's y offset and the y offset of the current frame's
        // triple in the same row.
        ImageManager.drawImageClipped(graphics, this.image, 0, 0, this.frameWidth, this.frameHeight, tileCol * 16 + 0 + this.frames[this.drawOffset][step * 3 + 1], tileRow * 16 + 32 + this.frames[this.drawOffset][step * 3 + 2] - (this.frameHeight - 16) + this.frames[this.drawOffset][this.frame * 3 + 2], 20);
    }

    /**
     * Must be called every tick. Time is accumulated between calls, so frame timing does not
     * depend on how often the caller ticks, as long as ticks come faster than frameDelay.
     */
    public final void update() {
        // The effect is stepped even while the actor is inactive.
        if (this.effect != null && this.effect.update()) {
            this.effect = null;
        }
        if (this.active) {
            // Shift the old sample down, take a new one, and add the difference. For example,
            // samples of 1000 then 1040 add 40 ms.
            this.times[0] = this.times[1];
            this.times[1] = System.currentTimeMillis();
            this.times[2] += this.times[1] - this.times[0];
            if (this.times[2] >= this.frameDelay) {
                // Turning -2 into -1 before the increment makes both special frames advance to 0,
                // so each of them shows for exactly one delay.
                if (this.frame == -2) {
                    this.frame = -1;
                }
                // In the idle loop, loopIndex counts delays and the frame moves only when it
                // reaches loopCount; modes other than 30 advance on every delay.
                if (this.mode == 30 && this.loopCount > 0) {
                    ++this.loopIndex;
                    if (this.loopIndex == this.loopCount) {
                        ++this.frame;
                        this.loopIndex = 0;
                    }
                } else {
                    ++this.frame;
                }
                // Claims happen once per cycle, when frame 1 is reached. They are skipped off the
                // board, in the idle loop, and while an earlier claim is still pending.
                if (this.col >= 0 && this.col < 11 && this.frame == 1 && this.mode != 30 && !this.pending) {
                    this.claimTile();
                }
                // A row of n entries holds n / 3 frames. With 12 entries, frames 0 to 3 play, and
                // reaching 4 ends the cycle.
                if (this.frame == this.frames[this.mode].length / 3) {
                    this.frame = 0;
                    this.nextAction();
                    // If the step left the actor halted in a mode other than 0 or 30, the frame is
                    // set to that mode's last triple so the final pose holds. Modes 31 and 32 are
                    // excluded and restart at frame 0.
                    if (this.mode != 32 && this.mode != 31 && !this.isMoving() && !this.isIdle()) {
                        this.frame = (byte) (this.frames[this.mode].length / 3 - 1);
                    }
                }
                // Any excess over frameDelay is discarded rather than carried over: 130 ms
                // accumulated against a 100 ms delay loses 30 ms.
                this.times[2] = 0L;
            }
        }
    }

    /**
     * Stops the actor where it landed after a claim. Mode 0 counts as idle, so update leaves frame
     * 2 in place; for kind 4, draw then repaints the tile above.
     */
    private void restartFromWait() {
        this.halt();
        this.mode = 0;
        this.frame = 2;
    }

    /**
     * Stopped and blocked; isAvailable reports a blocked actor as available.
     */
    private void halt() {
        this.active = false;
        this.blocked = true;
    }

    /**
     * Runs once per finished animation cycle. It refreshes the delay, ends the idle loop, or hands
     * control to the kind's step method, which updates col, row and mode for the next cycle.
     */
    private void nextAction() {
        if (this.delays == null) {
            this.frameDelay = 100L;
        } else {
            this.frameDelay = this.delays[this.mode];
        }
        // The end of an idle cycle always stops the actor in the rest pose, whatever its kind.
        if (this.mode == 30) {
            ProgressBar.randomUpTo(7);
            this.active = false;
            this.mode = 0;
            this.frame = 0;
            return;
        }
        // Each kind has one step method. Kinds 9, 6, 7 and 8 wrap stepMove with extra checks, and
        // a kind without a case leaves the mode unchanged.
        switch (this.kind) {
            case 2:
                this.stepMove();
                return;
            case 3:
                this.stepIdle();
                return;
            case 4:
                this.stepSwitch();
                return;
            case 9:
                this.finishMove();
                return;
            case 6:
                this.stepCarry();
                return;
            case 7:
                this.stepSpecial();
                return;
            case 1:
                this.stepWalk();
                return;
            case 5:
                this.stepSearch();
                return;
            case 8:
                this.stepJump();
                return;
            default: {}
        }
    }

    /**
     * A blocked kind 9 actor (the king) tells the map that the stage is won, but only once every
     * node is available.
     */
    private void finishMove() {
        this.stepMove();
        if (this.blocked && this.map.allNodesAvailable()) {
            this.map.markStageWon();
        }
    }

    /**
     * Walking and falling state machine shared by kinds 2, 6, 7, 8 and 9. Modes 1 to 6 move left
     * and modes 7 to 12 move right, each split into two alternating phases that use different
     * frame rows. At each phase start, a sideways step is taken only if the cell type on that side
     * allows it; otherwise the actor halts. After the step, the actor falls row by row while the
     * cell below allows it.
     */
    private void stepMove() {
        switch (this.mode) {
            case 1:
                // && binds tighter than ||, so type 105 always passes, and type 115 passes only
                // when the kind is not 8. For example, a kind 8 actor facing 115 halts.
                if (this.map.cellTypeAt(this.col, this.row, (byte) 3) == 105 || this.map.cellTypeAt(this.col, this.row, (byte) 3) == 115 && this.kind != 8) {
                    --this.col;
                    this.mode = 2;
                    return;
                }
                // The side cell refuses the step, so the actor stops in mode 1, and update holds
                // that row's last frame.
                this.halt();
                return;
            case 2:
                // The actor has just moved one column left; the row increases before the cell
                // below is checked, so the check applies to the new row.
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    // If a claim was made during this cycle, the landing ends the move instead of
                    // walking on.
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    this.mode = 4;
                    return;
                }
                // Mode 3 repeats the one-row drop for as long as the cell below allows it.
                this.mode = 3;
                return;
            case 3:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    this.mode = 4;
                    return;
                }
                return;
            // Second leftward phase; it mirrors mode 1 but continues into modes 5 and 6, so the
            // walk alternates between the two sets of rows.
            case 4:
                if (this.map.cellTypeAt(this.col, this.row, (byte) 3) == 105 || this.map.cellTypeAt(this.col, this.row, (byte) 3) == 115 && this.kind != 8) {
                    --this.col;
                    this.mode = 5;
                    return;
                }
                this.halt();
                return;
            case 5:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    // Landing from the second phase returns to mode 1, closing the left-walking
                    // loop 1, 2 or 3, 4, 5 or 6, then 1 again.
                    this.mode = 1;
                    return;
                }
                this.mode = 6;
                return;
            case 6:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    this.mode = 1;
                    return;
                }
                return;
            case 7:
                // Rightward phases check side 5 instead of 3 and increase the column; otherwise
                // they mirror modes 1 to 6.
                if (this.map.cellTypeAt(this.col, this.row, (byte) 5) == 105 || this.map.cellTypeAt(this.col, this.row, (byte) 5) == 115 && this.kind != 8) {
                    ++this.col;
                    this.mode = 8;
                    return;
                }
                this.halt();
                return;
            case 8:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    this.mode = 10;
                    return;
                }
                this.mode = 9;
                return;
            case 9:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    this.mode = 10;
                    return;
                }
                return;
            case 10:
                if (this.map.cellTypeAt(this.col, this.row, (byte) 5) == 105 || this.map.cellTypeAt(this.col, this.row, (byte) 5) == 115 && this.kind != 8) {
                    ++this.col;
                    this.mode = 11;
                    return;
                }
                this.halt();
                return;
            case 11:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    this.mode = 7;
                    return;
                }
                this.mode = 12;
                return;
            case 12:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115 || this.kind == 8)) {
                    if (this.pending) {
                        this.restartFromWait();
                        return;
                    }
                    this.mode = 7;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Kind 3 never walks: moveDown gives mode 23, which is followed by one cycle of mode 1. Any
     * other mode, including mode 1 itself, returns to mode 0, and a finished mode 0 cycle
     * deactivates the actor.
     */
    private void stepIdle() {
        switch (this.mode) {
            case 0:
                this.active = false;
                return;
            case 23:
                this.mode = 1;
                return;
            default:
                this.frame = 0;
                this.mode = 0;
        }
    }

    /**
     * A kind 6 actor that is still in mode 23 after the move step halts and has the map
     * split the brothers at its current cell.
     */
    private void stepCarry() {
        this.stepMove();
        if (this.mode == 23) {
            this.halt();
            this.map.splitBrothers(this.index, this.col, this.row);
        }
    }

    /**
     * Moves a kind 1 actor (set up by start) that has already shifted one column. It falls while
     * the cell below allows, then halts on landing.
     */
    private void stepWalk() {
        // Clearing pending here means that a kind 1 landing never takes the restartFromWait path.
        if (this.pending) {
            this.pending = false;
        }
        switch (this.mode) {
            // Unlike stepMove, mode 2 checks the cell below without first moving down a row,
            // because start has already placed the actor in its new column.
            case 2:
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115) {
                    this.mode = 4;
                    return;
                }
                this.mode = 3;
                return;
            case 3:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115) {
                    this.mode = 4;
                    return;
                }
                return;
            // The actor has landed, so it is halted and blocked, and the last frame of mode 4
            // holds.
            case 4:
                this.halt();
                return;
            case 8:
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115) {
                    this.mode = 10;
                    return;
                }
                this.mode = 9;
                return;
            case 9:
                ++this.row;
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) != 105 && this.map.cellTypeAt(this.col, this.row, (byte) 4) != 115) {
                    this.mode = 10;
                    return;
                }
                return;
            case 10:
                this.halt();
                return;
            default:
                break;
        }
    }

    /**
     * Walking rules for kind 5. Left modes 1, 6 and 21 and right modes 7, 12 and 22 read the
     * neighbouring cell, turn back at kind 3 nodes, start falling at openings, and stop at
     * unavailable nodes. Cases that leave with break share the final column increment at the
     * bottom; cases that return skip it.
     */
    private void stepSearch() {
        switch (this.mode) {
            case 0:
                return;
            case 1: {
                byte neighbor;
                // Column -1 means the actor has walked off the left edge, so it deactivates
                // without moving further.
                if (this.col == -1) {
                    this.active = false;
                    return;
                }
                // Type 110 ahead blocks the actor, but it still steps left and stays in mode 1.
                if ((neighbor = this.map.nextCellFrom(this.col, this.row, (byte) 2)) == 110) {
                    this.blocked = true;
                    --this.col;
                    return;
                }
                // At an opening, side type 100 turns the walk into the mode 21 walk; any other
                // side type makes the actor start falling in mode 2. Either way, the column moves
                // left.
                if (neighbor == 105) {
                    if (this.map.cellTypeAt(this.col, this.row, (byte) 3) == 100) {
                        this.mode = 21;
                        --this.col;
                        return;
                    }
                    this.mode = 2;
                    --this.col;
                    return;
                }
                // A kind 3 node ahead turns the actor around into the rightward mode 22, without a
                // step in this cycle.
                if (this.map.nodeKind(neighbor) == 3) {
                    this.mode = 22;
                    return;
                }
                // An unavailable node ahead switches to mode 4, and the next cycle halts the
                // actor.
                if (!this.map.nodeAvailable(neighbor)) {
                    this.mode = 4;
                    return;
                }
                --this.col;
                return;
            }
            case 7: {
                byte neighbor;
                // Column 11 is past the right edge. Branches here that end in break reach the
                // shared col increment at the bottom, so the actor still steps right.
                if (this.col == 11) {
                    this.active = false;
                    return;
                }
                if ((neighbor = this.map.nextCellFrom(this.col, this.row, (byte) 6)) == 110) {
                    this.blocked = true;
                    break;
                }
                if (neighbor == 105) {
                    if (this.map.cellTypeAt(this.col, this.row, (byte) 5) == 100) {
                        this.mode = 22;
                        break;
                    }
                    this.mode = 8;
                    break;
                }
                if (this.map.nodeKind(neighbor) == 3) {
                    this.mode = 21;
                    return;
                }
                if (!this.map.nodeAvailable(neighbor)) {
                    this.mode = 10;
                    this.blocked = true;
                    return;
                }
                ++this.col;
                return;
            }
            case 2:
                // The row is increased inside the call, so the type checked is the cell below the
                // new row. Type 100 there sends the actor into mode 6 to walk left again.
                if (this.map.cellTypeAt(this.col, ++this.row, (byte) 4) == 100) {
                    this.mode = 6;
                    return;
                }
                this.mode = 3;
                return;
            case 3:
                // Type 110 below ends the fall through mode 4. Otherwise the actor drops another
                // row and checks again.
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) == 110) {
                    this.mode = 4;
                    return;
                }
                if (this.map.cellTypeAt(this.col, ++this.row, (byte) 4) == 100) {
                    this.mode = 6;
                    return;
                }
                return;
            case 4:
                this.halt();
                return;
            case 5:
                return;
            // After a fall, the walk leftward resumes. Type 110 or a closed side cell gives mode
            // 21, a passable side starts another fall, a kind 3 node reverses into mode 22, and
            // any other node blocks the actor.
            case 6: {
                byte neighbor;
                if ((neighbor = this.map.nextCellFrom(this.col, this.row, (byte) 2)) == 110) {
                    --this.col;
                    this.mode = 21;
                    return;
                }
                if (neighbor == 105) {
                    if (this.map.cellTypeAt(this.col, this.row, (byte) 3) != 105 && this.map.cellTypeAt(this.col, this.row, (byte) 3) != 115) {
                        --this.col;
                        this.mode = 21;
                        return;
                    }
                    --this.col;
                    this.mode = 2;
                    return;
                }
                if (this.map.nodeKind(neighbor) == 3) {
                    this.mode = 22;
                    return;
                }
                this.mode = 4;
                this.blocked = true;
                return;
            }
            // The rightward fall mirrors mode 2: type 100 below leads to mode 12 instead of 6.
            case 8:
                if (this.map.cellTypeAt(this.col, ++this.row, (byte) 4) == 100) {
                    this.mode = 12;
                    return;
                }
                this.mode = 9;
                return;
            case 9:
                if (this.map.cellTypeAt(this.col, this.row, (byte) 4) == 110) {
                    this.mode = 10;
                    this.blocked = true;
                    return;
                }
                if (this.map.cellTypeAt(this.col, ++this.row, (byte) 4) == 100) {
                    this.mode = 12;
                    return;
                }
                return;
            case 10:
                this.halt();
                return;
            case 11:
                return;
            // After a rightward fall, the walk rightward resumes; the branches with break step the
            // column right through the shared increment.
            case 12: {
                byte neighbor;
                if ((neighbor = this.map.nextCellFrom(this.col, this.row, (byte) 6)) == 110) {
                    ++this.col;
                    this.mode = 22;
                    return;
                }
                if (neighbor == 105) {
                    if (this.map.cellTypeAt(this.col, this.row, (byte) 5) == 105 || this.map.cellTypeAt(this.col, this.row, (byte) 5) == 115) {
                        this.mode = 8;
                        break;
                    } else {
                        this.mode = 22;
                        break;
                    }
                }
                if (this.map.nodeKind(neighbor) == 3) {
                    this.mode = 21;
                    return;
                }
                this.mode = 10;
                this.blocked = true;
                return;
            }
            // Leftward walk with a step budget. Each cycle that reaches the bottom of this case
            // adds one to stepCount and one column leftward, including cycles blocked by type 110.
            case 21: {
                byte neighbor;
                if (this.col == -1) {
                    this.active = false;
                    return;
                }
                if ((neighbor = this.map.nextCellFrom(this.col, this.row, (byte) 2)) == 110) {
                    this.blocked = true;
                } else if (neighbor == 105) {
                    if (this.map.cellTypeAt(this.col, this.row, (byte) 3) != 100) {
                        this.mode = 2;
                    }
                } else {
                    if (this.map.nodeKind(neighbor) == 3) {
                        // After more than 20 counted steps, for example at stepCount 21, a kind 3
                        // node stops the actor in mode 10 instead of reversing, and blocked is
                        // cleared.
                        if (this.stepCount > 20) {
                            this.mode = 10;
                            this.blocked = false;
                            return;
                        }
                        this.mode = 22;
                        return;
                    }
                    if (!this.map.nodeAvailable(neighbor)) {
                        this.mode = 10;
                        return;
                    }
                }
                ++this.stepCount;
                --this.col;
                return;
            }
            // Rightward counterpart of mode 21, without the step budget. Most of its branches
            // break to the shared column increment, so the actor keeps moving right even when
            // blocked by type 110.
            case 22: {
                byte neighbor;
                if (this.col == 11) {
                    this.active = false;
                    return;
                }
                if ((neighbor = this.map.nextCellFrom(this.col, this.row, (byte) 6)) == 110) {
                    this.blocked = true;
                    break;
                }
                if (neighbor == 105) {
                    if (this.map.cellTypeAt(this.col, this.row, (byte) 5) == 100) {
                        break;
                    }
                    this.mode = 8;
                    break;
                }
                if (this.map.nodeKind(neighbor) == 3) {
                    this.mode = 21;
                    return;
                }
                if (!this.map.nodeAvailable(neighbor)) {
                    this.mode = 10;
                    this.blocked = true;
                    return;
                }
                break;
            }
            default:
                return;
        }
        // Reached only by the break branches of modes 7, 12 and 22, which all move rightward.
        ++this.col;
    }

    /**
     * Kind 4 counterpart of stepMove, climbing upward instead of falling. It reads side 1 (left)
     * or side 7 (right) before a sideways step, and side 0 above each climb. Breaking out to the
     * modeSwitch label ends the method, since nothing follows the switch.
     */
    private void stepSwitch() {
        modeSwitch:
        switch (this.mode) {
            case 1:
                // After a claim, the next phase start halts instead of stepping.
                if (this.pending) {
                    this.halt();
                    return;
                }
                // Types 100 and 110 at side 1 stop the actor. Types 105 and 115 allow a step left
                // and a climb. Any other type keeps mode 1 for another cycle.
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 1)) {
                    case 100:
                    case 110:
                        this.halt();
                        return;
                    case 105:
                    case 115:
                        --this.col;
                        this.mode = 2;
                        return;
                    default:
                        return;
                }
            case 2:
                // Row decreases, so the check below reads the cell above the actor's new position.
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100: {
                        if (this.pending) {
                            this.restartFromWait();
                            return;
                        }
                        this.mode = 4;
                        break;
                    }
                    case 105:
                    case 115:
                        this.mode = 3;
                        return;
                    // Type 110 above halts the actor. The frame set here is replaced in update
                    // with the mode's last frame, because the halted actor is neither moving nor
                    // idle.
                    case 110: {
                        this.halt();
                        this.frame = 1;
                        return;
                    }
                }
                return;
            // Mode 3 keeps climbing while the cell above allows it. Type 110 hides the actor and
            // starts mode 31, in which it keeps animating off the top through draw's counter
            // branch.
            case 3:
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100:
                        if (this.pending) {
                            this.restartFromWait();
                            break modeSwitch;
                        }
                        this.mode = 4;
                        break modeSwitch;
                    case 105:
                    case 115:
                        break modeSwitch;
                    case 110: {
                        this.blocked = true;
                        this.visible = false;
                        this.mode = 31;
                        return;
                    }
                    default:
                        return;
                }
            case 4:
                if (this.pending) {
                    this.halt();
                    return;
                }
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 1)) {
                    case 100:
                    case 110:
                        this.halt();
                        return;
                    case 105:
                    case 115:
                        --this.col;
                        this.mode = 5;
                        return;
                    default:
                        return;
                }
            case 5:
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100:
                        if (this.pending) {
                            this.restartFromWait();
                            return;
                        }
                        this.mode = 1;
                        return;
                    case 105:
                    case 115:
                        this.mode = 6;
                        return;
                    case 110: {
                        this.halt();
                        this.frame = 1;
                        return;
                    }
                    default:
                        return;
                }
            case 6:
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100:
                        if (this.pending) {
                            this.restartFromWait();
                            break modeSwitch;
                        }
                        this.mode = 1;
                        break modeSwitch;
                    case 105:
                    case 115:
                        break modeSwitch;
                    case 110: {
                        this.blocked = true;
                        this.visible = false;
                        this.mode = 32;
                        return;
                    }
                    default:
                        return;
                }
            // Rightward phases read side 7 and increase the column; they otherwise mirror modes 1
            // to 6.
            case 7:
                if (this.pending) {
                    this.halt();
                    return;
                }
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 7)) {
                    case 100:
                    case 110:
                        this.halt();
                        this.frame = 2;
                        return;
                    case 105:
                    case 115:
                        ++this.col;
                        this.mode = 8;
                        return;
                    default:
                        return;
                }
            case 8:
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100:
                        if (this.pending) {
                            this.restartFromWait();
                            return;
                        }
                        this.mode = 10;
                        return;
                    case 105:
                    case 115:
                        this.mode = 9;
                        return;
                    case 110: {
                        this.halt();
                        this.frame = 1;
                        return;
                    }
                    default:
                        return;
                }
            case 9:
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100:
                        if (this.pending) {
                            this.restartFromWait();
                            break modeSwitch;
                        }
                        this.mode = 10;
                        break modeSwitch;
                    case 105:
                    case 115:
                        break modeSwitch;
                    case 110: {
                        this.blocked = true;
                        this.visible = false;
                        this.mode = 31;
                        return;
                    }
                    default:
                        return;
                }
            case 10:
                if (this.pending) {
                    this.halt();
                    return;
                }
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 7)) {
                    case 100:
                    case 110:
                        this.halt();
                        this.frame = 2;
                        return;
                    case 105:
                    case 115:
                        ++this.col;
                        this.mode = 11;
                        return;
                    default:
                        return;
                }
            case 11:
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100:
                        if (this.pending) {
                            this.restartFromWait();
                            return;
                        }
                        this.mode = 7;
                        return;
                    case 105:
                    case 115:
                        this.mode = 12;
                        return;
                    case 110: {
                        this.halt();
                        this.frame = 1;
                        return;
                    }
                    default:
                        return;
                }
            case 12:
                --this.row;
                switch (this.map.cellTypeAt(this.col, this.row, (byte) 0)) {
                    case 100:
                        if (this.pending) {
                            this.restartFromWait();
                            break modeSwitch;
                        }
                        this.mode = 7;
                        break modeSwitch;
                    case 105:
                    case 115:
                        break modeSwitch;
                    case 110: {
                        this.blocked = true;
                        this.visible = false;
                        this.mode = 32;
                        return;
                    }
                    default:
                        return;
                }
            // Each finished cycle of the hidden climb raises counter. Once counter * 16 exceeds
            // 48, the actor stops: counter values 1 to 3 continue, and 4 (64) ends it.
            case 31:
                ++this.counter;
                if (this.counter * 16 > 48) {
                    this.active = false;
                    this.mode = 0;
                    return;
                }
                return;
            case 32:
                ++this.counter;
                if (this.counter * 16 > 48) {
                    this.active = false;
                    this.mode = 0;
                    return;
                }
                return;
            default:
        }
    }

    /**
     * Kind 8 uses stepMove, except that in any walking mode a blocked cell directly below ends the
     * move: the map marks that cell, the actor drops into it and stops in mode 0.
     */
    private void stepJump() {
        switch (this.mode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (this.map.isBlockedCell(this.col, (byte) (this.row + 1))) {
                    this.map.markCell(this.col, (byte) (this.row + 1));
                    ++this.row;
                    this.mode = 0;
                    this.active = false;
                    return;
                }
                break;
            default:
                break;
        }
        this.stepMove();
    }

    /**
     * Kind 7 runs the normal step first. stepMove leaves modes 25 to 28 unchanged, so the cases
     * below then handle this kind's special modes.
     */
    private void stepSpecial() {
        this.stepMove();
        switch (this.mode) {
            // Mode 25 plays twice. On the second finished cycle (stage 2), the actor switches to
            // the falling mode 6, and an AnimEffect starts at its cell if none is running.
            case 25:
                this.pending = false;
                ++this.stage;
                if (this.stage == 2) {
                    this.mode = 6;
                    if (this.effect == null) {
                        this.effect = new AnimEffect(this.map, (byte) 0, this.col, this.row);
                        return;
                    }
                }
                break;
            case 26:
                this.pending = false;
                ++this.stage;
                if (this.stage == 2) {
                    this.mode = 12;
                    if (this.effect == null) {
                        this.effect = new AnimEffect(this.map, (byte) 0, this.col, this.row);
                        return;
                    }
                }
                break;
            // Mode 27 completes a slide one cell left, then plays the mode 25 animation at the new
            // column.
            case 27:
                --this.col;
                this.mode = 25;
                return;
            case 28:
                ++this.col;
                this.mode = 26;
                return;
            default:
                break;
        }
    }

    /**
     * Starts the mode 23 cycle from the current cell. What follows depends on kind: kind 3 goes to
     * mode 1 in stepIdle, kind 6 splits in stepCarry, and other kinds stop because stepMove has no
     * case for it.
     */
    public final void moveDown() {
        this.saveState();
        if (this.kind == 3) {
            this.mode = 23;
            this.frame = 0;
            this.times[2] = 0L;
            this.times[1] = System.currentTimeMillis();
            this.active = true;
            return;
        }
        this.mode = 23;
        this.frame = 0;
        this.times[2] = 0L;
        this.times[1] = System.currentTimeMillis();
        this.active = true;
    }

    /**
     * Starts a leftward move. Every kind except kind 3 first clears its cell on the map.
     */
    public final void moveLeft() {
        this.saveState();
        if (this.kind != 3) {
            this.map.clearCell(this.col, this.row);
        }
        if (this.kind == 7) {
            // A kind 7 actor standing with an opening ahead and side type 100 slides with mode 27;
            // otherwise it walks normally.
            if (this.map.nextCellFrom(this.col, this.row, (byte) 2) == 105 && this.map.cellTypeAt(this.col, this.row, (byte) 3) == 100) {
                this.mode = 27;
            } else {
                this.mode = 1;
            }
        } else if (this.kind != 4) {
            this.mode = 1;
        } else if (this.map.cellTypeAt(this.col, this.row, (byte) 0) == 100) {
            this.mode = 4;
        } else {
            this.mode = 3;
        }
        this.frame = 0;
        // Resetting the timers here means the first frame lasts a full frameDelay from this call.
        this.times[2] = 0L;
        this.times[1] = System.currentTimeMillis();
        this.active = true;
    }

    /**
     * Mirror of moveLeft: side 6 and side 5 replace sides 2 and 3, and modes 28, 7, 10 and 9
     * replace 27, 1, 4 and 3.
     */
    public final void moveRight() {
        this.saveState();
        if (this.kind != 3) {
            this.map.clearCell(this.col, this.row);
        }
        if (this.kind == 7) {
            if (this.map.nextCellFrom(this.col, this.row, (byte) 6) == 105 && this.map.cellTypeAt(this.col, this.row, (byte) 5) == 100) {
                this.mode = 28;
            } else {
                this.mode = 7;
            }
        } else if (this.kind != 4) {
            this.mode = 7;
        } else if (this.map.cellTypeAt(this.col, this.row, (byte) 0) == 100) {
            this.mode = 10;
        } else {
            this.mode = 9;
        }
        this.frame = 0;
        this.times[2] = 0L;
        this.times[1] = System.currentTimeMillis();
        this.active = true;
    }

    /**
     * Runs at frame 1 of each cycle. It looks at the cell the current mode is heading into, turns
     * the actor back at kind 3 nodes, records marks on them, and applies the map's cell rule to an
     * idle node. Kinds 3, 4 and 5 return early or hand off to their own variants.
     */
    private void claimTile() {
        if (this.kind == 3) {
            return;
        }
        if (this.kind == 4) {
            this.processTileB();
            return;
        }
        if (this.kind == 5) {
            if (this.mode != 4 && this.mode != 10) {
                this.processTileA();
            }
            return;
        }
        // Kind 1 while sidestepping or halting, and kind 7 in its slide modes, make no claims.
        if (this.kind == 1 && (this.mode == 4 || this.mode == 10 || this.mode == 2 || this.mode == 8) || this.kind == 7 && (this.mode == 25 || this.mode == 26 || this.mode == 27 || this.mode == 28)) {
            return;
        }
        boolean claimed = false;
        byte cell = 0;
        int side = 0;
        // The direction looked in and the side passed to applyCellRule depend on the mode.
        // Leftward walks use direction 2, side 2; leftward falls direction 4, side 3; rightward
        // walks direction 6, side 6; rightward falls direction 4, side 5.
        switch (this.mode) {
            case 1:
            case 4:
            case 21:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 2);
                side = 2;
                break;
            case 2:
            case 3:
            case 5:
            case 6:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 4);
                side = 3;
                break;
            case 7:
            case 10:
            case 22:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 6);
                side = 6;
                break;
            case 8:
            case 9:
            case 11:
            case 12:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 4);
                side = 5;
                break;
            // Mode 23 claims both horizontal neighbours when they are idle nodes, left with side 3
            // and right with side 5. After this, cell holds the right neighbour for the checks
            // below.
            case 23: {
                byte sideCell;
                if ((sideCell = this.map.nextCellFrom(this.col, this.row, (byte) 2)) != 105 && sideCell != 110 && this.map.nodeIdle(sideCell)) {
                    this.map.applyCellRule(sideCell, (byte) 3);
                    claimed = true;
                }
                if ((cell = this.map.nextCellFrom(this.col, this.row, (byte) 6)) != 105 && cell != 110 && this.map.nodeIdle(cell)) {
                    this.map.applyCellRule(cell, (byte) 5);
                    claimed = true;
                }
                break;
            }
        }
        // A kind 6 actor in mode 23 stops after the side claims, and pending is never set.
        if (this.kind == 6 && this.mode == 23) {
            return;
        }
        // Types 105 and 110 are not nodes, so nothing is claimed there.
        if (cell != 105 && cell != 110) {
            if (this.map.nodeKind(cell) == 3) {
                switch (this.mode) {
                    case 1:
                        this.mode = 7;
                        // The reversal takes effect in mid-cycle. Frame -1 shows row 0's first
                        // triple for one tick, and the new mode's row then plays from frame 0.
                        this.frame = -1;
                        break;
                    case 2:
                    case 3:
                        // A kind 1 actor steps one column back the other way and continues in mode
                        // 8. Other kinds reverse into mode 10.
                        if (this.kind == 1) {
                            ++this.col;
                            this.mode = 8;
                            break;
                        } else {
                            this.mode = 10;
                        }
                        break;
                    case 4:
                        if (this.kind != 1) {
                            this.mode = 10;
                            this.frame = -2;
                        }
                        break;
                    case 5:
                    case 6:
                        this.mode = 7;
                        break;
                    case 7:
                        this.mode = 1;
                        this.frame = -1;
                        break;
                    case 8:
                    case 9:
                        if (this.kind == 1) {
                            --this.col;
                            this.mode = 2;
                            break;
                        } else {
                            this.mode = 4;
                        }
                        break;
                    case 10:
                        if (this.kind != 1) {
                            this.mode = 4;
                            this.frame = -2;
                        }
                        break;
                    case 11:
                    case 12:
                        this.mode = 1;
                }
            }
            // An actor never claims a cell whose number equals its own index. On a kind 3 node, a
            // mark already held for this index stops the actor instead of adding the mark.
            if (cell != this.index) {
                if (this.map.nodeKind(cell) == 3) {
                    if (!this.map.nodeHasMark(cell, this.index)) {
                        this.map.addNodeMark(cell, this.index);
                    } else {
                        this.active = false;
                    }
                }
                if (this.map.nodeIdle(cell)) {
                    this.map.applyCellRule(cell, (byte) side);
                    claimed = true;
                }
            }
        }
        // pending is set only for a successful claim on a node that is not kind 3.
        if (!claimed || this.map.nodeKind(cell) == 3) {
            return;
        }
        this.pending = claimed;
    }

    /**
     * Kind 5 claim step, run at frame 1 except in modes 4 and 10. It chooses the cell in the same
     * way as claimTile but with kind 5's own mode groups, and on a successful claim it stops the
     * actor immediately instead of finishing the move.
     */
    private void processTileA() {
        boolean claimed = false;
        byte cell = 0;
        int side = 0;
        switch (this.mode) {
            case 1:
            case 6:
            case 21:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 2);
                side = 2;
                break;
            case 2:
            case 3:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 4);
                side = 3;
                break;
            case 7:
            case 12:
            case 22:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 6);
                side = 6;
                break;
            case 8:
            case 9:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 4);
                side = 5;
        }
        // A kind 3 node under a falling actor redirects it to walk away (mode 22 or 21) and
        // applies that node's rule with side 4.
        if (cell != 105 && cell != 110 && this.map.nodeKind(cell) == 3) {
            switch (this.mode) {
                case 2:
                case 3:
                    this.mode = 22;
                    break;
                case 8:
                case 9:
                    this.mode = 21;
            }
            this.map.applyCellRule(cell, (byte) 4);
        }
        if (cell != 105 && cell != 110) {
            if (this.map.nodeKind(cell) == 3) {
                if (!this.map.nodeHasMark(cell, this.index)) {
                    this.map.addNodeMark(cell, this.index);
                } else {
                    this.active = false;
                }
            }
            if (this.map.nodeIdle(cell)) {
                this.map.applyCellRule(cell, (byte) side);
                claimed = true;
            }
        }
        // Since this runs only for kind 5, this reduces to: pending is set for a successful claim
        // on a node that is not kind 3.
        if (claimed && (this.kind != 5 || this.map.nodeKind(cell) != 3)) {
            this.pending = claimed;
        }

        // Walking modes stop in their halt modes 4 or 10 as blocked. Falling modes drop one row,
        // rest in mode 0 at frame 1, and halt.
        if (this.pending) {
            switch (this.mode) {
                case 1:
                case 6:
                case 21:
                    this.mode = 4;
                    this.blocked = true;
                    return;
                case 2:
                case 3:
                case 8:
                case 9:
                    // The actor drops one row at once, because the cycle that would have moved it
                    // is abandoned.
                    ++this.row;
                    this.mode = 0;
                    this.frame = 1;
                    this.halt();
                    break;
                case 7:
                case 12:
                case 22:
                    this.mode = 10;
                    this.blocked = true;
            }
        }
    }

    /**
     * This is the claim step for kind 4. Upward modes look at the cell above (side 0), and
     * horizontal modes look to the side. A cell is claimed only when nodeIdle is set, and a kind 3
     * node does not set pending.
     */
    private void processTileB() {
        boolean claimed = false;
        int spare = 0;
        int side = 0;
        byte cell;
        switch (this.mode) {
            case 1:
            case 4:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 2);
                side = 2;
                break;
            case 2:
            case 5:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 0);
                side = 3;
                break;
            case 7:
            case 10:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 6);
                side = 6;
                break;
            case 8:
            case 11:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 0);
                side = 5;
                break;
            // Modes not listed, such as 3, 6, 9 and 12, also look upward but leave side at 0.
            default:
                cell = this.map.nextCellFrom(this.col, this.row, (byte) 0);
        }
        if (cell != 105 && cell != 110) {
            if (this.map.nodeKind(cell) == 3) {
                // Reversal at a kind 3 node, as in claimTile. Leaving a leftward mode shows frame
                // -2 for one tick, and leaving a rightward mode shows frame -1.
                switch (this.mode) {
                    case 1:
                        this.mode = 7;
                        this.frame = -2;
                        break;
                    case 4:
                        this.mode = 10;
                        this.frame = -1;
                        break;
                    case 7:
                        this.mode = 1;
                        this.frame = -2;
                        break;
                    case 10:
                        this.mode = 4;
                        this.frame = -1;
                }
            }
            // Unlike claimTile, a mark is recorded only when the node is idle, and the check that
            // the cell differs from index is not made.
            if (this.map.nodeIdle(cell)) {
                if (this.map.nodeKind(cell) == 3) {
                    if (!this.map.nodeHasMark(cell, this.index)) {
                        this.map.addNodeMark(cell, this.index);
                    } else {
                        this.active = false;
                    }
                }
                this.map.applyCellRule(cell, (byte) side);
                claimed = true;
            }
        }
        if (!claimed || this.map.nodeKind(cell) == 3) {
            return;
        }
        this.pending = claimed;
    }
}
