/**
 * Animation tables, indexed by actor kind or effect id. A kind or effect with no entry is null:
 * the drawing code then uses frame 0 and the whole image.
 */
public final class GameData {
    static byte[][][][] motionData = new byte[40][][][];
    static byte[][][] frameOffsets = new byte[40][][];
    static byte[][][][] frameData = new byte[40][][][];
    static byte[][][][] spriteSets = new byte[40][][][];
    static byte[][][] spriteFrames = new byte[40][][];
    static byte[][][][] effectImages = new byte[2][][][];
    static byte[][][] effectClips = new byte[2][][];
    static byte[][][] frameTables = new byte[45][][];
    static byte[][][][] moduleTables = new byte[45][][][];
    /** Per effect id and variant: frames of {frame, flip, ticks, x offset, mirrored x offset, y offset}. */
    static byte[][][][] effectSequences = new byte[45][][][];
    /** Pending-effect scripts: rows of {command, tick, arguments...} (see EffectQueue). */
    static short[][][] actionScripts = {
        // A burst at the spot, a shake two ticks later, and the end.
        {{0, 0, 9, 0, -10, 0, 0}, {5, 2, 6, 3}, {7, 8}}};

    static {
        // Four frames of frame 0, unflipped, two ticks each and no offsets: eight ticks in all.
        byte[][] fourFrames = {{0, 0, 2, 0, 0, 0}, {0, 0, 2, 0, 0, 0}, {0, 0, 2, 0, 0, 0}, {0, 0, 2, 0, 0, 0}};
        // The effects that the jobs start: take-off and landing (0, 11, 39), recall (9, 30),
        // the title (1) and the script's shake (3).
        byte[] used = {0, 1, 3, 9, 11, 30, 39};
        for (int i = 0; i < used.length; i++) {
            // Every listed id shares this one array, so changing it for one id changes them all.
            effectSequences[used[i]] = new byte[][][]{fourFrames};
        }
    }
}
