/**
 * Map trigger record; the constructor sets only name and position, so every other field starts at
 * Java's default of zero, false or null.
 */
public class ActorRecord {

    public boolean vibrates;

    public String newFollowUp;

    public byte width;

    public short posY;

    public byte countdown;

    public boolean playsSound;

    public byte portrait;

    public byte moveMode;

    public boolean dead;

    public boolean visible;

    public byte tileY;

    public short posX;

    public boolean countsItem;

    public byte noteLine;

    public boolean targetsTrigger;

    public byte itemGroup;

    public byte delay;

    public byte noteHeroes;

    public byte allowedHeroes;

    public byte textLine;

    public byte heroIndex;

    public String name;

    public byte tileLayer;

    public byte nextChapter;

    public String followUp;

    public String target;

    public byte type;

    public byte tileX;

    public byte value;

    public ActorRecord(String name, short posX, short posY) {
        this.name = name;
        this.posX = posX;
        this.posY = posY;
    }
}
