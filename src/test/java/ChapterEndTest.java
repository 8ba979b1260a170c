import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Under the full version's descriptor, a chapter ends in the next one and the last in the credits. */
public class ChapterEndTest extends Game {

    static void playToTheExit() throws Exception {
        awaitLevel();
        press(SOFT_LEFT);
        hold(DOWN, "the player walks down", () -> y() >= 140);
        hold(RIGHT, "the level change", () -> num("menuScreen.fadingOut") == 1);
    }

    @Test
    public void theNextChapterFollowsAndTheLastEndsInTheCredits() throws Exception {
        launch("src/test/resources/full.jad");
        press('7', '2', '5');
        awaitState(3);
        press(SOFT_LEFT, UP, UP, SOFT_LEFT);
        awaitState(5);
        assertEquals(4, num("menuScreen.chapter"));
        press(SOFT_LEFT);
        playToTheExit();
        awaitState(5);
        assertEquals(5, num("menuScreen.chapter"));
        assertEquals("~Chapter Five", ((String[]) get("menuScreen.textLines"))[0]);
        press(SOFT_LEFT);
        playToTheExit();
        awaitState(15);
        assertEquals("the music plays again", 0, call("menuScreen.jingle", "getState"));
        awaitState(3);
    }
}
