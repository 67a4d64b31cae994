/*
 * Runs the game world: it loads table data, images and chapter scripts from the resource pack,
 * keeps rooms, sprites, inventory, menus and the save record, and advances and draws the game one
 * tick at a time. Control flows through a Command queue: update() drains it into handleEvent(),
 * which first lets the active scene, the loaded room's scripts and the actors' command slots
 * advance any step awaiting that command type, and then applies the command's own effect, which
 * often posts further commands. Scripts are Tile trees decoded by loadNode from chapter data; a
 * step may carry a Command that is posted when the step starts, and it may wait for a command type
 * before its node moves on. Sprites sit in a doubly linked list whose additions and removals are
 * deferred to flush calls, and sortSprites orders them by depth on each tick for drawing. Cell
 * types and flags come from two tile layers and the hour's tide, and many static tables are shared
 * with the rest of the program.
 */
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

/**
 * Only one world is live at a time: the constructor stores itself in the static instance field and
 * in Sprite.world, and the static paintSprites reads it back from there.
 */
public final class GameWorld {
	/**
	 * Chapter picked before a world is built with startMode 2: the constructor replays the lasting
	 * effects of the chapters before it and then starts it.
	 */
	public static int chapterIndex;
	/**
	 * Maps a cursor role to a hand image index for actionCursor; slot 5 holds -1, and slot 6
	 * serves both for locked targets and for the icon beside scrolling hints in paintHud.
	 */
	public static final byte[] cursorTypes = {0, 1, 2, 3, 4, -1, 5};
	/**
	 * Loaded from arrays.bin and indexed by action state: column 0 chooses whether enterState
	 * poses the whole player (0) or only its first part, and columns 1 to 4 give the pose for
	 * facings 2, 4, 8 and 16.
	 */
	public static byte[][] matrixData;
	public static final int[] colorTable = {16777215, 16759482, 16746375, 16730441, 16711680};
	/**
	 * Indexed by rodTier: during a pull, lineStrain rising above this value breaks the line, so at
	 * tier 0 the line breaks on the seventh strain step.
	 */
	public static final byte[] strainLimits = {6, 8, 10};
	/**
	 * Indexed by rodTier: game milliseconds after the last strain change before lineStrain drops
	 * by one, so a higher tier eases sooner.
	 */
	public static final int[] strainEaseTimes = {800, 700, 600};
	/**
	 * Indexed by rodTier, in the 8-bit fixed point used for positions (25600 is 100 units): the
	 * fish escapes once its squared distance from the player exceeds fixMul of this value with
	 * itself.
	 */
	public static final int[] lineLengths = {25600, 38400, 51200};
	/**
	 * Indexed by rodTier: fixed-point distance (768 is three units) by which each fire press moves
	 * the fish shadow's goal toward the player while reeling.
	 */
	public static final int[] reelSteps = {768, 1024, 1280};
	/**
	 * Indexed by catchClass: game milliseconds between rolls for a new pull while the fish rests.
	 */
	public static final int[] pullCheckTimes = {900, 800, 800};
	/**
	 * Indexed by catchClass: percent chance, tested against randomInt(101), that a check starts a
	 * new pull.
	 */
	public static final int[] pullChances = {50, 55, 60};
	/**
	 * Indexed by catchClass: a pull lasts this many milliseconds plus randomInt of pullExtraTimes,
	 * so for class 0 it lasts 800 plus a roll bounded by 500.
	 */
	public static final int[] pullMinTimes = {800, 1000, 1000};
	public static final int[] pullExtraTimes = {500, 800, 1000};
	public static final int[] bandCounts = {128, 128, 128};
	public static final byte[] codeOrder = {1, 2, 3};
	public static final byte[] pageIds = {70, 71};
	public static final byte[] sfxIds = {6, 11};
	/**
	 * Types that isKeepable refuses even when keptIds or unsellableIds list them, so these are not
	 * carried over when their room is left.
	 */
	public static final byte[] unkeptIds = {11, 57};
	/**
	 * Loaded from arrays.bin: types that keepGroundItems carries over in a room's scripts when the
	 * room is left or the game is saved.
	 */
	public static byte[] keptIds;
	/**
	 * Loaded from arrays.bin: types left out of the sell list, which isKeepable also carries over
	 * between visits.
	 */
	public static byte[] unsellableIds;
	/**
	 * Item ids that are never announced and never listed in the item or sell menus; quest lines
	 * show them as a label rather than a count, and they are removed after prepareChapterRooms
	 * replays earlier chapters.
	 */
	public static final byte[] itemCodes = {72, 73, 74, 75, 76, 77};
	public static byte[] itemCodeLabels;
	/**
	 * Fruit ids 26 to 31; addResourceTracked marks fruitsFound at id minus 26, and buildLevel
	 * turns a tree's stored fruit index into one of these ids.
	 */
	public static final byte[] fruitIds = {30, 27, 26, 31, 29, 28};
	/**
	 * Loaded from arrays.bin; addResourceTracked marks plantsFound at id minus 16 for these, and
	 * on the raft spawn commands for them are ignored.
	 */
	public static byte[] plantIds;
	public static final byte[] frameCodes = {32, 33, 34, 35, 36, 37};
	/**
	 * Ids held as equipment in heldTools, where each counts as one at most, instead of as counted
	 * entries in heldItems; every inventory method branches on this list.
	 */
	public static final byte[] equipmentIds = {2, 3, 12, 13, 0, 4, 14, 15};
	/**
	 * Equipment of the two tool families: adding one first removes the held member of the same
	 * family (fireCodes or rodIds), so only one tool of each family is kept.
	 */
	public static final byte[] tieredTools = {4, 14, 15, 3, 12, 13};
	/**
	 * In updateToolTiers the first held of 4, 14 and 15 sets selectedColumn to 0, 1 or 2.
	 */
	public static final byte[] fireCodes = {4, 14, 15};
	/**
	 * In updateToolTiers the first held of 3, 12 and 13 sets rodTier to 0, 1 or 2, which then
	 * indexes the fishing tables above.
	 */
	public static final byte[] rodIds = {3, 12, 13};
	/**
	 * Loaded from arrays.bin: ids whose display name is the item name reached through
	 * creatureThings instead of the unit name string.
	 */
	public static byte[] fishThings;
	public static byte[] foodIds;
	/**
	 * Outputs listed in the crafting menu when craftPlace is 1; craftPlace 0 lists foodIds and -1
	 * lists every recipe.
	 */
	public static final byte[] workbenchProducts = {55};
	public static byte[] toolTiers;
	/**
	 * Read through Util.lookup by goods id to get the amount bought at once; the shop code turns a
	 * result of -1 into a single unit.
	 */
	public static final byte[] tradeAmounts = {54, 5, 55, 10};
	/**
	 * Loaded from arrays.bin and read as item and weight pairs by pickWeighted when a dig spot
	 * sprouts a plant; plantRarityLabel reads the same weights.
	 */
	public static byte[] plantWeights;
	/**
	 * Per-id values from arrays.bin used as shop and sell price, as energy when eaten (times
	 * 2000), and as crafting time (times 200 ms) of the first output.
	 */
	public static short[] costs;
	/**
	 * Pairs of equipment id and hand image index; showUnitInfo uses the image as the notice icon
	 * for that id.
	 */
	public static final byte[][] toolIcons = {{4, 2}, {14, 2}, {15, 2}, {2, 3}, {3, 0}, {12, 0}, {13, 0}, {0, 1}};
	/**
	 * Read through Util.lookup with a creature index to find the item id that a catch is added as.
	 */
	public static byte[] creatureThings;
	/**
	 * Rows chosen by a target's property 29; each row holds id and amount pairs, and the pair used
	 * sits at the creature's class times two.
	 */
	public static byte[][] lootTables;
	/**
	 * Maps the speaker index of a dialog command (0 to 11) to a portrait image; a speaker of -1
	 * shows no portrait.
	 */
	public static final byte[] actorPortraits = {1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0};
	public static final byte[] defaultRanks = {16, 16, 17, 16, 18, 16, 19, 17, 20, 17, 21, 17, 22, 17};
	/**
	 * Loaded from arrays.bin; each row holds three keys matched by findRecipe and findRecipeLoose
	 * and four result values after them.
	 */
	public static byte[][] animTables;
	/**
	 * Loaded from arrays.bin: base types where spawnRandomItems may place drops, and top-layer
	 * tiles that resolveLayer folds into the base layer.
	 */
	public static byte[] beachTiles;
	/**
	 * Top-layer tiles that never decide a cell's type in resolveLayer; recordTile appends them
	 * instead of overwriting an earlier entry for the cell.
	 */
	public static final byte[] overlayTiles;
	/**
	 * Top-layer tiles that, like 61 and 6, decide the cell's type in resolveLayer, and that
	 * setRoomTile places on the top layer.
	 */
	public static final byte[] topCellTiles;
	public static byte[] dataBlob;
	public static byte[] roomHelpTexts;
	public static byte[] itemImages;
	public static byte[] colorBytes;
	public static byte[] dataBlockN;
	/**
	 * Class of each creature, where -1 means no bite is taken; the class indexes the pull tables
	 * and the loot pairs.
	 */
	public static byte[] creatureClasses;
	public static byte[] dataBlockP;
	/**
	 * Per collection entry, offsets added to string 240 for help text here and to string 249 for
	 * tips in creatureTips.
	 */
	public static byte[] creatureHelpTexts;
	public static byte[] creatureTips;
	public static final byte[] rowWidths;
	public static byte[][] byteMatrixD;
	public static byte[][] byteMatrixE;
	/**
	 * Per room, creature and weight pairs for pickWeighted while isTimeOfDay(1) holds;
	 * nightCatches serves the other hours.
	 */
	public static byte[][] dayCatches;
	public static byte[][] nightCatches;
	/**
	 * Per creature 0, 1 or another value, turned into one of three label strings by
	 * creatureRarityLabel.
	 */
	public static short[] creatureRarity;
	public static short[] scores;
	public static short[] shortTableC;
	public static final short[][] directionOffsets;
	public static final byte[][] offsetTable;
	public static final byte[][] motionTable;
	/**
	 * Tile stages of a dig spot: enterState state 1 turns 2 into 7 and 7 into 8, and 8, the last,
	 * becomes MAX_LEVEL.
	 */
	public static final int[] digStages;
	/**
	 * First stage, which handleEvent writes into a cell when a type-2 command plants a spot.
	 */
	public static final int digSpot;
	public static final int MAX_LEVEL;
	public static final int[] bonusSteps;
	public static GameWorld instance;
	/**
	 * 0 while playing and 1 while a menu is open; update and paint both branch on it.
	 */
	public int screenMode;
	/**
	 * Sub mode the play screen had when setModeWithSub left it, restored when the menu closes.
	 */
	public int savedSubMode;
	/**
	 * Under play: 0 normal, 1 while an action runs through updateState, and 2 as set by faint,
	 * during which the main menu key does nothing.
	 */
	public int screenSubMode;
	/**
	 * Game time until which the player's action is cooling down, -1 when none; exitState sets it
	 * one second after fishing.
	 */
	public int actionCooldownEnd = -1;
	public boolean playerBusy;
	public boolean fitsHeight;
	/**
	 * Set by faint and by lock commands (Command 22 mode 1); while set, closing a dialog or
	 * finishing a hit leaves playerBusy as it is.
	 */
	public boolean controlsLocked;
	/**
	 * While true, only setCameraTarget calls with priority change cameraTarget; Command 7 and
	 * Command 12 mode 0 clear it.
	 */
	public boolean cameraScripted;
	/**
	 * 0 none, 1 wipe into view, 2 wipe to black, 3 letterbox bars moving, 4 fully black; paint and
	 * paintOverlay draw each case.
	 */
	public int screenEffect;
	/**
	 * Height in pixels of the black bars at top and bottom, moving toward barTarget by at most
	 * barSpeed per tick.
	 */
	public int barHeight;
	public int barTarget;
	public int barSpeed;
	/**
	 * Progress of the column wipe, raised by two each tick; past 16 every column of paintShade has
	 * finished.
	 */
	public int wipeStep;
	public int tickCount;
	/**
	 * Game clock in milliseconds, raised by 50 on each play-mode update; timers, actions, notices
	 * and fishing all compare against it.
	 */
	public int gameTime;
	public Calendar calendar;
	public Date startDate;
	/**
	 * Milliseconds added to the system clock to get the in-game date; it is saved with the game.
	 */
	public int clockOffset;
	/**
	 * When set, the next update refreshes the calendar at once instead of waiting for the minute
	 * to pass.
	 */
	public boolean clockChanged;
	public int cameraLimit;
	public int scrollY;
	public int viewLeft;
	public int viewTop;
	public int viewWidth;
	public int viewHeight;
	/**
	 * Camera top-left in whole pixels, copied from the fixed-point position unless that axis is
	 * frozen.
	 */
	public int cameraPixelX;
	public int cameraPixelY;
	/**
	 * Camera top-left in 8-bit fixed point; updateScroll moves it and clamps it to the map.
	 */
	public int cameraFixedX;
	public int cameraFixedY;
	public int cameraSpeedX;
	public int cameraSpeedY;
	/**
	 * Offsets added to the view centre when deciding where cameraTarget should sit on screen.
	 */
	public int cameraOffsetX;
	public int cameraOffsetY;
	/**
	 * Largest per-update camera step in fixed point; 5120 is 20 pixels, and scripts may change it
	 * through Command 12.
	 */
	public int cameraMaxSpeed = 5120;
	/**
	 * Set by a priority target and cleared once updateScroll sees the pan arrive and posts Command
	 * 13.
	 */
	public boolean cameraPanPending;
	/**
	 * While an axis is frozen its pixel position stays put though the fixed-point position moves
	 * on, and paintMap clears the screen before drawing.
	 */
	public boolean cameraXFrozen;
	public boolean cameraYFrozen;
	/**
	 * Raft water offsets: waterX scrolls left within one tile width and waterY bobs between -2 and
	 * 2 pixels.
	 */
	public int waterX;
	public int waterY;
	public int waterBob;
	public int waterBobTarget;
	/**
	 * Queue of Command messages; addMessage appends, and drainQueue handles them in order,
	 * including ones added while handling.
	 */
	public Vector pendingEvents = new Vector();
	public Sprite player;
	/**
	 * Sprite the player is aiming at; setCurrentItem updates actionCursor from it, and most
	 * actions start on it.
	 */
	public Sprite target;
	/**
	 * Head and tail of the doubly linked list of world sprites, linked through next and prev.
	 */
	public Sprite spriteHead;
	public Sprite spriteTail;
	/**
	 * First sprite of the depth-sorted chain built by sortSprites through sortNext, which
	 * paintSprites walks.
	 */
	public Sprite sortedHead;
	/**
	 * Sprites waiting to be linked at the tail by flushPendingSprites, so update loops walking the
	 * list never see it change under them.
	 */
	public Vector pendingSprites = new Vector();
	/**
	 * Sprites waiting to be unlinked by flushRemovals, for the same reason.
	 */
	public Vector removedSprites = new Vector();
	public Sprite cameraTarget;
	/**
	 * Scene Tiles waiting to run; advanceQueue moves the first into activeScene once no scene is
	 * active.
	 */
	public Vector sceneQueue;
	public Tile activeScene;
	/**
	 * Per actor 0 to 10, the script node that waits for the player to talk to that actor, or null.
	 */
	public Tile[] commandSlots = new Tile[11];
	/**
	 * Per room, a Tile whose children are scripts; handleEvent feeds them commands once loading is
	 * set, and saveState writes them out.
	 */
	public Tile[] roomScripts = new Tile[23];
	/**
	 * Eleven scripted actors at 0 to 10 and the player at index 11.
	 */
	public Sprite[] actors = new Sprite[12];
	/**
	 * Per room, the slot ids of level objects whose flag 0 is set, such as felled trees;
	 * buildLevel restores that flag from here.
	 */
	public short[][] usedSlots = new short[23][0];
	/**
	 * Per room, triples of row, column and tile, reapplied by loadLevel and saved with the game.
	 */
	public short[][] changedTiles = new short[23][0];
	public short[] counters = new short[4];
	public short[] nodeHitCounts = new short[0];
	/**
	 * Parallel arrays filled by loadData: node id, triggers needed before the node runs as a
	 * follow-up, and the node's encoded bytes.
	 */
	public short[] nodeIds;
	public byte[] nodeHitsNeeded;
	public byte[][] nodeData;
	/**
	 * Chapter being played, -1 before the first startChapter.
	 */
	public int currentChapter = -1;
	/**
	 * Room shown; rooms 0 to 15 form the 4 by 4 island map and higher ids count as off the map.
	 */
	public int roomId = -1;
	public int roomColumns;
	public int roomRows;
	/**
	 * Variant 2 is a dark room, drawn lit only around the player.
	 */
	public int roomVariant;
	public int mapWidth;
	public int mapHeight;
	public int maxScrollX;
	public int maxScrollY;
	public static final short[] tileProps;
	/**
	 * Per cell, the deciding tile from resolveLayer and its tile property 0, which hasFlag tests
	 * as bits.
	 */
	public byte[][] cellTypes;
	public short[][] cellFlags;
	/**
	 * Side of one of the 16 cached background images; scale is 20 tiles, so each image covers five
	 * tiles a side.
	 */
	public int quarterScale = scale / 4;
	/**
	 * Sixteen cached background images in a 4 by 4 grid, made by renderCells and redrawn where
	 * tiles change.
	 */
	public Image[] tileImages;
	/**
	 * Per cell, marks the animated cells after counter 0 clears a room.
	 */
	public boolean[][] markGrid;
	public static final int tileWidth;
	public static final int tileHeight;
	/**
	 * Pixel width of 20 tiles, the span of one room on the island map.
	 */
	public static final int scale;
	public static ImageSet hudImage;
	public static ImageSet energyBar;
	public static ImageSet heroSheet;
	public static ImageSet enemySheet;
	public static ImageSet itemSheet;
	public static ImageSet effectSheet;
	public static ImageSet menuSheet;
	public static ImageSet[] handImages;
	public static ImageSet[] assetImages;
	public static ImageSet panelImage;
	public static ImageSet tabImage;
	public static ImageSet[] tabIcons;
	public static ImageSet[] portraits;
	public static ImageSet[] lightImages;
	public static ImageSet[] badgeSprites;
	public static ImageSet[] mapImages;
	public static ImageSet[] markerImages;
	public static ImageSet saveImage;
	public static ImageSet shellIcon;
	public static ImageSet scrollThumb;
	public boolean backdropShown;
	public ImageSet backdropImage;
	public int[][] hitTable;
	/**
	 * Graphics file ids for actor slots, filled by the constructor from the registered resource
	 * names.
	 */
	public static int[] actorResources;
	/**
	 * Graphics files; entry i is registered as file i+1 and resourceIds[i+1] holds that id, while
	 * null entries register nothing.
	 */
	public static final String[] resourceNames;
	public static byte[] resourceIds;
	/**
	 * Energy in thousandths of a bar percent: 100000 fills the HUD bar, a new game starts at
	 * 60000, and eating adds cost times 2000.
	 */
	public int energy;
	/**
	 * Energy value drawn by the HUD, easing toward energy by half the gap per update.
	 */
	public int shownEnergy;
	/**
	 * Money shown beside shellIcon while trading, counted down by purchases and up by sales and
	 * written back as item 57 when the shop closes.
	 */
	public int budget;
	public int portraitIndex;
	/**
	 * Wrapped lines of the open dialog, null when none; while set, play keys and edge hints pause.
	 */
	public String[] messageLines;
	public int dialogHeight;
	public int dialogTextWidth;
	/**
	 * First dialog line shown; a confirm key moves it on by dialogPageLines.
	 */
	public int dialogFirstLine;
	public int dialogPageLines;
	public int dialogY;
	/**
	 * Y the dialog box slides to from 320.
	 */
	public int dialogTargetY;
	/**
	 * Tabs of the game menu; tradeTabs replaces them while a shop is open.
	 */
	public static final int[] gameMenuTabs;
	public static final int[] tradeTabs;
	/**
	 * Maps a menu id to its tab icon; ids 6 and 7 use icons 7 and 6.
	 */
	public static final int[] tabIconIndex;
	public int[] menuTabs;
	/**
	 * Menu id shown: 0 items, 1 equipment, 2 map, 3 quests, 4 recipes, 5 collection, 6 buy, 7
	 * sell, as buildItemList and openMenu treat them.
	 */
	public int mode;
	/**
	 * Position of mode within menuTabs.
	 */
	public int tabIndex;
	/**
	 * First menu line drawn; the list scrolls by changing it.
	 */
	public int firstVisible;
	public int cursor;
	/**
	 * Number of lines that fit in the list, set by openMenu.
	 */
	public int visibleRows;
	public int hudHeight;
	public int tabHeight;
	public int lineGap;
	public int listIndent;
	public int menuLineHeight;
	public String message;
	public int listTop;
	public int listHeight;
	public String[] menuLines;
	/**
	 * Per menu line, whether the cursor may rest on it; indented detail lines are false.
	 */
	public boolean[] enabled;
	/**
	 * Per menu line, the heldItems slot, goods index or recipe number that the line belongs to.
	 */
	public int[] indices;
	/**
	 * Per menu line, drawn in the muted colour and refused by useSelection.
	 */
	public boolean[] dimmed;
	/**
	 * Per menu line, whether using it does anything.
	 */
	public boolean[] usable;
	/**
	 * Whether the list has a cursor; when false the up and down keys scroll it instead.
	 */
	public boolean selectable;
	/**
	 * True when the menu was opened at a crafting place, where tabs are hidden and the tab keys
	 * ignored.
	 */
	public boolean atCraftPlace;
	/**
	 * Time before which held up or down keys do not repeat, -1 when free; each move sets it 100 ms
	 * ahead.
	 */
	public long deadline = -1L;
	/**
	 * Twelve triples of map x, map y and marker kind, built by openMenu for the map tab.
	 */
	public short[] mapMarkers = new short[36];
	public boolean trading;
	public int trader = -1;
	public int[] tradeGoods;
	/**
	 * Stock per goods entry, -1 for unlimited.
	 */
	public int[] tradeStock;
	/**
	 * Triples of trader, goods id and count bought; openShop subtracts them from a limited stock
	 * when that trader's shop opens again.
	 */
	public short[] purchases = new short[0];
	/**
	 * Game time until which the quest icon and its held/goal numbers show; -1 cancels it.
	 */
	public long questIconEnd;
	public Sprite questIcon;
	public int questHeld;
	public int questGoal;
	public int craftPlace;
	/**
	 * Parallel arrays of counted item ids and their counts, each count capped at 9999.
	 */
	public short[] heldItems;
	public short[] heldCounts;
	/**
	 * Equipment ids held; lockedTools lists ids currently not usable, which hasItem then reports
	 * as missing.
	 */
	public short[] heldTools;
	public short[] lockedTools;
	/**
	 * Text of the scrolling pickup hint; hintX is its left edge, moving left once hintScrollTime
	 * passes.
	 */
	public String hint;
	public int hintX;
	public String[] noticeLines;
	public ImageSet noticeIcon;
	/**
	 * Game time until which the notice box or the hint shows.
	 */
	public long noticeEnd;
	public long hintScrollTime;
	/**
	 * Pending notices as short triples of id, amount and notice mode; repeated ids merge their
	 * amounts.
	 */
	public Vector noticeQueue = new Vector();
	public boolean[] creaturesCaught = new boolean[40];
	public boolean[] fruitsFound = new boolean[6];
	public boolean[] plantsFound = new boolean[10];
	/**
	 * Per creature, catches counted for catch quests; a catch quest resets its creatures to 0 when
	 * first given.
	 */
	public short[] catchCounts = new short[40];
	/**
	 * Flat recipe list: a count of need pairs, that many id and amount pairs, a count of make
	 * pairs and those pairs, then the next recipe.
	 */
	public short[] recipeList = new short[0];
	/**
	 * Hand image index shown for the target, -1 for none.
	 */
	public int actionCursor = -1;
	public int hintLeft;
	/**
	 * Action being played, -1 for none; 0 casts a fishing float and 5 crafts, and stateDurations
	 * and matrixData are indexed by it.
	 */
	public int actionState = -1;
	/**
	 * Game time when a timed action ends, -1 when it ends another way.
	 */
	public int actionEnd = -1;
	/**
	 * Per action state, milliseconds until the action ends by itself; -1 means updateState or a
	 * key release ends it, and state 5 is timed by its recipe.
	 */
	public static final short[] stateDurations;
	public Sprite actionTarget;
	/**
	 * Float and fish shadow of the fishing action, null when not out.
	 */
	public Sprite fishingFloat;
	public Sprite fishShadow;
	/**
	 * Creature picked for the bite and its class, -1 before a bite.
	 */
	public int catchCreature;
	public int catchClass;
	/**
	 * Game time when the current pull ends, -1 while the fish rests.
	 */
	public int pullEnd;
	public int lastPullCheck;
	/**
	 * Strain added by reeling during a pull and eased with time; it breaks the line once above
	 * strainLimits.
	 */
	public int lineStrain;
	public int lastStrainTime;
	public int fishingPhase;
	public int castAngle;
	public int nextBiteTime;
	/**
	 * -1 while fishing, 0 caught, 1 line broke, 2 the fish got away.
	 */
	public int fishingResult;
	/**
	 * Where the caught fish was, for splash effects until resultEnd.
	 */
	public int catchX;
	public int catchY;
	public long resultEnd;
	/**
	 * Game time the current action began; throw power and the power bar measure from it.
	 */
	public int actionStart;
	/**
	 * Tier of the held rod, -1 with none; selectedColumn is the same for the other tool family.
	 */
	public int rodTier = -1;
	public int selectedColumn = -1;
	public int[] animatedCells;
	/**
	 * Outputs and amounts of the recipe being crafted, granted by exitState and then cleared.
	 */
	public int[] craftItems;
	public int[] craftAmounts;
	/**
	 * Lines of the centred page panel; pageHeight eases by 4 pixels per update toward
	 * pageTargetHeight.
	 */
	public String[] pageLines;
	public int pageHeight;
	public int pageTargetHeight;
	/**
	 * Set once a room has loaded; from then on handleEvent also feeds commands to that room's
	 * scripts.
	 */
	public boolean loading;
	public static byte[] saveBuffer;
	/**
	 * Game time when the script timer posts Command 29, -1 when idle.
	 */
	public long timerEnd;
	public static boolean debugMode;
	/**
	 * Tick at which the dark-room light switches frame, and the frame shown.
	 */
	public static int nextFlickerTick;
	public static int lightFrame;
	/**
	 * Camera shake: its end time, the unscaled point it shakes around, and the target restored
	 * afterwards.
	 */
	public static long shakeEnd;
	public static int shakeX;
	public static int shakeY;
	public static Sprite shakeTarget;
	/**
	 * Static, so tables and resource registration happen only for the first world built.
	 */
	public static boolean initialized;
	/**
	 * True in chapter 8, where the water layer scrolls and bobs and some tile and spawn commands
	 * are skipped.
	 */
	public boolean onRaft;
	/**
	 * Edge hint lines naming the room beyond the edge the player walks towards.
	 */
	public String[] textLines;
	public long edgeHintEnd;
	/**
	 * Clip saved by pushClip for restoreClip; only one level is kept, so pushes must not nest.
	 */
	public int prevClipX;
	public int prevClipY;
	public int prevClipWidth;
	public int prevClipHeight;
	public static int questIconTop;
	/**
	 * Credits: their top, the top at which they stop, and the lines.
	 */
	public int creditsY;
	public int creditsEndY;
	public String[] creditsLines;
	/**
	 * Tide sampled by resolveCells, drawn as a badge in the HUD.
	 */
	private boolean highTide;
	private boolean hasWave;
	/**
	 * When set, loadNode reads every action record but keeps no step from it.
	 */
	public boolean fastMode;
	public static char[] charMap;

