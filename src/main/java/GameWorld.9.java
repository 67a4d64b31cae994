import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameWorld
{
	public static byte[] shortTable;
	
	public static final int[] bandSizes = { 32 * 24, 32 * 32, 32 * 40 };
	public static final int[] defaultLimits = { 800, 1000, 1000 };
	public static final int[] bandCounts = { 128, 128, 128 }; 
	
	public static byte cacheBuffer[];
	public static byte dataBlockB[];
	public static final byte[] tileCodes = { 30, 27, 26, 31, 29, 28 };
	public static byte blockedTiles[];
	public static byte allowedTiles[];
	public static final byte levelCodes[] = { 54, 5, 55, 10, };
	public static byte levelValues[];
	public static short costs[];
	public static byte dataBlockL[];
	public static byte fadeData[];
	public static byte colorBytes[];
	public static byte dataBlockN[];
	public static byte dataBlockP[];
	public static short valueTable[];
	
	public static int bufferLength;

	public static GameWorld instance;
	
	public int halfWidth;
	public Vector pendingEvents = new Vector();
	public Sprite currentRoom;
	public short groupMembers[][] = new short[22 + 1][0];
	public int currentIndex = -1;
	
	public static int scale;
	
	public static ImageSet bossSheet;
	public static ImageSet cloudSheet;
	public static ImageSet animSheets[];
	public static ImageSet gridImages[];
	public static ImageSet doorSheets[];
	public static ImageSet cursorImage;
	public static ImageSet display;
	public static byte configBytes[];
	public int delayTimer;
	public int budget;
	public static int[] menuOrder;
	public int menuItems[];
	public int mode;
	public int menuIndex;
	public int firstVisible;
	public int cursor;
	public int visibleRows;
	public int dialogStep;
	public int dialogCount;
	public int rowGap;
	public int listX;
	public int rowHeight;
	public String hint;
	public int listTop;
	public int listHeight;
	public String hintLines[];
	public boolean enabled[];
	public int indices[];
	public boolean checked[];
	public boolean checked2[];
	public boolean gameOver;
	public boolean bonusMode;
	public short inventoryCounts[] = new short[12 * 3];
	public boolean menuWide;
	
	public int lastKind = -1;
	public int itemIds[];
	public int counters2[];
	public short eventQueue2[] = new short[0];
	public Sprite bossRoom;
	public short enemyTypes[];
	public short extraData[] = new short[0];
	public int hitTableA[];
	public int hitTableB[];
	public boolean autoScroll2;
	
	public static char charMap[];
	
	public final String typeLabel(int index)
	{
		if (shortTable[index] == 0)
			return Board.getText(74);
		if (shortTable[index] == 1)
			return Board.getText(75);

		return Board.getText(76);
	}

	public final String difficultyLabel(int kind)
	{
		if (kind == 21 || kind == 24 || kind == 25)
			return Board.getText(76);

		if (Util.lookup(levelValues, kind) < 10)
			return Board.getText(76);
		
		if (Util.lookup(levelValues, kind) < 20)
			return Board.getText(75);

		return Board.getText(74);
	}
	
	public final void clearCaches()
	{
		checked2 = checked2 = checked = null;
		indices = null;
	}
	
	public final void processTurn()
	{
		// Only acts while a list selection is active
		if (!gameOver)
			return;

		if (checked != null && checked[cursor])
			return;

		if (checked2 != null && checked2[cursor])
		{
			if (mode == 0 && !bonusMode)
			{
				final short kind = enemyTypes[indices[cursor]];

				int time = costs[kind] * 1000 * 2;

				delayTimer = Math.min(100 * 1000, delayTimer + time);

				consumeResource(kind, 1);
			}
			else if (mode == 4 && bonusMode)
			{
				int i = 0;
				
				int idx = 0;

				Vector actionsList = new Vector();
				Vector idList = new Vector();
				
				// Entries: a count of pairs to take, then a count of pairs to collect
				for (; i < extraData.length; )
				{
					int subCount = extraData[i++] * 2;
					
					for (int j = i; j < i + subCount; j += 2)
					{
						final short key = extraData[j];
						final short value = extraData[j + 1];
						
						if (idx == indices[cursor])
							takeResource(key, value, false);
					}
					
					i += subCount;
					
					subCount = extraData[i++] * 2;
					
					for (int j = i; j < i + subCount; j += 2)
					{
						final short key = extraData[j];
						final short value = extraData[j + 1];
						
						if (idx == indices[cursor])
						{
							actionsList.addElement(new Integer(key));
							idList.addElement(new Integer(value));
						}
					}
					
					i += subCount;
					
					if (idx == indices[cursor])
						break;
					
					idx++;
				}

				hitTableA = new int[actionsList.size()];
				for (int j = 0; j < hitTableA.length; j++)
					hitTableA[j] = ((Integer) actionsList.elementAt(j)).intValue();

				hitTableB = new int[idList.size()];
				for (int j = 0; j < hitTableB.length; j++)
					hitTableB[j] = ((Integer) idList.elementAt(j)).intValue();

				enterState(5);
			}
			else if (mode == 6)
			{
				int idx = indices[cursor];

				if (counters2[idx] != -1 && counters2[idx] <= 0)
					return;

				if (counters2[idx] > 0)
				{
					// Limited stock
					counters2[idx]--;

					// Count this purchase per kind and item
					boolean added = false;
					
					for (int j = 0; j < eventQueue2.length; j += 3)
					{
						if (eventQueue2[j] == lastKind &&
						eventQueue2[j + 1] == itemIds[idx])
						{
							eventQueue2[j + 2]++;
							
							added = true;
						}
					}
					
					if (!added)
					{
						eventQueue2 = Util.concat(eventQueue2, new short[] { (short)lastKind, (short)itemIds[idx], 1 });
					}
				}

				int kind = itemIds[idx];
				
				// Get amount
				int amount = Util.lookup(levelCodes, kind);
				if (amount == -1)
					amount = 1;

				budget -= amount * costs[kind];

				addResource(kind, amount, true, 0);
				refreshState();
			}
			else if (mode == 7)
			{
				final short kind = enemyTypes[indices[cursor]];

				budget += costs[kind];

				consumeResource(kind, 1);
			}

			return;
		}
	}

	public final void paintMenu(Graphics dest)
	{
		// Clear the area below the top offset
		dest.setColor(0x000000);
		dest.fillRect(0, halfWidth, 240, 320 - halfWidth);

		if (!bonusMode)
		{
			int x = 0 + (240 - menuItems.length * cloudSheet.width >> 1);
			final int h1 = dialogStep;
			final int h2 = h1 + 4;

			for (int i = 0; i < menuItems.length; i++)
			{
				final int h = (i == menuIndex) ? h1 : h2;

				cloudSheet.draw(dest, x, h);

				animSheets[menuOrder[menuItems[i]]].draw(dest, x + (cloudSheet.width >> 1) - (animSheets[i].width >> 1), h);

				x += cloudSheet.width;
			}
		}

		final int newy = dialogStep + (bonusMode ? 0 : dialogCount);

		paintFloor(dest, newy);
		
		if (menuWide)
		{
			cursorImage.draw(dest, 1, newy - 1 - cursorImage.height);
			
			dest.setColor(0xFFFFFF);
			Util.drawText(dest, Config.smallFont, "" + budget, 2, 2 + cursorImage.width, newy - 1, Graphics.BASELINE | Graphics.LEFT); 
		}
		
		dest.setColor(0x756642);
		final int h = dialogStep + (bonusMode ? 0 : cloudSheet.height) + 4;

		if (hint != null)
		{
			Util.drawText(dest, Config.largeFont, hint, 2, 120, h, Graphics.HCENTER | Graphics.TOP);
		}

		int newy2 = listTop;
		boolean extendLeft = false;

		if (hintLines != null)
		{
			for (int i = firstVisible, row = 0; i < hintLines.length && row < visibleRows; i++, row++)
			{
				boolean selected = enabled != null && i > 0 && !enabled[i];

				if (selected)
					newy2 -= 2;

				int mx = 2;
				
				if (Config.iconsEnabled && mode == 3 && enabled[i])
				{
					if (checked[i])
						Sprite.drawImage(dest, configBytes[20], Board.frame(2), 9, newy2 - (Board.imageHeight(configBytes[20]) - Board.lineHeight >> 1));
					else
						Sprite.drawImage(dest, configBytes[20], Board.frame(3), 9, newy2 - (Board.imageHeight(configBytes[20]) - Board.lineHeight >> 1));
				}
				
				if (gameOver && i == cursor)
				{
					dest.setColor(0xDBBA93);
					dest.fillRect(listX - 2, newy2 - 2, 240 - ((listX - 2) << 1), rowHeight + 4);
				}

				if (checked != null && checked[i])
					dest.setColor(0x756642);
				else
					dest.setColor(0x000000);

				int textX = listX;
				
				if (Config.iconsEnabled && mode == 3 && enabled[cursor])
					textX += (bossRoom.y + listX);

				Util.drawText(dest, Config.smallFont, hintLines[i], mx, textX, newy2, Graphics.TOP | Graphics.LEFT); 

				newy2 += rowHeight + rowGap;

				if (selected)
					newy2 += 2;
			}

			extendLeft = gameOver && checked2 != null && checked2[cursor];
			
			// Scroll arrows and scrollbar
			if (hintLines.length > visibleRows)
			{
				newy2 = listTop;
				
				int newy1 = listTop + listHeight;
				
				Util.arrows[3].draw(dest, 240 - Util.arrows[3].width >> 1, newy2 - Util.arrows[0].height - 3);
				Util.arrows[2].draw(dest, 240 - Util.arrows[3].width >> 1, newy1);
				
				final int yd = newy1 - newy2;
				
				final short xd = display.width;
				final short yd2 = display.height;
				
				int base = (240 - (xd >> 1)) - 3;

				dest.setColor(0x000000);
				dest.drawLine(base, newy2, base, newy1 - 2);

				int tmp = (yd - yd2);
				
				int totalLines = hintLines.length - visibleRows;

				final int percent = totalLines != 0 ? Math.min(100, 100 * firstVisible / totalLines) : 0;
						
				newy2 += (tmp * percent) / 100;		
				
				display.draw(dest, base - (xd >> 1), newy2);
			}
		}

		if (mode == 2)
		{
			int h2 = dialogStep + dialogCount + Util.textHeight(Config.smallFont, 2) + 8;

			if (currentIndex < 16)
			{
				dest.setColor(0x756642);
				Util.drawText(dest, Config.smallFont, "\"" + getDescription(currentIndex) + "\"",
					2, 120, h2, Graphics.HCENTER | Graphics.TOP);
			}

			int size = gridImages[0].width << 2;

			int x = 240 - size >> 1;
			int yd = size / 4;

			int y = listTop + (320 - listTop - size >> 1);
			y -= 8;

			int ii = 0;
			
			for (int i2 = 0; i2 < 4; i2++)
			{
				for (int j2 = 0; j2 < 4; j2++)
				{
					gridImages[ii].draw(dest, x + j2 * yd, y + i2 * yd);

					ii++;
				}
			}

			// Markers as (x, y, type) triples scaled onto the grid
			for (int j = 0; j < inventoryCounts.length; j += 3)
			{
				final short v1 = inventoryCounts[j];
				final short v2 = inventoryCounts[j + 1];

				final int markerX = (((100 * v1) / scale) * yd) / 100;
				final int markerY = (((100 * v2) / scale) * yd) / 100;

				int oi = 4;

				switch (inventoryCounts[j + 2])
				{
				case -2:
					oi = 0;
					break;

				case -3:
					oi = -1;
					break;

				case 3:
					oi = 3;
					break;

				case 0:
				case 1:
					oi = 1;
					break;

				case 2:
					oi = 2;
					break;
				}

				if (oi < 0)
					continue;
					
				doorSheets[oi].draw(dest, (x + markerX) - (doorSheets[oi].width >> 1), 
					(y + markerY) - (doorSheets[oi].height >> 1));
			}
		}

		if (extendLeft)
			Util.softKeys.paint(dest, 3);
		else Util.softKeys.paint(dest, 1);

		paintHud(dest, false);
	}

	private void paintFloor(Graphics dest, int startY)
	{
		for (int y = startY; y < 320; y += bossSheet.height)
			bossSheet.draw(dest, 0, y);
	}

	private boolean isAllowed(int terrain)
	{
		if (Util.contains(terrain, blockedTiles))
		{ 
			if (terrain >= 21 && terrain <= 25)
				return false;
			
			return true; 
		}
		
		if (Util.contains(terrain, tileCodes) || Util.contains(terrain, allowedTiles))
			return true;

		return false;
	}

	public static final void drawUpperText(Graphics dest, String string, 
		int x, int y, int anchor)
	{
		StringBuffer sb = new StringBuffer(string);
		
		final int len = sb.length();
		
		for (int i = 0; i < len; i++)
		{
			final char c1 = sb.charAt(i);
			
			final int pos = Util.mapChar(charMap, c1);
			
			if (pos != -1)
				sb.setCharAt(i, (char)pos);
			else
			{
				final char c2 = Character.toUpperCase(c1);

				if (c2 != 191)
					sb.setCharAt(i, c2);
			}
		}
		
		Board.drawString(dest, sb.toString(), x, y, anchor);
	}

	public static final void paintOverlay(Graphics dest, int layer, 
		int left, int top, boolean flag)
	{
		if (layer != 0x1000000)
			return;
		
		Sprite sprite = Sprite.world.currentRoom;
		
		final int camX = Board.cameraX();
		final int camY = Board.cameraY();
		
		for (; sprite != null; sprite = sprite.next)
			sprite.draw(dest, left - camX, instance.halfWidth + (top - camY));
	}
	
	public final boolean containsSlot(int id)
	{
		for (int i = 0; i < groupMembers[currentIndex].length; i++)
			if (groupMembers[currentIndex][i] == id)
				return true;

		return false;
	}

	public final void buildLevel()
	{
		if (!autoScroll2)
		{ 
			// Apply the level's property table
			final int group = Board.loadGroup(33554432);

			final int lenToSet = Board.count(group);

			for (int i = 0; i < lenToSet; i++)
			{ 
				final byte prop = Board.byteAt(group, i, 0);

				final int valToSet = Board.valueAt(group, i);

				configBytes[prop] = (byte)valToSet;
			}

			int i = 0;

			final int shots = Board.count(group);
			
			for (int j = 0; j < shots; j++)
			{
				final int x = Board.xAt(group, j) << 8;
				final int y = Board.yAt(group, j) << 8;

				final byte id = Board.byteAt(group, j, 0);

				if (id == 30 || id == 32)
				{ 
					final byte clan = Board.byteAt(group, j, 1);

					Sprite sprite = 
						Sprite.createGroup(id, clan == -1 ? -1 : tileCodes[clan], x, y);

					// Shift by the anchor offset
					sprite.setX(sprite.posX - (sprite.anchorX << 8));
					sprite.setY(sprite.posY - (sprite.anchorY << 8));

					Sprite part = sprite.parts[0];

					part.setX(sprite.parts[0].posX - (sprite.anchorX << 8));
					part.setY(sprite.parts[0].posY - (sprite.anchorY << 8));

					Sprite extraPart = Config.extraLayer ? sprite.parts[1] : null;

					if (Config.extraLayer)
					{ 
						extraPart.setX(sprite.parts[1].posX - (sprite.anchorX << 8));
						extraPart.setY(sprite.parts[1].posY - (sprite.anchorY << 8));

						addSprite(extraPart);
					}

					addSprite(sprite);
					addSprite(part);

					if (clan == -1)
					{
						part.params[2] = -1;
						part.params[3] = -1;
					}
					else
					{
						final int[] tmp2 = Sprite.groupFrames(tileCodes[clan]);

						part.params[2] = tmp2[0];
						part.params[3] = tmp2[1];
					}

					// Save slot id
					sprite.params[3] = i;

					sprite.states[0] = containsSlot(i);

					if (sprite.states[0])
					{ 
						part.visible = false;

						if (Config.extraLayer)
							extraPart.visible = false;
					}
				}
				else if (id == 31)
				{
					final Sprite relative = Sprite.create(3, configBytes[31], x, y);

					relative.limitX = relative.y;
					relative.limitY = relative.limitX;

					relative.updateBounds();

					relative.setX(relative.posX - (relative.anchorX << 8));
					relative.setY(relative.posY - (relative.anchorY << 8));

					relative.setFlag(1);
					relative.setFlag(4);

					// Save slot id
					relative.params[0] = i;

					relative.states[0] = containsSlot(i);

					addSprite(relative);
				}
				else if (id == 29)
				{
					Sprite sprite = Sprite.create(4, configBytes[29], x, y);

					sprite.setX(sprite.posX - 1280);

					sprite.limitX = Util.toFixed(60);
					sprite.limitY = Util.toFixed(25);
					
					sprite.updateBounds();

					sprite.setX(sprite.posX - (sprite.anchorX << 8));
					sprite.setY(sprite.posY - (sprite.anchorY << 8));

					sprite.setFlag(1);
					sprite.setFlag(4);

					addSprite(sprite);
				}
				
				i++;
			}

			Board.unloadGroup(33554432);
		}

		Board.setLayer(0, 1, true);
		Board.setLayer(16777216, 1, true);
	}

	// Column wipe: each column fills with a one-step delay after the previous one
	public static final void paintShade(Graphics dest, int step, int direction)
	{
		final int columns = 8;
		final int columnWidth = 31;
		final int delay = 1;
		final int steps = 9;

		dest.setColor(0x000000);

		for (int i = 0; i < columns; i++)
		{
			int progress = step - i * delay;

			if (progress < 0)
				progress = 0;

			int width;

			if (progress >= steps)
				width = columnWidth;
			else
				width = (columnWidth * progress) / steps;

			int left;

			if (direction == 1)
			{
				left = i * columnWidth + width;
				width = columnWidth - width;
			}
			else left = i * columnWidth;

			dest.fillRect(left, 0, width, 320);
		}
	}

	public final void showHelp()
	{
		Config.openScreen(3, dataBlockL[currentIndex]);
	}
}
