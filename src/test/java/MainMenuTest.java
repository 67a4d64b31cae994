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
		GameWorld w = Phone.playOpening();
		assertNotNull(w);

		// The left soft key opens the in-game menu; resume, its first entry, chosen with that key,
		// and back, the right soft key, return to play with no menu open.
		for (int key : new int[] { -6, -7 }) {
			Phone.press(-6);
			assertTrue(Phone.waitForState(6, 5000));
			assertTrue(Board.screen == 8);
			Phone.press(key);
			Thread.sleep(300);
			assertTrue("play goes on with no menu", Util.state == 10 && w.isMode(0, 0));
		}

		Phone.press(-6);
		assertTrue(Phone.waitForState(6, 5000));
		Phone.choose(14);
		assertTrue("quit", Phone.waitForState(6, 5000));
		assertTrue(Board.screen == 0);
		assertNull(Util.mainCanvas.world);
	}
}