	static {
		// Static tables set before any world is built; tile sizes pass 24 through Util.scale.
		byte[] spareIds = {61, 11, 12, 13, 14, 15, 16, 17, 18};
		overlayTiles = new byte[]{11, 12, 13, 14, 15, 16, 17, 18};
		topCellTiles = new byte[]{73, 74, 75};
		rowWidths = new byte[]{5, 4, 6, 6, 4, 6, 6, 0, 0, 5, 5, 5, 4, 4, 4, 0};
		directionOffsets = new short[][]{{264, 277}, {278, 345}, {346, 403}, {404, 486}, {487, 552}, {553, 583},
				{584, 618}, {619, 647}};
		offsetTable = new byte[][]{{-4, -13, -3, -29}, {-7, -19, -8, -35}, {-9, -25, -10, -46}};
		motionTable = new byte[][]{{0, 0, 10, 27, 17, 32}, {-4, -8, 17, 43, 26, 52}, {-5, -10, 22, 57, 34, 69}};
		digStages = new int[]{2, 7, 8};
		// The first and last dig stages, 2 and 8.
		digSpot = digStages[0];
		MAX_LEVEL = digStages[digStages.length - 1];
		bonusSteps = new int[]{5, 6};
		tileProps = new short[]{0, 2, 3};
		tileWidth = Util.scale(24);
		tileHeight = Util.scale(24);
		// Twenty tiles wide; quarterScale divides it by four.
		scale = tileWidth * 20;
		actorResources = new int[11];
		// Config.treeShadows decides whether the shadow graphics file is registered; otherwise the
		// list holds null in its place.
		resourceNames = new String[]{"bird", "boar", "bonfire_smoke", "crate", "crosshair", "debris", "driftwood",
				"dude", "dude_dying", "dude_upper", "dude_upper_chopping", "emily", "emily_lyingdown", "fish",
				"fishingthing", "fish_shadow", "fruits", "hit", "ian", "icons", "isabelle", "leafs", "mike", "plants",
				"raft_rudder", "raft_sail", "ruby", "shell", null, null, null, null, "smoke", "snake_dead", "snake_h",
				"snake_v", "splash", "stephie", "tree_crown", "tree_crownb", "tree_log",
				Config.treeShadows ? "tree_shadow" : null, "tribal_kid", "tribal_man", "tribal_woman",
				"water_ripple", "woodchips"};
		// One longer than the names because file ids start at 1.
		resourceIds = new byte[resourceNames.length + 1];
		gameMenuTabs = new int[]{0, 1, 2, 3, 4, 5};
		tradeTabs = new int[]{6, 7};
		tabIconIndex = new int[]{0, 1, 2, 3, 4, 5, 7, 6};
		// Indexed by action state; enterState shows how -1 and state 5 are timed.
		stateDurations = new short[]{-1, 300, -1, -1, 300, 300, 200, 400};
		shakeEnd = -1L;
		questIconTop = 48;
		// Characters that drawBitmapText substitutes through Util.lookup before uppercasing the
		// rest.
		charMap = new char[]{'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158',
				'\u00e9', '\u00c9', '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3',
				'\u00e1', '\u00c1'};
	}

