/*
 * Checks LevelMap's collision rules on hand-built 5x5 maps, without extending Game, so no MIDlet
 * is launched. mapWith fills the tile layers and then builds the collision mask, and walker makes
 * a CharacterData at a chosen pixel position and moveState. The tests read collisionMask bytes
 * directly, or place walkers in the map's object slots and call canMove, overlapsObject and
 * overlapsTrigger.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The map engine's collision rules, on small maps built in place of a loaded one. */
public class CollisionRulesTest {

    /**
     * W is both width and height in cells; CENTRE 12 is cell (2, 2) in row-major order, 2 * 5 + 2.
     */
    static final int W = 5, CENTRE = 12;

    /** A 5x5 map whose only upper tile is at the centre. */
    static LevelMap mapWith(int upperId, int shape) {
        LevelMap map = new LevelMap(null);
        map.mapWidth = W;
        map.mapHeight = W;
        // Two layers of W * W bytes each; the upper layer starts at index W * W, and filling every
        // byte with -1 leaves all other cells empty.
        map.tileIds = new byte[W * W * 2];
        map.tileShapes = new byte[W * W * 2];
        java.util.Arrays.fill(map.tileIds, (byte) -1);
        // Upper-layer index W * W + CENTRE, which is 37.
        map.tileIds[W * W + CENTRE] = (byte) upperId;
        map.tileShapes[W * W + CENTRE] = (byte) shape;
        // Three slots, all null here; tests put the walker in slot 0 and another object in slot 1.
        map.objects = new CharacterData[3];
        // Runs last, because the mask is computed from the ids and shapes set above.
        map.buildCollisionMask();
        return map;
    }

    static CharacterData walker(String name, int x, int y, int moveState) {
        // Every walker gets the same trailing byte arguments; only name, position and moveState
        // vary between tests.
        CharacterData c = new CharacterData(name, (short) x, (short) y, (byte) 0, false, (byte) 0,
                false, (byte) 0, (byte) 0, null, (byte) 4, (byte) 11, (byte) 20);
        c.moveState = (byte) moveState;
        return c;
    }

    @Test
    public void eachShapeMarksItsHalfAndTheNeighboursItOverlaps() {
        // shape: {cell offset, bit} pairs that must be set; every other inner cell stays clear
        int[][] expected = {
            {0, 127},
            {0, 1, -W, 16},
            {0, 2, -W - 1, 32, -W, 8, -1, -128},
            {0, 4, -1, 64},
            {0, 8, W - 1, -128, -1, 32, W, 2},
            {0, 16, W, 1},
            {0, 32, W + 1, 2, 1, 8, W, -128},
            {0, 64, 1, 4},
            {0, -128, -W + 1, 8, -W, 32, 1, 2},
        };
        for (int shape = 0; shape < expected.length; shape++) {
            byte[] want = new byte[W * W];
            for (int i = 0; i < expected[shape].length; i += 2) {
                // Cells not listed keep the array's default 0; casting -128 to byte keeps the high
                // bit, 0x80.
                want[CENTRE + expected[shape][i]] = (byte) expected[shape][i + 1];
            }
            byte[] mask = mapWith(20, shape).collisionMask;
            for (int cell = 0; cell < W * W; cell++) {
                int x = cell % W, y = cell / W;
                // Edge cells are expected to be 127 whatever the shape, so the map's border is
                // always fully blocked.
                int border = (x == 0 || y == 0 || x == W - 1 || y == W - 1) ? 127 : want[cell];
                assertEquals("shape " + shape + ", cell " + cell, border, mask[cell]);
            }
        }
        // Id 20 blocks and id 10 does not, so the blocking threshold lies between them; -1 is an
        // empty cell.
        assertEquals("ids under the threshold do not block", 0, mapWith(10, 0).collisionMask[CENTRE]);
        assertEquals(0, mapWith(-1, 0).collisionMask[CENTRE]);
    }

    /** Whether a walker standing at offset (dx, dy) inside the centre cell may stay there. */
    static boolean canStand(LevelMap map, int dx, int dy) {
        // For dx = 5, dy = 15 the walker stands at (40, 55); the centre cell begins at pixel 40 on
        // both axes.
        CharacterData c = walker("Violet", 40 + dx - 5, 40 + dy, 0);
        // Each call overwrites slot 0, so one map can be probed at several points.
        map.objects[0] = c;
        return map.canMove(c);
    }

