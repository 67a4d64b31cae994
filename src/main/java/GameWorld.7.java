import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameWorld {
    public static final byte[] ICON_SLOTS = {0, 1, 2, 3, 4, -1, 5};
    public static final int[] SIZE_STEPS = {768, 1024, 1280};
    public static final int[] SIZE_BASES = {128, 128, 128};
    public static final byte[] EXTRA_TILE_IDS = {70, 71};
    public static final byte[] BLOCKED_TYPES = {11, 57};
    public static byte[] triggerTypes;
    public static byte[] pickupTypes;
    public static byte[][] typeGroups;
    public static byte[] removableTypes;
    public static final byte[] IGNORED_TYPES;
    public static final byte[] OVERLAY_TYPES;
    public static byte[] extraTypes;
    public static byte[][] typeTables;
    public static GameWorld instance;
    public int screenMode;
    public int subMode;
    public int fadeState;
    public int letterboxHeight;
    public int fadeLevel;
    public int currentTime;
    public int cameraX2;
    public int cameraY;
    public int offsetX2;
    public int halfWidth;
    public int pickupCount;
    public int hitCount;
    public boolean fitsWidth;
    public boolean fitsHeight;
    public int shakeX;
    public int shakeY;
    public Sprite player;
    public Sprite targetSprite;
    public Sprite firstSprite;
    public Sprite currentRoom;
    public Tile[] roomScripts = new Tile[23];
    public Sprite[] members = new Sprite[12];
    public short[][] roomLinks = new short[23][0];
    public int currentIndex = -1;
    public int mapColumns;
    public int mapRows;
    public static final short[] LAYER_IDS;
    public byte[][] cellTypes;
    public short[][] cellFlags;
    public int chunkSize = roomSize / 4;
    public Image[] chunkImages;
    public static final int tileWidth;
    public static final int tileHeight;
    public static final int roomSize;
    public static ImageSet hudFrame;
    public static ImageSet healthBar;
    public static ImageSet[] itemIcons;
    public static ImageSet[] animSheets;
    public static ImageSet[] dialogIcons;
    public static ImageSet[] cloudImages;
    public static ImageSet[] statusIcons;
    public boolean showSplash;
    public ImageSet activeSheet;
    public int[][] splashData;
    public int health;
    public int dialogIconIndex;
    public String[] dialogLines;
    public int dialogIconOffset;
    public int dialogScroll;
    public int dialogVisibleLines;
    public int dialogTop;
    public int dialogTargetTop;
    public static final int[] MENU_ITEMS;
    public int[] menuItems;
    public int menuId;
    public int menuIndex;
    public int menuScroll;
    public int menuCursor;
    public int menuVisibleRows;
    public int menuTopMargin;
    public int menuExtraHeight;
    public int menuRowGap;
    public int menuRowHeight;
    public String menuTitle;
    public int menuListTop;
    public int menuListHeight;
    public String[] menuLabels;
    public boolean[] menuEnabled;
    public boolean menuCancelable;
    public boolean menuInGame;
    public short[] mapMarkers = new short[36];
    public boolean menuConfirm;
    public long counterEndTime;
    public Sprite counterSprite;
    public int counterValue;
    public int counterMax;
    public int stageChoice;
    public String tickerText;
    public int tickerX;
    public String[] messageLines;
    public ImageSet messageIcon;
    public long messageEndTime;
    public int hudItem = -1;
    public int tickerLeft;
    public int chargeMode = -1;
    public int chargeStart;
    public String[] bannerLines;
    public int bannerHeight;
    public int bannerFullHeight;
    public static int lightIndex;
    public boolean shaking;
    public String[] centerLines;
    public int savedClipX;
    public int savedClipY;
    public int savedClipWidth;
    public int savedClipHeight;
    public static int counterY;
    public int creditsY;
    public String[] creditsLines;
    private boolean showStatusRight;
    private boolean showStatusLeft;

    // Sets a tile in a room, optionally recording it and recomputing the cell's type and flags.
    public final void paintCell(int room, int row, int column, int layer, int tile, boolean record, boolean resolve) {
        if (record) {
            this.setLink(row, column, tile, room);
        }
        if (row < 0 || column < 0 || row >= this.mapRows || column >= this.mapColumns) {
            return;
        }
        if (room == this.currentIndex) {
            Board.placeTile(Board.layerOf(layer), column, row, 0, tile);
            if (resolve) {
                short baseId = -1;
                short topId = -1;
                int baseTile;
                int topTile;
                if (layer == 0) {
                    baseTile = tile;
                    topTile = Board.tileAt(16777216, column * tileWidth, row * tileHeight);
                } else {
                    topTile = tile;
                    baseTile = Board.tileAt(0, column * tileWidth, row * tileHeight);
                }
                if (baseTile >= 0) {
                    baseId = (short) Board.remapTile(Board.tileSet(0), LAYER_IDS[0], baseTile);
                }
                if (topTile >= 0) {
                    topId = (short) Board.remapTile(Board.tileSet(0), LAYER_IDS[0], topTile);
                }
                final int[] resolved = this.resolveLayer(row, column, baseTile, baseId, topTile, topId, this.isMergeMode());
                this.cellTypes[row][column] = (byte) resolved[0];
                this.cellFlags[row][column] = (short) resolved[1];
            }
        }
    }

    public final void addFlag(final int row, final int column, final int flag) {
        this.cellFlags[row][column] |= (short) flag;
    }

    public final void clearFlag(final int row, final int column, final int flag) {
        this.cellFlags[row][column] &= (short) (-1 ^ flag);
    }

    // Picks which of the two layers defines the cell; may move the top tile down to the base layer.
    public final int[] resolveLayer(final int row, final int column, final int baseTile, final int baseId, final int topTile, final int topId, final boolean merge) {
        int type = baseTile;
        int id = baseId;
        if (topTile > 0 && !Util.contains(topTile, IGNORED_TYPES)) {
            if (topTile != 23 && !Util.contains(topTile, removableTypes)) {
                if (topTile == 61 || Util.contains(topTile, OVERLAY_TYPES) || topTile == 6) {
                    type = topTile;
                    id = topId;
                }
            } else {
                if (merge) {
                    type = topTile;
                    id = topId;
                    this.paintCell(this.currentIndex, row, column, 0, topTile, false, false);
                }
                this.paintCell(this.currentIndex, row, column, 16777216, -1, false, false);
            }
        }
        return new int[] { type, id };
    }

    public final void setLink(final int row, final int column, final int tile, final int room) {
        boolean found = false;
        for (int i = 0; i < this.roomLinks[room].length; i += 3) {
            if (this.roomLinks[room][i] == row && this.roomLinks[room][i + 1] == column && !Util.contains(tile, IGNORED_TYPES)) {
                found = true;
                this.roomLinks[room][i + 2] = (short) tile;
            }
        }
        if (!found) {
            this.roomLinks[room] = Util.concat(this.roomLinks[room], new short[] { (short) row, (short) column, (short) tile });
        }
    }

    public final boolean isWalkable(final int type) {
        return !Util.contains(type, BLOCKED_TYPES) && (Util.contains(type, triggerTypes) || Util.contains(type, pickupTypes));
    }

    public final void queueCell(final Sprite sprite, final int room) {
        this.addScript(sprite.attributes[0], sprite.posX, sprite.posY, room);
    }

    public final void addScript(final int type, final int x, final int y, final int room) {
        if (!this.isWalkable(type)) {
            return;
        }
        final Tile tile = new Tile();
        final Tile opening = new Tile();
        opening.opcode = 26;
        final Tile tile2 = new Tile();
        final Command command = new Command(23);
        command.args[0] = 1;
        command.args[1] = x;
        command.args[2] = y;
        command.args[3] = room;
        command.args[5] = type;
        tile2.command = command;
        tile.append(opening);
        tile.append(tile2);
        this.roomScripts[room].append(tile);
    }

    // Links the visible sprites and radix-sorts them by depth (position plus layer).
    public final void sortCells() {
        Sprite zeroHead = this.firstSprite;
        Sprite oneHead = null;
        Sprite next;
        for (Sprite sprite = zeroHead; sprite != null; sprite = next) {
            if ((next = sprite.next) != null) {
                while ((!next.isActive() || !next.visible || !next.enabled) && (next = next.next) != null) {}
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
                if (((sprite.posY + sprite.layer * 25600) & mask) != 0) {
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
        this.currentRoom = zeroHead;
        if (this.currentRoom == null) {
            this.currentRoom = oneHead;
        }
    }

    public final void paint(final Graphics graphics) {
        switch (this.screenMode) {
            case 0: {
                if (this.letterboxHeight > 0) {
                    graphics.setClip(0, this.letterboxHeight, 240, 320 - (this.letterboxHeight << 1));
                } else {
                    graphics.setClip(0, 0, 240, 320);
                }
                if (this.showSplash) {
                    if (this.splashData == null) {
                        this.activeSheet.draw(graphics, 0, 320 - this.activeSheet.height >> 1);
                    } else {
                        Util.fillBackground(graphics, 0);
                    }
                } else if (this.fadeState != 2) {
                    this.paintMap(graphics);
                }
                if (this.creditsLines != null) {
                    int y = this.creditsY;
                    for (int line = 0; line < this.creditsLines.length && y <= 320; line++) {
                        if (y > 0) {
                            y += Util.drawLines(graphics, Fonts.small, this.creditsLines[line], 3, 120, y, 17);
                        } else {
                            y += Util.textHeight(Fonts.small, 3);
                        }
                    }
                }
                if (this.letterboxHeight > 0) {
                    graphics.setClip(0, 0, 240, 320);
                }
                this.paintOverlay(graphics);
                if (this.bannerLines != null) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 320 - this.bannerHeight >> 1, 240, this.bannerHeight);
                    if (this.bannerHeight == this.bannerFullHeight) {
                        int y = (320 - this.bannerHeight >> 1) + 3;
                        graphics.setColor(16777215);
                        for (int line = 0; line < this.bannerLines.length; ++line) {
                            Util.drawString(graphics, Fonts.large, this.bannerLines[line], 120, y, 17);
                            y += Fonts.rowHeight;
                        }
                    }
                }
                if (this.dialogLines != null) {
                    int iconX;
                    int textX;
                    if (Util.leftHanded) {
                        iconX = 238 - dialogIcons[0].width;
                        textX = 3;
                    } else {
                        iconX = 2;
                        textX = dialogIcons[0].width + 5;
                    }
                    this.paintFloor(graphics, this.dialogTop);
                    if (this.dialogIconIndex != -1) {
                        dialogIcons[this.dialogIconIndex].draw(graphics, iconX, this.dialogTop + this.dialogIconOffset - dialogIcons[this.dialogIconIndex].height);
                    }
                    if (this.dialogTop == this.dialogTargetTop) {
                        graphics.setColor(3420471);
                        int x = textX;
                        int y = this.dialogTop + 3 - 1;
                        int line = this.dialogScroll;
                        int shown = 0;
                        for (; line < this.dialogLines.length && shown < this.dialogVisibleLines; line++, shown++) {
                            if (this.dialogLines[line] != null) {
                                y += Util.drawLines(graphics, Fonts.small, this.dialogLines[line], 2, x, y, 20) + 3;
                            }
                        }
                    }
                    if (this.dialogTop == this.dialogTargetTop) {
                        Util.softkeys.paint(graphics, 2);
                        return;
                    }
                    break;
                }
                if (this.letterboxHeight == 0 && this.fadeState == 0 && Util.gameState == 10) {
                    Util.softkeys.paint(graphics, 4);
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
        this.savedClipX = graphics.getClipX();
        this.savedClipY = graphics.getClipY();
        this.savedClipWidth = graphics.getClipWidth();
        this.savedClipHeight = graphics.getClipHeight();
        graphics.setClip(x, y, width, height);
    }

    public final void restoreClip(final Graphics graphics) {
        graphics.setClip(this.savedClipX, this.savedClipY, this.savedClipWidth, this.savedClipHeight);
    }

    public final void paintOverlay(final Graphics graphics) {
        if (this.fadeState == 4) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
        } else if (this.fadeState == 1 || this.fadeState == 2) {
            this.paintShade(graphics, this.fadeLevel, this.fadeState);
        }
        if (this.letterboxHeight > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, this.letterboxHeight);
            graphics.fillRect(0, 320 - this.letterboxHeight, 240, this.letterboxHeight);
        }
    }

    public final void paintMap(final Graphics graphics) {
        final int originX = this.cameraX2 - this.pickupCount + this.offsetX2;
        final int originY = this.cameraY - this.hitCount + this.halfWidth;
        if (this.fitsWidth || this.fitsHeight) {
            graphics.setClip(0, 0, 240, 320);
            Util.fillBackground(graphics, 0);
        }
        if (this.isDark()) {
            // Only the area lit around the player is drawn.
            graphics.setColor(0);
            graphics.fillRect(0, this.halfWidth, 240, 320);
            final short lightWidth = cloudImages[lightIndex].width;
            final short lightSpan = cloudImages[lightIndex].width;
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
        for (int i = 0; i < this.chunkImages.length; ++i) {
            if (this.chunkImages[i] != null) {
                final int chunkX = i % 4 * this.chunkSize;
                final int chunkY = i / 4 * this.chunkSize;
                graphics.drawImage(this.chunkImages[i], chunkX + originX + (this.shaking ? this.shakeX : 0), chunkY + originY + (this.shaking ? this.shakeY : 0), 20);
            }
        }
        if (this.shaking) {
            Board.setLayerVisible(0, 1, false);
            Board.drawLayers(graphics, 0);
            Board.setLayerVisible(0, 1, true);
        } else {
            Board.drawLayers(graphics, 3);
        }
        if (this.isDark()) {
            cloudImages[lightIndex].draw(graphics, this.player.pixelX + originX - (cloudImages[lightIndex].width >> 1), this.player.pixelY + originY - (cloudImages[lightIndex].height >> 1));
            this.restoreClip(graphics);
        }
        this.paintHud(graphics, true);
    }

    public final void paintHud(final Graphics graphics, final boolean showControls) {
        hudFrame.draw(graphics, 0, 0);
        this.pushClip(graphics, 69, 7, this.health / 1000 * healthBar.width / 100, healthBar.height);
        healthBar.draw(graphics, 69, 7);
        this.restoreClip(graphics);
        if (this.letterboxHeight == 0 && this.dialogLines == null && this.hudItem >= 0) {
            itemIcons[this.hudItem].draw(graphics, 222 - (itemIcons[this.hudItem].width >> 1), 18 - (itemIcons[this.hudItem].height >> 1));
            int count = -1;
            if (this.hudItem == 2) {
                count = this.getItemCount(55);
            } else if (this.hudItem == 0) {
                count = this.getItemCount(54);
            } else if (this.hudItem == 4) {
                count = this.getItemCount(56);
            }
            if (count != -1) {
                Util.drawLines(graphics, Fonts.small, "" + count, 3, 222, 30, 17);
            }
        }
        if (this.showStatusLeft) {
            statusIcons[0].draw(graphics, 0, 0);
        }
        if (this.showStatusRight) {
            statusIcons[1].draw(graphics, 20, 0);
        }
        if (showControls && Util.gameState == 10) {
            if (this.screenMode == 0 && this.subMode == 1 && this.chargeMode == 2) {
                final int elapsed = this.currentTime - this.chargeStart;
                final int barTop = 320 - animSheets[0].height - 5 - 5;
                graphics.setColor(16777215);
                graphics.fillRect(214, barTop - 1, 22, 7);
                final int min = Math.min(20, 100 * elapsed / 750 * 20 / 100);
                graphics.setColor(255);
                graphics.fillRect(215, barTop, min, 5);
            }
            if (this.targetSprite != null && this.targetSprite.kind == 11) {
                graphics.setColor(16777215);
                Util.drawLines(graphics, Fonts.small, this.getTypeName(this.targetSprite.attributes[28]), 3, 120, 240, 17);
            }
            if (this.currentTime < this.counterEndTime) {
                final int y = counterY + Util.scale(3);
                this.counterSprite.draw(graphics, Util.scale(5), y);
                if (this.counterValue != -1 && this.counterMax != -1) {
                    graphics.setColor(16777215);
                    Util.drawLines(graphics, Fonts.small, this.counterValue + "/" + this.counterMax, 3, Util.scale(17), y + (this.counterSprite.height >> 1), 6);
                }
            }
            if (this.centerLines != null) {
                graphics.setColor(16777215);
                int y = 320 - this.centerLines.length * ((Fonts.useBoardLineHeight ? Board.lineHeight : Fonts.lineHeight) + 1) >> 1;
                for (int i = 0; i < this.centerLines.length; y += Util.drawLines(graphics, Fonts.small, this.centerLines[i], 3, 120, y, 17) + 1, ++i) {}
            }
            if (this.messageEndTime > this.currentTime) {
                if (this.messageLines != null) {
                    int boxHeight = 2 + this.messageLines.length * Fonts.rowHeight + 2;
                    if (this.messageIcon != null) {
                        boxHeight += 2 + itemIcons[0].height;
                    }
                    int y = 320 - boxHeight >> 1;
                    graphics.setColor(0);
                    graphics.fillRect(0, y, 240, boxHeight);
                    y += 2;
                    if (this.messageIcon != null) {
                        this.messageIcon.draw(graphics, 120 - (this.messageIcon.width >> 1), y);
                        y += this.messageIcon.height + 2;
                    }
                    for (int j = 0; j < this.messageLines.length; ++j) {
                        graphics.setColor(16777215);
                        Util.drawString(graphics, Fonts.large, this.messageLines[j], 120, y, 17);
                        y += Fonts.rowHeight;
                    }
                } else {
                    final int iconY = 320 - itemIcons[0].height - 1;
                    itemIcons[ICON_SLOTS[6]].draw(graphics, 4 + Util.softkeyIcons[0].width, iconY);
                    this.pushClip(graphics, this.tickerLeft, 0, 240 - this.tickerLeft - animSheets[0].width - 2, 320);
                    final int textY = iconY + (itemIcons[0].height - Util.textHeight(Fonts.small, 3) >> 1);
                    graphics.setColor(16777215);
                    Util.drawLines(graphics, Fonts.large, this.tickerText, 3, this.tickerX, textY, 20);
                    this.restoreClip(graphics);
                }
            }
            if (this.letterboxHeight == 0 && this.fadeState == 0) {
                final int x = Util.leftHanded ? 2 : (240 - animSheets[0].width - 2);
                animSheets[0].draw(graphics, x, 320 - animSheets[0].height - 2);
            }
        }
    }

    public final void openMenu(final int menuId, final boolean menuInGame) {
        this.menuId = menuId;
        for (int i = 0; i < this.menuItems.length; ++i) {
            if (this.menuItems[i] == menuId) {
                this.menuIndex = i;
            }
        }
        this.menuInGame = menuInGame;
        this.menuCancelable = true;
        this.menuTitle = null;
        this.menuLabels = null;
        this.menuEnabled = null;
        this.menuCursor = 0;
        this.menuScroll = 0;
        if (Fonts.useBoardLineHeight) {
            this.menuRowHeight = Board.lineHeight;
        } else {
            this.menuRowHeight = Fonts.lineHeight;
        }
        this.menuConfirm = false;
        this.menuListTop = this.menuTopMargin + Util.textHeight(Fonts.large, 2) + Util.softkeyIcons[0].height + 12;
        if (!menuInGame) {
            this.menuListTop += this.menuExtraHeight;
        }
        this.menuListHeight = 320 - this.menuListTop - Util.softkeyIcons[0].height - 6;
        this.menuVisibleRows = (this.menuListHeight + this.menuRowGap) / (this.menuRowHeight + this.menuRowGap);
        switch (menuId) {
            case 0: {
                this.menuTitle = Board.text(44);
                this.buildMenuItems();
                break;
            }
            case 1: {
                this.menuTitle = Board.text(47);
                this.menuCancelable = false;
                this.buildMenuItems();
                break;
            }
            case 2: {
                // Map markers: x, y and marker kind for each party member and the current room.
                this.menuTitle = Board.text(46);
                this.menuCancelable = false;
                int member = 0;
                int marker = 0;
                while (member < 12) {
                    final int room = (member < 11) ? this.members[member].attributes[15] : this.currentIndex;
                    final int roomX = room % 4;
                    final int roomY = room / 4;
                    this.mapMarkers[marker] = (short) (roomX * roomSize + this.members[member].pixelX);
                    this.mapMarkers[marker + 1] = (short) (roomY * roomSize + this.members[member].pixelY);
                    if (member < 11) {
                        if (room != -1 && room < 16) {
                            this.mapMarkers[marker + 2] = (short) (this.members[member].flags[1] ? this.members[member].items[0].itemId : -1);
                        } else {
                            this.mapMarkers[marker + 2] = -3;
                        }
                    } else if (this.currentIndex >= 16) {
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
                this.menuTitle = Board.text(48);
                this.menuCancelable = false;
                this.buildMenuItems();
                break;
            }
            case 4: {
                if (menuInGame) {
                    if (this.stageChoice == 0) {
                        this.menuTitle = Board.text(49);
                    } else {
                        this.menuTitle = Board.text(45);
                    }
                } else {
                    this.menuTitle = Board.text(50);
                    this.menuCancelable = false;
                    this.stageChoice = -1;
                }
                this.buildMenuItems();
                break;
            }
            case 5: {
                this.menuTitle = Board.text(51);
                this.menuCancelable = false;
                this.buildMenuItems();
                break;
            }
            case 6: {
                this.menuConfirm = true;
                this.menuTitle = Board.text(52);
                this.buildMenuItems();
                break;
            }
            case 7: {
                this.menuConfirm = true;
                this.menuTitle = Board.text(53);
                this.buildMenuItems();
                break;
            }
            default:
                break;
        }
        this.setMode(1);
    }

    public final void openStage(final int stageChoice) {
        this.menuItems = MENU_ITEMS;
        this.stageChoice = stageChoice;
        this.openMenu(4, true);
    }

    public final void showMainMenu() {
        this.menuItems = MENU_ITEMS;
        this.openMenu(0, false);
    }
}