	/**
	 * startMode 0 starts a new game at chapter 0, 1 continues the saved game, and 2 starts at
	 * chapterIndex after replaying the earlier chapters. Any exception ends construction quietly,
	 * leaving the world as far as it got.
	 */
	public GameWorld(int startMode) {
		timerEnd = -1L;
		creditsY = -1;
		creditsEndY = -1;
		try {
			// Published first so code run while loading can already reach the world.
			instance = this;
			loadImages();
			Util.clearKeys();
			loadGameData();
			sceneQueue = new Vector();
			// Sprite.animStarts is static, so it is worked out for the first world only.
			if (!initialized) {
				initTables();
			}
			// The view starts halfway down the HUD image and covers the rest of the 240 by 320
			// screen.
			viewTop = hudImage.height >> 1;
			viewWidth = 240 - viewLeft;
			viewHeight = 320 - viewTop;
			Sprite.world = this;
			startDate = new Date();
			calendar = Calendar.getInstance();
			// Registers one file per named resource, numbered from 1, with room for three more,
			// and ties actor slots and item images to those numbers.
			if (!initialized) {
				Board.autoLoad = false;
				Board.fileCount = resourceNames.length + 1;
				Board.allocate(resourceNames.length + 1 + 3);
				for (int ix = 0; ix < resourceNames.length; ix++) {
					if (resourceNames[ix] != null) {
						int n = ix + 1;
						resourceIds[n] = (byte) (ix + 1);
						Board.registerFile(ix + 1, resourceNames[ix] + ".dat");
						// For example, name index 11 is registered as file 12, which becomes the
						// graphics of actor slot 3.
						if (n == 12) {
							actorResources[3] = resourceIds[n];
						} else if (n == 19) {
							actorResources[1] = resourceIds[n];
						} else if (n == 21) {
							actorResources[2] = resourceIds[n];
						} else if (n == 38) {
							actorResources[4] = resourceIds[n];
						} else if (n == 23) {
							actorResources[0] = resourceIds[n];
						} else if (n == 44) {
							actorResources[5] = resourceIds[n];
							actorResources[6] = resourceIds[n];
							actorResources[10] = resourceIds[n];
						} else if (n == 45) {
							actorResources[7] = resourceIds[n];
							actorResources[8] = resourceIds[n];
						} else if (n == 43) {
							actorResources[9] = resourceIds[n];
						}
					}
				}
				// Pairs of item id and graphics file id.
				itemImages = new byte[]{6, resourceIds[41], 11, resourceIds[7], 57, resourceIds[28], 58, resourceIds[27],
						69, resourceIds[13], 70, resourceIds[25], 71, resourceIds[26]};
			}
			// Set after registration so later worlds skip both blocks.
			initialized = true;

			// Needs the images loaded above, since layout reads HUD, portrait and hand image
			// sizes.
			initLayout();
			initSprites();

			// Slot 11 becomes the player; the others are made by Sprite.createActor from their
			// index.
			for (int j = 0; j < 12; j++) {
				if (j == 11) {
					actors[j] = Sprite.createPlayer();
					player = actors[j];
				} else {
					actors[j] = Sprite.createActor(j);
				}
			}
			for (int k = 0; k < roomScripts.length; k++) {
				roomScripts[k] = new Tile();
			}
			// Mode 1 clears the actor slots before loading, and loadState fills them again.
			if (startMode != 0 && startMode != 2) {
				if (startMode == 1) {
					clearRoomCache();
					loadState();
				}
			} else {
				// New games start with 60000 energy, 60 percent of the bar, and no money.
				energy = 60000;
				budget = 0;
				shownEnergy = energy;
				if (startMode == 2) {
					// Replays chapters 0 to chapterIndex - 1 so their tile changes, recipes,
					// counters and actor places apply before the chosen chapter starts.
					if (!onRaft) {
						prepareChapterRooms(chapterIndex - 1);
					}
					startChapter(chapterIndex, true);
					// Starting later grants what earlier chapters would have given: equipment 4
					// from chapter 2, equipment 2 from chapter 3, and three of item 58 in chapter
					// 6.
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
			// Sets rodTier and selectedColumn from the equipment just granted or loaded.
			updateToolTiers();
			// Starts the first queued scene and handles the commands it posts at once.
			advanceQueue();
			drainQueue();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Reads every static table from arrays.bin in a fixed order; each read begins where the
	 * previous ended, so the order here must match the file exactly. Any failure stops reading
	 * quietly and leaves the later tables unset.
	 */
	public final void loadGameData() {
		Board.openPack("/res_0.pak");
		try {
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(Board.loadResource("arrays.bin")));

			costs = readShortArray(dis);
			byteMatrixD = readByteMatrix(dis);
			byteMatrixE = readByteMatrix(dis);
			dayCatches = readByteMatrix(dis);
			nightCatches = readByteMatrix(dis);
			animTables = readByteMatrix(dis);
			colorBytes = readByteArray(dis);
			dataBlockN = readByteArray(dis);
			creatureClasses = readByteArray(dis);
			// this table is present in the stream but not kept
			readByteArray(dis);
			dataBlockP = readByteArray(dis);
			creatureHelpTexts = readByteArray(dis);
			creatureTips = readByteArray(dis);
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
			creatureRarity = readShortArray(dis);
			scores = readShortArray(dis);
			shortTableC = readShortArray(dis);
			matrixData = readByteMatrix(dis);
			creatureThings = readByteArray(dis);
			lootTables = readByteMatrix(dis);
			keptIds = readByteArray(dis);
			unsellableIds = readByteArray(dis);
			itemCodeLabels = readByteArray(dis);
			plantIds = readByteArray(dis);
			fishThings = readByteArray(dis);
			foodIds = readByteArray(dis);
			toolTiers = readByteArray(dis);
			plantWeights = readByteArray(dis);
			beachTiles = readByteArray(dis);
			dataBlob = readByteArray(dis);
			roomHelpTexts = readByteArray(dis);
			return;
		} catch (Exception e) {
			return;
		}
	}

	// Reads a byte array prefixed by its length as one byte.
	public static final byte[] readByteArray(DataInputStream dis) throws Exception {
		// The signed length byte limits each array to 127 entries.
		byte[] result = new byte[dis.readByte()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readByte();
		}
		return result;
	}

	// Reads an array of byte arrays, each prefixed by its length as one byte.
	public static final byte[][] readByteMatrix(DataInputStream dis) throws Exception {
		// Both the row count and each row length are single signed bytes.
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
		// The signed length short limits each array to 32767 entries.
		short[] result = new short[dis.readShort()];
		for (int i = 0; i < result.length; i++) {
			result[i] = dis.readShort();
		}
		return result;
	}

	/**
	 * Replays the lasting effects of chapters 0 to lastChapter without playing their scenes: actor
	 * moves (type 14) happen at once, and item grants (type 11 mode 0), recipes (35), counters
	 * (27), poses (34) and tile changes (16) go through handleEvent.
	 */
	public final void prepareChapterRooms(int lastChapter) {
		Board.openPack("/res_0.pak");
		for (int chapter = 0; chapter <= lastChapter; chapter++) {
			loadChapter(chapter);
			for (int n = 0; n < nodeIds.length; n++) {
				Tile node = loadNode(nodeIds[n]);
				for (int c = 0; c < node.childCount(); c++) {
					Command cmd = node.children[c].payload;
					if (cmd != null) {
						// Only these types are replayed; dialogs, camera moves and other steps are
						// skipped.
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
		// Item codes gained while replaying are removed, so none is carried into the chosen
		// chapter.
		for (int i = 0; i < itemCodes.length; i++) {
			if (hasItem(itemCodes[i])) {
				consumeResource(itemCodes[i], getResourceCount(itemCodes[i]));
			}
		}
		// Clears whatever the replay queued or spawned, so none of it runs later.
		pendingEvents.removeAllElements();
		sceneQueue.removeAllElements();
		pendingSprites.removeAllElements();
		removedSprites.removeAllElements();
		Board.closePack(true);
	}

	/**
	 * Scans the live sprite list for a kind-2 sprite whose property 14 equals id.
	 */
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
		// Chapter 8 puts the world on the raft.
		onRaft = currentChapter == 8;
		clearRoomCache();
		Board.setMode(Util.loadMode);
		loadChapter(currentChapter);
		if (begin) {
			// Begins at the node numbered chapter times 1000, for example 3000 for chapter 3.
			dispatchNode(loadNode(Math.max(0, currentChapter * 1000)));
		}
	}

	/**
	 * Empties the eleven actor command slots so no earlier talk script remains.
	 */
	public final void clearRoomCache() {
		for (int i = 0; i < 11; i++) {
			this.commandSlots[i] = null;
		}
	}

	/**
	 * Chapter data lives in the pack as chapterN.dat; loadData replaces nodeIds, nodeHitsNeeded
	 * and nodeData with it.
	 */
	public final void loadChapter(int chapter) {
		String fileName = "chapter" + chapter + ".dat";
		Board.openPack("/res_0.pak");
		this.loadData(fileName);
		Board.closePack(true);
	}

  // Redraws the 4x4 grid of cached background cells; -1 for a row or column means all of them.
  public final void renderCells(boolean redraw, int row, int column) {
    // Works out which cached images the cell touches; quarterScale is five tiles, so at unscaled
    // size row 4 spans image rows 96/120 = 0 to 120/120 = 1, and a cell on a boundary redraws
    // both. A row or column of -1 skips the test.
    int cellRowStart = (row * tileHeight) / quarterScale;
    int cellRowEnd = ((row + 1) * tileHeight) / quarterScale;
    int cellColStart = (column * tileWidth) / quarterScale;
    int cellColEnd = ((column + 1) * tileWidth) / quarterScale;
    for (int j = 0; j < 4; j++) {
      for (int i = 0; i < 4; i++) {
        int index = i + 4 * j;
        if ((row == -1 || (j >= cellRowStart && j <= cellRowEnd))
            && (column == -1 || (i >= cellColStart && i <= cellColEnd))) {
          // A false redraw only fills images not made yet.
          if (redraw || tileImages[index] == null) {
            int sx = i * quarterScale;
            int sy = j * quarterScale;
            if (tileImages[index] == null) {
              tileImages[index] = Image.createImage(quarterScale, quarterScale);
            }

            Graphics g = tileImages[index].getGraphics();
            // Clears the image, then draws the layers scrolled to the image's place in the room.
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            Board.scrollTo(sx, sy);
            Board.setViewport(0, 0, quarterScale, quarterScale);
            Board.drawLayers(g, 2);
          }
        }
      }
    }
  }

  /**
   * Scatters drops over beach cells other than types 19 to 21: for each such cell a randomInt(100)
   * of 0 gives type 57 and 1 to 4 give type 11, at a random pixel inside the cell in fixed point.
   */
  public final void spawnRandomItems() {
    int roll;
    for (int y = 0; y < roomRows; y++) {
      for (int x = 0; x < roomColumns; x++) {
        int tile = getValue(y, x);
        if (!(Util.contains(tile, beachTiles)) || tile == 19 || tile == 20 ||
            tile == 21)
          continue;
        // The shift binds last, so the whole pixel sum is shifted into fixed point.
        if ((roll = Util.randomInt(100)) < 1)
          addSprite(createSpriteAt(57, x * 24 + Util.randomInt(24) << 8,
                                  y * 24 + Util.randomInt(24) << 8));
        else if (roll < 5)
          addSprite(createSpriteAt(11, x * 24 + Util.randomInt(24) << 8,
                                  y * 24 + Util.randomInt(24) << 8));
      }
    }
  }

  /**
   * Rebuilds cellTypes and cellFlags from both layers at each cell's top-left pixel, sampling the
   * tide once for all cells; resolveLayer may move tiles between layers on the way.
   */
  public final void resolveCells() {
    highTide = isHighTide();
    cellTypes = new byte[roomRows][roomColumns];
    cellFlags = new short[roomRows][roomColumns];
    for (int row = 0; row < roomRows; row++) {
      for (int column = 0; column < roomColumns; column++) {
        int baseTile = Board.tileAt(0, column * tileWidth, row * tileHeight);
        // Tile property 0 of the base tile; topId stays -1 where the top layer is empty.
        short baseId = Board.cellValue(Board.tileSet(0), tileProps[0], baseTile);
        int topTile = Board.tileAt(Board.TOP_LAYER, column * tileWidth, row * tileHeight);
        short topId = -1;
        if (topTile >= 0)
          topId = Board.cellValue(Board.tileSet(0), tileProps[0], topTile);
        int[] resolved = resolveLayer(row, column, baseTile, baseId, topTile, topId, highTide);
        cellTypes[row][column] = (byte) resolved[0];
        cellFlags[row][column] = (short) resolved[1];
      }
    }
  }

  // 0: always, 1: daytime (6..17), 2: night (18..5)
  public final boolean isTimeOfDay(int period) {
    // Uses the calendar as last refreshed by updateTime, not the live clock.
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

  public final boolean isHighTide() {
    // High tide is the first three hours of each six: hours 0 to 2, 6 to 8, 12 to 14 and 18 to 20.
    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    if ((hour >= 0 && hour < 3)
        || (hour >= 6 && hour < 9)
        || (hour >= 12 && hour < 15)
        || (hour >= 18 && hour < 21)) {
      return true;
    }
    return false;
  }

  /**
   * Unlinks every sprite, reading next before clearing it, then empties the list.
   */
  private void clearSprites() {
    Sprite curr;
    Sprite next;
    for (curr = spriteHead; curr != null; curr = next) {
      next = curr.next;
      curr.prev = null;
      curr.next = null;
    }
    spriteHead = null;
    spriteTail = null;
  }

  /**
   * Loads the HUD, menu and map images from the pack; several are split into the counts given,
   * which index constants elsewhere rely on, such as hand image 9 and portrait 8.
   */
  private void loadImages() {
    Board.openPack("/res_0.pak");
    assetImages = new ImageSet("as.png").splitByColumns(2);
    lightImages = new ImageSet("cl.png").splitByColumns(2);
    handImages = new ImageSet("ha.png").splitByColumns(10);
    energyBar = new ImageSet("hb.png");
    hudImage = new ImageSet("hu.png");
    panelImage = new ImageSet("lb.png");
    tabImage = new ImageSet("lt.png");
    tabIcons = new ImageSet("lti.png").splitByColumns(8);
    mapImages = new ImageSet("map.png").splitByColumns(16);
    markerImages = new ImageSet("mi.png").splitByColumns(5);
    portraits = new ImageSet("po.png").splitByColumns(9);
    saveImage = new ImageSet("sa.png");
    scrollThumb = new ImageSet("sh.png");
    heroSheet = new ImageSet("sha.png");
    shellIcon = new ImageSet("she.png");
    enemySheet = new ImageSet("ts2.png");
    effectSheet = new ImageSet("ts2b.png");
    itemSheet = new ImageSet("ts3.png");
    menuSheet = new ImageSet("ts3b.png");
    badgeSprites = new ImageSet("tt.png").splitByColumns(2);
  }

  /**
   * Starts with an empty inventory and takes the HUD and tab heights for menu layout; questIcon
   * uses graphics file 20.
   */
  public final void initSprites() {
    heldItems = new short[0];
    heldCounts = new short[0];
    heldTools = new short[0];
    lockedTools = new short[0];
    questIcon = Sprite.fromResource(resourceIds[20]);
    hudHeight = hudImage.height;
    tabHeight = tabImage.height;
    lineGap = 6;
    listIndent = 9;
  }

  public final void initLayout() {
    viewTop = hudImage.height >> 1;
    dialogTextWidth = 234 - portraits[0].width;
    // The dialog box holds four small-font lines plus 15 pixels of padding, beside the portrait.
    dialogHeight = 6 + 4 * Util.fontHeight(Config.smallFont, 2) + 9;
    dialogPageLines = 4;
    // The hint text starts right of the tip icon and one hand image.
    hintLeft = 4 + Util.tipIcons[0].width + handImages[0].width + 2;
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
    // Callers check hasMessages first, since Vector.elementAt throws on an empty queue.
    Command comm = (Command) pendingEvents.elementAt(0);
    pendingEvents.removeElement(comm);
    return comm;
  }

  public final void setMode(int screen) {
    setModeWithSub(screen, 0);
  }

  // Remembers the sub mode of the game screen when leaving it.
  public final void setModeWithSub(int screen, int subMode) {
    // Leaving the play screen saves its sub mode so closing the menu can restore it.
    if (screenMode == 0)
      savedSubMode = screenSubMode;
    screenMode = screen;
    screenSubMode = subMode;
  }

  public final boolean isMode(int screen, int subMode) {
    if (screenMode == screen && screenSubMode == subMode)
      return true;
    return false;
  }

  /**
   * Runs one tick. Queued commands and the next scene come first; then the clock refresh and
   * timers; then, in play mode, dialog, actions, sprites, animations, notices, credits, raft
   * water, edge hints and menu keys, or updateMenu in menu mode; the energy display, wipes, bars
   * and page panel ease last.
   */
  public final void update() {
    if (hasMessages()) {
      drainQueue();
    }
    // A new scene starts only when none is active, and its first commands are handled in the same
    // tick.
    if (activeScene == null && sceneQueue.size() > 0) {
      advanceQueue();
      drainQueue();
    }
    // Once a minute of clock has passed since the last refresh, or the clock was changed, the
    // calendar is refreshed and Command 20 carries the new time to waiting scripts.
    if (clockChanged || System.currentTimeMillis() + clockOffset - startDate.getTime() >= 60000L) {
      if (clockChanged) clockChanged = false;
      updateTime();
      Command comm = new Command(20);
      comm.intFields[0] = 0;
      comm.longFields[0] = startDate.getTime();
      addMessage(comm);
    }
    if (actionCooldownEnd != -1 && gameTime >= actionCooldownEnd) {
      actionCooldownEnd = -1;
    }
    // A script delay ends here: Command 29 is what the delay steps built by loadNode wait for.
    if (timerEnd != -1L && gameTime >= timerEnd) {
      timerEnd = -1L;
      addMessage(new Command(29));
    }
    updateScroll(false);
    switch (screenMode) {
      case 0:
        if (player.properties[11] != 0) {
          player.setState(2);
        }
        // At these exact energy values the player stops and dialog string 218 is queued as a
        // scene.
        if (energy == 4999 || energy == 5000 || energy == 9999 || energy == 10000) {
          player.reset();
          player.setState(2);
          Tile warning = Tile.createDataNode(218, null, null, 11);
          enqueueSequence(new Tile[] {warning});
        }
        if (messageLines != null) {
          if (dialogY > dialogTargetY) {
            // Slides up by half the remaining gap but at least 5 pixels, snapping when it
            // overshoots: a gap of 60 moves 30, 15, 7 and 5, then snaps the last 3.
            int step = Math.max(5, dialogY - dialogTargetY >> 1);
            dialogY -= step;
          }
          if (dialogY < dialogTargetY) {
            dialogY = dialogTargetY;
          }

          // A confirm key turns the page; on the last page Command 10 closes the dialog and frees
          // the player.
          if (dialogY == dialogTargetY &&
              (Util.isPressed(16) || Util.isPressed(64))) {
            if (dialogFirstLine + dialogPageLines >= messageLines.length)
              addMessage(new Command(10, player, target));
            else
              dialogFirstLine += dialogPageLines;
          }
          // Keys are cleared on each tick while a dialog shows, so nothing behind it reacts.
          Util.clearKeys();
        }

        if (screenSubMode == 1) {
          updateState();
        }

        for (Sprite curr = spriteHead; curr != null; curr = curr.next) {
          boolean doMove = true;
          // Kind-11 sprites stand still while a dialog, the bars or a screen effect is showing.
          if (curr.kind == 11 &&
              (messageLines != null || barHeight > 0 ||
               screenEffect != 0))
            doMove = false;
          if (doMove) {
            if (curr.active) {
              curr.update();
            }
          }
        }
        // Additions are linked, then removals unlinked, only after every sprite has updated.
        flushPendingSprites();
        flushRemovals();
        updateAnimatedCells();
        // The light around the player switches between two frames every one or two ticks.
        if (isDarkRoom() && tickCount >= nextFlickerTick) {
          nextFlickerTick = tickCount + 1 + Util.randomInt(2);
          lightFrame = (lightFrame + 1) % 2;
        }
        // After a notice expires, the next queued one shows only when no scene or dialog is
        // active; while one shows, a hint scrolls left 10 pixels per tick after its one-second
        // pause, down to -240.
        if (noticeEnd < gameTime) {
          if (activeScene == null && messageLines == null &&
              noticeQueue.size() > 0) {
            short[] notice = (short[]) noticeQueue.elementAt(0);
            noticeQueue.removeElementAt(0);
            showUnitInfo(notice[0], notice[1], notice[2]);
          }
        }
        else if (hint != null && gameTime > hintScrollTime && hintX > -240) {
          hintX -= 10;
        }
        if (gameTime < questIconEnd) {
          questIcon.update();
        }
        // Sorted after moves and list changes, so drawing sees current depths.
        sortSprites();
        tickCount++;
        gameTime += 50;
        // Credits scroll up 3 pixels per tick; at their end Command 42 lets the credits step
        // finish.
        if (creditsLines != null) {
          if (creditsY > creditsEndY) {
            creditsY -= 3;
          }
          else {
            creditsLines = null;
            addMessage(new Command(42));
          }
        }
        if (onRaft) {
          // Scrolls the water layer one pixel left per tick, wrapping within one tile width.
          waterX = (waterX - 1) % tileWidth;
          Board.setLayerOffsetX(0, (short) waterX);
          // Bobs between -512 and 512 in steps of 64, which is -2 to 2 pixels after the shift.
          if (waterBob == waterBobTarget) {
            waterBobTarget = waterBobTarget <= 0 ? 512 : -512;
          }
          else if (waterBob < waterBobTarget) {
            waterBob += 64;
          }
          else if (waterBob > waterBobTarget) {
            waterBob -= 64;
          }
          waterY = waterBob >> 8;
          Board.setLayerOffsetY(0, (short) waterY);
        }
        // The edge hint shows for ten seconds and gives way to dialogs.
        if (edgeHintEnd != -1L && gameTime > edgeHintEnd) {
          textLines = null;
        }
        if (messageLines != null) {
          textLines = null;
        }
        else if (textLines == null && roomId < 16) {
          // show where the player leaves the map when walking towards an edge
          boolean hasPathConnection = false;
          // Facings are 2 up, 4 down, 8 left and 16 right; being within 36 pixels of an edge while
          // facing it counts as heading out.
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
            // The hint needs a walkable line of cells to that edge and a room beyond it.
            hasPathConnection = canMoveDir(player.properties[12]);
          }
          int nextRoom;
          if (hasPathConnection &&
              ((nextRoom = moveIndex(roomId, player.properties[12])) >= 0)) {
            // The leading newline keeps the first wrapped line free for the heading, string 221.
            textLines = Util.wrapText("\n" + getDescription(nextRoom), 230,
                                        Config.useBitmapFont ? null : Config.smallFont);
            textLines[0] = Board.getString(221);
            edgeHintEnd = gameTime + 10000;
          }
        }
        // Only without dialog, bars or effect: key 64 opens screen 8 and sets Util.state to 6, and
        // key 128 opens the main menu unless the player has fainted.
        if (messageLines == null && barHeight == 0 && screenEffect == 0) {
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
    // The shown energy closes half the gap per tick, at least one; from 0 toward 60000 it jumps
    // 30000, then 15000, and so on.
    if (shownEnergy != energy) {
      if (shownEnergy < energy)
        shownEnergy +=
            Math.max(1, (energy - shownEnergy) >> 1);
      else if (shownEnergy > energy) {
        shownEnergy -=
            Math.max(1, (shownEnergy - energy) >> 1);
      }
    }

    // The wipe runs eight ticks; a wipe into view ends clear and a wipe to black stays black, and
    // either way Command 18 releases the waiting fade step.
    if (screenEffect == 1 || screenEffect == 2) {
      wipeStep += 2;
      if (wipeStep > 16) {
        if (screenEffect == 1) {
          screenEffect = 0;
        }
        else {
          screenEffect = 4;
        }
        addMessage(new Command(18));
      }
    }
    else if (screenEffect == 3) {
      // Bars move half the remaining gap, at least one pixel and at most barSpeed, or 100 when
      // barSpeed is -1; Command 18 follows once they arrive.
      if (barHeight < barTarget) {
        int allowed = (barSpeed == -1) ? 100 : barSpeed;
        barHeight += Math.min(allowed,
                               Math.max(1, (barTarget - barHeight >> 1)));
      }
      else if (barHeight > barTarget) {
        int allowed = (barSpeed == -1) ? 100 : barSpeed;
        barHeight -= Math.min(allowed,
                               Math.max(1, (barHeight - barTarget >> 1)));
      }
      if (barHeight == barTarget) {
        screenEffect = 0;
        addMessage(new Command(18));
      }
    }
    // The page panel grows or shrinks 4 pixels per tick and is dropped once it has shrunk to
    // nothing.
    if (pageLines != null) {
      if (pageHeight < pageTargetHeight) {
        pageHeight = Math.min(pageTargetHeight, pageHeight + 4);
      }
      else if (pageHeight > pageTargetHeight) {
        pageHeight = Math.max(pageTargetHeight, pageHeight - 4);
      }
      if (pageHeight == 0 && pageTargetHeight == 0) {
        pageLines = null;
      }
    }
  }

  // True when every cell from the player's position to the map edge in the given direction has flag 1.
  public final boolean canMoveDir(int dir) {
    int startRow = player.tileY();
    int startColumn = player.tileX();
    // Starts on the player's own cell, which must be flagged too.
    for (int row = startRow, column = startColumn; row >= 0 && row <= roomRows - 1 &&
         column >= 0 && column <= roomColumns - 1; ) {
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

  /**
   * Reads the menu keys: 128 closes, 4 and 8 switch tabs except at a crafting place, held 1 and 2
   * move the cursor or scroll at most every 100 ms, and 16 or 64 use the selected line.
   */
  public final void updateMenu() {
    if (Util.isPressed(128)) {
      Util.clearKeys();
      // Leaving a shop writes the budget back as item 57 and posts Command 37, which the shop step
      // waits for.
      if (trading) {
        trading = false;
        trader = -1;
        setResourceCount(57, budget);
        addMessage(new Command(37));
      }
      // Returns to play in the sub mode saved on entry.
      setModeWithSub(0, savedSubMode);
    }
    else if (Util.isPressed(4)) {
      if (!atCraftPlace) {
        tabIndex--;
        if (tabIndex < 0) {
          tabIndex = menuTabs.length - 1;
        }
        // Switching tabs rebuilds the list and puts the cursor on the first line.
        openMenu(menuTabs[tabIndex], false);
        cursor = 0;
        firstVisible = 0;
      }
    }
    else if (Util.isPressed(8)) {
      if (!atCraftPlace) {
        tabIndex++;
        if (tabIndex > menuTabs.length - 1) {
          tabIndex = 0;
        }
        openMenu(menuTabs[tabIndex], false);
        cursor = 0;
        firstVisible = 0;
      }
    }
    /* move cursor up */
    else if (Util.isKeyDown(1) && this.deadline == -1L) {
      this.deadline = System.currentTimeMillis() + 100L;
      // The map tab has no list to move in.
      if (mode != 2) {
        if (selectable) {
          moveCursorUp(false);
          if (cursor < 0) {
            /* wrap around to the last entry */
            cursor = menuLines.length - 1;
            /* locate first active */
            moveCursorUp(true);
            // After wrapping to the last entry, the window is placed so the cursor is its bottom
            // line, then pushed down while the line just below it is a detail line, so the entry's
            // details stay in view.
            firstVisible = Math.max(0, cursor - visibleRows + 1);
            int below;
            while ((below = firstVisible + visibleRows) <
                   enabled.length && !enabled[below]) {
              firstVisible++;
            }
          }
          else {
            // Scrolls up just enough to show the cursor.
            firstVisible = Math.min(firstVisible, cursor);
          }
        }
        /* scroll the list up */
        else if (menuLines.length > visibleRows) {
          // Without a cursor the list scrolls one line, wrapping from the top to the last full
          // page.
          firstVisible--;
          if (firstVisible < 0) {
            firstVisible = menuLines.length - visibleRows;
          }
        }
      }
    }
    /* move cursor down */
    else if (Util.isKeyDown(2) && this.deadline == -1L) {
      this.deadline = System.currentTimeMillis() + 100L;
      if (mode != 2) {
        if (selectable) {
          moveCursorDown(false);
          if (cursor > menuLines.length - 1) {
            /* wrap around to the first entry */
            cursor = 0;
            firstVisible = 0;
          }
          else {
            // Scrolls down just enough to show the cursor and any detail lines that follow it.
            firstVisible = Math.max(firstVisible, cursor - visibleRows + 1);
            /* skip inactive entries */
            int below;
            while ((below = firstVisible + visibleRows) <
                   enabled.length && !enabled[below]) {
              firstVisible++;
            }
          }
        }
        /* scroll the list down */
        else if (menuLines.length > visibleRows) {
          firstVisible++;
          // Wraps from the last full page back to the top.
          if (firstVisible > menuLines.length - visibleRows) {
            firstVisible = 0;
          }
        }
      }
    }

    else if (Util.isPressed(16) || Util.isPressed(64)) {

      useSelection();
    }
    // The repeat delay ends once its 100 ms have passed.
    if (deadline != -1L) {
      if (System.currentTimeMillis() > deadline) {
        deadline = -1L;
      }
    }
  }

  /**
   * With includeCurrent false it steps before testing, so the current line is skipped; with true
   * the current line is tested first. It stops on an enabled line or at -1, which the caller
   * wraps, and scrolls the window up to the cursor.
   */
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

  /**
   * Mirrors moveCursorUp downwards, stopping on an enabled line or at menuLines.length, which
   * callers treat as past the end.
   */
  public final void moveCursorDown(boolean includeCurrent) {
    if (enabled == null || enabled.length == 0)
      return;
    for (int i = cursor; i < menuLines.length; i++) {
      if ((!includeCurrent)) cursor++;
      if (cursor >= menuLines.length) break;
      if (enabled[cursor]) break;
      if ((includeCurrent)) cursor++;
    }
  }

  public final void updateTime() {
    // The clock is system time plus clockOffset; update measures the next minute from this moment.
    startDate.setTime(System.currentTimeMillis() + clockOffset);
    calendar.setTime(startDate);
    calendar.get(Calendar.HOUR);
  }

    public final int countArmedSprites() {
        int count = 0;
        for (Sprite sprite = this.spriteHead; sprite != null; sprite = sprite.next) {
            // Counts kind-3 sprites whose flag 0 is set.
            if (sprite.kind == 3 && sprite.flags[0]) {
                count++;
            }
        }
        return count;
    }

    public final void faint() {
        exitState();
        setModeWithSub(0, 2);
        controlsLocked = true;
        // The player shows graphics file 9 while fainted.
        player.setResource(resourceIds[9]);
        player.stop();
        Util.clearKeys();
        Tile faintLine = Tile.createDataNode(219, null, null, 11);
        Tile fadeOutStep = Tile.createValueNode(0);
        Tile toCamp = Tile.createPairNode(15, 2);
        Tile placeInCamp = Tile.createDetailedNode(11, 64512, 70656, false, 4, true, false);
        Tile cameraOnPlayer = Tile.createToggleNode(11, true);
        Tile fadeInStep = Tile.createValueNode(1);
        Tile wakeLine = Tile.createDataNode(220, null, null, 11);
        Tile backToGame = new Tile();
        Command cmd = new Command(38);
        cmd.intFields[0] = 0;
        cmd.intFields[1] = 0;
        backToGame.payload = cmd;
        Tile rested = Tile.createIndexedNode(11, 0);
        Tile unlock = Tile.createPlainNode(2);
        enqueueSequence(new Tile[]{faintLine, fadeOutStep, toCamp, placeInCamp, cameraOnPlayer, fadeInStep, wakeLine, backToGame, rested, unlock});
    }

    /**
     * Starts an action state on the current target. Each case sets up its own effects; then the
     * duration comes from stateDurations, the player is stopped and posed from matrixData by
     * facing, and play switches to sub mode 1 so updateState runs it.
     */
    public final void enterState(int state) {
        // A throw starts only while key 16 is still held.
        if (state == 2 && !Util.isKeyDown(16)) {
            return;
        }
        // Releases key 16 so the press that started the action is not read again.
        Util.releaseKey(16);
        switch (state) {
            case 0:
                {
                    Util.clearKeys();
                    lineStrain = 0;
                    resultEnd = -1L;
                    fishingResult = -1;
                    // Casts in the facing direction, spread randomly.
                    castAngle = Util.normalizeAngle(Sprite.angleOf(player.properties[12]) + Util.randomMod(31));
                    catchCreature = -1;
                    catchClass = -1;
                    fishingFloat = createSpriteAt(13, player.x, player.y);
                    fishingFloat.z = 6400;
                    // The float leaves at 768 (three units) per tick across the ground and rises
                    // at 768 under gravity -128; y uses minus sine because screen y grows
                    // downward.
                    fishingFloat.velocityX = Util.fixMul(Util.cos(castAngle), 768);
                    fishingFloat.velocityY = Util.fixMul(-Util.sin(castAngle), 768);
                    fishingFloat.velocityZ = 768;
                    fishingFloat.gravity = -128;
                    fishingFloat.setResource(resourceIds[15]);
                    fishingFloat.setState(2);
                    fishingFloat.setSize(128);
                    fishingFloat.layer = 2;
                    addSprite(fishingFloat);
                    // The camera follows the float until exitState returns it to the player.
                    followWithCamera(fishingFloat);
                    fishingPhase = 0;
                    break;
                }
            case 1:
                {
                    actionTarget = target;
                    // The target's properties 1 and 2 hold the cell's row and column; outside the
                    // room nothing happens.
                    int row = actionTarget.properties[1];
                    int col;
                    if ((col = actionTarget.properties[2]) >= 0 && col < roomColumns && row >= 0 && row < roomRows) {
                        int code = getValue(row, col);
                        // Moves one stage per dig, 2 to 7 or 7 to 8; the loop stops short of the
                        // last stage, which has no successor.
                        for (int k = 0; k < digStages.length - 1; k++) {
                            if (code == digStages[k]) {
                                setTile(row, col, digStages[k + 1], false);
                            }
                        }
                        if (tileImages != null) {
                            renderCells(true, row, col);
                        }
                        int x = (col * 24 + 12) << 8;
                        int y = (row * 24 + 12) << 8;
                        for (int j = 0; j < 3; j++) {
                            addSprite(Sprite.createParticle(10, resourceIds[6], x, y, Util.randomMod(256), Util.randomMod(256), 768, 8));
                        }
                        // A randomInt(100) below 40 also yields one item 54.
                        if (Util.randomInt(100) < 40) {
                            addResource(54, 1, true, 0);
                        }
                    }
                    break;
                }
            case 2:
                if (target != null) {
                    actionTarget = target;
                    // Marks key 16 as down so the hold is seen from the first tick.
                    Util.keysDown |= 16;
                    playerBusy = true;
                }
                break;
            case 3:
                {
                    actionTarget = target;
                    // Starts the sway away from the player: 256 if the player stands left of the
                    // target, -256 otherwise; updateState then shrinks it.
                    if (player.x <= actionTarget.x) {
                        actionTarget.properties[1] = 256;
                    } else {
                        actionTarget.properties[1] = -256;
                    }
                    // Part 0 takes mode 6 for the hit; exitState sets it back to 1.
                    actionTarget.parts[0].mode = 6;
                    // Zero to two effect sprites fall from 10 units plus a random distance around
                    // the target.
                    int leaves = Util.randomInt(3);
                    int chips = 1 + Util.randomInt(1);
                    for (int j = 0; j < leaves; j++) {
                        int distance = 2560 + Util.randomInt(5120);
                        int angle = Util.randomInt(360);
                        int dx = actionTarget.x + Util.fixMul(distance, Util.cos(angle));
                        int dy = actionTarget.y + Util.fixMul(distance, -Util.sin(angle));
                        Sprite sprite = Sprite.createEffect(22, resourceIds[22], dx, dy);
                        sprite.z = 7168;
                        sprite.velocityZ = -(128 + Util.randomInt(256));
                        sprite.setSize(128);
                        addSprite(sprite);
                    }
                    // Chips fly only when item 2 is held, the same condition under which the hit
                    // does damage.
                    if (hasItem(2)) {
                        int heading = Util.angleTo(player.x, player.y, actionTarget.x, actionTarget.y);
                        for (int j = 0; j < chips; j++) {
                            int speed = 256 + Util.randomInt(768);
                            // Chips fly off at 210 degrees from the player-to-target heading,
                            // spread randomly.
                            int dir = Util.normalizeAngle(heading + 210 + Util.randomMod(15));
                            int dx = Util.fixMul(speed, Util.cos(dir));
                            int dy = Util.fixMul(speed, -Util.sin(dir));
                            Sprite sprite = Sprite.createParticle(10, resourceIds[47], actionTarget.x, actionTarget.y, dx, dy, 512, 64);
                            sprite.z = 2560;
                            addSprite(sprite);
                        }
                    }
                    // A target carrying a drop type in property 4 sheds one on 15 percent of hits.
                    if (actionTarget.properties[4] != -1 && Util.randomInt(101) < 15) {
                        int speed = 256 + Util.randomInt(256);
                        int dir = Util.randomInt(360);
                        int dx = Util.fixMul(speed, Util.cos(dir));
                        int dy = Util.fixMul(speed, -Util.sin(dir));
                        Sprite sprite = Sprite.createDrop(actionTarget.properties[4], actionTarget.x, actionTarget.y);
                        sprite.launch(dx, dy, 0, 8);
                        sprite.z = 7168;
                        sprite.layer = 2;
                        addSprite(sprite);
                    }
                    Config.vibrate(100);
                    playerBusy = true;
                    break;
                }
            case 4:
                {
                    actionTarget = target;
                    // Sets the cell to tile 9, recorded so it survives leaving the room, and
                    // redraws the cache.
                    setTile(actionTarget.properties[1], actionTarget.properties[2], 9, true);
                    if (tileImages != null) {
                        renderCells(true, actionTarget.properties[1], actionTarget.properties[2]);
                    }
                    // Adds a room script that waits for the room to be entered, then for a clock
                    // ten minutes ahead, then runs a triple node with 0, the column and the row.
                    Tile head = new Tile();
                    head.awaitedType = 26;
                    Tile[] delay = Tile.createLongPair(startDate.getTime() + 600000L);
                    Tile regrow = Tile.createTripleNode(0, actionTarget.properties[2], actionTarget.properties[1]);
                    roomScripts[roomId].addChild(buildSequence(new Tile[]{head, delay[0], delay[1], regrow}, false));
                    // Points the second delay step at the head step's id.
                    delay[1].extra = head.nodeId;
                    break;
                }
            case 6:
                // Kind 11 gives the loot pair of its class from its table row and fades out over
                // 800 ms.
                if (target.kind == 11) {
                    byte[] loot = lootTables[target.properties[29]];
                    int pos = creatureClasses[target.properties[28]] << 1;
                    addResource(loot[pos], loot[pos + 1], true, 0);
                    target.fadeEnd = gameTime + 800;
                    break;
                }
                // Taking a plant clears flag 256 on its cell; then Command 4 adds the target's
                // property 0 as an item and the sprite is removed.
                if (target.kind == 21 && Util.contains(target.properties[0], plantIds)) {
                    clearFlag(target.tileX(), target.tileY(), 256);
                }
                actionTarget = target;
                actionTarget.defeated = true;
                addMessage(new Command(4, player, actionTarget));
                actionTarget.remove();
                break;
            default:
                break;
        }
        // For example state 1 ends 300 ms later; crafting (state 5) takes the first output's cost
        // times 200 ms, so a cost of 3 takes 600 ms.
        if (stateDurations[state] >= 0) {
            playerBusy = true;
            actionEnd = gameTime + stateDurations[state];
        } else if (state == 5) {
            playerBusy = true;
            actionEnd = gameTime + (costs[craftItems[0]] * 200);
        } else {
            actionEnd = -1;
        }
        player.stop();
        player.refresh();
        byte pose = -1;
        // Picks the pose column for the facing: 2, 4, 8 and 16 read columns 1 to 4.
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
        // Hitting while facing sideways uses graphics file 11 for part 0, other actions file 10.
        if (state == 3 && (player.properties[12] == 8 || player.properties[12] == 16)) {
            player.parts[0].resourceId = resourceIds[11];
        } else {
            player.parts[0].resourceId = resourceIds[10];
        }
        // Column 0 decides whether the whole player takes the pose or only part 0.
        if (matrixData[state][0] == 0) {
            player.setState(pose);
        } else {
            player.parts[0].setState(pose);
        }
        actionStart = gameTime;
        actionState = state;
        setModeWithSub(0, 1);
    }

    /**
     * Runs the current action: fishing phases and results, releasing a throw, and the sway and
     * damage of a hit. An action with a timed end is finished by the check at the bottom once
     * actionEnd passes.
     */
    public final void updateState() {
        switch (actionState) {
            case 0:
                // Pressing any direction while no result is pending cancels fishing through the
                // exitState below.
                if (!Util.isPressed(1) && !Util.isPressed(2) && !Util.isPressed(4) && !Util.isPressed(8) || fishingResult != -1) {
                    // fishingPhase holds the phase of the fishing sequence (1..4)
                    if (fishingPhase == 1 || fishingPhase == 2 || fishingPhase == 3) {
                        // Reeling works only once the fish is hooked (phase 3): each press pulls
                        // the shadow's goal reelSteps toward the player and, during a pull, adds
                        // strain; at tier 0, seven presses in one pull before any easing break the
                        // line.
                        if (Util.isPressed(16) && fishingPhase != 1 && fishingPhase != 2) {
                            int band = reelSteps[rodTier];
                            int heading = Util.angleTo(fishShadow.x, fishShadow.y, player.x, player.y);
                            fishShadow.properties[0] = fishShadow.x + Util.fixMul(Util.cos(heading), band);
                            fishShadow.properties[1] = fishShadow.y + Util.fixMul(-Util.sin(heading), band);
                            if (pullEnd != -1) {
                                lastStrainTime = gameTime;
                                lineStrain++;
                                if (lineStrain > strainLimits[rodTier]) {
                                    fishingResult = 1;
                                    fishingPhase = 4;
                                    resultEnd = gameTime + 250;
                                    return;
                                }
                            }
                        }
                        // Once the float is back near the player fishing ends, as a catch if a
                        // fish was hooked and empty otherwise.
                        if (Util.distanceSquared(player.x, player.y, fishingFloat.x, fishingFloat.y) < 57600) {
                            if (fishingPhase == 3) {
                                catchX = fishShadow.x;
                                catchY = fishShadow.y;
                                fishingResult = 0;
                                resultEnd = gameTime + 1000;
                                fishShadow.setResource(resourceIds[14]);
                                fishShadow.caught = true;
                                playerBusy = true;
                            }
                            removeFloat();
                            fishingPhase = 4;
                            return;
                        }
                    }
                    // Waits 1500 ms, then picks a creature by time of day from the room's weights;
                    // a class of -1 rolls again 1500 ms later.
                    if (fishingPhase == 1) {
                        if (nextBiteTime == -1) {
                            nextBiteTime = gameTime + 1500;
                        } else if (gameTime > nextBiteTime) {
                            byte[] group = isTimeOfDay(1) ? dayCatches[roomId] : nightCatches[roomId];
                            byte creature = pickWeighted(1, group)[0];
                            catchCreature = creature;
                            catchClass = creatureClasses[creature];
                            if (catchClass != -1) {
                                int heading = Util.normalizeAngle(Sprite.angleOf(player.properties[12]) + Util.randomMod(90));
                                // The shadow appears 20 units from the float, toward the facing
                                // spread randomly.
                                fishShadow = Sprite.createFishShadow(fishingFloat.x + Util.fixMul(5120L, Util.cos(heading)), fishingFloat.y + Util.fixMul(5120L, -Util.sin(heading)));
                                addSprite(fishShadow);
                                fishingPhase = 2;
                                return;
                            }
                            nextBiteTime = gameTime + 1500;
                        }
                    }
                    // When the shadow reaches the float it bites: a pull starts, the shadow's goal
                    // is set 8 units past the float, one item 54 is used up, and the device
                    // vibrates.
                    if (fishingPhase == 2 && Util.distanceSquared(fishingFloat.x, fishingFloat.y, fishShadow.x, fishShadow.y) < 2304) {
                        fishingFloat.setState(1);
                        addSprite(Sprite.createSplash(fishingFloat.x, fishingFloat.y));
                        // For class 0 the pull lasts 800 ms plus a roll bounded by 500.
                        pullEnd = (gameTime + pullMinTimes[catchClass]) + Util.randomInt(pullExtraTimes[catchClass]);
                        int heading = Util.angleTo(player.x, player.y, fishingFloat.x, fishingFloat.y);
                        fishShadow.properties[0] = fishingFloat.properties[0] + Util.fixMul(2048L, Util.cos(heading));
                        fishShadow.properties[1] = fishingFloat.properties[1] + Util.fixMul(2048L, -Util.sin(heading));
                        consumeResource(54, 1);
                        Config.vibrate(400);
                        fishingPhase = 3;
                    }
                    if (fishingPhase == 3) {
                        // Ends the pull when its time is up; afterwards each pullCheckTimes
                        // interval rolls pullChances for the next one.
                        if (pullEnd != -1) {
                            if (gameTime >= pullEnd) {
                                pullEnd = -1;
                                lastPullCheck = gameTime;
                                fishingFloat.setState(0);
                            }
                        } else if (gameTime >= lastPullCheck + pullCheckTimes[catchClass]) {
                            lastPullCheck = gameTime;
                            if (Util.randomInt(101) < pullChances[catchClass]) {
                                pullEnd = (gameTime + pullMinTimes[catchClass]) + Util.randomInt(pullExtraTimes[catchClass]);
                                fishingFloat.setState(1);
                                Config.vibrate(400);
                                addSprite(Sprite.createSplash(fishingFloat.x, fishingFloat.y));
                            }
                        }
                        // The float is kept 8 units from the shadow's goal, on the player's side.
                        int heading = Util.angleTo(fishShadow.properties[0], fishShadow.properties[1], player.x, player.y);
                        fishingFloat.properties[0] = fishShadow.properties[0] + Util.fixMul(2048L, Util.cos(heading));
                        fishingFloat.properties[1] = fishShadow.properties[1] + Util.fixMul(2048L, -Util.sin(heading));
                        // Strain drops by one for each strainEaseTimes interval since the last
                        // change.
                        if (lineStrain > 0 && gameTime >= lastStrainTime + strainEaseTimes[rodTier]) {
                            lastStrainTime = gameTime;
                            lineStrain--;
                        }
                        // The fish escapes once it is farther than the line's length.
                        if (Util.distanceSquared(player.x, player.y, fishShadow.x, fishShadow.y)
                                > Util.fixMul(lineLengths[rodTier], lineLengths[rodTier])) {
                            removeFloat();
                            removeFishShadow();
                            fishingPhase = 4;
                            fishingResult = 2;
                            resultEnd = gameTime + 500;
                            return;
                        }
                    }
                    // After resultEnd the catch is added (notice mode 2) and recorded, or a
                    // line-broke or got-away line (209 or 210) is queued, and the action ends.
                    if (fishingPhase == 4) {
                        if (gameTime > resultEnd) {
                            if (fishingResult == 0) {
                                addResource(Util.lookup(creatureThings, catchCreature), 1, true, 2);
                                if (!creaturesCaught[catchCreature]) {
                                    creaturesCaught[catchCreature] = true;
                                }
                                recordUse(catchCreature);
                                playerBusy = false;
                            } else if (fishingResult == 1) {
                                Tile t = Tile.createDataNode(209, null, null, 11);
                                enqueueSequence(new Tile[]{t});
                            } else if (fishingResult == 2) {
                                Tile tile = Tile.createDataNode(210, null, null, 11);
                                enqueueSequence(new Tile[]{tile});
                            }
                            exitState();
                            break;
                        }
                        // A caught fish splashes on every fourth tick until the result shows.
                        if (fishingResult == 0 && tickCount % 4 == 0) {
                            addSprite(Sprite.createSplash(catchX + Util.randomMod(2048), catchY + Util.randomMod(2048)));
                        }
                    }
                    break;
                }
                exitState();
                return;
            case 2:
                if (!Util.isKeyDown(16)) {
                    Util.releaseKey(16);
                    if (actionTarget != null) {
                        // Throw power grows with how long the key was held
                        int power = ((Math.min(gameTime - actionStart + 400, 750)) << 1) + 100;
                        int heading = Util.angleTo(player.x, player.y, actionTarget.x, actionTarget.y);
                        int dx = Util.fixMul(power, Util.cos(heading));
                        int dy = Util.fixMul(power, -Util.sin(heading));
                        // The spear starts offset from the player by its velocity, at height 5120,
                        // rising at half the power minus 100, and uses up one item 55.
                        Sprite spear = Sprite.createProjectile(player.x + dx, player.y + dy, 5120, dx, dy, Math.max(0, (power >> 1) - 100));
                        spear.activate();
                        addSprite(spear);
                        consumeResource(55, 1);
                        exitState();
                    }
                    break;
                }
                // After 750 ms the key is released for the player, so the next tick throws at full
                // power.
                if (gameTime - actionStart >= 750) {
                    Util.releaseKey(16);
                }
                break;
            case 3:
                // Each new sway value is first copied to the crown and its shadow and shown for
                // one tick.
                if (actionTarget.properties[0] != actionTarget.properties[1]) {
                    actionTarget.properties[0] = actionTarget.properties[1];
                    actionTarget.parts[0].properties[0] = actionTarget.properties[0];
                    if (Config.treeShadows) {
                        actionTarget.parts[1].properties[0] = actionTarget.properties[0];
                    }
                    break;
                }
                // The sway then reverses and shrinks by 64 a swing: from 256 it goes -192, 128,
                // -64, 0.
                if (actionTarget.properties[1] != 0) {
                    if (actionTarget.properties[1] < 0) {
                        actionTarget.properties[1] = -(actionTarget.properties[1] + 64);
                        break;
                    }
                    if (actionTarget.properties[1] > 0) {
                        actionTarget.properties[1] = -(actionTarget.properties[1] - 64);
                    }
                    break;
                }
                // Only with item 2 does the hit take one off the hits left in property 2.
                if (hasItem(2)) {
                    actionTarget.properties[2]--;
                }
                // Felled: the crown fades over 800 ms, flag 0 is set and the slot stored in
                // usedSlots so the room rebuilds it felled, three type-6 drops fly 120 degrees
                // apart, fruit may drop, and a regrow script is added.
                if (actionTarget.properties[2] <= 0) {
                    Sprite crown = actionTarget.parts[0];
                    crown.fadeStart = gameTime;
                    crown.fadeEnd = gameTime + 800;
                    if (Config.treeShadows) {
                        Sprite shadow = actionTarget.parts[1];
                        shadow.fadeStart = gameTime;
                        shadow.fadeEnd = gameTime + 800;
                    }
                    actionTarget.flags[0] = true;
                    usedSlots[roomId] = Util.concat(usedSlots[roomId], new short[]{(short) actionTarget.properties[3]});
                    int angle = Util.randomInt(360);
                    for (int j = 0; j < 3; j++) {
                        int heading = Util.normalizeAngle(angle + Util.randomMod(30));
                        Sprite s = Sprite.createDrop(6, actionTarget.x, actionTarget.y);
                        s.z = 1024;
                        s.launch(Util.fixMul(768L, Util.cos(heading)), Util.fixMul(768L, -Util.sin(heading)), 256, 32);
                        addSprite(s);
                        angle = Util.normalizeAngle(angle + 120);
                    }
                    if (actionTarget.properties[4] != -1) {
                        int fruits = 1 + Util.randomInt(3);
                        for (int j = 0; j < fruits; j++) {
                            int heading = Util.randomInt(360);
                            Sprite s = Sprite.createDrop(actionTarget.properties[4], actionTarget.x, actionTarget.y);
                            s.z = 1024;
                            s.launch(Util.fixMul(768L, Util.cos(heading)), Util.fixMul(768L, -Util.sin(heading)), 256, 16);
                            addSprite(s);
                        }
                    }
                    Tile head = new Tile();
                    head.awaitedType = 26;
                    Tile[] delay = Tile.createLongPair(startDate.getTime() + 600000L);
                    Tile regrow = Tile.createTripleNode(1, actionTarget.tileX(), actionTarget.tileY());
                    roomScripts[roomId].addChild(buildSequence(new Tile[]{head, delay[0], delay[1], regrow}, false));
                    delay[1].extra = head.nodeId;
                }
                // One hit ends after its sway, whether or not the tree fell.
                exitState();
                if (!controlsLocked) {
                    playerBusy = false;
                }
                break;
            default:
                break;
        }
        // Timed actions end here once actionEnd passes.
        if (actionEnd != -1 && gameTime >= actionEnd) {
            exitState();
            playerBusy = false;
        }
    }

    /**
     * Undoes the current action's effects, then clears the player's properties 14 and 15, the
     * target and the action, and returns play to sub mode 0.
     */
    public final void exitState() {
        switch (actionState) {
            case 0:
                followWithCamera(player);
                // Another action may not start for one second after fishing.
                actionCooldownEnd = gameTime + 1000;
                removeFloat();
                removeFishShadow();
                break;
            case 2:
                playerBusy = false;
                break;
            case 3:
                actionTarget.parts[0].mode = 1;
                if (!controlsLocked) {
                    playerBusy = false;
                }
                break;
            case 5:
                // Crafted outputs are granted now; the inputs were taken when the recipe was
                // chosen in useSelection.
                for (int i = 0; i < craftItems.length; i++) {
                    addResource(craftItems[i], craftAmounts[i], true, 1);
                }
                craftItems = null;
                craftAmounts = null;
                break;
            default:
                break;
        }
        player.properties[15] = -1;
        player.properties[14] = -1;
        player.refresh();
        actionState = -1;
        setCurrentItem(null);
        actionTarget = null;
        setModeWithSub(0, 0);
    }

    public final void removeFishShadow() {
        if (fishShadow != null) {
            fishShadow.remove();
            fishShadow = null;
        }
    }

    public final void removeFloat() {
        if (fishingFloat != null) {
            fishingFloat.remove();
            fishingFloat = null;
        }
    }

    public final void followWithCamera(Sprite sprite) {
        setCameraTarget(sprite, false);
    }

    /**
     * A priority target takes over the camera and marks a pan whose arrival posts Command 13;
     * other calls are ignored until the scripted camera is released.
     */
    public final void setCameraTarget(Sprite sprite, boolean priority) {
        if (priority) {
            cameraScripted = true;
        } else if (cameraScripted) {
            return;
        }
        this.cameraTarget = sprite;
        if (priority) {
            cameraPanPending = true;
        }
    }

    public final boolean isDarkRoom() {
        if (roomVariant == 2) {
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
                // Rows and columns start five cells in from the top and left edges.
                row = 5 + Util.randomInt(this.roomRows - 10);
                col = 5 + Util.randomInt(this.roomColumns - 10);
                if (!hasFlag(row - 1, col, 1) && !hasFlag(row + 1, col, 1)
                        && !hasFlag(row, col - 1, 1) && !hasFlag(row, col + 1, 1)) {
                    isolated = true;
                }
            } while (isolated || !hasFlag(row, col, 1));
            // The cell's centre in fixed point: column 3 gives (3 * 24 + 12) << 8 = 21504.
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
            // With pairs {7, 30, 9, 70}, a roll of 45 passes 30 and falls under 100, giving 9;
            // weights summing below 100 leave the remaining rolls as -1.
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

    /**
     * For cells in view, fires the emitters whose interval has passed; for every cell, swaps to
     * the next frame tile (tile property 1) once its frame time passes.
     */
    public final void updateAnimatedCells() {
        int top = cameraPixelY / tileHeight;
        int left = cameraPixelX / tileWidth;
        int bottom = (cameraPixelY + viewHeight) / tileHeight;
        int right = (cameraPixelX + viewWidth) / tileWidth;
        int i = 0;
        while (i < animatedCells.length) {
            int row = animatedCells[i];
            int col = animatedCells[i + 1];
            int tile = animatedCells[i + 3];
            if (row >= top && row <= bottom && col >= left && col <= right && tickCount > animatedCells[i + 6]) {
                animatedCells[i + 6] = tickCount + animatedCells[i + 5];
                // Tiles 61 and 62 give off half-transparent sprites from graphics file 3 above the
                // cell; 57 and 58 give sparks.
                if (tile == 61 || tile == 62) {
                    Sprite spawned;
                    spawned = Sprite.create(17, resourceIds[3], col * 24 + 12 + Util.randomMod(6) << 8, row * 24 + 12 - 15 << 8);
                    spawned.setFrame(0);
                    spawned.alpha = 128;
                    addSprite(spawned);
                } else if (tile == 57 || tile == 58) {
                    addSprite(Sprite.createSpark(col * 24 + 12 + Util.randomMod(10) << 8, row * 24 + 12 + Util.randomMod(5) << 8));
                }
            }
            if (tickCount >= animatedCells[i + 4]) {
                int layer = animatedCells[i + 7];
                // Draws the frame without recording or resolving, so animation never enters the
                // save or changes the cell's type.
                paintCell(this.roomId, row, col, layer, tile, false, false);
                tile = Board.cellValue(Board.tileSet(0), tileProps[1], animatedCells[i + 3]);
                animatedCells[i + 4] = tickCount + animatedCells[i + 2];
                animatedCells[i + 3] = tile;
            }
            i += 8;
        }
    }

    // Advances cameraFixedX/cameraFixedY/cameraSpeedX/cameraSpeedY toward the target
    // stored in cameraTarget, clamped to map bounds. Centers on cameraTarget
    // with no damping when instant is true.
    public final void updateScroll(boolean instant) {
        int centeredDx = 0;
        int centeredDy = 0;
        boolean arrived = false;
        if (cameraTarget != null) {
            int centerX = cameraPixelX + (viewWidth >> 1) + cameraOffsetX;
            int centerY = cameraPixelY + (viewHeight >> 1) + cameraOffsetY;
            centeredDx = cameraTarget.pixelX - centerX << 8;
            centeredDy = cameraTarget.pixelY - centerY << 8;
            if (instant) {
                cameraSpeedX = centeredDx;
                cameraSpeedY = centeredDy;
            } else {
                // Moves a quarter of the gap, capped at cameraMaxSpeed: a gap of 40 pixels (10240)
                // moves 2560, which is 10 pixels.
                cameraSpeedX = Util.limit(centeredDx >> 2, cameraMaxSpeed);
                cameraSpeedY = Util.limit(centeredDy >> 2, cameraMaxSpeed);
            }
            // A gap of a pixel or less is closed at once, and smaller speeds are raised to one
            // pixel so the camera does not crawl short of its target.
            if (Math.abs(centeredDx) <= 256) {
                cameraSpeedX = centeredDx;
            } else if (cameraSpeedX > 0 && cameraSpeedX < 256) {
                cameraSpeedX = 256;
            } else if (cameraSpeedX < 0 && cameraSpeedX > -256) {
                cameraSpeedX = -256;
            }
            if (Math.abs(centeredDy) <= 256) {
                cameraSpeedY = centeredDy;
            } else if (cameraSpeedY > 0 && cameraSpeedY < 256) {
                cameraSpeedY = 256;
            } else if (cameraSpeedY < 0 && cameraSpeedY > -256) {
                cameraSpeedY = -256;
            }
        }
        if (cameraSpeedX != 0) {
            cameraFixedX += cameraSpeedX;
            // Stops at the map's edges, dropping the speed on that axis.
            if (cameraFixedX < 0) {
                cameraFixedX = 0;
                cameraSpeedX = 0;
            } else if (cameraFixedX + (viewWidth << 8) > mapWidth << 8) {
                cameraFixedX = (mapWidth << 8) - (viewWidth << 8);
                cameraSpeedX = 0;
            }
        }
        if (cameraSpeedY != 0) {
            cameraFixedY += cameraSpeedY;
            if (cameraFixedY < 0) {
                cameraFixedY = 0;
                cameraSpeedY = 0;
            } else if (cameraFixedY + (viewHeight << 8) > mapHeight << 8) {
                cameraFixedY = (mapHeight << 8) - (viewHeight << 8);
                cameraSpeedY = 0;
            }
        }
        // A frozen axis keeps its pixel position while the fixed-point one moves on.
        if (!cameraXFrozen) {
            cameraPixelX = cameraFixedX >> 8;
        }
        if (!cameraYFrozen) {
            cameraPixelY = cameraFixedY >> 8;
        }
        // A scripted pan arrives when the target is centred, or when the camera rests against any
        // map edge.
        if (cameraScripted && cameraPanPending) {
            if (centeredDx == 0 && centeredDy == 0) {
                arrived = true;
            } else {
                arrived = cameraPixelX == 0 || cameraPixelX == mapWidth - viewWidth
                        || cameraPixelY == 0 || cameraPixelY == mapHeight - viewHeight;
            }
        }
        if (arrived) {
            cameraPanPending = false;
            // Handled directly rather than queued, so waiting camera steps advance within this
            // tick.
            handleEvent(new Command(13, cameraTarget));
        }
    }

    public static final Sprite createSprite(int type) {
        return createSpriteAt(type, 0, 0);
    }

    public static final Sprite createSpriteAt(int type, int x, int y) {
        return new Sprite(type, x, y);
    }

    /**
     * Links are made later by flushPendingSprites; a sprite that already has a neighbour is not
     * queued again.
     */
    public final void addSprite(Sprite sprite) {
        if (sprite.next == null && sprite.prev == null) {
            pendingSprites.addElement(sprite);
        }
    }

    /**
     * Appends each pending sprite at the tail in the order queued.
     */
    public final void flushPendingSprites() {
        Enumeration e = pendingSprites.elements();
        while (e.hasMoreElements()) {
            Sprite s = (Sprite)e.nextElement();
            if (spriteHead == null) {
                spriteHead = s;
                spriteTail = s;
            } else {
                spriteTail.next = s;
                s.prev = spriteTail;
                spriteTail = s;
            }
        }
        pendingSprites.removeAllElements();
    }

    public final void queueRemoval(Sprite sprite) {
        removedSprites.addElement(sprite);
    }

    /**
     * Sprites with persistence 2 stay linked but turn inactive; the others are unlinked, with head
     * and tail fixed, and lose their owner.
     */
    public final void flushRemovals() {
        Enumeration e = removedSprites.elements();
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
                if (s == spriteTail) {
                    spriteTail = s.prev;
                }
                s.prev = null;
                s.next = null;
                s.owner = null;
            }
        }
        removedSprites.removeAllElements();
    }

    /**
     * Ids in fishThings show the name of their catch item; others use strings from 109 on.
     */
    public final String getUnitName(int index) {
        if (Util.contains(index, fishThings)) {
            return getItemName(Util.lookup(creatureThings, index));
        }
        return Board.getString(109 + index);
    }

    /**
     * Room descriptions start at string 223, so room 5 reads 228; the getters around it offset
     * their own ranges the same way.
     */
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

    /**
     * Searches animTables for a row with all three keys and returns its last four values, or null.
     */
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

    /**
     * Like findRecipe, but the third key may be off by one either way.
     */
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

    /**
     * Mode 1, or ids Sprite.isInstant accepts, get a centred box with an icon and a wrapped line
     * for 1.2 s: string 212 for mode 2, 213 for food in mode 1, 214 with a count for other mode-1
     * items, and 211 otherwise. Other cases show a scrolling "+ 3 x name" hint for 1.5 s.
     */
    public final void showUnitInfo(int id, int count, int noticeMode) {
        if (noticeMode == 1 || Sprite.isInstant(id)) {
            noticeIcon = null;
            if (Util.contains(id, foodIds)) {
                noticeIcon = handImages[7];
            } else if (Util.contains(id, fishThings)) {
                noticeIcon = handImages[9];
            } else if (Util.contains(id, frameCodes)) {
                noticeIcon = handImages[8];
            } else {
                for (int i = 0; i < toolIcons.length; i++) {
                    if (id == toolIcons[i][0]) {
                        noticeIcon = handImages[toolIcons[i][1]];
                        break;
                    }
                }
            }
            String line;
            if (noticeMode == 2) {
                line = Board.getTextWithArgs(212, new String[] { getUnitName(id) });
            } else if (noticeMode == 1) {
                if (Util.contains(id, foodIds)) {
                    line = Board.getTextWithArgs(213, new String[] { getUnitName(id) });
                } else if (count > 1) {
                    line = Board.getTextWithArgs(214, new String[] { count + " x " + getUnitName(id) });
                } else {
                    line = Board.getTextWithArgs(214, new String[] { getUnitName(id) });
                }
            } else {
                line = Board.getTextWithArgs(211, new String[] { getUnitName(id) });
            }
            this.noticeLines = Util.wrapText(line, 235, Config.smallFont);
            this.hint = null;
            this.noticeEnd = this.gameTime + 1200;
        } else {
            this.noticeIcon = null;
            this.noticeLines = null;
            StringBuffer buf = new StringBuffer();
            buf.append("+ ");
            buf.append(count > 1 ? count + " x " : "");
            buf.append(getUnitName(id));
            this.hint = buf.toString();
            this.hintX = this.hintLeft;
            this.hintScrollTime = this.gameTime + 1000;
            this.noticeEnd = this.gameTime + 1500;
        }
    }

    public final void addResource(int id, int amount, boolean announce, int noticeMode) {
        addResourceTracked(id, amount, announce, noticeMode, true);
    }

    /**
     * Adds amount of id: marks fruits and plants found, queues or merges a notice, adds to the
     * counted items or the equipment list, and updates the delivery progress shown by the quest
     * icon.
     */
    public final void addResourceTracked(int id, int amount, boolean announce, int noticeMode, boolean refreshMenu) {
        if (amount == 0) {
            return;
        }
        if (Util.contains(id, fruitIds)) {
            // Fruit ids run from 26, plant ids from 16.
            fruitsFound[id - 26] = true;
        } else if (Util.contains(id, plantIds)) {
            plantsFound[id - 16] = true;
        }
        // Repeated pickups of one id merge into one pending notice, so two +1 notices become one
        // +2.
        if (!Util.contains(id, itemCodes) && announce) {
            boolean isNew = true;
            for (int i = 0; i < noticeQueue.size(); i++) {
                short[] entry = (short[])noticeQueue.elementAt(i);
                if (entry[0] == id) {
                    entry[1] += amount;
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                noticeQueue.addElement(new short[] { (short)id, (short)amount, (short)noticeMode });
            }
        }
        if (!Util.contains(id, equipmentIds)) {
            boolean found = false;
            for (int i = 0; i < heldItems.length; i++) {
                if (heldItems[i] == id) {
                    // Counts are capped at 9999.
                    heldCounts[i] = (short)Math.min(9999, heldCounts[i] + amount);
                    found = true;
                    break;
                }
            }
            if (!found) {
                heldItems = Util.concat(heldItems, new short[] { (short)id });
                heldCounts = Util.concat(heldCounts, new short[] { (short)amount });
            }
            if (refreshMenu && screenMode == 1) {
                buildItemList();
            }
        } else {
            // A new tool of a family first removes the held one of that family.
            if (Util.contains(id, tieredTools)) {
                if (Util.contains(id, fireCodes)) {
                    for (int i = 0; i < heldTools.length; i++) {
                        if (Util.contains(heldTools[i], fireCodes)) {
                            takeResource(heldTools[i], 1, false);
                            break;
                        }
                    }
                } else if (Util.contains(id, rodIds)) {
                    for (int i = 0; i < heldTools.length; i++) {
                        if (Util.contains(heldTools[i], rodIds)) {
                            takeResource(heldTools[i], 1, false);
                            break;
                        }
                    }
                }
            }
            heldTools = Util.concat(heldTools, new short[] { (short)id });
            updateToolTiers();
        }
        // Totals before and after, used to tell whether this addition moved a delivery quest on.
        int newTotal = getResourceCount(id);
        int oldTotal = newTotal - amount;
        for (int i = 0; i < 11; i++) {
            int animType = actors[i].parts[0].kind;
            Command cmd = actors[i].currentCommand();
            int frame = actors[i].parts[0].kind;
            // Only actors whose part 0 has kind 2 and whose current command is a delivery (mode 2)
            // are checked; the first one that needs this id and was not yet satisfied shows the
            // icon for two seconds.
            if (animType != 2 || cmd == null || cmd.intFields[0] != 2) {
                continue;
            }
            int required = actors[i].requiredAmount(id);
            if (required != -1 && oldTotal < required) {
                questGoal = required;
                questIcon.setFrame(frame);
                questIconEnd = gameTime + 2000;
                // Item codes show the icon without numbers.
                if (Util.contains(id, itemCodes)) {
                    questHeld = -1;
                    return;
                }
                questHeld = getResourceCount(id);
                // Once the count passes the goal the icon is cancelled: with a goal of 5, going
                // from 3 to 4 shows 4/5, while going from 3 to 6 shows nothing.
                if (questHeld > questGoal) {
                    questHeld = -1;
                    questGoal = -1;
                    questIconEnd = -1L;
                }
                return;
            }
        }
    }

    /**
     * The first held tool of each family in list order sets the tier; locked tools count as not
     * held, leaving -1 when nothing else is held.
     */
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
            rodTier = 0;
        } else if (hasItem(12)) {
            rodTier = 1;
        } else if (hasItem(13)) {
            rodTier = 2;
        } else {
            rodTier = -1;
        }
    }

    /**
     * Counts a catch and, as addResourceTracked does for deliveries, shows progress of the first
     * catch quest (mode 3) that needs this creature.
     */
    public final void recordUse(int id) {
        catchCounts[id]++;
        for (int i = 0; i < 11; i++) {
            int animType = actors[i].parts[0].kind;
            Command cmd = actors[i].currentCommand();
            int frame = actors[i].parts[0].kind;
            if (animType != 2 || cmd == null || cmd.intFields[0] != 3) {
                continue;
            }
            int required = actors[i].requiredAmount(id);
            if (required != -1) {
                questGoal = required;
                questIcon.setFrame(frame);
                questIconEnd = gameTime + 2000;
                questHeld = catchCounts[id];
                return;
            }
        }
    }

    public final int consumeResource(int id, int amount) {
        return takeResource(id, amount, true);
    }

    /**
     * A counted item is taken only from a slot holding at least amount, otherwise nothing changes,
     * and the slot is dropped at 0. Equipment removes every copy of the id. Returns the count
     * left, which is 0 for equipment and for a refused take.
     */
    public final int takeResource(int id, int amount, boolean refreshMenu) {
        if (amount == 0) {
            return 0;
        }
        short remaining = 0;
        if (!Util.contains(id, equipmentIds)) {
            for (int i = 0; i < heldItems.length; i++) {
                if (heldItems[i] != id || heldCounts[i] < amount) {
                    continue;
                }
                heldCounts[i] -= amount;
                remaining = heldCounts[i];
                if (remaining == 0) {
                    heldItems = Util.removeRange(heldItems, i, i);
                    heldCounts = Util.removeRange(heldCounts, i, i);
                }
                break;
            }
        } else {
            for (int i = 0; i < heldTools.length; i++) {
                if (heldTools[i] == id) {
                    heldTools = Util.removeRange(heldTools, i, i);
                    i--;
                }
            }
            updateToolTiers();
        }
        if (refreshMenu && screenMode == 1) {
            refreshItemList();
        }
        return remaining;
    }

    /**
     * Rebuilds the list after a change and moves the cursor to the nearest enabled line, stepping
     * up if it fell past the end.
     */
    public final void refreshItemList() {
        buildItemList();
        moveCursorDown(true);
        if (cursor >= menuLines.length) {
            moveCursorUp(false);
        }
        // An empty item or sell list can no longer be selected.
        if (screenMode == 1 && (mode == 0 || mode == 7) && heldItems.length == 0) {
            selectable = false;
        }
    }

    public final boolean hasItem(int id) {
        return hasItemCount(id, 1);
    }

    /**
     * Asking for 0 succeeds without looking; equipment counts as one unless locked.
     */
    public final boolean hasItemCount(int id, int amount) {
        if (amount == 0) {
            return true;
        }
        if (!Util.contains(id, equipmentIds)) {
            for (int i = 0; i < heldItems.length; i++) {
                if (heldItems[i] == id && heldCounts[i] >= amount) {
                    return true;
                }
            }
            return false;
        }
        if (Util.contains(id, lockedTools)) {
            return false;
        }
        return Util.contains(id, heldTools);
    }

    /**
     * Adds the difference quietly, without notice or menu rebuild, or consumes it.
     */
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
        return this.rodTier >= 0;
    }

    public final boolean isLocked(int id) {
        return Util.contains(id, lockedTools);
    }

    /**
     * Equipment counts 1 when held, locked or not; items return their count; anything else 0.
     */
    public final int getResourceCount(int id) {
        if (Util.contains(id, equipmentIds)) {
            for (int i = 0; i < heldTools.length; i++) {
                if (heldTools[i] == id) {
                    return 1;
                }
            }
        } else {
            for (int i = 0; i < heldItems.length; i++) {
                if (heldItems[i] == id) {
                    return heldCounts[i];
                }
            }
        }
        return 0;
    }

    /**
     * Handles commands until the queue is empty, including those posted while handling.
     */
    public final void drainQueue() {
        while (hasMessages()) {
            Command cmd = popMessage();
            handleEvent(cmd);
        }
    }

    /**
     * Delivers one command. The active scene, the room scripts once loading is set, and the actor
     * slots advance first where their current step awaits it; the command's own effect by typeId
     * follows, so anything those steps post is handled after it.
     */
    public final void handleEvent(Command event) {
        if (this.activeScene != null) {
            this.tryRunNode(this.activeScene, event);
        }

        if (this.loading) {
            for (int child = 0; child < this.roomScripts[this.roomId].childCount(); ++child) {
                this.tryRunNode(this.roomScripts[this.roomId].children[child], event);
            }
        }

        for (int slot = 0; slot < 11; ++slot) {
            if (this.commandSlots[slot] != null) {
                this.tryRunNode(this.commandSlots[slot], event);
            }
        }

        switch (event.typeId) {
            case 1:
                // Talking: the target reacts unless it is kind 9.
                if (event.triggerA != null && event.triggerA.kind != 9) {
                    event.triggerA.handle(event);
                }
                break;
            case 2:
                // Planting and regrowing do nothing on the raft.
                if (this.onRaft) {
                    break;
                }

                // Mode 0 turns the cell at row field 2, column field 1 into a dig spot and spawns
                // a plant picked by plantWeights at its centre.
                if (event.intFields[0] == 0) {
                    this.setTile(event.intFields[2], event.intFields[1], digSpot, true);
                    this.renderCells(true, event.intFields[2], event.intFields[1]);
                    int spriteType = pickWeighted(1, plantWeights)[0];
                    this.addSprite(createSpriteAt(spriteType, event.intFields[1] * 24 + 12 << 8, event.intFields[2] * 24 + 12 << 8));
                } else {
                    Sprite item;
                    // Otherwise it undoes a felling at that cell: flag 0 off, 10 hits left, parts
                    // frozen, locked, unlinked and inactive, and the slot removed from usedSlots.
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

                    for (int member = 0; member < this.usedSlots[this.roomId].length; ++member) {
                        if (this.usedSlots[this.roomId][member] == item.properties[3]) {
                            this.usedSlots[this.roomId] = Util.removeRange(this.usedSlots[this.roomId], member, member);
                            break;
                        }
                    }
                }
                break;
            case 4:
                // Adds one of the type stored in the taken sprite's property 0.
                this.addResource(event.triggerB.properties[0], 1, true, 0);
                break;
            case 5:
                // A dialog opens only when none is open; it slides in from the bottom and keeps
                // the player busy until Command 10.
                if (this.messageLines == null) {
                    if (event.intFields[1] == -1) {
                        this.portraitIndex = -1;
                    } else {
                        this.portraitIndex = actorPortraits[event.intFields[1]];
                    }

                    this.messageLines = Util.wrapText(Board.getString(event.intFields[0]), this.dialogTextWidth, Config.useBitmapFont ? null : Config.smallFont);
                    this.dialogY = 320;
                    this.dialogTargetY = 320 - this.dialogHeight;
                    this.dialogFirstLine = 0;
                    this.playerBusy = true;
                    // The camera turns to a kind-2 speaker.
                    if (this.target != null && this.target.kind == 2) {
                        this.followWithCamera(this.target);
                    }
                }
                break;
            case 6:
                // A scene started by advanceQueue starts its first step.
                this.addMessage(new Command(9, event.nodeA.children[0]));
                break;
            case 7:
                // In demo mode, the end of node 1015 ends the demo through a short scene instead.
                if (Util.mainCanvas.demoMode != 0 && event.nodeA.nodeId == 1015) {
                    Tile first = Tile.createPlainNode(1);
                    Tile second = Tile.createDataNode(40, null, null, 1);
                    Tile third = Tile.createValueNode(0);
                    Tile last = new Tile();
                    last.payload = new Command(43);
                    this.activeScene = null;
                    this.enqueueSequence(new Tile[]{first, second, third, last});
                } else {
                    // A finished node frees the camera and its actor. An enabled node runs again,
                    // reloaded from data if visible or rewound otherwise; a disabled one is
                    // removed from wherever it ran.
                    this.cameraScripted = false;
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
                    } else if (event.nodeA == this.activeScene) {
                        this.activeScene = null;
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
                            // nodeHitCounts holds triples of id, hits so far, hits required
                            for (int pos = 0; pos < this.nodeHitCounts.length; pos += 3) {
                                if (this.nodeHitCounts[pos] == event.nodeA.extraIds[n]) {
                                    slot = pos;
                                    break;
                                }
                            }

                            // A follow-up needing one trigger or none runs at once; otherwise its
                            // count is created here and raised below, so with 3 needed the third
                            // finish dispatches it.
                            if (slot == -1) {
                                byte required;
                                if ((required = this.nodeHitsNeeded[this.indexOfId(event.nodeA.extraIds[n])]) > 1) {
                                    this.nodeHitCounts = Util.concat(this.nodeHitCounts, new short[]{(short) event.nodeA.extraIds[n], 0, required});
                                    slot = this.nodeHitCounts.length - 3;
                                } else {
                                    ready = true;
                                }
                            }

                            if (!ready) {
                                ++this.nodeHitCounts[slot + 1];
                                if (this.nodeHitCounts[slot + 1] >= this.nodeHitCounts[slot + 2]) {
                                    this.nodeHitCounts = Util.removeRange(this.nodeHitCounts, slot, slot + 2);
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
                // Marks the step just finished.
                event.nodeA.marked = true;
                break;
            case 9: {
                Tile node = event.nodeA;
                if (event.nodeA.payload != null) {
                    // A started step posts its command after linking it to its node; a step
                    // waiting for nothing (type 0) moves the node on at once.
                    this.linkAction(event.nodeA.parent, event.nodeA, event.nodeA.payload);
                    this.addMessage(event.nodeA.payload);
                    if (event.nodeA.awaitedType == 0) {
                        this.runNode(event.nodeA.parent);
                    }
                }

                Tile parent = node.parent;
                int nextMode;
                // An empty step followed by a quest check moves on at once, so the check runs
                // without waiting.
                if (node.payload == null && parent.cursor < parent.childCount() - 1 && parent.children[parent.cursor + 1].payload != null
                        && parent.children[parent.cursor + 1].payload.typeId == 11
                        && ((nextMode = parent.children[parent.cursor + 1].payload.intFields[0]) == 2 || nextMode == 3)) {
                    this.runNode(parent);
                }
                break;
            }
            case 10:
                // Closing a dialog lets both sprites react, frees the player unless controls are
                // locked, and turns the camera back to the player.
                if (event.triggerB != null) {
                    event.triggerB.handle(event);
                }

                if (event.triggerA != null) {
                    event.triggerA.handle(event);
                }

                if (!this.controlsLocked) {
                    this.playerBusy = false;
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
                    // Mode 0 grants the listed pairs with notices.
                    case 0:
                        for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                            this.addResource(event.intArrayFields[0][n], event.intArrayFields[1][n], true, 0);
                        }
                        break;
                    case 1:
                        // Mode 1 takes them, unless Util.questComplete is set.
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
                        // A quest step already given: if fulfilled with its flag clear, a scene
                        // holding only a Command 10 step is queued; otherwise the repeat line (id
                        // field 2, argument field 4) plays.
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
                            // Given for the first time: a catch quest resets its creatures'
                            // counts, the step is marked used, and the opening line (field 1,
                            // argument field 3) plays.
                            if (event.intFields[0] == 3) {
                                for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                                    this.catchCounts[event.intArrayFields[0][n]] = 0;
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

                        // On a later visit a fulfilled quest posts Command 19, which the quest
                        // step waits for; otherwise, including the first visit, the node's cursor
                        // returns to its talk step and the actor refreshes.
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
                        // Mode 4 locks the listed tools, which then count as not held.
                        short[] types = new short[event.intArrayFields[0].length];

                        for (int n = 0; n < types.length; ++n) {
                            types[n] = (short) event.intArrayFields[0][n];
                        }

                        this.lockedTools = Util.concat(this.lockedTools, types);
                        this.updateToolTiers();
                        break;
                    }
                    case 5:
                        // Mode 5 unlocks one entry per listed tool.
                        for (int n = 0; n < event.intArrayFields[0].length; ++n) {
                            for (int pos = 0; pos < this.lockedTools.length; ++pos) {
                                if (this.lockedTools[pos] == event.intArrayFields[0][n]) {
                                    this.lockedTools = Util.removeRange(this.lockedTools, pos, pos);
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
                    // Mode 0 releases the scripted camera and reports it arrived.
                    case 0:
                        this.cameraScripted = false;
                        this.addMessage(new Command(13, this.cameraTarget));
                        break;
                    case 1:
                    case 2: {
                        int x = event.intFields[1];
                        int y = event.intFields[2];
                        // Modes 1 and 2 aim at a point, relative to the current target when the
                        // flag is set.
                        if (event.booleanFields[0]) {
                            x += this.cameraTarget.x;
                            y += this.cameraTarget.y;
                        }

                        this.setCameraTarget(Sprite.createPoint(x, y), true);
                        break;
                    }
                    case 3:
                        // Mode 3 aims at an actor or, for 11, at the player; with a frozen axis it
                        // reports arrival at once instead.
                        if (event.intFields[4] == 11) {
                            if (this.cameraXFrozen || this.cameraYFrozen) {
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
                    // A speed of 0 or below restores the default 5120; the second flag jumps the
                    // camera at once.
                    if (event.intFields[5] <= 0) {
                        this.cameraMaxSpeed = 5120;
                    } else {
                        this.cameraMaxSpeed = event.intFields[5];
                    }

                    if (event.booleanFields[1]) {
                        this.updateScroll(true);
                    }
                }
                break;
            case 13:
                // During a shake each arrival moves the point to the saved spot plus a small
                // random jitter, until shakeEnd restores the old target and posts Command 40.
                if (shakeEnd != -1L) {
                    if (this.gameTime >= shakeEnd) {
                        shakeEnd = -1L;
                        this.setCameraTarget(shakeTarget, true);
                        shakeTarget = null;
                        this.addMessage(new Command(40));
                        this.cameraMaxSpeed = 5120;
                        break;
                    }

                    // The shift binds last, so jitter and scaled spot are shifted together.
                    this.cameraTarget.setX(Util.scale(shakeX) + Util.randomMod(2) << 8);
                    this.cameraTarget.setY(Util.scale(shakeY) + Util.randomMod(2) << 8);
                    this.setCameraTarget(this.cameraTarget, true);
                    break;
                }

                this.cameraMaxSpeed = 5120;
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
                    // Tile changes: room -1 means the current room, and the animated cells and the
                    // cache are rebuilt afterwards.
                    if ((room = event.intArrayFields[3][n]) == -1) {
                        room = this.roomId;
                    }

                    this.setRoomTile(room, event.intArrayFields[1][n], event.intArrayFields[2][n], event.intArrayFields[0][n], true);
                }

                this.buildCellData();
                if (this.tileImages != null) {
                    // On the raft the top layer is hidden while the cache is drawn and shown again
                    // after.
                    if (this.onRaft) {
                        Board.setLayerVisible(Board.TOP_LAYER, 1, false);
                    }

                    this.renderCells(true, -1, -1);
                    if (this.onRaft) {
                        Board.setLayerVisible(Board.TOP_LAYER, 1, true);
                    }
                }
                break;
            case 17:
                // Mode 0 fades out, 1 fades in, and 2 moves the bars at the given speed to the
                // given percent.
                if (event.intFields[0] == 0) {
                    this.fadeOut(event.booleanFields[0]);
                } else if (event.intFields[0] == 1) {
                    this.fadeIn(event.booleanFields[0]);
                } else if (event.intFields[0] == 2) {
                    this.barSpeed = event.intFields[2];
                    this.setTargetPercent(event.intFields[1], event.booleanFields[0]);
                }
                break;
            case 18:
                break;
            case 21: {
                boolean matched = true;
                // Mode 0 matches once the clock reaches the stored time; otherwise day, hour,
                // minute and second must each match, with -1 matching any.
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

                // A match posts Command 19 for the waiting node; a miss rewinds it.
                if (matched) {
                    this.addMessage(new Command(19, event.nodeB));
                    return;
                }

                event.nodeB.cursor = event.nodeB.currentChild().endStep;
                break;
            }
            case 22:
                switch (event.intFields[0]) {
                    // Mode 1 locks the player, mode 2 unlocks.
                    case 1:
                        this.playerBusy = true;
                        this.controlsLocked = true;
                        break;
                    case 2:
                        this.playerBusy = false;
                        this.controlsLocked = false;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                // Spawns a type at a point, relative to the player when the flag is set; room -2
                // is the current room, and other rooms get a room script through addScript.
                if (!this.onRaft || !Util.contains(event.intFields[5], plantIds)) {
                    int spawnX = event.intFields[1];
                    int spawnY = event.intFields[2];
                    if (event.booleanFields[0]) {
                        spawnX += this.player.x;
                        spawnY += this.player.y;
                    }

                    int room;
                    if ((room = event.intFields[3]) == -2) {
                        room = this.roomId;
                    }

                    if (room == this.roomId) {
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
                // Counter 0 also clears the room: top tiles removed, base tiles set to 23, cells
                // and animated cells rebuilt, and the cache redrawn; counter 3 ends the game.
                this.counters[event.intFields[0]] = (short) event.intFields[1];
                if (event.intFields[0] == 0) {
                    for (int row = 0; row < this.roomRows; ++row) {
                        for (int column = 0; column < this.roomColumns; ++column) {
                            this.paintCell(this.roomId, row, column, Board.TOP_LAYER, -1, false, true);
                            this.paintCell(this.roomId, row, column, 0, 23, false, true);
                        }
                    }

                    this.buildCellData();
                    this.markGrid = new boolean[this.roomRows][this.roomColumns];

                    // Marks each animated cell's row and column.
                    for (int n = 0; n < this.animatedCells.length; n += 8) {
                        this.markGrid[this.animatedCells[n]][this.animatedCells[n + 1]] = true;
                    }

                    this.renderCells(true, -1, -1);
                } else if (event.intFields[0] == 3) {
                    Util.mainCanvas.endGame();
                }
                break;
            case 28:
                // Starts the delay whose end posts Command 29.
                this.timerEnd = this.gameTime + event.intFields[0];
                break;
            case 30:
                if (event.intFields[0] == 0) {
                    // Mode 0 opens a page of text that grows to lines times font height plus 6;
                    // other modes close it.
                    this.pageLines = Util.wrapText(Board.getString(event.intFields[1]), 230, Config.smallFont);
                    this.pageHeight = 0;
                    this.pageTargetHeight = this.pageLines.length * Config.smallFontHeight + 6;
                } else {
                    this.pageTargetHeight = 0;
                }
                break;
            case 31:
                if (event.intFields[0] == 0) {
                    Board.openPack("/res_0.pak");
                    // Loads the backdrop image named in the command from the pack.
                    this.backdropImage = new ImageSet(event.stringFields[0]);
                    Board.closePack(true);
                    this.backdropShown = true;
                } else {
                    this.backdropImage = null;
                    this.backdropShown = false;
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

                this.recipeList = Util.concat(this.recipeList, packed);
                break;
            }
            case 36:
                // Opens the shop of the node's actor with the listed goods and stock.
                this.openShop(event.nodeB.actorIndex, event.intArrayFields[0], event.intArrayFields[1]);
                break;
            case 38:
                this.setModeWithSub(event.intFields[0], event.intFields[1]);
                break;
            case 39:
                // Remembers the target and its unscaled spot, aims the camera at a fixed point
                // there, and vibrates for the shake's length.
                shakeTarget = this.cameraTarget;
                shakeX = this.cameraTarget.unscaledX;
                shakeY = this.cameraTarget.unscaledY;
                this.setCameraTarget(Sprite.createPoint(this.cameraTarget.x, this.cameraTarget.y), true);
                shakeEnd = this.gameTime + event.intFields[0];
                Config.vibrate(event.intFields[0]);
                break;
            case 41: {
                // Credits start at the screen bottom and scroll until the last line has passed the
                // top, so the end is 0 minus lines times line height.
                this.creditsLines = Util.wrapText(Board.getString(16), 230, Config.useBitmapFont ? null : Config.smallFont);
                this.creditsY = 320;
                int lineStep = Config.useBitmapFont ? Board.bitmapFontHeight : Config.smallFontHeight;
                this.creditsEndY = this.creditsY - 320 - this.creditsLines.length * lineStep;
                break;
            }
            case 43:
                // The demo ends.
                Util.mainCanvas.endGame();
                Util.mainCanvas.checkDemo();
                break;
            case 44:
                break;
            case 45:
                this.hitTable = null;
                this.backdropImage = null;
                this.backdropShown = false;
                break;
            default:
                break;
        }
    }

    /**
     * Actor 3 switches between graphics files 12 and 13; the player with action 0 takes file 8 and
     * has energy refilled to 60000.
     */
    public final void applyPose(int id, int action) {
        if (id == 3) {
            Sprite actor = this.actors[3];
            if (action == 0) {
                actor.setResource(resourceIds[12]);
            } else {
                actor.setResource(resourceIds[13]);
            }

            actor.reset();
            return;
        }

        if (id == 11) {
            if (action == 0) {
                this.player.setResource(resourceIds[8]);
                this.energy = 60000;
            }

            this.player.resetAnim();
        }
    }

    /**
     * Util.questComplete passes every check; delivery quests need each listed count held, catch
     * quests each listed count caught, and other modes pass.
     */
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
                if (this.catchCounts[event.intArrayFields[0][n]] < event.intArrayFields[1][n]) {
                    return false;
                }
            }
        }

        return true;
    }

    public final void tryRunNode(Tile tile, Command command) {
		// Runs the node on only when its current step matches the command.
		Tile node = tile.currentChild();
		if (node != null && matchesAction(node, command)) {
			runNode(tile);
		}
	}

	/**
	 * Types must be equal, and a trigger or linked node set on the step must be the same object as
	 * the command's; an unset one matches any.
	 */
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

	/**
	 * Steps past the finished child and posts Command 8 for it, then Command 7 if the node has
	 * ended or Command 9 to start the next step; both are handled later in the same drain.
	 */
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

	/**
	 * Decodes node nodeId from chapter data into a Tile of steps; a step may carry a command
	 * posted as it starts and may await a command type before the node moves on. Category 1 nodes
	 * start with a talk step for their actor, category 2 with a step awaiting room entry (Command
	 * 26). Returns null for an unknown id or bad data.
	 */
	public final Tile loadNode(int nodeId) {
		try {
			Tile tile;
			int nodeIdx = -1;
			for (int i = 0; i < nodeIds.length; i++) {
				if (nodeIds[i] == nodeId) {
					nodeIdx = i;
					break;
				}
			}

			if (nodeIdx == -1) {
				return null;
			}

			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(nodeData[nodeIdx]));

			(tile = new Tile(nodeIds[nodeIdx])).category = dis.readByte();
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

			// Then come the enabled flag, the follow-up node ids as shorts, and the action
			// records.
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
						// Dialog: speaker byte, then string id; the step waits for the dialog to
						// close (Command 10).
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
						// Camera: a speed byte follows unless the move is instant, shifted into
						// fixed point, so 20 gives 5120.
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
						// Only index 0 carries an actor move (actor, facing, placement, instant
						// flag); it waits for Command 15.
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
						// Bars mode reads a speed only when not instant (-1 otherwise), then the
						// target percent; the step waits for Command 18.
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

						// Delivery and catch quests (2 and 3) open with a talk step; grants and
						// takes (0 and 1) have only the items step.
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

						// Quests then read the opening argument and line, the repeat argument and
						// line, a flag and the thanks line, adding a step awaiting the dialog
						// close and the thanks dialog.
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
						// A quest's items step waits for Command 19 on this node, and endStep
						// points back at its talk step so an unmet quest rewinds there.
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
						// Each changed cell is read as room, row, column and tile.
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
							// Each spawn reads its type, another short kept in field 6, and its
							// placement, and becomes its own step.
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
						// A delay posts Command 28 and waits for the Command 29 that update posts
						// when it ends.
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
						// The first byte is skipped; two counted pair lists follow, the needs and
						// the outputs.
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
						// The shop step waits for Command 37, posted when the shop closes, and
						// makes the node visible, so it is reloaded and offered again after it
						// ends.
						tradeStep.awaitedType = 37;
						tradeStep.payload = tradeCmd;
						tile.addChild(tradeStep);
						if (!tile.visible) {
							tile.visible = true;
						}
						break;
					}
					// A shake waits for Command 40 and credits for Command 42; action 23 reads two
					// bytes and adds nothing.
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
			// Starts at the first step.
			tile.cursor = 0;
			return tile;
		} catch (Exception e) {
			return null;
		}
	}

	public final int indexOfId(int id) {
		for (int j = 0; j < nodeIds.length; j++) {
			if (nodeIds[j] == id) {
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
			roomScripts[tile.room].addChild(tile);
		}
	}

	public final void enqueueSequence(Tile[] sequence) {
		sceneQueue.addElement(buildSequence(sequence, true));
	}

	public final void enqueue(Tile tile) {
		sceneQueue.addElement(tile);
	}

	public final void advanceQueue() {
		if (sceneQueue.size() > 0) {
			activeScene = (Tile) sceneQueue.elementAt(0);
			sceneQueue.removeElementAt(0);
			addMessage(new Command(6, activeScene));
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
			screenEffect = 4;
		} else {
			wipeStep = 0;
			screenEffect = 2;
		}
	}

	public final void fadeIn(boolean atOnce) {
		if (atOnce) {
			addMessage(new Command(18));
			screenEffect = 0;
		} else {
			wipeStep = 0;
			screenEffect = 1;
		}
	}

	public final void setTargetPercent(int percent, boolean atOnce) {
		barTarget = percent * 320 / 100;

		if (atOnce) {
			barHeight = barTarget;
			addMessage(new Command(18));
		} else {
			screenEffect = 3;
		}
	}

	public final void setCurrentItem(Sprite item) {
		target = item;
		updateCursor();
	}

	public final void updateCursor() {
		if (target == null) {
			actionCursor = -1;
		} else if (target.locked) {
			actionCursor = cursorTypes[6];
		} else {
			switch (target.kind) {
				case 2:
					actionCursor = 6;
					break;
				case 3:
				case 21:
					actionCursor = 7;
					break;
				case 9:
					int itemType;
					if ((itemType = target.properties[0]) == 23) {
						actionCursor = cursorTypes[0];
					} else if (itemType == MAX_LEVEL) {
						actionCursor = cursorTypes[4];
					} else if (itemType == digStages[0] || itemType == digStages[1]) {
						actionCursor = cursorTypes[1];
					} else if (itemType == 61 || itemType == 62 || itemType == 72) {
						actionCursor = 7;
					}
					break;
				case 11:
					if (target.properties[25] == 4) {
						actionCursor = 7;
					} else {
						actionCursor = cursorTypes[2];
					}
					break;
				case 12:
					if (target.properties[2] > 0 && hasItem(2)) {
						actionCursor = cursorTypes[3];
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
			nodeIds = new short[length];
			nodeHitsNeeded = new byte[length];
			nodeData = new byte[length][];

			for (int i = 0; i < length; i++) {
				short id = stream.readShort();
				nodeHitsNeeded[i] = stream.readByte();
				stream.readFully(array = new byte[stream.readShort()]);
				nodeIds[i] = id;
				nodeData[i] = array;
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
		if (row >= 0 && column >= 0 && row < roomRows && column < roomColumns) {
			if (flag == 2) {
				return true;
			} else if ((flag & cellFlags[row][column]) > 0) {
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
		if (row < 0 || column < 0 || row >= roomRows || column >= roomColumns) {
			return -1;
		} else {
			return cellTypes[row][column];
		}
	}

	public final void setTile(int row, int column, int tile, boolean record) {
		setRoomTile(roomId, row, column, tile, record);
	}

	public final void setRoomTile(int room, int row, int column, int tile, boolean record) {
		int layer = 0;
		if (tile == 61 || Util.contains(tile, overlayTiles) || Util.contains(tile, topCellTiles)) {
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
        if (row < 0 || column < 0 || row >= this.roomRows || column >= this.roomColumns) {
            return;
        }
        if (room == this.roomId) {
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
                    baseId = Board.cellValue(Board.tileSet(0), tileProps[0], baseTile);
                }
                if (topTile >= 0) {
                    topId = Board.cellValue(Board.tileSet(0), tileProps[0], topTile);
                }
                final int[] resolved = this.resolveLayer(row, column, baseTile, baseId, topTile, topId, this.isHighTide());
                this.cellTypes[row][column] = (byte) resolved[0];
                this.cellFlags[row][column] = (short) resolved[1];
            }
        }
    }

    public final void addFlag(final int row, final int column, final int flag) {
        this.cellFlags[row][column] |= flag;
    }

    public final void clearFlag(final int row, final int column, final int flag) {
        this.cellFlags[row][column] &= ~flag;
    }

    // Picks which of the two layers defines the cell; may move the top tile down to the base layer.
    public final int[] resolveLayer(final int row, final int column, final int baseTile, final int baseId, final int topTile, final int topId, final boolean merge) {
        int type = baseTile;
        int id = baseId;
        if (topTile > 0 && !Util.contains(topTile, overlayTiles)) {
            if (topTile != 23 && !Util.contains(topTile, beachTiles)) {
                if (topTile == 61 || Util.contains(topTile, topCellTiles) || topTile == 6) {
                    type = topTile;
                    id = topId;
                }
            } else {
                if (merge) {
                    type = topTile;
                    id = topId;
                    this.paintCell(this.roomId, row, column, 0, topTile, false, false);
                }
                this.paintCell(this.roomId, row, column, Board.TOP_LAYER, -1, false, false);
            }
        }
        return new int[] { type, id };
    }

    public final void recordTile(final int row, final int column, final int tile, final int room) {
        boolean found = false;
        for (int i = 0; i < this.changedTiles[room].length; i += 3) {
            if (this.changedTiles[room][i] == row && this.changedTiles[room][i + 1] == column && !Util.contains(tile, overlayTiles)) {
                found = true;
                this.changedTiles[room][i + 2] = (short) tile;
            }
        }
        if (!found) {
            this.changedTiles[room] = Util.concat(this.changedTiles[room], new short[] { (short) row, (short) column, (short) tile });
        }
    }

    public final boolean isKeepable(final int type) {
        return !Util.contains(type, unkeptIds) && (Util.contains(type, keptIds) || Util.contains(type, unsellableIds));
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
        this.roomScripts[room].addChild(script);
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
        this.sortedHead = zeroHead;
        if (this.sortedHead == null) {
            this.sortedHead = oneHead;
        }
    }

    public final void paint(final Graphics graphics) {
        switch (this.screenMode) {
            case 0: {
                if (this.barHeight > 0) {
                    graphics.setClip(0, this.barHeight, 240, 320 - (this.barHeight << 1));
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                if (this.backdropShown) {
                    if (this.hitTable == null) {
                        this.backdropImage.draw(graphics, 0, 320 - this.backdropImage.height >> 1);
                    } else {
                        Util.clear(graphics, 0);
                    }
                } else if (this.screenEffect != 2) {
                    this.paintMap(graphics);
                }
                if (this.creditsLines != null) {
                    int y = this.creditsY;
                    for (int line = 0; line < this.creditsLines.length && y <= 320; line++) {
                        if (y > 0) {
                            y += Util.drawText(graphics, Config.smallFont, this.creditsLines[line], 3, 120, y, 17);
                        } else {
                            y += Util.fontHeight(Config.smallFont, 3);
                        }
                    }
                }
                if (this.barHeight > 0) {
                    graphics.setClip(0, 0, 240, 320);
                }
                this.paintOverlay(graphics);
                if (this.pageLines != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 320 - this.pageHeight >> 1, 240, this.pageHeight);
                    if (this.pageHeight == this.pageTargetHeight) {
                        int y = (320 - this.pageHeight >> 1) + 3;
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
                        iconX = 238 - portraits[0].width;
                        textX = 3;
                    } else {
                        iconX = 2;
                        textX = portraits[0].width + 5;
                    }
                    this.paintFloor(graphics, this.dialogY);
                    if (this.portraitIndex != -1) {
                        portraits[this.portraitIndex].draw(graphics, iconX, this.dialogY + this.dialogHeight - portraits[this.portraitIndex].height);
                    }
                    if (this.dialogY == this.dialogTargetY) {
                        graphics.setColor(3420471);
                        int y = this.dialogY + 3 - 1;
                        int line = this.dialogFirstLine;
                        int shown = 0;
                        for (; line < this.messageLines.length && shown < this.dialogPageLines; line++, shown++) {
                            if (this.messageLines[line] != null) {
                                y += Util.drawText(graphics, Config.smallFont, this.messageLines[line], 2, textX, y, 20) + 3;
                            }
                        }
                    }
                    if (this.dialogY == this.dialogTargetY) {
                        Util.mainCanvas.drawSoftkeys(graphics, 2);
                        return;
                    }
                    break;
                }
                if (this.barHeight == 0 && this.screenEffect == 0 && Util.state == 10) {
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
        this.prevClipX = graphics.getClipX();
        this.prevClipY = graphics.getClipY();
        this.prevClipWidth = graphics.getClipWidth();
        this.prevClipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
    }

    public final void restoreClip(final Graphics graphics) {
        graphics.setClip(this.prevClipX, this.prevClipY, this.prevClipWidth, this.prevClipHeight);
    }

    public final void paintOverlay(final Graphics graphics) {
        if (this.screenEffect == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else if (this.screenEffect == 1 || this.screenEffect == 2) {
            this.paintShade(graphics, this.wipeStep, this.screenEffect);
        }
        if (this.barHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.barHeight);
            graphics.fillRect(0, 320 - this.barHeight, 240, this.barHeight);
        }
    }

    public final void paintMap(final Graphics graphics) {
        final int originX = this.cameraLimit - this.cameraPixelX + this.viewLeft;
        final int originY = this.scrollY - this.cameraPixelY + this.viewTop;
        if (this.cameraXFrozen || this.cameraYFrozen) {
            graphics.setClip(0, 0, 240, 320);
            Util.clear(graphics, 0);
        }
        if (this.isDarkRoom()) {
            // Only the area lit around the player is drawn.
            graphics.setColor(0);
            graphics.fillRect(0, this.viewTop, 240, 320);
            final short lightWidth = lightImages[lightFrame].width;
            final short lightSpan = lightImages[lightFrame].width;
            int top;
            int clipTop = top = this.player.pixelY + originY - (lightSpan >> 1);
            int clipHeight = lightSpan;
            if (top < this.viewTop) {
                clipTop = this.viewTop;
                clipHeight = lightSpan - (this.viewTop - top);
            }
            this.pushClip(graphics, this.player.pixelX + originX - (lightWidth >> 1), clipTop, lightWidth, clipHeight);
        }
        Board.scrollTo(-(originX - this.viewLeft), -(originY - this.viewTop));
        Board.setViewport(this.viewLeft, this.viewTop, 240, 320);
        for (int i = 0; i < this.tileImages.length; ++i) {
            if (this.tileImages[i] != null) {
                final int chunkX = i % 4 * this.quarterScale;
                final int chunkY = i / 4 * this.quarterScale;
                graphics.drawImage(this.tileImages[i], chunkX + originX + (this.onRaft ? this.waterX : 0), chunkY + originY + (this.onRaft ? this.waterY : 0), 20);
            }
        }
        if (this.onRaft) {
            Board.setLayerVisible(0, 1, false);
            Board.drawLayers(graphics, 0);
            Board.setLayerVisible(0, 1, true);
        } else {
            Board.drawLayers(graphics, 3);
        }
        if (this.isDarkRoom()) {
            lightImages[lightFrame].draw(graphics, this.player.pixelX + originX - (lightImages[lightFrame].width >> 1), this.player.pixelY + originY - (lightImages[lightFrame].height >> 1));
            this.restoreClip(graphics);
        }
        this.paintHud(graphics, true);
    }

    public final void paintHud(final Graphics graphics, final boolean showControls) {
        hudImage.draw(graphics, 0, 0);
        this.pushClip(graphics, 69, 7, this.shownEnergy / 1000 * energyBar.width / 100, energyBar.height);
        energyBar.draw(graphics, 69, 7);
        this.restoreClip(graphics);
        if (this.barHeight == 0 && this.messageLines == null && this.actionCursor >= 0) {
            handImages[this.actionCursor].draw(graphics, 222 - (handImages[this.actionCursor].width >> 1), 18 - (handImages[this.actionCursor].height >> 1));
            int count = -1;
            if (this.actionCursor == 2) {
                count = this.getResourceCount(55);
            } else if (this.actionCursor == 0) {
                count = this.getResourceCount(54);
            } else if (this.actionCursor == 4) {
                count = this.getResourceCount(56);
            }
            if (count != -1) {
                Util.drawText(graphics, Config.smallFont, "" + count, 3, 222, 30, 17);
            }
        }
        if (this.hasWave) {
            badgeSprites[0].draw(graphics, 0, 0);
        }
        if (this.highTide) {
            badgeSprites[1].draw(graphics, 20, 0);
        }
        if (showControls && Util.state == 10) {
            if (this.screenMode == 0 && this.screenSubMode == 1 && this.actionState == 2) {
                final int elapsed = this.gameTime - this.actionStart;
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
            if (this.gameTime < this.questIconEnd) {
                final int y = questIconTop + Util.scale(3);
                this.questIcon.draw(graphics, Util.scale(5), y);
                if (this.questHeld != -1 && this.questGoal != -1) {
                    graphics.setColor(16777215);
                    Util.drawText(graphics, Config.smallFont, this.questHeld + "/" + this.questGoal, 3, Util.scale(17), y + (this.questIcon.height >> 1), 6);
                }
            }
            if (this.textLines != null) {
                graphics.setColor(16777215);
                int y = 320 - this.textLines.length * ((Config.useBitmapFont ? Board.bitmapFontHeight : Config.smallFontHeight) + 1) >> 1;
                for (int i = 0; i < this.textLines.length; y += Util.drawText(graphics, Config.smallFont, this.textLines[i], 3, 120, y, 17) + 1, ++i) {}
            }
            if (this.noticeEnd > this.gameTime) {
                if (this.noticeLines != null) {
                    int boxHeight = 2 + this.noticeLines.length * Config.boldFontHeight + 2;
                    if (this.noticeIcon != null) {
                        boxHeight += 2 + handImages[0].height;
                    }
                    int y = 320 - boxHeight >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, y, 240, boxHeight);
                    y += 2;
                    if (this.noticeIcon != null) {
                        this.noticeIcon.draw(graphics, 120 - (this.noticeIcon.width >> 1), y);
                        y += this.noticeIcon.height + 2;
                    }
                    for (int j = 0; j < this.noticeLines.length; ++j) {
                        graphics.setColor(16777215);
                        Util.drawText(graphics, Config.boldFont, this.noticeLines[j], 120, y, 17);
                        y += Config.boldFontHeight;
                    }
                } else {
                    final int iconY = 320 - handImages[0].height - 1;
                    handImages[cursorTypes[6]].draw(graphics, 4 + Util.tipIcons[0].width, iconY);
                    this.pushClip(graphics, this.hintLeft, 0, 240 - this.hintLeft - assetImages[0].width - 2, 320);
                    final int textY = iconY + (handImages[0].height - Util.fontHeight(Config.smallFont, 3) >> 1);
                    graphics.setColor(16777215);
                    Util.drawText(graphics, Config.boldFont, this.hint, 3, this.hintX, textY, 20);
                    this.restoreClip(graphics);
                }
            }
            if (this.barHeight == 0 && this.screenEffect == 0) {
                final int x = Util.mirrored ? 2 : (240 - assetImages[0].width - 2);
                assetImages[0].draw(graphics, x, 320 - assetImages[0].height - 2);
            }
        }
    }

    public final void openMenu(final int menuId, final boolean menuInGame) {
        this.mode = menuId;
        for (int i = 0; i < this.menuTabs.length; ++i) {
            if (this.menuTabs[i] == menuId) {
                this.tabIndex = i;
            }
        }
        this.atCraftPlace = menuInGame;
        this.selectable = true;
        this.message = null;
        this.menuLines = null;
        this.enabled = null;
        this.cursor = 0;
        this.firstVisible = 0;
        if (Config.useBitmapFont) {
            this.menuLineHeight = Board.bitmapFontHeight;
        } else {
            this.menuLineHeight = Config.smallFontHeight;
        }
        this.trading = false;
        this.listTop = this.hudHeight + Util.fontHeight(Config.boldFont, 2) + Util.tipIcons[0].height + 12;
        if (!menuInGame) {
            this.listTop += this.tabHeight;
        }
        this.listHeight = 320 - this.listTop - Util.tipIcons[0].height - 6;
        this.visibleRows = (this.listHeight + this.lineGap) / (this.menuLineHeight + this.lineGap);
        switch (menuId) {
            case 0: {
                this.message = Board.getString(44);
                this.buildItemList();
                break;
            }
            case 1: {
                this.message = Board.getString(47);
                this.selectable = false;
                this.buildItemList();
                break;
            }
            case 2: {
                // Map markers: x, y and marker kind for each party member and the current room.
                this.message = Board.getString(46);
                this.selectable = false;
                int member = 0;
                int marker = 0;
                while (member < 12) {
                    final int room = (member < 11) ? this.actors[member].properties[15] : this.roomId;
                    final int roomX = room % 4;
                    final int roomY = room / 4;
                    this.mapMarkers[marker] = (short) (roomX * scale + this.actors[member].pixelX);
                    this.mapMarkers[marker + 1] = (short) (roomY * scale + this.actors[member].pixelY);
                    if (member < 11) {
                        if (room != -1 && room < 16) {
                            this.mapMarkers[marker + 2] = (short) (this.actors[member].flags[1] ? this.actors[member].parts[0].kind : -1);
                        } else {
                            this.mapMarkers[marker + 2] = -3;
                        }
                    } else if (this.roomId >= 16) {
                        this.mapMarkers[marker + 2] = -3;
                    } else {
                        this.mapMarkers[marker + 2] = -2;
                    }
                    ++member;
                    marker += 3;
                }
                break;
            }
            case 3: {
                this.message = Board.getString(48);
                this.selectable = false;
                this.buildItemList();
                break;
            }
            case 4: {
                if (menuInGame) {
                    if (this.craftPlace == 0) {
                        this.message = Board.getString(49);
                    } else {
                        this.message = Board.getString(45);
                    }
                } else {
                    this.message = Board.getString(50);
                    this.selectable = false;
                    this.craftPlace = -1;
                }
                this.buildItemList();
                break;
            }
            case 5: {
                this.message = Board.getString(51);
                this.selectable = false;
                this.buildItemList();
                break;
            }
            case 6: {
                this.trading = true;
                this.message = Board.getString(52);
                this.buildItemList();
                break;
            }
            case 7: {
                this.trading = true;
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
        this.menuTabs = gameMenuTabs;
        this.craftPlace = filter;
        this.openMenu(4, true);
    }

    public final void showMainMenu() {
        this.menuTabs = gameMenuTabs;
        this.openMenu(0, false);
    }

    public final void openShop(int trader, int[] goods, int[] stock) {
        this.trader = trader;
        this.tradeGoods = goods;
        this.tradeStock = stock;
        for (int entry = 0; entry < this.purchases.length; entry += 3) {
            Util.log(this.purchases[entry] + "/" + this.purchases[entry + 1] + ": " + this.purchases[entry + 2]);
            for (int good = 0; good < this.tradeGoods.length; good++) {
                if (this.trader == this.purchases[entry] && this.purchases[entry + 1] == this.tradeGoods[good] && this.tradeStock[good] != -1) {
                    this.tradeStock[good] = this.tradeStock[good] - this.purchases[entry + 2];
                }
            }
        }
        this.budget = getResourceCount(57);
        this.menuTabs = tradeTabs;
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
        int lineWidth = 231 - (scrollThumb.width + Util.scale(8));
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
                if (this.heldItems.length == 0) {
                    this.selectable = false;
                    lineList.addElement(Board.getString(54));
                    break;
                } else {
                    usableList = new Vector<>();
                    this.selectable = true;
                    for (int slot = 0; slot < this.heldItems.length; slot++) {
                        if (!Util.contains(this.heldItems[slot], itemCodes)) {
                            lineList.addElement(truncateText(this.heldCounts[slot] + " x " + getUnitName(this.heldItems[slot]), indentedWidth));
                            usableList.addElement(new Boolean(isEdible(this.heldItems[slot])));
                            selectableList.addElement(new Boolean(true));
                            indexList.addElement(new Integer(slot));
                        }
                    }
                    break;
                }
            case 1:
                selectableList = new Vector<>();
                for (int item = 0; item < this.heldTools.length; item++) {
                    if (!isLocked(this.heldTools[item])) {
                        lineList.addElement(truncateText(getUnitName(this.heldTools[item]), lineWidth));
                        selectableList.addElement(new Boolean(true));
                        String text;
                        if (Util.contains(this.heldTools[item], fireCodes)) {
                            text = Board.getTextWithIds(77 + Util.indexOf(this.heldTools[item], equipmentIds) + 1, new int[]{87});
                        } else if (Util.contains(this.heldTools[item], rodIds)) {
                            text = Board.getTextWithIds(77 + Util.indexOf(this.heldTools[item], equipmentIds) + 1, new int[]{86});
                        } else {
                            text = Board.getTextWithLists(77 + Util.indexOf(this.heldTools[item], equipmentIds) + 1, null, null);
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
                                            lineList.addElement(truncateText(" " + Board.getTextWithArgs(57, new String[]{getLabel(Util.lookup(itemCodeLabels, askedId))}), indentedWidth));
                                        } else {
                                            lineList.addElement(truncateText(" " + Math.min(getResourceCount(askedId), askedCount) + "/" + askedCount + " " + getUnitName(askedId), indentedWidth));
                                        }
                                    } else {
                                        lineList.addElement(truncateText(" " + Math.min(this.catchCounts[askedId], askedCount) + "/" + askedCount + " " + getItemName(askedId), indentedWidth));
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
                for (int slot = 0; slot < this.heldItems.length; slot++) {
                    if (!Util.contains(this.heldItems[slot], unsellableIds) && !Util.contains(this.heldItems[slot], itemCodes)) {
                        lineList.addElement(truncateText(this.heldCounts[slot] + " x " + getUnitName(this.heldItems[slot]), indentedWidth));
                        usableList.addElement(new Boolean(true));
                        indexList.addElement(new Integer(slot));
                        selectableList.addElement(new Boolean(true));
                        lineList.addElement(" " + Board.getTextWithArgs(69, new String[]{"" + costs[this.heldItems[slot]]}));
                        usableList.addElement(new Boolean(true));
                        indexList.addElement(new Integer(slot));
                        selectableList.addElement(new Boolean(false));
                    }
                }
                if (lineList.size() == 0) {
                    this.selectable = false;
                    lineList.addElement(Board.getString(71));
                    break;
                } else {
                    this.selectable = true;
                    break;
                }
            case 6:
                usableList = new Vector<>();
                indexList = new Vector<>();
                dimmedList = new Vector<>();
                selectableList = new Vector<>();
                for (int good = 0; good < this.tradeGoods.length; good++) {
                    if (this.tradeStock[good] == -1 || this.tradeStock[good] > 0) {
                        boolean offered = true;
                        if (Util.contains(this.tradeGoods[good], tieredTools)) {
                            int itemId = this.tradeGoods[good];
                            int tier = Util.lookup(toolTiers, itemId);
                            updateToolTiers();
                            if (Util.contains(itemId, fireCodes)) {
                                if (tier <= this.selectedColumn) {
                                    offered = false;
                                }
                            } else if (Util.contains(itemId, rodIds) && tier <= this.rodTier) {
                                offered = false;
                            }
                        } else if (Util.contains(this.tradeGoods[good], equipmentIds) && hasItem(this.tradeGoods[good])) {
                            offered = false;
                        }
                        if (offered) {
                            int amount = Util.lookup(tradeAmounts, this.tradeGoods[good]);
                            String label;
                            if (amount == -1) {
                                amount = 1;
                                label = truncateText(getUnitName(this.tradeGoods[good]), indentedWidth);
                            } else {
                                label = truncateText(amount + " x " + getUnitName(this.tradeGoods[good]), indentedWidth);
                            }
                            lineList.addElement(label);
                            int atMax = getResourceCount(this.tradeGoods[good]) >= 9999 ? 1 : 0;
                            boolean canBuy = atMax == 0 && this.budget >= amount * costs[this.tradeGoods[good]];
                            usableList.addElement(new Boolean(canBuy));
                            indexList.addElement(new Integer(good));
                            dimmedList.addElement(new Boolean(!canBuy));
                            selectableList.addElement(new Boolean(true));
                            if (atMax != 0) {
                                lineList.addElement(" " + Board.getString(72));
                            } else {
                                lineList.addElement(Board.getTextWithArgs(69, new String[]{"" + (amount == -1 ? costs[this.tradeGoods[good]] : amount * costs[this.tradeGoods[good]])}));
                            }
                            usableList.addElement(new Boolean(canBuy));
                            indexList.addElement(new Integer(good));
                            dimmedList.addElement(new Boolean(!canBuy));
                            selectableList.addElement(new Boolean(false));
                        }
                    }
                }
                if (lineList.size() == 0) {
                    this.selectable = false;
                    lineList.addElement(Board.getString(70));
                    break;
                } else {
                    this.selectable = true;
                    break;
                }
            case 4:
                dimmedList = new Vector<>();
                selectableList = new Vector<>();
                if (this.selectable) {
                    usableList = new Vector<>();
                    indexList = new Vector<>();
                }
                int pos = 0;
                int recipe = 0;
                while (pos < this.recipeList.length) {
                    boolean matchesFilter = false;
                    Vector needLines = new Vector();
                    StringBuffer title = new StringBuffer();
                    int heldCount = 0;
                    short needPairs = this.recipeList[pos];
                    pos++;
                    int needEnd = pos + (needPairs << 1);
                    while (pos < needEnd) {
                        short needId = this.recipeList[pos];
                        short needAmount = this.recipeList[pos + 1];
                        if (hasItemCount(needId, needAmount)) {
                            heldCount++;
                        }
                        needLines.addElement(" " + needAmount + " x " + getUnitName(needId));
                        pos += 2;
                    }
                    boolean canMake = heldCount == needPairs;
                    int makeLength = this.recipeList[pos] << 1;
                    pos++;
                    int makeEnd = pos + makeLength;
                    while (pos < makeEnd) {
                        short makeId = this.recipeList[pos];
                        short makeAmount = this.recipeList[pos + 1];
                        if (this.craftPlace == -1 || (this.craftPlace == 0 && Util.contains(makeId, foodIds)) || (this.craftPlace == 1 && Util.contains(makeId, workbenchProducts))) {
                            matchesFilter = true;
                        }
                        title.append(getUnitName(makeId));
                        if (makeAmount > 1) {
                            title.append(" x " + makeAmount);
                        }
                        pos += 2;
                    }
                    if (!this.selectable || (canMake && matchesFilter)) {
                        lineList.addElement(truncateText(title.toString(), lineWidth));
                        dimmedList.addElement(new Boolean(!canMake));
                        selectableList.addElement(new Boolean(true));
                        if (this.selectable) {
                            indexList.addElement(new Integer(recipe));
                            usableList.addElement(new Boolean(canMake));
                        }
                        for (int n = 0; n < needLines.size(); n++) {
                            lineList.addElement(truncateText((String) needLines.elementAt(n), indentedWidth));
                            dimmedList.addElement(new Boolean(!canMake));
                            selectableList.addElement(new Boolean(false));
                            if (this.selectable) {
                                indexList.addElement(new Integer(recipe));
                                usableList.addElement(new Boolean(canMake));
                            }
                        }
                    }
                    recipe++;
                }
                if (lineList.size() == 0) {
                    String emptyText;
                    if (this.atCraftPlace) {
                        emptyText = this.craftPlace == 0 ? Board.getString(60) : Board.getString(61);
                    } else {
                        emptyText = this.craftPlace == 0 ? Board.getString(58) : Board.getString(59);
                    }
                    String[] emptyLines = Util.wrapText(emptyText, 230, Config.useBitmapFont ? null : Config.smallFont);
                    for (int n = 0; n < emptyLines.length; n++) {
                        lineList.addElement(emptyLines[n]);
                        selectableList.addElement(new Boolean(true));
                    }
                    dimmedList = null;
                    this.selectable = false;
                }
                break;
            case 5:
                selectableList = new Vector<>();
                int found = 0;
                int total = this.creaturesCaught.length + this.fruitsFound.length + this.plantsFound.length;
                int entry = 0;
                for (int creature = 0; creature < this.creaturesCaught.length; creature++) {
                    if (this.creaturesCaught[creature]) {
                        String[] nameLines = Util.wrapText((entry + 1) + ". " + getItemName(creature), indentedWidth, Config.useBitmapFont ? null : Config.smallFont);
                        for (int n = 0; n < nameLines.length; n++) {
                            lineList.addElement(" " + nameLines[n]);
                            selectableList.addElement(new Boolean(false));
                        }
                        String[] infoLines = Util.wrapText(getHelpText(creatureHelpTexts[entry]) + ", " + getTipText(creatureTips[entry]) + ", " + creatureRarityLabel(entry), indentedWidth, Config.useBitmapFont ? null : Config.smallFont);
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
                while (fruit < this.fruitsFound.length) {
                    if (this.fruitsFound[fruit]) {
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
                while (plant < this.plantsFound.length) {
                    if (this.plantsFound[plant]) {
                        int unitId = 16 + plant;
                        lineList.addElement((entry + 1) + ". " + getUnitName(unitId));
                        selectableList.addElement(new Boolean(true));
                        String detail;
                        if (unitId >= 21 && unitId <= 25) {
                            detail = Board.getString(73) + ", " + plantRarityLabel(unitId);
                        } else {
                            detail = Board.getTextWithArgs(68, new String[]{"" + costs[unitId]}) + ", " + plantRarityLabel(unitId);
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
        this.menuLines = new String[lineList.size()];
        lineList.copyInto(this.menuLines);
        if (usableList != null) {
            this.usable = new boolean[usableList.size()];
            for (int n = 0; n < this.usable.length; n++) {
                this.usable[n] = usableList.elementAt(n).booleanValue();
            }
        }
        if (indexList != null) {
            this.indices = new int[indexList.size()];
            for (int n = 0; n < this.indices.length; n++) {
                this.indices[n] = indexList.elementAt(n).intValue();
            }
        }
        if (dimmedList != null) {
            this.dimmed = new boolean[dimmedList.size()];
            for (int n = 0; n < this.dimmed.length; n++) {
                this.dimmed[n] = dimmedList.elementAt(n).booleanValue();
            }
        }
        if (selectableList != null) {
            this.enabled = new boolean[selectableList.size()];
            for (int n = 0; n < this.enabled.length; n++) {
                this.enabled[n] = selectableList.elementAt(n).booleanValue();
            }
        }
    }

	public final String creatureRarityLabel(int index)
	{
		if (creatureRarity[index] == 0)
			return Board.getString(74);
		if (creatureRarity[index] == 1)
			return Board.getString(75);

		return Board.getString(76);
	}

	public final String plantRarityLabel(int kind)
	{
		if (kind == 21 || kind == 24 || kind == 25)
			return Board.getString(76);

		if (Util.lookup(plantWeights, kind) < 10)
			return Board.getString(76);
		
		if (Util.lookup(plantWeights, kind) < 20)
			return Board.getString(75);

		return Board.getString(74);
	}
	
	public final void clearCaches()
	{
		usable = dimmed = null;
		indices = null;
	}
	
	public final void useSelection()
	{
		// Only acts while a list selection is active
		if (!selectable)
			return;

		if (dimmed != null && dimmed[cursor])
			return;

		if (usable != null && usable[cursor])
		{
			if (mode == 0 && !atCraftPlace)
			{
				final short kind = heldItems[indices[cursor]];

				int time = costs[kind] * 1000 * 2;

				energy = Math.min(100 * 1000, energy + time);

				consumeResource(kind, 1);
			}
			else if (mode == 4 && atCraftPlace)
			{
				int i = 0;
				
				int recipe = 0;

				Vector madeIds = new Vector();
				Vector madeCounts = new Vector();
				
				// Entries: a count of pairs to take, then a count of pairs to collect
				for (; i < recipeList.length; )
				{
					int subCount = recipeList[i++] * 2;
					
					for (int j = i; j < i + subCount; j += 2)
					{
						final short key = recipeList[j];
						final short value = recipeList[j + 1];
						
						if (recipe == indices[cursor])
							takeResource(key, value, false);
					}
					
					i += subCount;
					
					subCount = recipeList[i++] * 2;
					
					for (int j = i; j < i + subCount; j += 2)
					{
						final short key = recipeList[j];
						final short value = recipeList[j + 1];
						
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

				craftItems = new int[madeIds.size()];
				for (int j = 0; j < craftItems.length; j++)
					craftItems[j] = ((Integer) madeIds.elementAt(j)).intValue();

				craftAmounts = new int[madeCounts.size()];
				for (int j = 0; j < craftAmounts.length; j++)
					craftAmounts[j] = ((Integer) madeCounts.elementAt(j)).intValue();

				enterState(5);
			}
			else if (mode == 6)
			{
				int good = indices[cursor];

				if (tradeStock[good] != -1 && tradeStock[good] <= 0)
					return;

				if (tradeStock[good] > 0)
				{
					// Limited stock
					tradeStock[good]--;

					// Count this purchase per kind and item
					boolean added = false;
					
					for (int j = 0; j < purchases.length; j += 3)
					{
						if (purchases[j] == trader &&
						purchases[j + 1] == tradeGoods[good])
						{
							purchases[j + 2]++;
							
							added = true;
						}
					}
					
					if (!added)
					{
						purchases = Util.concat(purchases, new short[] { (short)trader, (short)tradeGoods[good], 1 });
					}
				}

				int kind = tradeGoods[good];
				
				// Get amount
				int amount = Util.lookup(tradeAmounts, kind);
				if (amount == -1)
					amount = 1;

				budget -= amount * costs[kind];

				addResource(kind, amount, true, 0);
				refreshItemList();
			}
			else if (mode == 7)
			{
				final short kind = heldItems[indices[cursor]];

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
		dest.fillRect(0, viewTop, 240, 320 - viewTop);

		if (!atCraftPlace)
		{
			int x = 0 + (240 - menuTabs.length * tabImage.width >> 1);
			final int activeTabY = hudHeight;
			final int tabY = activeTabY + 4;

			for (int i = 0; i < menuTabs.length; i++)
			{
				final int top = (i == tabIndex) ? activeTabY : tabY;

				tabImage.draw(dest, x, top);

				tabIcons[tabIconIndex[menuTabs[i]]].draw(dest, x + (tabImage.width >> 1) - (tabIcons[tabIconIndex[menuTabs[i]]].width >> 1), top);

				x += tabImage.width;
			}
		}

		final int panelTop = hudHeight + (atCraftPlace ? 0 : tabHeight);

		paintFloor(dest, panelTop);
		
		if (trading)
		{
			shellIcon.draw(dest, 1, panelTop - 1 - shellIcon.height);
			
			dest.setColor(0xFFFFFF);
			Util.drawText(dest, Config.smallFont, "" + budget, 2, 2 + shellIcon.width, panelTop - 1, Graphics.BASELINE | Graphics.LEFT); 
		}
		
		dest.setColor(0x756642);
		final int titleY = hudHeight + (atCraftPlace ? 0 : tabImage.height) + 4;

		if (message != null)
		{
			Util.drawText(dest, Config.boldFont, message, 2, 120, titleY, Graphics.HCENTER | Graphics.TOP);
		}

		int rowY = listTop;
		boolean canSelect = false;

		if (menuLines != null)
		{
			for (int i = firstVisible, row = 0; i < menuLines.length && row < visibleRows; i++, row++)
			{
				boolean detailLine = enabled != null && i > 0 && !enabled[i];

				if (detailLine)
					rowY -= 2;

				int textMode = 2;
				
				if (Config.iconsEnabled && mode == 3 && enabled[i])
				{
					if (dimmed[i])
						Sprite.drawImage(dest, resourceIds[20], Board.frame(2), 9, rowY - (Board.imageHeight(resourceIds[20]) - Board.bitmapFontHeight >> 1));
					else
						Sprite.drawImage(dest, resourceIds[20], Board.frame(3), 9, rowY - (Board.imageHeight(resourceIds[20]) - Board.bitmapFontHeight >> 1));
				}
				
				if (selectable && i == cursor)
				{
					dest.setColor(0xDBBA93);
					dest.fillRect(listIndent - 2, rowY - 2, 240 - ((listIndent - 2) << 1), menuLineHeight + 4);
				}

				if (dimmed != null && dimmed[i])
					dest.setColor(0x756642);
				else
					dest.setColor(0x000000);

				int textX = listIndent;
				
				if (Config.iconsEnabled && mode == 3 && enabled[i])
					textX += (questIcon.width + listIndent);

				Util.drawText(dest, Config.smallFont, menuLines[i], textMode, textX, rowY, Graphics.TOP | Graphics.LEFT); 

				rowY += menuLineHeight + lineGap;

				if (detailLine)
					rowY += 2;
			}

			canSelect = selectable && usable != null && usable[cursor];
			
			// Scroll arrows and scrollbar
			if (menuLines.length > visibleRows)
			{
				rowY = listTop;
				
				int trackBottom = listTop + listHeight;
				
				Util.arrows[3].draw(dest, 240 - Util.arrows[3].width >> 1, rowY - Util.arrows[0].height - 3);
				Util.arrows[2].draw(dest, 240 - Util.arrows[3].width >> 1, trackBottom);
				
				final int trackHeight = trackBottom - rowY;
				
				final short thumbWidth = scrollThumb.width;
				final short thumbHeight = scrollThumb.height;
				
				int trackX = (240 - (thumbWidth >> 1)) - 3;

				dest.setColor(0x000000);
				dest.drawLine(trackX, rowY, trackX, trackBottom - 2);

				int travel = (trackHeight - thumbHeight);
				
				int maxFirstVisible = menuLines.length - visibleRows;

				final int percent = maxFirstVisible != 0 ? Math.min(100, 100 * firstVisible / maxFirstVisible) : 0;
						
				rowY += (travel * percent) / 100;		
				
				scrollThumb.draw(dest, trackX - (thumbWidth >> 1), rowY);
			}
		}

		if (mode == 2)
		{
			int nameY = hudHeight + tabHeight + Util.fontHeight(Config.smallFont, 2) + 8;

			if (roomId < 16)
			{
				dest.setColor(0x756642);
				Util.drawText(dest, Config.smallFont, "\"" + getDescription(roomId) + "\"",
					2, 120, nameY, Graphics.HCENTER | Graphics.TOP);
			}

			int size = mapImages[0].width << 2;

			int x = 240 - size >> 1;
			int cellSize = size / 4;

			int y = listTop + (320 - listTop - size >> 1);
			y -= 8;

			int room = 0;
			
			for (int row = 0; row < 4; row++)
			{
				for (int column = 0; column < 4; column++)
				{
					mapImages[room].draw(dest, x + column * cellSize, y + row * cellSize);

					room++;
				}
			}

			// Markers as (x, y, type) triples scaled onto the grid
			for (int j = 0; j < mapMarkers.length; j += 3)
			{
				final short mapX = mapMarkers[j];
				final short mapY = mapMarkers[j + 1];

				final int markerX = (((100 * mapX) / scale) * cellSize) / 100;
				final int markerY = (((100 * mapY) / scale) * cellSize) / 100;

				int icon = 4;

				switch (mapMarkers[j + 2])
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
					
				markerImages[icon].draw(dest, (x + markerX) - (markerImages[icon].width >> 1), 
					(y + markerY) - (markerImages[icon].height >> 1));
			}
		}

		if (canSelect)
			Util.mainCanvas.drawSoftkeys(dest, 3);
		else Util.mainCanvas.drawSoftkeys(dest, 1);

		paintHud(dest, false);
	}

	private void paintFloor(Graphics dest, int startY)
	{
		for (int y = startY; y < 320; y += panelImage.height)
			panelImage.draw(dest, 0, y);
	}

	private boolean isEdible(int thing)
	{
		if (Util.contains(thing, plantIds))
		{ 
			if (thing >= 21 && thing <= 25)
				return false;
			
			return true; 
		}
		
		if (Util.contains(thing, fruitIds) || Util.contains(thing, foodIds))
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
		
		Sprite sprite = Sprite.world.sortedHead;
		
		final int camX = Board.cameraX();
		final int camY = Board.cameraY();
		
		for (; sprite != null; sprite = sprite.sortNext)
			sprite.draw(dest, left - camX, instance.viewTop + (top - camY));
	}
	
	public final boolean containsSlot(int id)
	{
		for (int i = 0; i < usedSlots[roomId].length; i++)
			if (usedSlots[roomId][i] == id)
				return true;

		return false;
	}

	public final void buildLevel()
	{
		if (!onRaft)
		{ 
			// Apply the level's property table
			final int group = Board.loadGroup(Board.OBJECT_LAYER);

			final int propertyCount = Board.count(group);

			for (int slot = 0; slot < propertyCount; slot++)
			{ 
				final byte prop = Board.byteAt(group, slot, 0);

				final int value = Board.valueAt(group, slot);

				resourceIds[prop] = (byte)value;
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
						Sprite.createTree(id, fruit == -1 ? -1 : fruitIds[fruit], x, y);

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
						final int[] frames = Sprite.fruitFrames(fruitIds[fruit]);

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
					final Sprite crate = Sprite.create(3, resourceIds[31], x, y);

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
					Sprite sprite = Sprite.create(4, resourceIds[29], x, y);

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
		Board.openMenu(3, roomHelpTexts[roomId]);
	}

	/**
	 * Keeps what lies on the ground of the player's room (kind 9) in the room's scripts.
	 */
	private void keepGroundItems() {
		for (Sprite s = spriteHead; s != null; s = s.next) {
			if (s != player && s.kind == 9) {
				keepSprite(s, roomId);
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
		pendingSprites.removeAllElements();
		roomId = room;
		roomColumns = Board.columns;
		roomRows = Board.rows;
		roomVariant = Board.variant;
		mapWidth = roomColumns * tileWidth;
		mapHeight = roomRows * tileHeight;
		resolveCells();
		for (int i = 0; i < changedTiles[room].length; i += 3) {
			setRoomTile(room, changedTiles[room][i], changedTiles[room][i + 1], changedTiles[room][i + 2], false);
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
			x = (roomColumns * 24 >> 1) + 12 << 8;
			y = (roomRows * 24 >> 1) + 12 << 8;
		} else if (entry == 16) {
			x = 12 << 8;
		} else if (entry == 8) {
			x = roomColumns * 24 - 12 << 8;
		} else if (entry == 4) {
			y = 12 << 8;
		} else if (entry == 2) {
			y = roomRows * 24 - 12 << 8;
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
		animatedCells = new int[0];
		for (int layer = 0; layer < 2; layer++) {
			int id = layer == 0 ? 0 : Board.TOP_LAYER;
			for (int row = 0; row < roomRows; row++) {
				for (int column = 0; column < roomColumns; column++) {
					int tile = Board.tileAt(id, column * tileWidth, row * tileHeight);
					int next = Board.cellValue(Board.tileSet(0), tileProps[1], tile);
					if (tile >= 0 && next >= 0) {
						int time = Board.cellValue(Board.tileSet(0), tileProps[2], tile);
						int[] cell = { row, column, time, tile, tickCount + time, 20, tickCount, id };
						int[] grown = new int[animatedCells.length + 8];
						System.arraycopy(animatedCells, 0, grown, 0, animatedCells.length);
						System.arraycopy(cell, 0, grown, animatedCells.length, 8);
						animatedCells = grown;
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
			energy = in.readInt();
			shownEnergy = energy;
			gameTime = in.readInt();
			clockOffset = in.readInt();
			updateTime();
			heldItems = readShorts(in);
			heldCounts = readShorts(in);
			heldTools = readShorts(in);
			lockedTools = readShorts(in);
			counters = readShorts(in);
			catchCounts = readShorts(in);
			nodeHitCounts = readShorts(in);
			recipeList = readShorts(in);
			boolean[][] flags = { creaturesCaught, fruitsFound, plantsFound };
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < flags[i].length; j++) {
					flags[i][j] = in.readBoolean();
				}
			}
			for (int r = 0; r < roomScripts.length; r++) {
				usedSlots[r] = readShorts(in);
				changedTiles[r] = readShorts(in);
				roomScripts[r] = new Tile();
				for (int n = in.readByte(); n > 0; n--) {
					roomScripts[r].addChild(readNode(in));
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
			out.writeByte(roomId);
			out.writeInt(player.x);
			out.writeInt(player.y);
			out.writeByte(player.properties[12]);
			out.writeInt(energy);
			out.writeInt(gameTime);
			out.writeInt(clockOffset);
			short[][] lists = { heldItems, heldCounts, heldTools, lockedTools, counters, catchCounts, nodeHitCounts, recipeList };
			for (int i = 0; i < lists.length; i++) {
				writeShorts(out, lists[i]);
			}
			boolean[][] flags = { creaturesCaught, fruitsFound, plantsFound };
			for (int i = 0; i < flags.length; i++) {
				for (int j = 0; j < flags[i].length; j++) {
					out.writeBoolean(flags[i][j]);
				}
			}
			for (int r = 0; r < roomScripts.length; r++) {
				writeShorts(out, usedSlots[r]);
				writeShorts(out, changedTiles[r]);
				out.writeByte(roomScripts[r].childCount());
				for (int n = 0; n < roomScripts[r].childCount(); n++) {
					writeNode(out, roomScripts[r].children[n]);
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
			for (int i = -1; i < sceneQueue.size(); i++) {
				Tile scene = i < 0 ? activeScene : (Tile) sceneQueue.elementAt(i);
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
