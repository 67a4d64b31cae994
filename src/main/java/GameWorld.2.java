import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {

  public static final int[] DELAYS = { 800, 700, 600 };
  public static final int[] SIZES = { 768, 1024, 1280 };
  public static final int[] BASE_VALUES = { 128, 128, 128 };
  public static final byte[] LEVEL_NUMBERS = { 1, 2, 3 };
  public static byte[] typeIds;
  public static final byte[] SHUFFLED_TYPES = { 30, 27, 26, 31, 29, 28 };
  public static byte[] typeOrder;
  public static final byte[] EXTRA_TYPES = { 32, 33, 34, 35, 36, 37 };
  public static final byte[] GROUPED_TYPES = { 2, 3, 12, 13, 0, 4, 14, 15 };
  public static final byte[] GROUP_TWO_TYPES = { 4, 14, 15 };
  public static final byte[] SINGLE_TYPE = { 55 };
  public static byte[] typeSubset;
  public static final byte[] SPECIAL_TYPES = { 54, 5, 55, 10 };
  public static short[] typeValues;
  // type id and its group, pairwise
  public static final byte[][] TYPE_GROUPS = { { 4, 2 }, { 14, 2 }, { 15, 2 }, { 2, 3 }, { 3, 0 }, { 12, 0 }, { 13, 0 }, { 0, 1 } };
  public static byte[][] typePairs;
  public static final byte[] TYPE_CLASSES = { 1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0 };
  public static final byte[] TYPE_PAIRS = { 16, 16, 17, 16, 18, 16, 19, 17, 20, 17, 21, 17, 22, 17 };
  public static byte[] spawnableTiles;
  public static final byte[] PRESET_TYPES;
  public static final byte[] PRESET_GROUPS;
  public static byte[] layerTypes;
  public static byte[] layerIds;
  public static byte[] layerFlags;
  public static short[] layerValues;
  public static final int TILE_LIMIT;
  public static GameWorld instance;
  public int cameraX;
  public int frameCounter;
  public int currentSubMode;
  public int idleDeadline = -1;
  public boolean locked;
  public int phase;
  public int clipMargin;
  public int health;
  public int energy;
  public int ammo;
  public int coins;
  public int clockBase;
  public Calendar calendar;
  public Date startDate;
  public int frameCounter2;
  public boolean dialogOpen;
  public int offsetY;
  public int scrollY;
  public int scrollX;
  public int scrollSpeed;
  public int fadeLevel;
  public Vector pendingEvents = new Vector();
  public Sprite player;
  public Sprite target;
  public Sprite spriteHead;
  public Sprite lastSprite;
  public Vector actionQueue;
  public Tile activeCommand;
  public Tile[] commandSlots = new Tile[11];
  public int currentIndex = -1;
  public int mapColumns;
  public int mapRows;
  public int mapWidth;
  public int mapHeight;
  public static final short[] TERRAIN_LAYERS;
  public byte[][] levels;
  public short[][] flagGrid;
  public int cellSize = BUFFER_SIZE / 4;
  public Image[] tileImages;
  public static final int TILE_WIDTH;
  public static final int TILE_HEIGHT;
  public static ImageSet font;
  public static ImageSet sTitle;
  public static ImageSet spr;
  public static ImageSet effects;
  public static ImageSet tileSet3;
  public static ImageSet tileSet2b;
  public static ImageSet cursor2;
  public static ImageSet[] haFrames;
  public static ImageSet[] as;
  public static ImageSet boss;
  public static ImageSet cloud;
  public static ImageSet[] ltiFrames;
  public static ImageSet[] bubbles;
  public static ImageSet[] cl;
  public static ImageSet[] trophies;
  public static ImageSet[] mapTiles;
  public static ImageSet[] miFrames;
  public static ImageSet saImage;
  public static ImageSet sheImage;
  public static ImageSet items;
  public static byte[] configBytes;
  public int delayTimer;
  public int displayValue;
  public int budget;
  public String[] messageLines;
  public int iconOffset;
  public int bottomY;
  public int hintFirst;
  public int hintCount;
  public int displayHp;
  public int pageCount;
  public int[] menuItems;
  public int mode;
  public int menuIndex;
  public int firstVisible;
  public int cursor;
  public int visibleRows;
  public int headerHeight;
  public int labelHeight;
  public int rowGap;
  public int choiceCount;
  public String[] hintLines;
  public boolean[] enabled;
  public boolean gameOver;
  public boolean bonusMode;
  public long nextKeyTime = -1L;
  public boolean menuWide;
  public int lastKind = -1;
  public long nextEventTime;
  public Sprite spriteE;
  public short[] enemyTypes;
  public short[] enemyTimes;
  public short[] buildingTypes;
  public short[] bonusTypes;
  public String message;
  public int messageY;
  public long deadline;
  public long messageExpire;
  public Vector eventQueue = new Vector();
  public int keyRepeat;
  public String[] creditLines;
  public int creditIndex;
  public int creditScroll;
  public long nextEventFrame;
  public static int debugLevel;
  public static int cursorFrame;
  public boolean autoScroll2;
  public String[] footerLines;
  public long creditsTimeout;
  public int creditY;
  public int creditsOffset;
  public String[] creditLines2;
  private boolean nightPhase;

  // Redraws the 4x4 grid of cached background cells; -1 for a row or column means all of them.
  public final void renderCells(boolean redraw, int rowStart, int colStart) {
    int cellRowStart = (rowStart * TILE_HEIGHT) / cellSize;
    int cellRowEnd = ((rowStart + 1) * TILE_HEIGHT) / cellSize;
    int cellColStart = (colStart * TILE_WIDTH) / cellSize;
    int cellColEnd = ((colStart + 1) * TILE_WIDTH) / cellSize;
    for (int j = 0; j < 4; j++) {
      for (int i = 0; i < 4; i++) {
        int index = i + 4 * j;
        if ((rowStart == -1 || (j >= cellRowStart && j <= cellRowEnd))
            && (colStart == -1 || (i >= cellColStart && i <= cellColEnd))) {
          if (redraw || tileImages[index] == null) {
            int sx = i * cellSize;
            int sy = j * cellSize;
            if (tileImages[index] == null) {
              tileImages[index] = Image.createImage(cellSize, cellSize);
            }

            Graphics g2 = tileImages[index].getGraphics();
            g2.fillRect(0, 0, g2.getClipWidth(), g2.getClipHeight());
            Board.setOrigin(sx, sy);
            Board.setClip(0, 0, cellSize, cellSize);
            Board.paint(g2, 2);
          }
        }
      }
    }
  }

  public final void spawnRandomItems() {
    int myRand;
    for (int y = 0; y < mapRows; y++) {
      for (int x = 0; x < mapColumns; x++) {
        int row = getValue(y, x);
        if (!(Util.contains(row, spawnableTiles)) || row == 19 || row == 20 ||
            row == 21)
          continue;
        if ((myRand = Util.random(100)) < 1)
          addSprite(Sprite.create(57, x * 24 + Util.random(24) << 8,
                                  y * 24 + Util.random(24) << 8));
        else if (myRand < 5)
          addSprite(Sprite.create(11, x * 24 + Util.random(24) << 8,
                                  y * 24 + Util.random(24) << 8));
      }
    }
  }

  public final void computeLighting() {
    nightPhase = isEvenHour();
    levels = new byte[mapRows][mapColumns];
    flagGrid = new short[mapRows][mapColumns];
    for (int rows = 0; rows < mapRows; rows++) { // row
      for (int cols = 0; cols < mapColumns; cols++) { // column
        int cell0 = Board.cellAt(0, cols * TILE_WIDTH, rows * TILE_HEIGHT);
        short level0 = Board.cellValue(Board.layer(0), TERRAIN_LAYERS[0], cell0);
        int cell1 = Board.cellAt(16777216, cols * TILE_WIDTH, rows * TILE_HEIGHT);
        short level1 = (short) -1;
        if (cell1 >= 0)
          level1 = Board.cellValue(Board.layer(0), TERRAIN_LAYERS[0], cell1);
        int[] tile = resolveTile(rows, cols, cell0, level0, cell1, level1, nightPhase);
        levels[rows][cols] = (byte) tile[0];
        flagGrid[rows][cols] = (short) tile[1];
      }
    }
  }

  // 0: always, 1: daytime (6..17), 2: night (18..5)
  public final boolean isTimeOfDay(int setday) {
    if (setday == 0) {
      return true;
    }
    else if (setday == 1) {
      if (calendar.get(Calendar.HOUR_OF_DAY) >= 6 &&
          calendar.get(Calendar.HOUR_OF_DAY) < 18) {
        return true;
      }
    }
    else if (setday == 2) {
      if (calendar.get(Calendar.HOUR_OF_DAY) >= 18 ||
          calendar.get(Calendar.HOUR_OF_DAY) < 6) {
        return true;
      }
    }
    return false;
  }

  public final boolean isEvenHour() {
    int setday = calendar.get(Calendar.HOUR_OF_DAY);
    if ((setday >= 0 && setday < 3)
        || (setday >= 6 && setday < 9)
        || (setday >= 12 && setday < 15)
        || (setday >= 18 && setday < 21)) {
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
    lastSprite = null;
  }

  private void loadImages() {
    Board.loadPack("/res_0.pak");
    as = new ImageSet("as.png").split(2);
    cl = new ImageSet("cl.png").split(2);
    haFrames = new ImageSet("ha.png").split(10);
    sTitle = new ImageSet("hb.png");
    font = new ImageSet("hu.png");
    boss = new ImageSet("lb.png");
    cloud = new ImageSet("lt.png");
    ltiFrames = new ImageSet("lti.png").split(8);
    mapTiles = new ImageSet("map.png").split(16);
    miFrames = new ImageSet("mi.png").split(5);
    bubbles = new ImageSet("po.png").split(9);
    saImage = new ImageSet("sa.png");
    items = new ImageSet("sh.png");
    spr = new ImageSet("sha.png");
    sheImage = new ImageSet("she.png");
    effects = new ImageSet("ts2.png");
    tileSet2b = new ImageSet("ts2b.png");
    tileSet3 = new ImageSet("ts3.png");
    cursor2 = new ImageSet("ts3b.png");
    trophies = new ImageSet("tt.png").split(2);
  }

  public final void initSprites() {
    enemyTypes = new short[0];
    enemyTimes = new short[0];
    buildingTypes = new short[0];
    bonusTypes = new short[0];
    spriteE = Sprite.fromType(configBytes[20]);
    headerHeight = font.height;
    labelHeight = cloud.height;
    rowGap = 6;
    choiceCount = 9;
  }

  public final void initLayout() {
    offsetY = font.height >> 1;
    bottomY = 234 - bubbles[0].width;
    iconOffset = 6 + 4 * Util.fontHeight(Config.xpAdjust, 2) + 9;
    hintCount = 4;
    keyRepeat = 4 + Util.iconImages[0].width + haFrames[0].width + 2;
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

  public final void setMode(int m) {
    setModeWithSub(m, 0);
  }

  // Remembers the sub mode of the game screen when leaving it.
  public final void setModeWithSub(int m, int m2) {
    if (cameraX == 0)
      frameCounter = currentSubMode;
    cameraX = m;
    currentSubMode = m2;
  }

  public final boolean isMode(int m, int m2) {
    if (cameraX == m && currentSubMode == m2)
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
    if (dialogOpen || System.currentTimeMillis() - startDate.getTime() >= 60000L) {
      if (dialogOpen) dialogOpen = false;
      updateTime();
      Command comm = new Command(20);
      comm.intArgs[0] = 0;
      comm.longArgs[0] = startDate.getTime();
      addMessage(comm);
    }
    if (idleDeadline != -1 && clockBase >= idleDeadline) {
      idleDeadline = -1;
    }
    if (nextEventFrame != -1L && clockBase >= nextEventFrame) {
      nextEventFrame = -1L;
      addMessage(new Command(29));
    }
    updateScroll(false);
    switch (cameraX) {
      case 0:
        if (player.attributes[11] != 0) {
          player.setState(2);
        }
        if (delayTimer == 4999 || delayTimer == 5000 || delayTimer == 9999 || delayTimer == 10000) {
          player.reset();
          player.setState(2);
          Tile flash = Tile.create(218, null, null, 11);
          enqueueSequence(new Tile[] {flash});
        }
        if (messageLines != null) {
          if (displayHp > pageCount) {
            int i_10_ = Math.max(5, displayHp - pageCount >> 1);
            displayHp -= i_10_;
          }
          if (displayHp < pageCount) {
            displayHp = pageCount;
          }

          if (displayHp == pageCount &&
              (Util.isKeyPressed(16) || Util.isKeyPressed(64))) {
            if (hintFirst + hintCount >= messageLines.length)
              addMessage(new Command(10, player, target));
            else
              hintFirst += hintCount;
          }
          Util.clearKeys();
        }

        if (currentSubMode == 1) {
          updateOverlay();
        }

        for (Sprite curr = spriteHead; curr != null; curr = curr.next) {
          boolean doMove = true;
          if (curr.type == 11 &&
              (messageLines != null || clipMargin > 0 ||
               phase != 0))
            doMove = false;
          if (doMove) {
            if (curr.active) {
              curr.update();
            }
          }
        }
        updateCollisions();
        updateTriggers();
        updateView();
        if (canBlink() && coins >= debugLevel) {
          debugLevel = coins + 1 + Util.random(2);
          cursorFrame = (cursorFrame + 1) % 2;
        }
        if (deadline < clockBase) {
          if (activeCommand == null && messageLines == null &&
              eventQueue.size() > 0) {
            short[] arr = (short[]) eventQueue.elementAt(0);
            eventQueue.removeElementAt(0);
            showUnitInfo(arr[0], arr[1], arr[2]);
          }
        }
        else if (message != null && clockBase > messageExpire && messageY > -240) {
          messageY -= 10;
        }
        if (clockBase < nextEventTime) {
          spriteE.update();
        }
        sortCells();
        coins++;
        clockBase += 50;
        if (creditLines2 != null) {
          if (creditY > creditsOffset) {
            if (coins % 1 == 0) {
              creditY -= 3;
            }
          }
          else {
            creditLines2 = null;
            addMessage(new Command(42));
          }
        }
        if (autoScroll2) {
          scrollY = (scrollY - 1) % TILE_WIDTH;
          Board.setLayerOffsetX(0, (short) scrollY);
          if (scrollSpeed == fadeLevel) {
            fadeLevel = fadeLevel <= 0 ? 512 : -512;
          }
          else if (scrollSpeed < fadeLevel) {
            scrollSpeed += 64;
          }
          else if (scrollSpeed > fadeLevel) {
            scrollSpeed -= 64;
          }
          scrollX = scrollSpeed >> 8;
          Board.setLayerOffsetY(0, (short) scrollX);
        }
        if (creditsTimeout != -1L && clockBase > creditsTimeout) {
          footerLines = null;
        }
        if (messageLines != null) {
          footerLines = null;
        }
        else if (footerLines == null && currentIndex < 16) {
          // show where the player leaves the map when walking towards an edge
          boolean hasPathConnection = false;
          if (player.posX + player.extentX < 36 && player.attributes[12] == 8) {
            hasPathConnection = true;
          }
          else if (player.posX - player.extentX > mapWidth - 36 &&
                   player.attributes[12] == 16) {
            hasPathConnection = true;
          }
          else if (player.posY < 36 - player.extentY &&
                   player.attributes[12] == 2) {
            hasPathConnection = true;
          }
          else if (player.posY > mapHeight - 36 + (player.height + player.extentY) &&
                   player.attributes[12] == 4) {
            hasPathConnection = true;
          }
          if (hasPathConnection) {
            hasPathConnection = canMoveDir(player.attributes[12]);
          }
          int index;
          if (hasPathConnection &&
              ((index = moveIndex(currentIndex, player.attributes[12])) >= 0)) {
            footerLines = Util.wrapText("\n" + getDescription(index), 230,
                                        Config.isMini ? null : Config.xpAdjust);
            footerLines[0] = Board.getText(221);
            creditsTimeout = clockBase + 10000;
          }
        }
        if (messageLines == null && clipMargin == 0 && phase == 0) {
          if (Util.isKeyHeld(64)) {
            Util.clearKeys();
            Board.openScreen(8, true);
            Util.keyMode = 6;
          }
          else if (messageLines == null && Util.isKeyHeld(128)) {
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

    if (phase == 1 || phase == 2) {
      ammo += 2;
      if (ammo > 16) {
        if (phase == 1) {
          phase = 0;
        }
        else {
          phase = 4;
        }
        addMessage(new Command(18));
      }
    }
    else if (phase == 3) {
      if (clipMargin < health) {
        int allowed = (energy == -1) ? 100 : energy;
        clipMargin += Math.min(allowed,
                               Math.max(1, (health - clipMargin >> 1)));
      }
      else if (clipMargin > health) {
        int allowed = (energy == -1) ? 100 : energy;
        clipMargin -= Math.min(allowed,
                               Math.max(1, (clipMargin - health >> 1)));
      }
      if (clipMargin == health) {
        phase = 0;
        addMessage(new Command(18));
      }
    }
    if (creditLines != null) {
      if (creditIndex < creditScroll) {
        creditIndex = Math.min(creditScroll, creditIndex + 4);
      }
      else if (creditIndex > creditScroll) {
        creditIndex = Math.max(creditScroll, creditIndex - 4);
      }
      if (creditIndex == 0 && creditScroll == 0) {
        creditLines = null;
      }
    }
  }

  // True when every cell from the player's position to the map edge in the given direction has flag 1.
  public final boolean canMoveDir(int dir) {
    int startColIndex = player.getRow();
    int startRowIndex = player.getColumn();
    for (int colIndex = startColIndex, rowIndex = startRowIndex; colIndex >= 0 && colIndex <= mapRows - 1 &&
         rowIndex >= 0 && rowIndex <= mapColumns - 1; ) {
      if (!hasFlag(colIndex, rowIndex, 1)) {
        return false;
      }
      if (dir == 2) {
        colIndex--;
      }
      else if (dir == 4) {
        colIndex++;
      }
      else if (dir == 8) {
        rowIndex--;
      }
      else if (dir == 16) {
        rowIndex++;
      }
    }

    return true;
  }

  public final void updateMenu() {
    if (Util.isKeyPressed(128)) {
      Util.clearKeys();
      if (menuWide) {
        menuWide = false;
        lastKind = -1;
        setResourceCount(57, budget);
        addMessage(new Command(37));
      }
      setModeWithSub(0, frameCounter);
    }
    else if (Util.isKeyPressed(4)) {
      if (!bonusMode) {
        menuIndex--;
        if (menuIndex < 0) {
          menuIndex = menuItems.length - 1;
        }
        openMenu(menuItems[menuIndex], false);
        cursor = 0;
        firstVisible = 0;
      }
    }
    else if (Util.isKeyPressed(8)) {
      if (!bonusMode) {
        menuIndex++;
        if (menuIndex > menuItems.length - 1) {
          menuIndex = 0;
        }
        openMenu(menuItems[menuIndex], false);
        cursor = 0;
        firstVisible = 0;
      }
    }
    /* move cursor up */
    else if (Util.isKeyHeld(1) && this.nextKeyTime == -1L) {
      this.nextKeyTime = System.currentTimeMillis() + 100L;
      if (mode != 2) {
        if (gameOver) {
          moveCursorUp(false);
          if (cursor < 0) {
            /* wrap around to the last entry */
            cursor = hintLines.length - 1;
            /* locate first active */
            moveCursorUp(true);
            firstVisible = Math.max(0, cursor - visibleRows + 1);
            int belt_i;
            while ((belt_i = firstVisible + visibleRows) <
                   enabled.length && !enabled[belt_i]) {
              firstVisible++;
            }
          }
          else {
            firstVisible = Math.min(firstVisible, cursor);
          }
        }
        /* scroll the list up */
        else if (hintLines.length > visibleRows) {
          firstVisible--;
          if (firstVisible < 0) {
            firstVisible = hintLines.length - visibleRows;
          }
        }
      }
    }
    /* move cursor down */
    else if (Util.isKeyHeld(2) && this.nextKeyTime == -1L) {
      this.nextKeyTime = System.currentTimeMillis() + 100L;
      if (mode != 2) {
        if (gameOver) {
          moveCursorDown(false);
          if (cursor > hintLines.length - 1) {
            /* wrap around to the first entry */
            cursor = 0;
            firstVisible = 0;
          }
          else {
            firstVisible = Math.max(firstVisible, cursor - visibleRows + 1);
            /* skip inactive entries */
            int belt_i;
            while ((belt_i = firstVisible + visibleRows) <
                   enabled.length && !enabled[belt_i]) {
              firstVisible++;
            }
          }
        }
        /* scroll the list down */
        else if (hintLines.length > visibleRows) {
          firstVisible++;
          if (firstVisible > hintLines.length - visibleRows) {
            firstVisible = 0;
          }
        }
      }
    }

    else if (Util.isKeyPressed(16) || Util.isKeyPressed(64)) {

      processTurn();
    }
    if (nextKeyTime != -1L) {
      if (System.currentTimeMillis() > nextKeyTime) {
        nextKeyTime = -1L;
      }
    }
  }

  public final void moveCursorUp(boolean bonus) {
    if (enabled == null || enabled.length == 0) return;

    for (int i = cursor; i > -2; i--) {
      if (!bonus) cursor--;
      if (cursor < 0 ||
          (cursor >= 0 && cursor < enabled.length && enabled[cursor])) break;
      if (bonus) cursor--;
    }

    if (cursor < firstVisible)
      firstVisible = cursor;
  }

  public final void moveCursorDown(boolean bonus) {
    if (enabled == null || enabled.length == 0)
      return;
    for (int i = cursor; i < hintLines.length; i++) {
      if ((!bonus)) cursor++;
      if (cursor >= hintLines.length) break;
      if (enabled[cursor]) break;
      if ((bonus)) cursor++;
    }
  }

  public final void updateTime() {
    startDate.setTime(System.currentTimeMillis() + frameCounter2);
    calendar.setTime(startDate);
    calendar.get(Calendar.HOUR);
  }
}
