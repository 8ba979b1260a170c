/*
 * Launches the game once for the whole class and calls two text routines inside it.
 * loadLocalizedString reads a numbered line from a resource file, which the test checks against a
 * test resource. parseText breaks text at '%' and wraps it by pixel width, which the test checks
 * through the lines it stores for the Info screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** How the game reads its text files and breaks text into screen lines. */
public class TextRulesTest extends Game {

    /**
     * A single launch serves both tests, as the emulator runs one MIDlet at a time in this
     * process.
     */
    @BeforeClass
    public static void start() throws Exception {
        launchToMenu("lemonySnicket.jad");
    }

    static Object line(String file, int number) throws Exception {
        // A static method, so invoke is called on the class that the emulator's loader returns.
        return invoke(type("LevelMap"), "loadLocalizedString", file, number);
    }

    @Test
    public void loadLocalizedStringPicksALineAndCutsItsEnd() throws Exception {
        // /cases.txt comes from target/test-classes, which launch adds to the MIDlet's class path.
        assertEquals("the byte-order mark is dropped", "zero", line("/cases.txt", 0));
        assertEquals("'\u00a7' cuts the rest", "one", line("/cases.txt", 1));
        assertEquals("a carriage return cuts the rest", "two", line("/cases.txt", 2));
        assertEquals("three", line("/cases.txt", 3));
        // A file that does not exist yields an empty string, not an exception.
        assertEquals("a missing file gives nothing", "", line("/text/none.wrd", 0));
    }

    static String[] parse(String text, int width) throws Exception {
        Object menu = get("menuScreen");
        onGameThread(() -> {
            // the lines land in the array of the screen shown, here the Info screen's
            menu.getClass().getField("screenState").setByte(menu, (byte) 11);
            menu.getClass().getMethod("parseText", String.class, int.class).invoke(menu, text, width);
        });
        return (String[]) get("menuScreen.creditsLines");
    }

    @Test
    public void parseTextBreaksAtPercentAndWrapsByWidth() throws Exception {
        assertArrayEquals(new String[] {"one", "two three"}, parse("one%two three", 1000));
        // Two '%' in a row leave an empty line between "a" and "b".
        assertArrayEquals(new String[] {"a", "", "b"}, parse("a%%b", 1000));
        // One pixel wider than "aaa bbb", so those two words share a line and "ccc" wraps.
        int width = ((Font) get("menuScreen.font")).stringWidth("aaa bbb") + 1;
        assertArrayEquals(new String[] {"aaa bbb", "ccc"}, parse("aaa bbb ccc", width));
        // One pixel narrower than "aaa bbb", so each word gets its own line.
        assertArrayEquals(new String[] {"aaa", "bbb", "ccc"}, parse("aaa bbb ccc", width - 2));
    }
}
