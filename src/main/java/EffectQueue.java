/*
 * Keeps a shared list of running sprite animations and a list of script-driven spawners, and moves
 * both forward by one step per call. updateEffects draws each effect's current frame and advances
 * its frame index, frame timer and repeat count. When an effect finishes, it is removed in place
 * and the loop index is stepped back. Pending entries replay an action script tick by tick: they
 * spawn effects through addEffect or addEffectDetailed, remove effects by owner, or change shared
 * view state.
 */
import java.util.Vector;

public final class EffectQueue {
    public static Vector effects = new Vector();
    private static Vector pendingEffects = new Vector();
    /**
     * When set, effects draw on layer 1998 instead of their own layer, except ids 9 and 17, which
     * keep fixed layers, and id 29, which uses 1997 instead of 999.
     */
    public static boolean lowQuality = false;

    /**
     * Called when an effect has played to its end. A repeat count of -1 loops forever; otherwise
     * the count drops by one, and the effect is removed at zero or else restarts at frame 0. After
     * a removal it returns the index one lower, so the caller's increment does not skip the next
     * element. A count of 2 plays the sequence twice, while a count of 0 drops to -1 and then
     * loops endlessly.
     */
    private static int tickEffect(int[] eff, int effectIndex) {
        if (eff[7] != -1 && (eff[7] = eff[7] - 1) == 0) {
            effects.removeElementAt(effectIndex);
            effectIndex--;
        } else {
            eff[2] = 0;
        }
        return effectIndex;
    }

