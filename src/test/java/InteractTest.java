/*
 * Drives the player's actions in room 0 of one shared world: picking up, digging, opening the
 * crate, chopping, fishing, throwing a spear, harvesting and regrowth, and then logs that last
 * across a room change and a quit. Tests run in name order, and each one builds on the items,
 * felled trees and sprites left by the tests before it. standAt places the player and waits for
 * the world to choose a target and an action cursor. liesAt and logs scan the room's sprite list
 * for dropped things of kind 9.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InteractTest {

	static GameWorld w;

	/** Puts the player on a cell of room 0, facing a way, and waits a frame for its target. */
	static void standAt(int row, int column, int facing) throws Exception {
		// The position is fixed point, 8 bits below the pixel, and + binds before <<. For column 9
		// that is 9*24+12 = 228 pixels, so 58368.
		w.player.setX(column * 24 + 12 << 8);
		w.player.setY(row * 24 + 12 << 8);
		w.player.properties[12] = facing;
		// The world picks w.target and w.actionCursor on its own frames, so reading them right
		// after the move could give stale values.
		Thread.sleep(150);
	}

	@Test
	public void a_pickingUpAShellAddsIt() throws Exception {
		w = Phone.newGame();
		int shells = w.getResourceCount(57);
		// Fire with nothing in front does nothing, then or later.
		standAt(11, 9, 4);
		// Facing 4 looks one row down, so the shell added next at row 12 lies in front. This
		// earlier press must not pick it up once it arrives.
		Phone.press(53);
		w.addSprite(w.createSpriteAt(57, 9 * 24 + 12 << 8, 12 * 24 + 12 << 8));
		Thread.sleep(600);
		assertEquals(shells, w.getResourceCount(57));
		assertEquals("the pick-up cursor", 5, w.actionCursor);
		Phone.press(53);
		Thread.sleep(600);
		assertEquals(shells + 1, w.getResourceCount(57));
	}

	@Test
	public void b_diggingTurnsTheGround() throws Exception {
		standAt(5, 13, 16);
		assertEquals("the dig cursor", 1, w.actionCursor);
		Phone.press(53);
		Thread.sleep(600);
		// The dug cell is one column to the right of the player, so facing 16 points that way.
		assertEquals(7, w.getValue(5, 14));
	}

	@Test
	public void c_aTreeWithoutTheAxeShowsNoIconAndFireLeavesItStanding() throws Exception {
		standAt(5, 6, 4);
		assertEquals("the fire's cursor", 7, w.actionCursor);
		// From the same cell, facing 4 meets the fire and facing 8 meets the tree.
		standAt(5, 6, 8);
		Sprite tree = w.target;
		assertEquals("no icon", -1, w.actionCursor);
		Phone.press(53);
		Thread.sleep(300);
		assertTrue("the trunk stands", tree.active && !tree.defeated);
		assertTrue(!w.hasItem(0));
	}

	@Test
	public void ca_theCrateStandsAtItsCellAndGivesTheToolThatIsFound() throws Exception {
		// Facing down from row 14 reaches the crate at row 15, as the tile checks below confirm.
		standAt(14, 6, 4);
		assertEquals("the crate", 3, w.target.kind);
		assertEquals(6, w.target.tileX());
		assertEquals(15, w.target.tileY());
		Phone.press(53);
		Thread.sleep(300);
		assertTrue(w.hasItem(0));
		assertTrue("no tool of a later chapter", !w.hasItem(2) && !w.hasItem(3));
	}

	@Test
	public void d_choppingATreeWithTheAxeFellsItForLogs() throws Exception {
		// Adds resource 2, after which a tree shows the chop cursor.
		w.addResource(2, 1, false, 0);
		standAt(5, 4, 16);
		assertEquals("the chop cursor", 3, w.actionCursor);
		chopTheFacedTree();
		// One felled tree leaves three logs, and test h counts on them still lying there.
		assertEquals(3, logs().size());
	}

	/** Presses fire at the faced tree until it falls. */
	static void chopTheFacedTree() throws Exception {
		Sprite tree = w.target;
		// At most 40 presses, 150 ms apart, about six seconds; flags[0] marks the tree as felled.
		for (int i = 0; i < 40 && !tree.flags[0]; i++) {
			Phone.press(53);
			Thread.sleep(150);
		}
		assertTrue("felled", tree.flags[0]);
	}

	@Test
	public void e_fishingCastsTheFloatOnTheWaterWhereAFishBitesAtTheBait() throws Exception {
		w.addResource(3, 1, false, 0);
		w.addResource(54, 5, false, 0);
		standAt(2, 10, 2);
		assertEquals("the fishing cursor", 0, w.actionCursor);
		int bait = w.getResourceCount(54);
		Phone.press(53);
		for (int i = 0; i < 400 && w.fishingPhase < 3; i++)
			Thread.sleep(25);
		assertEquals("a bite", 3, w.fishingPhase);
		assertEquals("it took bait", bait - 1, w.getResourceCount(54));
		// Reeling in while the fish does not pull lands it.
		for (int i = 0; i < 300 && w.fishingPhase == 3; i++) {
			if (w.pullEnd == -1)
				Phone.press(53);
			else
				Thread.sleep(25);
		}
		assertEquals("landed", 0, w.fishingResult);
		// The catch is counted only after this pause, as one of resources 44, 45 or 46.
		Thread.sleep(1500);
		int fish = w.getResourceCount(44) + w.getResourceCount(45) + w.getResourceCount(46);
		assertEquals("the catch", 1, fish);
	}

	@Test
	public void f_aSpearThrownAtACreatureKillsItForItsLoot() throws Exception {
		// Fishing can leave an action state open, which would block the throw.
		if (w.actionState != -1)
			w.exitState();
		// After fishing the player rests a second.
		Thread.sleep(1100);
		w.addResource(55, 2, false, 0);
		final Sprite boar = Sprite.spawnAt(10 * 24 + 12 << 8, 13 * 24 + 12 << 8, 0);
		w.addSprite(boar);
		standAt(10, 10, 4);
		assertEquals("the throw cursor", 2, w.actionCursor);
		// The key is held for about 400 ms instead of being tapped, and the boar is moved back to
		// its cell each frame so it is still in line when the spear flies.
		Util.mainCanvas.keyPressed(53);
		for (int i = 0; i < 20; i++) {
			// keeps the boar where it was while the spear is made ready
			boar.setX(10 * 24 + 12 << 8);
			boar.setY(13 * 24 + 12 << 8);
			Thread.sleep(20);
		}
		Util.mainCanvas.keyReleased(53);
		for (int i = 0; i < 100 && boar.properties[25] != 4; i++) {
			boar.setX(10 * 24 + 12 << 8);
			boar.setY(13 * 24 + 12 << 8);
			Thread.sleep(20);
		}
		assertEquals("the spear killed it", 4, boar.properties[25]);
		// Of the two spears given, one is used up by the throw.
		assertEquals(1, w.getResourceCount(55));
		// From row 12, facing down looks at row 13, where the boar died and its loot lies.
		standAt(12, 10, 4);
		assertEquals("the pick-up cursor", 7, w.actionCursor);
		int loot = w.getResourceCount(44);
		Phone.press(53);
		Thread.sleep(300);
		assertEquals("its loot", loot + 1, w.getResourceCount(44));
	}

	@Test
	public void g_aHarvestedBushAndAFelledTreeGrowBackAfterTenMinutes() throws Exception {
		standAt(15, 13, 16);
		assertEquals("the harvest cursor", 4, w.actionCursor);
		Phone.press(53);
		Thread.sleep(300);
		assertEquals(9, w.getValue(15, 14));
		// Command 25 with intFields[0] = 0 enters room 0 again, and clockChanged makes the world
		// check growth against the clock.
		Command enter = new Command(25);
		enter.intFields[0] = 0;
		w.addMessage(enter);
		Thread.sleep(300);
		w.clockChanged = true;
		Thread.sleep(500);
		assertEquals("not before its time", 9, w.getValue(15, 14));
		// Adding 11 minutes to the clock offset passes the ten-minute regrowth, so the bush cell
		// goes from 9 to 2.
		w.clockOffset += 11 * 60000;
		w.addMessage(enter);
		Thread.sleep(300);
		w.clockChanged = true;
		Thread.sleep(500);
		assertEquals("grown back as a place to dig", 2, w.getValue(15, 14));
		standAt(5, 4, 16);
		// Test h chops this tree a second time and relies on it having grown back here.
		assertEquals("the tree felled before is grown back for the axe", 3, w.actionCursor);
	}

	/** Whether a thing of the type lies in the room at exactly that place. */
	static boolean liesAt(int type, int x, int y) {
		// The position must match exactly, so a thing that moved even one unit no longer counts.
		for (Sprite s = w.spriteHead; s != null; s = s.next)
			if (s.kind == 9 && s.properties[0] == type && s.x == x && s.y == y)
				return true;
		return false;
	}

	/** The logs that lie in the room. */
	static java.util.Vector logs() {
		java.util.Vector logs = new java.util.Vector();
		for (Sprite s = w.spriteHead; s != null; s = s.next)
			if (s.kind == 9 && s.properties[0] == 6)
				logs.addElement(s);
		return logs;
	}

	@Test
	public void h_logsLeftOnTheGroundAreThereAfterAnotherRoomAndRandomShellsAreNotKeptAndTheStumpGivesNoMore() throws Exception {
		chopTheFacedTree();
		java.util.Vector logs = logs();
		// Three logs from test d and three from this second felling.
		assertEquals("the tree's logs, felled twice", 6, logs.size());
		// The shell is one unit to the right of the cell centre.
		Sprite shell = w.createSpriteAt(57, (9 * 24 + 12 << 8) + 1, 12 * 24 + 12 << 8);
		w.addSprite(shell);
		Thread.sleep(100);
		Command enter = new Command(25);
		// Enters room 4 and then room 0, since 4 - 4 = 0 and the next step to -4 ends the loop.
		for (int room = 4; room >= 0; room -= 4) {
			enter.intFields[0] = room;
			w.addMessage(enter);
			Thread.sleep(500);
		}
		for (int i = 0; i < logs.size(); i++) {
			Sprite log = (Sprite) logs.elementAt(i);
			assertTrue("a log lies where it was left", liesAt(6, log.x, log.y));
		}
		assertTrue("the shell is not kept", !liesAt(57, shell.x, shell.y));
		assertEquals("room 4's line, still open", Board.getString(267), Phone.closeDialog(w));
		standAt(5, 4, 16);
		assertEquals("the stump", 12, w.target.kind);
		assertEquals("no chop icon on the stump", -1, w.actionCursor);
		// Fire is pressed up to 20 times, stopping as soon as the log count grows.
		for (int i = 0; i < 20 && logs().size() == logs.size(); i++) {
			Phone.press(53);
			Thread.sleep(150);
		}
		assertEquals("no more logs", logs.size(), logs().size());
	}

	@Test
	public void i_logsInThePlayersRoomAreThereAfterQuitAndContinue() throws Exception {
		java.util.Vector logs = logs();
		SaveTest.quitAndContinue();
		// Quitting and continuing builds a new world, so the shared reference must be taken again.
		w = Util.mainCanvas.world;
		Thread.sleep(500);
		assertEquals("the logs, once each", logs.size(), logs().size());
		for (int i = 0; i < logs.size(); i++) {
			Sprite log = (Sprite) logs.elementAt(i);
			assertTrue("a log lies where it was left", liesAt(6, log.x, log.y));
		}
	}
}
