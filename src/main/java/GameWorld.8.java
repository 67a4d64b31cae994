import java.util.Vector;
import javax.microedition.lcdui.Image;

public final class GameWorld {

    public static final int[] defaultLimits = {800, 1000, 1000};

    public static final int[] bandCounts = {128, 128, 128};

    public static final byte[] pageIds = {70, 71};

    public static byte[] dataBlockB;

    public static final byte[] itemCodes = {72, 73, 74, 75, 76, 77};

    public static byte[] dataBlockC;

    public static final byte[] equipmentIds = {2, 3, 12, 13, 0, 4, 14, 15};

    public static final byte[] altGroupIds = {4, 14, 15, 3, 12, 13};

    public static final byte[] fireCodes = {4, 14, 15};

    public static final byte[] frameSetB = {3, 12, 13};

    public static byte[] dataBlockF;

    public static final byte[] fixedIds = {55};

    public static byte[] dataBlockG;

    public static final byte[] countKeys = {54, 5, 55, 10};

    public static byte[] dataBlockH;

    public static short[] costs;

    public static byte[][] animTables;

    public static byte[] dataBlob;

    public static byte[] auxData;

    public static byte[] dataBlockQ;

    public static byte[] dataBlockR;

    public static short[] valueTable;

    public int selectedIndex;

    public boolean active;

    public Actor actor;

    public CommandNode[] commandSlots = new CommandNode[11];

    public Actor[] actors = new Actor[12];

    public Image[] images;

    public static ScreenLayout display;

    public static final String[] labels;

    public int budget;

    public static final int[] defaultOrder;

    public int[] menuItems;

    public int mode;

    public String hint;

    public String[] hintLines;

    public boolean[] enabled;

    public int[] indices;

    public boolean[] checked;

    public boolean[] checked2;

    public boolean gameOver;

    public boolean bonusMode;

    public int lastKind = -1;

    public int[] itemIds;

    public int[] counters2;

    // (kind, item, amount) triples
    public short[] eventQueue2 = new short[0];

    public int animStepC;

    public short[] enemyTypes;

    public short[] enemyTimes;

    public short[] buildingTypes;

    public boolean[] bbGate = new boolean[40];

    public boolean[] lockTimer = new boolean[6];

    public boolean[] coverRect = new boolean[10];

    public short[] counterValues = new short[40];

    // records: count, (item, amount) pairs, count, (item, amount) pairs
    public short[] extraData = new short[0];

    public int difficulty = -1;

    public int lastSource = -1;

    public final void setTargets(int lastKind, int[] itemIds, int[] counters2) {
        this.lastKind = lastKind;
        this.itemIds = itemIds;
        this.counters2 = counters2;
        for (int i2 = 0; i2 < this.eventQueue2.length; i2 += 3) {
            Util.log(this.eventQueue2[i2] + "/" + this.eventQueue2[i2 + 1] + ": " + this.eventQueue2[i2 + 2]);
            for (int i3 = 0; i3 < this.itemIds.length; i3++) {
                if (this.lastKind == this.eventQueue2[i2] && this.eventQueue2[i2 + 1] == this.itemIds[i3]) {
                    this.counters2[i3] = this.counters2[i3] - this.eventQueue2[i2 + 2];
                }
            }
        }
        this.budget = getResourceCount(57);
        this.menuItems = defaultOrder;
        openMenu(6, false);
    }

    public final AEncounter[] collectBuildOrders() {
        AEncounter[] oAEncounterArr = new AEncounter[11];
        for (int i = 0; i < oAEncounterArr.length; i++) {
            if (this.commandSlots[i] != null && this.commandSlots[i].step < this.commandSlots[i].stepCount() - 1 && this.commandSlots[i].steps[this.commandSlots[i].step + 1] != null && this.commandSlots[i].steps[this.commandSlots[i].step + 1].command != null && this.commandSlots[i].steps[this.commandSlots[i].step + 1].command.kind == 11 && (this.commandSlots[i].steps[this.commandSlots[i].step + 1].command.args[0] == 2 || this.commandSlots[i].steps[this.commandSlots[i].step + 1].command.args[0] == 3)) {
                oAEncounterArr[i] = this.commandSlots[i].steps[this.commandSlots[i].step + 1].command;
            }
        }
        return oAEncounterArr;
    }

