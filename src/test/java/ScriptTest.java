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
		for (int i = 0; i < 400 && (w.activeCommand != null || w.fitsWidth || !w.isMode(0, 0) || w.messageLines != null); i++)
			Thread.sleep(25);
	}

	static void talkTo(Sprite actor) throws Exception {
		w.player.setX(actor.x);
		w.player.setY(actor.y + (24 << 8));
		w.player.properties[12] = 2;
		Thread.sleep(150);
		assertEquals("the talk cursor", 6, w.lastSlot);
		Phone.press(53);
	}

	@Test
	public void a_theOpeningScenePlaysAndThenTheKeysMoveThePlayer() throws Exception {
		Phone.toMainMenu();
		Phone.choose(1);
		assertTrue(Phone.waitForState(10, 20000));
		w = Util.mainCanvas._g;
		closeDialog(264);
		closeDialog(265);
		waitForControl();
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
		talkTo(ian);
		closeDialog(269);
		waitForControl();
		int shells = w.getResourceCount(57);
		w.addResource(57, 3, false, 0);
		talkTo(ian);
		closeDialog(270);
		for (int i = 0; i < 600 && w.currentChapter == 0; i++)
			Thread.sleep(25);
		assertEquals("the shells were taken", shells, w.getResourceCount(57));
		assertTrue("the axe was given", w.hasItem(2));
		assertEquals("node 4 went on to chapter 1", 1, w.currentChapter);
		closeDialog(273);
		assertEquals(5, w.lastZone);
		closeDialog(274);
	}

	@Test
	public void d_aRoomsScriptRunsOnEnteringIt() throws Exception {
		waitForControl();
		Command enter = new Command(25);
		enter.intFields[0] = 4;
		w.addMessage(enter);
		closeDialog(267);
	}
}
