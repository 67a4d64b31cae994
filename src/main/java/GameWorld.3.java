import java.util.Date;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    public static byte[][] matrixData;
    public static final byte[] hitLimits = new byte[]{6, 8, 10};
    public static final int[] timeLimits = new int[]{800, 700, 600};
    public static final int[] scoreThresholds = new int[]{25600, 38400, 51200};
    public static final int[] bandSizes = new int[]{768, 1024, 1280};
    public static final int[] cellHeights = new int[]{900, 800, 800};
    public static final int[] attackChance = new int[]{50, 55, 60};
    public static final int[] defaultLimits = new int[]{800, 1000, 1000};
    public static final int[] delayTimes = new int[]{500, 800, 1000};
    public static final int[] bandCounts = new int[]{128, 128, 128};
    public static final byte[] specialIds = new byte[]{6, 11};
    public static byte[] blockedTiles;
    public static final byte[] altGroupIds = new byte[]{4, 14, 15, 3, 12, 13};
    public static final byte[] fireCodes = new byte[]{4, 14, 15};
    public static final byte[] frameSetB = new byte[]{3, 12, 13};
    public static byte[] dataBlockE;
    public static byte[] dataBlockF;
    public static short[] costs;
    public static byte[] dataBlockI;
    public static byte[][] byteMatrixB;
    public static byte[][] animTables;
    public static byte[] dataBlockC;
    public static byte[][] byteMatrixF;
    public static byte[][] byteMatrixG;
    public static final int[] itemCodes2;
    public static final int bufferLength;
    public static final int blockLength;
    public int idleDeadline = -1;
    public boolean paused;
    public boolean inputLocked;
    public boolean autoScroll;
    public int coins;
    public int clockBase;
    public Date startDate;
    public boolean hasPendingMessage;
    public Sprite player;
    public Sprite target;
    public Sprite spriteHead;
    public Sprite currentNode;
    public Tile[] dialogues = new Tile[23];
    public short[][] groupMembers = new short[23][0];
    public int currentIndex = -1;
    public int mapColumns;
    public int mapRows;
    public int levelVariant;
    public Image[] tileImages;
    public static byte[] configBytes;
    public boolean[] objectivesDone = new boolean[40];
    public int lastSlot = -1;
    public int lastZone = -1;
    // Timeout of each state in ms; a negative value means the state has none
    public static final short[] stateDurations;
    public Sprite current;
    public Sprite chaser;
    public Sprite previousRoomRef;
    public int enemyIndex;
    public int enemyType;
    public int burstEnd;
    public int lastBurstTick;
    public int gold;
    public int lastHitTick;
    public int defense;
    public int attack;
    public int retryTick;
    public int ammoMax;
    public int fuelMax;
    public int lootY;
    public long lastEventMillis;
    public int eventCount;
    public int difficulty = -1;
    public int[] hitTableA;
    public int[] hitTableB;

    public final int countArmedSprites() {
        int count = 0;
        for (Sprite sprite = this.spriteHead; sprite != null; sprite = sprite.next) {
            if (sprite.type == 3 && sprite.flags[0]) {
                count++;
            }
        }
        return count;
    }

    public final void init() {
        exitState();
        setModeWithSub(0, 2);
        inputLocked = true;
        player.setAnimation(configBytes[9]);
        player.stop();
        Util.clearKeys();
        Tile tile = Tile.dialog(219, null, null, 11);
        Tile tile2 = Tile.fade(0);
        Tile tile3 = Tile.delay(15, 2);
        Tile tile4 = Tile.camera(11, 64512, 70656, false, 4, true, false);
        Tile tile5 = Tile.lock(11, true);
        Tile tile6 = Tile.fade(1);
        Tile tile7 = Tile.dialog(220, null, null, 11);
        Tile tile8 = new Tile();
        Command cmd = new Command(38);
        cmd.args[0] = 0;
        cmd.args[1] = 0;
        tile8.command = cmd;
        Tile tile9 = Tile.sound(11, 0);
        Tile tile10 = Tile.end(2);
        enqueueSequence(new Tile[]{tile, tile2, tile3, tile4, tile5, tile6, tile7, tile8, tile9, tile10});
    }

    public final void enterState(int state) {
        if (state == 2 && !Util.isKeyHeld(16)) {
            return;
        }
        Util.releaseKey(16);
        switch (state) {
            case 0:
                {
                    Util.clearKeys();
                    gold = 0;
                    lastEventMillis = -1L;
                    ammoMax = -1;
                    attack = Util.normalizeAngle(Sprite.angleOf(player.params[12]) + Util.randomSpread(31));
                    enemyIndex = -1;
                    enemyType = -1;
                    chaser = createSpriteAt(13, player.x, player.y);
                    chaser.z = 6400;
                    chaser.velocityX = Util.fixedMul((long) Util.cos(attack), (long) 768);
                    chaser.velocityY = Util.fixedMul((long) (-Util.sin(attack)), (long) 768);
                    chaser.velocityZ = 768;
                    chaser.gravity = -128;
                    chaser.setAnimation(configBytes[15]);
                    chaser.setState(2);
                    chaser.setSize(128);
                    chaser.drawLayer = 2;
                    addSprite(chaser);
                    queuePending(chaser);
                    defense = 0;
                    break;
                }
            case 1:
                {
                    current = target;
                    int row = current.params[1];
                    int col;
                    if ((col = current.params[2]) >= 0 && col < mapColumns && row >= 0 && row < mapRows) {
                        int code = getValue(row, col);
                        for (int k = 0; k < itemCodes2.length - 1; k++) {
                            if (code == itemCodes2[k]) {
                                spawn(row, col, itemCodes2[k + 1], false);
                            }
                        }
                        if (tileImages != null) {
                            renderCells(true, row, col);
                        }
                        int x = (col * 24 + 12) << 8;
                        int y = (row * 24 + 12) << 8;
                        for (int j = 0; j < 3; j++) {
                            addSprite(Sprite.createParticle(10, configBytes[6], x, y, Util.randomSpread(256), Util.randomSpread(256), 768, 8));
                        }
                        if (Util.random(100) < 40) {
                            addResource(54, 1, true, 0);
                        }
                    }
                    break;
                }
            case 2:
                if (target != null) {
                    current = target;
                    Util.keyLatch |= 16;
                    paused = true;
                }
                break;
            case 3:
                {
                    current = target;
                    if (player.x <= current.x) {
                        current.params[1] = 256;
                    } else {
                        current.params[1] = -256;
                    }
                    current.linked[0].mode = 6;
                    int fragments = Util.random(3);
                    int shots = 1 + Util.random(1);
                    for (int j = 0; j < fragments; j++) {
                        int distance = 2560 + Util.random(5120);
                        int angle = Util.random(360);
                        int dx = current.x + Util.fixedMul((long) distance, (long) Util.cos(angle));
                        int dy = current.y + Util.fixedMul((long) distance, (long) (-Util.sin(angle)));
                        Sprite sprite = Sprite.createEffect(22, configBytes[22], dx, dy);
                        sprite.z = 7168;
                        sprite.velocityZ = -(128 + Util.random(256));
                        sprite.setSize(128);
                        addSprite(sprite);
                    }
                    if (hasItem(2)) {
                        int heading = Util.angleBetween(player.x, player.y, current.x, current.y);
                        for (int j = 0; j < shots; j++) {
                            int speed = 256 + Util.random(768);
                            int dir = Util.normalizeAngle(heading + 210 + Util.randomSpread(15));
                            int dx = Util.fixedMul((long) speed, (long) Util.cos(dir));
                            int dy = Util.fixedMul((long) speed, (long) (-Util.sin(dir)));
                            Sprite sprite = Sprite.createParticle(10, configBytes[47], current.x, current.y, dx, dy, 512, 64);
                            sprite.z = 2560;
                            addSprite(sprite);
                        }
                    }
                    if (current.params[4] != -1 && Util.random(101) < 15) {
                        int speed = 256 + Util.random(256);
                        int dir = Util.random(360);
                        int dx = Util.fixedMul((long) speed, (long) Util.cos(dir));
                        int dy = Util.fixedMul((long) speed, (long) (-Util.sin(dir)));
                        Sprite sprite = Sprite.createDrop(current.params[4], current.x, current.y);
                        sprite.launch(dx, dy, 0, 8);
                        sprite.z = 7168;
                        sprite.drawLayer = 2;
                        addSprite(sprite);
                    }
                    Config.vibrate(100);
                    paused = true;
                    break;
                }
            case 4:
                {
                    current = target;
                    spawn(current.params[1], current.params[2], 9, true);
                    if (tileImages != null) {
                        renderCells(true, current.params[1], current.params[2]);
                    }
                    Tile head = new Tile();
                    head.kind = 26;
                    Tile[] ghostDialog = Tile.timer(startDate.getTime() + 600000L);
                    Tile approach = Tile.marker(0, current.params[2], current.params[1]);
                    dialogues[currentIndex].append(buildSequence(new Tile[]{head, ghostDialog[0], ghostDialog[1], approach}, false));
                    ghostDialog[1].jumpTarget = head.id;
                    break;
                }
            case 6:
                if (target.type == 11) {
                    byte[] loot = byteMatrixB[target.params[29]];
                    int pos = dataBlockC[target.params[28]] << 1;
                    addResource(loot[pos], loot[pos + 1], true, 0);
                    target.fadeEnd = clockBase + 800;
                    break;
                }
                if (target.type == 21 && Util.contains(target.params[0], blockedTiles)) {
                    clearFlag(target.tileX(), target.tileY(), 256);
                }
                current = target;
                current.defeated = true;
                addMessage(new Command(4, player, current));
                current.remove();
                break;
            default:
                break;
        }
        if (stateDurations[state] >= 0) {
            paused = true;
            lastZone = clockBase + stateDurations[state];
        } else if (state == 5) {
            paused = true;
            lastZone = clockBase + (costs[hitTableA[0]] * 200);
        } else {
            lastZone = -1;
        }
        player.stop();
        player.refresh();
        byte layer = -1;
        switch (player.params[12]) {
            case 2:
                layer = matrixData[state][1];
                break;
            case 4:
                layer = matrixData[state][2];
                break;
            case 8:
                layer = matrixData[state][3];
                break;
            case 16:
                layer = matrixData[state][4];
                break;
            default:
                break;
        }
        if (state == 3 && (player.params[12] == 8 || player.params[12] == 16)) {
            player.children[0].animationId = configBytes[11];
        } else {
            player.children[0].animationId = configBytes[10];
        }
        if (matrixData[state][0] == 0) {
            player.setState(layer);
        } else {
            player.children[0].setState(layer);
        }
        eventCount = clockBase;
        lastSlot = state;
        setModeWithSub(0, 1);
    }

    public final void updateState() {
        switch (lastSlot) {
            case 0:
                if (!Util.wasPressed(1) && !Util.wasPressed(2) && !Util.wasPressed(4) && !Util.wasPressed(8) || ammoMax != -1) {
                    // defense holds the phase of the chase sequence (1..4)
                    if (defense == 1 || defense == 2 || defense == 3) {
                        if (Util.wasPressed(16) && defense != 1 && defense != 2) {
                            int band = bandSizes[difficulty];
                            int heading = Util.angleBetween(previousRoomRef.x, previousRoomRef.y, player.x, player.y);
                            previousRoomRef.params[0] = previousRoomRef.x + Util.fixedMul((long) Util.cos(heading), (long) band);
                            previousRoomRef.params[1] = previousRoomRef.y + Util.fixedMul((long) (-Util.sin(heading)), (long) band);
                            if (burstEnd != -1) {
                                lastHitTick = clockBase;
                                gold++;
                                if (gold > hitLimits[difficulty]) {
                                    ammoMax = 1;
                                    defense = 4;
                                    lastEventMillis = clockBase + 250;
                                    return;
                                }
                            }
                        }
                        if (Util.distanceSquared((long) player.x, (long) player.y, (long) chaser.x, (long) chaser.y) < 57600) {
                            if (defense == 3) {
                                fuelMax = previousRoomRef.x;
                                lootY = previousRoomRef.y;
                                ammoMax = 0;
                                lastEventMillis = clockBase + 1000;
                                previousRoomRef.setAnimation(configBytes[14]);
                                previousRoomRef.caught = true;
                                paused = true;
                            }
                            releaseChaser();
                            defense = 4;
                            return;
                        }
                    }
                    if (defense == 1) {
                        if (retryTick == -1) {
                            retryTick = clockBase + 1500;
                        } else if (clockBase > retryTick) {
                            byte[] group = isTimeOfDay(1) ? byteMatrixF[currentIndex] : byteMatrixG[currentIndex];
                            byte enemy = pickWeighted(1, group)[0];
                            enemyIndex = enemy;
                            enemyType = dataBlockC[enemy];
                            if (enemyType != -1) {
                                int heading = Util.normalizeAngle(Sprite.angleOf(player.params[12]) + Util.randomSpread(90));
                                previousRoomRef = Sprite.createMarker(chaser.x + Util.fixedMul(5120L, Util.cos(heading)), chaser.y + Util.fixedMul(5120L, -Util.sin(heading)));
                                addSprite(previousRoomRef);
                                defense = 2;
                                return;
                            }
                            retryTick = clockBase + 1500;
                        }
                    }
                    if (defense == 2 && Util.distanceSquared((long) chaser.x, (long) chaser.y, (long) previousRoomRef.x, (long) previousRoomRef.y) < 2304) {
                        chaser.setState(1);
                        addSprite(Sprite.createSmoke(chaser.x, chaser.y));
                        burstEnd = (clockBase + defaultLimits[enemyType]) + Util.random(delayTimes[enemyType]);
                        int heading = Util.angleBetween(player.x, player.y, chaser.x, chaser.y);
                        previousRoomRef.params[0] = chaser.params[0] + Util.fixedMul(2048L, Util.cos(heading));
                        previousRoomRef.params[1] = chaser.params[1] + Util.fixedMul(2048L, -Util.sin(heading));
                        consumeResource(54, 1);
                        Config.vibrate(400);
                        defense = 3;
                    }
                    if (defense == 3) {
                        if (burstEnd != -1) {
                            if (clockBase >= burstEnd) {
                                burstEnd = -1;
                                lastBurstTick = clockBase;
                                chaser.setState(0);
                            }
                        } else if (clockBase >= lastBurstTick + cellHeights[enemyType]) {
                            lastBurstTick = clockBase;
                            if (Util.random(101) < attackChance[enemyType]) {
                                burstEnd = (clockBase + defaultLimits[enemyType]) + Util.random(delayTimes[enemyType]);
                                chaser.setState(1);
                                Config.vibrate(400);
                                addSprite(Sprite.createSmoke(chaser.x, chaser.y));
                            }
                        }
                        int heading = Util.angleBetween(previousRoomRef.params[0], previousRoomRef.params[1], player.x, player.y);
                        chaser.params[0] = previousRoomRef.params[0] + Util.fixedMul(2048L, Util.cos(heading));
                        chaser.params[1] = previousRoomRef.params[1] + Util.fixedMul(2048L, -Util.sin(heading));
                        if (gold > 0 && clockBase >= lastHitTick + timeLimits[difficulty]) {
                            lastHitTick = clockBase;
                            gold--;
                        }
                        if (Util.distanceSquared((long) player.x, (long) player.y, (long) previousRoomRef.x, (long) previousRoomRef.y)
                                > Util.fixedMul((long) scoreThresholds[difficulty], (long) scoreThresholds[difficulty])) {
                            releaseChaser();
                            releasePrey();
                            defense = 4;
                            ammoMax = 2;
                            lastEventMillis = clockBase + 500;
                            return;
                        }
                    }
                    if (defense == 4) {
                        if (clockBase > lastEventMillis) {
                            if (ammoMax == 0) {
                                addResource(Util.lookup(dataBlockI, enemyIndex), 1, true, 2);
                                if (!objectivesDone[enemyIndex]) {
                                    objectivesDone[enemyIndex] = true;
                                }
                                recordUse(enemyIndex);
                                paused = false;
                            } else if (ammoMax == 1) {
                                Tile t = Tile.dialog(209, null, null, 11);
                                enqueueSequence(new Tile[]{t});
                            } else if (ammoMax == 2) {
                                Tile tile = Tile.dialog(210, null, null, 11);
                                enqueueSequence(new Tile[]{tile});
                            }
                            exitState();
                            break;
                        }
                        if (ammoMax == 0 && coins % 4 == 0) {
                            addSprite(Sprite.createSmoke(fuelMax + Util.randomSpread(2048), lootY + Util.randomSpread(2048)));
                        }
                    }
                    break;
                }
                exitState();
                return;
            case 2:
                if (!Util.isKeyHeld(16)) {
                    Util.releaseKey(16);
                    if (current != null) {
                        // Throw power grows with how long the key was held
                        int power = ((Math.min(clockBase - eventCount + 400, 750)) << 1) + 100;
                        int heading = Util.angleBetween(player.x, player.y, current.x, current.y);
                        int dx = Util.fixedMul((long) power, (long) Util.cos(heading));
                        int dy = Util.fixedMul((long) power, (long) (-Util.sin(heading)));
                        Sprite sprite3 = Sprite.createProjectile(player.x + dx, player.y + dy, 5120, dx, dy, Math.max(0, (power >> 1) - 100));
                        sprite3.activate();
                        addSprite(sprite3);
                        consumeResource(55, 1);
                        exitState();
                    }
                    break;
                }
                if (clockBase - eventCount >= 750) {
                    Util.releaseKey(16);
                }
                break;
            case 3:
                if (current.params[0] != current.params[1]) {
                    current.params[0] = current.params[1];
                    current.linked[0].params[0] = current.params[0];
                    if (Config.extraLayer) {
                        current.linked[1].params[0] = current.params[0];
                    }
                    break;
                }
                if (current.params[1] != 0) {
                    if (current.params[1] < 0) {
                        current.params[1] = -(current.params[1] + 64);
                        break;
                    }
                    if (current.params[1] > 0) {
                        current.params[1] = -(current.params[1] - 64);
                    }
                    break;
                }
                if (hasItem(2)) {
                    current.params[2]--;
                }
                if (current.params[2] <= 0) {
                    Sprite sprite = current.linked[0];
                    sprite.fadeStart = clockBase;
                    sprite.fadeEnd = clockBase + 800;
                    if (Config.extraLayer) {
                        Sprite sprite2 = current.linked[1];
                        sprite2.fadeStart = clockBase;
                        sprite2.fadeEnd = clockBase + 800;
                    }
                    current.flags[0] = true;
                    groupMembers[currentIndex] = Util.concat(groupMembers[currentIndex], new short[]{(short) current.params[3]});
                    int angle = Util.random(360);
                    for (int j = 0; j < 3; j++) {
                        int heading = Util.normalizeAngle(angle + Util.randomSpread(30));
                        Sprite s = Sprite.createDrop(6, current.x, current.y);
                        s.z = 1024;
                        s.launch(Util.fixedMul(768L, Util.cos(heading)), Util.fixedMul(768L, -Util.sin(heading)), 256, 32);
                        addSprite(s);
                        angle = Util.normalizeAngle(angle + 120);
                    }
                    if (current.params[4] != -1) {
                        int debris = 1 + Util.random(3);
                        for (int j = 0; j < debris; j++) {
                            int heading = Util.random(360);
                            Sprite s = Sprite.createDrop(current.params[4], current.x, current.y);
                            s.z = 1024;
                            s.launch(Util.fixedMul(768L, Util.cos(heading)), Util.fixedMul(768L, -Util.sin(heading)), 256, 16);
                            addSprite(s);
                        }
                    }
                    Tile head = new Tile();
                    head.kind = 26;
                    Tile[] dialog = Tile.timer(startDate.getTime() + 600000L);
                    Tile rewardSelf = Tile.marker(1, current.x, current.y);
                    dialogues[currentIndex].append(buildSequence(new Tile[]{head, dialog[0], dialog[1], rewardSelf}, false));
                    dialog[1].jumpTarget = head.id;
                }
                exitState();
                if (!inputLocked) {
                    paused = false;
                }
                break;
            default:
                break;
        }
        if (lastZone != -1 && clockBase >= lastZone) {
            exitState();
            paused = false;
        }
    }

    public final void exitState() {
        switch (lastSlot) {
            case 0:
                queuePending(player);
                idleDeadline = clockBase + 1000;
                releaseChaser();
                releasePrey();
                break;
            case 2:
                paused = false;
                break;
            case 3:
                current.linked[0].mode = 1;
                if (!inputLocked) {
                    paused = false;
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
        player.params[15] = -1;
        player.params[14] = -1;
        player.refresh();
        lastSlot = -1;
        setCurrentItem(null);
        current = null;
        setModeWithSub(0, 0);
    }

    public final void releasePrey() {
        if (previousRoomRef != null) {
            previousRoomRef.remove();
            previousRoomRef = null;
        }
    }

    public final void releaseChaser() {
        if (chaser != null) {
            chaser.remove();
            chaser = null;
        }
    }

    public final void queuePending(Sprite sprite) {
        setPendingEffect(sprite, false);
    }

    public final void setPendingEffect(Sprite sprite, boolean priority) {
        if (priority) {
            autoScroll = true;
        } else if (autoScroll) {
            return;
        }
        this.currentNode = sprite;
        if (priority) {
            hasPendingMessage = true;
        }
    }

    public final boolean isModeTwo() {
        if (levelVariant == 2) {
            return true;
        }
        return false;
    }
}
