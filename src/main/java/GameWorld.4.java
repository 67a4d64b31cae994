import java.util.Calendar;
import java.util.Enumeration;
import java.util.Vector;

public final class GameWorld {

    public static final int[] bandSizes = { 768, 1024, 1280 };
    public static final int[] bandCounts = { 128, 128, 128 };

    public static final byte[] pageIds = { 70, 71 };
    public static final byte[] sfxIds = { 6, 11 };
    public static final byte[] itemCodes = { (byte)72, (byte)73, (byte)74, (byte)75, (byte)76, (byte)77 };
    public static final byte[] tileCodes = { (byte)30, (byte)27, (byte)26, (byte)31, (byte)29, (byte)28 };
    public static byte[] badgeIds;
    public static final byte[] frameCodes = { (byte)32, (byte)33, (byte)34, (byte)35, (byte)36, (byte)37 };
    public static final byte[] equipmentIds = { 2, 3, 12, 13, 0, 4, 14, 15 };
    public static final byte[] altGroupIds = { 4, 14, 15, 3, 12, 13 };
    public static final byte[] fireCodes = { 4, 14, 15 };
    public static final byte[] frameSetB = { 3, 12, 13 };
    public static byte[] dataBlockE;
    public static byte[] dataBlockF;
    public static final byte[] fixedIds = { 55 };
    public static byte[] dataBlockG;
    public static final byte[] countKeys = { 54, 5, 55, 10 };
    public static byte[] dataBlockH;
    public static final byte[][] pairCodes = { { 4, 2 }, { 14, 2 }, { 15, 2 }, { 2, 3 }, { 3, 0 }, { 12, 0 }, { 13, 0 }, { 0, 1 } };
    public static byte[] dataBlockI;
    public static final byte[] keyMap = { 1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0 };
    public static byte[][] animTables;
    public static byte[] dataBlob;
    public static byte[][] byteMatrixD;
    public static short[] shortTable;
    public static short[] scores;
    public static short[] shortTableC;
    public static final int bufferLength;

    public int gameState;
    public int previousState;
    public boolean paused;
    public boolean running;
    public boolean autoScroll;
    public int frameCounter;
    public int clockBase;
    public Calendar calendar;
    public int viewWidth;
    public int viewHeight;
    public int pickupCount;
    public int hitCount;
    public int cameraX;
    public int scrollYPx;
    public int scrollVelX;
    public int scrollVelY;
    public int offsetX;
    public int offsetY;
    public int cameraLimit = 5120;
    public boolean hasPendingMessage;
    public boolean fitsWidth;
    public boolean fitsHeight;

    public Vector pendingEvents = new Vector<>();
    public Sprite player;
    public Sprite spriteHead;
    public Sprite lastSprite;
    public Vector eventList = new Vector<>();
    public Vector spawnedEntities = new Vector<>();
    public Sprite currentNode;
    public Tile activeCommand;
    public Tile[] commandSlots = new Tile[11];
    public Sprite[] actors = new Sprite[12];

    public int currentIndex = -1;
    public int mapColumns;
    public int mapRows;
    public int mapWidth;
    public int mapHeight;
    public static final short[] directionOffsets2;
    public static final int tileWidth;
    public static final int tileHeight;
    public static ImageSet[] handImages;
    public static byte[] configBytes;

    public int mode;
    public int cursor;
    public String[] hintLines;
    public boolean gameOver;
    public long nextEventTime;
    public Sprite bossRoom;
    public int animStepA;
    public int animStepB;
    public short[] enemyTypes;
    public short[] enemyTimes;
    public short[] buildingTypes;
    public short[] bonusTypes;
    public String message;
    public int messageY;
    public String[] detailLines;
    public ImageSet dialogSheet;
    public long deadline;
    public long messageExpire;
    public Vector eventQueue = new Vector<>();
    public boolean[] flagsLow = new boolean[6];
    public boolean[] badgesDone = new boolean[10];
    public short[] counterValues = new short[40];
    public int keyRepeat;
    public int difficulty = -1;
    public int lastSource = -1;
    // 8 ints per cell
    public int[] cellData;

