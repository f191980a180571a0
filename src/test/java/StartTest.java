/*
 * Checks the first-run start by polling fields of the titleScreen object: screen 1 shows while the
 * splash ProgressBar reaches 50 with state still 1, then state 3 is awaited, and two presses of
 * '5' step state to 2 and then 5 before the main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void firstRunShowsSplashLanguagesIntroLogoThenMainMenu() throws Exception {
        final Phone phone = Phone.start();
        final Object title = phone.part("titleScreen");
        assertEquals(1, phone.screen());
        phone.waitFor("the splash progress bar to fill", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.number(phone.game("ProgressBar"), "progress") >= 50;
            }
        });
        assertEquals(1, phone.number(title, "state"));
        phone.waitFor("the language list", new Phone.Condition() {
            public boolean holds() throws Exception {
                return phone.number(title, "state") == 3;
            }
        });
        // State is asserted straight after each press, with no wait in between.
        phone.press('5');
        assertEquals(2, phone.number(title, "state"));
        phone.press('5');
        assertEquals(5, phone.number(title, "state"));
        phone.waitForMenu();
    }
}
