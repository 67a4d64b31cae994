import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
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
		tileWidth = Util.scaleSize(24);
		tileHeight = Util.scaleSize(24);
		scale = tileWidth * 20;
		chapterSlots = new int[11];
		resourceNames = new String[]{"bird", "boar", "bonfire_smoke", "crate", "crosshair", "debris", "driftwood",
				"dude", "dude_dying", "dude_upper", "dude_upper_chopping", "emily", "emily_lyingdown", "fish",
				"fishingthing", "fish_shadow", "fruits", "hit", "ian", "icons", "isabelle", "leafs", "mike", "plants",
				"raft_rudder", "raft_sail", "ruby", "shell", null, null, null, null, "smoke", "snake_dead", "snake_h",
				"snake_v", "splash", "stephie", "tree_crown", "tree_crownb", "tree_log",
				Config.shadowsEnabled ? "tree_shadow" : null, "tribal_kid", "tribal_man", "tribal_woman",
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
		new Vector();
		nextEventTime = -1L;
		firstMarked = -1;
		secondMarked = -1;
		try {
			instance = this;
			ensureFont();
			Util.initialize();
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
						Board.registerFile(ix + 1, new StringBuffer().append(resourceNames[ix]).append(".dat").toString());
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
					actors[j] = Sprite.create(j);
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
			updateDirections();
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
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Board.readFile("arrays.bin")));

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
			Command.opcodes = readByteArray(dis);
			Command.argCounts = readByteArray(dis);
			Command.argTypes = readByteArray(dis);
			Command.targets = readByteArray(dis);
			Command.flags = readByteArray(dis);
			Command.defaults = readByteArray(dis);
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

	public final void prepareChapterRooms(int chel) {
		Board.openPack("/res_0.pak");
		for (int ch = 0; ch <= chel; ch++) {
			loadChapter(ch);
			for (int cg = 0; cg < ids.length; cg++) {
				Tile loadNode = loadNode(ids[cg]);
				for (int cl = 0; cl < loadNode.size(); cl++) {
					Command rb = loadNode.entries[cl].command;
					if (rb != null) {
						if (rb.type == 14) {
							actors[rb.args[7]].addCommand(rb);
						} else if (rb.type == 11 && rb.args[0] == 0 || rb.type == 35 || rb.type == 27 || rb.type == 34
								|| rb.type == 27 || rb.type == 16) {
							handleEvent(rb);
						}
					}
				}
			}
		}
		for (int ia = 0; ia < itemCodes.length; ia++) {
			if (hasItem(itemCodes[ia])) {
				consumeResource(itemCodes[ia], getResourceCount(itemCodes[ia]));
			}
		}
		pendingEvents.removeAllElements();
		actionQueue.removeAllElements();
		eventList.removeAllElements();
		spawnedEntities.removeAllElements();
		Board.closePack(true);
	}

	public final boolean hasActorWithId(int i) {
		for (Sprite sX = spriteHead; sX != null; sX = sX.next) {
			if (sX.kind == 2 && sX.properties[14] == i) {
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

	public final void loadChapter(int ix) {
		String cFileName = new StringBuffer().append("chapter").append(ix).append(".dat").toString();
		Board.openPack("/res_0.pak");
		this.loadData(cFileName);
		Board.closePack(true);
	}
}
