/*
 * Plays chapter 1 and exercises the pause menu. It checks wrapping, resuming, Help returning to
 * the pause menu, and Begin Again with its confirmation building a new level. It also checks that
 * hiding the canvas pauses the game, and that Exit saves the chapter reached.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class PauseMenuTest extends Game {

    @Test
    public void resumeBeginAgainHiddenCanvasAndExit() throws Exception {
        launchToMenu("lemonySnicket.jad");
        startNewGame();
        dismissWelcome();

        // The right soft key opens the pause menu, state 2.
        press(SOFT_RIGHT);
        assertEquals(2, num("menuScreen.screenState"));
        press(UP);
        assertEquals("up wraps to Exit", 3, num("menuScreen.selectedIndex"));
        press(DOWN);
        assertEquals("down wraps to Begin Again", 0, num("menuScreen.selectedIndex"));
        // In the pause menu the right soft key resumes, back to state 1.
        press(SOFT_RIGHT);
        assertEquals("resumed", 1, num("menuScreen.screenState"));
        assertEquals(-1, num("menuScreen.level.hintIndex"));

        // Help from the pause menu returns to it
        press(SOFT_RIGHT, DOWN, SOFT_LEFT);
        assertEquals(10, num("menuScreen.screenState"));
        assertEquals(1, num("menuScreen.helpFromPause"));
        press(SOFT_RIGHT);
        assertEquals(2, num("menuScreen.screenState"));

        // Begin Again asks first, with No chosen
        Object level = get("menuScreen.level");
        press(SOFT_LEFT);
        assertEquals(14, num("menuScreen.screenState"));
        assertEquals(1, num("menuScreen.selectedIndex"));
        // Select on No leaves the pause menu in place.
        press(SOFT_LEFT);
        assertEquals(2, num("menuScreen.screenState"));
        // Begin Again again, then Down from No to Yes, and Select restarts the level.
        press(SOFT_LEFT, DOWN, SOFT_LEFT);
        awaitLevel();
        assertNotSame(level, get("menuScreen.level"));
        dismissWelcome();

        // a hidden canvas pauses the game
        Display display = (Display) get("display");
        // Showing another Displayable hides the canvas; the game sets canvasHidden and switches to
        // the pause menu.
        onGameThread(() -> display.setCurrent(new Form("away")));
        await("the pause menu", () -> num("menuScreen.screenState") == 2);
        assertEquals(1, num("canvasHidden"));
        onGameThread(() -> display.setCurrent((javax.microedition.lcdui.Displayable) get("gameCanvas")));
        await("the canvas is shown", () -> num("canvasHidden") == 0);

        // Exit saves the chapter reached
        press(UP, SOFT_LEFT);
        assertEquals(12, num("menuScreen.screenState"));
        // Up from No to Yes confirms: the level is dropped and the main menu returns with Continue
        // selected.
        press(UP, SOFT_LEFT);
        assertEquals(3, num("menuScreen.screenState"));
        assertNull(get("menuScreen.level"));
        assertEquals(1, num("menuScreen.lastLevel"));
        assertEquals("Continue is open", 0, num("menuScreen.selectedIndex"));
        // Record 1 now holds 1, the chapter reached.
        assertArrayEquals(new byte[] {1}, record("LS_saveGame"));
    }
}
