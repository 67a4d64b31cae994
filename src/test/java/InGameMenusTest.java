import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InGameMenusTest {

	@Test
	public void explore() throws Exception {
		Phone.toMainMenu();
		Phone.choose(1);
		assertTrue(Phone.waitForState(10, 20000));
		GameWorld w = Util.mainCanvas._g;
		w.addResource(16, 2, false, 0);
		Phone.press(-7);
		Thread.sleep(300);
		System.out.println("mode " + w.cameraX + " menu " + w.mode + " lines " + (w.hintLines == null ? -1 : w.hintLines.length));
		for (int tab = 0; tab < 6; tab++) {
			try {
				w.paint(Image.createImage(240, 320).getGraphics());
				System.out.println("tab " + w.mode + " ok lines " + (w.hintLines == null ? -1 : w.hintLines.length) + " " + w.message);
			} catch (Throwable t) {
				System.out.println("tab " + w.mode + " paint " + t);
				t.printStackTrace(System.out);
			}
			Phone.press(54);
			Thread.sleep(200);
		}
	}
}
