/*
 * Full-screen canvas that runs the frame loop and handles every key press through the screen state
 * kept in midlet.menuScreen.screenState. showNotify starts a thread that calls run once. run
 * updates the camera during play, paints synchronously and, while running stays true, queues
 * itself again through Display.callSerially, aiming at about 100 ms per frame. paint hands the
 * drawing to menuScreen.render and draws the loading text on top. keyPressed tests screenState in
 * a fixed order and most branches return, so one key press is handled by one screen; keyReleased
 * and hideNotify cancel walking.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Static, so they hold the size of the most recently built canvas; paint, run and keyPressed
     * all read them.
     */
    public static int canvasWidth;

    public static int canvasHeight;

    public int marginBottom;

    /**
     * Cleared by hideNotify; run queues itself again only while this is true.
     */
    public boolean running;

    public byte columnCount;

    public byte rowCount;

    public int marginLeft;

    public int marginTop;

    public int marginRight;

    /**
     * Thread started by showNotify; run sleeps only when it is non-null.
     */
    public Thread painterThread;

    public lemonySnicket midlet;

    /**
     * Frames left before state 0 gives way to the main menu; paint counts it down.
     */
    public byte idleTicks;

    /**
     * Position 0 to 3 in the key sequence checked in state 0; nothing shown here ever lowers it.
     */
    public byte cheatProgress;

    public GameCanvas(lemonySnicket midletRef) {
        GameCanvas.canvasWidth = getWidth();
        GameCanvas.canvasHeight = getHeight();
        // One column per 20 pixels plus three spare, two here and one from the increment below: a
        // 176-pixel width gives 8 + 2 + 1 = 11 columns, and a 208-pixel height gives 13 rows. Both
        // are passed to render every frame.
        this.columnCount = (byte) ((GameCanvas.canvasWidth / 20) + 2);
        this.rowCount = (byte) ((GameCanvas.canvasHeight / 20) + 2);
        this.columnCount++;
        this.rowCount++;
        this.marginLeft = 30;
        // Horizontal margins sit 30 pixels in from each side, so the right one is 146 on a
        // 176-pixel screen; vertically the top is 50 and the bottom is height minus 30. They are
        // only handed to updateCamera.
        this.marginRight = (GameCanvas.canvasWidth - 20) - 10;
        this.marginTop = 50;
        this.marginBottom = (GameCanvas.canvasHeight - 20) - 10;
        this.midlet = midletRef;
        // Fifty paints at run's pace of roughly 100 ms per frame comes to about five seconds
        // before the main menu opens.
        this.idleTicks = 50;
    }

    /**
     * Turns the display light (light 0) fully on and starts a new thread on run; later frames
     * arrive through callSerially instead of that thread.
     */
    public void showNotify() {
        painterThread = new Thread(this);
        DeviceControl.setLights(0, 100);
        painterThread.start();
        midlet.canvasHidden = false;
        running = true;
    }

    /**
     * Clearing running ends the callSerially chain after the current frame; the light goes off and
     * canvasHidden records that the canvas is gone.
     */
    public void hideNotify() {
        running = false;
        DeviceControl.setLights(0, 0);
        midlet.canvasHidden = true;
        // The music is stopped only while it plays.
        if (midlet.menuScreen.jingle.getState() == Sound.SOUND_PLAYING) {
            midlet.menuScreen.jingle.stop();
        }
        // Leaving the canvas during play (state 1) lands in the pause menu (state 2) on its first
        // entry, and any walk in progress is cancelled.
        if (midlet.menuScreen.screenState == 1) {
            midlet.menuScreen.screenState = 2;
            midlet.menuScreen.selectedIndex = 0;
            if (midlet.menuScreen.level != null) {
                if (midlet.menuScreen.level.player != null) {
                    midlet.menuScreen.level.cancelPlayerMovement();
                }
            }
        }
    }

    public void paint(Graphics g) {
        if (midlet != null) {
            if (midlet.menuScreen != null) {
                // Because of the &&, idleTicks is decremented only in state 0, once per paint, so
                // the main menu opens on the 50th paint.
                if ((midlet.menuScreen.screenState == 0) && (--idleTicks <= 0)) {
                    // timeout, show main menu
                    midlet.menuScreen.showMainMenu();
                }
                midlet.menuScreen.render(g, GameCanvas.canvasWidth, GameCanvas.canvasHeight, rowCount,
                        columnCount);
                if ((midlet != null) && (midlet.menuScreen != null)) {
                    if (midlet.menuScreen.level != null) {
                        // Loading text goes over the frame just rendered; in the restarting case a
                        // black strip is cleared first so white text stays readable over any
                        // background.
                        if (midlet.menuScreen.level.loading) {
                            if (midlet.menuScreen.restarting) {
                                g.setColor(0);
                                // The strip runs from height - lineHeight - 2 and is lineHeight +
                                // 3 tall: with lineHeight 14 on a 208-pixel screen it covers y 192
                                // to 208.
                                g.fillRect(0, (GameCanvas.canvasHeight - midlet.menuScreen.lineHeight) - 2,
                                        GameCanvas.canvasWidth, midlet.menuScreen.lineHeight + 3);
                                g.setColor(255, 255, 255);
                            } else {
                                g.setColor(0);
                            }
                            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                            if (midlet.menuScreen.restarting) {
                                // Anchor 33 is Graphics.HCENTER | Graphics.BOTTOM, so the text is
                                // centred horizontally with its bottom 2 pixels (restarting) or 5
                                // pixels above the lower edge.
                                g.drawString(midlet.loadingText, GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight - 2, 33);
                            } else {
                                g.drawString(midlet.loadingText, GameCanvas.canvasWidth >> 1, GameCanvas.canvasHeight - 5, 33);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * One frame: a camera update when in game, a synchronous paint, a sleep that fills the frame
     * up to 100 ms, then rescheduling. An exception is printed and ends the loop, because the
     * callSerially call is then skipped.
     */
    public void run() {
        try {
            long t0 = System.currentTimeMillis();

            // while in game, update the camera before drawing
            if (midlet.menuScreen.screenState == 1) {
                midlet.menuScreen.updateCamera(GameCanvas.canvasWidth, GameCanvas.canvasHeight, marginLeft, marginRight,
                        marginTop, marginBottom);
            }
            repaint();
            // serviceRepaints blocks until paint has finished, so t1 - t0 covers the whole draw.
            serviceRepaints();

            long t1 = System.currentTimeMillis();

            // A frame that took 30 ms sleeps 70 ms; one that took 130 ms gives -30, which is
            // raised to 1 below.
            long sleepTime = 100 - (t1 - t0);

            if (sleepTime < 0) {
                sleepTime = 1;
            }

            if (painterThread != null) {
                Thread.sleep(sleepTime);
            }

            // callSerially runs this method again on the event thread after pending events, which
            // keeps painting and key handling on one thread from the second frame on.
            if (running) {
                if (midlet.display != null) {
                    midlet.display.callSerially(this);
                }
            }
        } catch (Exception e) {
            System.out.println("Canvas painter tossed an exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Keys -2 and -4 move a selection forward and -1 and -3 move it back, -6 confirms, and -7
     * backs out or pauses, as the branches below show. Each state block is tested in turn, and
     * most of them return, so a key that changes the state is not handled again by the new state's
     * block.
     */
    public void keyPressed(int keyCode) {

        // cheat to unlock all levels
        if (midlet.menuScreen.screenState == 0) {
            // state 0: entering the 7-2-5 sequence
            if ((keyCode == Canvas.KEY_NUM7) && (cheatProgress == 0)) {
                cheatProgress = 1;
            }
            if ((keyCode == Canvas.KEY_NUM2) && (cheatProgress == 1)) {
                cheatProgress = 2;
            }
            if ((keyCode == Canvas.KEY_NUM5) && (cheatProgress == 2)) {
                cheatProgress = 3;
            }
            // state 3: unlocked all
            if (cheatProgress == 3) {
                // Once the sequence is complete, every later key in state 0 sets lastLevel to the
                // number of tilesets, which the chapter selector uses as its entry count.
                midlet.menuScreen.lastLevel = (byte) (LevelMap.tilesetByLevel.length);
            }
        }

        // The pause block comes before the map block and returns, so the -7 that pauses the game
        // in the map block does not reach this block and resume it in the same call.
        if (midlet.menuScreen.screenState == 2) {
            // pause menu
            if ((keyCode == -2) || (keyCode == -4)) {
                midlet.menuScreen.selectedIndex++;
                // With four pause entries, moving forward from 3 wraps to 0 and moving back from 0
                // lands on length - 1 = 3.
                if (midlet.menuScreen.selectedIndex >= lemonySnicket.pauseMenuItems.length) {
                    midlet.menuScreen.selectedIndex = 0;
                }
            } else if ((keyCode == -1) || (keyCode == -3)) {
                midlet.menuScreen.selectedIndex--;
                if (midlet.menuScreen.selectedIndex < 0) {
                    midlet.menuScreen.selectedIndex = (byte) lemonySnicket.pauseMenuItems.length;
                    midlet.menuScreen.selectedIndex--;
                }
            } else if ((keyCode == -6)) {
                switch (midlet.menuScreen.selectedIndex) {
                    case 0:
                        // The restart and exit confirmations open with selectedIndex 1, their
                        // entry that returns to this menu.
                        midlet.menuScreen.screenState = 14;
                        midlet.menuScreen.selectedIndex = 1;
                        break;
                    case 1: {
                        // helpFromPause marks help opened from pause so that Back returns to the
                        // pause menu.
                        midlet.menuScreen.helpFromPause = true;
                        midlet.menuScreen.screenState = 10;
                        break;
                    }
                    case 2:
                        // compactMenu limits the options screen to its first two entries and makes
                        // Back return to the pause menu.
                        midlet.menuScreen.compactMenu = true;
                        midlet.menuScreen.selectedIndex = 0;
                        midlet.menuScreen.screenState = 6;
                        break;
                    case 3:
                        midlet.menuScreen.screenState = 12;
                        midlet.menuScreen.selectedIndex = 1;
                        break;
                }
            } else if (keyCode == -7) {
                // resume
                midlet.menuScreen.screenState = 1;
                midlet.menuScreen.level.hintIndex = -1;
            }
            return;

        }

        // map state (move around, talk and trigger)
        if (midlet.menuScreen.screenState == 1) {
            // Map input is ignored while there is no level, while it is loading, or before a
            // player is set.
            if ((midlet.menuScreen.level != null) && (!midlet.menuScreen.level.loading)) {
                if (midlet.menuScreen.level.player != null) {
                    if (keyCode == -7) {
                        // pause
                        midlet.menuScreen.screenState = 2;
                        midlet.menuScreen.selectedIndex = 0;
                    } else if (!midlet.menuScreen.wiping) {
                        // While a wipe runs, only the pause key above is accepted.
                        if (midlet.menuScreen.level.showingNotification) {
                            // When anyKeyCloses is set, any key closes the notification;
                            // otherwise only the select key does.
                            if (midlet.menuScreen.anyKeyCloses) {
                                midlet.menuScreen.level.showingNotification = false;
                                midlet.menuScreen.anyKeyCloses = false;
                                LevelMap.notificationText = null;
                                System.gc();
                            } else {
                                if (keyCode == -6) {
                                    midlet.menuScreen.level.showingNotification = false;
                                    LevelMap.notificationText = null;
                                    System.gc();
                                }
                            }
                        } else if ((midlet.menuScreen.level.activeNames == null)
                                || (midlet.menuScreen.level.activeNames.size() == 0)) {
                            // This branch is reached only when activeNames is null or empty and no
                            // notification is showing; otherwise keys other than pause do nothing
                            // on the map.
                            if (keyCode == -1) {
                                // Each direction sets its own walking code and stage;
                                // keyReleased cancels the movement again.
                                midlet.menuScreen.level.player.moveState = 2;
                                midlet.menuScreen.level.player.animating = true;
                                midlet.menuScreen.level.player.spriteRow = 1;
                            } else if (keyCode == -2) {
                                midlet.menuScreen.level.player.moveState = 4;
                                midlet.menuScreen.level.player.animating = true;
                                midlet.menuScreen.level.player.spriteRow = 2;
                            } else if (keyCode == -4) {
                                midlet.menuScreen.level.player.moveState = 3;
                                midlet.menuScreen.level.player.animating = true;
                                midlet.menuScreen.level.player.spriteRow = 3;
                            } else if (keyCode == -3) {
                                midlet.menuScreen.level.player.moveState = 5;
                                midlet.menuScreen.level.player.animating = true;
                                midlet.menuScreen.level.player.spriteRow = 4;
                            } else if (keyCode == -6) {
                                // Switching goes Violet, Klaus, Sunny and back; any other player
                                // name leaves nextHero empty, so no object matches and the player
                                // stays.
                                String nextHero = "";
                                if (midlet.menuScreen.level.player.name.equals("Violet")) {
                                    nextHero = "Klaus";
                                } else if (midlet.menuScreen.level.player.name.equals("Klaus")) {
                                    nextHero = "Sunny";
                                } else if (midlet.menuScreen.level.player.name.equals("Sunny")) {
                                    nextHero = "Violet";
                                }

                                // The first non-null object whose name equals nextHero becomes the
                                // player, and the scan stops there.
                                for (int n = 0; n < midlet.menuScreen.level.objects.length; n++) {
                                    if (midlet.menuScreen.level.objects[n] != null) {
                                        if (midlet.menuScreen.level.objects[n].name.equals(nextHero)) {
                                            midlet.menuScreen.level.player = midlet.menuScreen.level.objects[n];
                                            break;
                                        }
                                    }
                                }

                                // The greeting follows the new player's name, using entries 0, 1
                                // and 2 of /text/kids.wrd, and notificationPortrait takes the same
                                // index. Sunny's text also goes through makeRandomName.
                                if (midlet.menuScreen.level.player.name.equals("Violet")) {
                                    LevelMap.notificationText = LevelMap.loadLocalizedString("/text/kids.wrd", 0);
                                    midlet.menuScreen.level.notificationPortrait = 0;
                                } else if (midlet.menuScreen.level.player.name.equals("Klaus")) {
                                    LevelMap.notificationText = LevelMap.loadLocalizedString("/text/kids.wrd", 1);
                                    midlet.menuScreen.level.notificationPortrait = 1;
                                } else if (midlet.menuScreen.level.player.name.equals("Sunny")) {
                                    LevelMap.notificationText = LevelMap.loadLocalizedString("/text/kids.wrd", 2);
                                    LevelMap.notificationText = midlet.menuScreen.makeRandomName(LevelMap.notificationText);
                                    midlet.menuScreen.level.notificationPortrait = 2;
                                }
                                midlet.menuScreen.level.showingNotification = true;
                                midlet.menuScreen.level.hasLinkedTrigger = false;
                                // anyKeyCloses makes the next key of any kind close the greeting,
                                // which lets a second switch skip it.
                                midlet.menuScreen.anyKeyCloses = true;
                                // The camera is centred on the new player: posX 300 on a 176-pixel
                                // screen gives offsetX 212.
                                midlet.menuScreen.offsetX = midlet.menuScreen.level.player.posX
                                        - (GameCanvas.canvasWidth / 2);
                                midlet.menuScreen.offsetY = midlet.menuScreen.level.player.posY
                                        - (GameCanvas.canvasHeight / 2);
                            }
                        }
                    }
                }
            }
        }

        // main menu
        if (midlet.menuScreen.screenState == 3) {
            // Five entries wrap in both directions, and Continue (0) is skipped while lastLevel is
            // 0: going forward from Info (4) gives 0, then 1.
            if ((keyCode == -2) || (keyCode == -4)) {
                midlet.menuScreen.selectedIndex++;
                if (midlet.menuScreen.selectedIndex >= lemonySnicket.mainMenuItems.length) {
                    midlet.menuScreen.selectedIndex = 0;
                }
                if ((midlet.menuScreen.selectedIndex == 0) && (midlet.menuScreen.lastLevel == 0)) {
                    midlet.menuScreen.selectedIndex++;
                }
            } else if ((keyCode == -1) || (keyCode == -3)) {
                midlet.menuScreen.selectedIndex--;
                if (midlet.menuScreen.selectedIndex < 0) {
                    midlet.menuScreen.selectedIndex = (byte) lemonySnicket.mainMenuItems.length;
                    midlet.menuScreen.selectedIndex--;
                }
                // Moving back onto Continue while lastLevel is 0 jumps to the last entry, Info.
                if ((midlet.menuScreen.selectedIndex == 0) && (midlet.menuScreen.lastLevel == 0)) {
                    midlet.menuScreen.selectedIndex = (byte) lemonySnicket.mainMenuItems.length;
                    midlet.menuScreen.selectedIndex--;
                }
            } else if ((keyCode == -6)) {
                // The case numbers follow the order of lemonySnicket.mainMenuItems, so the two
                // must change together.
                switch (midlet.menuScreen.selectedIndex) {
                    case 0:
                        // continue
                        midlet.menuScreen.selectedIndex = 0;
                        midlet.menuScreen.screenState = 4;
                        break;
                    case 1:
                        // new game
                        midlet.menuScreen.chapter = 1;
                        // New Game fixes the chapter at 1 and drops the title, portrait and
                        // credits data before showChapter; the chapter list makes the same call
                        // with its second flag set to true.
                        midlet.menuScreen.titleImage = null;
                        midlet.menuScreen.portraitsImage = null;
                        midlet.menuScreen.creditsLines = null;
                        System.gc();
                        midlet.menuScreen.showChapter(false, false, false);
                        break;
                    case 2:
                        // options
                        midlet.menuScreen.compactMenu = false;
                        midlet.menuScreen.selectedIndex = 0;
                        midlet.menuScreen.screenState = 6;
                        break;
                    case 3:
                        // help
                        midlet.menuScreen.helpFromPause = false;
                        midlet.menuScreen.screenState = 10;
                        // Help text is wrapped to the canvas width minus 10 and shown from its
                        // first line.
                        midlet.menuScreen.parseText(lemonySnicket.helpText, GameCanvas.canvasWidth - 10);
                        midlet.menuScreen.selectedIndex = 0;
                        midlet.menuScreen.scrollIndex = 0;
                        break;
                    case 4:
                        // about
                        midlet.menuScreen.showAbout();
                        break;
                }
            } else if (keyCode == -7) {
                // Back on the main menu quits the MIDlet, which saves the options first.
                midlet.quit();
            }
            return;
        }

        // chapter title
        if (midlet.menuScreen.screenState == 5) {
            if (keyCode == -7) {
                // cancel
                if (!midlet.menuScreen.backToChapterList) {
                    midlet.menuScreen.showMainMenu();
                } else {
                    midlet.menuScreen.selectedIndex = 0;
                    midlet.menuScreen.screenState = 4;
                }
                midlet.menuScreen.backToChapterList = false;
                // Cancelling also clears backToChapterList and wiping, so neither carries over to
                // the next chapter screen.
                midlet.menuScreen.wiping = false;

                // Progress is saved only when the chapter being left is at or beyond lastLevel;
                // the confirm branch and exit from pause use the same rule.
                if (midlet.menuScreen.chapter >= midlet.menuScreen.lastLevel) {
                    midlet.menuScreen.saveProgress();
                }
            } else if ((keyCode == -2) || (keyCode == -4)) {
                // scrollIndex is capped at length - 6: with 10 lines it stops at 4, and with six
                // lines or fewer it stays at 0. The credits and help screens use the same limit.
                if (midlet.menuScreen.scrollIndex < (midlet.menuScreen.textLines.length - 6)) {
                    midlet.menuScreen.scrollIndex++;
                }
            } else if ((keyCode == -1) || (keyCode == -3)) {
                if (midlet.menuScreen.scrollIndex > 0) {
                    midlet.menuScreen.scrollIndex--;
                }
            } else if (keyCode == -6) {
                midlet.menuScreen.menuBanner = null;
                System.gc();
                if (midlet.menuScreen.chapter >= midlet.menuScreen.lastLevel) {
                    midlet.menuScreen.saveProgress();
                }
                // A chapter of -1 goes back to the main menu instead of starting a game.
                if (midlet.menuScreen.chapter != -1) {
                    midlet.menuScreen.startGame();
                } else {
                    midlet.menuScreen.showMainMenu();
                }
            }
            return;
        }

        // scrolling text screen
        if (midlet.menuScreen.screenState == 11) {
            if ((keyCode == -2) || (keyCode == -4)) {
                if (midlet.menuScreen.scrollIndex < (midlet.menuScreen.creditsLines.length - 6)) {
                    midlet.menuScreen.scrollIndex++;
                }
            } else if ((keyCode == -1) || (keyCode == -3)) {
                if (midlet.menuScreen.scrollIndex > 0) {
                    midlet.menuScreen.scrollIndex--;
                }
            } else if (keyCode == -7) {
                // Credits are dropped before returning, so the array must be rebuilt the next time
                // this screen opens.
                midlet.menuScreen.creditsLines = null;
                midlet.menuScreen.showMainMenu();
                System.gc();
            }
            return;
        }

        // help
        if (midlet.menuScreen.screenState == 10) {

            if (keyCode == -7) {
                if (!midlet.menuScreen.helpFromPause) {
                    midlet.menuScreen.helpLines = null;
                    System.gc();
                    midlet.menuScreen.showMainMenu();
                } else {
                    // opened from pause: redraw the game, then go back to the pause menu
                    midlet.menuScreen.screenState = 1;
                    midlet.menuScreen.level.hintIndex = -1;
                    repaint();
                    serviceRepaints();
                    midlet.menuScreen.screenState = 2;
                    midlet.menuScreen.selectedIndex = 0;
                }
            }

            // Scrolling is handled only for help opened from the main menu. A -7 that has just
            // cleared helpLines matches no scroll key, so helpLines is not read after it is
            // cleared.
            if (!midlet.menuScreen.helpFromPause) {
                if ((keyCode == -2) || (keyCode == -4)) {
                    if (midlet.menuScreen.scrollIndex < (midlet.menuScreen.helpLines.length - 6)) {
                        midlet.menuScreen.scrollIndex++;
                    }
                } else if ((keyCode == -1) || (keyCode == -3)) {
                    if (midlet.menuScreen.scrollIndex > 0) {
                        midlet.menuScreen.scrollIndex--;
                    }
                }
            }
            return;
        }

        // chapter selector
        if (midlet.menuScreen.screenState == 4) {
            // The entries run from 0 to lastLevel - 1, and entry n starts chapter n + 1: with
            // lastLevel 3, entry 2 gives chapter 3.
            if ((keyCode == -2) || (keyCode == -4)) {
                midlet.menuScreen.selectedIndex++;
                if (midlet.menuScreen.selectedIndex >= midlet.menuScreen.lastLevel) {
                    midlet.menuScreen.selectedIndex = 0;
                }
            } else if ((keyCode == -1) || (keyCode == -3)) {
                midlet.menuScreen.selectedIndex--;
                if (midlet.menuScreen.selectedIndex < 0) {
                    midlet.menuScreen.selectedIndex = midlet.menuScreen.lastLevel;
                    midlet.menuScreen.selectedIndex--;
                }
            } else if (keyCode == -6) {
                midlet.menuScreen.chapter = midlet.menuScreen.selectedIndex;
                midlet.menuScreen.chapter++;
                midlet.menuScreen.titleImage = null;
                midlet.menuScreen.creditsLines = null;
                System.gc();
                midlet.menuScreen.showChapter(false, true, false);
            } else if (keyCode == -7) {
                midlet.menuScreen.showMainMenu();
            }
            return;
        }

        // options menu
        if (midlet.menuScreen.screenState == 6) {
            // Back returns before any other key test, going to the pause menu when compactMenu is
            // set and to the main menu otherwise.
            if (keyCode == -7) {
                if (midlet.menuScreen.compactMenu) {
                    midlet.menuScreen.screenState = 2;
                    midlet.menuScreen.selectedIndex = 0;
                } else {
                    midlet.menuScreen.showMainMenu();
                }
                return;
            }
            // The compact menu cycles through entries 0 and 1 and the full menu through 0 to 3;
            // moving back from 0 lands on 1 or 3.
            if ((keyCode == -2) || (keyCode == -4)) {
                midlet.menuScreen.selectedIndex++;
                if (midlet.menuScreen.compactMenu) {
                    if (midlet.menuScreen.selectedIndex >= 2) {
                        midlet.menuScreen.selectedIndex = 0;
                    }
                } else {
                    if (midlet.menuScreen.selectedIndex >= 4) {
                        midlet.menuScreen.selectedIndex = 0;
                    }
                }
            } else if ((keyCode == -1) || (keyCode == -3)) {
                midlet.menuScreen.selectedIndex--;
                if (midlet.menuScreen.selectedIndex < 0) {
                    if (midlet.menuScreen.compactMenu) {
                        midlet.menuScreen.selectedIndex = 1;
                    } else {
                        midlet.menuScreen.selectedIndex = 3;
                    }
                }
            } else if (keyCode == -6) {
                switch (midlet.menuScreen.selectedIndex) {
                    case 0: {
                        // sound
                        if (midlet.menuScreen.soundMuted) {
                            midlet.menuScreen.soundMuted = false;
                            // Unmuting sound plays the click once, while muting plays nothing.
                            midlet.menuScreen.click.play(1);
                        } else {
                            midlet.menuScreen.soundMuted = true;
                        }
                        break;
                    }
                    case 1: {
                        // vibration
                        if (midlet.menuScreen.vibrationMuted) {
                            midlet.menuScreen.vibrationMuted = false;
                            try {
                                // Unmuting vibration runs the vibrator at level 100 for 1000 ms;
                                // an exception from that call is ignored, so the flag stays
                                // cleared.
                                DeviceControl.startVibra(100, 1000L);
                            } catch (Exception e) {
                            }
                        } else {
                            midlet.menuScreen.vibrationMuted = true;
                        }
                        break;
                    }
                    case 2: {
                        // music
                        if (midlet.menuScreen.musicMuted) {
                            midlet.menuScreen.musicMuted = false;
                        } else {
                            midlet.menuScreen.musicMuted = true;
                        }
                        // Playing music stops on mute and stopped music restarts on unmute;
                        // other states are left as they are.
                        if (midlet.menuScreen.musicMuted
                                && (midlet.menuScreen.jingle.getState() == Sound.SOUND_PLAYING)) {
                            midlet.menuScreen.jingle.stop();
                        }
                        if (!midlet.menuScreen.musicMuted
                                && (midlet.menuScreen.jingle.getState() == Sound.SOUND_STOPPED)) {
                            midlet.menuScreen.jingle.play(1);
                        }
                        break;
                    }
                    case 3:
                        // reset
                        midlet.menuScreen.screenState = 9;
                        // The reset confirmation opens with selectedIndex 1, the entry that
                        // returns to options.
                        midlet.menuScreen.selectedIndex = 1;
                        break;
                }
            }
            return;
        }

        if (midlet.menuScreen.screenState == 12) { // pause confirm exit
            // Any of the four direction keys switches between the two answers; the same toggle is
            // used in states 14 and 9.
            if ((keyCode == -1) || (keyCode == -3) || (keyCode == -2) || (keyCode == -4)) {
                if (midlet.menuScreen.selectedIndex == 0) {
                    midlet.menuScreen.selectedIndex = 1;
                } else {
                    midlet.menuScreen.selectedIndex = 0;
                }
            }
            if (keyCode == -6) {
                switch (midlet.menuScreen.selectedIndex) {
                    case 0:
                        // Exit frees the level's images and drops the level before the main menu
                        // opens, so a later game starts from a new level.
                        if (midlet.menuScreen.chapter >= midlet.menuScreen.lastLevel) {
                            midlet.menuScreen.saveProgress();
                        }
                        // unload level images
                        midlet.menuScreen.level.unloadImages();
                        midlet.menuScreen.level = null;
                        System.gc();

                        midlet.menuScreen.showMainMenu();
                        break;
                    case 1:
                        midlet.menuScreen.screenState = 2;
                        midlet.menuScreen.selectedIndex = 0;
                        break;
                }
            }
            return;
        }

        if (midlet.menuScreen.screenState == 14) { // pause confirm restart
            if ((keyCode == -1) || (keyCode == -3) || (keyCode == -2) || (keyCode == -4)) {
                if (midlet.menuScreen.selectedIndex == 0) {
                    midlet.menuScreen.selectedIndex = 1;
                } else {
                    midlet.menuScreen.selectedIndex = 0;
                }
            }

            if (keyCode == -6) {
                switch (midlet.menuScreen.selectedIndex) {
                    case 0:
                        // unload level images
                        midlet.menuScreen.level.unloadImages();
                        midlet.menuScreen.level = null;
                        System.gc();
                        // restarting makes paint draw the loading text in white on a black strip
                        // while the level reloads.
                        midlet.menuScreen.restarting = true;
                        midlet.menuScreen.startGame();
                        break;
                    case 1:
                        // cancel
                        midlet.menuScreen.screenState = 2;
                        midlet.menuScreen.selectedIndex = 0;
                        break;
                }
            }

            return;
        }

        // Confirming a reset deletes both record stores, then rebuilds and reloads them the same
        // way as on first launch.
        if (midlet.menuScreen.screenState == 9) {
            if ((keyCode == -1) || (keyCode == -3) || (keyCode == -2) || (keyCode == -4)) {
                if (midlet.menuScreen.selectedIndex == 0) {
                    midlet.menuScreen.selectedIndex = 1;
                } else {
                    midlet.menuScreen.selectedIndex = 0;
                }
            }
            if (keyCode == -6) {
                switch (midlet.menuScreen.selectedIndex) {
                    case 0:
                        try {
                            RecordStore.deleteRecordStore("LS_saveGame");
                            RecordStore.deleteRecordStore("LS_options");
                        } catch (Exception e) {
                            // nothing should be done - the store might have
                            // not existed
                        }
                        try {
                            midlet.menuScreen.initRecords();
                            midlet.menuScreen.loadProgress();
                            midlet.menuScreen.loadOptions();
                            if (midlet.menuScreen.jingle.getState() == Sound.SOUND_STOPPED
                                    && !midlet.menuScreen.musicMuted) {
                                midlet.menuScreen.jingle.play(1);
                            }
                        } catch (Exception e) {
                            System.out.println("error during data reset: " + e.getMessage());
                        }
                        // State 16 with noticeTimer 20 follows a reset whether or not the reload
                        // succeeded.
                        midlet.menuScreen.screenState = 16;
                        midlet.menuScreen.noticeTimer = 20;
                        break;
                    case 1:
                        midlet.menuScreen.screenState = 6;
                        midlet.menuScreen.selectedIndex = 0;
                        break;
                }
            }
            return;
        }
    }

    /**
     * Releasing any key on the map cancels movement, so the player walks only while a key is held.
     * This assumes level is set whenever the state is 1.
     */
    public void keyReleased(int keyCode) {
        if (midlet.menuScreen.screenState == 1) {
            // in map
            midlet.menuScreen.level.cancelPlayerMovement();
        }
    }
}
