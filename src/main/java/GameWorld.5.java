import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    public static final int[] bandSizes = new int[]{768, 1024, 1280};
    public static final int[] bandCounts = new int[]{128, 128, 128};
    public static byte[] blockedTiles;
    public static byte[] dataBlockH;
    public static final byte[] keyMap = {1, 2, 3, 4, 5, 7, 7, 6, 6, 8, 7, 0};
    public static final short[][] directionOffsets;
    public static final int bufferLength;
    public boolean paused;
    public boolean checkFlag;
    public boolean inputLocked;
    public boolean autoScroll;
    public int energy;
    public int clockBase;
    public Calendar calendar;
    public Date startDate;
    public int cameraLimit = 5120;
    public boolean fitsWidth;
    public boolean fitsHeight;
    public Sprite player;
    public Sprite target;
    public Vector eventList = new Vector();
    public Sprite currentNode;
    public Tile activeCommand;
    public Tile[] commandSlots = new Tile[11];
    public Tile[] dialogues = new Tile[23];
    public Sprite[] actors = new Sprite[12];
    public short[][] groupMembers = new short[23][0];
    public short[] counters = new short[4];
    public short[] emptySlots = new short[0];
    public byte[] rawBuffer;
    public int currentIndex = -1;
    public int mapColumns;
    public int mapRows;
    public Image[] tileImages;
    public boolean[][] markGrid;
    public static ImageSet fontSheet;
    public boolean hasBackdrop;
    public ImageSet activeSheet;
    public int[][] mapLayers;
    public static byte[] configBytes;
    public int delayTimer;
    public int iconIndex;
    public String[] messageLines;
    public int iconOffset;
    public int bottomY;
    public int hintFirst;
    public int displayHp;
    public int pageCount;
    public short[] bonusTypes;
    public short[] counterValues = new short[40];
    public short[] extraData = new short[0];
    public int[] cellData;
    public String[] creditLines;
    public int creditIndex;
    public int creditScroll;
    public boolean loading;
    public long nextEventFrame;
    public static long restartDelay;
    public static int bestTimeA;
    public static int bestTimeB;
    public static Sprite lastRoom;
    public boolean autoScroll2;
    public int creditY;
    public int creditsOffset;
    public String[] creditLines2;

    public final void handleEvent(Command event) {
        if (this.activeCommand != null) {
            this.tryRunNode(this.activeCommand, event);
        }

        if (this.loading) {
            for (int child = 0; child < this.dialogues[this.currentIndex].childCount(); ++child) {
                this.tryRunNode(this.dialogues[this.currentIndex].children[child], event);
            }
        }

        for (int slot = 0; slot < 11; ++slot) {
            if (this.commandSlots[slot] != null) {
                this.tryRunNode(this.commandSlots[slot], event);
            }
        }

        switch (event.type) {
            case 1:
                if (event.sprite != null && event.sprite.kind != 9) {
                    event.sprite.handle(event);
                }
                break;
            case 2:
                if (this.autoScroll2) {
                    break;
                }

                if (event.params[0] == 0) {
                    this.spawn(event.params[2], event.params[1], bufferLength, true);
                    this.renderCells(true, event.params[2], event.params[1]);
                    int spriteType = pickWeighted(1, dataBlockH)[0];
                    this.addSprite(Sprite.createAt(spriteType, event.params[1] * 24 + 12 << 8, event.params[2] * 24 + 12 << 8));
                } else {
                    Sprite item;
                    if ((item = this.findItem(event.params[1], event.params[2], 16)) == null || item.kind != 12 || !item.flags[0]) {
                        break;
                    }

                    item.flags[0] = false;
                    item.stats[2] = 10;
                    Sprite sub;
                    (sub = item.subSprites[0]).frozen = true;
                    sub.locked = true;
                    sub.linkId = -1;
                    sub.active = false;
                    if (Config.dualSlots) {
                        (sub = item.subSprites[1]).frozen = true;
                        sub.locked = true;
                        sub.linkId = -1;
                        sub.active = false;
                    }

                    for (int member = 0; member < this.groupMembers[this.currentIndex].length; ++member) {
                        if (this.groupMembers[this.currentIndex][member] == item.stats[3]) {
                            this.groupMembers[this.currentIndex] = Util.removeRange(this.groupMembers[this.currentIndex], member, member);
                            break;
                        }
                    }
                }
                break;
            case 4:
                this.addResource(event.sprite.stats[0], 1, true, 0);
                break;
            case 5:
                if (this.messageLines == null) {
                    if (event.params[1] == -1) {
                        this.iconIndex = -1;
                    } else {
                        this.iconIndex = keyMap[event.params[1]];
                    }

                    this.messageLines = Util.wrapText(Board.textOf(event.params[0]), this.bottomY, Config.compact ? null : Config.fallbackFont);
                    this.displayHp = 320;
                    this.pageCount = 320 - this.iconOffset;
                    this.hintFirst = 0;
                    this.paused = true;
                    if (this.target != null && this.target.kind == 2) {
                        this.queuePending(this.target);
                    }
                }
                break;
            case 6:
                this.addMessage(new Command(9, event.tile.children[0]));
                break;
            case 7:
                if (Util.engine.mode != 0 && event.tile.id == 1015) {
                    Tile first = Tile.of(1);
                    Tile second = Tile.create(40, null, null, 1);
                    Tile third = Tile.empty(0);
                    Tile last = new Tile();
                    last.action = new Command(43);
                    this.enqueueSequence(new Tile[]{first, second, third, last});
                } else {
                    this.autoScroll = false;
                    this.addMessage(new Command(13));
                    if (event.tile.spriteIndex != -1) {
                        this.actors[event.tile.spriteIndex].stop();
                    }

                    if (event.tile.persistent) {
                        if (event.tile.fromTable) {
                            Tile reloaded = this.loadNode(event.tile.id);
                            this.dispatchNode(reloaded);
                        } else {
                            event.tile.release();
                        }
                    } else if (event.tile == this.activeCommand) {
                        this.activeCommand = null;
                    } else if (event.tile.parentTile == null) {
                        if (event.tile.spriteIndex != -1) {
                            this.commandSlots[event.tile.spriteIndex] = null;
                        }
                    } else {
                        event.tile.parentTile.dispatch(event.tile);
                    }

                    if (event.parentTile != null && event.parentTile.spriteIndex != -1) {
                        this.actors[event.parentTile.spriteIndex].refresh();
                    }

                    if (event.tile.ids != null) {
                        for (int n = 0; n < event.tile.ids.length; ++n) {
                            boolean ready = false;
                            int slot = -1;
                            // emptySlots holds triples of id, hits so far, hits required
                            for (int pos = 0; pos < this.emptySlots.length; pos += 3) {
                                if (this.emptySlots[pos] == event.tile.ids[n]) {
                                    slot = pos;
                                    break;
                                }
                            }

                            if (slot == -1) {
                                byte required;
                                if ((required = this.rawBuffer[this.indexOfId(event.tile.ids[n])]) > 1) {
                                    this.emptySlots = Util.append(this.emptySlots, new short[]{(short) event.tile.ids[n], 0, (short) required});
                                    slot = this.emptySlots.length - 3;
                                } else {
                                    ready = true;
                                }
                            }

                            if (!ready) {
                                ++this.emptySlots[slot + 1];
                                if (this.emptySlots[slot + 1] >= this.emptySlots[slot + 2]) {
                                    this.emptySlots = Util.removeRange(this.emptySlots, slot, slot + 2);
                                    ready = true;
                                }
                            }

                            Tile node;
                            if (ready && (node = this.loadNode(event.tile.ids[n])) != null) {
                                this.dispatchNode(node);
                            }
                        }
                    }
                }
                break;
            case 8:
                event.tile.finished = true;
                break;
            case 9: {
                Tile node = event.tile;
                if (event.tile.action != null) {
                    this.linkAction(event.tile.parentTile, event.tile, event.tile.action);
                    this.addMessage(event.tile.action);
                    if (event.tile.phase == 0) {
                        this.runNode(event.tile.parentTile);
                    }
                }

                Tile parent = node.parentTile;
                int nextMode;
                if (node.action == null && parent.index < parent.childCount() - 1 && parent.children[parent.index + 1].action != null
                        && parent.children[parent.index + 1].action.type == 11
                        && ((nextMode = parent.children[parent.index + 1].action.params[0]) == 2 || nextMode == 3)) {
                    this.runNode(parent);
                }
                break;
            }
            case 10:
                if (event.altSprite != null) {
                    event.altSprite.handle(event);
                }

                if (event.sprite != null) {
                    event.sprite.handle(event);
                }

                if (!this.inputLocked) {
                    this.paused = false;
                }

                this.messageLines = null;

                for (int n = 0; n < 12; ++n) {
                    if (this.actors[n] == event.sprite) {
                        this.actors[n].refresh();
                        break;
                    }
                }

                this.queuePending(this.player);
                break;
            case 11:
                switch (event.params[0]) {
                    case 0:
                        for (int n = 0; n < event.arrays[0].length; ++n) {
                            this.addResource(event.arrays[0][n], event.arrays[1][n], true, 0);
                        }
                        break;
                    case 1:
                        if (Util.skipChecks) {
                            break;
                        }

                        for (int n = 0; n < event.arrays[0].length; ++n) {
                            this.consumeResource(event.arrays[0][n], event.arrays[1][n]);
                        }
                        break;
                    case 2:
                    case 3: {
                        boolean firstRun = false;
                        int sequenceId = -1;
                        int sequenceArg = -1;
                        if (event.parentTile.getSprite().used) {
                            if (this.meetsConditions(event) && !event.flags[0]) {
                                Tile notice = new Tile();
                                notice.action = new Command(10);
                                this.enqueueSequence(new Tile[]{notice});
                            } else {
                                sequenceArg = event.params[4];
                                sequenceId = event.params[2];
                            }
                        } else {
                            if (event.params[0] == 3) {
                                for (int n = 0; n < event.arrays[0].length; ++n) {
                                    this.counterValues[event.arrays[0][n]] = 0;
                                }
                            }

                            firstRun = true;
                            event.parentTile.getSprite().used = true;
                            sequenceArg = event.params[3];
                            sequenceId = event.params[1];
                        }

                        if (sequenceId >= 0) {
                            Tile sequence = Tile.create(sequenceId, null, null, sequenceArg);
                            this.enqueueSequence(new Tile[]{sequence});
                        }

                        if (!firstRun && this.meetsConditions(event)) {
                            Command next = new Command(19);
                            next.tile = event.parentTile;
                            this.addMessage(next);
                            break;
                        }

                        event.parentTile.index = event.parentTile.getSprite().endStep;
                        this.actors[event.parentTile.spriteIndex].refresh();
                        break;
                    }
                    case 4: {
                        short[] types = new short[event.arrays[0].length];

                        for (int n = 0; n < types.length; ++n) {
                            types[n] = (short) event.arrays[0][n];
                        }

                        this.bonusTypes = Util.append(this.bonusTypes, types);
                        this.updateDirections();
                        break;
                    }
                    case 5:
                        for (int n = 0; n < event.arrays[0].length; ++n) {
                            for (int pos = 0; pos < this.bonusTypes.length; ++pos) {
                                if (this.bonusTypes[pos] == event.arrays[0][n]) {
                                    this.bonusTypes = Util.removeRange(this.bonusTypes, pos, pos);
                                    break;
                                }
                            }
                        }

                        this.updateDirections();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (event.params[0]) {
                    case 0:
                        this.autoScroll = false;
                        this.addMessage(new Command(13, this.currentNode));
                        break;
                    case 1:
                    case 2: {
                        int cellX = event.params[1];
                        int cellY = event.params[2];
                        if (event.flags[0]) {
                            cellX += this.currentNode.x;
                            cellY += this.currentNode.y;
                        }

                        this.setPendingEffect(Sprite.forCell(cellX, cellY), true);
                        break;
                    }
                    case 3:
                        if (event.params[4] == 11) {
                            if (this.fitsWidth || this.fitsHeight) {
                                this.addMessage(new Command(13));
                                break;
                            }

                            this.setPendingEffect(this.player, true);
                        } else {
                            this.setPendingEffect(this.actors[event.params[4]], true);
                        }
                        break;
                    default:
                        break;
                }

                if (event.params[0] != 0) {
                    if (event.params[5] <= 0) {
                        this.cameraLimit = 5120;
                    } else {
                        this.cameraLimit = event.params[5];
                    }

                    if (event.flags[1]) {
                        this.updateScroll(true);
                    }
                }
                break;
            case 13:
                if (restartDelay != -1L) {
                    if (this.clockBase >= restartDelay) {
                        restartDelay = -1L;
                        this.setPendingEffect(lastRoom, true);
                        lastRoom = null;
                        this.addMessage(new Command(40));
                        this.cameraLimit = 5120;
                        break;
                    }

                    this.currentNode.setX(Util.scale(bestTimeA) + Util.roll(2) << 8);
                    this.currentNode.setY(Util.scale(bestTimeB) + Util.roll(2) << 8);
                    this.setPendingEffect(this.currentNode, true);
                    break;
                }

                this.cameraLimit = 5120;
                break;
            case 14: {
                Sprite actor;
                (actor = this.actors[event.params[7]]).handle(event);
                actor.advance();
                break;
            }
            case 15:
                if (event.altSprite != null) {
                    event.altSprite.handle(event);
                }

                if (event.sprite != null) {
                    event.sprite.handle(event);
                }
                break;
            case 16:
                for (int n = 0; n < event.arrays[0].length; ++n) {
                    int level;
                    if ((level = event.arrays[3][n]) == -1) {
                        level = this.currentIndex;
                    }

                    this.spawnWithFlags(level, event.arrays[1][n], event.arrays[2][n], event.arrays[0][n], true);
                }

                this.buildCellData();
                if (this.tileImages != null) {
                    if (this.autoScroll2) {
                        Board.setLayer(16777216, 1, false);
                    }

                    this.renderCells(true, -1, -1);
                    if (this.autoScroll2) {
                        Board.setLayer(16777216, 1, true);
                    }
                }
                break;
            case 17:
                if (event.params[0] == 0) {
                    this.setMoveMode(event.flags[0]);
                } else if (event.params[0] == 1) {
                    this.setStandMode(event.flags[0]);
                } else if (event.params[0] == 2) {
                    this.energy = event.params[2];
                    this.setTargetPercent(event.params[1], event.flags[0]);
                }
                break;
            case 18:
                break;
            case 21: {
                boolean matched = true;
                if (event.params[0] == 0) {
                    if (this.startDate.getTime() < event.times[0]) {
                        matched = false;
                    }
                } else {
                    int dayOfWeek = event.params[1];
                    int hour = event.params[2];
                    int minute = event.params[3];
                    int second = event.params[4];
                    if (dayOfWeek != -1 && dayOfWeek != this.calendar.get(7)) {
                        matched = false;
                    }

                    if (matched && hour != -1 && hour != this.calendar.get(11)) {
                        matched = false;
                    }

                    if (matched && minute != -1 && minute != this.calendar.get(12)) {
                        matched = false;
                    }

                    if (matched && second != -1 && second != this.calendar.get(13)) {
                        matched = false;
                    }
                }

                if (matched) {
                    this.addMessage(new Command(19, event.parentTile));
                    return;
                }

                event.parentTile.index = event.parentTile.getSprite().endStep;
                break;
            }
            case 22:
                switch (event.params[0]) {
                    case 1:
                        this.paused = true;
                        this.inputLocked = true;
                        break;
                    case 2:
                        this.paused = false;
                        this.inputLocked = false;
                        break;
                    default:
                        break;
                }
                break;
            case 23:
                if (!this.autoScroll2 || !Util.checkKey(event.params[5], blockedTiles)) {
                    int spawnX = event.params[1];
                    int spawnY = event.params[2];
                    if (event.flags[0]) {
                        spawnX += this.player.x;
                        spawnY += this.player.y;
                    }

                    int level;
                    if ((level = event.params[3]) == -2) {
                        level = this.currentIndex;
                    }

                    if (level == this.currentIndex) {
                        this.addSprite(Sprite.createAt(event.params[5], spawnX, spawnY));
                    } else {
                        this.addScript(event.params[5], spawnX, spawnY, level);
                    }
                }
                break;
            case 25:
                this.loadLevel(event.params[0], event.params[1]);
                break;
            case 27:
                this.counters[event.params[0]] = (short) event.params[1];
                if (event.params[0] == 0) {
                    for (int row = 0; row < this.mapRows; ++row) {
                        for (int column = 0; column < this.mapColumns; ++column) {
                            this.paintCell(this.currentIndex, row, column, 16777216, -1, false, true);
                            this.paintCell(this.currentIndex, row, column, 0, 23, false, true);
                        }
                    }

                    this.buildCellData();
                    this.markGrid = new boolean[this.mapRows][this.mapColumns];

                    for (int n = 0; n < this.cellData.length; n += 8) {
                        this.markGrid[this.cellData[n]][this.cellData[n + 1]] = true;
                    }

                    this.renderCells(true, -1, -1);
                } else if (event.params[0] == 3) {
                    Util.engine.resetTimers();
                }
                break;
            case 28:
                this.nextEventFrame = this.clockBase + event.params[0];
                break;
            case 30:
                if (event.params[0] == 0) {
                    this.creditLines = Util.wrapText(Board.textOf(event.params[1]), 230, Config.wrapWidth);
                    this.creditIndex = 0;
                    this.creditScroll = this.creditLines.length * Config.lineHeight + 6;
                } else {
                    this.creditScroll = 0;
                }
                break;
            case 31:
                if (event.params[0] == 0) {
                    Board.load("/res_0.pak");
                    this.activeSheet = new ImageSet(event.sheets[0]);
                    Board.commit(true);
                    this.hasBackdrop = true;
                } else {
                    this.activeSheet = null;
                    this.hasBackdrop = false;
                }
                break;
            case 32:
                this.startChapter(event.params[0], true);
                break;
            case 33:
                this.dispatchNode(this.loadNode(event.params[0]));
                break;
            case 34:
                this.applyScreenAction(event.params[1], event.params[0]);
                break;
            case 35: {
                // two length-prefixed lists, each prefix being half the list's length
                short[] packed = new short[1 + event.arrays[0].length + 1 + event.arrays[1].length];
                int pos = 0;
                packed[pos++] = (short) (event.arrays[0].length >> 1);

                for (int n = 0; n < event.arrays[0].length; ++n) {
                    packed[pos++] = (short) event.arrays[0][n];
                }

                packed[pos++] = (short) (event.arrays[1].length >> 1);

                for (int n = 0; n < event.arrays[1].length; ++n) {
                    packed[pos++] = (short) event.arrays[1][n];
                }

                this.extraData = Util.append(this.extraData, packed);
                break;
            }
            case 36:
                this.setTargets(event.parentTile.spriteIndex, event.arrays[0], event.arrays[1]);
                break;
            case 38:
                this.setModeWithSub(event.params[0], event.params[1]);
                break;
            case 39:
                lastRoom = this.currentNode;
                bestTimeA = this.currentNode.savedX;
                bestTimeB = this.currentNode.savedY;
                this.setPendingEffect(Sprite.forCell(this.currentNode.x, this.currentNode.y), true);
                restartDelay = this.clockBase + event.params[0];
                Config.pauseFor(event.params[0]);
                break;
            case 41: {
                this.creditLines2 = Util.wrapText(Board.textOf(16), 230, Config.compact ? null : Config.fallbackFont);
                this.creditY = 320;
                int lineStep = Config.compact ? Board.lineStep : Config.lineHeight;
                this.creditsOffset = this.creditY - 320 - this.creditLines2.length * lineStep;
                break;
            }
            case 43:
                Util.engine.resetTimers();
                Util.engine.startTimers();
                break;
            case 44:
                break;
            case 45:
                this.mapLayers = (int[][]) null;
                this.activeSheet = null;
                this.hasBackdrop = false;
                break;
            default:
                break;
        }
    }

    public final void applyScreenAction(int id, int action) {
        if (id == 3) {
            Sprite actor = this.actors[3];
            if (action == 0) {
                actor.setFrame(configBytes[12]);
            } else {
                actor.setFrame(configBytes[13]);
            }

            actor.reset();
            return;
        }

        if (id == 11) {
            if (action == 0) {
                this.player.setFrame(configBytes[8]);
                this.delayTimer = 60000;
            }

            this.player.resetAnim();
        }
    }

    public final boolean meetsConditions(Command event) {
        if (Util.skipChecks) {
            return true;
        }

        if (event.params[0] == 2) {
            for (int n = 0; n < event.arrays[0].length; ++n) {
                if (!this.hasItemCount(event.arrays[0][n], event.arrays[1][n])) {
                    return false;
                }
            }
        } else if (event.params[0] == 3) {
            for (int n = 0; n < event.arrays[0].length; ++n) {
                if (this.counterValues[event.arrays[0][n]] < event.arrays[1][n]) {
                    return false;
                }
            }
        }

        return true;
    }
}