    public final String truncateText(String str, int i) {
        if (Util.textWidth(Config.useDefaultFont ? null : Config.font, str) > i) {
            int iTextWidth = Util.textWidth(Config.useDefaultFont ? null : Config.font, "...");
            while (true) {
                str = str.substring(0, str.length() - 3);
                if (Util.textWidth(Config.useDefaultFont ? null : Config.font, str) <= i - iTextWidth) {
                    break;
                }
            }
            str = str + "...";
        }
        return str;
    }

    public final void buildItemList() {
        int i = 231 - (display.panelWidth + Util.scale(8));
        int textWidth3 = i - Util.textWidth(Config.useDefaultFont ? null : Config.font, " ");
        clearCaches();
        Vector<String> vector = new Vector<>();
        Vector<Boolean> vector2 = null;
        Vector<Integer> vector3 = null;
        Vector<Boolean> vector4 = null;
        Vector<Boolean> vector5 = null;
        switch (this.mode) {
            case 0:
                vector5 = new Vector<>();
                vector3 = new Vector<>();
                if (this.enemyTypes.length == 0) {
                    this.gameOver = false;
                    vector.addElement(Board.getText(54));
                    break;
                } else {
                    vector2 = new Vector<>();
                    this.gameOver = true;
                    for (int i2 = 0; i2 < this.enemyTypes.length; i2++) {
                        if (!Util.contains(this.enemyTypes[i2], itemCodes)) {
                            vector.addElement(truncateText(this.enemyTimes[i2] + " x " + getUnitName(this.enemyTypes[i2]), textWidth3));
                            vector2.addElement(new Boolean(isAllowed(this.enemyTypes[i2])));
                            vector5.addElement(new Boolean(true));
                            vector3.addElement(new Integer(i2));
                        }
                    }
                    break;
                }
            case 1:
                vector5 = new Vector<>();
                for (int i3 = 0; i3 < this.buildingTypes.length; i3++) {
                    if (!isLocked(this.buildingTypes[i3])) {
                        vector.addElement(truncateText(getUnitName(this.buildingTypes[i3]), i));
                        vector5.addElement(new Boolean(true));
                        String text;
                        if (Util.contains(this.buildingTypes[i3], fireCodes)) {
                            text = Board.getTextWithIds(77 + Util.indexOf(this.buildingTypes[i3], equipmentIds) + 1, new int[]{87});
                        } else if (Util.contains(this.buildingTypes[i3], frameSetB)) {
                            text = Board.getTextWithIds(77 + Util.indexOf(this.buildingTypes[i3], equipmentIds) + 1, new int[]{86});
                        } else {
                            text = Board.getTextWithLists(77 + Util.indexOf(this.buildingTypes[i3], equipmentIds) + 1, null, null);
                        }
                        String[] strArrWrap = Util.wrap(text, textWidth3, Config.useDefaultFont ? null : Config.font);
                        for (int i4 = 0; i4 < strArrWrap.length; i4++) {
                            vector.addElement(" " + strArrWrap[i4]);
                            vector5.addElement(new Boolean(false));
                        }
                    }
                }
                if (vector.size() == 0) {
                    vector.addElement(Board.getText(55));
                    break;
                }
                break;
            default:
                break;
            case 3:
                vector5 = new Vector<>();
                AEncounter[] oAEncounterArrCollectBuildOrders = collectBuildOrders();
                int i6 = 0;
                for (int i7 = 0; i7 < oAEncounterArrCollectBuildOrders.length; i7++) {
                    if (oAEncounterArrCollectBuildOrders[i7] != null) {
                        i6++;
                    }
                }
                if (i6 == 0) {
                    vector.addElement(Board.getText(56));
                    vector5.addElement(new Boolean(false));
                    break;
                } else {
                    vector4 = new Vector<>();
                    int i8 = 0;
                    int i9 = 0;
                    while (i9 < i6) {
                        if (oAEncounterArrCollectBuildOrders[i8] != null) {
                            boolean zMeetsConditions = meetsConditions(oAEncounterArrCollectBuildOrders[i8]);
                            vector.addElement(getLabel(i8));
                            vector4.addElement(new Boolean(!zMeetsConditions));
                            vector5.addElement(new Boolean(true));
                            if ((oAEncounterArrCollectBuildOrders[i8].prereq != null && oAEncounterArrCollectBuildOrders[i8].prereq.code == 1007) || (oAEncounterArrCollectBuildOrders[i8].altCode != -1 && oAEncounterArrCollectBuildOrders[i8].altCode == 1007)) {
                                vector.addElement(truncateText(" " + Board.getText(263), textWidth3));
                                vector4.addElement(new Boolean(!zMeetsConditions));
                                vector5.addElement(new Boolean(false));
                            } else {
                                for (int i10 = 0; i10 < oAEncounterArrCollectBuildOrders[i8].pairs[0].length; i10++) {
                                    int i11 = oAEncounterArrCollectBuildOrders[i8].pairs[0][i10];
                                    int i12 = oAEncounterArrCollectBuildOrders[i8].pairs[1][i10];
                                    if (oAEncounterArrCollectBuildOrders[i8].args[0] == 2) {
                                        if (Util.contains(i11, itemCodes)) {
                                            vector.addElement(truncateText(" " + Board.getTextWithArgs(57, new String[]{getLabel(Util.valueAt(dataBlockC, i11))}), textWidth3));
                                        } else {
                                            vector.addElement(truncateText(" " + Math.min(getResourceCount(i11), i12) + "/" + i12 + " " + getUnitName(i11), textWidth3));
                                        }
                                    } else {
                                        vector.addElement(truncateText(" " + Math.min(this.counterValues[i11], i12) + "/" + i12 + " " + getItemName(i11), textWidth3));
                                    }
                                    vector4.addElement(new Boolean(!zMeetsConditions));
                                    vector5.addElement(new Boolean(false));
                                }
                            }
                            i9++;
                        }
                        i8++;
                    }
                    break;
                }
            case 7:
                vector2 = new Vector<>();
                vector3 = new Vector<>();
                vector5 = new Vector<>();
                for (int i13 = 0; i13 < this.enemyTypes.length; i13++) {
                    if (!Util.contains(this.enemyTypes[i13], dataBlockB) && !Util.contains(this.enemyTypes[i13], itemCodes)) {
                        vector.addElement(truncateText(this.enemyTimes[i13] + " x " + getUnitName(this.enemyTypes[i13]), textWidth3));
                        vector2.addElement(new Boolean(true));
                        vector3.addElement(new Integer(i13));
                        vector5.addElement(new Boolean(true));
                        vector.addElement(" " + Board.getTextWithArgs(69, new String[]{"" + costs[this.enemyTypes[i13]]}));
                        vector2.addElement(new Boolean(true));
                        vector3.addElement(new Integer(i13));
                        vector5.addElement(new Boolean(false));
                    }
                }
                if (vector.size() == 0) {
                    this.gameOver = false;
                    vector.addElement(Board.getText(71));
                    break;
                } else {
                    this.gameOver = true;
                    break;
                }
            case 6:
                vector2 = new Vector<>();
                vector3 = new Vector<>();
                vector4 = new Vector<>();
                vector5 = new Vector<>();
                for (int i17 = 0; i17 < this.itemIds.length; i17++) {
                    if (this.counters2[i17] == -1 || this.counters2[i17] > 0) {
                        boolean zBooleanValue = true;
                        if (Util.contains(this.itemIds[i17], altGroupIds)) {
                            int itemId = this.itemIds[i17];
                            int iValueAt = Util.valueAt(dataBlockG, itemId);
                            updateDirections();
                            if (Util.contains(itemId, fireCodes)) {
                                if (iValueAt <= this.lastSource) {
                                    zBooleanValue = false;
                                }
                            } else if (Util.contains(itemId, frameSetB) && iValueAt <= this.difficulty) {
                                zBooleanValue = false;
                            }
                        } else if (Util.contains(this.itemIds[i17], equipmentIds) && hasItem(this.itemIds[i17])) {
                            zBooleanValue = false;
                        }
                        if (zBooleanValue) {
                            int iValueAt2 = Util.valueAt(countKeys, this.itemIds[i17]);
                            String label;
                            if (iValueAt2 == -1) {
                                iValueAt2 = 1;
                                label = truncateText(getUnitName(this.itemIds[i17]), textWidth3);
                            } else {
                                label = truncateText(iValueAt2 + " x " + getUnitName(this.itemIds[i17]), textWidth3);
                            }
                            vector.addElement(label);
                            int atMax = getResourceCount(this.itemIds[i17]) >= 9999 ? 1 : 0;
                            boolean zBooleanValue2 = atMax == 0 && this.budget >= iValueAt2 * costs[this.itemIds[i17]];
                            vector2.addElement(new Boolean(zBooleanValue2));
                            vector3.addElement(new Integer(i17));
                            vector4.addElement(new Boolean(!zBooleanValue2));
                            vector5.addElement(new Boolean(true));
                            if (atMax != 0) {
                                vector.addElement(" " + Board.getText(72));
                            } else {
                                vector.addElement(Board.getTextWithArgs(69, new String[]{"" + (iValueAt2 == -1 ? (int) costs[this.itemIds[i17]] : iValueAt2 * costs[this.itemIds[i17]])}));
                            }
                            vector2.addElement(new Boolean(zBooleanValue2));
                            vector3.addElement(new Integer(i17));
                            vector4.addElement(new Boolean(!zBooleanValue2));
                            vector5.addElement(new Boolean(false));
                        }
                    }
                }
                if (vector.size() == 0) {
                    this.gameOver = false;
                    vector.addElement(Board.getText(70));
                    break;
                } else {
                    this.gameOver = true;
                    break;
                }
            case 4:
                vector4 = new Vector<>();
                vector5 = new Vector<>();
                if (this.gameOver) {
                    vector2 = new Vector<>();
                    vector3 = new Vector<>();
                }
                int i18 = 0;
                int i19 = 0;
                while (i18 < this.extraData.length) {
                    boolean zBooleanValue3 = false;
                    Vector vector6 = new Vector();
                    StringBuffer sb = new StringBuffer();
                    int i20 = 0;
                    short s = this.extraData[i18];
                    i18++;
                    int i21 = i18 + (s << 1);
                    while (i18 < i21) {
                        short s2 = this.extraData[i18];
                        short s3 = this.extraData[i18 + 1];
                        if (hasItemCount(s2, s3)) {
                            i20++;
                        }
                        vector6.addElement(" " + s3 + " x " + getUnitName(s2));
                        i18 += 2;
                    }
                    boolean zBooleanValue4 = i20 == s;
                    int i22 = this.extraData[i18] << 1;
                    i18++;
                    int i23 = i18 + i22;
                    while (i18 < i23) {
                        short s4 = this.extraData[i18];
                        short s5 = this.extraData[i18 + 1];
                        if (this.animStepC == -1 || (this.animStepC == 0 && Util.contains(s4, dataBlockF)) || (this.animStepC == 1 && Util.contains(s4, fixedIds))) {
                            zBooleanValue3 = true;
                        }
                        sb.append(getUnitName(s4));
                        if (s5 > 1) {
                            sb.append(" x " + s5);
                        }
                        i18 += 2;
                    }
                    if (!this.gameOver || (zBooleanValue4 && zBooleanValue3)) {
                        vector.addElement(truncateText(sb.toString(), i));
                        vector4.addElement(new Boolean(!zBooleanValue4));
                        vector5.addElement(new Boolean(true));
                        if (this.gameOver) {
                            vector3.addElement(new Integer(i19));
                            vector2.addElement(new Boolean(zBooleanValue4));
                        }
                        for (int i24 = 0; i24 < vector6.size(); i24++) {
                            vector.addElement(truncateText((String) vector6.elementAt(i24), textWidth3));
                            vector4.addElement(new Boolean(!zBooleanValue4));
                            vector5.addElement(new Boolean(false));
                            if (this.gameOver) {
                                vector3.addElement(new Integer(i19));
                                vector2.addElement(new Boolean(zBooleanValue4));
                            }
                        }
                    }
                    i19++;
                }
                if (vector.size() == 0) {
                    String emptyText;
                    if (this.bonusMode) {
                        emptyText = this.animStepC == 0 ? Board.getText(60) : Board.getText(61);
                    } else {
                        emptyText = this.animStepC == 0 ? Board.getText(58) : Board.getText(59);
                    }
                    String[] strArrWrap2 = Util.wrap(emptyText, 230, Config.useDefaultFont ? null : Config.font);
                    for (int i25 = 0; i25 < strArrWrap2.length; i25++) {
                        vector.addElement(strArrWrap2[i25]);
                        vector5.addElement(new Boolean(true));
                    }
                    vector4 = null;
                    this.gameOver = false;
                }
                break;
            case 5:
                vector5 = new Vector<>();
                int i27 = 0;
                int length = this.bbGate.length + this.lockTimer.length + this.coverRect.length;
                int i28 = 0;
                for (int i29 = 0; i29 < this.bbGate.length; i29++) {
                    if (this.bbGate[i29]) {
                        String[] strArrWrap3 = Util.wrap((i28 + 1) + ". " + getItemName(i29), textWidth3, Config.useDefaultFont ? null : Config.font);
                        for (int i30 = 0; i30 < strArrWrap3.length; i30++) {
                            vector.addElement(" " + strArrWrap3[i30]);
                            vector5.addElement(new Boolean(false));
                        }
                        String[] strArrWrap4 = Util.wrap(getHelpText(dataBlockQ[i28]) + ", " + getTipText(dataBlockR[i28]) + ", " + typeLabel(i28), textWidth3, Config.useDefaultFont ? null : Config.font);
                        for (int i31 = 0; i31 < strArrWrap4.length; i31++) {
                            vector.addElement(" " + strArrWrap4[i31]);
                            vector5.addElement(new Boolean(false));
                        }
                        i27++;
                    } else {
                        if (i28 >= 10 && i28 <= 19) {
                            vector.addElement((i28 + 1) + ". " + Board.getText(62));
                        } else if (i28 >= 0 && i28 <= 9) {
                            vector.addElement((i28 + 1) + ". " + Board.getText(63));
                        } else if (i28 >= 30 && i28 <= 39) {
                            vector.addElement((i28 + 1) + ". " + Board.getText(67));
                        } else {
                            vector.addElement((i28 + 1) + ". " + Board.getText(64));
                        }
                        vector5.addElement(new Boolean(true));
                    }
                    i28++;
                }
                int i32 = 0;
                while (i32 < this.lockTimer.length) {
                    if (this.lockTimer[i32]) {
                        vector.addElement((i28 + 1) + ". " + getUnitName(26 + i32));
                        vector5.addElement(new Boolean(true));
                        String[] strArrWrap5 = Util.wrap(Board.getTextWithArgs(68, new String[]{"" + costs[26 + i32]}) + ", " + Board.getText(74), textWidth3, Config.useDefaultFont ? null : Config.font);
                        for (int i33 = 0; i33 < strArrWrap5.length; i33++) {
                            vector.addElement(" " + strArrWrap5[i33]);
                            vector5.addElement(new Boolean(false));
                        }
                        i27++;
                    } else {
                        vector.addElement((i28 + 1) + ". " + Board.getText(65));
                        vector5.addElement(new Boolean(true));
                    }
                    i32++;
                    i28++;
                }
                int i34 = 0;
                while (i34 < this.coverRect.length) {
                    if (this.coverRect[i34]) {
                        int unitId = 16 + i34;
                        vector.addElement((i28 + 1) + ". " + getUnitName(unitId));
                        vector5.addElement(new Boolean(true));
                        String detail;
                        if (unitId >= 21 && unitId <= 25) {
                            detail = Board.getText(73) + ", " + difficultyLabel(unitId);
                        } else {
                            detail = Board.getTextWithArgs(68, new String[]{"" + costs[unitId]}) + ", " + difficultyLabel(unitId);
                        }
                        String[] strArrWrap7 = Util.wrap(detail, textWidth3, Config.useDefaultFont ? null : Config.font);
                        for (int i36 = 0; i36 < strArrWrap7.length; i36++) {
                            vector.addElement(" " + strArrWrap7[i36]);
                            vector5.addElement(new Boolean(false));
                        }
                        i27++;
                    } else {
                        vector.addElement((i28 + 1) + ". " + Board.getText(66));
                        vector5.addElement(new Boolean(true));
                    }
                    i34++;
                    i28++;
                }
                this.hint = Board.getText(51) + " (" + ((i27 * 100) / length) + "%)";
                break;
        }
        this.hintLines = new String[vector.size()];
        vector.copyInto(this.hintLines);
        if (vector2 != null) {
            this.checked2 = new boolean[vector2.size()];
            for (int i37 = 0; i37 < this.checked2.length; i37++) {
                this.checked2[i37] = vector2.elementAt(i37).booleanValue();
            }
        }
        if (vector3 != null) {
            this.indices = new int[vector3.size()];
            for (int i38 = 0; i38 < this.indices.length; i38++) {
                this.indices[i38] = vector3.elementAt(i38).intValue();
            }
        }
        if (vector4 != null) {
            this.checked = new boolean[vector4.size()];
            for (int i39 = 0; i39 < this.checked.length; i39++) {
                this.checked[i39] = vector4.elementAt(i39).booleanValue();
            }
        }
        if (vector5 != null) {
            this.enabled = new boolean[vector5.size()];
            for (int i40 = 0; i40 < this.enabled.length; i40++) {
                this.enabled[i40] = vector5.elementAt(i40).booleanValue();
            }
        }
    }
}
