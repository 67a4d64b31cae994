/*
 * Checks that quitting from a running game and choosing to continue builds a new GameWorld from
 * saved state: room, player position, resources, energy, a changed tile, a half-run room script
 * with its cursor, the clock offset, quest progress and a scene that was running at the save.
 * quitAndContinue drives the menus and leaves Util.mainCanvas.world holding the restored world.
 * The tests run in name order, and b_ goes on with the world that a_ restored, so b_ cannot run
 * alone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {

	static void quitAndContinue() throws Exception {
		Phone.press(-6);
		assertTrue(Phone.waitForState(6, 5000));
		Phone.choose(14);
		assertTrue(Phone.waitForState(6, 5000));
		assertEquals("continue is offered", 2, Board.entries[1]);
		Phone.choose(2);
		assertTrue(Phone.waitForState(10, 20000));
	}

	@Test
	public void a_quittingSavesAndContinueRestoresTheGame() throws Exception {
		GameWorld w = Phone.newGame();
		Phone.talkTo(w, w.actors[1]);
		assertEquals("Ian asks for three shells", Board.getString(268), Phone.closeDialog(w));
		// Moves the game clock six hours ahead (6 * 3600000 = 21,600,000 ms), which is checked
		// after the restore through the saved hour.
		w.clockOffset += 6 * 3600000;
		Command enter = new Command(25);
		enter.intFields[0] = 5;
		w.addMessage(enter);
		Thread.sleep(500);
		w.addResource(54, 7, false, 0);
		w.setRoomTile(5, 3, 4, 2, true);
		// A room script part way through: its cursor on its second step, which shows message 5.
		Tile script = new Tile(7);
		script.category = 2;
		script.room = 6;
		Tile wait = new Tile();
		wait.awaitedType = 26;
		script.addChild(wait);
		Tile step = new Tile();
		step.payload = new Command(5);
		step.payload.intFields[0] = 5;
		script.addChild(step);
		// Cursor 1 points at the second child, so the restore must keep both the cursor and that
		// step's Command payload with its field.
		script.cursor = 1;
		w.dispatchNode(script);
		int x = w.player.x;
		int energy = w.energy;

		quitAndContinue();

		GameWorld c = Util.mainCanvas.world;
		assertTrue(c != w);
		assertEquals(5, c.roomId);
		assertEquals(x, c.player.x);
		assertEquals(7, c.getResourceCount(54));
		// The delta of 2000 lets energy change while the game quits and reloads.
		assertEquals(energy, c.energy, 2000);
		assertEquals("the changed tile", 2, c.getValue(3, 4));
		Tile restored = c.roomScripts[6].children[0];
		assertEquals(7, restored.nodeId);
		assertEquals(1, restored.cursor);
		assertNotNull(restored.children[1].payload);
		assertEquals(5, restored.children[1].payload.typeId);
		assertEquals(5, restored.children[1].payload.intFields[0]);

		Calendar clock = Calendar.getInstance();
		clock.setTime(new Date(System.currentTimeMillis() + c.clockOffset));
		assertEquals("the saved hour", clock.get(Calendar.HOUR_OF_DAY), c.calendar.get(Calendar.HOUR_OF_DAY));
		enter.intFields[0] = 0;
		c.addMessage(enter);
		Thread.sleep(500);
		Phone.talkTo(c, c.actors[1]);
		assertEquals("Ian is still waiting", Board.getString(269), Phone.closeDialog(c));
	}

	@Test
	public void b_aGameSavedWhileASceneRunsGoesOnWithIt() throws Exception {
		GameWorld w = Util.mainCanvas.world;
		w.addResource(57, 3, false, 0);
		Phone.talkTo(w, w.actors[1]);
		assertEquals(Board.getString(270), Phone.closeDialog(w));
		// Polls for up to 200 × 25 ms, about 5 s, until the scene with node id 4 is active, so the
		// save happens while it runs.
		for (int i = 0; i < 200 && (w.activeScene == null || w.activeScene.nodeId != 4); i++)
			Thread.sleep(25);
		quitAndContinue();
		GameWorld c = Util.mainCanvas.world;
		for (int i = 0; i < 800 && c.currentChapter == 0; i++)
			Thread.sleep(25);
		assertEquals("Ian's scene went on to chapter 1", 1, c.currentChapter);
		assertEquals(Board.getString(273), Phone.closeDialog(c));
		assertEquals("the cooking recipe, listed once", 6, c.recipeList.length);
	}
}
