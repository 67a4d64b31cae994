/*
 * Walks the player with held keys: the start position and sprite list, a blocked cell and the
 * camera following, a room edge that leads to another room, and a dark room checked on painted
 * pixels. The tests share the static world w and run in name order, each relying on where the
 * previous one left the player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WalkTest {

	static GameWorld w;

	static void hold(int keyCode, long millis) throws Exception {
		Util.mainCanvas.keyPressed(keyCode);
		Thread.sleep(millis);
		Util.mainCanvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	@Test
	public void a_newGameShowsThePlayerInTheFirstRoom() throws Exception {
		w = Phone.newGame();
		assertEquals(0, w.roomId);
		assertEquals(10, w.player.tileX());
		assertEquals(10, w.player.tileY());
		// The player is in the linked sprite list if it is the head or has a predecessor.
		assertTrue("the player is on the sprite list", w.spriteHead == w.player || w.player.prev != null);
		boolean spark = false;
		for (int i = 0; i < 40 && !spark; i++, Thread.sleep(50))
			for (Sprite s = w.spriteHead; s != null; s = s.next)
				spark |= s.kind == 17 && s.resourceId == GameWorld.resourceIds[3];
		assertTrue("the fire in room 0 gives off sparks to draw", spark);
	}

	@Test
	public void b_theKeysMoveThePlayerUntilABlockedCellAndTheCameraFollows() throws Exception {
		int cameraX = w.cameraPixelX;
		hold(54, 2000);
		// Two seconds of key 54 move the player from column 10 toward higher columns until blocked
		// column 12 leaves it on 11.
		assertEquals("the rock at column 12 stops it", 11, w.player.tileX());
		assertEquals(16, w.player.properties[12]);
		assertTrue("the camera followed", w.cameraPixelX > cameraX);
		hold(52, 300);
		assertEquals("it turns to walk back", 8, w.player.properties[12]);
	}

	@Test
	public void c_anEdgeWithAWayOnShowsTheHintAndLeadsToTheNextRoom() throws Exception {
		Util.mainCanvas.keyPressed(56);
		boolean hinted = false;
		// Holds the key for up to 600 × 25 ms, about 15 s, sampling the text lines on each step so
		// that a hint shown only briefly is still seen.
		for (int i = 0; i < 600 && w.roomId == 0; i++) {
			hinted |= w.textLines != null && Board.getString(221).equals(w.textLines[0]);
			Thread.sleep(25);
		}
		Util.mainCanvas.keyReleased(56);
		Thread.sleep(200);
		assertTrue("the hint", hinted);
		assertEquals("the room below", 4, w.roomId);
		assertEquals("it comes in at the top", 0, w.player.tileY());
		// Room 4's script greets the player.
		for (int i = 0; i < 200 && w.messageLines == null; i++)
			Thread.sleep(25);
		Thread.sleep(300);
		Phone.press(53);
	}

	@Test
	public void d_aDarkRoomShowsOnlyTheLightAroundThePlayer() throws Exception {
		Command enter = new Command(25);
		enter.intFields[0] = 15;
		w.addMessage(enter);
		Thread.sleep(500);
		assertEquals(15, w.roomId);
		assertEquals("the cave's track", 1, Util.resumeMusic);
		Image screen = Image.createImage(240, 320);
		Graphics g = screen.getGraphics();
		// Painting holds the canvas's monitor, so it cannot interleave with other code
		// synchronized on the canvas.
		synchronized (Util.mainCanvas) {
			w.paint(g);
		}
		int[] corner = new int[1];
		int[] middle = new int[1];
		screen.getRGB(corner, 0, 1, 5, 300, 1, 1);
		// The sample point is the player's screen position, world pixel minus camera plus viewTop,
		// moved 20 pixels up.
		int playerY = w.player.pixelY - w.cameraPixelY + w.viewTop - 20;
		screen.getRGB(middle, 0, 1, w.player.pixelX - w.cameraPixelX, playerY, 1, 1);
		assertEquals("dark away from the player", 0, corner[0] & 0xffffff);
		assertTrue("lit around the player", (middle[0] & 0xffffff) != 0);
	}
}
