/*
 * Opens Help from the main menu, scrolls it to the end and backs out, then opens Info and reads
 * its version line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAndInfoTest extends Game {

    @Test
    public void helpScrollsAndInfoShowsTheVersion() throws Exception {
        launchToMenu("lemonySnicket.jad");
        // From New Game at index 1, two Down presses reach index 3, which is Help.
        press(DOWN, DOWN, SOFT_LEFT);
        assertEquals(10, num("menuScreen.screenState"));
        String[] lines = (String[]) get("menuScreen.helpLines");
        assertTrue(lines.length > 6);
        for (int i = 0; i < lines.length; i++) {
            // One Down per line is more than enough; scrolling stops where the last six lines fill
            // the screen.
            press(DOWN);
        }
        assertEquals(lines.length - 6, num("menuScreen.scrollIndex"));
        press(SOFT_RIGHT);
        assertEquals(3, num("menuScreen.screenState"));

        press(UP, SOFT_LEFT);
        assertEquals(11, num("menuScreen.screenState"));
        assertEquals("Version v1.0.0", ((String[]) get("menuScreen.creditsLines"))[1]);
        press(SOFT_RIGHT);
        assertEquals(3, num("menuScreen.screenState"));
    }
}
