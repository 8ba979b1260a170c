import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Plays chapter 1 through every kind of trigger that its map holds, up to the level change. */
public class ChapterOneTriggersTest extends Game {

    static String text() throws Exception {
        // The notice text is a static of LevelMap, read through the emulator's class loader.
        return (String) stat("LevelMap", "notificationText");
    }

    @Test
    public void chapterOnePlaysThrough() throws Exception {
        launchToMenu("lemonySnicket.jad");
        startNewGame();

        // a notification with Violet's portrait, followed by another one: "Next"
        assertEquals("This kitchen has not been cleaned in years.", text());
        assertEquals(0, num("menuScreen.level.notificationPortrait"));
        // 1 means another notice follows this one.
        assertEquals(1, num("menuScreen.level.hasLinkedTrigger"));
        // A direction key leaves the notice open.
        press(RIGHT);
        assertTrue("only Select dismisses a notification", notified());
        press(SOFT_LEFT);
        await("the second welcome", () -> notified() && text().startsWith("We should look"));
        assertEquals(0, num("menuScreen.level.hasLinkedTrigger"));
        press(SOFT_LEFT);
        assertFalse(notified());

        // the item counter starts with the click of "finddish-speech" and shows both plates
        hold(RIGHT, "Violet walks right", () -> x() >= 100);
        // Holding DOWN walks Violet onto the trigger that starts the counter.
        hold(DOWN, "the item counter starts", () -> get("menuScreen.level.itemName") != null);
        assertEquals("Plates", get("menuScreen.level.itemName"));
        assertEquals(2, num("menuScreen.level.itemGoal"));
        assertEquals("the click plays", 0, call("menuScreen.click", "getState"));
        hold(LEFT, "Violet walks left", () -> x() <= 40);
        hold(DOWN, "the first plate", () -> notified());
        assertEquals("Here is a plate!", text());
        assertEquals(1, num("menuScreen.level.itemCount"));
        press(SOFT_LEFT);
        hold(RIGHT, "the second plate", () -> notified());
        // The counter fields are cleared once the goal of 2 is reached.
        assertNull("the completed counter is cleared", get("menuScreen.level.itemName"));
        press(SOFT_LEFT);
        await("the completion queues the rest", () -> notified() && text().startsWith("All the plates"));
        press(SOFT_LEFT);

        // the follow-up swap gives the stove its new trigger, which the player walks into
        await("the swap", () -> "stove-ready".equals(get("menuScreen.level.objects.3.touchTrigger")));
        hold(UP, "Violet walks up", () -> y() <= 40);
        hold(RIGHT, "Violet walks into the stove", () -> notified());
        assertTrue(text().startsWith("The stove is warm"));
        assertEquals("the stove's hint", "Old stove",
                ((String[]) stat("LevelMap", "dialogLines"))[num("menuScreen.level.hintIndex")]);
        // Cell 90, the door, as row 5 and column 10 of a map 16 cells wide.
        int door = 5 * 16 + 10;
        // 127 is a fully blocked cell, as in CollisionRulesTest.
        assertEquals(127, ((byte[]) get("menuScreen.level.collisionMask"))[door]);
        press(SOFT_LEFT);

        // the tile change opens the wall, and "olaf-shout1" vibrates
        await("the shout", () -> notified() && text().startsWith("Who is making"));
        // The upper layer starts after the 16 * 12 lower cells, so 90 + 192 = 282 is the door's
        // upper tile; -1 is no tile.
        assertEquals(-1, ((byte[]) get("menuScreen.level.tileIds"))[door + 16 * 12]);
        assertEquals(0, ((byte[]) get("menuScreen.level.collisionMask"))[door]);
        assertEquals("no portrait", -2, num("menuScreen.level.notificationPortrait"));
        press(SOFT_LEFT);

        // through the door: a .not line for every hero, and a move of the guardian
        hold(DOWN, "Violet walks down", () -> y() >= 100);
        hold(RIGHT, "Violet walks through the door", () -> notified());
        assertTrue(x() > 180);
        assertEquals("This room feels colder than the kitchen.", text());
        assertEquals("the '*' line shows the speaker", 0, num("menuScreen.level.notificationPortrait"));
        // The guardian, object 4, has been moved to (260, 60) by the trigger.
        assertEquals(260, num("menuScreen.level.objects.4.posX"));
        assertEquals(60, num("menuScreen.level.objects.4.posY"));
        press(SOFT_LEFT);

        // the level change wipes the screen and ends the chapter: the shipped demo asks to buy
        hold(RIGHT, "Violet leaves the doorway", () -> x() >= 240);
        hold(DOWN, "Violet walks down", () -> y() >= 180);
        hold(RIGHT, "the wipe starts", () -> num("menuScreen.wiping") == 1);
        awaitState(5);
        // The demo descriptor has no next chapter: -1 leads to the buy question, and chapter 1 is
        // saved as reached.
        assertEquals(-1, num("menuScreen.chapter"));
        assertEquals(1, num("menuScreen.lastLevel"));
        assertTrue(((String[]) get("menuScreen.textLines"))[0].startsWith("Do you want"));
        press(SOFT_LEFT);
        // Select on the buy question returns to the main menu.
        assertEquals(3, num("menuScreen.screenState"));
    }
}
