/*
 * Checks that the options screen turns off sound and vibration and that the record store keeps
 * those values, then that the help screen shows the up and use keys and string 240, with back
 * returning to the main menu each time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {

	@Test
	public void soundAndVibrationToggleAndAreKeptInTheRecordStore() throws Exception {
		Phone.toMainMenu();
		Phone.choose(3);
		assertEquals(1, Board.screen);
		Phone.choose(9);
		Phone.choose(10);
		assertFalse(Util.soundOn);
		assertFalse(Util.vibrationOn);
		Phone.press(-7);
		assertEquals("back to the main menu", 0, Board.screen);

		// Both are set on first, so the false values asserted next can only come from reading the
		// record store.
		Util.soundOn = true;
		Util.vibrationOn = true;
		Board.initOptions(0);
		assertFalse("sound read back", Util.soundOn);
		assertFalse("vibration read back", Util.vibrationOn);
	}

	@Test
	public void helpShowsTheKeysAndItsTopic() throws Exception {
		if (Util.mainCanvas == null)
			Phone.toMainMenu();
		Board.showScreen(0, true);
		Phone.choose(7);
		assertEquals(3, Board.screen);
		String text = "";
		for (int i = 0; i < Board.lines.length; i++)
			text += Board.lines[i] + "\n";
		assertTrue(text, text.indexOf(Config.upKeyHelp()) != -1 && text.indexOf(Config.useKeyHelp()) != -1);
		assertTrue(text, text.indexOf(Board.getString(240)) != -1);
		Phone.press(-7);
		assertEquals(0, Board.screen);
	}
}
