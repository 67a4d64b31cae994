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

	/**
	 * Holds the key for two frames, as a finger does, then lets it go.
	 */
	public static void press(int keyCode) throws Exception {
		Util.mainCanvas.keyPressed(keyCode);
		Thread.sleep(100);
		Util.mainCanvas.keyReleased(keyCode);
		Thread.sleep(150);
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

	/**
	 * Starts the phone and goes through the sound question and the title to the main menu.
	 */
	public static void toMainMenu(String... properties) throws Exception {
		start(properties);
		if (!waitForState(6, 20000))
			throw new AssertionError("no sound question");
		press(53);
		if (!waitForState(2, 20000))
			throw new AssertionError("no title");
		press(Util.mirrored ? -7 : -6);
		if (!waitForState(6, 5000) || Board.screen != 0)
			throw new AssertionError("no main menu");
	}

	/**
	 * Moves the selection of the Board screen to the entry with the given string id and chooses it.
	 */
	public static void choose(int entry) throws Exception {
		for (int i = 0; i < Board.entries.length && Board.entries[Board.selection] != entry; i++)
			press(56);
		if (Board.entries[Board.selection] != entry)
			throw new AssertionError("no entry " + entry);
		press(53);
	}

	/**
	 * From the main menu starts a new game and watches its opening scene through, closing its two
	 * dialogs, until the player has the keys.
	 */
	public static GameWorld newGame() throws Exception {
		toMainMenu();
		return playOpening();
	}

	public static GameWorld playOpening() throws Exception {
		choose(1);
		if (!waitForState(10, 20000))
			throw new AssertionError("no game");
		GameWorld w = Util.mainCanvas.world;
		closeDialog(w);
		closeDialog(w);
		for (int i = 0; i < 400 && (w.activeScene != null || w.playerBusy || !w.isMode(0, 0) || w.messageLines != null); i++)
			Thread.sleep(25);
		return w;
	}

	/**
	 * Waits for a dialog to be shown in full and closes it with fire; gives back its text.
	 */
	public static String closeDialog(GameWorld w) throws Exception {
		for (int i = 0; i < 400 && (w.messageLines == null || w.dialogY != w.dialogTargetY); i++)
			Thread.sleep(25);
		if (w.messageLines == null)
			throw new AssertionError("no dialog");
		String text = "";
		for (int i = 0; i < w.messageLines.length; i++)
			text += (i > 0 ? " " : "") + w.messageLines[i].trim();
		press(53);
		Thread.sleep(100);
		return text;
	}

	/**
	 * Puts the player below the actor, facing it, and presses fire; waits a while for a creature
	 * that roams in the line the player faces to go.
	 */
	public static void talkTo(GameWorld w, Sprite actor) throws Exception {
		for (int i = 0; i < 40 && (i == 0 || w.actionCursor != 6); i++) {
			w.player.setX(actor.x);
			w.player.setY(actor.y + (24 << 8));
			w.player.properties[12] = 2;
			Thread.sleep(150);
		}
		if (w.actionCursor != 6)
			throw new AssertionError("no talk cursor");
		press(53);
	}
}
