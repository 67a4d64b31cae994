import java.io.File;
import java.io.FileWriter;

import org.microemu.app.Headless;

/*
 * Starts the MIDlet Board in MicroEmulator's headless phone, in this test's own JVM, with the
 * given app properties written to a JAD; presses keys on the game's canvas and waits for states.
 */
public final class Phone {

	public static void start(String... properties) throws Exception {
		File jad = File.createTempFile("board", ".jad");
		jad.deleteOnExit();
		FileWriter out = new FileWriter(jad);
		out.write("MIDlet-1: Island,,Board\n");
		for (String p : properties)
			out.write(p + "\n");
		out.close();
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--resizableDevice",
				"240", "320", "Board", "--propertiesjad", jad.getPath() });
	}

	public static void press(int keyCode) throws Exception {
		Util.mainCanvas.keyPressed(keyCode);
		Util.mainCanvas.keyReleased(keyCode);
		Thread.sleep(200);
	}

	public static boolean waitForState(int state, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (Util.state == state && !Util.loading)
				return true;
			Thread.sleep(50);
		}
		return false;
	}
}