    @Test
    public void canMoveKeepsOutOfEachBlockedHalf() {
        LevelMap open = mapWith(-1, 0);
        assertTrue(canStand(open, 5, 5));
        // Shape 0 is fully blocked, so even the far corner of the cell fails.
        assertFalse(canStand(mapWith(20, 0), 15, 15));
        // shape, then a point in the blocked part and one in the open part
        int[][] cases = {
            {1, 5, 5, 5, 15}, {2, 5, 5, 15, 5}, {3, 5, 5, 15, 5}, {4, 5, 15, 15, 15},
            {5, 5, 15, 5, 5}, {6, 15, 15, 5, 15}, {7, 15, 5, 5, 5}, {8, 15, 5, 5, 5},
        };
        for (int[] c : cases) {
            LevelMap map = mapWith(20, c[0]);
            assertFalse("shape " + c[0] + " blocks its half", canStand(map, c[1], c[2]));
            assertTrue("shape " + c[0] + " leaves the rest", canStand(map, c[3], c[4]));
        }
        // the next step counts: walking east from the open west half into the centre's east half
        LevelMap east = mapWith(20, 7);
        CharacterData c = walker("Violet", 40, 45, 3);
        east.objects[0] = c;
        assertTrue(east.canMove(c));
        // Only the position changes between the two calls, so the eastward step from 44 is what
        // enters the blocked half.
        c.posX = 44;
        assertFalse(east.canMove(c));
        // off the map is blocked
        c.posY = 200;
        assertFalse(east.canMove(c));
    }

    /**
     * The player at x 35 steps east into the stove at x 50. canMove then reports the block, stops
     * the player and queues the stove's trigger name.
     */
    @Test
    public void objectsBlockAndQueueTheirTriggerButHeroesDoNot() {
        LevelMap map = mapWith(-1, 0);
        CharacterData player = walker("Violet", 35, 40, 3);
        CharacterData stove = walker("stove", 50, 40, 0);
        stove.touchTrigger = "stove-cold";
        map.objects[0] = player;
        map.objects[1] = stove;
        map.player = player;
        assertFalse(map.canMove(player));
        // canMove has side effects: it sets the walker's moveState to 7 as well as returning
        // false.
        assertEquals("the player stops", 7, player.moveState);
        assertEquals("stove-cold", map.activeNames.elementAt(0));
        // moveState 10 hides the stove, so it no longer blocks.
        stove.moveState = 10;
        assertTrue("a hidden object does not block", map.canMove(player));
        // Klaus is at the same spot with moveState 0, yet does not block; only the name differs
        // from the stove.
        map.objects[1] = walker("Klaus", 50, 40, 0);
        assertTrue(map.canMove(player));
    }

    @Test
    public void overlapsTestTheNextStepAgainstATwentyPixelCell() {
        LevelMap map = new LevelMap(null);
        CharacterData target = walker("stove", 100, 100, 0);
        ActorRecord trigger = new ActorRecord("t", (short) 100, (short) 100);
        // Entries are {x, y, moveState}. At rest, x from 89 to 120 and y from 100 to 120 count as
        // inside, while 88, 121 and 99 fall outside. A moveState moves the tested point: at (100,
        // 120), moveState 4 pushes the next step out, while at (100, 124), moveState 2 brings it
        // in.
        int[][] inside = {{100, 100, 0}, {89, 120, 0}, {120, 100, 0}, {96, 100, 3}, {100, 124, 2}};
        int[][] outside = {{121, 100, 0}, {88, 100, 0}, {100, 121, 0}, {100, 99, 0}, {100, 120, 4},
            {92, 100, 9}};
        for (int[] p : inside) {
            CharacterData c = walker("Violet", p[0], p[1], p[2]);
            assertTrue(p[0] + "," + p[1] + " step " + p[2], map.overlapsObject(c, target));
            // Triggers follow the same bounds as objects for every listed point.
            assertTrue(map.overlapsTrigger(c, trigger));
        }
        for (int[] p : outside) {
            CharacterData c = walker("Violet", p[0], p[1], p[2]);
            assertFalse(p[0] + "," + p[1] + " step " + p[2], map.overlapsObject(c, target));
            assertFalse(map.overlapsTrigger(c, trigger));
        }
        CharacterData c = walker("Violet", 100, 100, 0);
        // A hero as the target never blocks, yet a hero standing on a trigger still overlaps it.
        assertFalse("heroes never block", map.overlapsObject(c, walker("Sunny", 100, 100, 0)));
        assertTrue("but stand on triggers", map.overlapsTrigger(walker("Sunny", 100, 100, 0), trigger));
    }
}
