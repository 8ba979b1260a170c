/*
 * Cycles the player through Violet, Klaus, Sunny and back to Violet with the left soft key. Each
 * switch checks the new player's name, portrait index, greeting and camera position, and a second
 * press closes a greeting without switching.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SwitchHeroTest extends Game {

    /**
     * Each switch shows a greeting with the new hero's portrait index: 0 for Violet, 1 for Klaus,
     * 2 for Sunny.
     */
    static void assertPlayer(String name, int portrait) throws Exception {
        assertEquals(name, get("menuScreen.level.player.name"));
        assertEquals(portrait, num("menuScreen.level.notificationPortrait"));
        assertEquals(1, num("menuScreen.level.showingNotification"));
        // The camera's offsetX is the player's posX minus 88; for a player at x 120, that gives
        // 32.
        assertEquals("the camera centres on the new player",
                num("menuScreen.level.player.posX") - 88, num("menuScreen.offsetX"));
    }

    @Test
    public void theLeftSoftKeyGoesVioletKlausSunnyVioletWithGreetings() throws Exception {
        launchToMenu("lemonySnicket.jad");
        startNewGame();
        dismissWelcome();

        press(SOFT_LEFT);
        assertPlayer("Klaus", 1);
        assertEquals("I read about this once. Let me think.", stat("LevelMap", "notificationText"));
        // While a greeting shows, the left soft key only closes it, and the player stays Klaus.
        press(SOFT_LEFT);
        assertEquals("the same key skips the greeting", 0, num("menuScreen.level.showingNotification"));
        assertEquals("Klaus", get("menuScreen.level.player.name"));
        press(SOFT_LEFT);
        assertPlayer("Sunny", 2);
        assertTrue(((String) stat("LevelMap", "notificationText")).endsWith("! (Gaa!)"));
        press(DOWN, SOFT_LEFT);
        assertPlayer("Violet", 0);
        assertEquals("I have an idea. Let me tie back my hair.", stat("LevelMap", "notificationText"));
    }
}
