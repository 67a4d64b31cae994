/*
 * Plays the start of a new game through its scripts: the opening scene, an actor's dialogue list,
 * a quest that takes items and gives others, chapter changes, a room's entry script and a camera
 * quake. All tests share the static world w and run in name order, each starting where the last
 * one stopped, so a_ must run first to start the game. Dialogue is checked by comparing what
 * Phone.closeDialog returns with Board.getString entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {

	static GameWorld w;

	static void closeDialog(int string) throws Exception {
		assertEquals(Board.getString(string), Phone.closeDialog(w));
	}

	static void waitForControl() throws Exception {
		// Polls for up to 400 × 25 ms, about 10 s, until no scene runs, the player is idle, mode
		// (0, 0) holds and no message shows; it never fails on timeout, so a stuck game shows up
		// in the assertions that follow.
		for (int i = 0; i < 400 && (w.activeScene != null || w.playerBusy || !w.isMode(0, 0) || w.messageLines != null); i++)
			Thread.sleep(25);
	}

	static void talkTo(Sprite actor) throws Exception {
		Phone.talkTo(w, actor);
	}

	@Test
	public void a_theOpeningScenePlaysAndThenTheKeysMoveThePlayer() throws Exception {
		Phone.toMainMenu();
		Phone.choose(1);
		assertTrue(Phone.waitForState(10, 20000));
		w = Util.mainCanvas.world;
		closeDialog(264);
		closeDialog(265);
		waitForControl();
		// The actor's y is shifted right by 8 first, so 228 is its y with the low 8 bits dropped.
		assertEquals("Mike walked up", 228, w.actors[0].y >> 8);
		int y = w.player.y;
		Util.mainCanvas.keyPressed(56);
		Thread.sleep(300);
		Util.mainCanvas.keyReleased(56);
		assertTrue("the player walks", w.player.y > y);
	}

	@Test
	public void b_talkingToAnActorRunsItsList() throws Exception {
		talkTo(w.actors[0]);
		closeDialog(266);
		waitForControl();
		talkTo(w.actors[0]);
		closeDialog(266);
	}

	@Test
	public void c_aQuestWaitsForItsItemsThenTakesThemAndGivesAndTheNextNodeStarts() throws Exception {
		waitForControl();
		Sprite ian = w.actors[1];
		assertEquals(0, ian.properties[15]);
		talkTo(ian);
		closeDialog(268);
		waitForControl();
		Phone.press(-7);
		for (int i = 0; i < 3; i++)
			Phone.press(54);
		assertEquals("the tasks tab lists Ian's quest", w.getLabel(1), w.menuLines[0]);
		Phone.press(-7);
		talkTo(ian);
		closeDialog(269);
		waitForControl();
		int shells = w.getResourceCount(57);
		w.addResource(57, 3, false, 0);
		talkTo(ian);
		closeDialog(270);
		for (int i = 0; i < 600 && w.currentChapter == 0; i++)
			Thread.sleep(25);
		// The count after the quest equals the count before the three were added, so the three
		// were taken.
		assertEquals("the shells were taken", shells, w.getResourceCount(57));
		assertTrue("the axe was given", w.hasItem(2));
		assertEquals("node 4 went on to chapter 1", 1, w.currentChapter);
		closeDialog(273);
		assertEquals(5, w.roomId);
		closeDialog(274);
		// Isabelle keeps her shop in room 1.
		Command enter = new Command(25);
		enter.intFields[0] = 1;
		w.addMessage(enter);
		Thread.sleep(500);
		talkTo(w.actors[2]);
		closeDialog(272);
		Thread.sleep(200);
		assertEquals("the shop", 6, w.mode);
		Phone.press(-7);
		enter.intFields[0] = 5;
		w.addMessage(enter);
		Thread.sleep(500);
		// Chapter 1: Mike gives a fishing rod and takes the player into the cave, room 16; then
		// chapter 2 begins in room 10.
		waitForControl();
		talkTo(w.actors[0]);
		closeDialog(275);
		for (int i = 0; i < 400 && w.messageLines == null; i++)
			Thread.sleep(25);
		assertEquals("in the cave", 16, w.roomId);
		closeDialog(276);
		assertTrue("the rod", w.hasItem(3));
		closeDialog(273);
		assertEquals(2, w.currentChapter);
		assertEquals(10, w.roomId);
	}

	@Test
	public void d_aRoomsScriptRunsOnEnteringIt() throws Exception {
		waitForControl();
		Command enter = new Command(25);
		enter.intFields[0] = 4;
		w.addMessage(enter);
		closeDialog(267);
	}

	@Test
	public void e_aQuakeShakesTheCameraWhereItWasAndGivesItBack() throws Exception {
		waitForControl();
		Sprite before = w.cameraTarget;
		Command quake = new Command(39);
		quake.intFields[0] = 1000;
		w.addMessage(quake);
		Thread.sleep(400);
		// While it shakes, the target must stay within 4 << 8 = 1024 units of the old target on
		// each axis.
		assertTrue("shaking where it was", Math.abs(w.cameraTarget.x - before.x) < 4 << 8 && Math.abs(w.cameraTarget.y - before.y) < 4 << 8);
		Thread.sleep(1500);
		assertTrue(w.cameraTarget == before);
	}
}
