/*
 * Works the item, shop, selling and cooking menus of one shared world in name order, checking
 * resource counts after each step. shop hands the world command 36 the way an actor's script
 * would, and closeMenu returns to mode 0, 0. The last test checks the weighted pick directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	static GameWorld w;

	static void closeMenu() throws Exception {
		// The right soft key leaves any open menu.
		Phone.press(-7);
		Thread.sleep(150);
		assertTrue(w.isMode(0, 0));
	}

	static void shop(int[] goods, int[] stock) throws Exception {
		Command offer = new Command(36);
		offer.intArrayFields[0] = goods;
		offer.intArrayFields[1] = stock;
		// As an actor's script hands it on: its node is the list of actor 0.
		offer.nodeB = new Tile();
		offer.nodeB.actorIndex = 0;
		w.addMessage(offer);
		Thread.sleep(200);
		// Mode 6 is the shop.
		assertEquals(6, w.mode);
	}

	@Test
	public void a_eatingRefillsEnergy() throws Exception {
		w = Phone.newGame();
		w.addResource(16, 2, false, 0);
		Phone.press(-7);
		assertTrue("the items menu", w.isMode(1, 0) && w.mode == 0);
		w.energy = 30000;
		Phone.press(53);
		// Food 16 adds 5 * 2000 energy, so 30000 becomes 40000, and one piece is used up.
		assertEquals(30000 + 5 * 2000, w.energy);
		assertEquals(1, w.getResourceCount(16));
	}

	@Test
	public void b_leftAndRightGoRoundTheMenus() throws Exception {
		for (int i = 1; i <= 6; i++) {
			Phone.press(54);
			// Six presses go through modes 1 to 5 and wrap back to 0.
			assertEquals(i % 6, w.mode);
		}
		closeMenu();
	}

	@Test
	public void c_theShopSellsForShellsButNotWithTooFew() throws Exception {
		w.addResource(57, 3, false, 0);
		shop(new int[] { 54 }, new int[] { -1 });
		Phone.press(53);
		closeMenu();
		// Five bait cost five shells, so with three shells nothing is bought.
		assertEquals("five bait cost five shells", 0, w.getResourceCount(54));
		w.addResource(57, 2, false, 0);
		shop(new int[] { 54 }, new int[] { -1 });
		Phone.press(53);
		closeMenu();
		assertEquals(5, w.getResourceCount(54));
		assertEquals(0, w.getResourceCount(57));
		shop(new int[] { 54 }, new int[] { -1 });
		Phone.press(54);
		assertEquals("the selling menu", 7, w.mode);
		// Moves the cursor down at most five times until the held item is bait.
		for (int i = 0; i < 5 && w.heldItems[w.indices[w.cursor]] != 54; i++)
			Phone.press(56);
		Phone.press(53);
		closeMenu();
		assertEquals(4, w.getResourceCount(54));
		assertEquals(1, w.getResourceCount(57));
		w.addResource(57, 9, false, 0);
		shop(new int[] { 54 }, new int[] { 2 });
		Phone.press(53);
		closeMenu();
		shop(new int[] { 54 }, new int[] { -1 });
		assertTrue("a good bought while its stock was limited stays on sale unlimited", w.indices.length > 0);
		Phone.press(53);
		closeMenu();
		// Bait goes 4 + 5 + 5 = 14, and shells go 1 + 9 - 5 - 5 = 0.
		assertEquals(14, w.getResourceCount(54));
	}

	@Test
	public void d_cookingAtTheFireTakesTheIngredientsAndGivesTheDishAfterItsTime() throws Exception {
		Command recipe = new Command(35);
		// Command 35 sets a recipe: one of ingredient 17 gives one of dish 47.
		recipe.intArrayFields[0] = new int[] { 17, 1 };
		recipe.intArrayFields[1] = new int[] { 47, 1 };
		w.addMessage(recipe);
		w.player.setX(7 * 24 + 12 << 8);
		w.player.setY(6 * 24 + 12 << 8);
		w.player.properties[12] = 8;
		Thread.sleep(150);
		assertEquals("the fire's cursor", 7, w.actionCursor);
		Phone.press(53);
		assertEquals("the cooking menu", 4, w.mode);
		Phone.press(53);
		assertTrue("not without the ingredient", w.isMode(1, 0));
		closeMenu();
		w.addResource(17, 1, false, 0);
		Phone.press(53);
		Phone.press(53);
		assertEquals(0, w.getResourceCount(17));
		// Cooking takes time, so the dish is counted only after this pause.
		Thread.sleep(3500);
		assertEquals(1, w.getResourceCount(47));
	}

	@Test
	public void e_theWeightedPickFollowsTheWeights() throws Exception {
		assertEquals(5, w.pickWeighted(1, new byte[] { 5, 100 })[0]);
		// With a second byte of 100 the first byte, 5, is picked; with 0 nothing is picked and -1
		// comes back.
		assertEquals(-1, w.pickWeighted(1, new byte[] { 5, 0 })[0]);
	}
}
