/**
 * Player options and the state that defeat and the panels read.
 */
public final class Input {
    static boolean soundOn = true;
    /** Reloads left after a defeat; at 0 a defeat ends the game. */
    static int lives = 1;
    /** Set by a script step: a defeat then revives at GameState.revivePoint. */
    static boolean autoRevive;

    /** Picks what panel 71 lists: 0 the shop, 2 the party's status, 8 the goods. */
    static void setMode(byte mode) {
        // Panel 71's update and paint read Stage.mode to choose what they list.
        Stage.mode = mode;
    }
}
