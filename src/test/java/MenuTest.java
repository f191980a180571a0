/*
 * Checks the main menu of the emulated game. Five entries wrap when moved through. Exit asks for
 * confirmation first, help and about page through their lines, and a chosen language relabels the
 * menu and is stored. A second start with the same home folder reads that language back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuWrapsOpensTheHighlightedEntryAndExitAsksFirst() throws Exception {
        final Phone phone = Phone.start();
        Object menu = phone.toMainMenu();
        // The entries are 0 play, 1 language, 2 help, 3 about and 4 exit. Moving past either end
        // wraps.
        assertEquals(0, phone.number(menu, "selected"));
        phone.press('8');
        assertEquals(1, phone.number(menu, "selected"));
        for (int i = 0; i < 4; i++) {
            phone.press('8');
        }
        assertEquals(0, phone.number(menu, "selected"));
        phone.press('2');
        assertEquals(4, phone.number(menu, "selected"));
        phone.press('5');
        // The exit entry opens state 7. RIGHT_SOFT goes back to the menu and LEFT_SOFT ends the
        // MIDlet.
        phone.waitForState(menu, "state", 7);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitForState(menu, "state", 0);
        phone.press('5');
        phone.waitForState(menu, "state", 7);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForEnd();
    }

    @Test
    public void helpAndAboutPageByFiveWithinTheirLines() throws Exception {
        Phone phone = Phone.start();
        Object menu = phone.toMainMenu();
        String[][] help = (String[][]) phone.get(phone.game("Texts"), "helpLines");
        String[][] about = (String[][]) phone.get(phone.game("Texts"), "aboutLines");
        phone.press('8');
        phone.press('8');
        phone.press('5');
        phone.waitForState(menu, "state", 3);
        assertEquals(phone.text(30), phone.get(menu, "title"));
        // The screen shows the very array for language 0, not a copy, so identity is checked.
        assertTrue(phone.get(menu, "lines") == help[0]);
        // Pressing 2 at the top leaves scrollTop at 0. Ten help lines stop the paging at 5.
        phone.press('2');
        assertEquals(0, phone.number(menu, "scrollTop"));
        phone.press('8');
        assertEquals(5, phone.number(menu, "scrollTop"));
        phone.press('8');
        assertEquals(5, phone.number(menu, "scrollTop"));
        phone.press('2');
        assertEquals(0, phone.number(menu, "scrollTop"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(menu, "state", 0);

        phone.press('8');
        phone.press('5');
        phone.waitForState(menu, "state", 4);
        assertEquals(phone.text(31), phone.get(menu, "title"));
        assertTrue(phone.get(menu, "lines") == about[0]);
        // The six about lines allow one page step, so the second press leaves scrollTop at 5.
        phone.press('8');
        phone.press('8');
        assertEquals(5, phone.number(menu, "scrollTop"));
        phone.press(Phone.LEFT_SOFT);
        phone.waitForState(menu, "state", 0);
    }

    @Test
    public void chosenLanguageRelabelsTheMenuAndIsKeptForTheNextStart() throws Exception {
        // A fresh temporary folder gives file-backed record stores, which last from one start to
        // the next.
        File home = Files.createTempDirectory("home").toFile();
        final Phone phone = Phone.start(home);
        Object menu = phone.toMainMenu();
        String[] names = (String[]) phone.get(phone.game("Texts"), "languageNames");
        assertEquals(6, names.length);
        phone.press('8');
        phone.press('5');
        phone.waitForState(menu, "state", 5);
        assertEquals(0, phone.number(menu, "languageChoice"));
        // The language list starts at 0 and wraps. Pressing 2 gives 5, and two presses of 8 give
        // 1, Spanish.
        phone.press('2');
        assertEquals(5, phone.number(menu, "languageChoice"));
        phone.press('8');
        phone.press('8');
        assertEquals(1, phone.number(menu, "languageChoice"));
        phone.press('5');
        phone.waitForState(menu, "state", 0);
        assertEquals(1, phone.number(phone.canvas, "languageIndex"));
        // Once Spanish is chosen, the first menu label comes from the Spanish row.
        assertEquals(phone.text(20), ((String[]) phone.get(menu, "labels"))[0]);
        RecordStore store = RecordStore.openRecordStore("states", false);
        // Record 1 of the store named "states" now holds the bytes 0 and 1, with the language
        // index second.
        assertArrayEquals(new byte[] {0, 1}, store.getRecord(1));
        store.closeRecordStore();
        // After the language list the highlight is still on entry 1, so three presses of 8 reach
        // exit.
        phone.press('8');
        phone.press('8');
        phone.press('8');
        phone.press('5');
        phone.waitForState(menu, "state", 7);
        phone.press(Phone.LEFT_SOFT);
        phone.waitForEnd();

        final Phone again = Phone.start(home);
        assertEquals(1, again.number(again.canvas, "languageIndex"));
        final Object title = again.part("titleScreen");
        // With a stored language, the title screen never opens the language list (state 3). It
        // goes to its intro picture (state 2) instead.
        again.waitFor("the intro picture", new Phone.Condition() {
            public boolean holds() throws Exception {
                assertTrue(again.number(title, "state") != 3);
                return again.number(title, "state") == 2;
            }
        });
    }
}
