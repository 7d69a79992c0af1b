import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator (headless, in this JVM), then steps its frames itself:
 * the MIDlet's own frame thread is slowed to one frame in 32 s and the canvas is taken off the
 * display, so every frame the tests see is one they painted.
 */
public abstract class GameHarness {
    /**
     * Negative codes are the arrow, fire and soft keys; '*', '7' and '9' are sent as their char
     * codes.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final Image screen;

    static {
        // Short.MAX_VALUE ms is about 32.8 s between the MIDlet's own frames, so only frames()
        // moves the game on.
        GMIDlet.sleepMs = Short.MAX_VALUE;
        org.microemu.app.Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "GMIDlet"});
        // A Form takes the display so the emulator does not paint the canvas alongside the tests.
        Display.getDisplay(GMIDlet.instance).setCurrent(new Form("tests"));
        // 240×320, the size the touch and pixel checks assume, e.g. the soft key corner at (215,
        // 295).
        screen = Image.createImage(240, 320);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.instance.paint(screen.getGraphics());
        }
    }

    /** A key pressed, one frame, and released. */
    static void press(int key) {
        GameCanvas.instance.keyPressed(key);
        frames(1);
        GameCanvas.instance.keyReleased(key);
    }

    /** Paints frames until the screen is reached (at most 2000). */
    static void until(int screenState) {
        // The 2000-frame cap ends in a failed assert rather than a hang when the screen never
        // comes.
        for (int i = 0; i < 2000 && GameCanvas.screenState != screenState; i++) {
            frames(1);
        }
        assertEquals(screenState, GameCanvas.screenState);
    }

    /** Paints frames until the overlay is closed. */
    static void untilOverlayClosed() {
        for (int i = 0; i < 2000 && GameCanvas.subState != 0; i++) {
            frames(1);
        }
        assertEquals(0, GameCanvas.subState);
    }

    /** From wherever the game is, back to the title's menu with its intro played. */
    static void toTitle() {
        // Both checks run in turn, so if FIRE on -5 leads to -2, that screen gets its own FIRE.
        if (GameCanvas.screenState == -5) {
            press(FIRE);
        }
        if (GameCanvas.screenState == -2) {
            press(FIRE);
        } else {
            GameCanvas.subState = 0;
            GameState.current.switchMode((byte) 3, (byte) 2);
        }
        until(-52);
        press(SOFT_RIGHT);
        until(2);
        // 110 frames let the title's intro finish before a caller presses anything.
        frames(110);
    }

    /** A new game from the title, on the map at its start. */
    static void newGame() {
        toTitle();
        // With a save, FIRE on the first item opens the save slots (27), so one RIGHT comes first.
        if (SaveData.hasAnySave()) {
            press(RIGHT);
        }
        press(FIRE);
        until(8);
    }

    static SpriteActor player() {
        return GameState.sprites[GameState.playerId];
    }

    /** Holds a direction until the player has moved one tile (or 20 frames, when blocked). */
    static void step(int key) {
        SpriteActor p = player();
        int x = p.posX, y = p.posY;
        GameCanvas.instance.keyPressed(key);
        // The 20-frame cap keeps a step into a wall from looping forever.
        for (int i = 0; i < 20 && p.posX == x && p.posY == y; i++) {
            frames(1);
        }
        GameCanvas.instance.keyReleased(key);
        frames(6);
    }
}
