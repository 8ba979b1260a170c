/**
 * Data for one map character: position, layer, drawing priority, dialog and movement values.
 */
public class CharacterData {

    public String dialogText;

    public boolean completed;

    public byte layer;

    public byte priority;

    public short posY;

    public byte state;

    public byte category;

    public byte direction;

    public byte speedLevel;

    public byte spriteIndex;

    public boolean active;

    public String name;

    public short posX;

    public boolean visible;

    public byte stage;

    public boolean solid;

    public byte size;

    public short worldX;

    public short worldY;

    public byte energy;

    public byte frameCount;

    public byte level;

    public byte rank;

    public boolean walkable;

    public boolean locked;

    public CharacterData(String name, short posX, short posY, byte layer,
            boolean visible, byte priority, boolean solid, byte category,
            byte direction, String dialogText, byte size, byte speedLevel,
            byte energy) {
        this.name = name;
        this.posX = posX;
        this.posY = posY;
        this.layer = layer;
        this.visible = visible;
        this.priority = priority;
        this.solid = solid;
        this.category = category;
        this.direction = direction;
        this.dialogText = dialogText;
        this.size = size;
        this.speedLevel = speedLevel;
        this.energy = energy;
        // state and stage start at 0, and worldX/worldY at -1 so an unset world position stays
        // recognisable.
        this.state = 0;
        this.stage = 0;
        this.worldX = -1;
        this.worldY = -1;
    }

}
