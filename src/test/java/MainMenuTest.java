/*
 * Walks the main menu's wrapping, mutes the music in Options, and exits with the right soft key to
 * check that the option is saved.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends Game {

    @Test
    public void continueIsSkippedAndExitSavesTheOptions() throws Exception {
        launchToMenu("lemonySnicket.jad");
        press(UP);
        assertEquals("up from New Game wraps past Continue", 4, num("menuScreen.selectedIndex"));
        press(DOWN);
        assertEquals("down from Info wraps past Continue", 1, num("menuScreen.selectedIndex"));
        press(DOWN, SOFT_LEFT);
        awaitState(6);
        // From Sound at index 0, two Down presses reach Music; Select toggles it and the right
        // soft key returns to the menu.
        press(DOWN, DOWN, SOFT_LEFT, SOFT_RIGHT);
        awaitState(3);
        assertEquals(1, num("menuScreen.musicMuted"));
        // keyPressed alone, without press's wait on the event thread, because the MIDlet ends
        // here.
        keys().keyPressed(SOFT_RIGHT);
        await("the MIDlet ends", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        // The byte is stored inverted: musicMuted 1 becomes 0, just as the default record holds 1
        // for each unmuted flag.
        assertEquals("music muted is saved as 0", 0, record("LS_options")[1]);
    }
}
