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
		Phone.choose(1);
		assertTrue(Phone.waitForState(10, 20000));
		assertNotNull(Util.mainCanvas._g);

		Board.showScreen(8, true);
		Phone.choose(13);
		assertTrue("resume", Phone.waitForState(10, 5000));

		Board.showScreen(8, true);
		Phone.choose(14);
		assertTrue("quit", Phone.waitForState(6, 5000));
		assertTrue(Board.screen == 0);
		assertNull(Util.mainCanvas._g);
	}
}