    public static void updateEffects() {
        for (int effectIndex = 0; effectIndex < effects.size(); effectIndex++) {
            int[] eff = (int[]) effects.elementAt(effectIndex);
            // A positive start delay keeps the effect hidden and still for that many calls.
            if (eff[9] > 0) {
                eff[9] = eff[9] - 1;
            } else {
                short id = (short) eff[3];
                byte[][] sqData = GameData.effectSequences[id][eff[11]];
                // Past the last frame, the effect stays invisible while the index counts up to the
                // minimum frame count. With 4 frames and a minimum of 7, the index moves 4 to 5, 5
                // to 6 and 6 to 7 over three blank calls, and then the repeat logic runs.
                if (eff[2] >= sqData.length) {
                    eff[2] = eff[2] + 1;
                    if (eff[2] >= eff[10]) {
                        effectIndex = tickEffect(eff, effectIndex);
                    }
                } else {
                    Object asset = Draw.getAsset(3, id);
                    if (asset == null) {
                        // The index steps back so the element that shifts into this slot is
                        // processed this frame.
                        effects.removeElementAt(effectIndex--);
                    } else if (id == 44 && (GameCanvas.screenState == 71 || GameCanvas.screenState == 20 || GameCanvas.screenState == 23 || GameCanvas.screenState == 22)) {
                        continue;
                    } else {
                        int layer = lowQuality ? 1998 : eff[5];
                        switch (id) {
                            case 9:
                                layer = 1000;
                                break;
                            case 17:
                                layer = 3000;
                                Draw.fillRect(Config.viewX, Config.viewY, Config.viewWidth, Config.viewHeight, true, (byte) 0, 0, 3000);
                                break;
                            case 29:
                                layer = lowQuality ? 1997 : 999;
                                GameState.effectLayer = 1996;
                                break;
                        }
                        // Frame record fields used here are: 0 frame number, 1 flip, 2 duration, 3
                        // and 4 the x offset for normal and mirrored drawing, and 5 the y offset.
                        // All offsets are negated.
                        int frame = Draw.readFrameValue(sqData[eff[2]], 0);
                        byte flip = (byte) Draw.readFrameValue(sqData[eff[2]], 1);
                        if (eff[4] == 1) {
                            flip = (byte) (flip ^ 1);
                        }
                        int offsetX = -Draw.readFrameValue(sqData[eff[2]], 3);
                        int offsetY = -Draw.readFrameValue(sqData[eff[2]], 4);
                        int offsetZ = -Draw.readFrameValue(sqData[eff[2]], 5);
                        if (id == 3) {
                            GameState.triggerEffect(5, 7);
                        } else if (GameData.frameTables[id] == null) {
                            Draw.drawImage(3, id, eff[0] + (eff[4] == 0 ? offsetX : offsetY), eff[1] + offsetZ, (byte) 2, flip, layer);
                        } else if (GameData.moduleTables[id] == null) {
                            Draw.drawFrame(3, id, eff[0] + (eff[4] == 0 ? offsetX : offsetY), eff[1] + offsetZ, GameData.frameTables[id][frame], (byte) 2, flip, layer);
                        } else {
                            Draw.drawModuleFrame(3, id, GameData.moduleTables[id], GameData.frameTables[id], eff[0] + (eff[4] == 0 ? offsetX : offsetY), eff[1] + offsetZ, frame, flip != 0, (byte) 2, layer);
                        }
                        // The timer is loaded from the frame's duration when a frame starts. A
                        // duration of 3 counts 2, 1, 0 and so shows the frame for three calls; a
                        // duration of 0 or 1 lasts one call.
                        if (eff[6] <= 0) {
                            eff[6] = Draw.readFrameValue(sqData[eff[2]], 2);
                        }
                        eff[6] = eff[6] - 1;
                        if (eff[6] <= 0) {
                            eff[2] = eff[2] + 1;
                            if (eff[2] >= Math.max(eff[10], sqData.length)) {
                                effectIndex = tickEffect(eff, effectIndex);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void addEffect(int x, int y, int code, int mirror, int layer) {
        addEffectDetailed(x, y, code, mirror, layer, 1, -1, 0, 0);
    }

    /**
     * Codes 41, 42 and 35 to 38 are folded into a base effect plus a variant index: 42 becomes 23
     * with variant 1, 41 becomes 25 with variant 1, and 37 becomes 34 with variant 3.
     * updateEffects drops the entry whenever Draw.getAsset returns null for it.
     */
    public static void addEffectDetailed(int x, int y, int code, int mirror, int layer, int repeat, int owner, int delay, int minFrames) {
        int animId = 0;
        if (code == 42) {
            animId = 1;
            code = 23;
        }
        if (code == 41) {
            animId = 1;
            code = 25;
        }
        if (code > 34 && code < 39) {
            animId = code - 34;
            code = 34;
        }
        Draw.loadAsset(3, code);
        // entry: x, y, frame, effect id, mirrored, layer, frame timer, repeats left (-1 = endless), owner, start delay, minimum frames, variant
        effects.addElement(new int[]{x, y, 0, code, mirror, layer, 0, repeat, owner, delay, minFrames, animId});
    }

    /**
     * Walks backwards so that removals do not shift entries not yet checked. An owner of -1
     * matches every effect added through addEffect.
     */
    public static void removeEffectsByOwner(int owner) {
        for (int i = effects.size() - 1; i >= 0; i--) {
            int[] eff = (int[]) effects.elementAt(i);
            if (eff[8] == owner) {
                effects.removeElementAt(i);
            }
        }
    }

    public static void addPendingEffect(int x, int y, int scriptId, int mirror, int layer) {
        pendingEffects.addElement(new int[]{x, y, 0, scriptId, mirror, layer});
    }

    /**
     * Each call runs every script row whose tick field equals the entry's current tick, then
     * advances that tick. So a tick-0 row runs on the first call after the entry is added.
     */
    public static void updatePendingEffects() {
        for (int i = 0; i < pendingEffects.size(); i++) {
            int[] eff = (int[]) pendingEffects.elementAt(i);
            short[][] sqData = GameData.actionScripts[eff[3]];
            int mirrored = eff[4] == 1 ? 1 : 0;
            int baseLayer = eff[5];
            for (int j = 0; j < sqData.length; j++) {
                short cmd = sqData[j][0];
                short targetTick = sqData[j][1];
                if (eff[2] == targetTick) {
                    switch (cmd) {
                        case 0:
                            short code = sqData[j][2];
                            // The x offset is negated for a mirrored entry, and the row's
                            // direction is flipped by XOR. Offset 10 with direction 1 on a
                            // mirrored entry spawns at x - 10 with direction 0.
                            int xt = eff[0] + (sqData[j][3] * (mirrored != 0 ? -1 : 1));
                            int yt = eff[1] + sqData[j][4];
                            int dir2 = (sqData[j][5] == 1) ^ (mirrored == 1) ? 1 : 0;
                            addEffect(xt, yt, code, dir2, baseLayer + sqData[j][6]);
                            break;
                        case 1:
                            short code2 = sqData[j][2];
                            int xt2 = eff[0] + (sqData[j][3] * (mirrored != 0 ? -1 : 1));
                            int yt2 = eff[1] + sqData[j][4];
                            int dir3 = (sqData[j][5] == 1) ^ (mirrored == 1) ? 1 : 0;
                            addEffectDetailed(xt2, yt2, code2, dir3, baseLayer + sqData[j][6], sqData[j][7], sqData[j][8], sqData[j][9], sqData[j][10]);
                            break;
                        case 3:
                            removeEffectsByOwner(sqData[j][2]);
                            break;
                        case 5:
                            GameState.triggerEffect(sqData[j][3], sqData[j][2]);
                            break;
                        case 6:
                            GameState.viewOffsetX = sqData[j][2];
                            GameState.viewOffsetY = sqData[j][3];
                            break;
                        case 7:
                            // Stepping i back keeps the next entry from being skipped. Later rows
                            // with the same tick still run in this call, and the increment below
                            // then only touches the detached array.
                            pendingEffects.removeElementAt(i);
                            i--;
                            break;
                    }
                }
            }
            eff[2] = eff[2] + 1;
        }
    }
}
