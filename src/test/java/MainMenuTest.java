import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

	@Test
	public void newGameRunsTheWorldAndTheInGameMenuResumesAndQuits() throws Exception {
		Phone.toMainMenu();
		// No saved game, no cheat and no upsell: new game, options, help, exit.
		assertArrayEquals(new int[] { 1, 3, 7, 8 }, Board.entries);
		assertNotNull(Phone.playOpening());

		// The left soft key opens the in-game menu.
		Phone.press(-6);
		assertTrue(Phone.waitForState(6, 5000));
		assertTrue(Board.screen == 8);
		Phone.choose(13);
		assertTrue("resume", Phone.waitForState(10, 5000));

		Phone.press(-6);
		assertTrue(Phone.waitForState(6, 5000));
		Phone.choose(14);
		assertTrue("quit", Phone.waitForState(6, 5000));
		assertTrue(Board.screen == 0);
		assertNull(Util.mainCanvas._g);
	}
}
