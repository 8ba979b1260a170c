/*
 * Toggles each option in turn and checks the three flags and the click and music players. It then
 * saves and reloads the options, saves progress, and resets, which restores every default and
 * empties the progress.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest extends Game {

    static void assertFlags(int sound, int vibration, int music) throws Exception {
        assertEquals(sound, num("menuScreen.soundMuted"));
        assertEquals(vibration, num("menuScreen.vibrationMuted"));
        assertEquals(music, num("menuScreen.musicMuted"));
    }

    @Test
    public void optionsToggleSurviveSavingAndResetBringsBackTheDefaults() throws Exception {
        launchToMenu("lemonySnicket.jad");
        press(DOWN, SOFT_LEFT);
        assertEquals(6, num("menuScreen.screenState"));
        press(UP);
        // The list has four entries, sound, vibration, music and reset, so Up from 0 wraps to 3.
        assertEquals("up wraps to reset", 3, num("menuScreen.selectedIndex"));
        press(DOWN);
        assertEquals(0, num("menuScreen.selectedIndex"));

        press(SOFT_LEFT);
        // The first Select on Sound mutes it: soundMuted becomes 1.
        assertFlags(1, 0, 0);
        assertEquals("silencing plays no click", 1, call("menuScreen.click", "getState"));
        press(SOFT_LEFT);
        assertFlags(0, 0, 0);
        assertEquals("sound back on plays the click", 0, call("menuScreen.click", "getState"));
        press(DOWN, SOFT_LEFT);
        assertFlags(0, 1, 0);
        press(DOWN, SOFT_LEFT);
        assertFlags(0, 1, 1);
        assertEquals("muting stops the music", 1, call("menuScreen.jingle", "getState"));
        press(SOFT_LEFT);
        assertEquals("unmuting plays it", 0, call("menuScreen.jingle", "getState"));
        // Two Up presses from Music reach Sound; muting it again leaves vibration on, for flags 1,
        // 1, 0.
        press(UP, UP, SOFT_LEFT);
        assertFlags(1, 1, 0);

        // Saves, clears two flags, then loads again: getting 1, 1 back shows that the flags
        // round-trip through the store.
        call("menuScreen", "saveOptions");
        set("menuScreen.soundMuted", false);
        set("menuScreen.vibrationMuted", false);
        call("menuScreen", "loadOptions");
        assertFlags(1, 1, 0);

        set("menuScreen.chapter", (byte) 3);
        call("menuScreen", "saveProgress");
        // Three Down presses from Sound reach reset at index 3, which asks for confirmation (state
        // 9).
        press(DOWN, DOWN, DOWN, SOFT_LEFT);
        assertEquals(9, num("menuScreen.screenState"));
        assertEquals("No is chosen first", 1, num("menuScreen.selectedIndex"));
        press(UP, SOFT_LEFT);
        // Up from No selects Yes; state 16 shows next, before the options screen (6) returns.
        assertEquals(16, num("menuScreen.screenState"));
        assertFlags(0, 0, 0);
        assertEquals(0, num("menuScreen.lastLevel"));
        RecordStore options = RecordStore.openRecordStore("LS_options", false);
        assertEquals("the store is made anew with one record", 1, options.getNumRecords());
        options.closeRecordStore();
        awaitState(6);
    }
}
