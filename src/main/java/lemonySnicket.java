/*
 * Entry point of the MIDlet, which builds the menu screen and the game canvas and links them. The
 * constructor creates MenuScreen first and initialises the record stores when the MIDlet has none.
 * It then loads progress and options and starts the music when it is stopped and not muted. Last,
 * it builds GameCanvas and stores it in MenuScreen.canvas. startApp gets the Display that
 * GameCanvas.run uses to reschedule frames, and quit saves the options and stops the music before
 * ending the MIDlet.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class lemonySnicket extends MIDlet {

    public GameCanvas gameCanvas;

    public Display display;

    public MenuScreen menuScreen;

    /**
     * Four entries; GameCanvas wraps the pause selection over this length, and its confirm cases 0
     * to 3 follow this order.
     */
    public static String[] pauseMenuItems = {
        // pause menu
        "Begin Again", "Help", "Options", "Exit"
    };

    /**
     * Five entries in the order of GameCanvas's main-menu cases 0 to 4; Continue (0) is skipped
     * while lastLevel is 0.
     */
    public static String[] mainMenuItems = {
        // main menu
        "Continue", "New Game", "Options", "Help", "Info"
    };

    public static String dpadHelp =
            "D-Pad:%To move player.%%Key izda:To change player skipping the greeting";

    /**
     * Wrapped by parseText to the canvas width minus 10 when help is opened from the main menu.
     */
    public static String helpText =
            "To move you, it uses the button of direction.%%Can use the objects marked in yellow. Approach and already this.%%Can change personage with the left key. It touches the key again the greeting skips on having changed.";

    public static String[] epilogueLines =
            {
                "~Epilogue", "", "When Olaf's plan", "to marry Violet",
                "fails the public", "throws himself against ",
                "and begins to chase him.",
                "", "The orphans", "Baudelaire finally ", "can take a breather ",
                "it seems that the ", "series of ", "catastrophic misfortunes",
                "has stopped...", "", "~End"
            };

    public static String copyrightLine =
            "\u00a9 Sample Games 2004";

    public static String reservedLine =
            "Reserved all";

    public static String rightsLine =
            "the rights.";

    /**
     * Set true by GameCanvas.hideNotify and false by showNotify.
     */
    public boolean canvasHidden;

    /**
     * Drawn centred along the bottom of the canvas by GameCanvas.paint while a level is loading.
     */
    public String loadingText = "Loading...";

    public static String acceptText = "I come to Terms";

    public static String menuLabel = "Men\u00fa";

    public static String nextLabel = "Next";

    public static String listLabel = "List";

    public static String continueLabel = "Continue";

    public static String selectLabel = "Select";

    public static String exitLabel = "Exit";

    public static String backLabel = "Back";

    public static String changeLabel = "Change";

    public static String pauseLabel = "PAUSE";

    public static String soundLabel = "SOUND";

    public static String vibrationLabel = "Vibration";

    public static String musicLabel = "Music";

    public static String onLabel = "On";

    public static String offLabel = "Off";

    public static String resetPrompt = "Reset Game?";

    public static String sureQuestion = "Are u Sure?";

    public static String emptyString = "";

    public static String yesLabel = "Yes";

    public static String separator = " / ";

    public static String noLabel = "No";

    public static String gameLabel = "Game";

    public static String resetWord = "reset";

    public static String buyPrompt = "Do you want to know that to happen later?? Buy the game!";

    public String[] itemNames =
            {
                "Plates", "To do soap", "Ingredients", "Pots", "Pieces pitfall",
                "Tracks", "Hook"
            };

    public lemonySnicket() {
        // create menu screen first
        menuScreen = new MenuScreen(this);

        // listRecordStores returns null when the MIDlet owns no record stores, so initRecords runs
        // only on first launch or once every store is gone.
        if (RecordStore.listRecordStores() == null) {
            // first launch
            menuScreen.initRecords();
        }

        // read saved data
        menuScreen.loadProgress();
        menuScreen.loadOptions();
        // play music if enabled
        if (menuScreen.jingle.getState() == Sound.SOUND_STOPPED && !menuScreen.musicMuted) {
            menuScreen.jingle.play(1);
        }

        // create game screen
        gameCanvas = new GameCanvas(this);

        // make canvas available to menu
        MenuScreen.canvas = gameCanvas;
    }

    public void startApp() {
        display = Display.getDisplay(this);
        display.setCurrent(gameCanvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Only the options are saved here; progress is saved from the chapter screen and from exit in
     * the pause menu.
     */
    public void quit() {
        menuScreen.saveOptions();
        if (menuScreen.jingle.getState() == Sound.SOUND_PLAYING) {
            menuScreen.jingle.stop();
        }
        destroyApp(true);
        this.notifyDestroyed();
    }

}
