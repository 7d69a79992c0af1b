/*
 * Persists game progress in one record store, with save slots in records 1 and 2 and a settings
 * record at 3. A save runs in steps through slotAction: step 2 snapshots the header fields, step 3
 * opens the store, and step 4 serializes the whole game state, writes the record and closes the
 * store. loadSlot reads the same layout back, either only the header for listing a slot or the
 * full state. Any change to the write order must therefore be made in both methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class SaveData {
    private static RecordStore store;
    private static String storeName = "sg_rpg";
    static byte slotCount = 2;
    /**
     * Per slot, the month, day, hour and minute of the last save. A day of 0 marks an empty slot.
     */
    static byte[][] saveTimes = new byte[slotCount][4];
    /**
     * The party ids and their levels per slot, filled by slotAction step 2 or read back by
     * loadSlot.
     */
    static short[][] teamSlots = new short[slotCount][];
    static byte[][] teamLevels = new byte[slotCount][];
    static String[] slotNames = new String[slotCount];

    /**
     * Failures are ignored and leave store unchanged, so later calls may reach a null or closed
     * store and fail inside their own catch.
     */
    private static void openStore() {
        try {
            store = RecordStore.openRecordStore(storeName, true);
        } catch (Exception e) {
        }
    }

    private static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Only writes to an empty store: two 4-byte zero records become slots 1 and 2, and the
     * PayPoint enabled bytes become record 3. PayPoint must already be constructed at this point.
     */
    public static void init() {
        openStore();
        try {
            if (store.getNumRecords() < 1) {
                byte[] emptyTimes = {0, 0, 0, 0};
                store.addRecord(emptyTimes, 0, emptyTimes.length);
                store.addRecord(emptyTimes, 0, emptyTimes.length);
                store.addRecord(PayPoint.enabled, 0, PayPoint.enabled.length);
            }
        } catch (Exception e) {
        }
        closeStore();
    }

    /**
     * Checks the day byte, which Calendar never reports as 0, so a zeroed placeholder counts as no
     * save.
     */
    static boolean hasAnySave() {
        for (int i = 0; i < slotCount; i++) {
            if (saveTimes[i][1] != 0) {
                return true;
            }
        }
        return false;
    }

    static void loadSettings() {
        openStore();
        try {
            // Record 3 is read as a boolean for SpriteActor.dropPending followed by the enabled
            // bytes. read fills at most enabled.length bytes.
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
            SpriteActor.dropPending = dis.readBoolean();
            dis.read(PayPoint.enabled);
            dis.close();
        } catch (Exception e) {
        }
        closeStore();
    }

    /**
     * Only step 8 returns true. Steps 2 and 3, step 4 whether or not the write succeeds, and any
     * other step all return false. Step 4 relies on the store opened by step 3 and the fields
     * filled by step 2.
     */
    static boolean slotAction(int slot, int step) {
        switch (step) {
            case 2:
                GameState.storePosition(GameState.heroes[GameState.heroIndex].posX(), GameState.heroes[GameState.heroIndex].posY(), GameState.heroes[GameState.heroIndex].facing, GameState.heroes[GameState.heroIndex].mapIndex);
                Calendar c = Calendar.getInstance();
                // The month is counted from 0, hence +1.
                saveTimes[slot][0] = (byte) (c.get(Calendar.MONTH) + 1);
                saveTimes[slot][1] = (byte) c.get(Calendar.DAY_OF_MONTH);
                saveTimes[slot][2] = (byte) c.get(Calendar.HOUR_OF_DAY);
                saveTimes[slot][3] = (byte) c.get(Calendar.MINUTE);
                // The slot holds the live partyIds array itself, so later party changes show in it
                // until the next save or load.
                teamSlots[slot] = GameState.partyIds;
                teamLevels[slot] = new byte[GameState.partyIds.length];
                for (int i = 0; i < GameState.partyIds.length; i++) {
                    teamLevels[slot][i] = GameState.fighters[GameState.partyIds[i]].level;
                }
                slotNames[slot] = GameState.player.name;
                break;
            case 3:
                openStore();
                break;
            case 4:
                try {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    DataOutputStream dos = new DataOutputStream(baos);
                    // Starts with the header that loadSlot reads without complete: the name, four
                    // time bytes, a team count byte, the ids as shorts, and one level byte each.
                    dos.writeUTF(slotNames[slot]);
                    for (int i2 = 0; i2 < saveTimes[slot].length; i2++) {
                        dos.writeByte(saveTimes[slot][i2]);
                    }
                    dos.writeByte((byte) teamSlots[slot].length);
                    for (int i3 = 0; i3 < teamSlots[slot].length; i3++) {
                        dos.writeShort(teamSlots[slot][i3]);
                    }
                    for (int i4 = 0; i4 < teamLevels[slot].length; i4++) {
                        dos.writeByte(teamLevels[slot][i4]);
                    }
                    // Exactly 300 flag bytes, matching the fixed count loadSlot reads.
                    for (int i5 = 0; i5 < 300; i5++) {
                        dos.writeByte(StringUtil.gameFlags[i5]);
                    }
                    // Each tally list is written as a length byte and that many ints, with a null
                    // list written as length 0. loadSlot reads back exactly two lists, and each
                    // length has to stay within 0 to 127 to read back as written.
                    for (int i6 = 0; i6 < Tallies.counts.length; i6++) {
                        if (Tallies.counts[i6] == null) {
                            dos.writeByte(0);
                            System.out.println("write len = 0");
                        } else {
                            dos.writeByte((byte) Tallies.counts[i6].length);
                            System.out.println("write len = " + Tallies.counts[i6].length);
                            for (int j = 0; j < Tallies.counts[i6].length; j++) {
                                dos.writeInt(Tallies.counts[i6][j]);
                                System.out.println("write count = " + Tallies.counts[i6][j]);
                            }
                        }
                    }
                    dos.writeByte(GameState.chapter);
                    dos.writeByte(GameState.stage);
                    dos.writeInt(GameState.gold);
                    dos.writeInt(GameState.playTime);
                    dos.writeShort(GameState.storyStep);
                    dos.writeShort(GameState.questStep);
                    dos.writeShort(GameState.eventStep);
                    dos.writeBoolean(GameState.tutorialDone);
                    dos.writeByte(GameState.heroIndex);
                    dos.writeByte(GameState.mapId);
                    for (int i7 = 0; i7 < GameState.goods.length; i7++) {
                        dos.writeByte(GameState.goods[i7].amount);
                    }
                    dos.writeBoolean(Input.soundOn);
                    dos.writeShort(GameCanvas.hintStep);
                    dos.writeInt(GameState.stepCount);
                    dos.writeShort(GameState.encounterTimer);
                    short[][] points = null;
                    int size;
                    if ((size = GameState.savedPoints.size()) != 0) {
                        points = new short[size][];
                        for (int i8 = 0; i8 < size; i8++) {
                            points[i8] = (short[]) GameState.savedPoints.elementAt(i8);
                        }
                    }
                    // A 3-value point is followed by -1, while a 7-value point is written whole.
                    // For example, {5, 6, 7} is written as 5, 6, 7, -1 and loads as {5, 6, 7, 0,
                    // 0, 0, 0}.
                    if (points != null) {
                        dos.writeShort(points.length);
                        for (int i9 = 0; i9 < points.length; i9++) {
                            for (int j2 = 0; j2 < points[i9].length; j2++) {
                                dos.writeShort(points[i9][j2]);
                                // short entries are padded with -1 so the reader knows to stop
                                if (j2 == 2 && points[i9].length == 3) {
                                    dos.writeShort(-1);
                                }
                            }
                        }
                    } else {
                        dos.writeShort(0);
                    }
                    // Only type-5 map objects keep their state, written without a count, so
                    // loading needs the same objects in the same order.
                    for (int i10 = 0; i10 < GameState.mapObjects.length; i10++) {
                        if (GameState.mapObjects[i10].type == 5) {
                            dos.writeShort(GameState.mapObjects[i10].state);
                        }
                    }
                    dos.writeBoolean(GameState.eventFlag);
                    dos.writeByte((byte) GameState.partyIds.length);
                    for (int i11 = 0; i11 < GameState.partyIds.length; i11++) {
                        dos.writeShort(GameState.partyIds[i11]);
                    }
                    for (int i12 = 0; i12 < GameState.switches.length; i12++) {
                        dos.writeByte(GameState.switches[i12].value);
                    }
                    // A missing fighter is one -1 byte. Otherwise level, hp, mp, exp and skill
                    // points follow, then each skill slot: one -1 short if empty, or all of its
                    // shorts.
                    for (int i13 = 0; i13 < GameState.fighters.length; i13++) {
                        Fighter f = GameState.fighters[i13];
                        if (f == null) {
                            dos.writeByte(-1);
                        } else {
                            dos.writeByte(f.level);
                            dos.writeInt(f.hp);
                            dos.writeShort(f.mp);
                            dos.writeInt(f.exp);
                            dos.writeShort(f.skillPoints);
                            System.out.println("write point == " + f.skillPoints);
                            for (int j3 = 0; j3 < f.skills.length; j3++) {
                                if (f.skills[j3] == null) {
                                    dos.writeShort(-1);
                                } else {
                                    for (int k = 0; k < f.skills[j3].length; k++) {
                                        dos.writeShort(f.skills[j3][k]);
                                    }
                                }
                            }
                        }
                    }
                    byte[] record = baos.toByteArray();
                    baos.close();
                    dos.close();
                    try {
                        // Slot 0 maps to record 1 and slot 1 to record 2. If setting the record
                        // fails, it is appended instead.
                        store.setRecord(slot + 1, record, 0, record.length);
                    } catch (Exception e2) {
                        store.addRecord(record, 0, record.length);
                    }
                    // The store is closed here, so each save needs step 3 again first.
                    store.closeRecordStore();
                    break;
                } catch (Exception se) {
                    se.printStackTrace();
                    closeStore();
                    return false;
                }
            case 8:
                return true;
        }
        return false;
    }

    /**
     * With complete false, only the header is read, which is enough to list the slot. With true,
     * the game state is replaced in the order step 4 wrote it. On any failure, such as a missing
     * or short record, the method closes the store and returns false, possibly after part of the
     * state has already been overwritten.
     */
    static boolean loadSlot(int slot, boolean complete) {
        openStore();
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(slot + 1)));
            slotNames[slot] = dis.readUTF();
            for (int i = 0; i < saveTimes[slot].length; i++) {
                saveTimes[slot][i] = dis.readByte();
            }
            short teamCount = dis.readByte();
            teamSlots[slot] = new short[teamCount];
            teamLevels[slot] = new byte[teamCount];
            for (int i2 = 0; i2 < teamSlots[slot].length; i2++) {
                teamSlots[slot][i2] = dis.readShort();
            }
            for (int i3 = 0; i3 < teamLevels[slot].length; i3++) {
                teamLevels[slot][i3] = dis.readByte();
            }
            if (complete) {
                StringUtil.gameFlags = new byte[300];
                for (int i4 = 0; i4 < 300; i4++) {
                    StringUtil.gameFlags[i4] = dis.readByte();
                }
                for (int i5 = 0; i5 < 2; i5++) {
                    byte len = dis.readByte();
                    Tallies.counts[i5] = new int[len];
                    for (int j = 0; j < len; j++) {
                        Tallies.counts[i5][j] = dis.readInt();
                    }
                }
                GameState.chapter = dis.readByte();
                GameState.stage = dis.readByte();
                GameState.gold = dis.readInt();
                GameState.playTime = dis.readInt();
                GameState.storyStep = dis.readShort();
                GameState.questStep = dis.readShort();
                GameState.eventStep = dis.readShort();
                GameState.tutorialDone = dis.readBoolean();
                GameState.heroIndex = dis.readByte();
                GameState.mapId = dis.readByte();
                for (int i6 = 0; i6 < GameState.goods.length; i6++) {
                    GameState.goods[i6].amount = dis.readByte();
                }
                Input.soundOn = dis.readBoolean();
                GameCanvas.hintStep = dis.readShort();
                GameState.stepCount = dis.readInt();
                GameState.encounterTimer = dis.readShort();
                GameState.savedPoints.removeAllElements();
                short pointCount = dis.readShort();
                if (pointCount > 0) {
                    // Every loaded point gets seven shorts. A -1 after the third value leaves the
                    // last four at 0.
                    short[][] points = new short[pointCount][7];
                    for (int i7 = 0; i7 < points.length; i7++) {
                        points[i7][0] = dis.readShort();
                        points[i7][1] = dis.readShort();
                        points[i7][2] = dis.readShort();
                        short next = dis.readShort();
                        if (next != -1) {
                            points[i7][3] = next;
                            points[i7][4] = dis.readShort();
                            points[i7][5] = dis.readShort();
                            points[i7][6] = dis.readShort();
                        }
                        GameState.savedPoints.addElement(points[i7]);
                    }
                }
                for (int i8 = 0; i8 < GameState.mapObjects.length; i8++) {
                    if (GameState.mapObjects[i8].type == 5) {
                        GameState.mapObjects[i8].state = dis.readShort();
                    }
                }
                GameState.eventFlag = dis.readBoolean();
                GameState.partyIds = new short[dis.readByte()];
                for (int i9 = 0; i9 < GameState.partyIds.length; i9++) {
                    GameState.partyIds[i9] = dis.readShort();
                }
                for (int i10 = 0; i10 < GameState.switches.length; i10++) {
                    GameState.switches[i10].value = dis.readByte();
                }
                // Fighters are reset before reading. A -1 level leaves that fighter as reset, and
                // every other entry is written into the object at that index.
                GameState.resetFighters();
                for (int i11 = 0; i11 < GameState.fighters.length; i11++) {
                    Fighter f = GameState.fighters[i11];
                    byte level = dis.readByte();
                    if (level != -1) {
                        f.level = level;
                        f.levelInfo = GameState.getLevelInfo(f.level);
                        f.hp = dis.readInt();
                        f.mp = dis.readShort();
                        f.exp = dis.readInt();
                        f.skillPoints = dis.readShort();
                        System.out.println("read fighter name == " + f.name);
                        System.out.println("read fighter point == " + f.skillPoints);
                        for (int j2 = 0; j2 < f.skills.length; j2++) {
                            short skillId = dis.readShort();
                            if (skillId == -1) {
                                f.skills[j2] = null;
                            } else {
                                // Each filled skill slot is read as six shorts, the first being
                                // the id already read.
                                f.skills[j2] = new short[6];
                                f.skills[j2][0] = skillId;
                                for (int k = 1; k < f.skills[j2].length; k++) {
                                    f.skills[j2][k] = dis.readShort();
                                }
                            }
                        }
                        // Stats are recomputed from the loaded level and skills, and hp and mp are
                        // clamped to the new maximums. exp is put back afterwards, so the stored
                        // value survives recalcStats.
                        int savedExp = f.exp;
                        f.recalcStats();
                        f.hp = Math.min(f.hp, f.maxHp);
                        f.mp = (short) Math.min(f.mp, f.maxMp);
                        f.exp = savedExp;
                    }
                }
            }
            dis.close();
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeStore();
            return false;
        }
    }
}
