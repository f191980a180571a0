/*
 * Starts the emulated game for each check and sets the wanted world and stage in LevelProgress by
 * reflection before pressing 5 to play. It then presses the given keys and checks either the won
 * flag and the world counter, or where the player ends up. World and stage numbers start at 1
 * here, so world 15, stage 1 is boards[14][0].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays each distinct board from its start with its winning keys (K is the kick, the right soft
 * key) and checks that the level is won.
 */
public class BoardsTest {
    private static void win(int world, int stage, String keys) throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        final Object game = play(phone, world, stage, keys);
        Class progress = phone.game("LevelProgress");
        phone.waitForTitle(game);
        assertTrue((Boolean) phone.get(game, "stageWon"));
        // Only winning a world's third stage moves currentWorld on to the next world. So one is
        // taken off for stage 3: winning world 3, stage 3 would leave 4 there, which is expected
        // to equal 3 after the subtraction.
        assertEquals(world, phone.number(progress, "currentWorld") - (stage == 3 ? 1 : 0));
    }

    private static Object play(Phone phone, int world, int stage, String keys) throws Exception {
        Class progress = phone.game("LevelProgress");
        phone.set(progress, "currentWorld", (byte) world);
        phone.set(progress, "currentStage", (byte) stage);
        phone.press('5');
        final Object game = phone.waitForPlay();
        for (char key : keys.toCharArray()) {
            // A kick leads to the title screen and not back to play, so only keys other than K
            // wait for play again.
            phone.press(key == 'K' ? Phone.RIGHT_SOFT : key);
            if (key != 'K') {
                phone.waitForPlay();
            }
        }
        return game;
    }

    @Test
    public void kickedPenguinPushesTheKingPastABigOne() throws Exception {
        win(3, 1, "K");
    }

    @Test
    public void walkingPenguinKicksTheKingWhenItReachesHim() throws Exception {
        win(4, 1, "K");
    }

    @Test
    public void workerPushesThePairThatPushesTheKing() throws Exception {
        win(7, 1, "K");
    }

    @Test
    public void carriedPenguinDroppedBeforeTheKingPushesHim() throws Exception {
        // The carry board has the king in column 3 and the basic penguin in column 5 of row 7, so
        // the penguin is fetched and dropped before the kick.
        win(9, 1, "6666544445" + "46K");
    }

    @Test
    public void climbDownTheLadderToTheOneThatRisesUnderATile() throws Exception {
        // The climb board puts the player on the upper floor in column 2. Three presses of 6 reach
        // the ladder in column 5, and 8 goes down it.
        win(15, 1, "6668K");
    }

    @Test
    public void aLadderDownToTheBottomRowEndsThereAndSideStepsStayOnTheBoard() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        byte[][] world = ((byte[][][]) phone.get(phone.game("StageLayouts"), "boards"))[14];
        // The ladder array is shared by all three stages of worlds 15 and 16. Cloning before
        // writing limits the change to this one stage.
        world[0] = world[0].clone();
        // Row 8, column 5 is floor on the ladder board. Turning it and the two rows below into
        // ladder lets the ladder run down to row 10, the last row.
        world[0][8 * 11 + 5] = 6;
        world[0][9 * 11 + 5] = 6;
        world[0][10 * 11 + 5] = 6;
        final Object player = phone.get(play(phone, 15, 1, "666844"), "cursor");
        // Going down the longer ladder ends on row 10, and the two presses of 4 leave the player
        // in column 5.
        assertEquals(10, phone.number(player, "row"));
        assertEquals(5, phone.number(player, "column"));
        phone.press('2');
        phone.waitFor("the climb back up", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.number(player, "row") < 10;
            }
        });
    }
}
