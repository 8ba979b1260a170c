/*
 * Checks a first launch: the title screen comes first with its image, both record stores are
 * created with their default bytes, the music plays, and the menu opens on New Game.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest extends Game {

    @Test
    public void firstLaunchCreatesTheStoresStartsTheMusicAndOpensTheMenu() throws Exception {
        launch("lemonySnicket.jad");
        assertEquals("the title comes first", 0, num("menuScreen.screenState"));
        assertNotNull(get("menuScreen.titleImage"));
        // A single zero byte: no chapter reached yet, so Continue is skipped.
        assertArrayEquals(new byte[] {0}, record("LS_saveGame"));
        assertArrayEquals(new byte[] {1, 1, 1}, record("LS_options"));
        assertEquals("the music plays", 0, call("menuScreen.jingle", "getState"));
        awaitState(3);
        assertEquals("Continue is skipped", 1, num("menuScreen.selectedIndex"));
    }
}
