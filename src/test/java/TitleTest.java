/*
 * Checks the screens before play: the sound prompt with its loading tip, the title menu and its
 * wrap, the exit question, pausing and touch input. Screens are set directly with setScreen where
 * a test needs a particular start. soundBackOn restores the shared sound flag that these tests
 * switch off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class TitleTest extends GameHarness {
    @After
    public void soundBackOn() {
        Input.soundOn = true;
    }

    @Test
    public void soundPromptLoadsWithATipThenPromoLeadsToTitle() {
        toTitle();
        GameCanvas.setScreen((byte) -2);
        // SOFT_RIGHT on the sound prompt turns sound off and moves to loading (-1), and the screen
        // is still -1 after one frame.
        press(SOFT_RIGHT);
        assertFalse(Input.soundOn);
        assertEquals(-1, GameCanvas.screenState);
        frames(1);
        assertEquals(-1, GameCanvas.screenState);
        boolean tipShown = false;
        int[] row = new int[240];
        // Any non-black pixel in rows 110 to 199 counts as the tip. The mask drops the alpha byte,
        // so only the colour is tested.
        for (int y = 110; y < 200 && !tipShown; y++) {
            screen.getRGB(row, 0, 240, 0, y, 240, 1);
            for (int x = 0; x < 240; x++) {
                tipShown |= (row[x] & 0xffffff) != 0;
            }
        }
        assertTrue("a loading tip is drawn", tipShown);
        until(-52);
        press(SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void titleMenuWrapsAndOpensHelpSettingsAbout() {
        toTitle();
        // The title selection wraps: LEFT from 0 goes to 6, and RIGHT from 6 goes back to 0.
        press(LEFT);
        assertEquals(6, GameCanvas.stepCounter);
        press(RIGHT);
        assertEquals(0, GameCanvas.stepCounter);
        int[] opens = {4, 5, 7};
        // Each round presses RIGHT item times from a return to the title, reaching items 2, 3 and
        // 4, which open screens 4, 5 and 7. Item 3 also toggles sound twice.
        for (int item = 2; item <= 4; item++) {
            for (int i = 0; i < item; i++) {
                press(RIGHT);
            }
            press(FIRE);
            assertEquals(opens[item - 2], GameCanvas.screenState);
            if (item == 3) {
                press(FIRE);
                assertFalse(Input.soundOn);
                press(FIRE);
                assertTrue(Input.soundOn);
            }
            press(SOFT_RIGHT);
            assertEquals(2, GameCanvas.screenState);
        }
    }

    @Test
    public void exitItemAsksAndLeftSoftKeyGoesBack() {
        toTitle();
        // LEFT from item 0 wraps to the last item, 6, which asks before exiting (-50).
        press(LEFT);
        press(FIRE);
        assertEquals(-50, GameCanvas.screenState);
        press(SOFT_LEFT);
        assertEquals(2, GameCanvas.screenState);
    }

    @Test
    public void pauseDropsKeysUntilRightSoftKeyResumes() {
        newGame();
        press('9');
        frames(3);
        // showNotify during play pauses the game on screen 10, where FIRE is dropped. The text box
        // opened by the locked '9' survives the pause.
        GameCanvas.instance.showNotify();
        assertEquals(10, GameCanvas.screenState);
        press(FIRE);
        assertEquals(10, GameCanvas.screenState);
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
        frames(10);
        assertEquals("the text box still waits for its key", 1, GameCanvas.subState);
        press(FIRE);
        untilOverlayClosed();
        GameCanvas.setScreen((byte) -50);
        GameCanvas.instance.showNotify();
        assertEquals("screens before the game are not paused", -50, GameCanvas.screenState);
        press(SOFT_LEFT);
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void touchInTheRightCornerIsTheRightSoftKey() {
        toTitle();
        GameCanvas.setScreen((byte) -52);
        // A touch at the screen centre does nothing, while a touch near the bottom-right corner of
        // the 240×320 screen acts as SOFT_RIGHT.
        GameCanvas.instance.pointerPressed(120, 160);
        assertEquals(-52, GameCanvas.screenState);
        GameCanvas.instance.pointerPressed(215, 295);
        assertEquals(2, GameCanvas.screenState);
    }
}
