/*
 * Plays the first stage on the simulated phone: '5' from the main menu enters play, the HUD popup
 * must slide to -16, the cursor walks from column 2 to 1 and back, the right soft key wins the
 * stage, and a second press moves progress to stage 2 and saves it to the "game" record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
    @Test
    public void playWalkKickTheKingAndGoOnToTheNextStage() throws Exception {
        final Phone phone = Phone.start();
        phone.toMainMenu();
        phone.press('5');
        Object game = phone.waitForPlay();
        final Class hud = phone.game("HudOverlay");
        // Polls until slideOffset reaches -16 or lower, so the moves below start only after this.
        phone.waitFor("the stage popup to slide away", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.number(hud, "slideOffset") <= -16;
            }
        });
        Class progress = phone.game("LevelProgress");
        assertEquals(1, phone.number(progress, "currentWorld"));
        assertEquals(1, phone.number(progress, "currentStage"));

        Object player = phone.get(game, "cursor");
        assertEquals(2, phone.number(player, "column"));
        // Two presses of '4' take the column from 2 to 1; it is read only after waitForPlay
        // returns.
        phone.press('4');
        phone.press('4');
        phone.waitForPlay();
        assertEquals(1, phone.number(player, "column"));
        phone.press('6');
        phone.press('6');
        phone.waitForPlay();
        assertEquals(2, phone.number(player, "column"));

        phone.press(Phone.RIGHT_SOFT);
        final Object kicked = game;
        phone.waitForTitle(kicked);
        // The game instance kept from before the soft key press now reports stageWon as true.
        assertTrue((Boolean) phone.get(game, "stageWon"));
        assertEquals(phone.text(16), phone.get(phone.game("HudOverlay"), "bottomText"));

        phone.press(Phone.RIGHT_SOFT);
        phone.waitForPlay();
        assertEquals(1, phone.number(progress, "currentWorld"));
        assertEquals(2, phone.number(progress, "currentStage"));
        // Opened with createIfNecessary false, so this throws if the store is absent; record 2
        // must hold 1 and 2, the same values as currentWorld and currentStage.
        RecordStore store = RecordStore.openRecordStore("game", false);
        assertArrayEquals(new byte[] {1, 2}, store.getRecord(2));
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();
    }
}
