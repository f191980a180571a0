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
        Class progress = phone.game("LevelProgress");
        phone.set(progress, "currentWorld", (byte) world);
        phone.set(progress, "currentStage", (byte) stage);
        phone.press('5');
        final Object game = phone.waitForPlay();
        for (char key : keys.toCharArray()) {
            phone.press(key == 'K' ? Phone.RIGHT_SOFT : key);
            if (key != 'K') {
                phone.waitForPlay();
            }
        }
        phone.waitForTitle(game);
        assertTrue((Boolean) phone.get(game, "resumable"));
        assertEquals(world, phone.number(progress, "currentWorld") - (stage == 3 ? 1 : 0));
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
        win(9, 1, "6666544445" + "46K");
    }

    @Test
    public void climbDownTheLadderToTheOneThatRisesUnderATile() throws Exception {
        win(15, 1, "6668K");
    }
}
