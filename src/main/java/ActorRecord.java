/**
 * Map object record; the constructor sets only name and position, so every other field starts at
 * Java's default of zero, false or null.
 */
public class ActorRecord {

    public boolean solid;

    public String imagePath;

    public byte width;

    public short posY;

    public byte offsetX;

    public boolean enabled;

    public byte tint;

    public byte flags;

    public boolean dead;

    public boolean visible;

    public byte group;

    public short posX;

    public boolean active;

    public byte height;

    public boolean flipped;

    public byte kind;

    public byte frame;

    public byte priority;

    public byte category;

    public byte slot;

    public byte count;

    public String name;

    public byte health;

    public byte speed;

    public String description;

    public String title;

    public byte level;

    public byte phase;

    public byte layer;

    public ActorRecord(String t, short x, short y) {
        this.name = t;
        this.posX = x;
        this.posY = y;
    }
}