    public final void spawnUnits(int type, int count) {
        Sprite unit;
        for (int n = 0; n < count; n++) {
            int row;
            int col;
            boolean blocked;
            // retry until the cell is flagged and at least one neighbour is flagged too
            do {
                blocked = false;
                row = 5 + Util.random(this.mapRows - 10);
                col = 5 + Util.random(this.mapColumns - 10);
                if (!hasFlag(row - 1, col, 1) && !hasFlag(row + 1, col, 1)
                        && !hasFlag(row, col - 1, 1) && !hasFlag(row, col + 1, 1)) {
                    blocked = true;
                }
            } while (blocked || !hasFlag(row, col, 1));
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
            int roll = Util.random(100);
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

    public final void updateMonsters() {
        int top = hitCount / tileHeight;
        int left = pickupCount / tileWidth;
        int bottom = (hitCount + viewHeight) / tileHeight;
        int right = (pickupCount + viewWidth) / tileWidth;
        int i = 0;
        while (i < cellData.length) {
            int row = cellData[i];
            int col = cellData[i + 1];
            int glyph = cellData[i + 3];
            if (row >= top && row <= bottom && col >= left && col <= right && frameCounter > cellData[i + 6]) {
                cellData[i + 6] = frameCounter + cellData[i + 5];
                if (glyph == 61 || glyph == 62) {
                    Sprite spawned;
                    spawned = Sprite.create(17, configBytes[3], col * 24 + 12 + Util.randomBelow(6) << 8, row * 24 + 12 - 15 << 8);
                    spawned.setFrame(0);
                    spawned.alpha = 128;
                    addSprite(spawned);
                } else if (glyph == 57 || glyph == 58) {
                    addSprite(Sprite.createAt(col * 24 + 12 + Util.randomBelow(10) << 8, row * 24 + 12 + Util.randomBelow(5) << 8));
                }
            }
            if (frameCounter >= cellData[i + 4]) {
                int kind = cellData[i + 7];
                resolveTile(this.currentIndex, row, col, kind, glyph, false, false);
                glyph = Board.transition(Board.lookup(0), directionOffsets2[1], cellData[i + 3]);
                cellData[i + 4] = frameCounter + cellData[i + 2];
                cellData[i + 3] = glyph;
            }
            i += 8;
        }
    }

    // Advances cameraX/scrollYPx/scrollVelX/scrollVelY toward the target
    // stored in currentNode, clamped to map bounds. Centers on currentNode
    // with no damping when instant is true.
    public final void updateScroll(boolean instant) {
        int centeredDx = 0;
        int centeredDy = 0;
        boolean retrigger = false;
        if (currentNode != null) {
            int centerX = pickupCount + (viewWidth >> 1) + offsetX;
            int centerY = hitCount + (viewHeight >> 1) + offsetY;
            centeredDx = currentNode.posX - centerX << 8;
            centeredDy = currentNode.posY - centerY << 8;
            if (instant) {
                scrollVelX = centeredDx;
                scrollVelY = centeredDy;
            } else {
                scrollVelX = Util.clamp(centeredDx >> 2, cameraLimit);
                scrollVelY = Util.clamp(centeredDy >> 2, cameraLimit);
            }
            if (Math.abs(centeredDx) <= 256) {
                scrollVelX = centeredDx;
            } else if (scrollVelX > 0 && scrollVelX < 256) {
                scrollVelX = 256;
            } else if (scrollVelX < 0 && scrollVelX > -256) {
                scrollVelX = -256;
            }
            if (Math.abs(centeredDy) <= 256) {
                scrollVelY = centeredDy;
            } else if (scrollVelY > 0 && scrollVelY < 256) {
                scrollVelY = 256;
            } else if (scrollVelY < 0 && scrollVelY > -256) {
                scrollVelY = -256;
            }
        }
        if (scrollVelX != 0) {
            cameraX += scrollVelX;
            if (cameraX < 0) {
                cameraX = 0;
                scrollVelX = 0;
            } else if (cameraX + (viewWidth << 8) > mapWidth << 8) {
                cameraX = (mapWidth << 8) - (viewWidth << 8);
                scrollVelX = 0;
            }
        }
        if (scrollVelY != 0) {
            scrollYPx += scrollVelY;
            if (scrollYPx < 0) {
                scrollYPx = 0;
                scrollVelY = 0;
            } else if (scrollYPx + (viewHeight << 8) > mapHeight << 8) {
                scrollYPx = (mapHeight << 8) - (viewHeight << 8);
                scrollVelY = 0;
            }
        }
        if (!fitsWidth) {
            pickupCount = cameraX >> 8;
        }
        if (!fitsHeight) {
            hitCount = scrollYPx >> 8;
        }
        if (autoScroll && hasPendingMessage) {
            if (centeredDx == 0 && centeredDy == 0) {
                retrigger = true;
            } else {
                retrigger = pickupCount == 0 || pickupCount == mapWidth - viewWidth
                        || hitCount == 0 || hitCount == mapHeight - viewHeight;
            }
        }
        if (retrigger) {
            hasPendingMessage = false;
            handleEvent(new Command(13, currentNode));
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
                lastSprite = s;
            } else {
                lastSprite.next = s;
                s.prev = lastSprite;
                lastSprite = s;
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
                if (s == lastSprite) {
                    lastSprite = s.prev;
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
            return getItemName(Util.byteAt(dataBlockI, index));
        }
        return Board.text(109 + index);
    }

    public final String getDescription(int index) {
        return Board.text(223 + index);
    }

    public final String getLabel(int index) {
        return Board.text(97 + index);
    }

    public final String getItemName(int index) {
        return Board.text(169 + index);
    }

    public final String getHelpText(int index) {
        return Board.text(240 + index);
    }

    public final String getTipText(int index) {
        return Board.text(249 + index);
    }

    public final int[] findRecipe(int a, int b, int c) {
        for (int i = 0; i < animTables.length; i++) {
            if (animTables[i][0] == a && animTables[i][1] == b && animTables[i][2] == c) {
                return new int[] {
                    (int)animTables[i][3],
                    (int)animTables[i][4],
                    (int)animTables[i][5],
                    (int)animTables[i][6]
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
                    (int)animTables[i][3],
                    (int)animTables[i][4],
                    (int)animTables[i][5],
                    (int)animTables[i][6]
                };
            }
        }
        return null;
    }

    public final void showUnitInfo(int id, int count, int mode) {
        if (mode == 1 || Sprite.isInstant(id)) {
            dialogSheet = null;
            if (Util.contains(id, dataBlockF)) {
                dialogSheet = handImages[7];
            } else if (Util.contains(id, dataBlockE)) {
                dialogSheet = handImages[9];
            } else if (Util.contains(id, frameCodes)) {
                dialogSheet = handImages[8];
            } else {
                for (int i = 0; i < pairCodes.length; i++) {
                    if (id == pairCodes[i][0]) {
                        dialogSheet = handImages[pairCodes[i][1]];
                        break;
                    }
                }
            }
            String line;
            if (mode == 2) {
                line = Board.format(212, new String[] { getUnitName(id) });
            } else if (mode == 1) {
                if (Util.contains(id, dataBlockF)) {
                    line = Board.format(213, new String[] { getUnitName(id) });
                } else if (count > 1) {
                    line = Board.format(214, new String[] { count + " x " + getUnitName(id) });
                } else {
                    line = Board.format(214, new String[] { getUnitName(id) });
                }
            } else {
                line = Board.format(211, new String[] { getUnitName(id) });
            }
            this.detailLines = Util.wrapText(line, 235, Config.lineWidth);
            this.message = null;
            this.deadline = this.clockBase + 1200;
        } else {
            this.dialogSheet = null;
            this.detailLines = null;
            StringBuffer buf = new StringBuffer();
            buf.append("+ ");
            buf.append(count > 1 ? count + " x " : "");
            buf.append(getUnitName(id));
            this.message = buf.toString();
            this.messageY = this.keyRepeat;
            this.messageExpire = this.clockBase + 1000;
            this.deadline = this.clockBase + 1500;
        }
    }

    public final void addResource(int id, int amount, boolean fromQueue, int arg) {
        addResourceTracked(id, amount, fromQueue, arg, true);
    }

    public final void addResourceTracked(int id, int amount, boolean fromQueue, int arg, boolean affectDeath) {
        if (amount == 0) {
            return;
        }
        if (Util.contains(id, tileCodes)) {
            flagsLow[id - 26] = true;
        } else if (Util.contains(id, badgeIds)) {
            badgesDone[id - 16] = true;
        }
        if (!Util.contains(id, itemCodes) && fromQueue) {
            boolean added = true;
            for (int i = 0; i < eventQueue.size(); i++) {
                short[] entry = (short[])eventQueue.elementAt(i);
                if (entry[0] == id) {
                    entry[1] += amount;
                    added = false;
                    break;
                }
            }
            if (added) {
                eventQueue.addElement(new short[] { (short)id, (short)amount, (short)arg });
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
                enemyTypes = Util.append(enemyTypes, new short[] { (short)id });
                enemyTimes = Util.append(enemyTimes, new short[] { (short)amount });
            }
            if (affectDeath && gameState == 1) {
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
            buildingTypes = Util.append(buildingTypes, new short[] { (short)id });
            updateDirections();
        }
        int newTotal = getResourceCount(id);
        int oldTotal = newTotal - amount;
        for (int i = 0; i < 11; i++) {
            int animType = actors[i].parts[0].kind;
            Command cmd = actors[i].currentCommand();
            int frame = actors[i].parts[0].kind;
            if (animType != 2 || cmd == null || cmd.args[0] != 2) {
                continue;
            }
            int slot = actors[i].findSlot(id);
            if (slot != -1 && oldTotal < slot) {
                animStepB = slot;
                bossRoom.setFrame(frame);
                nextEventTime = clockBase + 2000;
                if (Util.contains(id, itemCodes)) {
                    animStepA = -1;
                    return;
                }
                animStepA = getResourceCount(id);
                if (animStepA > animStepB) {
                    animStepA = -1;
                    animStepB = -1;
                    nextEventTime = -1L;
                }
                return;
            }
        }
    }

    public final void updateDirections() {
        if (hasItem(4)) {
            lastSource = 0;
        } else if (hasItem(14)) {
            lastSource = 1;
        } else if (hasItem(15)) {
            lastSource = 2;
        } else {
            lastSource = -1;
        }
        if (hasItem(3)) {
            difficulty = 0;
        } else if (hasItem(12)) {
            difficulty = 1;
        } else if (hasItem(13)) {
            difficulty = 2;
        } else {
            difficulty = -1;
        }
    }

    public final void recordUse(int id) {
        counterValues[id]++;
        for (int i = 0; i < 11; i++) {
            int animType = actors[i].parts[0].kind;
            Command cmd = actors[i].currentCommand();
            int frame = actors[i].parts[0].kind;
            if (animType != 2 || cmd == null || cmd.args[0] != 3) {
                continue;
            }
            int slot = actors[i].findSlot(id);
            if (slot != -1) {
                animStepB = slot;
                bossRoom.setFrame(frame);
                nextEventTime = clockBase + 2000;
                animStepA = counterValues[id];
                return;
            }
        }
    }

    public final int consumeResource(int id, int amount) {
        return takeResource(id, amount, true);
    }

    public final int takeResource(int id, int amount, boolean affectState) {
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
            for (int i = 0; i < 11; i++) {
                actors[i].currentCommand();
            }
        } else {
            for (int i = 0; i < buildingTypes.length; i++) {
                if (buildingTypes[i] == id) {
                    buildingTypes = Util.removeRange(buildingTypes, i, i);
                }
            }
            updateDirections();
        }
        if (affectState && gameState == 1) {
            refreshState();
        }
        return remaining;
    }

    public final void refreshState() {
        buildItemList();
        moveCursorDown(true);
        if (cursor >= hintLines.length) {
            moveCursorUp(false);
        }
        if (gameState == 1 && (mode == 0 || mode == 7 || mode == 6)
                && (mode == 0 || mode == 7) && enemyTypes.length == 0) {
            gameOver = false;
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

    public final void setResourceCount(int id, int target) {
        int current;
        if ((current = getResourceCount(id)) == target) {
            return;
        }
        if (current < target) {
            addResourceTracked(id, target - current, false, 0, false);
        } else {
            consumeResource(id, current - target);
        }
    }

    public final boolean hasPrimaryType() {
        return this.lastSource >= 0;
    }

    public final boolean hasSecondaryType() {
        return this.difficulty >= 0;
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
            dispatchMessage(cmd);
        }
    }

}
