/*
 * Checks that energy falls with time, that a dialog appears near 10000, and that running out leads
 * through two dialogs to play in room 15 with energy above 59000; the second test reuses the world
 * the first one built.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EnergyTest {

	static GameWorld w;

	static void closeDialog(int string) throws Exception {
		assertEquals(Board.getString(string), Phone.closeDialog(w));
	}

	@Test
	public void a_energyRunsDownAndWarnsAt10000() throws Exception {
		w = Phone.newGame();
		int before = w.energy;
		Thread.sleep(500);
		assertTrue("it runs down", w.energy < before);
		w.energy = 10020;
		closeDialog(218);
	}

	@Test
	public void b_runningOutFaintsThePlayerWhoWakesInTheCampRested() throws Exception {
		w.energy = 10;
		closeDialog(219);
		closeDialog(220);
		// Polls up to 200 times at 25 ms, about five seconds, for the world to come back to mode
		// 0, 0 after fainting.
		for (int i = 0; i < 200 && !w.isMode(0, 0); i++)
			Thread.sleep(25);
		assertTrue(w.isMode(0, 0));
		assertEquals(15, w.roomId);
		assertTrue(w.energy > 59000);
	}
}
