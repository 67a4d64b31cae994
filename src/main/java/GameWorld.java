import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
	public static int chapterIndex;
	public static final byte[] cursorTypes = {0, 1, 2, 3, 4, -1, 5};
	public static byte[][] matrixData;
	public static final int[] colorTable = {16777215, 16759482, 16746375, 16730441, 16711680};
	public static final byte[] hitLimits = {6, 8, 10};
	public static final int[] timeLimits = {800, 700, 600};
	public static final int[] scoreThresholds = {25600, 38400, 51200};
	public static final int[] bandSizes = {768, 1024, 1280};
	public static final int[] cellHeights = {900, 800, 800};
	public static final int[] attackChance = {50, 55, 60};
	public static final int[] defaultLimits = {800, 1000, 1000};
	public static final int[] delayTimes = {500, 800, 1000};
	public static final int[] bandCounts = {128, 128, 128};
	public static final byte[] codeOrder = {1, 2, 3};
	public static final byte[] pageIds = {70, 71};
	public static final byte[] sfxIds = {6, 11};
	public static final byte[] saveMarkers = {11, 57};
	public static byte[] cacheBuffer;
	public static byte[] dataBlockB;
	public static final byte[] itemCodes = {72, 73, 74, 75, 76, 77};
	public static byte[] dataBlockC;
	public static final byte[] tileCodes = {30, 27, 26, 31, 29, 28};
	public static byte[] blockedTiles;
	public static final byte[] frameCodes = {32, 33, 34, 35, 36, 37};
	public static final byte[] equipmentIds = {2, 3, 12, 13, 0, 4, 14, 15};
	public static final byte[] altGroupIds = {4, 14, 15, 3, 12, 13};
	public static final byte[] fireCodes = {4, 14, 15};
	public static final byte[] frameSetB = {3, 12, 13};
	public static byte[] dataBlockE;
	public static byte[] dataBlockF;
	public static final byte[] fixedIds = {55};
	public static byte[] dataBlockG;
	public static final byte[] countKeys = {54, 5, 55, 10};
	public static byte[] dataBlockH;
	public static short[] costs;
	public static final byte[][] pairCodes = {{4, 2}, {14, 2}, {15, 2}, {2, 3}, {3, 0}, {12, 0}, {13, 0}, {0, 1}};
	public static byte[] dataBlockI;
	public static byte[][] byteMatrixB;
	public static final byte[] keyMap = {1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0};
	public static final byte[] defaultRanks = {16, 16, 17, 16, 18, 16, 19, 17, 20, 17, 21, 17, 22, 17};
	public static byte[][] animTables;
	public static byte[] blockIds;
	public static final byte[] blockedIds;
	public static final byte[] codeSetC;
	public static byte[] dataBlob;
	public static byte[] dataBlockL;
	public static byte[] fadeData;
	public static byte[] colorBytes;
	public static byte[] dataBlockN;
	public static byte[] dataBlockO;
	public static byte[] dataBlockP;
	public static byte[] dataBlockQ;
	public static byte[] dataBlockR;
	public static final byte[] rowWidths;
	public static byte[][] byteMatrixD;
	public static byte[][] byteMatrixE;
	public static byte[][] byteMatrixF;
	public static byte[][] byteMatrixG;
	public static short[] shortTable;
	public static short[] scores;
	public static short[] shortTableC;
	public static final short[][] directionOffsets;
	public static final byte[][] offsetTable;
	public static final byte[][] motionTable;
	public static final int[] itemCodes2;
	public static final int bufferLength;
	public static final int MAX_LEVEL;
	public static final int[] bonusSteps;
	public static GameWorld instance;
	public int cameraX;
	public int cameraX2;
	public int cameraY;
	public int selectedIndex = -1;
	public boolean fitsWidth;
	public boolean fitsHeight;
	public boolean hasPendingMessage;
	public boolean lockedPortrait;
	public int pickupCount;
	public int hitCount;
	public int deathCount;
	public int scrollYPx;
	public int scrollVelX;
	public int scrollVelY;
	public int offsetX;
	public Calendar calendar;
	public Date startDate;
	public int offsetY;
	public boolean checkFlag;
	public int cameraLimit;
	public int scrollY;
	public int offsetX2;
	public int halfWidth;
	public int viewWidth;
	public int viewHeight;
	public int scrollX;
	public int scrollSpeed;
	public int fadeLevel;
	public int frameCounter;
	public int currentSubMode;
	public int frameCounter2;
	public int cursorIndex;
	public int idleDeadline;
	public int scrollLimit = 5120;
	public boolean dialogOpen;
	public boolean paused;
	public boolean inputLocked;
	public int savedClipX;
	public int savedClipY;
	public int savedClipW;
	public int savedClipH;
	public Vector pendingEvents = new Vector();
	public Sprite player;
	public Sprite target;
	public Sprite spriteHead;
	public Sprite currentNode;
	public Sprite current;
	public Vector eventList = new Vector();
	public Vector spawnedEntities = new Vector();
	public Sprite chaser;
	public Vector actionQueue;
	public Tile activeCommand;
	public Tile[] commandSlots = new Tile[11];
	public Tile[] dialogues = new Tile[23];
	public Sprite[] actors = new Sprite[12];
	public short[][] flagGrid = new short[23][0];
	public short[][] counterGrid = new short[23][0];
	public short[] counters = new short[4];
	public short[] extraData = new short[0];
	public short[] ids;
	public byte[] rawBuffer;
	public byte[][] levels;
	public int currentChapter = -1;
	public int lastZone = -1;
	public int mapRows;
	public int cropWidth;
	public int cropHeight;
	public int mapWidth;
	public int mapHeight;
	public int maxScrollX;
	public int maxScrollY;
	public static final short[] directionOffsets2;
	public byte[][] layerData;
	public short[][] tileGrid;
	public int quarterScale = scale / 4;
	public Image[] tileImages;
	public boolean[][] markGrid;
	public static final int tileWidth;
	public static final int tileHeight;
	public static final int scale;
	public static ImageSet fontSheet;
	public static ImageSet blockImage;
	public static ImageSet heroSheet;
	public static ImageSet enemySheet;
	public static ImageSet itemSheet;
	public static ImageSet effectSheet;
	public static ImageSet menuSheet;
	public static ImageSet[] handImages;
	public static ImageSet[] assetImages;
	public static ImageSet bossSheet;
	public static ImageSet cloudSheet;
	public static ImageSet[] animSheets;
	public static ImageSet[] bubbleSprites;
	public static ImageSet[] cloudImages;
	public static ImageSet[] badgeSprites;
	public static ImageSet[] gridImages;
	public static ImageSet[] doorSheets;
	public static ImageSet saveImage;
	public static ImageSet cursorImage;
	public static ImageSet display;
	public boolean talkArmed;
	public ImageSet dialogSheet;
	public int[][] hitTable;
	public static int[] chapterSlots;
	public static final String[] resourceNames;
	public static byte[] configBytes;
	public int delayTimer;
	public int displayValue;
	public int budget;
	public int iconOffset;
	public String[] messageLines;
	public int messageY;
	public int bottomY;
	public int iconIndex;
	public int iconWidth;
	public int iconHeight;
	public int enemyType;
	public static final int[] emptyIndex;
	public static final int[] defaultOrder;
	public static final int[] menuOrder;
	public int[] itemIds;
	public int mode;
	public int menuIndex;
	public int firstVisible;
	public int cursor;
	public int dialogStep;
	public int dialogCount;
	public int rowGap;
	public int choiceCount;
	public int rowHeight;
	public int menuWidth;
	public String message;
	public int menuX;
	public int hintCount;
	public String[] hintLines;
	public boolean[] enabled;
	public int[] indices;
	public boolean[] checked;
	public boolean[] checked2;
	public boolean menuWide;
	public boolean bonusMode;
	public long deadline = -1L;
	public short[] inventoryCounts = new short[36];
	public boolean lootSeen;
	public int lastKind = -1;
	public int[] inventory;
	public int[] equipment;
	public short[] eventQueue2 = new short[0];
	public long eventTick;
	public Sprite bossRoom;
	public int animStepA;
	public int animStepB;
	public int animStepC;
	public short[] enemyTypes;
	public short[] enemyTimes;
	public short[] buildingTypes;
	public short[] bonusTypes;
	public String hint;
	public int hintFirst;
	public String[] creditLines;
	public ImageSet infoSheet;
	public long nextEventMillis;
	public long lastEventMillis;
	public Vector eventQueue = new Vector();
	public boolean[] objectivesDone = new boolean[40];
	public boolean[] badgesDone = new boolean[6];
	public boolean[] flagsLow = new boolean[10];
	public short[] counterValues = new short[40];
	public short[] extraCounters = new short[0];
	public int lastSlot = -1;
	public int lastSource;
	public int enemyIndex = -1;
	public int currentIndex = -1;
	public static final short[] stateDurations;
	public Sprite previousRoomRef;
	public Sprite currentRoom;
	public Sprite bossNext;
	public int hitTick;
	public int hitEndTick;
	public int bossUp;
	public int bossBandY;
	public int playerBandY;
	public int hitStep;
	public int lastHitTick;
	public int defense;
	public int attack;
	public int killStep;
	public int coinStep;
	public int bandHeight;
	public long lastHit;
	public int displayHp;
	public int selectedRow = -1;
	public int selectedColumn = -1;
	public int[] cellData;
	public int[] hitTableA;
	public int[] hitTableB;
	public String[] pageLines;
	public int pageIndex;
	public int pageScroll;
	public boolean loading;
	public static byte[] saveBuffer;
	public long nextEventTime;
	public static boolean debugMode;
	public static int debugLevel;
	public static int cursorFrame;
	public static long restartDelay;
	public static int cursorX;
	public static int cursorY;
	public static Sprite lastRoom;
	public static boolean initialized;
	public boolean autoScroll2;
	public String[] textLines;
	public long startTicks;
	public int loadX;
	public int loadY;
	public int pauseCount;
	public int loopCount;
	public static int lineSpacing;
	public int firstMarked;
	public int secondMarked;
	public String[] optionLabels;
	private boolean hasTimeLimit;
	private boolean hasWave;
	public boolean fastMode;
	public static char[] charMap;

	static {
		byte[] spareIds = {61, 11, 12, 13, 14, 15, 16, 17, 18};
		blockedIds = new byte[]{11, 12, 13, 14, 15, 16, 17, 18};
		codeSetC = new byte[]{73, 74, 75};
		rowWidths = new byte[]{5, 4, 6, 6, 4, 6, 6, 0, 0, 5, 5, 5, 4, 4, 4, 0};
		directionOffsets = new short[][]{{264, 277}, {278, 345}, {346, 403}, {404, 486}, {487, 552}, {553, 583},
				{584, 618}, {619, 647}};
		offsetTable = new byte[][]{{-4, -13, -3, -29}, {-7, -19, -8, -35}, {-9, -25, -10, -46}};
		motionTable = new byte[][]{{0, 0, 10, 27, 17, 32}, {-4, -8, 17, 43, 26, 52}, {-5, -10, 22, 57, 34, 69}};
		itemCodes2 = new int[]{2, 7, 8};
		bufferLength = itemCodes2[0];
		MAX_LEVEL = itemCodes2[itemCodes2.length - 1];
		bonusSteps = new int[]{5, 6};
		directionOffsets2 = new short[]{0, 2, 3};
		tileWidth = Util.scale(24);
		tileHeight = Util.scale(24);
		scale = tileWidth * 20;
		chapterSlots = new int[11];
		resourceNames = new String[]{"bird", "boar", "bonfire_smoke", "crate", "crosshair", "debris", "driftwood",
				"dude", "dude_dying", "dude_upper", "dude_upper_chopping", "emily", "emily_lyingdown", "fish",
				"fishingthing", "fish_shadow", "fruits", "hit", "ian", "icons", "isabelle", "leafs", "mike", "plants",
				"raft_rudder", "raft_sail", "ruby", "shell", null, null, null, null, "smoke", "snake_dead", "snake_h",
				"snake_v", "splash", "stephie", "tree_crown", "tree_crownb", "tree_log",
				Config.treeShadows ? "tree_shadow" : null, "tribal_kid", "tribal_man", "tribal_woman",
				"water_ripple", "woodchips"};
		configBytes = new byte[resourceNames.length + 1];
		emptyIndex = new int[]{0, 1, 2, 3, 4, 5};
		defaultOrder = new int[]{6, 7};
		menuOrder = new int[]{0, 1, 2, 3, 4, 5, 7, 6};
		stateDurations = new short[]{-1, 300, -1, -1, 300, 300, 200, 400};
		restartDelay = -1L;
		lineSpacing = 48;
		charMap = new char[]{'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158',
				'\u00e9', '\u00c9', '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3',
				'\u00e1', '\u00c1'};
	}

	public GameWorld(int startMode) {
		nextEventTime = -1L;
		firstMarked = -1;
		secondMarked = -1;
		try {
			instance = this;
			loadImages();
			Util.clearKeys();
			loadGameData();
			actionQueue = new Vector();
			if (!initialized) {
				initTables();
			}
			halfWidth = fontSheet.height >> 1;
			viewWidth = 240 - offsetX2;
			viewHeight = 320 - halfWidth;
			Sprite.world = this;
			startDate = new Date();
			calendar = Calendar.getInstance();
			if (!initialized) {
				Board.autoLoad = false;
				Board.fileCount = resourceNames.length + 1;
				Board.allocate(resourceNames.length + 1 + 3);
				for (int ix = 0; ix < resourceNames.length; ix++) {
					if (resourceNames[ix] != null) {
						int n = ix + 1;
						configBytes[n] = (byte) (ix + 1);
						Board.registerFile(ix + 1, resourceNames[ix] + ".dat");
						if (n == 12) {
							chapterSlots[3] = configBytes[n];
						} else if (n == 19) {
							chapterSlots[1] = configBytes[n];
						} else if (n == 21) {
							chapterSlots[2] = configBytes[n];
						} else if (n == 38) {
							chapterSlots[4] = configBytes[n];
						} else if (n == 23) {
							chapterSlots[0] = configBytes[n];
						} else if (n == 44) {
							chapterSlots[5] = configBytes[n];
							chapterSlots[6] = configBytes[n];
							chapterSlots[10] = configBytes[n];
						} else if (n == 45) {
							chapterSlots[7] = configBytes[n];
							chapterSlots[8] = configBytes[n];
						} else if (n == 43) {
							chapterSlots[9] = configBytes[n];
						}
					}
				}
				fadeData = new byte[]{6, configBytes[41], 11, configBytes[7], 57, configBytes[28], 58, configBytes[27],
						69, configBytes[13], 70, configBytes[25], 71, configBytes[26]};
			}
			initialized = true;

			initLayout();
			initSprites();

			for (int j = 0; j < 12; j++) {
				if (j == 11) {
					actors[j] = Sprite.createPlayer();
					player = actors[j];
				} else {
					actors[j] = Sprite.createActor(j);
				}
			}
			for (int k = 0; k < dialogues.length; k++) {
				dialogues[k] = new Tile();
			}
			if (startMode != 0 && startMode != 2) {
				if (startMode == 1) {
					clearRoomCache();
					loadState();
				}
			} else {
				delayTimer = 60000;
				budget = 0;
				displayValue = delayTimer;
				if (startMode == 2) {
					if (!autoScroll2) {
						prepareChapterRooms(chapterIndex - 1);
					}
					startChapter(chapterIndex, true);
					if (chapterIndex >= 2) {
						addResource(4, 1, false, 0);
					}
					if (chapterIndex >= 3) {
						addResource(2, 1, false, 0);
					}
					if (chapterIndex == 6) {
						addResource(58, 3, false, 0);
					}
				} else {
					startChapter(0, true);
				}
			}
			updateToolTiers();
			advanceQueue();
			drainQueue();
			return;
		} catch (Exception e) {
			return;
		}
	}

	public final void loadGameData() {
		Board.openPack("/res_0.pak");
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Board.loadResource("arrays.bin")));

			costs = readShortArray(dis);
			byteMatrixD = readByteMatrix(dis);
			byteMatrixE = readByteMatrix(dis);
			byteMatrixF = readByteMatrix(dis);
			byteMatrixG = readByteMatrix(dis);
			animTables = readByteMatrix(dis);
			colorBytes = readByteArray(dis);
			dataBlockN = readByteArray(dis);
			dataBlockO = readByteArray(dis);
			// this table is present in the stream but not kept
			readByteArray(dis);
			dataBlockP = readByteArray(dis);
			dataBlockQ = readByteArray(dis);
			dataBlockR = readByteArray(dis);
			Sprite.animFrames = readByteArray(dis);
			Sprite.animDelays = readByteArray(dis);
			Sprite.animOffsetsX = readByteArray(dis);
			Sprite.animOffsetsY = readByteArray(dis);
			Sprite.animFlags = readByteArray(dis);
			Sprite.animLengths = readByteArray(dis);
			Command.intFieldCounts = readByteArray(dis);
			Command.intArrayCounts = readByteArray(dis);
			Command.longFieldCounts = readByteArray(dis);
			Command.stringFieldCounts = readByteArray(dis);
			Command.stringArrayCounts = readByteArray(dis);
			Command.booleanFieldCounts = readByteArray(dis);
			shortTable = readShortArray(dis);
			scores = readShortArray(dis);
			shortTableC = readShortArray(dis);
			matrixData = readByteMatrix(dis);
			dataBlockI = readByteArray(dis);
			byteMatrixB = readByteMatrix(dis);
			cacheBuffer = readByteArray(dis);
			dataBlockB = readByteArray(dis);
			dataBlockC = readByteArray(dis);
			blockedTiles = readByteArray(dis);
			dataBlockE = readByteArray(dis);
			dataBlockF = readByteArray(dis);
			dataBlockG = readByteArray(dis);
			dataBlockH = readByteArray(dis);
			blockIds = readByteArray(dis);
			dataBlob = readByteArray(dis);
			dataBlockL = readByteArray(dis);
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Reads a byte array prefixed by its length as one byte.
	public static final byte[] readByteArray(DataInputStream dis) throws Exception {
		byte[] result = new byte[dis.readByte()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readByte();
		}
		return result;
	}

	// Reads an array of byte arrays, each prefixed by its length as one byte.
	public static final byte[][] readByteMatrix(DataInputStream dis) throws Exception {
		byte[][] result = new byte[dis.readByte()][];
		for (int i = 0; i < result.length; i++) {
			byte size = dis.readByte();
			result[i] = new byte[size];
			for (int j = 0; j < size; j++) {
				result[i][j] = dis.readByte();
			}
		}
		return result;
	}

	// Reads a short array prefixed by its length as one short.
	public static final short[] readShortArray(DataInputStream dis) throws Exception {
		short[] result = new short[dis.readShort()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readShort();
		}
		return result;
	}

	public final void prepareChapterRooms(int lastChapter) {
		Board.openPack("/res_0.pak");
		for (int chapter = 0; chapter <= lastChapter; chapter++) {
			loadChapter(chapter);
			for (int n = 0; n < ids.length; n++) {
				Tile node = loadNode(ids[n]);
				for (int c = 0; c < node.childCount(); c++) {
					Command cmd = node.children[c].payload;
					if (cmd != null) {
						if (cmd.typeId == 14) {
							actors[cmd.intFields[7]].moveAtOnce(cmd);
						} else if (cmd.typeId == 11 && cmd.intFields[0] == 0 || cmd.typeId == 35 || cmd.typeId == 27 || cmd.typeId == 34
								|| cmd.typeId == 16) {
							handleEvent(cmd);
						}
					}
				}
			}
		}
		for (int i = 0; i < itemCodes.length; i++) {
			if (hasItem(itemCodes[i])) {
				consumeResource(itemCodes[i], getResourceCount(itemCodes[i]));
			}
		}
		pendingEvents.removeAllElements();
		actionQueue.removeAllElements();
		eventList.removeAllElements();
		spawnedEntities.removeAllElements();
		Board.closePack(true);
	}

	public final boolean hasActorWithId(int id) {
		for (Sprite s = spriteHead; s != null; s = s.next) {
			if (s.kind == 2 && s.properties[14] == id) {
				return true;
			}
		}
		return false;
	}

	public final void startChapter(int chap, boolean begin) {
		currentChapter = chap;
		autoScroll2 = currentChapter == 8;
		clearRoomCache();
		Board.setMode(Util.loadMode);
		loadChapter(currentChapter);
		if (begin) {
			dispatchNode(loadNode(Math.max(0, currentChapter * 1000)));
		}
	}

	public final void clearRoomCache() {
		for (int i = 0; i < 11; i++) {
			this.commandSlots[i] = null;
		}
	}

	public final void loadChapter(int chapter) {
		String fileName = "chapter" + chapter + ".dat";
		Board.openPack("/res_0.pak");
		this.loadData(fileName);
		Board.closePack(true);
	}

  // Redraws the 4x4 grid of cached background cells; -1 for a row or column means all of them.
  public final void renderCells(boolean redraw, int row, int column) {
    int cellRowStart = (row * tileHeight) / quarterScale;
    int cellRowEnd = ((row + 1) * tileHeight) / quarterScale;
    int cellColStart = (column * tileWidth) / quarterScale;
    int cellColEnd = ((column + 1) * tileWidth) / quarterScale;
    for (int j = 0; j < 4; j++) {
      for (int i = 0; i < 4; i++) {
        int index = i + 4 * j;
        if ((row == -1 || (j >= cellRowStart && j <= cellRowEnd))
            && (column == -1 || (i >= cellColStart && i <= cellColEnd))) {
          if (redraw || tileImages[index] == null) {
            int sx = i * quarterScale;
            int sy = j * quarterScale;
            if (tileImages[index] == null) {
              tileImages[index] = Image.createImage(quarterScale, quarterScale);
            }

            Graphics g = tileImages[index].getGraphics();
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            Board.scrollTo(sx, sy);
            Board.setViewport(0, 0, quarterScale, quarterScale);
            Board.drawLayers(g, 2);
          }
        }
      }
    }
  }

  public final void spawnRandomItems() {
    int roll;
    for (int y = 0; y < cropWidth; y++) {
      for (int x = 0; x < mapRows; x++) {
        int tile = getValue(y, x);
        if (!(Util.contains(tile, blockIds)) || tile == 19 || tile == 20 ||
            tile == 21)
          continue;
        if ((roll = Util.randomInt(100)) < 1)
          addSprite(createSpriteAt(57, x * 24 + Util.randomInt(24) << 8,
                                  y * 24 + Util.randomInt(24) << 8));
        else if (roll < 5)
          addSprite(createSpriteAt(11, x * 24 + Util.randomInt(24) << 8,
                                  y * 24 + Util.randomInt(24) << 8));
      }
    }
  }

  public final void resolveCells() {
    hasTimeLimit = isEvenHour();
    layerData = new byte[cropWidth][mapRows];
    tileGrid = new short[cropWidth][mapRows];
    for (int row = 0; row < cropWidth; row++) {
      for (int column = 0; column < mapRows; column++) {
        int baseTile = Board.tileAt(0, column * tileWidth, row * tileHeight);
        short baseId = Board.cellValue(Board.tileSet(0), directionOffsets2[0], baseTile);
        int topTile = Board.tileAt(Board.TOP_LAYER, column * tileWidth, row * tileHeight);
        short topId = -1;
        if (topTile >= 0)
          topId = Board.cellValue(Board.tileSet(0), directionOffsets2[0], topTile);
        int[] resolved = resolveLayer(row, column, baseTile, baseId, topTile, topId, hasTimeLimit);
        layerData[row][column] = (byte) resolved[0];
        tileGrid[row][column] = (short) resolved[1];
      }
    }
  }

  // 0: always, 1: daytime (6..17), 2: night (18..5)
  public final boolean isTimeOfDay(int period) {
    if (period == 0) {
      return true;
    }
    else if (period == 1) {
      if (calendar.get(Calendar.HOUR_OF_DAY) >= 6 &&
          calendar.get(Calendar.HOUR_OF_DAY) < 18) {
        return true;
      }
    }
    else if (period == 2) {
      if (calendar.get(Calendar.HOUR_OF_DAY) >= 18 ||
          calendar.get(Calendar.HOUR_OF_DAY) < 6) {
        return true;
      }
    }
    return false;
  }

  public final boolean isEvenHour() {
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    if ((hour >= 0 && hour < 3)
        || (hour >= 6 && hour < 9)
        || (hour >= 12 && hour < 15)
        || (hour >= 18 && hour < 21)) {
      return true;
    }
    return false;
  }

  private void clearSprites() {
    Sprite curr;
    Sprite next;
    for (curr = spriteHead; curr != null; curr = next) {
      next = curr.next;
      curr.prev = null;
      curr.next = null;
    }
    spriteHead = null;
    currentNode = null;
  }

  private void loadImages() {
    Board.openPack("/res_0.pak");
    assetImages = new ImageSet("as.png").splitByColumns(2);
    cloudImages = new ImageSet("cl.png").splitByColumns(2);
    handImages = new ImageSet("ha.png").splitByColumns(10);
    blockImage = new ImageSet("hb.png");
    fontSheet = new ImageSet("hu.png");
    bossSheet = new ImageSet("lb.png");
    cloudSheet = new ImageSet("lt.png");
    animSheets = new ImageSet("lti.png").splitByColumns(8);
    gridImages = new ImageSet("map.png").splitByColumns(16);
    doorSheets = new ImageSet("mi.png").splitByColumns(5);
    bubbleSprites = new ImageSet("po.png").splitByColumns(9);
    saveImage = new ImageSet("sa.png");
    display = new ImageSet("sh.png");
    heroSheet = new ImageSet("sha.png");
    cursorImage = new ImageSet("she.png");
    enemySheet = new ImageSet("ts2.png");
    effectSheet = new ImageSet("ts2b.png");
    itemSheet = new ImageSet("ts3.png");
    menuSheet = new ImageSet("ts3b.png");
    badgeSprites = new ImageSet("tt.png").splitByColumns(2);
  }

  public final void initSprites() {
    enemyTypes = new short[0];
    enemyTimes = new short[0];
    buildingTypes = new short[0];
    bonusTypes = new short[0];
    bossRoom = Sprite.fromResource(configBytes[20]);
    dialogCount = fontSheet.height;
    rowGap = cloudSheet.height;
    choiceCount = 6;
    rowHeight = 9;
  }

  public final void initLayout() {
    halfWidth = fontSheet.height >> 1;
    bottomY = 234 - bubbleSprites[0].width;
    messageY = 6 + 4 * Util.fontHeight(Config.smallFont, 2) + 9;
    iconWidth = 4;
    lastSource = 4 + Util.tipIcons[0].width + handImages[0].width + 2;
  }

  public final void addMessage(Command comm) {
    pendingEvents.addElement(comm);
  }

  public final boolean hasMessages() {
    if (pendingEvents == null) {
      return false;
    }
    else if (pendingEvents.size() > 0) {
      return true;
    }
    else {
      return false;
    }
  }

  public final Command popMessage() {
    Command comm = (Command) pendingEvents.elementAt(0);
    pendingEvents.removeElement(comm);
    return comm;
  }

  public final void setMode(int screen) {
    setModeWithSub(screen, 0);
  }

  // Remembers the sub mode of the game screen when leaving it.
  public final void setModeWithSub(int screen, int subMode) {
    if (cameraX == 0)
      cameraX2 = cameraY;
    cameraX = screen;
    cameraY = subMode;
  }

  public final boolean isMode(int screen, int subMode) {
    if (cameraX == screen && cameraY == subMode)
      return true;
    return false;
  }

  public final void update() {
    if (hasMessages()) {
      drainQueue();
    }
    if (activeCommand == null && actionQueue.size() > 0) {
      advanceQueue();
      drainQueue();
    }
    if (checkFlag || System.currentTimeMillis() + offsetY - startDate.getTime() >= 60000L) {
      if (checkFlag) checkFlag = false;
      updateTime();
      Command comm = new Command(20);
      comm.intFields[0] = 0;
      comm.longFields[0] = startDate.getTime();
      addMessage(comm);
    }
    if (selectedIndex != -1 && offsetX >= selectedIndex) {
      selectedIndex = -1;
    }
    if (nextEventTime != -1L && offsetX >= nextEventTime) {
      nextEventTime = -1L;
      addMessage(new Command(29));
    }
    updateScroll(false);
    switch (cameraX) {
      case 0:
        if (player.properties[11] != 0) {
          player.setState(2);
        }
        if (delayTimer == 4999 || delayTimer == 5000 || delayTimer == 9999 || delayTimer == 10000) {
          player.reset();
          player.setState(2);
          Tile warning = Tile.createDataNode(218, null, null, 11);
          enqueueSequence(new Tile[] {warning});
        }
        if (messageLines != null) {
          if (iconHeight > enemyType) {
            int step = Math.max(5, iconHeight - enemyType >> 1);
            iconHeight -= step;
          }
          if (iconHeight < enemyType) {
            iconHeight = enemyType;
          }

          if (iconHeight == enemyType &&
              (Util.isPressed(16) || Util.isPressed(64))) {
            if (iconIndex + iconWidth >= messageLines.length)
              addMessage(new Command(10, player, target));
            else
              iconIndex += iconWidth;
          }
          Util.clearKeys();
        }

        if (cameraY == 1) {
          updateState();
        }

        for (Sprite curr = spriteHead; curr != null; curr = curr.next) {
          boolean doMove = true;
          if (curr.kind == 11 &&
              (messageLines != null || hitCount > 0 ||
               pickupCount != 0))
            doMove = false;
          if (doMove) {
            if (curr.active) {
              curr.update();
            }
          }
        }
        flushPendingSprites();
        flushRemovals();
        updateAnimatedCells();
        if (isDarkRoom() && scrollVelY >= debugLevel) {
          debugLevel = scrollVelY + 1 + Util.randomInt(2);
          cursorFrame = (cursorFrame + 1) % 2;
        }
        if (nextEventMillis < offsetX) {
          if (activeCommand == null && messageLines == null &&
              eventQueue.size() > 0) {
            short[] notice = (short[]) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);
            showUnitInfo(notice[0], notice[1], notice[2]);
          }
        }
        else if (hint != null && offsetX > lastEventMillis && hintFirst > -240) {
          hintFirst -= 10;
        }
        if (offsetX < eventTick) {
          bossRoom.update();
        }
        sortSprites();
        scrollVelY++;
        offsetX += 50;
        if (optionLabels != null) {
          if (firstMarked > secondMarked) {
            firstMarked -= 3;
          }
          else {
            optionLabels = null;
            addMessage(new Command(42));
          }
        }
        if (autoScroll2) {
          savedClipX = (savedClipX - 1) % tileWidth;
          Board.setLayerOffsetX(0, (short) savedClipX);
          if (savedClipW == savedClipH) {
            savedClipH = savedClipH <= 0 ? 512 : -512;
          }
          else if (savedClipW < savedClipH) {
            savedClipW += 64;
          }
          else if (savedClipW > savedClipH) {
            savedClipW -= 64;
          }
          savedClipY = savedClipW >> 8;
          Board.setLayerOffsetY(0, (short) savedClipY);
        }
        if (startTicks != -1L && offsetX > startTicks) {
          textLines = null;
        }
        if (messageLines != null) {
          textLines = null;
        }
        else if (textLines == null && lastZone < 16) {
          // show where the player leaves the map when walking towards an edge
          boolean hasPathConnection = false;
          if (player.pixelX + player.extentX < 36 && player.properties[12] == 8) {
            hasPathConnection = true;
          }
          else if (player.pixelX - player.extentX > mapWidth - 36 &&
                   player.properties[12] == 16) {
            hasPathConnection = true;
          }
          else if (player.pixelY < 36 - player.extentY &&
                   player.properties[12] == 2) {
            hasPathConnection = true;
          }
          else if (player.pixelY > mapHeight - 36 + (player.height + player.extentY) &&
                   player.properties[12] == 4) {
            hasPathConnection = true;
          }
          if (hasPathConnection) {
            hasPathConnection = canMoveDir(player.properties[12]);
          }
          int nextRoom;
          if (hasPathConnection &&
              ((nextRoom = moveIndex(lastZone, player.properties[12])) >= 0)) {
            textLines = Util.wrapText("\n" + getDescription(nextRoom), 230,
                                        Config.useBitmapFont ? null : Config.smallFont);
            textLines[0] = Board.getString(221);
            startTicks = offsetX + 10000;
          }
        }
        if (messageLines == null && hitCount == 0 && pickupCount == 0) {
          if (Util.isKeyDown(64)) {
            Util.clearKeys();
            Board.showScreen(8, true);
            Util.state = 6;
          }
          else if (messageLines == null && Util.isKeyDown(128)) {
            Util.clearKeys();
            if (!isMode(0, 2)) {
              showMainMenu();
            }
          }
        }

        break;
      case 1:
        updateMenu();
        break;
      default:
        break;
    }
    if (displayValue != delayTimer) {
      if (displayValue < delayTimer)
        displayValue +=
            Math.max(1, (delayTimer - displayValue) >> 1);
      else if (displayValue > delayTimer) {
        displayValue -=
            Math.max(1, (displayValue - delayTimer) >> 1);
      }
    }

    if (pickupCount == 1 || pickupCount == 2) {
      scrollVelX += 2;
      if (scrollVelX > 16) {
        if (pickupCount == 1) {
          pickupCount = 0;
        }
        else {
          pickupCount = 4;
        }
        addMessage(new Command(18));
      }
    }
    else if (pickupCount == 3) {
      if (hitCount < deathCount) {
        int allowed = (scrollYPx == -1) ? 100 : scrollYPx;
        hitCount += Math.min(allowed,
                               Math.max(1, (deathCount - hitCount >> 1)));
      }
      else if (hitCount > deathCount) {
        int allowed = (scrollYPx == -1) ? 100 : scrollYPx;
        hitCount -= Math.min(allowed,
                               Math.max(1, (hitCount - deathCount >> 1)));
      }
      if (hitCount == deathCount) {
        pickupCount = 0;
        addMessage(new Command(18));
      }
    }
    if (pageLines != null) {
      if (pageIndex < pageScroll) {
        pageIndex = Math.min(pageScroll, pageIndex + 4);
      }
      else if (pageIndex > pageScroll) {
        pageIndex = Math.max(pageScroll, pageIndex - 4);
      }
      if (pageIndex == 0 && pageScroll == 0) {
        pageLines = null;
      }
    }
  }

  // True when every cell from the player's position to the map edge in the given direction has flag 1.
  public final boolean canMoveDir(int dir) {
    int startRow = player.tileY();
    int startColumn = player.tileX();
    for (int row = startRow, column = startColumn; row >= 0 && row <= cropWidth - 1 &&
         column >= 0 && column <= mapRows - 1; ) {
      if (!hasFlag(row, column, 1)) {
        return false;
      }
      if (dir == 2) {
        row--;
      }
      else if (dir == 4) {
        row++;
      }
      else if (dir == 8) {
        column--;
      }
      else if (dir == 16) {
        column++;
      }
    }

    return true;
  }

  public final void updateMenu() {
    if (Util.isPressed(128)) {
      Util.clearKeys();
      if (lootSeen) {
        lootSeen = false;
        lastKind = -1;
        setResourceCount(57, budget);
        addMessage(new Command(37));
      }
      setModeWithSub(0, cameraX2);
    }
    else if (Util.isPressed(4)) {
      if (!bonusMode) {
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = itemIds.length - 1;
        }
        openMenu(itemIds[menuIndex], false);
        cursor = 0;
        firstVisible = 0;
      }
    }
    else if (Util.isPressed(8)) {
      if (!bonusMode) {
        menuIndex++;
        if (menuIndex > itemIds.length - 1) {
          menuIndex = 0;
        }
        openMenu(itemIds[menuIndex], false);
        cursor = 0;
        firstVisible = 0;
      }
    }
    /* move cursor up */
    else if (Util.isKeyDown(1) && this.deadline == -1L) {
      this.deadline = System.currentTimeMillis() + 100L;
      if (mode != 2) {
        if (menuWide) {
          moveCursorUp(false);
          if (cursor < 0) {
            /* wrap around to the last entry */
            cursor = hintLines.length - 1;
            /* locate first active */
            moveCursorUp(true);
            firstVisible = Math.max(0, cursor - dialogStep + 1);
            int below;
            while ((below = firstVisible + dialogStep) <
                   enabled.length && !enabled[below]) {
              firstVisible++;
            }
          }
          else {
            firstVisible = Math.min(firstVisible, cursor);
          }
        }
        /* scroll the list up */
        else if (hintLines.length > dialogStep) {
          firstVisible--;
          if (firstVisible < 0) {
            firstVisible = hintLines.length - dialogStep;
          }
        }
      }
    }
    /* move cursor down */
    else if (Util.isKeyDown(2) && this.deadline == -1L) {
      this.deadline = System.currentTimeMillis() + 100L;
      if (mode != 2) {
        if (menuWide) {
          moveCursorDown(false);
          if (cursor > hintLines.length - 1) {
            /* wrap around to the first entry */
            cursor = 0;
            firstVisible = 0;
          }
          else {
            firstVisible = Math.max(firstVisible, cursor - dialogStep + 1);
            /* skip inactive entries */
            int below;
            while ((below = firstVisible + dialogStep) <
                   enabled.length && !enabled[below]) {
              firstVisible++;
            }
          }
        }
        /* scroll the list down */
        else if (hintLines.length > dialogStep) {
          firstVisible++;
          if (firstVisible > hintLines.length - dialogStep) {
            firstVisible = 0;
          }
        }
      }
    }

    else if (Util.isPressed(16) || Util.isPressed(64)) {

      useSelection();
    }
    if (deadline != -1L) {
      if (System.currentTimeMillis() > deadline) {
        deadline = -1L;
      }
    }
  }

  public final void moveCursorUp(boolean includeCurrent) {
    if (enabled == null || enabled.length == 0) return;

    for (int i = cursor; i > -2; i--) {
      if (!includeCurrent) cursor--;
      if (cursor < 0 ||
          (cursor >= 0 && cursor < enabled.length && enabled[cursor])) break;
      if (includeCurrent) cursor--;
    }

    if (cursor < firstVisible)
      firstVisible = cursor;
  }

  public final void moveCursorDown(boolean includeCurrent) {
    if (enabled == null || enabled.length == 0)
      return;
    for (int i = cursor; i < hintLines.length; i++) {
      if ((!includeCurrent)) cursor++;
      if (cursor >= hintLines.length) break;
      if (enabled[cursor]) break;
      if ((includeCurrent)) cursor++;
    }
  }

  public final void updateTime() {
    startDate.setTime(System.currentTimeMillis() + offsetY);
    calendar.setTime(startDate);
    calendar.get(Calendar.HOUR);
  }

    public final int countArmedSprites() {
        int count = 0;
        for (Sprite sprite = this.spriteHead; sprite != null; sprite = sprite.next) {
            if (sprite.kind == 3 && sprite.flags[0]) {
                count++;
            }
        }
        return count;
    }

    public final void faint() {
        exitState();
        setModeWithSub(0, 2);
        hasPendingMessage = true;
        player.setResource(configBytes[9]);
        player.stop();
        Util.clearKeys();
        Tile tile = Tile.createDataNode(219, null, null, 11);
        Tile tile2 = Tile.createValueNode(0);
        Tile tile3 = Tile.createPairNode(15, 2);
        Tile tile4 = Tile.createDetailedNode(11, 64512, 70656, false, 4, true, false);
        Tile tile5 = Tile.createToggleNode(11, true);
        Tile tile6 = Tile.createValueNode(1);
        Tile tile7 = Tile.createDataNode(220, null, null, 11);
        Tile tile8 = new Tile();
        Command cmd = new Command(38);
        cmd.intFields[0] = 0;
        cmd.intFields[1] = 0;
        tile8.payload = cmd;
        Tile tile9 = Tile.createIndexedNode(11, 0);
        Tile tile10 = Tile.createPlainNode(2);
        enqueueSequence(new Tile[]{tile, tile2, tile3, tile4, tile5, tile6, tile7, tile8, tile9, tile10});
    }

    public final void enterState(int state) {
        if (state == 2 && !Util.isKeyDown(16)) {
            return;
        }
        Util.releaseKey(16);
        switch (state) {
            case 0:
                {
                    Util.clearKeys();
                    playerBandY = 0;
                    lastHit = -1L;
                    killStep = -1;
                    defense = Util.normalizeAngle(Sprite.angleOf(player.properties[12]) + Util.randomMod(31));
                    hitTick = -1;
                    hitEndTick = -1;
                    currentRoom = createSpriteAt(13, player.x, player.y);
                    currentRoom.z = 6400;
                    currentRoom.velocityX = Util.fixMul(Util.cos(defense), 768);
                    currentRoom.velocityY = Util.fixMul(-Util.sin(defense), 768);
                    currentRoom.velocityZ = 768;
                    currentRoom.gravity = -128;
                    currentRoom.setResource(configBytes[15]);
                    currentRoom.setState(2);
                    currentRoom.setSize(128);
                    currentRoom.layer = 2;
                    addSprite(currentRoom);
                    followWithCamera(currentRoom);
                    lastHitTick = 0;
                    break;
                }
            case 1:
                {
                    previousRoomRef = target;
                    int row = previousRoomRef.properties[1];
                    int col;
                    if ((col = previousRoomRef.properties[2]) >= 0 && col < mapRows && row >= 0 && row < cropWidth) {
                        int code = getValue(row, col);
                        for (int k = 0; k < itemCodes2.length - 1; k++) {
                            if (code == itemCodes2[k]) {
                                setTile(row, col, itemCodes2[k + 1], false);
                            }
                        }
                        if (tileImages != null) {
                            renderCells(true, row, col);
                        }
                        int x = (col * 24 + 12) << 8;
                        int y = (row * 24 + 12) << 8;
                        for (int j = 0; j < 3; j++) {
                            addSprite(Sprite.createParticle(10, configBytes[6], x, y, Util.randomMod(256), Util.randomMod(256), 768, 8));
                        }
                        if (Util.randomInt(100) < 40) {
                            addResource(54, 1, true, 0);
                        }
                    }
                    break;
                }
            case 2:
                if (target != null) {
                    previousRoomRef = target;
                    Util.keysDown |= 16;
                    fitsWidth = true;
                }
                break;
            case 3:
                {
                    previousRoomRef = target;
                    if (player.x <= previousRoomRef.x) {
                        previousRoomRef.properties[1] = 256;
                    } else {
                        previousRoomRef.properties[1] = -256;
                    }
                    previousRoomRef.parts[0].mode = 6;
                    int leaves = Util.randomInt(3);
                    int chips = 1 + Util.randomInt(1);
                    for (int j = 0; j < leaves; j++) {
                        int distance = 2560 + Util.randomInt(5120);
                        int angle = Util.randomInt(360);
                        int dx = previousRoomRef.x + Util.fixMul(distance, Util.cos(angle));
                        int dy = previousRoomRef.y + Util.fixMul(distance, -Util.sin(angle));
                        Sprite sprite = Sprite.createEffect(22, configBytes[22], dx, dy);
                        sprite.z = 7168;
                        sprite.velocityZ = -(128 + Util.randomInt(256));
                        sprite.setSize(128);
                        addSprite(sprite);
                    }
                    if (hasItem(2)) {
                        int heading = Util.angleTo(player.x, player.y, previousRoomRef.x, previousRoomRef.y);
                        for (int j = 0; j < chips; j++) {
                            int speed = 256 + Util.randomInt(768);
                            int dir = Util.normalizeAngle(heading + 210 + Util.randomMod(15));
                            int dx = Util.fixMul(speed, Util.cos(dir));
                            int dy = Util.fixMul(speed, -Util.sin(dir));
                            Sprite sprite = Sprite.createParticle(10, configBytes[47], previousRoomRef.x, previousRoomRef.y, dx, dy, 512, 64);
                            sprite.z = 2560;
                            addSprite(sprite);
                        }
                    }
                    if (previousRoomRef.properties[4] != -1 && Util.randomInt(101) < 15) {
                        int speed = 256 + Util.randomInt(256);
                        int dir = Util.randomInt(360);
                        int dx = Util.fixMul(speed, Util.cos(dir));
                        int dy = Util.fixMul(speed, -Util.sin(dir));
                        Sprite sprite = Sprite.createDrop(previousRoomRef.properties[4], previousRoomRef.x, previousRoomRef.y);
                        sprite.launch(dx, dy, 0, 8);
                        sprite.z = 7168;
                        sprite.layer = 2;
                        addSprite(sprite);
                    }
                    Config.vibrate(100);
                    fitsWidth = true;
                    break;
                }
            case 4:
                {
                    previousRoomRef = target;
                    setTile(previousRoomRef.properties[1], previousRoomRef.properties[2], 9, true);
                    if (tileImages != null) {
                        renderCells(true, previousRoomRef.properties[1], previousRoomRef.properties[2]);
                    }
                    Tile head = new Tile();
                    head.awaitedType = 26;
                    Tile[] delay = Tile.createLongPair(startDate.getTime() + 600000L);
                    Tile regrow = Tile.createTripleNode(0, previousRoomRef.properties[2], previousRoomRef.properties[1]);
                    dialogues[lastZone].addChild(buildSequence(new Tile[]{head, delay[0], delay[1], regrow}, false));
                    delay[1].extra = head.nodeId;
                    break;
                }
            case 6:
                if (target.kind == 11) {
                    byte[] loot = byteMatrixB[target.properties[29]];
                    int pos = dataBlockO[target.properties[28]] << 1;
                    addResource(loot[pos], loot[pos + 1], true, 0);
                    target.fadeEnd = offsetX + 800;
                    break;
                }
                if (target.kind == 21 && Util.contains(target.properties[0], blockedTiles)) {
                    clearFlag(target.tileX(), target.tileY(), 256);
                }
                previousRoomRef = target;
                previousRoomRef.defeated = true;
                addMessage(new Command(4, player, previousRoomRef));
                previousRoomRef.remove();
                break;
            default:
                break;
        }
        if (stateDurations[state] >= 0) {
            fitsWidth = true;
            currentIndex = offsetX + stateDurations[state];
        } else if (state == 5) {
            fitsWidth = true;
            currentIndex = offsetX + (costs[hitTableA[0]] * 200);
        } else {
            currentIndex = -1;
        }
        player.stop();
        player.refresh();
        byte pose = -1;
        switch (player.properties[12]) {
            case 2:
                pose = matrixData[state][1];
                break;
            case 4:
                pose = matrixData[state][2];
                break;
            case 8:
                pose = matrixData[state][3];
                break;
            case 16:
                pose = matrixData[state][4];
                break;
            default:
                break;
        }
        if (state == 3 && (player.properties[12] == 8 || player.properties[12] == 16)) {
            player.parts[0].resourceId = configBytes[11];
        } else {
            player.parts[0].resourceId = configBytes[10];
        }
        if (matrixData[state][0] == 0) {
            player.setState(pose);
        } else {
            player.parts[0].setState(pose);
        }
        displayHp = offsetX;
        enemyIndex = state;
        setModeWithSub(0, 1);
    }

    public final void updateState() {
        switch (enemyIndex) {
            case 0:
                if (!Util.isPressed(1) && !Util.isPressed(2) && !Util.isPressed(4) && !Util.isPressed(8) || killStep != -1) {
                    // lastHitTick holds the phase of the chase sequence (1..4)
                    if (lastHitTick == 1 || lastHitTick == 2 || lastHitTick == 3) {
                        if (Util.isPressed(16) && lastHitTick != 1 && lastHitTick != 2) {
                            int band = bandSizes[selectedRow];
                            int heading = Util.angleTo(bossNext.x, bossNext.y, player.x, player.y);
                            bossNext.properties[0] = bossNext.x + Util.fixMul(Util.cos(heading), band);
                            bossNext.properties[1] = bossNext.y + Util.fixMul(-Util.sin(heading), band);
                            if (bossUp != -1) {
                                hitStep = offsetX;
                                playerBandY++;
                                if (playerBandY > hitLimits[selectedRow]) {
                                    killStep = 1;
                                    lastHitTick = 4;
                                    lastHit = offsetX + 250;
                                    return;
                                }
                            }
                        }
                        if (Util.distanceSquared(player.x, player.y, currentRoom.x, currentRoom.y) < 57600) {
                            if (lastHitTick == 3) {
                                coinStep = bossNext.x;
                                bandHeight = bossNext.y;
                                killStep = 0;
                                lastHit = offsetX + 1000;
                                bossNext.setResource(configBytes[14]);
                                bossNext.caught = true;
                                fitsWidth = true;
                            }
                            removeFloat();
                            lastHitTick = 4;
                            return;
                        }
                    }
                    if (lastHitTick == 1) {
                        if (attack == -1) {
                            attack = offsetX + 1500;
                        } else if (offsetX > attack) {
                            byte[] group = isTimeOfDay(1) ? byteMatrixF[lastZone] : byteMatrixG[lastZone];
                            byte creature = pickWeighted(1, group)[0];
                            hitTick = creature;
                            hitEndTick = dataBlockO[creature];
                            if (hitEndTick != -1) {
                                int heading = Util.normalizeAngle(Sprite.angleOf(player.properties[12]) + Util.randomMod(90));
                                bossNext = Sprite.createFishShadow(currentRoom.x + Util.fixMul(5120L, Util.cos(heading)), currentRoom.y + Util.fixMul(5120L, -Util.sin(heading)));
                                addSprite(bossNext);
                                lastHitTick = 2;
                                return;
                            }
                            attack = offsetX + 1500;
                        }
                    }
                    if (lastHitTick == 2 && Util.distanceSquared(currentRoom.x, currentRoom.y, bossNext.x, bossNext.y) < 2304) {
                        currentRoom.setState(1);
                        addSprite(Sprite.createSplash(currentRoom.x, currentRoom.y));
                        bossUp = (offsetX + defaultLimits[hitEndTick]) + Util.randomInt(delayTimes[hitEndTick]);
                        int heading = Util.angleTo(player.x, player.y, currentRoom.x, currentRoom.y);
                        bossNext.properties[0] = currentRoom.properties[0] + Util.fixMul(2048L, Util.cos(heading));
                        bossNext.properties[1] = currentRoom.properties[1] + Util.fixMul(2048L, -Util.sin(heading));
                        consumeResource(54, 1);
                        Config.vibrate(400);
                        lastHitTick = 3;
                    }
                    if (lastHitTick == 3) {
                        if (bossUp != -1) {
                            if (offsetX >= bossUp) {
                                bossUp = -1;
                                bossBandY = offsetX;
                                currentRoom.setState(0);
                            }
                        } else if (offsetX >= bossBandY + cellHeights[hitEndTick]) {
                            bossBandY = offsetX;
                            if (Util.randomInt(101) < attackChance[hitEndTick]) {
                                bossUp = (offsetX + defaultLimits[hitEndTick]) + Util.randomInt(delayTimes[hitEndTick]);
                                currentRoom.setState(1);
                                Config.vibrate(400);
                                addSprite(Sprite.createSplash(currentRoom.x, currentRoom.y));
                            }
                        }
                        int heading = Util.angleTo(bossNext.properties[0], bossNext.properties[1], player.x, player.y);
                        currentRoom.properties[0] = bossNext.properties[0] + Util.fixMul(2048L, Util.cos(heading));
                        currentRoom.properties[1] = bossNext.properties[1] + Util.fixMul(2048L, -Util.sin(heading));
                        if (playerBandY > 0 && offsetX >= hitStep + timeLimits[selectedRow]) {
                            hitStep = offsetX;
                            playerBandY--;
                        }
                        if (Util.distanceSquared(player.x, player.y, bossNext.x, bossNext.y)
                                > Util.fixMul(scoreThresholds[selectedRow], scoreThresholds[selectedRow])) {
                            removeFloat();
                            removeFishShadow();
                            lastHitTick = 4;
                            killStep = 2;
                            lastHit = offsetX + 500;
                            return;
                        }
                    }
                    if (lastHitTick == 4) {
                        if (offsetX > lastHit) {
                            if (killStep == 0) {
                                addResource(Util.lookup(dataBlockI, hitTick), 1, true, 2);
                                if (!objectivesDone[hitTick]) {
                                    objectivesDone[hitTick] = true;
                                }
                                recordUse(hitTick);
                                fitsWidth = false;
                            } else if (killStep == 1) {
                                Tile t = Tile.createDataNode(209, null, null, 11);
                                enqueueSequence(new Tile[]{t});
                            } else if (killStep == 2) {
                                Tile tile = Tile.createDataNode(210, null, null, 11);
                                enqueueSequence(new Tile[]{tile});
                            }
                            exitState();
                            break;
                        }
                        if (killStep == 0 && scrollVelY % 4 == 0) {
                            addSprite(Sprite.createSplash(coinStep + Util.randomMod(2048), bandHeight + Util.randomMod(2048)));
                        }
                    }
                    break;
                }
                exitState();
                return;
            case 2:
                if (!Util.isKeyDown(16)) {
                    Util.releaseKey(16);
                    if (previousRoomRef != null) {
                        // Throw power grows with how long the key was held
                        int power = ((Math.min(offsetX - displayHp + 400, 750)) << 1) + 100;
                        int heading = Util.angleTo(player.x, player.y, previousRoomRef.x, previousRoomRef.y);
                        int dx = Util.fixMul(power, Util.cos(heading));
                        int dy = Util.fixMul(power, -Util.sin(heading));
                        Sprite spear = Sprite.createProjectile(player.x + dx, player.y + dy, 5120, dx, dy, Math.max(0, (power >> 1) - 100));
                        spear.activate();
                        addSprite(spear);
                        consumeResource(55, 1);
                        exitState();
                    }
                    break;
                }
                if (offsetX - displayHp >= 750) {
                    Util.releaseKey(16);
                }
                break;
            case 3:
                if (previousRoomRef.properties[0] != previousRoomRef.properties[1]) {
                    previousRoomRef.properties[0] = previousRoomRef.properties[1];
                    previousRoomRef.parts[0].properties[0] = previousRoomRef.properties[0];
                    if (Config.treeShadows) {
                        previousRoomRef.parts[1].properties[0] = previousRoomRef.properties[0];
                    }
                    break;
                }
                if (previousRoomRef.properties[1] != 0) {
                    if (previousRoomRef.properties[1] < 0) {
                        previousRoomRef.properties[1] = -(previousRoomRef.properties[1] + 64);
                        break;
                    }
                    if (previousRoomRef.properties[1] > 0) {
                        previousRoomRef.properties[1] = -(previousRoomRef.properties[1] - 64);
                    }
                    break;
                }
                if (hasItem(2)) {
                    previousRoomRef.properties[2]--;
                }
                if (previousRoomRef.properties[2] <= 0) {
                    Sprite crown = previousRoomRef.parts[0];
                    crown.fadeStart = offsetX;
                    crown.fadeEnd = offsetX + 800;
                    if (Config.treeShadows) {
                        Sprite shadow = previousRoomRef.parts[1];
                        shadow.fadeStart = offsetX;
                        shadow.fadeEnd = offsetX + 800;
                    }
                    previousRoomRef.flags[0] = true;
                    flagGrid[lastZone] = Util.concat(flagGrid[lastZone], new short[]{(short) previousRoomRef.properties[3]});
                    int angle = Util.randomInt(360);
                    for (int j = 0; j < 3; j++) {
                        int heading = Util.normalizeAngle(angle + Util.randomMod(30));
                        Sprite s = Sprite.createDrop(6, previousRoomRef.x, previousRoomRef.y);
                        s.z = 1024;
                        s.launch(Util.fixMul(768L, Util.cos(heading)), Util.fixMul(768L, -Util.sin(heading)), 256, 32);
                        addSprite(s);
                        angle = Util.normalizeAngle(angle + 120);
                    }
                    if (previousRoomRef.properties[4] != -1) {
                        int fruits = 1 + Util.randomInt(3);
                        for (int j = 0; j < fruits; j++) {
                            int heading = Util.randomInt(360);
                            Sprite s = Sprite.createDrop(previousRoomRef.properties[4], previousRoomRef.x, previousRoomRef.y);
                            s.z = 1024;
                            s.launch(Util.fixMul(768L, Util.cos(heading)), Util.fixMul(768L, -Util.sin(heading)), 256, 16);
                            addSprite(s);
                        }
                    }
                    Tile head = new Tile();
                    head.awaitedType = 26;
                    Tile[] delay = Tile.createLongPair(startDate.getTime() + 600000L);
                    Tile regrow = Tile.createTripleNode(1, previousRoomRef.tileX(), previousRoomRef.tileY());
                    dialogues[lastZone].addChild(buildSequence(new Tile[]{head, delay[0], delay[1], regrow}, false));
                    delay[1].extra = head.nodeId;
                }
                exitState();
                if (!hasPendingMessage) {
                    fitsWidth = false;
                }
                break;
            default:
                break;
        }
        if (currentIndex != -1 && offsetX >= currentIndex) {
            exitState();
            fitsWidth = false;
        }
    }

    public final void exitState() {
        switch (enemyIndex) {
            case 0:
                followWithCamera(player);
                selectedIndex = offsetX + 1000;
                removeFloat();
                removeFishShadow();
                break;
            case 2:
                fitsWidth = false;
                break;
            case 3:
                previousRoomRef.parts[0].mode = 1;
                if (!hasPendingMessage) {
                    fitsWidth = false;
                }
                break;
            case 5:
                for (int i = 0; i < hitTableA.length; i++) {
                    addResource(hitTableA[i], hitTableB[i], true, 1);
                }
                hitTableA = null;
                hitTableB = null;
                break;
            default:
                break;
        }
        player.properties[15] = -1;
        player.properties[14] = -1;
        player.refresh();
        enemyIndex = -1;
        setCurrentItem(null);
        previousRoomRef = null;
        setModeWithSub(0, 0);
    }

    public final void removeFishShadow() {
        if (bossNext != null) {
            bossNext.remove();
            bossNext = null;
        }
    }

    public final void removeFloat() {
        if (currentRoom != null) {
            currentRoom.remove();
            currentRoom = null;
        }
    }

    public final void followWithCamera(Sprite sprite) {
        setCameraTarget(sprite, false);
    }

    public final void setCameraTarget(Sprite sprite, boolean priority) {
        if (priority) {
            lockedPortrait = true;
        } else if (lockedPortrait) {
            return;
        }
        this.chaser = sprite;
        if (priority) {
            dialogOpen = true;
        }
    }

    public final boolean isDarkRoom() {
        if (cropHeight == 2) {
            return true;
        }
        return false;
    }

    public final void spawnUnits(int type, int count) {
        Sprite unit;
        for (int n = 0; n < count; n++) {
            int row;
            int col;
            boolean isolated;
            // retry until the cell is flagged and at least one neighbour is flagged too
            do {
                isolated = false;
                row = 5 + Util.randomInt(this.cropWidth - 10);
                col = 5 + Util.randomInt(this.mapRows - 10);
                if (!hasFlag(row - 1, col, 1) && !hasFlag(row + 1, col, 1)
                        && !hasFlag(row, col - 1, 1) && !hasFlag(row, col + 1, 1)) {
                    isolated = true;
                }
            } while (isolated || !hasFlag(row, col, 1));
            int x = col * 24 + 12 << 8;
            int y = row * 24 + 12 << 8;
            unit = Sprite.spawnAt(x, y, type);
            unit.activate();
            addSprite(unit);
        }
    }

    // Fills `count` output slots by rolling against weighted entries.
    // pairs is interleaved [item, weight, item, weight, ...]; if no entry
    // matches after summing, the slot is set to -1.
    public final byte[] pickWeighted(int count, byte[] pairs) {
        byte[] out = new byte[count];
        for (int n = 0; n < count; n++) {
            int roll = Util.randomInt(100);
            int cumulative = 0;
            boolean matched = false;
            for (int i = 0; i < pairs.length; i += 2) {
                byte item = pairs[i];
                cumulative += pairs[i + 1];
                if (roll < cumulative) {
                    out[n] = item;
                    matched = true;
                    break;
                }
            }
            if (!matched) {
                out[n] = -1;
            }
        }
        return out;
    }

    public final void updateAnimatedCells() {
        int top = scrollSpeed / tileHeight;
        int left = scrollX / tileWidth;
        int bottom = (scrollSpeed + viewHeight) / tileHeight;
        int right = (scrollX + viewWidth) / tileWidth;
        int i = 0;
        while (i < cellData.length) {
            int row = cellData[i];
            int col = cellData[i + 1];
            int tile = cellData[i + 3];
            if (row >= top && row <= bottom && col >= left && col <= right && scrollVelY > cellData[i + 6]) {
                cellData[i + 6] = scrollVelY + cellData[i + 5];
                if (tile == 61 || tile == 62) {
                    Sprite spawned;
                    spawned = Sprite.create(17, configBytes[3], col * 24 + 12 + Util.randomMod(6) << 8, row * 24 + 12 - 15 << 8);
                    spawned.setFrame(0);
                    spawned.alpha = 128;
                    addSprite(spawned);
                } else if (tile == 57 || tile == 58) {
                    addSprite(Sprite.createSpark(col * 24 + 12 + Util.randomMod(10) << 8, row * 24 + 12 + Util.randomMod(5) << 8));
                }
            }
            if (scrollVelY >= cellData[i + 4]) {
                int layer = cellData[i + 7];
                paintCell(this.lastZone, row, col, layer, tile, false, false);
                tile = Board.cellValue(Board.tileSet(0), directionOffsets2[1], cellData[i + 3]);
                cellData[i + 4] = scrollVelY + cellData[i + 2];
                cellData[i + 3] = tile;
            }
            i += 8;
        }
    }

    // Advances fadeLevel/frameCounter/currentSubMode/frameCounter2 toward the target
    // stored in chaser, clamped to map bounds. Centers on chaser
    // with no damping when instant is true.
    public final void updateScroll(boolean instant) {
        int centeredDx = 0;
        int centeredDy = 0;
        boolean arrived = false;
        if (chaser != null) {
            int centerX = scrollX + (viewWidth >> 1) + cursorIndex;
            int centerY = scrollSpeed + (viewHeight >> 1) + idleDeadline;
            centeredDx = chaser.pixelX - centerX << 8;
            centeredDy = chaser.pixelY - centerY << 8;
            if (instant) {
                currentSubMode = centeredDx;
                frameCounter2 = centeredDy;
            } else {
                currentSubMode = Util.limit(centeredDx >> 2, scrollLimit);
                frameCounter2 = Util.limit(centeredDy >> 2, scrollLimit);
            }
            if (Math.abs(centeredDx) <= 256) {
                currentSubMode = centeredDx;
            } else if (currentSubMode > 0 && currentSubMode < 256) {
                currentSubMode = 256;
            } else if (currentSubMode < 0 && currentSubMode > -256) {
                currentSubMode = -256;
            }
            if (Math.abs(centeredDy) <= 256) {
                frameCounter2 = centeredDy;
            } else if (frameCounter2 > 0 && frameCounter2 < 256) {
                frameCounter2 = 256;
            } else if (frameCounter2 < 0 && frameCounter2 > -256) {
                frameCounter2 = -256;
            }
        }
        if (currentSubMode != 0) {
            fadeLevel += currentSubMode;
            if (fadeLevel < 0) {
                fadeLevel = 0;
                currentSubMode = 0;
            } else if (fadeLevel + (viewWidth << 8) > mapWidth << 8) {
                fadeLevel = (mapWidth << 8) - (viewWidth << 8);
                currentSubMode = 0;
            }
        }
        if (frameCounter2 != 0) {
            frameCounter += frameCounter2;
            if (frameCounter < 0) {
                frameCounter = 0;
                frameCounter2 = 0;
            } else if (frameCounter + (viewHeight << 8) > mapHeight << 8) {
                frameCounter = (mapHeight << 8) - (viewHeight << 8);
                frameCounter2 = 0;
            }
        }
        if (!paused) {
            scrollX = fadeLevel >> 8;
        }
        if (!inputLocked) {
            scrollSpeed = frameCounter >> 8;
        }
        if (lockedPortrait && dialogOpen) {
            if (centeredDx == 0 && centeredDy == 0) {
                arrived = true;
            } else {
                arrived = scrollX == 0 || scrollX == mapWidth - viewWidth
                        || scrollSpeed == 0 || scrollSpeed == mapHeight - viewHeight;
            }
        }
        if (arrived) {
            dialogOpen = false;
            handleEvent(new Command(13, chaser));
        }
    }

    public static final Sprite createSprite(int type) {
        return createSpriteAt(type, 0, 0);
    }

    public static final Sprite createSpriteAt(int type, int x, int y) {
        return new Sprite(type, x, y);
    }

    public final void addSprite(Sprite sprite) {
        if (sprite.next == null && sprite.prev == null) {
            eventList.addElement(sprite);
        }
    }

    public final void flushPendingSprites() {
        Enumeration e = eventList.elements();
        while (e.hasMoreElements()) {
            Sprite s = (Sprite)e.nextElement();
            if (spriteHead == null) {
                spriteHead = s;
                currentNode = s;
            } else {
                currentNode.next = s;
                s.prev = currentNode;
                currentNode = s;
            }
        }
        eventList.removeAllElements();
    }

    public final void queueRemoval(Sprite sprite) {
        spawnedEntities.addElement(sprite);
    }

    public final void flushRemovals() {
        Enumeration e = spawnedEntities.elements();
        while (e.hasMoreElements()) {
            Sprite s = (Sprite)e.nextElement();
            if (s.persistence == 2) {
                s.active = false;
            } else {
                if (s.prev != null) {
                    s.prev.next = s.next;
                }
                if (s.next != null) {
                    s.next.prev = s.prev;
                }
                if (s == spriteHead) {
                    spriteHead = s.next;
                }
                if (s == currentNode) {
                    currentNode = s.prev;
                }
                s.prev = null;
                s.next = null;
                s.owner = null;
            }
        }
        spawnedEntities.removeAllElements();
    }

    public final String getUnitName(int index) {
        if (Util.contains(index, dataBlockE)) {
            return getItemName(Util.lookup(dataBlockI, index));
        }
        return Board.getString(109 + index);
    }

    public final String getDescription(int index) {
        return Board.getString(223 + index);
    }

    public final String getLabel(int index) {
        return Board.getString(97 + index);
    }

    public final String getItemName(int index) {
        return Board.getString(169 + index);
    }

    public final String getHelpText(int index) {
        return Board.getString(240 + index);
    }

    public final String getTipText(int index) {
        return Board.getString(249 + index);
    }

    public final int[] findRecipe(int a, int b, int c) {
        for (int i = 0; i < animTables.length; i++) {
            if (animTables[i][0] == a && animTables[i][1] == b && animTables[i][2] == c) {
                return new int[] {
                    animTables[i][3],
                    animTables[i][4],
                    animTables[i][5],
                    animTables[i][6]
                };
            }
        }
        return null;
    }

    public final int[] findRecipeLoose(int a, int b, int c) {
        for (int i = 0; i < animTables.length; i++) {
            if (animTables[i][0] == a && animTables[i][1] == b
                    && (animTables[i][2] == c || animTables[i][2] == c - 1
                        || animTables[i][2] == c + 1)) {
                return new int[] {
                    animTables[i][3],
                    animTables[i][4],
                    animTables[i][5],
                    animTables[i][6]
                };
            }
        }
        return null;
    }

    public final void showUnitInfo(int id, int count, int noticeMode) {
        if (noticeMode == 1 || Sprite.isInstant(id)) {
            infoSheet = null;
            if (Util.contains(id, dataBlockF)) {
                infoSheet = handImages[7];
            } else if (Util.contains(id, dataBlockE)) {
                infoSheet = handImages[9];
            } else if (Util.contains(id, frameCodes)) {
                infoSheet = handImages[8];
            } else {
                for (int i = 0; i < pairCodes.length; i++) {
                    if (id == pairCodes[i][0]) {
                        infoSheet = handImages[pairCodes[i][1]];
                        break;
                    }
                }
            }
            String line;
            if (noticeMode == 2) {
                line = Board.getTextWithArgs(212, new String[] { getUnitName(id) });
            } else if (noticeMode == 1) {
                if (Util.contains(id, dataBlockF)) {
                    line = Board.getTextWithArgs(213, new String[] { getUnitName(id) });
                } else if (count > 1) {
                    line = Board.getTextWithArgs(214, new String[] { count + " x " + getUnitName(id) });
                } else {
                    line = Board.getTextWithArgs(214, new String[] { getUnitName(id) });
                }
            } else {
                line = Board.getTextWithArgs(211, new String[] { getUnitName(id) });
            }
            this.creditLines = Util.wrapText(line, 235, Config.smallFont);
            this.hint = null;
            this.nextEventMillis = this.offsetX + 1200;
        } else {
            this.infoSheet = null;
            this.creditLines = null;
            StringBuffer buf = new StringBuffer();
            buf.append("+ ");
            buf.append(count > 1 ? count + " x " : "");
            buf.append(getUnitName(id));
            this.hint = buf.toString();
            this.hintFirst = this.lastSource;
            this.lastEventMillis = this.offsetX + 1000;
            this.nextEventMillis = this.offsetX + 1500;
        }
    }

    public final void addResource(int id, int amount, boolean announce, int noticeMode) {
        addResourceTracked(id, amount, announce, noticeMode, true);
    }

    public final void addResourceTracked(int id, int amount, boolean announce, int noticeMode, boolean refreshMenu) {
        if (amount == 0) {
            return;
        }
        if (Util.contains(id, tileCodes)) {
            badgesDone[id - 26] = true;
        } else if (Util.contains(id, blockedTiles)) {
            flagsLow[id - 16] = true;
        }
        if (!Util.contains(id, itemCodes) && announce) {
            boolean isNew = true;
            for (int i = 0; i < eventQueue.size(); i++) {
                short[] entry = (short[])eventQueue.elementAt(i);
                if (entry[0] == id) {
                    entry[1] += amount;
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                eventQueue.addElement(new short[] { (short)id, (short)amount, (short)noticeMode });
            }
        }
        if (!Util.contains(id, equipmentIds)) {
            boolean found = false;
            for (int i = 0; i < enemyTypes.length; i++) {
                if (enemyTypes[i] == id) {
                    enemyTimes[i] = (short)Math.min(9999, enemyTimes[i] + amount);
                    found = true;
                    break;
                }
            }
            if (!found) {
                enemyTypes = Util.concat(enemyTypes, new short[] { (short)id });
                enemyTimes = Util.concat(enemyTimes, new short[] { (short)amount });
            }
            if (refreshMenu && cameraX == 1) {
                buildItemList();
            }
        } else {
            if (Util.contains(id, altGroupIds)) {
                if (Util.contains(id, fireCodes)) {
                    for (int i = 0; i < buildingTypes.length; i++) {
                        if (Util.contains(buildingTypes[i], fireCodes)) {
                            takeResource(buildingTypes[i], 1, false);
                            break;
                        }
                    }
                } else if (Util.contains(id, frameSetB)) {
                    for (int i = 0; i < buildingTypes.length; i++) {
                        if (Util.contains(buildingTypes[i], frameSetB)) {
                            takeResource(buildingTypes[i], 1, false);
                            break;
                        }
                    }
                }
            }
            buildingTypes = Util.concat(buildingTypes, new short[] { (short)id });
            updateToolTiers();
        }
        int newTotal = getResourceCount(id);
        int oldTotal = newTotal - amount;
        for (int i = 0; i < 11; i++) {
            int animType = actors[i].parts[0].kind;
            Command cmd = actors[i].currentCommand();
            int frame = actors[i].parts[0].kind;
            if (animType != 2 || cmd == null || cmd.intFields[0] != 2) {
                continue;
            }
            int slot = actors[i].requiredAmount(id);
            if (slot != -1 && oldTotal < slot) {
                animStepB = slot;
                bossRoom.setFrame(frame);
                eventTick = offsetX + 2000;
                if (Util.contains(id, itemCodes)) {
                    animStepA = -1;
                    return;
                }
                animStepA = getResourceCount(id);
                if (animStepA > animStepB) {
                    animStepA = -1;
                    animStepB = -1;
                    eventTick = -1L;
                }
                return;
            }
        }
    }

    public final void updateToolTiers() {
        if (hasItem(4)) {
            selectedColumn = 0;
        } else if (hasItem(14)) {
            selectedColumn = 1;
        } else if (hasItem(15)) {
            selectedColumn = 2;
        } else {
            selectedColumn = -1;
        }
        if (hasItem(3)) {
            selectedRow = 0;
        } else if (hasItem(12)) {
            selectedRow = 1;
        } else if (hasItem(13)) {
            selectedRow = 2;
        } else {
            selectedRow = -1;
        }
    }

    public final void recordUse(int id) {
        counterValues[id]++;
        for (int i = 0; i < 11; i++) {
            int animType = actors[i].parts[0].kind;
            Command cmd = actors[i].currentCommand();
            int frame = actors[i].parts[0].kind;
            if (animType != 2 || cmd == null || cmd.intFields[0] != 3) {
                continue;
            }
            int slot = actors[i].requiredAmount(id);
            if (slot != -1) {
                animStepB = slot;
                bossRoom.setFrame(frame);
                eventTick = offsetX + 2000;
                animStepA = counterValues[id];
                return;
            }
        }
    }

    public final int consumeResource(int id, int amount) {
        return takeResource(id, amount, true);
    }

    public final int takeResource(int id, int amount, boolean refreshMenu) {
        if (amount == 0) {
            return 0;
        }
        short remaining = 0;
        if (!Util.contains(id, equipmentIds)) {
            for (int i = 0; i < enemyTypes.length; i++) {
                if (enemyTypes[i] != id || enemyTimes[i] < amount) {
                    continue;
                }
                enemyTimes[i] -= amount;
                remaining = enemyTimes[i];
                if (remaining == 0) {
                    enemyTypes = Util.removeRange(enemyTypes, i, i);
                    enemyTimes = Util.removeRange(enemyTimes, i, i);
                }
                break;
            }
        } else {
            for (int i = 0; i < buildingTypes.length; i++) {
                if (buildingTypes[i] == id) {
                    buildingTypes = Util.removeRange(buildingTypes, i, i);
                    i--;
                }
            }
            updateToolTiers();
        }
        if (refreshMenu && cameraX == 1) {
            refreshItemList();
        }
        return remaining;
    }

    public final void refreshItemList() {
        buildItemList();
        moveCursorDown(true);
        if (cursor >= hintLines.length) {
            moveCursorUp(false);
        }
        if (cameraX == 1 && (mode == 0 || mode == 7) && enemyTypes.length == 0) {
            menuWide = false;
        }
    }

    public final boolean hasItem(int id) {
        return hasItemCount(id, 1);
    }

    public final boolean hasItemCount(int id, int amount) {
        if (amount == 0) {
            return true;
        }
        if (!Util.contains(id, equipmentIds)) {
            for (int i = 0; i < enemyTypes.length; i++) {
                if (enemyTypes[i] == id && enemyTimes[i] >= amount) {
                    return true;
                }
            }
            return false;
        }
        if (Util.contains(id, bonusTypes)) {
            return false;
        }
        return Util.contains(id, buildingTypes);
    }

    public final void setResourceCount(int id, int count) {
        int current;
        if ((current = getResourceCount(id)) == count) {
            return;
        }
        if (current < count) {
            addResourceTracked(id, count - current, false, 0, false);
        } else {
            consumeResource(id, current - count);
        }
    }

    public final boolean hasPrimaryType() {
        return this.selectedColumn >= 0;
    }

    public final boolean hasFishingRod() {
        return this.selectedRow >= 0;
    }

    public final boolean isLocked(int id) {
        return Util.contains(id, bonusTypes);
    }

    public final int getResourceCount(int id) {
        if (Util.contains(id, equipmentIds)) {
            for (int i = 0; i < buildingTypes.length; i++) {
                if (buildingTypes[i] == id) {
                    return 1;
                }
            }
        } else {
            for (int i = 0; i < enemyTypes.length; i++) {
                if (enemyTypes[i] == id) {
                    return enemyTimes[i];
                }
            }
        }
        return 0;
    }

    public final void drainQueue() {
        while (hasMessages()) {
            Command cmd = popMessage();
            handleEvent(cmd);
        }
    }

    public final void handleEvent(Command event) {
        if (this.activeCommand != null) {
            this.tryRunNode(this.activeCommand, event);
        }

        if (this.loading) {
            for (int child = 0; child < this.dialogues[this.lastZone].childCount(); ++child) {
                this.tryRunNode(this.dialogues[this.lastZone].children[child], event);
            }
        }

        for (int slot = 0; slot < 11; ++slot) {
            if (this.commandSlots[slot] != null) {
                this.tryRunNode(this.commandSlots[slot], event);
            }
        }

        switch (event.typeId) {
            case 1:
                if (event.triggerA != null && event.triggerA.kind != 9) {
                    event.triggerA.handle(event);
                }
                break;
            case 2:
                if (this.autoScroll2) {
                    break;
                }

                if (event.intFields[0] == 0) {
                    this.setTile(event.intFields[2], event.intFields[1], bufferLength, true);
                    this.renderCells(true, event.intFields[2], event.intFields[1]);
                    int spriteType = pickWeighted(1, dataBlockH)[0];
                    this.addSprite(createSpriteAt(spriteType, event.intFields[1] * 24 + 12 << 8, event.intFields[2] * 24 + 12 << 8));
                } else {
                    Sprite item;
                    if ((item = this.findItem(event.intFields[1], event.intFields[2], 16)) == null || item.kind != 12 || !item.flags[0]) {
                        break;
                    }

                    item.flags[0] = false;
                    item.properties[2] = 10;
                    Sprite sub;
                    (sub = item.parts[0]).frozen = true;
                    sub.locked = true;
                    sub.linkId = -1;
                    sub.active = false;
                    if (Config.treeShadows) {
                        (sub = item.parts[1]).frozen = true;
                        sub.locked = true;
                        sub.linkId = -1;
                        sub.active = false;
                    }

                    for (int member = 0; member < this.flagGrid[this.lastZone].length; ++member) {
                        if (this.flagGrid[this.lastZone][member] == item.properties[3]) {
                            this.flagGrid[this.lastZone] = Util.removeRange(this.flagGrid[this.lastZone], member, member);
                            break;
                        }
                    }
                }
                break;
            case 4:
                this.addResource(event.triggerB.properties[0], 1, true, 0);
                break;
            case 5:
                if (this.messageLines == null) {
                    if (event.intFields[1] == -1) {
                        this.iconOffset = -1;
                    } else {
                        this.iconOffset = keyMap[event.intFields[1]];
                    }

                    this.messageLines = Util.wrapText(Board.getString(event.intFields[0]), this.bottomY, Config.useBitmapFont ? null : Config.smallFont);
                    this.iconHeight = 320;
                    this.enemyType = 320 - this.messageY;
                    this.iconIndex = 0;
                    this.fitsWidth = true;
                    if (this.target != null && this.target.kind == 2) {
                        this.followWithCamera(this.target);
                    }
                }
                break;
            case 6:
                this.addMessage(new Command(9, event.nodeA.children[0]));
                break;
            case 7:
                if (Util.mainCanvas.demoMode != 0 && event.nodeA.nodeId == 1015) {
                    Tile first = Tile.createPlainNode(1);
                    Tile second = Tile.createDataNode(40, null, null, 1);
                    Tile third = Tile.createValueNode(0);
                    Tile last = new Tile();
                    last.payload = new Command(43);
                    this.activeCommand = null;
                    this.enqueueSequence(new Tile[]{first, second, third, last});
                } else {
                    this.lockedPortrait = false;
                    this.addMessage(new Command(13));
                    if (event.nodeA.actorIndex != -1) {
                        this.actors[event.nodeA.actorIndex].stop();
                    }

                    if (event.nodeA.enabled) {
                        if (event.nodeA.visible) {
                            Tile reloaded = this.loadNode(event.nodeA.nodeId);
                            this.dispatchNode(reloaded);
                        } else {
                            event.nodeA.resetCursor();
                        }
                    } else if (event.nodeA == this.activeCommand) {
                        this.activeCommand = null;
                    } else if (event.nodeA.parent == null) {
                        if (event.nodeA.actorIndex != -1) {
                            this.commandSlots[event.nodeA.actorIndex] = null;
                        }
                    } else {
                        event.nodeA.parent.removeChild(event.nodeA);
                    }

                    if (event.nodeB != null && event.nodeB.actorIndex != -1) {
                        this.actors[event.nodeB.actorIndex].refresh();
                    }

                    if (event.nodeA.extraIds != null) {
                        for (int n = 0; n < event.nodeA.extraIds.length; ++n) {
                            boolean ready = false;
                            int slot = -1;
                            // extraData holds triples of id, hits so far, hits required
                            for (int pos = 0; pos < this.extraData.length; pos += 3) {
                                if (this.extraData[pos] == event.nodeA.extraIds[n]) {
                                    slot = pos;
                                    break;
                                }
                            }

                            if (slot == -1) {
                                byte required;
                                if ((required = this.rawBuffer[this.indexOfId(event.nodeA.extraIds[n])]) > 1) {
                                    this.extraData = Util.concat(this.extraData, new short[]{(short) event.nodeA.extraIds[n], 0, required});
                                    slot = this.extraData.length - 3;
                                } else {
                                    ready = true;
                                }
                            }

                            if (!ready) {
                                ++this.extraData[slot + 1];
                                if (this.extraData[slot + 1] >= this.extraData[slot + 2]) {
                                    this.extraData = Util.removeRange(this.extraData, slot, slot + 2);
                                    ready = true;
                                }
                            }

                            Tile node;
                            if (ready && (node = this.loadNode(event.nodeA.extraIds[n])) != null) {
                                this.dispatchNode(node);
                            }
                        }
                    }
                }
                break;
            case 8:
                event.nodeA.marked = true;
                break;
            case 9: {
                Tile node = event.nodeA;
                if (event.nodeA.payload != null) {
                    this.linkAction(event.nodeA.parent, event.nodeA, event.nodeA.payload);
                    this.addMessage(event.nodeA.payload);
                    if (event.nodeA.awaitedType == 0) {
                        this.runNode(event.nodeA.parent);
                    }
                }

                Tile parent = node.parent;
                int nextMode;
                if (node.payload == null && parent.cursor < parent.childCount() - 1 && parent.children[parent.cursor + 1].payload != null
                        && parent.children[parent.cursor + 1].payload.typeId == 11
                        && ((nextMode = parent.children[parent.cursor + 1].payload.intFields[0]) == 2 || nextMode == 3)) {
                    this.runNode(parent);
                }
                break;
            }
            case 10:
                if (event.triggerB != null) {
                    event.triggerB.handle(event);
                }

                if (event.triggerA != null) {
                    event.triggerA.handle(event);
                }

                if (!this.hasPendingMessage) {
                    this.fitsWidth = false;
                }

                this.messageLines = null;

                for (int n = 0; n < 12; ++n) {
                    if (this.actors[n] == event.triggerA) {
                        this.actors[n].refresh();
                        break;
                    }
                }

                this.followWithCamera(this.player);
                break;
            case 11:
                switch (event.intFields[0]) {
                    case 0:
                        for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                            this.addResource(event.intArrayFields[0][n], event.intArrayFields[1][n], true, 0);
                        }
                        break;
                    case 1:
                        if (Util.questComplete) {
                            break;
                        }

                        for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                            this.consumeResource(event.intArrayFields[0][n], event.intArrayFields[1][n]);
                        }
                        break;
                    case 2:
                    case 3: {
                        boolean firstRun = false;
                        int sequenceId = -1;
                        int sequenceArg = -1;
                        if (event.nodeB.currentChild().used) {
                            if (this.meetsConditions(event) && !event.booleanFields[0]) {
                                Tile notice = new Tile();
                                notice.payload = new Command(10);
                                this.enqueueSequence(new Tile[]{notice});
                            } else {
                                sequenceArg = event.intFields[4];
                                sequenceId = event.intFields[2];
                            }
                        } else {
                            if (event.intFields[0] == 3) {
                                for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                                    this.counterValues[event.intArrayFields[0][n]] = 0;
                                }
                            }

                            firstRun = true;
                            event.nodeB.currentChild().used = true;
                            sequenceArg = event.intFields[3];
                            sequenceId = event.intFields[1];
                        }

                        if (sequenceId >= 0) {
                            Tile sequence = Tile.createDataNode(sequenceId, null, null, sequenceArg);
                            this.enqueueSequence(new Tile[]{sequence});
                        }

                        if (!firstRun && this.meetsConditions(event)) {
                            Command next = new Command(19);
                            next.nodeA = event.nodeB;
                            this.addMessage(next);
                            break;
                        }

                        event.nodeB.cursor = event.nodeB.currentChild().endStep;
                        this.actors[event.nodeB.actorIndex].refresh();
                        break;
                    }
                    case 4: {
                        short[] types = new short[event.intArrayFields[0].length];

                        for (int n = 0; n < types.length; ++n) {
                            types[n] = (short) event.intArrayFields[0][n];
                        }

                        this.bonusTypes = Util.concat(this.bonusTypes, types);
                        this.updateToolTiers();
                        break;
                    }
                    case 5:
                        for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                            for (int pos = 0; pos < this.bonusTypes.length; ++pos) {
                                if (this.bonusTypes[pos] == event.intArrayFields[0][n]) {
                                    this.bonusTypes = Util.removeRange(this.bonusTypes, pos, pos);
                                    break;
                                }
                            }
                        }

                        this.updateToolTiers();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (event.intFields[0]) {
                    case 0:
                        this.lockedPortrait = false;
                        this.addMessage(new Command(13, this.chaser));
                        break;
                    case 1:
                    case 2: {
                        int x = event.intFields[1];
                        int y = event.intFields[2];
                        if (event.booleanFields[0]) {
                            x += this.chaser.x;
                            y += this.chaser.y;
                        }

                        this.setCameraTarget(Sprite.createPoint(x, y), true);
                        break;
                    }
                    case 3:
                        if (event.intFields[4] == 11) {
                            if (this.paused || this.inputLocked) {
                                this.addMessage(new Command(13));
                                break;
                            }

                            this.setCameraTarget(this.player, true);
                        } else {
                            this.setCameraTarget(this.actors[event.intFields[4]], true);
                        }
                        break;
                    default:
                        break;
                }

                if (event.intFields[0] != 0) {
                    if (event.intFields[5] <= 0) {
                        this.scrollLimit = 5120;
                    } else {
                        this.scrollLimit = event.intFields[5];
                    }

                    if (event.booleanFields[1]) {
                        this.updateScroll(true);
                    }
                }
                break;
            case 13:
                if (restartDelay != -1L) {
                    if (this.offsetX >= restartDelay) {
                        restartDelay = -1L;
                        this.setCameraTarget(lastRoom, true);
                        lastRoom = null;
                        this.addMessage(new Command(40));
                        this.scrollLimit = 5120;
                        break;
                    }

                    this.chaser.setX(Util.scale(cursorX) + Util.randomMod(2) << 8);
                    this.chaser.setY(Util.scale(cursorY) + Util.randomMod(2) << 8);
                    this.setCameraTarget(this.chaser, true);
                    break;
                }

                this.scrollLimit = 5120;
                break;
            case 14: {
                Sprite actor;
                (actor = this.actors[event.intFields[7]]).handle(event);
                actor.advance();
                break;
            }
            case 15:
                if (event.triggerB != null) {
                    event.triggerB.handle(event);
                }

                if (event.triggerA != null) {
                    event.triggerA.handle(event);
                }
                break;
            case 16:
                for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                    int room;
                    if ((room = event.intArrayFields[3][n]) == -1) {
                        room = this.lastZone;
                    }

                    this.setRoomTile(room, event.intArrayFields[1][n], event.intArrayFields[2][n], event.intArrayFields[0][n], true);
                }

                this.buildCellData();
                if (this.tileImages != null) {
                    if (this.autoScroll2) {
                        Board.setLayerVisible(Board.TOP_LAYER, 1, false);
                    }

                    this.renderCells(true, -1, -1);
                    if (this.autoScroll2) {
                        Board.setLayerVisible(Board.TOP_LAYER, 1, true);
                    }
                }
                break;
            case 17:
                if (event.intFields[0] == 0) {
                    this.fadeOut(event.booleanFields[0]);
                } else if (event.intFields[0] == 1) {
                    this.fadeIn(event.booleanFields[0]);
                } else if (event.intFields[0] == 2) {
                    this.scrollYPx = event.intFields[2];
                    this.setTargetPercent(event.intFields[1], event.booleanFields[0]);
                }
                break;
            case 18:
                break;
            case 21: {
                boolean matched = true;
                if (event.intFields[0] == 0) {
                    if (this.startDate.getTime() < event.longFields[0]) {
                        matched = false;
                    }
                } else {
                    int dayOfWeek = event.intFields[1];
                    int hour = event.intFields[2];
                    int minute = event.intFields[3];
                    int second = event.intFields[4];
                    if (dayOfWeek != -1 && dayOfWeek != this.calendar.get(Calendar.DAY_OF_WEEK)) {
                        matched = false;
                    }

                    if (matched && hour != -1 && hour != this.calendar.get(Calendar.HOUR_OF_DAY)) {
                        matched = false;
                    }

                    if (matched && minute != -1 && minute != this.calendar.get(Calendar.MINUTE)) {
                        matched = false;
                    }

                    if (matched && second != -1 && second != this.calendar.get(Calendar.SECOND)) {
                        matched = false;
                    }
                }

                if (matched) {
                    this.addMessage(new Command(19, event.nodeB));
                    return;
                }

                event.nodeB.cursor = event.nodeB.currentChild().endStep;
                break;
            }
            case 22:
                switch (event.intFields[0]) {
                    case 1:
                        this.fitsWidth = true;
                        this.hasPendingMessage = true;
                        break;
                    case 2:
                        this.fitsWidth = false;
                        this.hasPendingMessage = false;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                if (!this.autoScroll2 || !Util.contains(event.intFields[5], blockedTiles)) {
                    int spawnX = event.intFields[1];
                    int spawnY = event.intFields[2];
                    if (event.booleanFields[0]) {
                        spawnX += this.player.x;
                        spawnY += this.player.y;
                    }

                    int room;
                    if ((room = event.intFields[3]) == -2) {
                        room = this.lastZone;
                    }

                    if (room == this.lastZone) {
                        this.addSprite(createSpriteAt(event.intFields[5], spawnX, spawnY));
                    } else {
                        this.addScript(event.intFields[5], spawnX, spawnY, room);
                    }
                }
                break;
            case 25:
                this.loadLevel(event.intFields[0], event.intFields[1]);
                break;
            case 27:
                this.counters[event.intFields[0]] = (short) event.intFields[1];
                if (event.intFields[0] == 0) {
                    for (int row = 0; row < this.cropWidth; ++row) {
                        for (int column = 0; column < this.mapRows; ++column) {
                            this.paintCell(this.lastZone, row, column, Board.TOP_LAYER, -1, false, true);
                            this.paintCell(this.lastZone, row, column, 0, 23, false, true);
                        }
                    }

                    this.buildCellData();
                    this.markGrid = new boolean[this.cropWidth][this.mapRows];

                    for (int n = 0; n < this.cellData.length; n += 8) {
                        this.markGrid[this.cellData[n]][this.cellData[n + 1]] = true;
                    }

                    this.renderCells(true, -1, -1);
                } else if (event.intFields[0] == 3) {
                    Util.mainCanvas.endGame();
                }
                break;
            case 28:
                this.nextEventTime = this.offsetX + event.intFields[0];
                break;
            case 30:
                if (event.intFields[0] == 0) {
                    this.pageLines = Util.wrapText(Board.getString(event.intFields[1]), 230, Config.smallFont);
                    this.pageIndex = 0;
                    this.pageScroll = this.pageLines.length * Config.smallFontHeight + 6;
                } else {
                    this.pageScroll = 0;
                }
                break;
            case 31:
                if (event.intFields[0] == 0) {
                    Board.openPack("/res_0.pak");
                    this.dialogSheet = new ImageSet(event.stringFields[0]);
                    Board.closePack(true);
                    this.talkArmed = true;
                } else {
                    this.dialogSheet = null;
                    this.talkArmed = false;
                }
                break;
            case 32:
                this.startChapter(event.intFields[0], true);
                break;
            case 33:
                this.dispatchNode(this.loadNode(event.intFields[0]));
                break;
            case 34:
                this.applyPose(event.intFields[1], event.intFields[0]);
                break;
            case 35: {
                // two length-prefixed lists, each prefix being half the list's length
                short[] packed = new short[1 + event.intArrayFields[0].length + 1 + event.intArrayFields[1].length];
                int pos = 0;
                packed[pos++] = (short) (event.intArrayFields[0].length >> 1);

                for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                    packed[pos++] = (short) event.intArrayFields[0][n];
                }

                packed[pos++] = (short) (event.intArrayFields[1].length >> 1);

                for (int n = 0; n < event.intArrayFields[1].length; ++n) {
                    packed[pos++] = (short) event.intArrayFields[1][n];
                }

                this.extraCounters = Util.concat(this.extraCounters, packed);
                break;
            }
            case 36:
                this.openShop(event.nodeB.actorIndex, event.intArrayFields[0], event.intArrayFields[1]);
                break;
            case 38:
                this.setModeWithSub(event.intFields[0], event.intFields[1]);
                break;
            case 39:
                lastRoom = this.chaser;
                cursorX = this.chaser.savedX;
                cursorY = this.chaser.savedY;
                this.setCameraTarget(Sprite.createPoint(this.chaser.x, this.chaser.y), true);
                restartDelay = this.offsetX + event.intFields[0];
                Config.vibrate(event.intFields[0]);
                break;
            case 41: {
                this.optionLabels = Util.wrapText(Board.getString(16), 230, Config.useBitmapFont ? null : Config.smallFont);
                this.firstMarked = 320;
                int lineStep = Config.useBitmapFont ? Board.bitmapFontHeight : Config.smallFontHeight;
                this.secondMarked = this.firstMarked - 320 - this.optionLabels.length * lineStep;
                break;
            }
            case 43:
                Util.mainCanvas.endGame();
                Util.mainCanvas.checkDemo();
                break;
            case 44:
                break;
            case 45:
                this.hitTable = null;
                this.dialogSheet = null;
                this.talkArmed = false;
                break;
            default:
                break;
        }
    }

    public final void applyPose(int id, int action) {
        if (id == 3) {
            Sprite actor = this.actors[3];
            if (action == 0) {
                actor.setResource(configBytes[12]);
            } else {
                actor.setResource(configBytes[13]);
            }

            actor.reset();
            return;
        }

        if (id == 11) {
            if (action == 0) {
                this.player.setResource(configBytes[8]);
                this.delayTimer = 60000;
            }

            this.player.resetAnim();
        }
    }

    public final boolean meetsConditions(Command event) {
        if (Util.questComplete) {
            return true;
        }

        if (event.intFields[0] == 2) {
            for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                if (!this.hasItemCount(event.intArrayFields[0][n], event.intArrayFields[1][n])) {
                    return false;
                }
            }
        } else if (event.intFields[0] == 3) {
            for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                if (this.counterValues[event.intArrayFields[0][n]] < event.intArrayFields[1][n]) {
                    return false;
                }
            }
        }

        return true;
    }

    public final void tryRunNode(Tile tile, Command command) {
		Tile node = tile.currentChild();
		if (node != null && matchesAction(node, command)) {
			runNode(tile);
		}
	}

	public final boolean matchesAction(Tile tile, Command command) {
		if (command.typeId == tile.awaitedType) {
			if (tile.triggerA == null || command.triggerA == tile.triggerA) {
				if (tile.triggerB == null || command.triggerB == tile.triggerB) {
					return tile.linkedNode == null || command.nodeA == tile.linkedNode;
				}
			}
		}
		return false;
	}

	public final void runNode(Tile tile) {
		Tile finished = tile.currentChild();
		tile.advanceCursor();
		Tile next = tile.currentChild();
		addMessage(new Command(8, finished));
		if (tile.isCursorAtEnd()) {
			addMessage(new Command(7, tile));
		} else {
			addMessage(new Command(9, next));
		}
	}

	public final Tile loadNode(int nodeId) {
		try {
			Tile tile;
			int nodeIdx = -1;
			for (int i = 0; i < ids.length; i++) {
				if (ids[i] == nodeId) {
					nodeIdx = i;
					break;
				}
			}

			if (nodeIdx == -1) {
				return null;
			}

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(levels[nodeIdx]));

			(tile = new Tile(ids[nodeIdx])).category = dis.readByte();
			if (tile.category == 1) {
				tile.actorIndex = dis.readByte();
				Tile talkStep = new Tile();
				talkStep.awaitedType = 1;
				talkStep.triggerA = player;
				talkStep.triggerB = actors[tile.actorIndex];
				tile.addChild(talkStep);
			} else if (tile.category == 2) {
				tile.room = dis.readByte();
				Tile enterStep = new Tile();
				enterStep.awaitedType = 26;
				tile.addChild(enterStep);
			}

			tile.enabled = dis.readBoolean();
			int seqLen;
			if ((seqLen = dis.readByte()) > 0) {
				tile.extraIds = new int[seqLen];
			}
			for (int i = 0; i < seqLen; i++) {
				tile.extraIds[i] = dis.readShort();
			}

			int actionCount = dis.readByte();
			for (int actionIndex = 0; actionIndex < actionCount; ++actionIndex) {
				byte actionType = dis.readByte();
				int before = tile.childCount();
				switch (actionType) {
					case 0: {
						byte speaker = dis.readByte();
						Tile node;
						Command cmd = new Command(5);
						cmd.intFields[1] = speaker;
						readShortInto(cmd.intFields, 0, dis);
						(node = new Tile()).payload = cmd;
						node.awaitedType = 10;
						tile.addChild(node);
						break;
					}
					case 2: {
						Tile node = new Tile();
						Command cmd = new Command(12);
						readActionParams(cmd, dis);
						boolean atOnce = dis.readBoolean();
						cmd.booleanFields[1] = atOnce;
						if (!atOnce) {
							cmd.intFields[5] = dis.readByte() << 8;
						}
						node.payload = cmd;
						node.awaitedType = 13;
						tile.addChild(node);
						break;
					}
					case 3: {
						int index = dis.readInt();
						if (index == 0) {
							byte actorId = dis.readByte();
							int facing = dis.readInt();
							Tile node = new Tile();
							Command cmd = new Command(14);
							readActionParams(cmd, dis);
							boolean atOnce = dis.readBoolean();
							cmd.intFields[7] = actorId;
							cmd.intFields[5] = facing;
							cmd.booleanFields[1] = atOnce;
							node.payload = cmd;
							node.awaitedType = 15;
							tile.addChild(node);
						}
						break;
					}
					case 4: {
						Tile node = new Tile();
						Command cmd = new Command(17);
						cmd.intFields[0] = dis.readByte();
						cmd.booleanFields[0] = dis.readBoolean();
						if (cmd.intFields[0] == 2) {
							if (cmd.booleanFields[0]) {
								cmd.intFields[2] = -1;
							} else {
								cmd.intFields[2] = dis.readByte();
							}
							cmd.intFields[1] = dis.readByte();
						}
						node.payload = cmd;
						node.awaitedType = 18;
						tile.addChild(node);
						break;
					}
					case 5: {
						byte targetId = dis.readByte();
						byte pairCount = dis.readByte();
						Tile talkStep = null;

						if (targetId == 2 || targetId == 3) {
							(talkStep = new Tile()).awaitedType = 1;
							talkStep.triggerA = player;
							talkStep.triggerB = actors[tile.actorIndex];
							tile.addChild(talkStep);
						}

						Tile itemsStep = new Tile();

						Command itemsCmd = new Command(11);
						itemsCmd.intFields[0] = targetId;
						itemsCmd.intArrayFields[0] = new int[pairCount];
						itemsCmd.intArrayFields[1] = new int[pairCount];
						tile.addChild(itemsStep);
						for (int p = 0; p < pairCount; ++p) {
							itemsCmd.intArrayFields[0][p] = dis.readShort();
							itemsCmd.intArrayFields[1][p] = dis.readShort();
						}

						if (targetId == 2 || targetId == 3) {
							itemsCmd.intFields[3] = dis.readByte();
							readShortInto(itemsCmd.intFields, 1, dis);
							itemsCmd.intFields[4] = dis.readByte();
							readShortInto(itemsCmd.intFields, 2, dis);
							itemsCmd.booleanFields[0] = dis.readBoolean();
							Tile waitStep;
							(waitStep = new Tile()).awaitedType = 10;
							tile.addChild(waitStep);

							Command thanksCmd = new Command(5);
							thanksCmd.intFields[1] = dis.readByte();
							readShortInto(thanksCmd.intFields, 0, dis);

							Tile thanksStep = new Tile();
							thanksStep.payload = thanksCmd;
							thanksStep.awaitedType = 10;
							tile.addChild(thanksStep);
						}

						itemsStep.payload = itemsCmd;
						if (targetId == 2 || targetId == 3) {
							itemsStep.awaitedType = 19;
							itemsStep.linkedNode = tile;
							itemsStep.extra = talkStep.nodeId;
							itemsStep.endStep = talkStep.indexInParent;
						} else {
							itemsStep.awaitedType = 0;
						}
						break;
					}
					case 7: {
						Tile node = new Tile();
						Command cmd = new Command(16);
						byte cellCount = dis.readByte();
						cmd.intArrayFields[1] = new int[cellCount];
						cmd.intArrayFields[2] = new int[cellCount];
						cmd.intArrayFields[0] = new int[cellCount];
						cmd.intArrayFields[3] = new int[cellCount];
						for (int i = 0; i < cellCount; ++i) {
							cmd.intArrayFields[3][i] = dis.readByte();
							cmd.intArrayFields[1][i] = dis.readByte();
							cmd.intArrayFields[2][i] = dis.readByte();
							cmd.intArrayFields[0][i] = dis.readShort();
						}
						node.payload = cmd;
						node.awaitedType = 0;
						tile.addChild(node);
						break;
					}
					case 8: {
						byte lockMode = dis.readByte();
						Tile node = new Tile();
						Command cmd = new Command(22);
						cmd.intFields[0] = lockMode;
						node.payload = cmd;
						node.awaitedType = 0;
						tile.addChild(node);
						break;
					}
					case 9: {
						int spawnCount = dis.readByte();
						for (int i = 0; i < spawnCount; ++i) {
							Tile node = new Tile();
							Command cmd = new Command(23);
							cmd.intFields[5] = dis.readShort();
							cmd.intFields[6] = dis.readShort();
							readActionParams(cmd, dis);
							node.payload = cmd;
							node.awaitedType = 0;
							tile.addChild(node);
						}
						break;
					}
					case 10: {
						byte counterId = dis.readByte();
						short value = dis.readShort();
						Tile node = new Tile();
						Command cmd = new Command(27);
						cmd.intFields[0] = counterId;
						cmd.intFields[1] = value;
						node.payload = cmd;
						tile.addChild(node);
						break;
					}
					case 11: {
						short delay = dis.readShort();
						Tile halt = new Tile();
						Command cmd = new Command(28);
						cmd.intFields[0] = delay;
						halt.payload = cmd;
						halt.awaitedType = 29;
						tile.addChild(halt);
						break;
					}
					case 12: {
						byte mode = dis.readByte();
						Tile node = new Tile();
						Command cmd = new Command(30);
						cmd.intFields[0] = mode;
						if (mode == 0) {
							readShortInto(cmd.intFields, 1, dis);
						}
						node.payload = cmd;
						tile.addChild(node);
						break;
					}
					case 13: {
						byte mode = dis.readByte();
						Tile node = new Tile();
						Command cmd = new Command(31);
						cmd.intFields[0] = mode;
						if (mode == 0) {
							cmd.stringFields[0] = dis.readUTF();
						}
						node.payload = cmd;
						tile.addChild(node);
						break;
					}
					case 14: {
						tile.addChild(Tile.createPairNode(dis.readByte(), 0));
						break;
					}
					case 15: {
						Tile node = new Tile();
						Command cmd = new Command(32);
						cmd.intFields[0] = dis.readByte();
						node.payload = cmd;
						tile.addChild(node);
						break;
					}
					case 16: {
						Tile node = new Tile();
						Command cmd = new Command(33);
						cmd.intFields[0] = dis.readShort();
						node.payload = cmd;
						tile.addChild(node);
						break;
					}
					case 17: {
						byte actorId = dis.readByte();
						byte pose = dis.readByte();
						tile.addChild(Tile.createIndexedNode(actorId, pose));
						break;
					}
					case 18: {
						dis.readByte();
						Tile node = new Tile();
						Command cmd = new Command(35);
						byte pairCount = dis.readByte();
						cmd.intArrayFields[0] = new int[pairCount << 1];
						for (int n = 0; n < pairCount << 1; n += 2) {
							cmd.intArrayFields[0][n] = dis.readShort();
							cmd.intArrayFields[0][n + 1] = dis.readShort();
						}

						pairCount = dis.readByte();
						cmd.intArrayFields[1] = new int[pairCount << 1];
						for (int n = 0; n < pairCount << 1; n += 2) {
							cmd.intArrayFields[1][n] = dis.readShort();
							cmd.intArrayFields[1][n + 1] = dis.readShort();
						}
						node.payload = cmd;
						tile.addChild(node);
						break;
					}
					case 19: {
						Tile tradeStep = new Tile();
						Command tradeCmd = new Command(36);
						byte goodsCount = dis.readByte();
						tradeCmd.intArrayFields[0] = new int[goodsCount];
						tradeCmd.intArrayFields[1] = new int[goodsCount];

						for (int i = 0; i < tradeCmd.intArrayFields[0].length; i++) {
							tradeCmd.intArrayFields[0][i] = dis.readShort();
							tradeCmd.intArrayFields[1][i] = dis.readByte();
						}
						tradeStep.awaitedType = 37;
						tradeStep.payload = tradeCmd;
						tile.addChild(tradeStep);
						if (!tile.visible) {
							tile.visible = true;
						}
						break;
					}
					case 21: {
						Tile node = new Tile();
						Command cmd = new Command(39);
						cmd.intFields[0] = dis.readShort();
						node.payload = cmd;
						node.awaitedType = 40;
						tile.addChild(node);
						break;
					}
					case 22: {
						Tile node = new Tile();
						node.payload = new Command(41);
						node.awaitedType = 42;
						tile.addChild(node);
						break;
					}
					case 23: {
						dis.readByte();
						dis.readByte();
						break;
					}
					default:
						break;
				}
				// drop the nodes this action appended
				if (fastMode) {
					int added = tile.childCount() - before;
					for (int i = 0; i < added; ++i) {
						tile.removeChildAt(tile.childCount() - 1);
					}
				}
			}
			tile.cursor = 0;
			return tile;
		} catch (Exception e) {
			return null;
		}
	}

	public final int indexOfId(int id) {
		for (int j = 0; j < ids.length; j++) {
			if (ids[j] == id) {
				return j;
			}
		}

		return -1;
	}

	public final void dispatchNode(Tile tile) {
		if (tile.category == 0) {
			Tile startStep = new Tile();
			startStep.awaitedType = 6;
			startStep.linkedNode = tile;

			tile.insertChild(startStep, 0);
			enqueue(tile);
		} else if (tile.category == 1) {
			if (tile.childCount() == 1) {
				commandSlots[tile.actorIndex] = null;
			} else {
				commandSlots[tile.actorIndex] = tile;
			}
			actors[tile.actorIndex].refresh();
		} else if (tile.category == 2) {
			dialogues[tile.room].addChild(tile);
		}
	}

	public final void enqueueSequence(Tile[] sequence) {
		actionQueue.addElement(buildSequence(sequence, true));
	}

	public final void enqueue(Tile tile) {
		actionQueue.addElement(tile);
	}

	public final void advanceQueue() {
		if (actionQueue.size() > 0) {
			activeCommand = (Tile) actionQueue.elementAt(0);
			actionQueue.removeElementAt(0);
			addMessage(new Command(6, activeCommand));
		}
	}

	public final Tile buildSequence(Tile[] steps, boolean isInitial) {
		Tile sequence = new Tile();

		if (isInitial) {
			Tile startStep;
			(startStep = new Tile()).awaitedType = 6;
			sequence.addChild(startStep);
		}

		for (int j = 0; j < steps.length; j++) {
			sequence.addChild(steps[j]);
		}

		return sequence;
	}

	public final void linkAction(Tile node, Tile step, Command action) {
		action.nodeB = node;

		if (action.typeId == 14) {
			action.triggerA = actors[action.intFields[7]];
		} else if (action.typeId == 21) {
			step.linkedNode = node;
		}
	}

	public final void fadeOut(boolean atOnce) {
		if (atOnce) {
			addMessage(new Command(18));
			pickupCount = 4;
		} else {
			scrollVelX = 0;
			pickupCount = 2;
		}
	}

	public final void fadeIn(boolean atOnce) {
		if (atOnce) {
			addMessage(new Command(18));
			pickupCount = 0;
		} else {
			scrollVelX = 0;
			pickupCount = 1;
		}
	}

	public final void setTargetPercent(int percent, boolean atOnce) {
		deathCount = percent * 320 / 100;

		if (atOnce) {
			hitCount = deathCount;
			addMessage(new Command(18));
		} else {
			pickupCount = 3;
		}
	}

	public final void setCurrentItem(Sprite item) {
		target = item;
		updateCursor();
	}

	public final void updateCursor() {
		if (target == null) {
			lastSlot = -1;
		} else if (target.locked) {
			lastSlot = cursorTypes[6];
		} else {
			switch (target.kind) {
				case 2:
					lastSlot = 6;
					break;
				case 3:
				case 21:
					lastSlot = 7;
					break;
				case 9:
					int itemType;
					if ((itemType = target.properties[0]) == 23) {
						lastSlot = cursorTypes[0];
					} else if (itemType == MAX_LEVEL) {
						lastSlot = cursorTypes[4];
					} else if (itemType == itemCodes2[0] || itemType == itemCodes2[1]) {
						lastSlot = cursorTypes[1];
					} else if (itemType == 61 || itemType == 62 || itemType == 72) {
						lastSlot = 7;
					}
					break;
				case 11:
					if (target.properties[25] == 4) {
						lastSlot = 7;
					} else {
						lastSlot = cursorTypes[2];
					}
					break;
				case 12:
					if (target.properties[2] > 0 && hasItem(2)) {
						lastSlot = cursorTypes[3];
					}
					break;
				default:
					break;
			}
		}
	}

	public final Sprite findItem(int tx, int ty, int id) {
		for (Sprite item = spriteHead; item != null; item = item.next) {
			if (item.tileX() == tx && item.tileY() == ty && item.matches(id)) {
				return item;
			}
		}

		return null;
	}

	public final void loadData(String dataFile) {
		try {
			byte[] array;
			DataInputStream stream;
			int length = (stream = new DataInputStream(new ByteArrayInputStream(Board.loadResource(dataFile)))).readByte();
			ids = new short[length];
			rawBuffer = new byte[length];
			levels = new byte[length][];

			for (int i = 0; i < length; i++) {
				short id = stream.readShort();
				rawBuffer[i] = stream.readByte();
				stream.readFully(array = new byte[stream.readShort()]);
				ids[i] = id;
				levels[i] = array;
			}
		} catch (Exception e) {
		}
	}


	public final void readShortInto(int[] fields, int index, DataInputStream stream) throws Exception {
		fields[index] = stream.readShort();
	}

	public final void readActionParams(Command action, DataInputStream stream) throws Exception {
		byte placeMode = stream.readByte();
		action.intFields[0] = placeMode;

		if (placeMode != 0) {
			boolean isRelativeMovement = stream.readBoolean();
			action.booleanFields[0] = isRelativeMovement;

			if (!action.booleanFields[0]) {
				action.intFields[3] = stream.readByte();
			}

			if (placeMode == 1) {
				action.intFields[1] = stream.readInt() << 8;
				action.intFields[2] = stream.readInt() << 8;
			} else if (placeMode == 2) {
				// cells are 24 units wide; stored shifted by 8 bits
				byte row = stream.readByte();
				byte column = stream.readByte();
				if (isRelativeMovement) {
					action.intFields[1] = column * 24 << 8;
					action.intFields[2] = row * 24 << 8;
				} else {
					action.intFields[1] = ((column * 24) + 12) << 8;
					action.intFields[2] = ((row * 24) + 12) << 8;
				}
			} else if (placeMode == 3) {
				action.intFields[4] = stream.readByte();
			}
		}
	}

	public final boolean hasFlag(int row, int column, int flag) {
		if (row >= 0 && column >= 0 && row < cropWidth && column < mapRows) {
			if (flag == 2) {
				return true;
			} else if ((flag & tileGrid[row][column]) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	public final int getValue(int row, int column) {
		return getValueAt(row, column, 0);
	}

	public final int getValueAt(int row, int column, int layer) {
		if (row < 0 || column < 0 || row >= cropWidth || column >= mapRows) {
			return -1;
		} else {
			return layerData[row][column];
		}
	}

	public final void setTile(int row, int column, int tile, boolean record) {
		setRoomTile(lastZone, row, column, tile, record);
	}

	public final void setRoomTile(int room, int row, int column, int tile, boolean record) {
		int layer = 0;
		if (tile == 61 || Util.contains(tile, blockedIds) || Util.contains(tile, codeSetC)) {
			layer = Board.TOP_LAYER;
		}

		setLayerTile(room, row, column, layer, tile, record);
	}

	public final void setLayerTile(int room, int row, int column, int layer, int tile, boolean record) {
		paintCell(room, row, column, layer, tile, record, true);
	}


    // Sets a tile in a room, optionally recording it and recomputing the cell's type and flags.
    public final void paintCell(int room, int row, int column, int layer, int tile, boolean record, boolean resolve) {
        if (record) {
            this.recordTile(row, column, tile, room);
        }
        if (row < 0 || column < 0 || row >= this.cropWidth || column >= this.mapRows) {
            return;
        }
        if (room == this.lastZone) {
            Board.placeTile(Board.layerOf(layer), column, row, 0, tile);
            if (resolve) {
                short baseId = -1;
                short topId = -1;
                int baseTile;
                int topTile;
                if (layer == 0) {
                    baseTile = tile;
                    topTile = Board.tileAt(Board.TOP_LAYER, column * tileWidth, row * tileHeight);
                } else {
                    topTile = tile;
                    baseTile = Board.tileAt(0, column * tileWidth, row * tileHeight);
                }
                if (baseTile >= 0) {
                    baseId = Board.cellValue(Board.tileSet(0), directionOffsets2[0], baseTile);
                }
                if (topTile >= 0) {
                    topId = Board.cellValue(Board.tileSet(0), directionOffsets2[0], topTile);
                }
                final int[] resolved = this.resolveLayer(row, column, baseTile, baseId, topTile, topId, this.isEvenHour());
                this.layerData[row][column] = (byte) resolved[0];
                this.tileGrid[row][column] = (short) resolved[1];
            }
        }
    }

    public final void addFlag(final int row, final int column, final int flag) {
        this.tileGrid[row][column] |= flag;
    }

    public final void clearFlag(final int row, final int column, final int flag) {
        this.tileGrid[row][column] &= ~flag;
    }

    // Picks which of the two layers defines the cell; may move the top tile down to the base layer.
    public final int[] resolveLayer(final int row, final int column, final int baseTile, final int baseId, final int topTile, final int topId, final boolean merge) {
        int type = baseTile;
        int id = baseId;
        if (topTile > 0 && !Util.contains(topTile, blockedIds)) {
            if (topTile != 23 && !Util.contains(topTile, blockIds)) {
                if (topTile == 61 || Util.contains(topTile, codeSetC) || topTile == 6) {
                    type = topTile;
                    id = topId;
                }
            } else {
                if (merge) {
                    type = topTile;
                    id = topId;
                    this.paintCell(this.lastZone, row, column, 0, topTile, false, false);
                }
                this.paintCell(this.lastZone, row, column, Board.TOP_LAYER, -1, false, false);
            }
        }
        return new int[] { type, id };
    }

    public final void recordTile(final int row, final int column, final int tile, final int room) {
        boolean found = false;
        for (int i = 0; i < this.counterGrid[room].length; i += 3) {
            if (this.counterGrid[room][i] == row && this.counterGrid[room][i + 1] == column && !Util.contains(tile, blockedIds)) {
                found = true;
                this.counterGrid[room][i + 2] = (short) tile;
            }
        }
        if (!found) {
            this.counterGrid[room] = Util.concat(this.counterGrid[room], new short[] { (short) row, (short) column, (short) tile });
        }
    }

    public final boolean isKeepable(final int type) {
        return !Util.contains(type, saveMarkers) && (Util.contains(type, cacheBuffer) || Util.contains(type, dataBlockB));
    }

    public final void keepSprite(final Sprite sprite, final int room) {
        this.addScript(sprite.properties[0], sprite.x, sprite.y, room);
    }

    public final void addScript(final int type, final int x, final int y, final int room) {
        if (!this.isKeepable(type)) {
            return;
        }
        final Tile script = new Tile();
        final Tile opening = new Tile();
        opening.awaitedType = 26;
        final Tile spawnStep = new Tile();
        final Command command = new Command(23);
        command.intFields[0] = 1;
        command.intFields[1] = x;
        command.intFields[2] = y;
        command.intFields[3] = room;
        command.intFields[5] = type;
        spawnStep.payload = command;
        script.addChild(opening);
        script.addChild(spawnStep);
        this.dialogues[room].addChild(script);
    }

    // Links the visible sprites and radix-sorts them by depth (position plus layer).
    public final void sortSprites() {
        Sprite zeroHead = this.spriteHead;
        Sprite oneHead = null;
        Sprite next;
        for (Sprite sprite = zeroHead; sprite != null; sprite = next) {
            if ((next = sprite.next) != null) {
                while ((!next.active || !next.visible || !next.enabled) && (next = next.next) != null) {}
            }
            sprite.sortNext = next;
        }
        for (int bit = 0; bit < 30; ++bit) {
            final int mask = 1 << bit;
            Sprite sprite = zeroHead;
            if (zeroHead == null) {
                sprite = oneHead;
            }
            zeroHead = null;
            oneHead = null;
            Sprite zeroTail = null;
            Sprite oneTail = null;
            Sprite following;
            for (; sprite != null; sprite = following) {
                following = sprite.sortNext;
                sprite.sortNext = null;
                if (((sprite.y + sprite.layer * 25600) & mask) != 0) {
                    if (oneHead == null) {
                        oneHead = sprite;
                    } else {
                        oneTail.sortNext = sprite;
                    }
                    oneTail = sprite;
                } else {
                    if (zeroHead == null) {
                        zeroHead = sprite;
                    } else {
                        zeroTail.sortNext = sprite;
                    }
                    zeroTail = sprite;
                }
                if (zeroTail != null) {
                    zeroTail.sortNext = oneHead;
                }
            }
        }
        this.current = zeroHead;
        if (this.current == null) {
            this.current = oneHead;
        }
    }

    public final void paint(final Graphics graphics) {
        switch (this.cameraX) {
            case 0: {
                if (this.hitCount > 0) {
                    graphics.setClip(0, this.hitCount, 240, 320 - (this.hitCount << 1));
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                if (this.talkArmed) {
                    if (this.hitTable == null) {
                        this.dialogSheet.draw(graphics, 0, 320 - this.dialogSheet.height >> 1);
                    } else {
                        Util.clear(graphics, 0);
                    }
                } else if (this.pickupCount != 2) {
                    this.paintMap(graphics);
                }
                if (this.optionLabels != null) {
                    int y = this.firstMarked;
                    for (int line = 0; line < this.optionLabels.length && y <= 320; line++) {
                        if (y > 0) {
                            y += Util.drawText(graphics, Config.smallFont, this.optionLabels[line], 3, 120, y, 17);
                        } else {
                            y += Util.fontHeight(Config.smallFont, 3);
                        }
                    }
                }
                if (this.hitCount > 0) {
                    graphics.setClip(0, 0, 240, 320);
                }
                this.paintOverlay(graphics);
                if (this.pageLines != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 320 - this.pageIndex >> 1, 240, this.pageIndex);
                    if (this.pageIndex == this.pageScroll) {
                        int y = (320 - this.pageIndex >> 1) + 3;
                        graphics.setColor(16777215);
                        for (int line = 0; line < this.pageLines.length; ++line) {
                            Util.drawText(graphics, Config.boldFont, this.pageLines[line], 120, y, 17);
                            y += Config.boldFontHeight;
                        }
                    }
                }
                if (this.messageLines != null) {
                    int iconX;
                    int textX;
                    if (Util.mirrored) {
                        iconX = 238 - bubbleSprites[0].width;
                        textX = 3;
                    } else {
                        iconX = 2;
                        textX = bubbleSprites[0].width + 5;
                    }
                    this.paintFloor(graphics, this.iconHeight);
                    if (this.iconOffset != -1) {
                        bubbleSprites[this.iconOffset].draw(graphics, iconX, this.iconHeight + this.messageY - bubbleSprites[this.iconOffset].height);
                    }
                    if (this.iconHeight == this.enemyType) {
                        graphics.setColor(3420471);
                        int y = this.iconHeight + 3 - 1;
                        int line = this.iconIndex;
                        int shown = 0;
                        for (; line < this.messageLines.length && shown < this.iconWidth; line++, shown++) {
                            if (this.messageLines[line] != null) {
                                y += Util.drawText(graphics, Config.smallFont, this.messageLines[line], 2, textX, y, 20) + 3;
                            }
                        }
                    }
                    if (this.iconHeight == this.enemyType) {
                        Util.mainCanvas.drawSoftkeys(graphics, 2);
                        return;
                    }
                    break;
                }
                if (this.hitCount == 0 && this.pickupCount == 0 && Util.state == 10) {
                    Util.mainCanvas.drawSoftkeys(graphics, 4);
                    return;
                }
                break;
            }
            case 1: {
                this.paintMenu(graphics);
                break;
            }
            default:
                break;
        }
    }

    public final void pushClip(final Graphics graphics, final int x, final int y, final int width, final int height) {
        this.loadX = graphics.getClipX();
        this.loadY = graphics.getClipY();
        this.pauseCount = graphics.getClipWidth();
        this.loopCount = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
    }

    public final void restoreClip(final Graphics graphics) {
        graphics.setClip(this.loadX, this.loadY, this.pauseCount, this.loopCount);
    }

    public final void paintOverlay(final Graphics graphics) {
        if (this.pickupCount == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else if (this.pickupCount == 1 || this.pickupCount == 2) {
            this.paintShade(graphics, this.scrollVelX, this.pickupCount);
        }
        if (this.hitCount > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.hitCount);
            graphics.fillRect(0, 320 - this.hitCount, 240, this.hitCount);
        }
    }

    public final void paintMap(final Graphics graphics) {
        final int originX = this.cameraLimit - this.scrollX + this.offsetX2;
        final int originY = this.scrollY - this.scrollSpeed + this.halfWidth;
        if (this.paused || this.inputLocked) {
            graphics.setClip(0, 0, 240, 320);
            Util.clear(graphics, 0);
        }
        if (this.isDarkRoom()) {
            // Only the area lit around the player is drawn.
            graphics.setColor(0);
            graphics.fillRect(0, this.halfWidth, 240, 320);
            final short lightWidth = cloudImages[cursorFrame].width;
            final short lightSpan = cloudImages[cursorFrame].width;
            int top;
            int clipTop = top = this.player.pixelY + originY - (lightSpan >> 1);
            int clipHeight = lightSpan;
            if (top < this.halfWidth) {
                clipTop = this.halfWidth;
                clipHeight = lightSpan - (this.halfWidth - top);
            }
            this.pushClip(graphics, this.player.pixelX + originX - (lightWidth >> 1), clipTop, lightWidth, clipHeight);
        }
        Board.scrollTo(-(originX - this.offsetX2), -(originY - this.halfWidth));
        Board.setViewport(this.offsetX2, this.halfWidth, 240, 320);
        for (int i = 0; i < this.tileImages.length; ++i) {
            if (this.tileImages[i] != null) {
                final int chunkX = i % 4 * this.quarterScale;
                final int chunkY = i / 4 * this.quarterScale;
                graphics.drawImage(this.tileImages[i], chunkX + originX + (this.autoScroll2 ? this.savedClipX : 0), chunkY + originY + (this.autoScroll2 ? this.savedClipY : 0), 20);
            }
        }
        if (this.autoScroll2) {
            Board.setLayerVisible(0, 1, false);
            Board.drawLayers(graphics, 0);
            Board.setLayerVisible(0, 1, true);
        } else {
            Board.drawLayers(graphics, 3);
        }
        if (this.isDarkRoom()) {
            cloudImages[cursorFrame].draw(graphics, this.player.pixelX + originX - (cloudImages[cursorFrame].width >> 1), this.player.pixelY + originY - (cloudImages[cursorFrame].height >> 1));
            this.restoreClip(graphics);
        }
        this.paintHud(graphics, true);
    }

    public final void paintHud(final Graphics graphics, final boolean showControls) {
        fontSheet.draw(graphics, 0, 0);
        this.pushClip(graphics, 69, 7, this.displayValue / 1000 * blockImage.width / 100, blockImage.height);
        blockImage.draw(graphics, 69, 7);
        this.restoreClip(graphics);
        if (this.hitCount == 0 && this.messageLines == null && this.lastSlot >= 0) {
            handImages[this.lastSlot].draw(graphics, 222 - (handImages[this.lastSlot].width >> 1), 18 - (handImages[this.lastSlot].height >> 1));
            int count = -1;
            if (this.lastSlot == 2) {
                count = this.getResourceCount(55);
            } else if (this.lastSlot == 0) {
                count = this.getResourceCount(54);
            } else if (this.lastSlot == 4) {
                count = this.getResourceCount(56);
            }
            if (count != -1) {
                Util.drawText(graphics, Config.smallFont, "" + count, 3, 222, 30, 17);
            }
        }
        if (this.hasWave) {
            badgeSprites[0].draw(graphics, 0, 0);
        }
        if (this.hasTimeLimit) {
            badgeSprites[1].draw(graphics, 20, 0);
        }
        if (showControls && Util.state == 10) {
            if (this.cameraX == 0 && this.cameraY == 1 && this.enemyIndex == 2) {
                final int elapsed = this.offsetX - this.displayHp;
                final int barTop = 320 - assetImages[0].height - 5 - 5;
                graphics.setColor(16777215);
                graphics.fillRect(214, barTop - 1, 22, 7);
                final int barWidth = Math.min(20, 100 * elapsed / 750 * 20 / 100);
                graphics.setColor(255);
                graphics.fillRect(215, barTop, barWidth, 5);
            }
            if (this.target != null && this.target.kind == 11) {
                graphics.setColor(16777215);
                Util.drawText(graphics, Config.smallFont, this.getItemName(this.target.properties[28]), 3, 120, 240, 17);
            }
            if (this.offsetX < this.eventTick) {
                final int y = lineSpacing + Util.scale(3);
                this.bossRoom.draw(graphics, Util.scale(5), y);
                if (this.animStepA != -1 && this.animStepB != -1) {
                    graphics.setColor(16777215);
                    Util.drawText(graphics, Config.smallFont, this.animStepA + "/" + this.animStepB, 3, Util.scale(17), y + (this.bossRoom.height >> 1), 6);
                }
            }
            if (this.textLines != null) {
                graphics.setColor(16777215);
                int y = 320 - this.textLines.length * ((Config.useBitmapFont ? Board.bitmapFontHeight : Config.smallFontHeight) + 1) >> 1;
                for (int i = 0; i < this.textLines.length; y += Util.drawText(graphics, Config.smallFont, this.textLines[i], 3, 120, y, 17) + 1, ++i) {}
            }
            if (this.nextEventMillis > this.offsetX) {
                if (this.creditLines != null) {
                    int boxHeight = 2 + this.creditLines.length * Config.boldFontHeight + 2;
                    if (this.infoSheet != null) {
                        boxHeight += 2 + handImages[0].height;
                    }
                    int y = 320 - boxHeight >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, y, 240, boxHeight);
                    y += 2;
                    if (this.infoSheet != null) {
                        this.infoSheet.draw(graphics, 120 - (this.infoSheet.width >> 1), y);
                        y += this.infoSheet.height + 2;
                    }
                    for (int j = 0; j < this.creditLines.length; ++j) {
                        graphics.setColor(16777215);
                        Util.drawText(graphics, Config.boldFont, this.creditLines[j], 120, y, 17);
                        y += Config.boldFontHeight;
                    }
                } else {
                    final int iconY = 320 - handImages[0].height - 1;
                    handImages[cursorTypes[6]].draw(graphics, 4 + Util.tipIcons[0].width, iconY);
                    this.pushClip(graphics, this.lastSource, 0, 240 - this.lastSource - assetImages[0].width - 2, 320);
                    final int textY = iconY + (handImages[0].height - Util.fontHeight(Config.smallFont, 3) >> 1);
                    graphics.setColor(16777215);
                    Util.drawText(graphics, Config.boldFont, this.hint, 3, this.hintFirst, textY, 20);
                    this.restoreClip(graphics);
                }
            }
            if (this.hitCount == 0 && this.pickupCount == 0) {
                final int x = Util.mirrored ? 2 : (240 - assetImages[0].width - 2);
                assetImages[0].draw(graphics, x, 320 - assetImages[0].height - 2);
            }
        }
    }

    public final void openMenu(final int menuId, final boolean menuInGame) {
        this.mode = menuId;
        for (int i = 0; i < this.itemIds.length; ++i) {
            if (this.itemIds[i] == menuId) {
                this.menuIndex = i;
            }
        }
        this.bonusMode = menuInGame;
        this.menuWide = true;
        this.message = null;
        this.hintLines = null;
        this.enabled = null;
        this.cursor = 0;
        this.firstVisible = 0;
        if (Config.useBitmapFont) {
            this.menuWidth = Board.bitmapFontHeight;
        } else {
            this.menuWidth = Config.smallFontHeight;
        }
        this.lootSeen = false;
        this.menuX = this.dialogCount + Util.fontHeight(Config.boldFont, 2) + Util.tipIcons[0].height + 12;
        if (!menuInGame) {
            this.menuX += this.rowGap;
        }
        this.hintCount = 320 - this.menuX - Util.tipIcons[0].height - 6;
        this.dialogStep = (this.hintCount + this.choiceCount) / (this.menuWidth + this.choiceCount);
        switch (menuId) {
            case 0: {
                this.message = Board.getString(44);
                this.buildItemList();
                break;
            }
            case 1: {
                this.message = Board.getString(47);
                this.menuWide = false;
                this.buildItemList();
                break;
            }
            case 2: {
                // Map markers: x, y and marker kind for each party member and the current room.
                this.message = Board.getString(46);
                this.menuWide = false;
                int member = 0;
                int marker = 0;
                while (member < 12) {
                    final int room = (member < 11) ? this.actors[member].properties[15] : this.lastZone;
                    final int roomX = room % 4;
                    final int roomY = room / 4;
                    this.inventoryCounts[marker] = (short) (roomX * scale + this.actors[member].pixelX);
                    this.inventoryCounts[marker + 1] = (short) (roomY * scale + this.actors[member].pixelY);
                    if (member < 11) {
                        if (room != -1 && room < 16) {
                            this.inventoryCounts[marker + 2] = (short) (this.actors[member].flags[1] ? this.actors[member].parts[0].kind : -1);
                        } else {
                            this.inventoryCounts[marker + 2] = -3;
                        }
                    } else if (this.lastZone >= 16) {
                        this.inventoryCounts[marker + 2] = -3;
                    } else {
                        this.inventoryCounts[marker + 2] = -2;
                    }
                    ++member;
                    marker += 3;
                }
                break;
            }
            case 3: {
                this.message = Board.getString(48);
                this.menuWide = false;
                this.buildItemList();
                break;
            }
            case 4: {
                if (menuInGame) {
                    if (this.animStepC == 0) {
                        this.message = Board.getString(49);
                    } else {
                        this.message = Board.getString(45);
                    }
                } else {
                    this.message = Board.getString(50);
                    this.menuWide = false;
                    this.animStepC = -1;
                }
                this.buildItemList();
                break;
            }
            case 5: {
                this.message = Board.getString(51);
                this.menuWide = false;
                this.buildItemList();
                break;
            }
            case 6: {
                this.lootSeen = true;
                this.message = Board.getString(52);
                this.buildItemList();
                break;
            }
            case 7: {
                this.lootSeen = true;
                this.message = Board.getString(53);
                this.buildItemList();
                break;
            }
            default:
                break;
        }
        this.setMode(1);
    }

    public final void openRecipes(final int filter) {
        this.itemIds = emptyIndex;
        this.animStepC = filter;
        this.openMenu(4, true);
    }

    public final void showMainMenu() {
        this.itemIds = emptyIndex;
        this.openMenu(0, false);
    }

    public final void openShop(int lastKind, int[] inventory, int[] equipment) {
        this.lastKind = lastKind;
        this.inventory = inventory;
        this.equipment = equipment;
        for (int entry = 0; entry < this.eventQueue2.length; entry += 3) {
            Util.log(this.eventQueue2[entry] + "/" + this.eventQueue2[entry + 1] + ": " + this.eventQueue2[entry + 2]);
            for (int good = 0; good < this.inventory.length; good++) {
                if (this.lastKind == this.eventQueue2[entry] && this.eventQueue2[entry + 1] == this.inventory[good] && this.equipment[good] != -1) {
                    this.equipment[good] = this.equipment[good] - this.eventQueue2[entry + 2];
                }
            }
        }
        this.budget = getResourceCount(57);
        this.itemIds = defaultOrder;
        openMenu(6, false);
    }

    public final Command[] collectQuests() {
        Command[] quests = new Command[11];
        for (int i = 0; i < quests.length; i++) {
            if (this.commandSlots[i] != null && this.commandSlots[i].cursor < this.commandSlots[i].childCount() - 1 && this.commandSlots[i].children[this.commandSlots[i].cursor + 1] != null && this.commandSlots[i].children[this.commandSlots[i].cursor + 1].payload != null && this.commandSlots[i].children[this.commandSlots[i].cursor + 1].payload.typeId == 11 && (this.commandSlots[i].children[this.commandSlots[i].cursor + 1].payload.intFields[0] == 2 || this.commandSlots[i].children[this.commandSlots[i].cursor + 1].payload.intFields[0] == 3)) {
                quests[i] = this.commandSlots[i].children[this.commandSlots[i].cursor + 1].payload;
            }
        }
        return quests;
    }

    public final String truncateText(String str, int maxWidth) {
        if (Util.textWidth(Config.useBitmapFont ? null : Config.smallFont, str) > maxWidth) {
            int ellipsisWidth = Util.textWidth(Config.useBitmapFont ? null : Config.smallFont, "...");
            while (true) {
                str = str.substring(0, str.length() - 3);
                if (Util.textWidth(Config.useBitmapFont ? null : Config.smallFont, str) <= maxWidth - ellipsisWidth) {
                    break;
                }
            }
            str = str + "...";
        }
        return str;
    }

    public final void buildItemList() {
        int lineWidth = 231 - (display.width + Util.scale(8));
        int indentedWidth = lineWidth - Util.textWidth(Config.useBitmapFont ? null : Config.smallFont, " ");
        clearCaches();
        Vector<String> lineList = new Vector<>();
        Vector<Boolean> usableList = null;
        Vector<Integer> indexList = null;
        Vector<Boolean> dimmedList = null;
        Vector<Boolean> selectableList = null;
        switch (this.mode) {
            case 0:
                selectableList = new Vector<>();
                indexList = new Vector<>();
                if (this.enemyTypes.length == 0) {
                    this.menuWide = false;
                    lineList.addElement(Board.getString(54));
                    break;
                } else {
                    usableList = new Vector<>();
                    this.menuWide = true;
                    for (int slot = 0; slot < this.enemyTypes.length; slot++) {
                        if (!Util.contains(this.enemyTypes[slot], itemCodes)) {
                            lineList.addElement(truncateText(this.enemyTimes[slot] + " x " + getUnitName(this.enemyTypes[slot]), indentedWidth));
                            usableList.addElement(new Boolean(isEdible(this.enemyTypes[slot])));
                            selectableList.addElement(new Boolean(true));
                            indexList.addElement(new Integer(slot));
                        }
                    }
                    break;
                }
            case 1:
                selectableList = new Vector<>();
                for (int item = 0; item < this.buildingTypes.length; item++) {
                    if (!isLocked(this.buildingTypes[item])) {
                        lineList.addElement(truncateText(getUnitName(this.buildingTypes[item]), lineWidth));
                        selectableList.addElement(new Boolean(true));
                        String text;
                        if (Util.contains(this.buildingTypes[item], fireCodes)) {
                            text = Board.getTextWithIds(77 + Util.indexOf(this.buildingTypes[item], equipmentIds) + 1, new int[]{87});
                        } else if (Util.contains(this.buildingTypes[item], frameSetB)) {
                            text = Board.getTextWithIds(77 + Util.indexOf(this.buildingTypes[item], equipmentIds) + 1, new int[]{86});
                        } else {
                            text = Board.getTextWithLists(77 + Util.indexOf(this.buildingTypes[item], equipmentIds) + 1, null, null);
                        }
                        String[] descLines = Util.wrapText(text, indentedWidth, Config.useBitmapFont ? null : Config.smallFont);
                        for (int n = 0; n < descLines.length; n++) {
                            lineList.addElement(" " + descLines[n]);
                            selectableList.addElement(new Boolean(false));
                        }
                    }
                }
                if (lineList.size() == 0) {
                    lineList.addElement(Board.getString(55));
                    break;
                }
                break;
            default:
                break;
            case 3:
                selectableList = new Vector<>();
                Command[] quests = collectQuests();
                int questCount = 0;
                for (int n = 0; n < quests.length; n++) {
                    if (quests[n] != null) {
                        questCount++;
                    }
                }
                if (questCount == 0) {
                    lineList.addElement(Board.getString(56));
                    selectableList.addElement(new Boolean(false));
                    break;
                } else {
                    dimmedList = new Vector<>();
                    int actor = 0;
                    int listed = 0;
                    while (listed < questCount) {
                        if (quests[actor] != null) {
                            boolean fulfilled = meetsConditions(quests[actor]);
                            lineList.addElement(getLabel(actor));
                            dimmedList.addElement(new Boolean(!fulfilled));
                            selectableList.addElement(new Boolean(true));
                            if ((quests[actor].nodeB != null && quests[actor].nodeB.nodeId == 1007) || (quests[actor].nodeBId != -1 && quests[actor].nodeBId == 1007)) {
                                lineList.addElement(truncateText(" " + Board.getString(263), indentedWidth));
                                dimmedList.addElement(new Boolean(!fulfilled));
                                selectableList.addElement(new Boolean(false));
                            } else {
                                for (int n = 0; n < quests[actor].intArrayFields[0].length; n++) {
                                    int askedId = quests[actor].intArrayFields[0][n];
                                    int askedCount = quests[actor].intArrayFields[1][n];
                                    if (quests[actor].intFields[0] == 2) {
                                        if (Util.contains(askedId, itemCodes)) {
                                            lineList.addElement(truncateText(" " + Board.getTextWithArgs(57, new String[]{getLabel(Util.lookup(dataBlockC, askedId))}), indentedWidth));
                                        } else {
                                            lineList.addElement(truncateText(" " + Math.min(getResourceCount(askedId), askedCount) + "/" + askedCount + " " + getUnitName(askedId), indentedWidth));
                                        }
                                    } else {
                                        lineList.addElement(truncateText(" " + Math.min(this.counterValues[askedId], askedCount) + "/" + askedCount + " " + getItemName(askedId), indentedWidth));
                                    }
                                    dimmedList.addElement(new Boolean(!fulfilled));
                                    selectableList.addElement(new Boolean(false));
                                }
                            }
                            listed++;
                        }
                        actor++;
                    }
                    break;
                }
            case 7:
                usableList = new Vector<>();
                indexList = new Vector<>();
                selectableList = new Vector<>();
                for (int slot = 0; slot < this.enemyTypes.length; slot++) {
                    if (!Util.contains(this.enemyTypes[slot], dataBlockB) && !Util.contains(this.enemyTypes[slot], itemCodes)) {
                        lineList.addElement(truncateText(this.enemyTimes[slot] + " x " + getUnitName(this.enemyTypes[slot]), indentedWidth));
                        usableList.addElement(new Boolean(true));
                        indexList.addElement(new Integer(slot));
                        selectableList.addElement(new Boolean(true));
                        lineList.addElement(" " + Board.getTextWithArgs(69, new String[]{"" + costs[this.enemyTypes[slot]]}));
                        usableList.addElement(new Boolean(true));
                        indexList.addElement(new Integer(slot));
                        selectableList.addElement(new Boolean(false));
                    }
                }
                if (lineList.size() == 0) {
                    this.menuWide = false;
                    lineList.addElement(Board.getString(71));
                    break;
                } else {
                    this.menuWide = true;
                    break;
                }
            case 6:
                usableList = new Vector<>();
                indexList = new Vector<>();
                dimmedList = new Vector<>();
                selectableList = new Vector<>();
                for (int good = 0; good < this.inventory.length; good++) {
                    if (this.equipment[good] == -1 || this.equipment[good] > 0) {
                        boolean offered = true;
                        if (Util.contains(this.inventory[good], altGroupIds)) {
                            int itemId = this.inventory[good];
                            int tier = Util.lookup(dataBlockG, itemId);
                            updateToolTiers();
                            if (Util.contains(itemId, fireCodes)) {
                                if (tier <= this.selectedColumn) {
                                    offered = false;
                                }
                            } else if (Util.contains(itemId, frameSetB) && tier <= this.selectedRow) {
                                offered = false;
                            }
                        } else if (Util.contains(this.inventory[good], equipmentIds) && hasItem(this.inventory[good])) {
                            offered = false;
                        }
                        if (offered) {
                            int amount = Util.lookup(countKeys, this.inventory[good]);
                            String label;
                            if (amount == -1) {
                                amount = 1;
                                label = truncateText(getUnitName(this.inventory[good]), indentedWidth);
                            } else {
                                label = truncateText(amount + " x " + getUnitName(this.inventory[good]), indentedWidth);
                            }
                            lineList.addElement(label);
                            int atMax = getResourceCount(this.inventory[good]) >= 9999 ? 1 : 0;
                            boolean canBuy = atMax == 0 && this.budget >= amount * costs[this.inventory[good]];
                            usableList.addElement(new Boolean(canBuy));
                            indexList.addElement(new Integer(good));
                            dimmedList.addElement(new Boolean(!canBuy));
                            selectableList.addElement(new Boolean(true));
                            if (atMax != 0) {
                                lineList.addElement(" " + Board.getString(72));
                            } else {
                                lineList.addElement(Board.getTextWithArgs(69, new String[]{"" + (amount == -1 ? costs[this.inventory[good]] : amount * costs[this.inventory[good]])}));
                            }
                            usableList.addElement(new Boolean(canBuy));
                            indexList.addElement(new Integer(good));
                            dimmedList.addElement(new Boolean(!canBuy));
                            selectableList.addElement(new Boolean(false));
                        }
                    }
                }
                if (lineList.size() == 0) {
                    this.menuWide = false;
                    lineList.addElement(Board.getString(70));
                    break;
                } else {
                    this.menuWide = true;
                    break;
                }
            case 4:
                dimmedList = new Vector<>();
                selectableList = new Vector<>();
                if (this.menuWide) {
                    usableList = new Vector<>();
                    indexList = new Vector<>();
                }
                int pos = 0;
                int recipe = 0;
                while (pos < this.extraCounters.length) {
                    boolean matchesFilter = false;
                    Vector needLines = new Vector();
                    StringBuffer title = new StringBuffer();
                    int heldCount = 0;
                    short needPairs = this.extraCounters[pos];
                    pos++;
                    int needEnd = pos + (needPairs << 1);
                    while (pos < needEnd) {
                        short needId = this.extraCounters[pos];
                        short needAmount = this.extraCounters[pos + 1];
                        if (hasItemCount(needId, needAmount)) {
                            heldCount++;
                        }
                        needLines.addElement(" " + needAmount + " x " + getUnitName(needId));
                        pos += 2;
                    }
                    boolean canMake = heldCount == needPairs;
                    int makeLength = this.extraCounters[pos] << 1;
                    pos++;
                    int makeEnd = pos + makeLength;
                    while (pos < makeEnd) {
                        short makeId = this.extraCounters[pos];
                        short makeAmount = this.extraCounters[pos + 1];
                        if (this.animStepC == -1 || (this.animStepC == 0 && Util.contains(makeId, dataBlockF)) || (this.animStepC == 1 && Util.contains(makeId, fixedIds))) {
                            matchesFilter = true;
                        }
                        title.append(getUnitName(makeId));
                        if (makeAmount > 1) {
                            title.append(" x " + makeAmount);
                        }
                        pos += 2;
                    }
                    if (!this.menuWide || (canMake && matchesFilter)) {
                        lineList.addElement(truncateText(title.toString(), lineWidth));
                        dimmedList.addElement(new Boolean(!canMake));
                        selectableList.addElement(new Boolean(true));
                        if (this.menuWide) {
                            indexList.addElement(new Integer(recipe));
                            usableList.addElement(new Boolean(canMake));
                        }
                        for (int n = 0; n < needLines.size(); n++) {
                            lineList.addElement(truncateText((String) needLines.elementAt(n), indentedWidth));
                            dimmedList.addElement(new Boolean(!canMake));
                            selectableList.addElement(new Boolean(false));
                            if (this.menuWide) {
                                indexList.addElement(new Integer(recipe));
                                usableList.addElement(new Boolean(canMake));
                            }
                        }
                    }
                    recipe++;
                }
                if (lineList.size() == 0) {
                    String emptyText;
                    if (this.bonusMode) {
                        emptyText = this.animStepC == 0 ? Board.getString(60) : Board.getString(61);
                    } else {
                        emptyText = this.animStepC == 0 ? Board.getString(58) : Board.getString(59);
                    }
                    String[] emptyLines = Util.wrapText(emptyText, 230, Config.useBitmapFont ? null : Config.smallFont);
                    for (int n = 0; n < emptyLines.length; n++) {
                        lineList.addElement(emptyLines[n]);
                        selectableList.addElement(new Boolean(true));
                    }
                    dimmedList = null;
                    this.menuWide = false;
                }
                break;
            case 5:
                selectableList = new Vector<>();
                int found = 0;
                int total = this.objectivesDone.length + this.badgesDone.length + this.flagsLow.length;
                int entry = 0;
                for (int creature = 0; creature < this.objectivesDone.length; creature++) {
                    if (this.objectivesDone[creature]) {
                        String[] nameLines = Util.wrapText((entry + 1) + ". " + getItemName(creature), indentedWidth, Config.useBitmapFont ? null : Config.smallFont);
                        for (int n = 0; n < nameLines.length; n++) {
                            lineList.addElement(" " + nameLines[n]);
                            selectableList.addElement(new Boolean(false));
                        }
                        String[] infoLines = Util.wrapText(getHelpText(dataBlockQ[entry]) + ", " + getTipText(dataBlockR[entry]) + ", " + typeLabel(entry), indentedWidth, Config.useBitmapFont ? null : Config.smallFont);
                        for (int n = 0; n < infoLines.length; n++) {
                            lineList.addElement(" " + infoLines[n]);
                            selectableList.addElement(new Boolean(false));
                        }
                        found++;
                    } else {
                        if (entry >= 10 && entry <= 19) {
                            lineList.addElement((entry + 1) + ". " + Board.getString(62));
                        } else if (entry >= 0 && entry <= 9) {
                            lineList.addElement((entry + 1) + ". " + Board.getString(63));
                        } else if (entry >= 30 && entry <= 39) {
                            lineList.addElement((entry + 1) + ". " + Board.getString(67));
                        } else {
                            lineList.addElement((entry + 1) + ". " + Board.getString(64));
                        }
                        selectableList.addElement(new Boolean(true));
                    }
                    entry++;
                }
                int fruit = 0;
                while (fruit < this.badgesDone.length) {
                    if (this.badgesDone[fruit]) {
                        lineList.addElement((entry + 1) + ". " + getUnitName(26 + fruit));
                        selectableList.addElement(new Boolean(true));
                        String[] infoLines = Util.wrapText(Board.getTextWithArgs(68, new String[]{"" + costs[26 + fruit]}) + ", " + Board.getString(74), indentedWidth, Config.useBitmapFont ? null : Config.smallFont);
                        for (int n = 0; n < infoLines.length; n++) {
                            lineList.addElement(" " + infoLines[n]);
                            selectableList.addElement(new Boolean(false));
                        }
                        found++;
                    } else {
                        lineList.addElement((entry + 1) + ". " + Board.getString(65));
                        selectableList.addElement(new Boolean(true));
                    }
                    fruit++;
                    entry++;
                }
                int plant = 0;
                while (plant < this.flagsLow.length) {
                    if (this.flagsLow[plant]) {
                        int unitId = 16 + plant;
                        lineList.addElement((entry + 1) + ". " + getUnitName(unitId));
                        selectableList.addElement(new Boolean(true));
                        String detail;
                        if (unitId >= 21 && unitId <= 25) {
                            detail = Board.getString(73) + ", " + difficultyLabel(unitId);
                        } else {
                            detail = Board.getTextWithArgs(68, new String[]{"" + costs[unitId]}) + ", " + difficultyLabel(unitId);
                        }
                        String[] infoLines = Util.wrapText(detail, indentedWidth, Config.useBitmapFont ? null : Config.smallFont);
                        for (int n = 0; n < infoLines.length; n++) {
                            lineList.addElement(" " + infoLines[n]);
                            selectableList.addElement(new Boolean(false));
                        }
                        found++;
                    } else {
                        lineList.addElement((entry + 1) + ". " + Board.getString(66));
                        selectableList.addElement(new Boolean(true));
                    }
                    plant++;
                    entry++;
                }
                this.message = Board.getString(51) + " (" + ((found * 100) / total) + "%)";
                break;
        }
        this.hintLines = new String[lineList.size()];
        lineList.copyInto(this.hintLines);
        if (usableList != null) {
            this.checked2 = new boolean[usableList.size()];
            for (int n = 0; n < this.checked2.length; n++) {
                this.checked2[n] = usableList.elementAt(n).booleanValue();
            }
        }
        if (indexList != null) {
            this.indices = new int[indexList.size()];
            for (int n = 0; n < this.indices.length; n++) {
                this.indices[n] = indexList.elementAt(n).intValue();
            }
        }
        if (dimmedList != null) {
            this.checked = new boolean[dimmedList.size()];
            for (int n = 0; n < this.checked.length; n++) {
                this.checked[n] = dimmedList.elementAt(n).booleanValue();
            }
        }
        if (selectableList != null) {
            this.enabled = new boolean[selectableList.size()];
            for (int n = 0; n < this.enabled.length; n++) {
                this.enabled[n] = selectableList.elementAt(n).booleanValue();
            }
        }
    }

	public final String typeLabel(int index)
	{
		if (shortTable[index] == 0)
			return Board.getString(74);
		if (shortTable[index] == 1)
			return Board.getString(75);

		return Board.getString(76);
	}

	public final String difficultyLabel(int kind)
	{
		if (kind == 21 || kind == 24 || kind == 25)
			return Board.getString(76);

		if (Util.lookup(dataBlockH, kind) < 10)
			return Board.getString(76);
		
		if (Util.lookup(dataBlockH, kind) < 20)
			return Board.getString(75);

		return Board.getString(74);
	}
	
	public final void clearCaches()
	{
		checked2 = checked = null;
		indices = null;
	}
	
	public final void useSelection()
	{
		// Only acts while a list selection is active
		if (!menuWide)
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
				
				int recipe = 0;

				Vector madeIds = new Vector();
				Vector madeCounts = new Vector();
				
				// Entries: a count of pairs to take, then a count of pairs to collect
				for (; i < extraCounters.length; )
				{
					int subCount = extraCounters[i++] * 2;
					
					for (int j = i; j < i + subCount; j += 2)
					{
						final short key = extraCounters[j];
						final short value = extraCounters[j + 1];
						
						if (recipe == indices[cursor])
							takeResource(key, value, false);
					}
					
					i += subCount;
					
					subCount = extraCounters[i++] * 2;
					
					for (int j = i; j < i + subCount; j += 2)
					{
						final short key = extraCounters[j];
						final short value = extraCounters[j + 1];
						
						if (recipe == indices[cursor])
						{
							madeIds.addElement(new Integer(key));
							madeCounts.addElement(new Integer(value));
						}
					}
					
					i += subCount;
					
					if (recipe == indices[cursor])
						break;
					
					recipe++;
				}

				hitTableA = new int[madeIds.size()];
				for (int j = 0; j < hitTableA.length; j++)
					hitTableA[j] = ((Integer) madeIds.elementAt(j)).intValue();

				hitTableB = new int[madeCounts.size()];
				for (int j = 0; j < hitTableB.length; j++)
					hitTableB[j] = ((Integer) madeCounts.elementAt(j)).intValue();

				enterState(5);
			}
			else if (mode == 6)
			{
				int good = indices[cursor];

				if (equipment[good] != -1 && equipment[good] <= 0)
					return;

				if (equipment[good] > 0)
				{
					// Limited stock
					equipment[good]--;

					// Count this purchase per kind and item
					boolean added = false;
					
					for (int j = 0; j < eventQueue2.length; j += 3)
					{
						if (eventQueue2[j] == lastKind &&
						eventQueue2[j + 1] == inventory[good])
						{
							eventQueue2[j + 2]++;
							
							added = true;
						}
					}
					
					if (!added)
					{
						eventQueue2 = Util.concat(eventQueue2, new short[] { (short)lastKind, (short)inventory[good], 1 });
					}
				}

				int kind = inventory[good];
				
				// Get amount
				int amount = Util.lookup(countKeys, kind);
				if (amount == -1)
					amount = 1;

				budget -= amount * costs[kind];

				addResource(kind, amount, true, 0);
				refreshItemList();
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
			int x = 0 + (240 - itemIds.length * cloudSheet.width >> 1);
			final int activeTabY = dialogCount;
			final int tabY = activeTabY + 4;

			for (int i = 0; i < itemIds.length; i++)
			{
				final int top = (i == menuIndex) ? activeTabY : tabY;

				cloudSheet.draw(dest, x, top);

				animSheets[menuOrder[itemIds[i]]].draw(dest, x + (cloudSheet.width >> 1) - (animSheets[menuOrder[itemIds[i]]].width >> 1), top);

				x += cloudSheet.width;
			}
		}

		final int panelTop = dialogCount + (bonusMode ? 0 : rowGap);

		paintFloor(dest, panelTop);
		
		if (lootSeen)
		{
			cursorImage.draw(dest, 1, panelTop - 1 - cursorImage.height);
			
			dest.setColor(0xFFFFFF);
			Util.drawText(dest, Config.smallFont, "" + budget, 2, 2 + cursorImage.width, panelTop - 1, Graphics.BASELINE | Graphics.LEFT); 
		}
		
		dest.setColor(0x756642);
		final int titleY = dialogCount + (bonusMode ? 0 : cloudSheet.height) + 4;

		if (message != null)
		{
			Util.drawText(dest, Config.boldFont, message, 2, 120, titleY, Graphics.HCENTER | Graphics.TOP);
		}

		int rowY = menuX;
		boolean canSelect = false;

		if (hintLines != null)
		{
			for (int i = firstVisible, row = 0; i < hintLines.length && row < dialogStep; i++, row++)
			{
				boolean detailLine = enabled != null && i > 0 && !enabled[i];

				if (detailLine)
					rowY -= 2;

				int textMode = 2;
				
				if (Config.iconsEnabled && mode == 3 && enabled[i])
				{
					if (checked[i])
						Sprite.drawImage(dest, configBytes[20], Board.frame(2), 9, rowY - (Board.imageHeight(configBytes[20]) - Board.bitmapFontHeight >> 1));
					else
						Sprite.drawImage(dest, configBytes[20], Board.frame(3), 9, rowY - (Board.imageHeight(configBytes[20]) - Board.bitmapFontHeight >> 1));
				}
				
				if (menuWide && i == cursor)
				{
					dest.setColor(0xDBBA93);
					dest.fillRect(rowHeight - 2, rowY - 2, 240 - ((rowHeight - 2) << 1), menuWidth + 4);
				}

				if (checked != null && checked[i])
					dest.setColor(0x756642);
				else
					dest.setColor(0x000000);

				int textX = rowHeight;
				
				if (Config.iconsEnabled && mode == 3 && enabled[i])
					textX += (bossRoom.width + rowHeight);

				Util.drawText(dest, Config.smallFont, hintLines[i], textMode, textX, rowY, Graphics.TOP | Graphics.LEFT); 

				rowY += menuWidth + choiceCount;

				if (detailLine)
					rowY += 2;
			}

			canSelect = menuWide && checked2 != null && checked2[cursor];
			
			// Scroll arrows and scrollbar
			if (hintLines.length > dialogStep)
			{
				rowY = menuX;
				
				int trackBottom = menuX + hintCount;
				
				Util.arrows[3].draw(dest, 240 - Util.arrows[3].width >> 1, rowY - Util.arrows[0].height - 3);
				Util.arrows[2].draw(dest, 240 - Util.arrows[3].width >> 1, trackBottom);
				
				final int trackHeight = trackBottom - rowY;
				
				final short thumbWidth = display.width;
				final short thumbHeight = display.height;
				
				int trackX = (240 - (thumbWidth >> 1)) - 3;

				dest.setColor(0x000000);
				dest.drawLine(trackX, rowY, trackX, trackBottom - 2);

				int travel = (trackHeight - thumbHeight);
				
				int maxFirstVisible = hintLines.length - dialogStep;

				final int percent = maxFirstVisible != 0 ? Math.min(100, 100 * firstVisible / maxFirstVisible) : 0;
						
				rowY += (travel * percent) / 100;		
				
				display.draw(dest, trackX - (thumbWidth >> 1), rowY);
			}
		}

		if (mode == 2)
		{
			int nameY = dialogCount + rowGap + Util.fontHeight(Config.smallFont, 2) + 8;

			if (lastZone < 16)
			{
				dest.setColor(0x756642);
				Util.drawText(dest, Config.smallFont, "\"" + getDescription(lastZone) + "\"",
					2, 120, nameY, Graphics.HCENTER | Graphics.TOP);
			}

			int size = gridImages[0].width << 2;

			int x = 240 - size >> 1;
			int cellSize = size / 4;

			int y = menuX + (320 - menuX - size >> 1);
			y -= 8;

			int room = 0;
			
			for (int row = 0; row < 4; row++)
			{
				for (int column = 0; column < 4; column++)
				{
					gridImages[room].draw(dest, x + column * cellSize, y + row * cellSize);

					room++;
				}
			}

			// Markers as (x, y, type) triples scaled onto the grid
			for (int j = 0; j < inventoryCounts.length; j += 3)
			{
				final short mapX = inventoryCounts[j];
				final short mapY = inventoryCounts[j + 1];

				final int markerX = (((100 * mapX) / scale) * cellSize) / 100;
				final int markerY = (((100 * mapY) / scale) * cellSize) / 100;

				int icon = 4;

				switch (inventoryCounts[j + 2])
				{
				case -2:
					icon = 0;
					break;

				case -3:
					icon = -1;
					break;

				case 3:
					icon = 3;
					break;

				case 0:
				case 1:
					icon = 1;
					break;

				case 2:
					icon = 2;
					break;
				}

				if (icon < 0)
					continue;
					
				doorSheets[icon].draw(dest, (x + markerX) - (doorSheets[icon].width >> 1), 
					(y + markerY) - (doorSheets[icon].height >> 1));
			}
		}

		if (canSelect)
			Util.mainCanvas.drawSoftkeys(dest, 3);
		else Util.mainCanvas.drawSoftkeys(dest, 1);

		paintHud(dest, false);
	}

	private void paintFloor(Graphics dest, int startY)
	{
		for (int y = startY; y < 320; y += bossSheet.height)
			bossSheet.draw(dest, 0, y);
	}

	private boolean isEdible(int thing)
	{
		if (Util.contains(thing, blockedTiles))
		{ 
			if (thing >= 21 && thing <= 25)
				return false;
			
			return true; 
		}
		
		if (Util.contains(thing, tileCodes) || Util.contains(thing, dataBlockF))
			return true;

		return false;
	}

	public static final void drawBitmapText(Graphics dest, String string, 
		int x, int y, int anchor)
	{
		StringBuffer sb = new StringBuffer(string);
		
		final int len = sb.length();
		
		for (int i = 0; i < len; i++)
		{
			final char c = sb.charAt(i);
			
			final int glyph = Util.lookup(charMap, c);
			
			if (glyph != -1)
				sb.setCharAt(i, (char)glyph);
			else
			{
				final char upper = Character.toUpperCase(c);

				if (upper != 191)
					sb.setCharAt(i, upper);
			}
		}
		
		Board.drawString(dest, sb.toString(), x, y, anchor);
	}

	public static final void paintSprites(Graphics dest, int layer, 
		int left, int top, boolean flag)
	{
		if (layer != Board.TOP_LAYER)
			return;
		
		Sprite sprite = Sprite.world.current;
		
		final int camX = Board.cameraX();
		final int camY = Board.cameraY();
		
		for (; sprite != null; sprite = sprite.sortNext)
			sprite.draw(dest, left - camX, instance.halfWidth + (top - camY));
	}
	
	public final boolean containsSlot(int id)
	{
		for (int i = 0; i < flagGrid[lastZone].length; i++)
			if (flagGrid[lastZone][i] == id)
				return true;

		return false;
	}

	public final void buildLevel()
	{
		if (!autoScroll2)
		{ 
			// Apply the level's property table
			final int group = Board.loadGroup(Board.OBJECT_LAYER);

			final int propertyCount = Board.count(group);

			for (int slot = 0; slot < propertyCount; slot++)
			{ 
				final byte prop = Board.byteAt(group, slot, 0);

				final int value = Board.valueAt(group, slot);

				configBytes[prop] = (byte)value;
			}

			int slot = 0;

			final int objectCount = Board.count(group);
			
			for (int j = 0; j < objectCount; j++)
			{
				final int x = Board.xAt(group, j) << 8;
				final int y = Board.yAt(group, j) << 8;

				final byte id = Board.byteAt(group, j, 0);

				if (id == 30 || id == 32)
				{ 
					final byte fruit = Board.byteAt(group, j, 1);

					Sprite sprite = 
						Sprite.createTree(id, fruit == -1 ? -1 : tileCodes[fruit], x, y);

					// Shift by the anchor offset
					sprite.setX(sprite.x - (sprite.anchorX << 8));
					sprite.setY(sprite.y - (sprite.anchorY << 8));

					Sprite part = sprite.parts[0];

					part.setX(sprite.parts[0].x - (sprite.anchorX << 8));
					part.setY(sprite.parts[0].y - (sprite.anchorY << 8));

					Sprite extraPart = Config.treeShadows ? sprite.parts[1] : null;

					if (Config.treeShadows)
					{ 
						extraPart.setX(sprite.parts[1].x - (sprite.anchorX << 8));
						extraPart.setY(sprite.parts[1].y - (sprite.anchorY << 8));

						addSprite(extraPart);
					}

					addSprite(sprite);
					addSprite(part);

					if (fruit == -1)
					{
						part.properties[2] = -1;
						part.properties[3] = -1;
					}
					else
					{
						final int[] frames = Sprite.fruitFrames(tileCodes[fruit]);

						part.properties[2] = frames[0];
						part.properties[3] = frames[1];
					}

					// Save slot id
					sprite.properties[3] = slot;

					sprite.flags[0] = containsSlot(slot);

					if (sprite.flags[0])
					{ 
						sprite.properties[2] = 0;
						part.visible = false;

						if (Config.treeShadows)
							extraPart.visible = false;
					}
				}
				else if (id == 31)
				{
					final Sprite crate = Sprite.create(3, configBytes[31], x, y);

					crate.limitX = crate.width;
					crate.limitY = crate.limitX;

					crate.updateBounds();

					crate.setX(crate.x - (crate.anchorX << 8));
					crate.setY(crate.y - (crate.anchorY << 8));

					crate.setFlag(1);
					crate.setFlag(4);

					// Save slot id
					crate.properties[0] = slot;

					crate.flags[0] = containsSlot(slot);

					addSprite(crate);
				}
				else if (id == 29)
				{
					Sprite sprite = Sprite.create(4, configBytes[29], x, y);

					sprite.setX(sprite.x - 1280);

					sprite.limitX = Util.toFixed(60);
					sprite.limitY = Util.toFixed(25);
					
					sprite.updateBounds();

					sprite.setX(sprite.x - (sprite.anchorX << 8));
					sprite.setY(sprite.y - (sprite.anchorY << 8));

					sprite.setFlag(1);
					sprite.setFlag(4);

					addSprite(sprite);
				}
				
				slot++;
			}

			Board.unloadGroup(Board.OBJECT_LAYER);
		}

		Board.setLayerVisible(0, 1, true);
		Board.setLayerVisible(Board.TOP_LAYER, 1, true);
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
		Board.openMenu(3, dataBlockL[lastZone]);
	}

	/**
	 * Keeps what lies on the ground of the player's room (kind 9) in the room's scripts.
	 */
	private void keepGroundItems() {
		for (Sprite s = spriteHead; s != null; s = s.next) {
			if (s != player && s.kind == 9) {
				keepSprite(s, lastZone);
			}
		}
	}

	/**
	 * Enters a room: entry 0 places the player at the room's middle, an entry of 2, 4, 8 or 16 (the
	 * way the player walked) at the edge it came in by. What lies on the ground of the room that is
	 * left is kept in its scripts. The room's map, lighting, changed tiles,
	 * objects, animated cells, drops and creatures are built, its music plays, and Command 26, which the
	 * room's scripts wait for, is posted.
	 */
	public final void loadLevel(int room, int entry) {
		Board.openPack("/res_0.pak");
		if (!Board.loadRoom(room)) {
			return;
		}
		keepGroundItems();
		for (Sprite s = spriteHead; s != null; s = s.next) {
			if (s != player) {
				queueRemoval(s);
			}
		}
		flushRemovals();
		eventList.removeAllElements();
		lastZone = room;
		mapRows = Board.columns;
		cropWidth = Board.rows;
		cropHeight = Board.variant;
		mapWidth = mapRows * tileWidth;
		mapHeight = cropWidth * tileHeight;
		resolveCells();
		for (int i = 0; i < counterGrid[room].length; i += 3) {
			setRoomTile(room, counterGrid[room][i], counterGrid[room][i + 1], counterGrid[room][i + 2], false);
		}
		buildLevel();
		buildCellData();
		tileImages = new Image[16];
		renderCells(true, -1, -1);
		spawnRandomItems();
		if (Board.creatureCount > 0) {
			spawnUnits(Board.creatureType, Board.creatureCount);
		}
		int x = player.x;
		int y = player.y;
		if (entry == 0) {
			x = (mapRows * 24 >> 1) + 12 << 8;
			y = (cropWidth * 24 >> 1) + 12 << 8;
		} else if (entry == 16) {
			x = 12 << 8;
		} else if (entry == 8) {
			x = mapRows * 24 - 12 << 8;
		} else if (entry == 4) {
			y = 12 << 8;
		} else if (entry == 2) {
			y = cropWidth * 24 - 12 << 8;
		}
		player.setX(x);
		player.setY(y);
		// A lone sprite has no links, so the player is added only where the list does not hold it.
		if (spriteHead != player) {
			addSprite(player);
		}
		for (int i = 0; i < 11; i++) {
			if (actors[i].properties[15] == room) {
				addSprite(actors[i]);
			}
		}
		flushPendingSprites();
		followWithCamera(player);
		updateScroll(true);
		Config.musicControl(3, Board.track);
		loading = true;
		addMessage(new Command(26));
	}

	/**
	 * Lists the room's animated cells, eight ints each: row, column, frame time, tile, next frame,
	 * the time between the smoke or sparks it gives off, the next of those, and the layer.
	 */
	public final void buildCellData() {
		cellData = new int[0];
		for (int layer = 0; layer < 2; layer++) {
			int id = layer == 0 ? 0 : Board.TOP_LAYER;
			for (int row = 0; row < cropWidth; row++) {
				for (int column = 0; column < mapRows; column++) {
					int tile = Board.tileAt(id, column * tileWidth, row * tileHeight);
					int next = Board.cellValue(Board.tileSet(0), directionOffsets2[1], tile);
					if (tile >= 0 && next >= 0) {
						int time = Board.cellValue(Board.tileSet(0), directionOffsets2[2], tile);
						int[] cell = { row, column, time, tile, scrollVelY + time, 20, scrollVelY, id };
						int[] grown = new int[cellData.length + 8];
						System.arraycopy(cellData, 0, grown, 0, cellData.length);
						System.arraycopy(cell, 0, grown, cellData.length, 8);
						cellData = grown;
					}
				}
			}
		}
	}

	/**
	 * The island room beyond the edge that the player walks towards (2 up, 4 down, 8 left, 16
	 * right), or -1 past the island's edge. The island is four rooms by four.
	 */
	public final int moveIndex(int room, int direction) {
		int column = room % 4;
		int row = room / 4;
		if (direction == 2) {
			row--;
		} else if (direction == 4) {
			row++;
		} else if (direction == 8) {
			column--;
		} else if (direction == 16) {
			column++;
		}
		if (room >= 16 || column < 0 || column > 3 || row < 0 || row > 3) {
			return -1;
		}
		return row * 4 + column;
	}

	/**
	 * Works out once where each animation's frames begin in Sprite.animFrames.
	 */
	public final void initTables() {
		Sprite.animStarts = new int[Sprite.animLengths.length];
		for (int a = 1; a < Sprite.animStarts.length; a++) {
			Sprite.animStarts[a] = Sprite.animStarts[a - 1] + Sprite.animLengths[a - 1];
		}
	}

	/**
	 * Continues the saved game: its chapter, the scripts of each room and the actors' command
	 * lists, the items and equipment, counters, flags and collection, the energy and the clock,
	 * each room's changed tiles and used slots, the room and place the player was in, and the
	 * scenes that ran or waited, each from its start.
	 */
	public final void loadState() {
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(Board.readRecord(Board.SAVE_STORE + 0)));
			// A demo saved past chapter 0 plays chapter 1's opening again, which leads to the demo's end.
			int chapter = in.readByte();
			boolean demoEnd = Util.mainCanvas.demoMode != 0 && chapter > 0;
			startChapter(demoEnd ? 1 : chapter, demoEnd);
			int room = in.readByte();
			int x = in.readInt();
			int y = in.readInt();
			player.properties[12] = in.readByte();
			delayTimer = in.readInt();
			displayValue = delayTimer;
			offsetX = in.readInt();
			offsetY = in.readInt();
			updateTime();
			enemyTypes = readShorts(in);
			enemyTimes = readShorts(in);
			buildingTypes = readShorts(in);
			bonusTypes = readShorts(in);
			counters = readShorts(in);
			counterValues = readShorts(in);
			extraData = readShorts(in);
			extraCounters = readShorts(in);
			boolean[][] flags = { objectivesDone, badgesDone, flagsLow };
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < flags[i].length; j++) {
					flags[i][j] = in.readBoolean();
				}
			}
			for (int r = 0; r < dialogues.length; r++) {
				flagGrid[r] = readShorts(in);
				counterGrid[r] = readShorts(in);
				dialogues[r] = new Tile();
				for (int n = in.readByte(); n > 0; n--) {
					dialogues[r].addChild(readNode(in));
				}
			}
			for (int i = 0; i < 11; i++) {
				actors[i].properties[15] = in.readByte();
				actors[i].setX(in.readInt());
				actors[i].setY(in.readInt());
				commandSlots[i] = in.readBoolean() ? readNode(in) : null;
				actors[i].refresh();
			}
			loadLevel(room, 0);
			player.setX(x);
			player.setY(y);
			updateScroll(true);
			for (int id = in.readShort(); id != -1 && !demoEnd; id = in.readShort()) {
				dispatchNode(loadNode(id));
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Writes what loadState reads to the record store. What lies on the ground of the player's room
	 * is kept in its scripts first, as loadLevel does, since the game is left right after.
	 */
	public final void saveState() {
		keepGroundItems();
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeByte(currentChapter);
			out.writeByte(lastZone);
			out.writeInt(player.x);
			out.writeInt(player.y);
			out.writeByte(player.properties[12]);
			out.writeInt(delayTimer);
			out.writeInt(offsetX);
			out.writeInt(offsetY);
			short[][] lists = { enemyTypes, enemyTimes, buildingTypes, bonusTypes, counters, counterValues, extraData, extraCounters };
			for (int i = 0; i < lists.length; i++) {
				writeShorts(out, lists[i]);
			}
			boolean[][] flags = { objectivesDone, badgesDone, flagsLow };
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < flags[i].length; j++) {
					out.writeBoolean(flags[i][j]);
				}
			}
			for (int r = 0; r < dialogues.length; r++) {
				writeShorts(out, flagGrid[r]);
				writeShorts(out, counterGrid[r]);
				out.writeByte(dialogues[r].childCount());
				for (int n = 0; n < dialogues[r].childCount(); n++) {
					writeNode(out, dialogues[r].children[n]);
				}
			}
			for (int i = 0; i < 11; i++) {
				out.writeByte(actors[i].properties[15]);
				out.writeInt(actors[i].x);
				out.writeInt(actors[i].y);
				out.writeBoolean(commandSlots[i] != null);
				if (commandSlots[i] != null) {
					writeNode(out, commandSlots[i]);
				}
			}
			// The scene that runs and those queued after it, where the chapter's data holds them.
			for (int i = -1; i < actionQueue.size(); i++) {
				Tile scene = i < 0 ? activeCommand : (Tile) actionQueue.elementAt(i);
				if (scene != null && indexOfId(scene.nodeId) != -1) {
					out.writeShort(scene.nodeId);
				}
			}
			out.writeShort(-1);
			Board.writeRecord(Board.SAVE_STORE + 0, bytes.toByteArray());
			Board.hasSave = true;
		} catch (Exception e) {
		}
	}

	private static void writeShorts(DataOutputStream out, short[] list) throws Exception {
		out.writeShort(list.length);
		for (int i = 0; i < list.length; i++) {
			out.writeShort(list[i]);
		}
	}

	private static short[] readShorts(DataInputStream in) throws Exception {
		short[] list = new short[in.readShort()];
		for (int i = 0; i < list.length; i++) {
			list[i] = in.readShort();
		}
		return list;
	}

	/**
	 * Tile.toBytes keeps no sprites, so a node is written with its steps' sprites set aside; the
	 * steps that wait for the player to talk to the node's actor get them back in readNode.
	 */
	private static void writeNode(DataOutputStream out, Tile node) throws Exception {
		Sprite[] held = new Sprite[node.childCount() * 2];
		for (int i = 0; i < node.childCount(); i++) {
			held[2 * i] = node.children[i].triggerA;
			held[2 * i + 1] = node.children[i].triggerB;
			node.children[i].triggerA = null;
			node.children[i].triggerB = null;
		}
		byte[] bytes = node.toBytes();
		for (int i = 0; i < node.childCount(); i++) {
			node.children[i].triggerA = held[2 * i];
			node.children[i].triggerB = held[2 * i + 1];
		}
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	private Tile readNode(DataInputStream in) throws Exception {
		byte[] bytes = new byte[in.readUnsignedShort()];
		in.readFully(bytes);
		Tile node = new Tile(bytes);
		for (int i = 0; i < node.childCount(); i++) {
			Tile step = node.children[i];
			if (step.linkedNodeId == node.nodeId) {
				step.linkedNode = node;
			}
			if (node.category == 1 && step.awaitedType == 1) {
				step.triggerA = player;
				step.triggerB = actors[node.actorIndex];
			}
		}
		return node;
	}

	public final void loadPageData(byte[][] pages, int size, byte[][] first, byte[][] second) {
	}
}
