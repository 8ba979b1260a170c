/*
 * Enters the code 7, 2, 5 during the title, which raises lastLevel to 5. The test then opens the
 * Continue list, checks that it wraps, and starts chapter 3, checking its text and the level that
 * follows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ContinueTest extends Game {

    @Test
    public void sevenTwoFiveUnlocksEveryChapterAndTheListStartsTheChosenOne() throws Exception {
        launch("lemonySnicket.jad");
        press('7', '2', '5');
        assertEquals(5, num("menuScreen.lastLevel"));
        awaitState(3);
        assertEquals("Continue is chosen first", 0, num("menuScreen.selectedIndex"));
        press(SOFT_LEFT);
        assertEquals(4, num("menuScreen.screenState"));
        press(UP);
        assertEquals("up wraps to the last chapter reached", 4, num("menuScreen.selectedIndex"));
        press(DOWN);
        assertEquals(0, num("menuScreen.selectedIndex"));
        // Two Down presses from index 0 reach index 2, which starts chapter 3: the list index plus
        // one.
        press(DOWN, DOWN, SOFT_LEFT);
        awaitState(5);
        assertEquals(3, num("menuScreen.chapter"));
        assertEquals("~Chapter Three", ((String[]) get("menuScreen.textLines"))[0]);
        press(SOFT_LEFT);
        awaitLevel();
        assertEquals("chapter 3 draws with tileset 2", 9, num("menuScreen.level.solidTileLimit"));
        assertEquals("Violet", get("menuScreen.level.player.name"));
    }
}
