import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PropertiesTest {

	@Test
	public void demoUpsellAndSwappedSoftKeysFollowTheAppProperties() throws Exception {
		Phone.toMainMenu("ms-demoMode: 1", "ms-upSell: 1", "ms-upSellUrl: http://localhost/", "ms-skPos: 1");
		assertTrue(Util.mirrored);
		assertTrue("the upsell entry", Board.entries[Board.entries.length - 2] == 18);
		Phone.choose(18);
		assertFalse(Util.loading);

		Util.mainCanvas.checkDemo();
		assertEquals("the end of the demo", 7, Board.screen);
		// With ms-skPos 1 the left soft key goes back.
		Phone.press(-6);
		assertEquals(0, Board.screen);

		// The demo ends after chapter 1's first scenes, and stays a demo.
		GameWorld w = Phone.playOpening();
		Command chapter = new Command(32);
		chapter.intFields[0] = 1;
		w.addMessage(chapter);
		for (int i = 0; i < 800 && Util.state != 6; i++) {
			if (w.messageLines != null && w.iconHeight == w.enemyType)
				Phone.press(53);
			Thread.sleep(25);
		}
		assertEquals("the end of the demo", 7, Board.screen);
	}
}
