/*
 * Starts the app with Phone.start, checks the first menu string, then presses key 53 and expects
 * state 2 with sound switched on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsThroughTheSoundQuestionAndSplashToTheTitle() throws Exception {
		Phone.start();
		assertTrue("the screen after the language", Phone.waitForState(6, 20000));
		assertEquals("lang.dat", "main menu: new game", Board.getString(1));
		Phone.press(53);
		assertTrue("the title after the splash", Phone.waitForState(2, 20000));
		assertTrue(Util.soundOn);
	}
}
