import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Under the full version's descriptor, a chapter ends in the next one and the last in the credits. */
public class ChapterEndTest extends Game {

    /** The colour at (x, y) of a frame that the game draws now into an image of the screen's size. */
    static int framePixel(int x, int y) throws Exception {
        // Read from the game's own statics so the image matches the size the canvas draws at.
        int width = (Integer) stat("GameCanvas", "canvasWidth");
        int height = (Integer) stat("GameCanvas", "canvasHeight");
        Object image = invoke(type("javax.microedition.lcdui.Image"), "createImage", width, height);
        // Renders one frame now into the image, on the game's event thread, instead of waiting for
        // a repaint.
        call("menuScreen", "render", invoke(image, "getGraphics"), width, height,
                num("gameCanvas.rowCount"), num("gameCanvas.columnCount"));
        int[] argb = new int[1];
        // A 1x1 region at (x, y) with scan length 1 fills argb[0] only.
        invoke(image, "getRGB", argb, 0, 1, x, y, 1, 1);
        return argb[0];
    }

    static void playToTheExit() throws Exception {
        awaitLevel();
        // Closes the level's first notice, which awaitLevel waits for.
        press(SOFT_LEFT);
        assertEquals("the camera shows rows past the map's bottom at 200, and they stay black",
                0xFF000000, framePixel(60, 204));
        hold(DOWN, "the player walks down", () -> y() >= 140);
        // The wipe flag turning 1 is the first sign of the level change.
        hold(RIGHT, "the level change", () -> num("menuScreen.wiping") == 1);
    }

    @Test
    public void theNextChapterFollowsAndTheLastEndsInTheCredits() throws Exception {
        launch("src/test/resources/full.jad");
        // Typing 7, 2, 5 on the title unlocks every chapter, so the list is open.
        press('7', '2', '5');
        awaitState(3);
        // Continue, then UP wraps from index 0 to 4 and the second UP gives 3, which starts
        // chapter 4.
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
        // After the last chapter the game shows state 15 before it returns to the menu.
        awaitState(15);
        assertEquals("the music plays again", 0, call("menuScreen.jingle", "getState"));
        awaitState(3);
    }
}
