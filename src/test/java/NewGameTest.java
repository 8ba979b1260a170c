/*
 * Starts chapter 1 from the main menu and scrolls its text to both limits. Select then starts the
 * level, which gets Violet as its player and stops the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest extends Game {

    @Test
    public void chapterOneTextScrollsAndSelectStartsTheLevelWithViolet() throws Exception {
        launchToMenu("lemonySnicket.jad");
        // New Game is already selected on first launch, so Select opens chapter 1's text.
        press(SOFT_LEFT);
        awaitState(5);
        String[] lines = (String[]) get("menuScreen.textLines");
        assertEquals("~Chapter One", lines[0]);
        assertTrue("the text is longer than the six lines shown", lines.length > 6);
        // Up at the top stays at index 0.
        press(UP);
        assertEquals(0, num("menuScreen.scrollIndex"));
        for (int i = 0; i < lines.length; i++) {
            press(DOWN);
        }
        assertEquals("the last line stops the scroll", lines.length - 6, num("menuScreen.scrollIndex"));
        press(UP);
        // One Up from the end steps back a single line.
        assertEquals(lines.length - 7, num("menuScreen.scrollIndex"));
        press(SOFT_LEFT);
        awaitState(1);
        // The player stays null until the level's start trigger sets it.
        await("the start trigger sets the player", () -> get("menuScreen.level.player") != null);
        assertEquals("Violet", get("menuScreen.level.player.name"));
        assertEquals("the music stops", 1, call("menuScreen.jingle", "getState"));
    }
}
