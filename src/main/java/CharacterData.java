/**
 * Data for one map character: position, layer, drawing priority, touch trigger, sprite and
 * movement values.
 */
public class CharacterData {

    public String touchTrigger;

    public boolean focused;

    public byte layer;

    public byte priority;

    public short posY;

    public byte frame;

    public byte category;

    public byte spriteColumn;

    public byte width;

    public byte spriteIndex;

    public boolean active;

    /**
     * Compared with "Violet", "Klaus" and "Sunny" when the player switches hero, so these exact
     * spellings decide who comes next.
     */
    public String name;

    /**
     * The camera is centred on this and posY after a hero switch: offset = posX minus half the
     * canvas width.
     */
    public short posX;

    /**
     * Set true, together with moveState and spriteRow, when a direction key is pressed on the map.
     */
    public boolean animating;

    public byte spriteRow;

    public boolean solid;

    public byte stepSize;

    public short targetX;

    public short targetY;

    public byte height;

    /**
     * Walking code written by GameCanvas.keyPressed, 2 to 5 depending on the direction key; it
     * starts at 0.
     */
    public byte moveState;

    public byte frameCount;

    public byte hintLine;

    public boolean loops;

    public boolean fixedSprite;

    /**
     * Copies all thirteen arguments; focused, spriteIndex, active, moveState, frameCount,
     * hintLine, loops and fixedSprite keep Java defaults.
     */
    public CharacterData(String name, short posX, short posY, byte layer,
            boolean animating, byte priority, boolean solid, byte category,
            byte spriteColumn, String touchTrigger, byte stepSize, byte width,
            byte height) {
        this.name = name;
        this.posX = posX;
        this.posY = posY;
        this.layer = layer;
        this.animating = animating;
        this.priority = priority;
        this.solid = solid;
        this.category = category;
        this.spriteColumn = spriteColumn;
        this.touchTrigger = touchTrigger;
        this.stepSize = stepSize;
        this.width = width;
        this.height = height;
        // frame and spriteRow start at 0, and targetX/targetY at -1 so an unset target stays
        // recognisable.
        this.frame = 0;
        this.spriteRow = 0;
        this.targetX = -1;
        this.targetY = -1;
    }

}
