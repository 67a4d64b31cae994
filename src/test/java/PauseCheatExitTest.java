/*
 * Runs the MIDlet's pause, cheat and exit paths in name order on one running phone. Hiding the
 * canvas, or pausing and restarting the app, leads to the pause screen, and a key resumes. The
 * cheat code unlocks a chapter choice, the chosen chapter is played and left, and the final test
 * exits through the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseCheatExitTest {

	@Test
	public void a_hidingThePhonePausesAndAKeyResumes() throws Exception {
		Phone.toMainMenu();
		Util.mainCanvas.hideNotify();
		Thread.sleep(200);
		// Showing the canvas again after hiding it brings up pause state 4 instead of going
		// straight back to the menu.
		Util.mainCanvas.showNotify();
		assertTrue("the pause screen", Phone.waitForState(4, 5000));
		assertTrue(Util.pauseLines.length > 0);
		Phone.press(50);
		assertTrue("back to the main menu", Phone.waitForState(6, 5000));
		assertEquals("the title track is the one to restart", 5, Util.resumeMusic);
		// The phone pauses the MIDlet and starts it again.
		Board.host.pauseApp();
		Board.host.startApp();
		Thread.sleep(500);
		assertTrue("the pause screen", Phone.waitForState(4, 5000));
		Phone.press(50);
		assertTrue("a key resumes", Phone.waitForState(6, 5000));
		int frames = Util.frameCount;
		Thread.sleep(300);
		assertTrue("the frames go on", Util.frameCount > frames);
	}

	/**
	 * Key sequence entered in both test b and test c.
	 */
	static final int[] code = { 35, 52, 54, 52, 52, 54, 54, 35 };

	@Test
	public void b_theCheatCodeOpensTheCheatScreenAndItsChapterChoiceReachesTheMainMenu() throws Exception {
		for (int i = 0; i < code.length; i++)
			Phone.press(code[i]);
		assertTrue(Util.cheat);
		Phone.press(57);
		Phone.press(35);
		assertFalse(Util.cheat);
		assertTrue(Util.chooseChapter);
		Thread.sleep(200);
		boolean offered = false;
		for (int i = 0; i < Board.entries.length; i++)
			offered |= Board.entries[i] == 20;
		assertTrue("the chapter choice", offered);
	}

	@Test
	public void c_theChapterChoiceStartsThatChapter() throws Exception {
		// Moves the selection down until it rests on entry 20, the chapter choice.
		while (Board.entries[Board.selection] != 20)
			Phone.press(56);
		Phone.press(54);
		Phone.press(54);
		Phone.press(53);
		// State 10 is play with a loaded world.
		assertTrue(Phone.waitForState(10, 20000));
		GameWorld w = Util.mainCanvas.world;
		assertEquals(2, w.currentChapter);
		assertEquals("chapter 2 begins in room 10", 10, w.roomId);
		assertEquals("chapter 1 left Mike in the cave", 16, w.actors[0].properties[15]);
		// The chapter's first dialog is closed; the cheat adds an hour and the clock goes on.
		Phone.closeDialog(w);
		Thread.sleep(200);
		for (int i = 0; i < code.length; i++)
			Phone.press(code[i]);
		Phone.press(52);
		Phone.press(35);
		assertEquals(3600000, w.clockOffset);
		// Moves the start time back a minute; the check below expects the start time to have been
		// set again to the current time plus the offset, within one second.
		w.startDate.setTime(w.startDate.getTime() - 60000);
		Thread.sleep(200);
		assertTrue("a minute later the clock ticks", Math.abs(System.currentTimeMillis() + w.clockOffset - w.startDate.getTime()) < 1000);
		// The game is left through the in-game menu.
		Phone.press(-6);
		assertTrue(Phone.waitForState(6, 5000));
		Phone.choose(14);
		assertTrue(Phone.waitForState(6, 5000));
	}

	@Test
	public void d_exitEndsTheMidlet() throws Exception {
		Phone.choose(8);
		Thread.sleep(1000);
		// Once exit is chosen, the game loop stops within a second.
		assertFalse(Util.loopActive);
	}
}
