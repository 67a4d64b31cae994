/*
 * Starts the phone with multiLang set, picks a flag with key presses, and checks that fr.dat's
 * strings and its bitmap font are in use once the next screen comes up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LanguageTest {

	@Test
	public void theFlagPickerLoadsTheChosenLanguage() throws Exception {
		Phone.start("ms-multiLang: 1");
		assertTrue("the flag picker", Phone.waitForState(1, 20000));
		Phone.press(54);
		Phone.press(54);
		Phone.press(52);
		Phone.press(53);
		assertTrue("the screen after the language", Phone.waitForState(6, 20000));
		assertEquals("fr.dat", "[fr] main menu: new game", Board.getString(1));
		assertTrue("fr.dat uses the bitmap font", Config.useBitmapFont);
	}
}
