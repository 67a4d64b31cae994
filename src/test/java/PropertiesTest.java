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

		// The demo ends after chapter 1's first scenes, and stays a demo: also when the phone ends
		// the MIDlet in its last scene and the game is continued.
		GameWorld w = Phone.playOpening();
		Command chapter = new Command(32);
		chapter.intFields[0] = 1;
		w.addMessage(chapter);
		Phone.closeDialog(w);
		Board.host.destroyApp(false);
		playToTheEnd(w);
		// With ms-skPos 1 the left soft key goes back.
		Phone.press(-6);
		assertEquals(0, Board.screen);
		Phone.choose(2);
		assertTrue(Phone.waitForState(10, 20000));
		playToTheEnd(Util.mainCanvas.world);
		Phone.press(-6);

		// The cheat's chapter choice goes no further than chapter 1.
		int[] code = { 35, 52, 54, 52, 52, 54, 54, 35, 57, 35 };
		for (int i = 0; i < code.length; i++)
			Phone.press(code[i]);
		Thread.sleep(200);
		while (Board.entries[Board.selection] != 20)
			Phone.press(56);
		for (int i = 0; i < 3; i++)
			Phone.press(54);
		assertEquals(1, GameWorld.chapterIndex);
	}

	static void playToTheEnd(GameWorld w) throws Exception {
		for (int i = 0; i < 800 && Util.state != 6; i++) {
			if (w.messageLines != null && w.dialogY == w.dialogTargetY)
				Phone.press(53);
			Thread.sleep(25);
		}
		// The end screen is still being built when the state changes.
		Thread.sleep(200);
		assertEquals("the end of the demo", 7, Board.screen);
	}
}
