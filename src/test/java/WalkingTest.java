/*
 * Plays a session through Game's helpers: walks down, checks she halts on release, then holds
 * right into a wall and checks the horizontal offset scrolled with her.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WalkingTest extends Game {

    @Test
    public void aHeldArrowWalksUntilReleasedOrAWallAndTheCameraFollows() throws Exception {
        launchToMenu("lemonySnicket.jad");
        startNewGame();
        dismissWelcome();

        hold(DOWN, "Violet walks down", () -> y() >= 100);
        assertEquals("released, she stands facing south", 8, num("menuScreen.level.player.moveState"));
        int stopped = x();
        Thread.sleep(300);
        assertEquals(stopped, x());

        int camera = num("menuScreen.offsetX");
        keys().keyPressed(RIGHT);
        await("the wall at column 10 stops her", () -> x() >= 192);
        // Waiting while the key stays down shows that the wall, not a release, keeps x at 192.
        Thread.sleep(500);
        assertEquals("still held, she stays at the wall", 192, x());
        keys().keyReleased(RIGHT);
        assertTrue("the camera follows", num("menuScreen.offsetX") > camera);
        // Her on-screen x, position minus offset, must stay under 146.
        assertTrue(x() - num("menuScreen.offsetX") < 146);
    }
}
