/*
 * Drives whole flows of the running game through key presses. It covers winning and going on,
 * continuing or erasing saved progress, the in-game menu and help, pause and resume, the cheat
 * code through to the credits, and undo or restart after a kick that does not win. State is read
 * by reflection on the game's screen objects, LevelProgress and the record store named "game".
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameFlowTest {
    /**
     * Values of the puzzle screen's screenState field that the tests wait for.
     */
    private static final int PLAY = 1, TITLE = 3, MENU = 4, CONFIRM = 5, HELP = 7;

    /** Kicks the king of the plain board and waits for the won level's title. */
    private static void win(final Phone phone, final Object game) throws Exception {
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTitle(game);
    }

    /**
     * Entry 0 of the in-game menu leads to the main menu through a confirmation, which LEFT_SOFT
     * accepts.
     */
    private static Object toMainMenu(Phone phone, Object game) throws Exception {
        phone.press('1');
        phone.waitForState(game, "screenState", MENU);
        phone.press('5');
        phone.waitForState(game, "screenState", CONFIRM);
        phone.press(Phone.LEFT_SOFT);
        return phone.waitForMenu();
    }

    private static int progress(Phone phone, String field) throws Exception {
        return phone.number(phone.game("LevelProgress"), field);
    }

    @Test
    public void savedProgressOffersContinueOrANewGameThatErasesIt() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press('5');
        Object game = phone.waitForPlay();
        win(phone, game);
        // After a win, RIGHT_SOFT on the title screen goes on to the next stage, here world 1,
        // stage 2.
        phone.press(Phone.RIGHT_SOFT);
        game = phone.waitForPlay();

        Object menu = toMainMenu(phone, game);
        // The main menu's first entry opens state 1, the choice between continuing and a new game.
        // Pressing 5 there continues from the saved world 1, stage 2.
        phone.press('5');
        phone.waitForState(menu, "state", 1);
        phone.press('5');
        phone.waitForPlay();
        assertEquals(1, progress(phone, "currentWorld"));
        assertEquals(2, progress(phone, "currentStage"));

        // The puzzle screen is read again because continuing can give a new screen object.
        menu = toMainMenu(phone, phone.part("puzzleScreen"));
        phone.press('5');
        phone.waitForState(menu, "state", 1);
        // The second choice opens state 8, the erase warning. RIGHT_SOFT backs out to the main
        // menu, and LEFT_SOFT starts over at stage 1.
        phone.press('8');
        phone.press('5');
        phone.waitForState(menu, "state", 8);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(menu, "state", 0);
        phone.press('5');
        phone.waitForState(menu, "state", 1);
        phone.press('8');
        phone.press('5');
        phone.waitForState(menu, "state", 8);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForPlay();
        assertEquals(1, progress(phone, "currentStage"));
        RecordStore store = RecordStore.openRecordStore("game", false);
        // After the erase, record 2 holds the bytes 1 and 1, world 1 and stage 1.
        assertArrayEquals(new byte[] {1, 1}, store.getRecord(2));
        assertEquals(0, store.getRecord(1)[0]);
        store.closeRecordStore();
    }

    @Test
    public void inGameMenuSkipsTheMapAndSoundAndLeadsToHelpMenuOrExit() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press('5');
        Object game = phone.waitForPlay();
        phone.press('1');
        phone.waitForState(game, "screenState", MENU);
        // The in-game menu moves in steps of 2 over the entries 0, 2 and 4, and wraps both ways.
        // Going down from 4 gives 0, and going up from 0 gives 4.
        assertEquals(0, phone.number(game, "menuSelection"));
        phone.press('8');
        assertEquals(2, phone.number(game, "menuSelection"));
        phone.press('8');
        assertEquals(4, phone.number(game, "menuSelection"));
        phone.press('8');
        assertEquals(0, phone.number(game, "menuSelection"));
        phone.press('2');
        assertEquals(4, phone.number(game, "menuSelection"));
        phone.press('2');
        assertEquals(2, phone.number(game, "menuSelection"));

        phone.press('5');
        phone.waitForState(game, "screenState", HELP);
        assertEquals(phone.text(30), phone.get(game, "message"));
        phone.press('8');
        // The help text pages in steps of 5 and stops at 5; pressing 2 goes back to 0.
        assertEquals(5, phone.number(game, "scrollOffset"));
        phone.press('8');
        assertEquals(5, phone.number(game, "scrollOffset"));
        phone.press('2');
        assertEquals(0, phone.number(game, "scrollOffset"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(game, "screenState", MENU);

        // From entry 2, one press of 8 reaches entry 4. Its confirmation is turned down with
        // RIGHT_SOFT, and LEFT_SOFT then closes the menu back to play.
        phone.press('8');
        phone.press('5');
        phone.waitForState(game, "screenState", CONFIRM);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(game, "screenState", MENU);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(game, "screenState", PLAY);

        phone.press('1');
        phone.waitForState(game, "screenState", MENU);
        // From entry 0, pressing 2 wraps to entry 4, and accepting its confirmation ends the
        // MIDlet.
        phone.press('2');
        phone.press('5');
        phone.waitForState(game, "screenState", CONFIRM);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForEnd();
    }

    @Test
    public void pausedPlayShowsThePausedScreenUntilFiveResumesIt() throws Exception {
        Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press('5');
        Object game = phone.waitForPlay();
        // From the plain board's start in column 2, two presses of 4 leave the player in column 1.
        phone.press('4');
        phone.press('4');
        phone.waitForPlay();
        Object player = phone.get(game, "cursor");
        assertEquals(1, phone.number(player, "column"));
        phone.pause();
        assertTrue((Boolean) phone.get(phone.canvas, "hidden"));
        // While paused, a key other than 5 keeps the paused screen showing.
        phone.press('8');
        assertTrue((Boolean) phone.get(phone.canvas, "hidden"));
        phone.press('5');
        // Resuming with 5 returns to play with the player where they were before the pause.
        assertFalse((Boolean) phone.get(phone.canvas, "hidden"));
        assertEquals(PLAY, phone.number(game, "screenState"));
        assertEquals(1, phone.number(player, "column"));
        assertEquals(7, phone.number(player, "row"));
    }

    @Test
    public void cheatCodeWinsAndJumpsToTheLastWorldWhoseEndShowsTheCredits() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        // This sequence ends in 6 instead of #, so the cheat stays off. The sequence below ends in
        // # and turns it on.
        for (char key : "#33766".toCharArray()) {
            phone.press(key);
        }
        assertFalse((Boolean) phone.get(phone.canvas, "cheatEnabled"));
        for (char key : "#3376#".toCharArray()) {
            phone.press(key);
        }
        assertTrue((Boolean) phone.get(phone.canvas, "cheatEnabled"));
        assertTrue(phone.get(phone.game("GameCanvas2"), "cheatBanner") != null);

        phone.press('5');
        final Object game = phone.waitForPlay();
        // With the cheat on, 3 wins the current stage at once, and 9 jumps ahead to world 16,
        // stage 3.
        phone.press('3');
        phone.waitForState(game, "screenState", TITLE);
        assertTrue((Boolean) phone.get(game, "stageWon"));
        assertEquals(2, progress(phone, "currentStage"));
        phone.waitForTitle(game);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        phone.press('9');
        phone.waitForState(game, "screenState", TITLE);
        assertEquals(16, progress(phone, "currentWorld"));
        assertEquals(3, progress(phone, "currentStage"));
        phone.waitForTitle(game);
        phone.press(Phone.RIGHT_SOFT);
        final Object last = phone.waitForPlay();
        phone.press('3');
        phone.waitForTitle(last);
        phone.press(Phone.RIGHT_SOFT);

        // Winning the last stage opens screen 5 with a credits part and sets the world back to 1.
        phone.waitFor("the ending", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.screen() == 5 && phone.part("creditsScreen") != null;
            }
        });
        final Object ending = phone.part("creditsScreen");
        assertEquals(1, progress(phone, "currentWorld"));
        // The ending reaches its state 6 with creditRow at 0, then moves to row 5 for the second
        // page. Pressing 5 there returns to the main menu.
        phone.waitFor("THE END", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.number(ending, "state") == 6;
            }
        });
        assertEquals(0, phone.number(ending, "creditRow"));
        phone.waitFor("the second page of credits", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.number(ending, "creditRow") == 5;
            }
        });
        phone.press('5');
        phone.waitForMenu();
    }

    @Test
    public void kickWithoutAWinCanBeUndoneOrRestarted() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        // World 9 is the carry board. Kicking before the penguin is carried in front of the king
        // does not win.
        phone.set(phone.game("LevelProgress"), "currentWorld", (byte) 9);
        phone.press('5');
        final Object game = phone.waitForPlay();
        byte[] cells = ((byte[]) phone.get(game, "cellStates")).clone();
        phone.press('6');
        phone.waitForPlay();
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTitle(game);
        assertFalse((Boolean) phone.get(game, "stageWon"));
        Class hud = phone.game("HudOverlay");
        assertEquals(phone.text(19), phone.get(hud, "topText"));
        assertEquals(phone.text(15), phone.get(hud, "bottomText"));
        Object king = ((Object[]) phone.get(game, "nodes"))[0];
        // The king has moved out of row 7, column 3, so that cell is now empty.
        assertEquals(0, ((byte[]) phone.get(game, "cellStates"))[7 * 11 + 3]);

        // LEFT_SOFT undoes the kick and brings back the cells, the king's column and unblocked
        // flag, and the player's column 2 from just before the kick.
        phone.press(Phone.LEFT_SOFT);
        phone.waitForPlay();
        assertArrayEquals(cells, (byte[]) phone.get(game, "cellStates"));
        assertEquals(3, phone.number(king, "col"));
        assertFalse((Boolean) phone.get(king, "blocked"));
        assertEquals(2, phone.number(phone.get(game, "cursor"), "column"));

        // A second kick fails again. This time RIGHT_SOFT restarts the level: the player is back
        // at start column 1 and the world is still 9.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForTitle(game);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        assertEquals(1, phone.number(phone.get(game, "cursor"), "column"));
        assertEquals(9, phone.number(phone.game("LevelProgress"), "currentWorld"));
    }
}
