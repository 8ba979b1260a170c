/*
 * Loads and runs one level of a tile-based game: startLevel turns the tileset into a pixel array,
 * parses a binary map into two tile layers, trigger records and objects, derives a per-cell
 * collision mask and reads the hint lines. updateObjects moves objects only where canMove allows,
 * and drawMap paints the lower layer, the upper layer, the objects and the text overlays. Triggers
 * are found by name: names reach activeNames from the start record, touch triggers, follow-ups and
 * finished item groups, and fireTrigger removes each name as it runs the matching records. Camera
 * offsets, chapter and wipe state live on the MenuScreen passed in.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// level map: tile layers, collision mask, triggers and objects
public class LevelMap {

    /**
     * Static, so it is shared by every LevelMap. buildCollisionMask compares upper-layer tile ids
     * against it, so with the value 11 the upper-layer ids 0 to 10 and the empty id -1 never add
     * anything to the mask.
     */
    public static byte collisionThreshold = 11;
    /**
     * Set by loadImages from the chapter's tileset: 6 for tileset 1 and 9 for the other tileset.
     * drawMap treats lower-layer ids below this limit as tiles that may get extra half-tile fills
     * next to their neighbours.
     */
    public static byte solidTileLimit;
    /**
     * Read as signed bytes straight from the map file. Every layer offset in this class is
     * mapWidth * mapHeight, so a 30 by 20 map puts the upper layer at index 600.
     */
    public byte mapWidth, mapHeight;
    /**
     * Holds two layers back to back: cell (x, y) of the lower layer is at x + y * mapWidth, and
     * the same cell of the upper layer is mapWidth * mapHeight further on. The value -1 marks an
     * empty cell, which drawing skips.
     */
    public byte[] tileIds;
    /**
     * Parallel to tileIds, one shape per cell and layer. Shape 0 is a whole tile; 1 to 8 are N,
     * NW, W, SW, S, SE, E and NE, the direction in which drawing, sliding and the collision mask
     * shift the tile by half a tile.
     */
    public byte[] tileShapes;
    /**
     * The whole tileset as 16-bit ARGB 4444 pixels, row after row with a row length of
     * tilesetWidth. A tile with id t starts at pixel column (t % tilesPerRow) * 20 and pixel row
     * (t / tilesPerRow) * 20.
     */
    public short[] tilePixels;
    /**
     * One byte per map cell, rebuilt by buildCollisionMask and changed by tile change triggers. 0
     * means free; canMove reads the other bits as the blocked half-tile regions of the cell.
     */
    public byte[] collisionMask;
    /**
     * Pixel width of the tileset, used as the scan length of every drawPixels call on tilePixels.
     * It stays 1 until loadImages has run.
     */
    public int tilesetWidth = 1;
    /**
     * Sixty slots filled front to back by spawnTrigger; empty slots stay null and every loop over
     * the array skips them.
     */
    public ActorRecord[] triggers;
    /**
     * Names of triggers waiting to run. It is filled by startLevel, canMove, the item counter and
     * follow-ups, and fireTrigger removes a name when it runs or rejects the records with that
     * name.
     */
    public Vector activeNames;
    /**
     * Built only from the map's level start record and never placed in triggers; startLevel reads
     * its target as the first pending name.
     */
    public ActorRecord startTrigger;
    /**
     * Always one of the entries of objects, picked by a hero switch trigger. Several checks
     * compare objects against it by reference, so replacing the array entry without updating
     * player breaks focus, pointer and overlap logic.
     */
    public CharacterData player;
    /**
     * Fifteen slots filled front to back by spawnObject, holding both the heroes and the other map
     * objects.
     */
    public CharacterData[] objects;
    /**
     * Only set while loadImages copies the tileset; it is null afterwards, and drawing works from
     * tilePixels instead. tilesPerRow and tileRows count 20-pixel tiles across and down the
     * tileset.
     */
    public Image tilesetImage;
    public int tilesPerRow, tileRows;
    public Image sunnyImage, klausImage, violetImage, enemyImage;
    /**
     * Static like the portrait and border images; drawObjects draws it 10 pixels above the current
     * player.
     */
    public static Image pointerImage;
    public MenuScreen game;
    /**
     * Static text of the notification box, loaded from the chapter's .not or .wrd resource by
     * fireTrigger.
     */
    public static String notificationText;
    public static Image portraitsImage, borderImage;
    /**
     * Sizes of the border image, cast to byte; drawMap uses borderHeight to place the notification
     * text.
     */
    public static byte borderWidth, borderHeight;
    /**
     * hasLinkedTrigger becomes true when a shown notification has a follow-up trigger that is
     * itself a notification.
     */
    public boolean showingNotification, hasLinkedTrigger;
    /**
     * notificationPortrait is a column of the 27-pixel-wide portrait sheet, with -2 meaning no
     * portrait and text starting near the left edge. hintIndex indexes dialogLines for the top
     * hint bar, and -1 hides the bar.
     */
    public byte notificationPortrait, hintIndex;
    /**
     * Indexed by chapter - 1, so chapters 1 to 5 map to tileset 1 or 2; the same value picks
     * solidTileLimit in loadImages.
     */
    public static final byte[] tilesetByLevel = {1, 1, 2, 2, 1};
    /**
     * levelChangeRequested is set by a level change trigger, and levelStarted by a camera trigger;
     * drawMap paints only black until levelStarted is true. opened is only read here, in drawMap.
     */
    public boolean loading, levelChangeRequested, levelStarted, opened;
    /**
     * One row per chapter of trigger names that play a sound when they fire. Both name tables
     * exist only while loadMap runs; readTriggerHeader copies a match into the record's flags.
     */
    public String[][] soundTriggerNames;
    public String[][] vibrateTriggerNames;
    /**
     * Last item counter line built by drawMap, in the form name [count/goal].
     */
    public String hudText;

    /**
     * Static table of hero names and object hint lines, filled by loadDialogs and read by the hint
     * bar.
     */
    public static String[] dialogLines;
    /**
     * itemGoal, itemGroup and itemCount describe the active item counter set by a type 8 trigger;
     * itemGoal 0 means no counter can complete.
     */
    public byte itemGoal, itemGroup, itemCount;
    public String itemName;
    /**
     * Set true whenever drawMap paints the item line and false whenever the count or goal changes.
     */
    public boolean itemShown;

    /**
     * Only keeps the menu screen, which supplies chapter, font, sound, camera and wipe state;
     * nothing of the level is loaded until startLevel.
     */
    public LevelMap(MenuScreen menuScreen) {
        game = menuScreen;
        activeNames = new Vector();
    }

    /**
     * Loads the chapter's tileset into tilePixels, the four sprite sheets and the overlay images,
     * then allocates empty trigger and object tables. game.chapter must be 1 to 5, because it
     * indexes tilesetByLevel.
     */
    private void loadImages() {
        try {
            if (tilesetByLevel[game.chapter - 1] == 1) {
                solidTileLimit = 6;
            } else {
                solidTileLimit = 9;
            }

            // The tileset number comes from tilesetByLevel, so chapter 3 loads
            // /maps/tileset_2.png.
            Image tilesetTemp = Image.createImage("/maps/tileset_"
                    + tilesetByLevel[game.chapter - 1]
                    + ".png");
            this.tilesetWidth = tilesetTemp.getWidth();
            // Graphics can only be taken from a mutable image, so the decoded PNG is drawn onto a
            // new blank image from DirectUtils; that image's DirectGraphics then reads the pixels
            // out.
            tilesetImage = DirectUtils.createImage(tilesetTemp.getWidth(),
                    tilesetTemp.getHeight(), 0);
            Graphics tilesetGraphics = tilesetImage.getGraphics();
            tilesetGraphics.drawImage(tilesetTemp, 0, 0, Graphics.TOP
                    | Graphics.LEFT);
            // The decoded copy is dropped and the collector is asked to run before the large pixel
            // array is allocated.
            tilesetTemp = null;
            System.gc();
            // Room for tiles across times tiles down times 400 pixels, one 20 by 20 tile each.
            // This equals width * height only when both sides are multiples of 20; a 160 by 100
            // tileset gives 8 * 5 * 400 = 16000 = 160 * 100.
            tilePixels = new short[(tilesetImage.getWidth() / 20)
                    * (tilesetImage.getHeight() / 20) * 400];

            // Reads the whole image with scan length equal to its width, so pixel (x, y) lands at
            // x + y * width; drawMap relies on this layout by passing tilesetWidth as the stride.
            DirectUtils.getDirectGraphics(tilesetGraphics).getPixels(tilePixels,
                    0, tilesetImage.getWidth(), 0, 0, tilesetImage.getWidth(),
                    tilesetImage.getHeight(), DirectGraphics.TYPE_USHORT_4444_ARGB);
            this.tilesPerRow = tilesetImage.getWidth() / 20;
            this.tileRows = tilesetImage.getHeight() / 20;

            tilesetGraphics = null;
            // From here on only tilePixels and the tile counts describe the tileset; the image
            // itself is released.
            tilesetImage = null;
            System.gc();

            sunnyImage = Image.createImage("/sprites/s0.png");
            klausImage = Image.createImage("/sprites/s1.png");
            violetImage = Image.createImage("/sprites/s2.png");
            enemyImage = Image.createImage("/sprites/s3.png");

            portraitsImage = Image.createImage("/portraits.png");
            borderImage = Image.createImage("/border.png");
            // The border image is drawn every 15 pixels by drawMap, and its height positions the
            // notification text.
            borderWidth = (byte) borderImage.getWidth();
            borderHeight = (byte) borderImage.getHeight();
            pointerImage = Image.createImage("/pointer.png");

        } catch (IOException e) {
            // Only IOException is caught, so a missing image leaves its field null and the method
            // still reaches the allocations below.
            System.out.println("Couldn't load map image(s): "
                    + e.getMessage());
        }

        // New empty tables replace the previous level's triggers and objects on every load;
        // loadMap fills them through spawnTrigger and spawnObject.
        triggers = new ActorRecord[60];
        objects = new CharacterData[15];
    }

    // unloads level images, triggers, objects and dialog lines
    public void unloadImages() {
        // tilePixels, tileIds, tileShapes and collisionMask stay in place. Because triggers and
        // objects become null, updateObjects, fireTrigger and object drawing need startLevel to
        // run again before they are used.
        tilesetImage = null;
        sunnyImage = null;
        klausImage = null;
        violetImage = null;
        enemyImage = null;
        portraitsImage = null;
        borderImage = null;
        pointerImage = null;
        triggers = null;
        objects = null;
        dialogLines = null;
        System.gc();
    }

    /**
     * The order matters. The trigger name lists must be in place while loadMap reads triggers, and
     * are dropped right after. The mask needs the loaded tiles. The start trigger's target then
     * becomes the first pending trigger name, which fails if the map had no start record.
     */
    public void startLevel(byte levelId) {
        // Resets the per-level state: no hint bar, and drawMap shows only black until a camera
        // trigger sets levelStarted.
        this.hintIndex = -1;
        this.loading = true;
        this.levelStarted = false;
        // Must run before loadMap, because it allocates the empty trigger and object tables that
        // the spawn methods fill.
        loadImages();
        // Rows are picked with game.chapter - 1 in readTriggerHeader, not with levelId; a record
        // whose name matches an entry of the current row gets playsSound.
        this.soundTriggerNames = new String[][]{
            {
                "finddish-speech", "ashes-speech", "lard-speech",
                "stove-speech2"
            },
            {
                "cupboard-speech1", "cupboard-speech2", "dogdoor-speech12",
                "windowscreen-speech2", "spittoon-speech2",
                "stove-speech2", "kitchensink-speech2"
            },
            {
                "basket-speech2", "rope-speech2", "cabinet-speech2",
                "sofa-speech2", "deadly-speech2", "window-speech2"
            },
            {
                "bed-speech2", "cabinet-speech2", "cupboard-speech2",
                "table-speech2"
            },
            {
                "candle-got", "shower-got", "cage-speech2", "bookcase-speech1"
            }
        };
        // Same layout as the sound names; a match sets the record's vibrates flag.
        this.vibrateTriggerNames = new String[][]{
            {
                "olaf-shout1"
            },
            {
                "olaf-newspeech2", "olafshout-speech"
            },
            {
                "endspeech2"
            },
            {
                "endspeech1"
            },
            {
                "olafperform-speech", "endlevelspeech2"
            }
        };
        // levelId only picks the map and dialog resources, while game.chapter picks the tileset
        // and the name tables.
        loadMap(levelId);

        this.soundTriggerNames = null;
        this.vibrateTriggerNames = null;

        System.gc();
        buildCollisionMask();
        loadDialogs(levelId);
        this.loading = false;
        game.restarting = false;
        // Pending names from a previous level are discarded, so the start trigger's target is the
        // only pending name when the level begins.
        activeNames.removeAllElements();
        activeNames.addElement(startTrigger.target);
    }

    /**
     * Builds one mask byte per cell from the upper tile layer, which starts mapWidth * mapHeight
     * entries into tileIds and tileShapes. Bits 1, 2, 4, 8, 16, 32, 64 and -128 mark the N, NW, W,
     * SW, S, SE, E and NE half-blocks that canMove tests, and 127 marks a fully opened cell. Call
     * it only after loadMap has filled both arrays.
     */
    public void buildCollisionMask() {
        // Without loaded tiles the previous mask is kept unchanged.
        if (tileIds == null || tileShapes == null) {
            return;
        }

        collisionMask = null;
        System.gc();

        // A new byte array starts all zero, so every inner cell begins free and the cases below
        // only OR bits in; a cell touched by several neighbours collects all their bits.
        collisionMask = new byte[mapWidth * mapHeight];

        for (int y = 0; y < mapHeight; y++) {
            for (int x = 0; x < mapWidth; x++) {
                int currentTile = x + y * mapWidth;


                // Border cells are fully opened, which guarantees every inner cell has all eight
                // neighbours. The neighbour writes below depend on this to stay inside the array.
                if (y == 0 || y == mapHeight - 1 || x == 0 || x == mapWidth - 1) {
                    // never walk on map borders
                    collisionMask[currentTile] = 127;
                    continue;
                }
                // upper layer tiles at or above the threshold block movement

                if (tileIds[currentTile + mapWidth * mapHeight] >= collisionThreshold) {

                    // Each half-block also marks the matching edge of the neighbour it overhangs.
                    // For shape 1 (N) at cell (3, 2) of a 10-wide map, cell 23 gets bit 1 and cell
                    // 13 above it gets bit 16, so the band is seen from both cells.
                    switch (tileShapes[currentTile + mapWidth * mapHeight]) {
                        case 0: // whole tile
                            // 127 sets bits 1 to 64 but not the -128 bit; canMove checks for 127
                            // first and then blocks the whole cell.
                            collisionMask[currentTile] = 127;
                            break;
                        case 1: // N
                            collisionMask[currentTile] |= 1;
                            collisionMask[currentTile - mapWidth] |= 16;
                            break;
                        case 2: // NW
                            // apply to current tile
                            collisionMask[currentTile] |= 2;
                            // apply to NW neighbour tile
                            collisionMask[currentTile - mapWidth - 1] |= 32;
                            // apply to N neighbour tile
                            collisionMask[currentTile - mapWidth] |= 8;
                            // apply to W neighbour tile
                            collisionMask[currentTile - 1] |= -128;

                            break;
                        case 3: // W
                            // apply to current tile
                            collisionMask[currentTile] |= 4;
                            // apply to W neighbour tile
                            collisionMask[currentTile - 1] |= 64;
                            break;
                        case 4: // SW
                            // A SW half-block covers a corner shared by four cells: the cell
                            // below-left gets the NE bit, the cell to the left the SE bit and the
                            // cell below the NW bit.
                            collisionMask[currentTile] |= 8;

                            collisionMask[currentTile - 1 + mapWidth] |= -128;
                            collisionMask[currentTile - 1] |= 32;
                            collisionMask[currentTile + mapWidth] |= 2;
                            break;
                        case 5: // S
                            collisionMask[currentTile] |= 16;
                            collisionMask[currentTile + mapWidth] |= 1;
                            break;
                        case 6: // SE
                            // The SE case mirrors NW: the cell below-right gets NW, the cell to
                            // the right SW and the cell below NE.
                            collisionMask[currentTile] |= 32;
                            collisionMask[currentTile + mapWidth + 1] |= 2;
                            collisionMask[currentTile + 1] |= 8;
                            collisionMask[currentTile + mapWidth] |= -128;
                            break;
                        case 7: // E
                            collisionMask[currentTile] |= 64;
                            collisionMask[currentTile + 1] |= 4;
                            break;
                        case 8: // NE
                            // -128 is the byte's top bit, so setting the NE bit makes the mask
                            // byte negative.
                            collisionMask[currentTile] |= -128;
                            collisionMask[currentTile - mapWidth + 1] |= 8;
                            collisionMask[currentTile - mapWidth] |= 32;
                            collisionMask[currentTile + 1] |= 2;
                            break;
                    }
                }
            }
        }
    }

    /**
     * Returns line number (counting from 0) of a text resource, cut at the first section sign or
     * carriage return. The resource is read in one call of at most 3072 bytes and decoded with
     * DataInputStream.readUTF; if opening, reading or decoding fails, the result is the empty
     * string.
     */
    public static String loadLocalizedString(String filename, int number) {
        String textStr = "";
        try {
            // getClass() of a String gives the String class, and the leading slash in filename
            // makes the path start at the root of the application's resources.
            InputStream is = filename.getClass().getResourceAsStream(filename);
            if (is == null) {
                throw new Exception("InputStream is null!");
            }
            byte[] rawBuffer = new byte[3 * 1024];
            is.read(rawBuffer, 0, rawBuffer.length);
            byte[] msgBuf = new byte[rawBuffer.length + 2];
            // readUTF expects a 2-byte big-endian length before the data; 3072 is 0x0C00, so the
            // prefix bytes are 12 and 0. The bytes must form valid modified UTF-8, or readUTF
            // throws and the empty string is returned.
            msgBuf[0] = (byte) (rawBuffer.length >>> 8);
            msgBuf[1] = (byte) (rawBuffer.length);
            System.arraycopy(rawBuffer, 0, msgBuf, 2, rawBuffer.length);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(msgBuf);
            DataInputStream dis = new DataInputStream(byteStream);
            textStr = dis.readUTF();
            // The first decoded character is always dropped before the lines are counted.
            textStr = textStr.substring(1);
            byteStream.close();
            dis.close();
            byteStream = null;
            dis = null;
            is.close();
            is = null;
            rawBuffer = null;
            msgBuf = null;
            System.gc();

            // skip lines to number
            int current = -1;
            int counter = 0;
            int stringStart = -1;
            int stringEnd = 0;

            // The extra newline gives the last line an end, so the loop can close it like any
            // other line.
            textStr = textStr.concat("\n");

            // counter counts the newlines passed; the first position reached once counter equals
            // number is the start, and the next newline is the end. For "a\nbc\n" and number 1:
            // the newline at 1 makes counter 1, position 2 becomes the start, and the newline at 4
            // ends it, giving "bc".
            for (current = 0; current < textStr.length(); current++) {
                if (counter == number && stringStart < 0) {
                    stringStart = current;
                } else if (textStr.charAt(current) == '\n') {
                    counter++;
                    if (stringStart >= 0) {
                        stringEnd = current;
                        break;
                    }
                }
            }

            textStr = textStr.substring(stringStart, stringEnd);
            System.gc();
        } catch (Exception e) {
            System.out.println("LoadLocalizedString: " + e.getMessage());
        }

        System.gc();

        // Everything from the first section sign on is removed from the line.
        int i = textStr.indexOf("§");
        if (i >= 0) {
            StringBuffer trimmed = new StringBuffer(textStr);
            trimmed.delete(i, textStr.length());
            textStr = trimmed.toString();
        }

        // 13 is the carriage return, so files with CR LF line ends still give lines without the
        // CR.
        i = textStr.indexOf(13);
        if (i >= 0) {
            StringBuffer trimmed = new StringBuffer(textStr);
            trimmed.delete(i, textStr.length());
            textStr = trimmed.toString();
        }

        return textStr;
    }

    /**
     * Parses /maps/<levelId>.lsm: width and height bytes, then one id and shape byte pair per cell
     * for both layers, then a 16-bit record count and that many records, each led by a 16-bit type
     * tag. Optional int fields follow a false flag, while optional strings follow a true flag. Any
     * exception is logged and leaves whatever was read so far.
     */
    private void loadMap(byte levelId) {
        String fileName = "/maps/" + levelId + ".lsm";
        // forces JVM to clean up unused objects
        // e.g. the previous created objects
        System.gc();
        try {

            // A missing resource gives a null stream, which fails on the first read and ends up in
            // the catch below.
            DataInputStream s = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
            this.mapWidth = s.readByte();
            this.mapHeight = s.readByte();
            // Both arrays hold two layers; a 30 by 20 map gives 1200 entries each, with the upper
            // layer starting at 600.
            this.tileIds = new byte[mapWidth * mapHeight * 2];
            this.tileShapes = new byte[mapWidth * mapHeight * 2];

            // Ids and shapes are interleaved per cell in the file, and the loop runs over both
            // layers in one pass.
            for (int i = 0; i < tileIds.length; i++) {
                tileIds[i] = s.readByte();
                tileShapes[i] = s.readByte();
                // Bytes are signed, so only values 66 to 127 become the empty id -1; raw values
                // above 127 are read as negative numbers and kept.
                if (tileIds[i] >= 66) {
                    tileIds[i] = -1;
                }
            }

            // readChar gives an unsigned 16-bit count, so a map can list up to 65535 records.
            char recordCount = s.readChar();

            for (int i = 0; i < recordCount; i++) {
                System.gc();
                switch (s.readChar()) {
                    case 0: // notification trigger
                        // readTriggerHeader reads the fields shared by all trigger types; each
                        // case then reads its own fields in the fixed order the file uses.
                        ActorRecord notification = this.readTriggerHeader(s);
                        notification.type = 0;
                        if (!s.readBoolean()) {
                            // The stored int is cut to a byte, so only its lowest 8 bits survive;
                            // the same holds for every (byte) s.readInt() below.
                            notification.portrait = (byte) s.readInt();
                        }
                        if (!s.readBoolean()) {
                            notification.textLine = (byte) s.readInt();
                        }
                        this.spawnTrigger(notification);
                        break;
                    case 0x01: // move trigger
                        ActorRecord move = this.readTriggerHeader(s);
                        move.type = 1;
                        if (!s.readBoolean()) {
                            move.moveMode = (byte) s.readInt();
                        }
                        // X-coord.
                        if (!s.readBoolean()) {
                            move.tileX = (byte) s.readInt();
                        }
                        // Y-coord.
                        if (!s.readBoolean()) {
                            move.tileY = (byte) s.readInt();
                        }
                        this.spawnTrigger(move);
                        break;
                    case 0x02: // toggle trigger
                        ActorRecord toggle = this.readTriggerHeader(s);
                        toggle.type = 2;
                        if (!s.readBoolean()) {
                            // An int of 1 sets targetsTrigger and any other int clears it; without
                            // the int the flag keeps its default.
                            if (s.readInt() == 1) {
                                toggle.targetsTrigger = true;
                            } else {
                                toggle.targetsTrigger = false;
                            }
                        }
                        if (!s.readBoolean()) {
                            toggle.value = (byte) s.readInt();
                        }
                        this.spawnTrigger(toggle);
                        break;
                    case 0x03: // level change trigger
                        ActorRecord levelChange = this.readTriggerHeader(s);
                        levelChange.type = 3;
                        if (!s.readBoolean()) {
                            levelChange.nextChapter = (byte) s.readInt();
                        }
                        this.spawnTrigger(levelChange);
                        break;
                    case 0x04: // player switch trigger
                        ActorRecord heroSwitch = this.readTriggerHeader(s);
                        heroSwitch.type = 4;
                        if (!s.readBoolean()) {
                            // Values other than 0 to 2 leave heroIndex as the constructor set it.
                            switch (s.readInt()) {
                                case 0:
                                    heroSwitch.heroIndex = 0;
                                    break;
                                case 1:
                                    heroSwitch.heroIndex = 1;
                                    break;
                                case 2:
                                    heroSwitch.heroIndex = 2;
                                    break;
                            }
                        }
                        this.spawnTrigger(heroSwitch);
                        break;
                    case 0x05: // camera trigger
                        ActorRecord camera = this.readTriggerHeader(s);
                        camera.type = 5;
                        // X-coord.
                        if (!s.readBoolean()) {
                            // Tile coordinates; the camera trigger later multiplies them by 20 to
                            // get pixels.
                            camera.tileX = (byte) s.readInt();
                        }
                        // Y-coord.
                        if (!s.readBoolean()) {
                            camera.tileY = (byte) s.readInt();
                        }
                        if (!s.readBoolean()) {
                            if (s.readInt() == 1) {
                                camera.dead = true;
                            } else {
                                camera.dead = false;
                            }
                        }
                        this.spawnTrigger(camera);
                        break;
                    case 0x06: // tile change trigger
                        ActorRecord tileChange = this.readTriggerHeader(s);
                        tileChange.type = 6;
                        if (!s.readBoolean()) {
                            // Tile coordinates and layer of the cell to rewrite, plus the new tile
                            // id in value.
                            tileChange.tileX = (byte) s.readInt();
                        }
                        if (!s.readBoolean()) {
                            tileChange.tileY = (byte) s.readInt();
                        }
                        if (!s.readBoolean()) {
                            tileChange.value = (byte) s.readInt();
                        }
                        if (!s.readBoolean()) {
                            tileChange.tileLayer = (byte) s.readInt();
                        }
                        this.spawnTrigger(tileChange);
                        break;
                    case 0x07: // follow-up swap trigger
                        ActorRecord followUpSwap = this.readTriggerHeader(s);
                        followUpSwap.type = 7;
                        if (!s.readBoolean()) {
                            if (s.readInt() == 1) {
                                followUpSwap.targetsTrigger = true;
                            } else {
                                followUpSwap.targetsTrigger = false;
                            }
                        }
                        if (s.readBoolean()) {
                            followUpSwap.newFollowUp = s.readUTF();
                        }
                        // If the string was absent, newFollowUp keeps whatever value the
                        // constructor gave it, and it must not be null here.
                        if (followUpSwap.newFollowUp.equals("")) {
                            followUpSwap.newFollowUp = null;
                        }
                        this.spawnTrigger(followUpSwap);
                        break;
                    case 0x08: // item counter trigger
                        ActorRecord itemCounter = this.readTriggerHeader(s);
                        itemCounter.type = 8;
                        if (!s.readBoolean()) {
                            itemCounter.value = (byte) s.readInt();
                        }
                        this.spawnTrigger(itemCounter);
                        break;
                    case 0x09: // object / moving object
                        // The record starts from fixed defaults, and each optional field read
                        // below overwrites one of them.
                        CharacterData object = new CharacterData(null, (short) 0, (short) 0, (byte) 0,
                                false, (byte) 0, false, (byte) 0, (byte) 0, null, (byte) 0, (byte) 11, (byte) 0);
                        object.posX = s.readByte();
                        object.posY = s.readByte();
                        // Positions are stored in tiles and kept in pixels: a byte of 4 becomes
                        // 80.
                        object.posX *= 20;
                        object.posY *= 20;
                        if (s.readBoolean()) {
                            object.name = s.readUTF();
                        }
                        // Runs before the remaining fields are read and uses the upper-layer shape
                        // of the object's cell, which the tile loop above has already filled.
                        slideObject(object);

                        if (!s.readBoolean()) {
                            object.spriteColumn = (byte) s.readInt();
                        }
                        if (!s.readBoolean()) {
                            if (s.readInt() == 1) {
                                object.animating = true;
                            } else {
                                object.animating = false;
                            }
                        }
                        if (!s.readBoolean()) {
                            object.frameCount = (byte) s.readInt();
                        }
                        if (!s.readBoolean()) {
                            // A width read as 0 falls back to 20 pixels.
                            object.width = (byte) s.readInt();
                            if (object.width == 0) {
                                object.width = 20;
                            }
                            // Any animated object (sprite column not -1) ends up 11 pixels wide,
                            // whatever width was read.
                            if (object.spriteColumn != -1) {
                                // animated objects use a fixed sprite width
                                object.width = 11;
                            }
                        }
                        if (!s.readBoolean()) {
                            object.height = (byte) s.readInt();
                            // A zero height falls back to 20 pixels.
                            if (object.height == 0) {
                                object.height = 20;
                            }
                        }
                        if (!s.readBoolean()) {
                            if (s.readInt() == 1) {
                                object.loops = true;
                            } else {
                                object.loops = false;
                            }
                        }
                        if (!s.readBoolean()) {
                            // moveState picks the movement or stop state that updateObjects
                            // applies, and 10 hides the object from focus, drawing and collision.
                            object.moveState = (byte) s.readInt();
                        }

                        if (s.readBoolean()) {
                            // An empty touch trigger name is stored as null, so canMove only
                            // queues real names.
                            object.touchTrigger = s.readUTF();
                            if (object.touchTrigger.equals("")) {
                                object.touchTrigger = null;
                            }
                        }

                        if (!s.readBoolean()) {
                            if (s.readInt() == 1) {
                                object.fixedSprite = true;
                            } else {
                                object.fixedSprite = false;
                            }
                        }

                        if (!s.readBoolean()) {
                            // The hint line becomes dialogLines index hintLine + 3 when the player
                            // is near the object.
                            object.hintLine = (byte) s.readInt();
                        }

                        // Objects without a name are dropped by spawnObject, so the name field
                        // decides whether the record is kept.
                        this.spawnObject(object);
                        break;

                    case 0x0A: // character
                        // Heroes start with an 11-pixel width. The map index picks their name and
                        // height, and the index is also their hint line.
                        CharacterData character = new CharacterData(null, (short) 0, (short) 0, (byte) 0,
                                false, (byte) 2, true, (byte) 0, (byte) 0, null, (byte) 4, (byte) 11, (byte) 0);
                        character.posX = s.readByte();
                        character.posY = s.readByte();
                        character.posX *= 20;
                        character.posY *= 20;

                        // Values other than 0 to 2 leave the name as the constructor set it;
                        // spawnObject drops the character if that name is null or empty.
                        if (!s.readBoolean()) {
                            switch (s.readInt()) {
                                case 0:
                                    character.name = "Violet";
                                    character.spriteColumn = 0;
                                    character.height = 20;
                                    character.hintLine = 0;
                                    break;
                                case 1:
                                    character.name = "Klaus";
                                    character.spriteColumn = 0;
                                    character.height = 17;
                                    character.hintLine = 1;
                                    break;
                                case 2:
                                    character.name = "Sunny";
                                    character.spriteColumn = 0;
                                    character.height = 16;
                                    character.hintLine = 2;
                                    break;
                            }
                        }

                        if (!s.readBoolean()) {
                            character.moveState = (byte) s.readInt();
                            // Adding 6 turns a map direction 0 to 3 into the stop states 6 to 9
                            // (N, E, S, W); a stored 2 becomes 8, facing south.
                            character.moveState += 6;
                        }
                        this.spawnObject(character);

                        break;
                    case 0x0B: // level start
                        // Skips the two position bytes that every record carries. Only the name of
                        // the start trigger is kept, and startLevel later reads
                        // startTrigger.target, so every map needs this record.
                        s.skip(2);
                        // read starting trigger
                        if (s.readBoolean()) {
                            // The record gets the name "begin" but never enters the trigger table;
                            // only its target is used.
                            this.startTrigger = new ActorRecord("begin", (short) 0, (short) 0);
                            this.startTrigger.target = s.readUTF();
                        }
                        break;
                }
            }

            s.close();
            s = null;

        } catch (Exception e) {
            System.out.println("error importing map file ("
                    + fileName + "): " + e.getMessage());
        }
    }

    /**
     * Reads the shared trigger fields in file order and returns the record even when an exception
     * stops it part way. It must run while the sound and vibration name tables exist, that is,
     * only from startLevel through loadMap. A record without a name throws at the first name
     * comparison; the catch logs it, and spawnTrigger later drops it anyway.
     */
    private ActorRecord readTriggerHeader(DataInputStream s) {
        ActorRecord newActor = new ActorRecord(null, (short) 0, (short) 0);

        try {
            newActor.posX = s.readByte();
            newActor.posY = s.readByte();
            // Positions are stored in pixels, 20 per tile, like the objects.
            newActor.posX *= 20;
            newActor.posY *= 20;

            if (s.readBoolean()) {
                newActor.name = s.readUTF();
            }

            // An int of 1 makes the trigger visible and any other value hides it; fireTrigger
            // hides a trigger each time it runs.
            if (!s.readBoolean()) {
                if (s.readInt() == 1) {
                    newActor.visible = true;
                } else {
                    newActor.visible = false;
                }
            }

            if (s.readBoolean()) {
                newActor.target = s.readUTF();
            }

            if (!s.readBoolean()) {
                newActor.delay = (byte) s.readInt();
                // delay is the number of times the trigger must fire before it acts, and countdown
                // counts down from it. fireTrigger resets countdown to delay after each run.
                newActor.countdown = newActor.delay;
            }

            if (!s.readBoolean()) {
                // Read and kept on the record; the overlap tests here use the fixed 20-pixel cell
                // instead.
                newActor.width = (byte) s.readInt();
            }

            if (!s.readBoolean()) {
                // noteLine 0 means no note, since fireTrigger skips notes when it is 0.
                newActor.noteLine = (byte) s.readInt();
            }

            if (s.readBoolean()) {
                newActor.followUp = s.readUTF();
            }

            if (!s.readBoolean()) {
                // Hero bit mask: 1 Violet, 2 Klaus, 4 Sunny, with 0 allowing every hero.
                newActor.allowedHeroes = (byte) s.readInt();
            }

            if (!s.readBoolean()) {
                newActor.noteHeroes = (byte) s.readInt();
            }

            if (!s.readBoolean()) {
                if (s.readInt() == 1) {
                    // countsItem marks triggers that add to the active item count when they fire.
                    newActor.countsItem = true;
                } else {
                    newActor.countsItem = false;
                }
            }

            if (!s.readBoolean()) {
                // itemGroup ties counting triggers, reward triggers and the counter itself
                // together; group 0 is never rewarded.
                newActor.itemGroup = (byte) s.readInt();
            }

            // If target or followUp was absent, the call throws unless the constructor set it to
            // a non-null value. The catch then returns the record only partly filled.
            if (newActor.target.equals("")) {
                newActor.target = null;
            }
            if (newActor.followUp.equals("")) {
                newActor.followUp = null;
            }

            // Only named triggers are shifted by their cell's upper-layer shape, so their overlap
            // cell lines up with the drawn half-block.
            if (newActor.name != null && !newActor.name.equals("")) {
                this.slideTrigger(newActor);
            }

            // A name found in the chapter's list sets the flag; duplicates in a list set it again
            // without effect.
            for (int i = 0; i < soundTriggerNames[game.chapter - 1].length; i++) {
                if (newActor.name.equals(soundTriggerNames[game.chapter - 1][i])) {
                    newActor.playsSound = true;
                }
            }
            for (int i = 0; i < vibrateTriggerNames[game.chapter - 1].length; i++) {
                if (newActor.name.equals(vibrateTriggerNames[game.chapter - 1][i])) {
                    newActor.vibrates = true;
                }
            }

        } catch (Exception e) {
            System.out.println("error during initTrigger(" + newActor.name
                    + "):" + e.getMessage());
        }

        return newActor;
    }

    /**
     * Puts the object into the first free slot. With all 15 slots taken the object is not stored
     * and the failure is only logged.
     */
    private void spawnObject(CharacterData object) {
        int spawnFailure = 1;

        if (object.name == null || object.name.equals("")) {
            // prevent illegal objects from sneaking in
            return;
        }

        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                objects[i] = object;
                spawnFailure = 0;
                break;
            }
        }
        if (spawnFailure == 1) {
            System.out.println("error during object spawn: object queue full");
        }
    }

    /**
     * Same rule as spawnObject for the 60 trigger slots: unnamed records are dropped, and a full
     * table only logs the failure.
     */
    private void spawnTrigger(ActorRecord trigger) {
        int spawnFailure = 1;
        if (trigger.name == null || trigger.name.equals("")) {
            // prevent illegal triggers from sneaking in
            return;
        }
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i] == null) {
                triggers[i] = trigger;
                spawnFailure = 0;
                break;
            }
        }
        if (spawnFailure == 1) {
            System.out.println("error during trigger spawn: trigger queue full");
        }
    }

    /**
     * cam_x and cam_y are the camera's pixel position, and widthCells by heightCells is the tile
     * area walked for each layer. Each frame clears to black, returns early until the level has
     * started or when it starts the opening wipe, and otherwise paints lower layer, upper layer,
     * objects and overlays in that order.
     */
    public void drawMap(Graphics g, int cam_x, int cam_y, int widthCells,
            int heightCells, int backbuffWidth, int backbuffHeight) {
        int layerSize = this.mapWidth * this.mapHeight;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);


        // Nothing is drawn, not even the black clear, until the tileset pixels and tiles are
        // loaded.
        if (tilePixels == null || tileIds == null) {
            return;
        }

        int tileIndex;

        // Starts one tile above and left of the camera's tile so tiles shifted by half a tile
        // still cover the edge; cam_x 45 gives tile 2, then 1. The start is clamped at 0.
        int tileStartX = cam_x / 20,
                tileStartY = cam_y / 20,
                xCounter,
                yCounter;

        tileStartX--;
        tileStartY--;

        if (tileStartX < 0) {
            tileStartX = 0;
        }
        if (tileStartY < 0) {
            tileStartY = 0;
        }

        tileIndex = tileStartY * this.mapWidth + tileStartX;
        xCounter = tileStartX;
        yCounter = tileStartY;

        g.setFont(game.font);

        g.setColor(0, 0, 0);
        // The whole back buffer is cleared to black first, so areas with no tiles stay black.
        g.fillRect(0, 0, backbuffWidth, backbuffHeight);

        if (!levelStarted) {
            return;
        }

        // The first frame after the level starts triggers a wipe and is not drawn. Later frames
        // draw while wiping is set or once opened.
        if (levelStarted && !game.wiping && !opened) {
            game.wiping = true;
            game.wipeStep = 6;
            game.wipeOpening = true;
            return;
        }

        int column;
        int row;


        int offsetX;
        int offsetY;
        int srcX;
        int srcY;
        // Half of the 20-pixel tile; all shape offsets and fill strips use it.
        int halfTile = 20 / 2;
        for (row = 0; row < heightCells; row++) {
            yCounter = tileStartY + row;
            for (column = 0; column < widthCells; column++) {
                xCounter = tileStartX + column;
                // tileIndex follows the lower layer and is checked against that layer's bounds,
                // because the area shown can reach past the map.
                if (tileIndex >= 0 && tileIndex < layerSize && tileIds[tileIndex] != -1) {


                    // With 8 tiles per tileset row, id 13 starts at source column 5 * 20 = 100 and
                    // source row 1 * 20 = 20.
                    srcX = tileIds[tileIndex] % tilesPerRow * 20;
                    srcY = tileIds[tileIndex] / tilesPerRow * 20;

                    offsetX = 0;
                    offsetY = 0;

                    // Each shape moves the tile by half a tile in its direction; shape 6 (SE)
                    // draws it 10 pixels right and 10 pixels down.
                    switch (tileShapes[tileIndex]) {
                        case 0:
                            break;
                        case 1: // N
                            offsetY -= halfTile;
                            break;
                        case 2: // NW
                            offsetY -= halfTile;
                            offsetX -= halfTile;
                            break;
                        case 3: // W
                            offsetX -= halfTile;
                            break;
                        case 4: // SW
                            offsetY += halfTile;
                            offsetX -= halfTile;
                            break;
                        case 5: // S
                            offsetY += halfTile;
                            break;
                        case 6: // SE
                            offsetY += halfTile;
                            offsetX += halfTile;
                            break;
                        case 7: // E
                            offsetX += halfTile;
                            break;
                        case 8: // NE
                            offsetY -= halfTile;
                            offsetX += halfTile;
                            break;
                    }

                    // When the upper-layer cell to the left holds a whole tile with id 12 to 21,
                    // the right half of this tile's source is also drawn in the half-tile strip
                    // left of the cell.
                    if (tileIds[tileIndex] < solidTileLimit
                            && tileIds[tileIndex + layerSize - 1] >= 12
                            && tileIds[tileIndex + layerSize - 1] <= 21
                            && tileShapes[tileIndex + layerSize - 1] == 0) {
                        directGraphics.drawPixels(this.tilePixels, true,
                                srcX + srcY * this.tilesetWidth
                                + halfTile, this.tilesetWidth,
                                xCounter * 20
                                - cam_x + offsetX - halfTile,
                                yCounter * 20
                                - cam_y + offsetY, halfTile, 20,
                                0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }

                    // Source offset srcX + srcY * tilesetWidth with stride tilesetWidth picks the
                    // 20 by 20 tile out of the flat pixel array, and the true flag keeps its
                    // transparency.
                    directGraphics.drawPixels(this.tilePixels, true,
                            srcX + srcY * this.tilesetWidth,
                            this.tilesetWidth, xCounter * 20
                            - cam_x + offsetX, yCounter * 20
                            - cam_y + offsetY, 20, 20, 0,
                            DirectGraphics.TYPE_USHORT_4444_ARGB);

                    // Fills the left strip with the tile's left half when the lower cell to the
                    // left is empty, the cell two to the left is a low-id whole tile, this tile is
                    // whole and the upper cell to the left is empty.
                    if (tileIds[tileIndex] < solidTileLimit
                            && tileIds[tileIndex - 2] < solidTileLimit
                            && tileIds[tileIndex - 1] == -1
                            && tileIds[tileIndex + layerSize - 1] == -1
                            && tileShapes[tileIndex] == 0
                            && tileShapes[tileIndex - 2] == 0) {
                        directGraphics.drawPixels(this.tilePixels, true,
                                srcX + srcY * this.tilesetWidth,
                                this.tilesetWidth, xCounter * 20
                                - cam_x + offsetX - halfTile,
                                yCounter * 20
                                - cam_y + offsetY, halfTile, 20,
                                0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                    // The east-side version of the fill above is guarded against reading past the
                    // end of the lower layer.
                    if (tileIndex + 2 < layerSize
                            && tileIndex + 1 < layerSize) {
                        // Mirror of the west fill: an empty cell to the right between two low-id
                        // whole tiles, with nothing on the upper layer there, gets the tile's left
                        // half drawn at x + 20.
                        if (tileIds[tileIndex] < solidTileLimit
                                && tileIds[tileIndex + 2] < solidTileLimit
                                && tileIds[tileIndex + 1] == -1
                                && tileIds[tileIndex + layerSize + 1] == -1
                                && tileShapes[tileIndex] == 0
                                && tileShapes[tileIndex + 2] == 0) {
                            directGraphics.drawPixels(this.tilePixels, true,
                                    srcX + srcY * this.tilesetWidth,
                                    this.tilesetWidth, xCounter * 20
                                    - cam_x + offsetX + 20,
                                    yCounter * 20
                                    - cam_y + offsetY, halfTile, 20,
                                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                    }

                    // When the upper-layer cell to the right holds a whole tile with id 12 to 21,
                    // the tile's left half is drawn in the strip right of the cell.
                    if (tileIds[tileIndex] < solidTileLimit && tileIndex + 1 < layerSize) {
                        if (tileIds[tileIndex + layerSize + 1] >= 12
                                && tileIds[tileIndex + layerSize + 1] <= 21
                                && tileShapes[tileIndex + layerSize + 1] == 0) {
                            directGraphics.drawPixels(this.tilePixels, true,
                                    srcX + srcY * this.tilesetWidth,
                                    this.tilesetWidth, xCounter * 20
                                    - cam_x + offsetX + 20,
                                    yCounter * 20
                                    - cam_y + offsetY, halfTile, 20,
                                    0, DirectGraphics.TYPE_USHORT_4444_ARGB);
                        }
                    }
                }
                // tileIndex only moves forward within the row; columns past the map's width are
                // still counted, so the index runs on into the next map row.
                tileIndex++;
            }
            // Each row restarts from the map row below, so the stride is mapWidth whatever
            // widthCells is. With mapWidth 30 and start (1, 1), the second row begins at 1 * 30 +
            // 1 + 30 = 61.
            tileIndex = tileStartY * this.mapWidth + tileStartX + ((row + 1) * this.mapWidth);
        }

        // The upper layer is walked the same way, shifted by layerSize, and checked against the
        // end of the whole array instead of one layer.
        int tileIndex2 = tileStartY * this.mapWidth + tileStartX + layerSize;
        for (row = 0; row < heightCells; row++) {
            yCounter = tileStartY + row;
            for (column = 0; column < widthCells; column++) {
                xCounter = tileStartX + column;
                if (tileIndex2 >= tileIds.length || tileIndex2 < 0) {
                    tileIndex2++;
                    continue;
                }
                if (tileIds[tileIndex2] != -1) {
                    // source position of the tile in the tileset
                    srcX = tileIds[tileIndex2] % tilesPerRow * 20;
                    srcY = tileIds[tileIndex2] / tilesPerRow * 20;

                    offsetX = 0;
                    offsetY = 0;

                    switch (tileShapes[tileIndex2]) {
                        case 0:
                            break;
                        case 1: // N
                            offsetY -= halfTile;
                            break;
                        case 2: // NW
                            offsetY -= halfTile;
                            offsetX -= halfTile;
                            break;
                        case 3: // W
                            offsetX -= halfTile;
                            break;
                        case 4: // SW
                            offsetY += halfTile;
                            offsetX -= halfTile;
                            break;
                        case 5: // S
                            offsetY += halfTile;
                            break;
                        case 6: // SE
                            offsetY += halfTile;
                            offsetX += halfTile;
                            break;
                        case 7: // E
                            offsetX += halfTile;
                            break;
                        case 8: // NE
                            offsetY -= halfTile;
                            offsetX += halfTile;
                            break;
                    }

                    // Upper-layer tiles are drawn with their shape offset but without the
                    // half-tile fills of the lower layer.
                    directGraphics.drawPixels(this.tilePixels, true,
                            srcX + srcY * this.tilesetWidth,
                            this.tilesetWidth, xCounter * 20
                            - cam_x + offsetX, yCounter * 20
                            - cam_y + offsetY, 20, 20, 0,
                            DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
                tileIndex2++;
            }
            tileIndex2 = tileStartY * this.mapWidth + tileStartX + layerSize + ((row + 1) * this.mapWidth);
        }

        // Objects come after both layers, so they are painted over upper-layer tiles, and the
        // overlays below are painted over the objects.
        this.drawObjects(g, cam_x, cam_y, backbuffWidth, backbuffHeight);


        // The box is a 53-pixel band ending 20 pixels above the bottom, with border strips tiled
        // every 15 pixels above and below it. It needs both the portrait sheet and a text, so
        // nothing shows after unloadImages.
        if (this.showingNotification && portraitsImage != null && notificationText != null) {
            // notification box
            g.setColor(239, 226, 173);
            g.fillRect(0, backbuffHeight - 35 - 38,
                    backbuffWidth, 53);

            for (int i = 0; i < backbuffWidth; i += 15) {
                g.drawImage(borderImage, i,
                        backbuffHeight - 35 - 42, Graphics.TOP | Graphics.LEFT);
                g.drawImage(borderImage, i,
                        backbuffHeight - 20, Graphics.TOP | Graphics.LEFT);
            }

            // The clip is one 27 by 35 portrait cell; the sheet is shifted left by portrait * 27,
            // so portrait 1 is drawn with the sheet at x -27, bottom-aligned 20 pixels above the
            // screen bottom.
            g.setClip(0, backbuffHeight - 55, 27, 35);
            if (notificationPortrait != -2) {
                g.drawImage(portraitsImage, 0
                        - notificationPortrait * 27, backbuffHeight
                        - 20, Graphics.BOTTOM | Graphics.LEFT);
            }
            g.setClip(0, 0, backbuffWidth, backbuffHeight);
            g.setColor(0, 0, 0);
            if (notificationPortrait != -2) {
                // With a portrait the text starts at x 30, right of the 27-pixel portrait and a
                // 3-pixel gap; without one it starts at x 5.
                game.drawWrappedText(g, notificationText,
                        27 + 3, backbuffHeight
                        - 35 + borderHeight - 41,
                        backbuffWidth - 27 - 3, 57 - 4, backbuffWidth, backbuffHeight);
            } else {
                game.drawWrappedText(g, notificationText, 5,
                        backbuffHeight
                        - 35 + borderHeight - 41, backbuffWidth
                        - 5, 57 - 4, backbuffWidth, backbuffHeight);
            }
        }

        if (this.itemName != null) {
            // A counter with 2 of 5 found shows the item name followed by [2/5] in a box sized to
            // the text.
            hudText = this.itemName + " ["
                    + this.itemCount + "/"
                    + this.itemGoal + "]";

            g.setColor(239, 226, 173);
            g.fillRect(0, 0,
                    game.font.stringWidth(hudText) + 2, game.lineHeight + 1);
            g.setColor(153, 102, 51);
            g.drawRect(0, 0,
                    game.font.stringWidth(hudText) + 2, game.lineHeight + 1);
            g.setColor(0, 0, 0);
            g.drawString(hudText, 2,
                    2, Graphics.LEFT | Graphics.TOP);
            this.itemShown = true;
        }

        // The hint bar is an 18-pixel strip at the top, shown only while no notification is open
        // and the dialog lines are loaded.
        if (this.hintIndex != -1 && !this.showingNotification && dialogLines != null) {
            g.setColor(239, 226, 173);
            g.fillRect(0, 0,
                    backbuffWidth, 18);
            for (int i = 0; i < backbuffWidth; i += 15) {
                g.drawImage(borderImage, i, 0, Graphics.TOP | Graphics.LEFT);
            }

            g.setColor(0, 0, 0);
            g.drawString(dialogLines[this.hintIndex],
                    backbuffWidth / 2, 8,
                    Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Runs once per tick for every object. It marks the non-hero objects close to the player,
     * moves objects in states 2 to 5 by stepSize when canMove allows, switches them to the stop
     * state once they reach their target, and advances animation frames.
     */
    public void updateObjects() {
        // "focused" marks an object close enough to the player for
        // drawing the little yellow focus frame + the hint text
        boolean nearObject = false;
        // The player's half width and half height are used to compare its centre with the centre
        // of the object's 20-pixel cell.
        int pXHalf = player.width >> 1;
        int pYHalf = player.height >> 1;
        int halfChar = 10;

        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                continue;
            }

            if (objects[i] != player) {
                objects[i].focused = false;
                // check objects near the player
                if (Math.abs(player.posX + pXHalf
                        - (objects[i].posX + halfChar)) <= 25) {
                    if (Math.abs(player.posY - pYHalf
                            - (objects[i].posY + halfChar)) <= 25) {
                        // Heroes and hidden objects (state 10) are never focused, so they never
                        // show a hint.
                        if (!objects[i].name.equals("Violet")
                                && !objects[i].name.equals("Klaus")
                                && !objects[i].name.equals("Sunny")
                                && objects[i].moveState != 10) {
                            objects[i].focused = true;
                            // The hint line is offset by 3 because dialogLines 0 to 2 hold the hero
                            // names: hint line 0 shows the first line of the .obj file.
                            hintIndex = objects[i].hintLine;
                            hintIndex += 3;
                            nearObject = true;
                        }
                    } else {
                        objects[i].focused = false;
                    }
                } else {
                    objects[i].focused = false;
                }
            }

            // This check runs inside the loop. As soon as one object has set nearObject, later
            // objects cannot clear hintIndex.
            if (nearObject == false) {
                hintIndex = -1;
            }
            // update frame-counted movement
            switch (objects[i].moveState) {
                case 2: // N
                    if (this.canMove(objects[i])) {
                        objects[i].posY -= objects[i].stepSize;
                    }
                    break;
                case 3: // E
                    if (this.canMove(objects[i])) {
                        objects[i].posX += objects[i].stepSize;
                    }
                    break;
                case 4: // S
                    if (this.canMove(objects[i])) {
                        objects[i].posY += objects[i].stepSize;
                    }
                    break;
                case 5: // W
                    if (this.canMove(objects[i])) {
                        objects[i].posX -= objects[i].stepSize;
                    }
                    break;
                // stop animation
                case 6: // N
                    // The stop states only pick the facing sprite row and frame; position does not
                    // change.
                    objects[i].spriteRow = 0;
                    objects[i].frame = 0;
                    break;
                case 7: // E
                    objects[i].spriteRow = 3;
                    objects[i].frame = 0;
                    break;
                case 8: // S
                    objects[i].spriteRow = 0;
                    objects[i].frame = 1;
                    break;
                case 9: // W
                    objects[i].spriteRow = 4;
                    objects[i].frame = 0;
                    break;
            }
            // A target of -1 disables that axis. Positions must equal the target exactly, so the
            // distance to it must be a multiple of stepSize for the object to stop.
            if (objects[i].moveState <= 5 && objects[i].moveState >= 2) {
                if (objects[i].targetX != -1 && objects[i].posX == objects[i].targetX) {
                    // Only state 5 maps to the west stop; states 2, 3 and 4 all become 7. The y
                    // check below runs afterwards on the new state.
                    if (objects[i].moveState == 5) {
                        objects[i].moveState = 9; // reached left/West limit
                    } else {
                        objects[i].moveState = 7; // reached right/East limit
                    }
                }

                if (objects[i].targetY != -1 && objects[i].posY == objects[i].targetY) {
                    if (objects[i].moveState == 2) {
                        objects[i].moveState = 6; // reached top/North limit
                    } else {
                        objects[i].moveState = 8; // reached bottom/South limit
                    }
                }
            }
            if (objects[i].animating) {
                // frameCount is the number of frames. The animation loops only when loops is set;
                // otherwise it stops on the last frame.
                if (objects[i].frame + 1 < objects[i].frameCount) {
                    // pick next frame
                    objects[i].frame++;
                } else if (objects[i].loops) {
                    // reset to first frame
                    objects[i].frame = 0;
                }

            }
        }
    }

    /**
     * Draws in two passes, focus brackets first and sprites second, so sprites cover the brackets.
     * Both passes skip hidden objects and objects outside the view with a margin of 20 pixels.
     */
    private void drawObjects(Graphics g, int xpos, int ypos,
            int backbuffWidth, int backbuffHeight) {
        // draw yellow borders around objects
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                continue;
            }

            if (objects[i].moveState == 10
                    || objects[i].posX <= xpos - 20
                    || objects[i].posX >= xpos + backbuffWidth
                    || objects[i].posY <= ypos - 20
                    || objects[i].posY >= ypos + backbuffHeight + 20) {
                continue;
            }

            if (objects[i].focused && objects[i] != player) {
                short x = objects[i].posX;
                short y = objects[i].posY;
                g.setColor(255, 255, 25);

                // The frame brackets the object's 20-pixel cell exactly, with corner lines 6
                // pixels long.
                int left = x - xpos;
                int right = left + 20;
                int top = y - ypos;
                int bottom = top + 20;

                // upper corners
                g.drawLine(left, top,
                        left + 6, top);
                g.drawLine(right - 6, top,
                        right, top);
                g.drawLine(left, top,
                        left, top + 6);
                g.drawLine(right, top,
                        right, top + 6);
                // lower corners
                g.drawLine(left, bottom - 6,
                        left, bottom);
                g.drawLine(right, bottom - 6,
                        right, bottom);
                g.drawLine(left, bottom,
                        left + 6, bottom);
                g.drawLine(right - 6, bottom,
                        right, bottom);
            }
        }

        // draw object sprites
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] == null) {
                continue;
            }

            int drawX = objects[i].posX;
            int drawY = objects[i].posY;

            // skip hidden or off-screen objects
            if (objects[i].moveState == 10
                    || objects[i].posX <= xpos - 20
                    || objects[i].posX >= xpos + backbuffWidth
                    || objects[i].posY <= ypos - 20
                    || objects[i].posY >= ypos + backbuffHeight + 20) {
                continue;
            }

            // Heroes are drawn raised by their height minus 3; Klaus with height 17 is drawn 14
            // pixels higher.
            if (objects[i].name.equals("Violet")
                    || objects[i].name.equals("Klaus")
                    || objects[i].name.equals("Sunny")) {
                drawY -= objects[i].height - 3;
            } else {
                drawX += 5; // adjust odd tile width (non-heroes) 
            } // draws heroes higher up / center
            if (objects[i].spriteColumn != -1) {
                // object is a sprite anim
                g.setClip(drawX - xpos, drawY - ypos,
                        objects[i].width, objects[i].height);
                // widthPerSprite, heightPerSprite
                if (objects[i].name.equals("Sunny")) {
                    g.drawImage(sunnyImage, /*dest_x*/
                            drawX - objects[i].spriteColumn * 11 - objects[i].frame * 11 - xpos, /*dest_y*/
                            drawY - objects[i].spriteRow * objects[i].height - ypos, Graphics.TOP | Graphics.LEFT);
                } else if (objects[i].name.equals("Klaus")) {
                    g.drawImage(klausImage,
                            drawX - objects[i].spriteColumn * 11 - objects[i].frame * 11 - xpos,
                            drawY - objects[i].spriteRow * objects[i].height - ypos, Graphics.TOP | Graphics.LEFT);
                } else if (objects[i].name.equals("Violet")) {
                    g.drawImage(violetImage,
                            drawX - objects[i].spriteColumn * 11 - objects[i].frame * 11 - xpos,
                            drawY - objects[i].spriteRow * objects[i].height - ypos, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(enemyImage,
                            drawX - objects[i].spriteColumn * 11 - objects[i].frame * 11 - xpos,
                            drawY - objects[i].spriteRow * objects[i].height - ypos, Graphics.TOP | Graphics.LEFT);
                }
                // Restores the full clip so later drawing is not cut to the sprite frame.
                g.setClip(0, 0, backbuffWidth, backbuffHeight);
            }
            // Only the current player gets the pointer image.
            if (objects[i] == player
                    || objects[i].moveState == 1) {
                if (objects[i] == player) {
                    g.drawImage(pointerImage, drawX - xpos, drawY - 10 - ypos,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * searches through actors until a matching name is found and performs
     * the associated trigger actions assigned to this actor
     * @param trigger name of the relevant trigger
     */
    public void fireTrigger(String trigger) {
        String targetName = "";

        // Every record with the given name is visited in slot order, so duplicate names all run,
        // unless a countdown or a hero check returns early.
        for (int i = 0; i < triggers.length; i++) {
            if (triggers[i] == null || !trigger.equals(triggers[i].name)) {
                continue;
            }

            // The trigger waits until it has fired delay times. A level-change trigger starts the
            // exit wipe on its first countdown step.
            if (triggers[i].countdown > 0) {
                // count down
                triggers[i].countdown--;

                if (triggers[i].type == 3 && !game.wiping) {
                    game.wiping = true;
                    game.wipeStep = 6;
                    game.wipeOpening = false;
                    // stop player from further walking
                    cancelPlayerMovement();
                }
                return; // don't do anything yet
            }
            // noteLine is a line number in the chapter's .not file, and noteHeroes is a bit mask of
            // heroes (1 Violet, 2 Klaus, 4 Sunny) who see that line.
            if (triggers[i].noteLine != 0
                    && triggers[i].noteHeroes != 0
                    && ((player.name.equals("Violet")
                    && (triggers[i].noteHeroes & 1) == 1)
                    || (player.name.equals("Klaus")
                    && (triggers[i].noteHeroes & 2) == 2)
                    || (player.name.equals("Sunny")
                    && (triggers[i].noteHeroes & 4) == 4))) {
                
                // -2 shows the note without a portrait. A note starting with '*' loses the star
                // and shows the current hero's portrait instead, so "*text" is shown as "text".
                notificationPortrait = -2;
                notificationText = loadLocalizedString("/text/"
                        + game.chapter + ".not",
                        triggers[i].noteLine);
                if (notificationText.startsWith("*")) {
                    notificationText = notificationText.substring(1);
                    if (player.name.equals("Violet")) {
                        notificationPortrait = 0;
                    }
                    if (player.name.equals("Klaus")) {
                        notificationPortrait = 1;
                    }
                    if (player.name.equals("Sunny")) {
                        notificationPortrait = 2;
                        notificationText = game.makeRandomName(notificationText);
                    }
                }
                this.showingNotification = true;
            }
            // allowedHeroes 0 lets every hero use the trigger. Any other value is the same hero bit
            // mask as noteHeroes.
            if (triggers[i].allowedHeroes == 0
                    || (player.name.equals("Sunny")
                    && (triggers[i].allowedHeroes & 4) == 4)
                    || (player.name.equals("Klaus")
                    && (triggers[i].allowedHeroes & 2) == 2)
                    || (player.name.equals("Violet")
                    && (triggers[i].allowedHeroes & 1) == 1)) {

                // The playsSound and vibrates flags were set while loading, from the chapter's
                // sound and vibration name lists.
                if (triggers[i].playsSound && !game.soundMuted) {
                    // Plays only when the trigger was in the chapter's sound list and sound is not
                    // muted.
                    game.click.play(1);
                }

                if (triggers[i].vibrates && !game.vibrationMuted) {
                    try {
                        // Vibrates at full strength (100) for 2000 ms; any exception is ignored so
                        // devices without vibration continue.
                        DeviceControl.startVibra(100, 2000);
                    } catch (Exception e) {
                    }
                }

                switch (triggers[i].type) {
                    case 0: // show notification
                        // The .wrd line replaces any .not note loaded above for the same trigger.
                        notificationText = loadLocalizedString("/text/"
                                + game.chapter + ".wrd",
                                triggers[i].textLine);
                        // A portrait of -1 picks the portrait of the current hero. Portrait 2 also
                        // passes the text through makeRandomName.
                        if (triggers[i].portrait != -1) {
                            notificationPortrait = triggers[i].portrait;
                            if (notificationPortrait == 2) {
                                notificationText = game.makeRandomName(notificationText);
                            }
                        } else {
                            if (player.name.equals("Violet")) {
                                notificationPortrait = 0;
                            }
                            if (player.name.equals("Klaus")) {
                                notificationPortrait = 1;
                            }
                            if (player.name.equals("Sunny")) {
                                notificationPortrait = 2;
                                notificationText = game.makeRandomName(notificationText);
                            }
                        }
                        this.showingNotification = true;
                        this.hasLinkedTrigger = false;
                        
                        // check whether the follow-up trigger is another notification
                        if (triggers[i].followUp != null
                                && !triggers[i].followUp.equals("")) {
                            for (int j = 0; j < triggers.length; j++) {
                                if (triggers[j] != null
                                        && triggers[j].name.equals(triggers[i].followUp)
                                        && triggers[j].type == 0) {
                                    hasLinkedTrigger = true;
                                }
                            }
                        }
                        break;
                    case 1: // move object to x,y
                        // "player" = current player object
                        if (triggers[i].target.equals("player")) {
                            // use actual name string for positioning later
                            targetName = player.name;
                        } else {
                            targetName = triggers[i].target;
                        }
                        // moveMode 0 moves the object straight to tile (tileX, tileY). With the
                        // player, the camera goes with it, two tiles short on each axis. Any other
                        // moveMode value places the object there and sets it walking towards
                        // targetX/targetY.
                        if (triggers[i].moveMode == 0) {
                            // teleport
                            for (int j = 0; j < objects.length; j++) {
                                if (objects[j] != null) {
                                    if (objects[j].name.equals(targetName)) {
                                        objects[j].posX =
                                                triggers[i].tileX;
                                        objects[j].posX *= 20;
                                        objects[j].posY =
                                                triggers[i].tileY;
                                        objects[j].posY *= 20;
                                        if (triggers[i].target.equals("player")) {
                                            // The camera is placed two tiles up and left of the
                                            // target; tile (10, 7) gives offsets 160 and 100.
                                            game.offsetX =
                                                    (triggers[i].tileX - 2) * 20;
                                            game.offsetY =
                                                    (triggers[i].tileY - 2) * 20;
                                        }
                                    } // match found
                                } // not null
                            } // loop through all objects
                        } else {
                            // orient and activate
                            for (int j = 0; j < objects.length; j++) {
                                if (objects[j] != null) {
                                    if (objects[j].name.equals(targetName)) {
                                        objects[j].posX =
                                                triggers[i].tileX;
                                        objects[j].posX *= 20;
                                        objects[j].posY =
                                                triggers[i].tileY;
                                        objects[j].posY *= 20;
                                        // Direction comes from the object's stored target compared
                                        // with the new position. The y test runs last, so when
                                        // both axes differ the vertical state wins: targetX 200
                                        // with posX 100 gives 3, and then targetY 40 with posY 100
                                        // gives 2.
                                        if (objects[j].targetX <
                                                objects[j].posX) {
                                            // Sprite rows 4, 3, 1 and 2 are used for west, east,
                                            // north and south walking unless the object keeps a
                                            // fixed sprite.
                                            objects[j].moveState = 5;
                                            if (!objects[j].fixedSprite) {
                                                objects[j].animating = true;
                                                objects[j].spriteRow = 4;
                                            }
                                        } else if (objects[j].targetX >
                                                objects[j].posX) {
                                            objects[j].moveState = 3;
                                            if (!objects[j].fixedSprite) {
                                                objects[j].animating = true;
                                                objects[j].spriteRow = 3;
                                            }
                                        }
                                        if (objects[j].targetY <
                                                objects[j].posY) {
                                            objects[j].moveState = 2;
                                            if (!objects[j].fixedSprite) {
                                                objects[j].animating = true;
                                                objects[j].spriteRow = 1;
                                            }
                                        } else if (objects[j].targetY >
                                                objects[j].posY) {
                                            objects[j].moveState = 4;
                                            if (!objects[j].fixedSprite) {
                                                objects[j].animating = true;
                                                objects[j].spriteRow = 2;
                                            }
                                        }
                                    } // match found
                                } // not null
                            } // loop through all objects
                        }
                        break;
                    case 2: // toggle a trigger or set an object's movement
                        // With targetsTrigger set, it sets the visibility of the named trigger:
                        // value 0 hides it, any other value shows it. Otherwise value is written as
                        // the named object's moveState.
                        if (triggers[i].targetsTrigger) {
                            // Only the first trigger with the target name is changed.
                            for (int j = 0; j < triggers.length; j++) {
                                if (triggers[j] != null) {
                                    if (triggers[j].name.equals(triggers[i].target)) {
                                        if (triggers[i].value == 0) {
                                            triggers[j].visible = false;
                                        } else {
                                            triggers[j].visible = true;
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int j = 0; j < objects.length; j++) {
                                if (objects[j] != null) {
                                    if (objects[j].name.equals(triggers[i].target)) {
                                        objects[j].moveState = triggers[i].value;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 3:
                        // set next level
                        if (game.chapter >= game.lastLevel) {
                            // saveProgress is called while game.chapter still holds the finished
                            // chapter, before the next chapter is written.
                            game.saveProgress();
                        }
                        game.chapter = triggers[i].nextChapter;
                        this.levelChangeRequested = true;
                        break;
                    case 4:
                        // set player character
                        switch (triggers[i].heroIndex) {
                            case 0:
                                targetName = "Violet";
                                break;
                            case 1:
                                targetName = "Klaus";
                                break;
                            case 2:
                                targetName = "Sunny";
                                break;
                        }
                        for (int j = 0; j < objects.length; j++) {
                            if (objects[j] != null) {
                                if (objects[j].name.equals(targetName)) {
                                    player = objects[j];
                                    break;
                                }
                            }
                        }
                        break;
                    case 5:
                        // Places the camera at tile (tileX, tileY) and starts drawing the level.
                        game.offsetX = triggers[i].tileX * 20;
                        game.offsetY = triggers[i].tileY * 20;
                        this.levelStarted = true;
                        break;
                    case 6:
                        // Sets the tile at (tileX, tileY) on layer tileLayer (0 lower, 1 upper).
                        // Only ids 12 and -1 clear the collision mask, and no other mask bits are
                        // rebuilt.
                        byte val = triggers[i].value;
                        // For tileX 5, tileY 2, layer 1 on a 30 by 20 map the index is 2 * 30 + 5
                        // + 600 = 665, while the mask index below is 65.
                        tileIds[triggers[i].tileY * mapWidth
                                + triggers[i].tileX
                                + triggers[i].tileLayer * (mapWidth * mapHeight)] = val;

                        // fix collision detection array
                        if (val == 12 || val == -1) {
                            collisionMask[triggers[i].tileY * mapWidth
                                    + triggers[i].tileX] = 0;
                        }

                        // tile 12 gets the east shape
                        if (tileIds[triggers[i].tileY * mapWidth
                                + triggers[i].tileX
                                + triggers[i].tileLayer * (mapWidth * mapHeight)] == 12) {
                            tileShapes[triggers[i].tileY * mapWidth
                                    + triggers[i].tileX
                                    + triggers[i].tileLayer * (mapWidth * mapHeight)] = 7;
                        }
                        break;
                    case 7: // swap follow-up trigger name
                        // With targetsTrigger set, newFollowUp becomes the named trigger's
                        // follow-up name. Otherwise it becomes the named object's touch trigger,
                        // which is fired when something walks into that object.
                        if (triggers[i].targetsTrigger) {
                            for (int j = 0; j < triggers.length; j++) {
                                if (triggers[j] != null) {
                                    if (triggers[j].name.equals(triggers[i].target)) {
                                        triggers[j].target = triggers[i].newFollowUp;
                                        break;
                                    }
                                }
                            }
                        } else {
                            for (int j = 0; j < objects.length; j++) {
                                if (objects[j] != null) {
                                    if (objects[j].name.equals(triggers[i].target)) {
                                        objects[j].touchTrigger = triggers[i].newFollowUp;
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    case 8: // item counter
                        // The target holds an index into the item names, stored as a decimal
                        // string.
                        itemName = game.midlet.itemNames[Byte.parseByte(triggers[i].target)];
                        this.itemGoal = triggers[i].value;
                        this.itemGroup = triggers[i].itemGroup;
                        this.itemCount = 0;
                        this.itemShown = false;
                        break;
                }

                // Each counting trigger in the current item group adds one to the count. When the
                // count reaches itemGoal, every non-counting trigger of that group other than
                // the counter itself is queued, and the counter is cleared.
                if (triggers[i].countsItem && this.itemGroup == triggers[i].itemGroup) {
                    this.itemCount++;
                    this.itemShown = false;
                    // With a goal of 3, the third counting trigger of the group queues the
                    // rewards; a goal of 0 never completes.
                    if (this.itemCount == this.itemGoal
                            && this.itemGoal != 0) {
                        // all collected
                        for (int j = 0; j < triggers.length; j++) {
                            if (triggers[j] != null) {
                                if (triggers[j].itemGroup != 0
                                        && triggers[j].itemGroup == this.itemGroup
                                        && !triggers[j].countsItem
                                        && triggers[j].type != 8) {
                                    activeNames.addElement(triggers[j].name);
                                }
                            }
                        }
                        this.itemCount = 0;
                        this.itemGoal = 0;
                        this.itemName = null;
                        System.gc();
                    }
                }

                if (triggers[i].visible) {
                    // Every trigger that runs becomes invisible.
                    triggers[i].visible = false;
                }

                // Restarting the countdown makes a delayed trigger wait delay further calls before
                // it acts again.
                triggers[i].countdown = triggers[i].delay; // reset

                // update list
                activeNames.removeElement(triggers[i].name);
                if (triggers[i].followUp != null) {
                    if (!triggers[i].followUp.equals("")) {
                        activeNames.addElement(
                                triggers[i].followUp);
                    }
                }

            } else {
                // current character may not use this trigger
                triggers[i].countdown =
                        triggers[i].delay;
                activeNames.removeElement(
                        triggers[i].name);
                return;
            }
        } // through all triggers
    }

    /*
     * checks whether an object can take its next step: other objects
     * block it, otherwise the collision mask of the target tile decides
     */
    public boolean canMove(CharacterData object) {
        boolean canStep = true;

        // A missing object, object table or map makes every step fail.
        if (object == null || objects == null || tileIds == null || tileShapes == null) {
            System.out.println("CAUTION: IMPORTANT STUFF IN COLDET == NULL)");
            return false;
        }

        // check the other objects
        for (int i = 0; i < objects.length; i++) {
            // Any visible object in the way blocks the step; the player's walk is cancelled even
            // when the blocked mover is another object, and the obstacle's touch trigger is queued
            // once.
            if (object != objects[i] && objects[i] != null) {
                if (objects[i].moveState != 10
                        && this.overlapsObject(object, objects[i])) {
                    // cannot walk ontop of another object!
                    this.cancelPlayerMovement();

                    if (objects[i].touchTrigger != null) {
                        if (!objects[i].touchTrigger.equals("") && !activeNames.contains(objects[i].touchTrigger)) {
                            activeNames.addElement(objects[i].touchTrigger);
                        }
                    }
                    return false;
                }
            }
        }


        // check the level collision

        // get the tile position/coodinate / X,Y wise
        int xCoord = object.posX + 5;
        int yCoord = object.posY;

        // position after the next step in the moving direction
        if (object.moveState == 2) { // moving north
            yCoord -= object.stepSize;
        } else if (object.moveState == 5) { // moving west
            xCoord -= object.stepSize;
        } else if (object.moveState == 4) { // moving south
            yCoord += object.stepSize;
        } else if (object.moveState == 3) { // moving east
            xCoord += object.stepSize;
        }

        int tx = xCoord / 20; // 20 = tileWidth
        int ty = yCoord / 20; // 20 = tileHeight
        int dx = xCoord % 20; // 20 = tileWidth
        int dy = yCoord % 20; // 20 = tileHeight

        // A point outside the map counts as opened. A negative x inside a row is not caught here
        // and wraps into the row before.
        if (tx + ty * mapWidth >= collisionMask.length
                || tx + ty * mapWidth < 0) {
            return false;
        }

        int maskValue = collisionMask[tx + ty * mapWidth];
        final int twUnit = 10;
        final int thUnit = 10;

        // A free cell always allows the step.
        if (maskValue == 0) {
            return true;
        }

        // A fully blocked cell refuses the step before any half-block bit is checked.
        if (maskValue == 127 && canStep) {
            canStep = false;
        }


        // Each set bit can only narrow the allowed area. With the N bit, dy 12 passes and dy 10 is
        // blocked, so only the lower half of the cell is walkable.
        if ((maskValue & 1) != 0 && canStep) {// N | NW | NE
            canStep = (dy > thUnit);
        }

        // A corner bit blocks just one quarter: with NW set the step fails only when both dx and
        // dy are 10 or less.
        if ((maskValue & 2) != 0 && canStep) {// NW
            canStep = (dy > thUnit || dx > twUnit);
        }

        if ((maskValue & 4) != 0 && canStep) {// W
            canStep = (dx > twUnit);
        }

        if ((maskValue & 8) != 0 && canStep) {// SW
            canStep = (dy < thUnit || dx > twUnit);
        }

        if ((maskValue & 16) != 0 && canStep) {// S | SW | SE
            canStep = (dy < thUnit);
        }

        if ((maskValue & 32) != 0 && canStep) {// SE
            canStep = (dy < thUnit || dx < twUnit);
        }

        if ((maskValue & 64) != 0 && canStep) {// E
            canStep = (dx < twUnit);
        }

        // maskValue is the sign-extended byte, so & -128 is non-zero exactly when the NE bit made
        // the byte negative.
        if ((maskValue & -128) != 0 && canStep) {// NE
            canStep = (dy > thUnit || dx < twUnit);
        }

        return canStep;
    }

    /**
     * Tests mover one step ahead against obstacle's 20-pixel cell. Only the left and right edges
     * of mover (x and x + width) are tested against x, and only its top y against y. Hero
     * objects never block.
     */
    public boolean overlapsObject(CharacterData mover, CharacterData obstacle) {
        if (obstacle.name.equals("Sunny")
                || obstacle.name.equals("Klaus")
                || obstacle.name.equals("Violet")) {
            // ignore collision with adventure heroes
            return false;
        }

        int pX = mover.posX;
        int pY = mover.posY;

        // Stop states 6 to 9 are probed one step ahead in their facing too, so a standing object
        // touching an obstacle still overlaps it.
        switch (mover.moveState) {
            case 2:
            case 6: // N
                pY -= mover.stepSize;
                break;
            case 3:
            case 7: // E
                pX += mover.stepSize;
                break;
            case 4:
            case 8: // S
                pY += mover.stepSize;
                break;
            case 5:
            case 9: // W
                pX -= mover.stepSize;
                break;
        }

        // For a mover at (100, 40), width 11, moving east with stepSize 2: pX is 102 and pXMax
        // 113; against an obstacle at (110, 40), 113 lies in 110 to 130 and 40 lies in 40 to 60,
        // so it overlaps.
        int pXMax = pX + mover.width;
        int targetPosX = obstacle.posX;
        int targetPosY = obstacle.posY;
        if ((pX >= targetPosX && pX <= targetPosX + 20
                || pXMax >= targetPosX && pXMax <= targetPosX + 20)
                && pY >= targetPosY && pY <= targetPosY + 20) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Same one-step-ahead test as overlapsObject, against the trigger's 20-pixel cell, but without
     * skipping heroes; the trigger's own width is not used.
     */
    public boolean overlapsTrigger(CharacterData mover, ActorRecord trigger) {
        int pX = mover.posX;
        int pY = mover.posY;

        switch (mover.moveState) {
            case 2:
            case 6: // N
                pY -= mover.stepSize;
                break;
            case 3:
            case 7: // E
                pX += mover.stepSize;
                break;
            case 4:
            case 8: // S
                pY += mover.stepSize;
                break;
            case 5:
            case 9: // W
                pX -= mover.stepSize;
                break;
        }

        int pXMax = pX + mover.width;
        int targetPosX = trigger.posX;
        int targetPosY = trigger.posY;
        if ((pX >= targetPosX && pX <= targetPosX + 20
                || pXMax >= targetPosX && pXMax <= targetPosX + 20)
                && pY >= targetPosY && pY <= targetPosY + 20) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fills dialogLines from /text/<levelId>.obj. Entries 0 to 2 are the hero names, and each
     * line of the file follows from index 3.
     */
    private void loadDialogs(byte levelId) {
        String fileName = "/text/" + levelId + ".obj";
        String dialogStr = "";

        try {

            InputStream is = fileName.getClass().getResourceAsStream(fileName);
            if (is == null) {
                throw new Exception("InputStream is null!");
            }
            // The same length-prefix trick as loadLocalizedString with a 2048-byte buffer: 2048 is
            // 0x0800, so the prefix bytes are 8 and 0.
            byte[] rawBuffer = new byte[2 * 1024];
            is.read(rawBuffer, 0, rawBuffer.length);
            byte[] msgBuf = new byte[rawBuffer.length + 2];
            msgBuf[0] = (byte) (rawBuffer.length >>> 8);
            msgBuf[1] = (byte) (rawBuffer.length);
            System.arraycopy(rawBuffer, 0, msgBuf, 2, rawBuffer.length);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(msgBuf);
            DataInputStream dis = new DataInputStream(byteStream);
            dialogStr = dis.readUTF();
            dialogStr = dialogStr.substring(1);
            byteStream.close();
            dis.close();
            byteStream = null;
            dis = null;
            is.close();
            is = null;
            rawBuffer = null;
            msgBuf = null;
            System.gc();

            int counter = 0;
            int substringFrom = 0;
            // count line amount       
            for (int i = 0; i < dialogStr.length(); i++) {
                if (dialogStr.charAt(i) == '\n') {
                    counter++;
                }
            }
            dialogLines = new String[counter + 3];
            dialogLines[0] = "Violet";
            dialogLines[1] = "Klaus";
            dialogLines[2] = "Sunny";
            for (int i = 3; i < dialogLines.length; i++) {
                // Each entry runs to the next newline, and substringFrom then moves past that
                // newline to the next line's start.
                dialogLines[i] = dialogStr.substring(substringFrom,
                        dialogStr.indexOf('\n', substringFrom));

                substringFrom += dialogLines[i].length() + 1;

                int j = dialogLines[i].indexOf(13);

                if (j >= 0) {
                    StringBuffer dialogEndStripper =
                            new StringBuffer(dialogLines[i]);
                    // cut off the carriage return
                    dialogEndStripper.delete(j, dialogStr.length());
                    dialogLines[i] = dialogEndStripper.toString();
                }
            }
        } catch (Exception ex) {
            System.out.println(
                    "problem during object file parsing: " + ex.getMessage());
        }
        dialogStr = null;
        System.gc();
    }

    /**
     * Turns the walking states 2 to 5 into the stop states 6 to 9 in the same direction and stops
     * the animation; other states stay as they are.
     */
    public void cancelPlayerMovement() {
        if (player != null) {
            // stop walking
            player.animating = false;
            switch (player.moveState) {
                case 2: // N
                    player.moveState = 6; // cease animation
                    break;
                case 3: // E
                    player.moveState = 7;
                    break;
                case 4: // S
                    player.moveState = 8;
                    break;
                case 5: // W
                    player.moveState = 9;
                    break;
            }
        }
    }

    /**
     * Drops the level's images and tables before the chapter screen is shown.
     */
    public void exitLevel() {
        this.unloadImages();
        game.showChapter(true, true, true);
    }

    /**
     * Shifts a freshly read object by half a tile in the direction of the upper-layer shape at its
     * cell. An object at tile (4, 3) on an upper shape 4 (SW) moves from (80, 60) to (70, 70);
     * shape 0 leaves it in place.
     */
    private void slideObject(CharacterData object) {
        short offsetX = 0, offsetY = 0;
        int tileWidth = 20;
        int halfTile = tileWidth / 2;
        // Only the upper end is checked; an index past the array leaves the position unchanged.
        if (object.posY / 20 * this.mapWidth
                + object.posX / 20 + this.mapWidth * this.mapHeight >= this.tileShapes.length) {
            return;
        }
        switch (tileShapes[object.posY / tileWidth * mapWidth
                + object.posX / 20 + this.mapWidth * this.mapHeight]) {
            case 1: // N
                offsetY -= halfTile;
                break;
            case 2: // NW
                offsetY -= halfTile;
                offsetX -= halfTile;
                break;
            case 3: // W
                offsetX -= halfTile;
                break;
            case 4: // SW
                offsetY += halfTile;
                offsetX -= halfTile;
                break;
            case 5: // S
                offsetY += halfTile;
                break;
            case 6: // SE
                offsetY += halfTile;
                offsetX += halfTile;
                break;
            case 7: // E
                offsetX += halfTile;
                break;
            case 8: // NE
                offsetY -= halfTile;
                offsetX += halfTile;
                break;
        } // switch N to NE

        object.posX += offsetX; // apply slide adjustments
        object.posY += offsetY;
    }

    /**
     * Same half-tile shift as slideObject, applied to named triggers so their overlap cell follows
     * the upper layer's shape.
     */
    private void slideTrigger(ActorRecord trigger) {
        short offsetX = 0, offsetY = 0;
        int tileWidth = 20;
        int halfTile = tileWidth / 2;
        if (trigger.posY / 20 * this.mapWidth
                + trigger.posX / 20 + this.mapWidth * this.mapHeight >= this.tileShapes.length) {
            return;
        }
        switch (tileShapes[trigger.posY / tileWidth * mapWidth
                + trigger.posX / 20 + this.mapWidth * this.mapHeight]) {
            case 1: // N
                offsetY -= halfTile;
                break;
            case 2: // NW
                offsetY -= halfTile;
                offsetX -= halfTile;
                break;
            case 3: // W
                offsetX -= halfTile;
                break;
            case 4: // SW
                offsetY += halfTile;
                offsetX -= halfTile;
                break;
            case 5: // S
                offsetY += halfTile;
                break;
            case 6: // SE
                offsetY += halfTile;
                offsetX += halfTile;
                break;
            case 7: // E
                offsetX += halfTile;
                break;
            case 8: // NE
                offsetY -= halfTile;
                offsetX += halfTile;
                break;
        } // switch N to NE

        trigger.posX += offsetX; // apply slide adjustments
        trigger.posY += offsetY;
    }
}
