/*
 * Runs the guide NPC's script through its choice menu and checks the flags, overlays and screens
 * each choice leads to. talkToGuide walks a fixed path from the start tile and presses FIRE to
 * open the menu, and choose picks an entry by counting DOWN presses. Stage.scriptIndex is -1 when
 * no script runs, and GameCanvas.subState is 0 when no overlay is open.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** NPC scripts, their steps and the overlays they open. */
public class ScriptTest extends GameHarness {

    /** A new game, walked next to the guide (col 12 row 8) facing it, and fire. */
    private static void talkToGuide() {
        step(UP);
        step(RIGHT);
        step(RIGHT);
        step(UP);
        step(UP);
        press(FIRE);
    }

    /** Talks to the guide and picks a choice of its menu. */
    private static void choose(int choice) {
        talkToGuide();
        assertEquals(4, GameCanvas.subState);
        for (int i = 0; i < choice; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    @Test
    public void fireWithNoNpcInFrontDoesNothing() {
        newGame();
        press(FIRE);
        frames(5);
        assertEquals(-1, Stage.scriptIndex);
        assertEquals(0, GameCanvas.subState);
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void guideScriptRunsFlagStepsThenPortraitDialogPagesAndEnds() {
        newGame();
        choose(0);
        // Choice 0's flag steps all take effect immediately: features 6 and 9, game flag 1 and
        // switch 0 are set before any frame is painted.
        assertEquals(1, StringUtil.unlocked[6]);
        assertEquals(1, StringUtil.unlocked[9]);
        assertEquals(1, StringUtil.gameFlags[1]);
        assertEquals(1, GameState.switches[0].value);
        frames(1);
        assertEquals(2, GameCanvas.subState);
        // A FIRE while a page is still being written completes it, and the next FIRE turns the
        // page.
        press(FIRE); // fills page 1
        press(FIRE); // page 2
        press(FIRE); // fills page 2
        assertEquals(2, GameCanvas.subState);
        press(FIRE);
        frames(1);
        assertEquals(0, GameCanvas.subState);
        assertEquals(-1, Stage.scriptIndex);
    }

    @Test
    public void choiceMenuMovesClampedAndCancelGivesMinusOneAndTheCancelText() {
        newGame();
        talkToGuide();
        // The cursor stops at both ends: UP at 0 stays at 0, and six DOWNs stop at 4, so the menu
        // has entries 0 to 4.
        press(UP);
        assertEquals(0, GameCanvas.menuSelection);
        for (int i = 0; i < 6; i++) {
            press(DOWN);
        }
        assertEquals(4, GameCanvas.menuSelection);
        // Cancelling sets the selection to -1. The script then shows a text box before it ends.
        press(SOFT_RIGHT);
        assertEquals(-1, GameCanvas.menuSelection);
        frames(1);
        assertEquals(1, GameCanvas.subState);
        frames(3);
        press(FIRE);
        untilOverlayClosed();
        frames(1);
        assertEquals(-1, Stage.scriptIndex);
    }

    @Test
    public void showRunsTitleCreditsAndActorStepsToTheEndIgnoringMapKeys() {
        newGame();
        choose(1);
        frames(1);
        assertEquals(6, GameCanvas.subState);
        // The title overlay (6) ignores FIRE and leaves on SOFT_RIGHT for the credits (3). The
        // credits ignore SOFT_LEFT until 30 frames have passed.
        press(FIRE);
        assertEquals(6, GameCanvas.subState);
        press(SOFT_RIGHT);
        frames(1);
        assertEquals(3, GameCanvas.subState);
        press(SOFT_LEFT);
        assertEquals(3, GameCanvas.subState);
        frames(30);
        press(SOFT_LEFT);
        assertEquals(0, GameCanvas.subState);
        frames(1);
        assertTrue(Stage.scriptIndex > -1);
        SpriteActor p = player(), guide = GameState.sprites[4];
        int x = p.posX, y = p.posY;
        // While the script moves actors, '*' and arrow keys do nothing: the screen stays at 8 and
        // the player keeps its place.
        press('*');
        step(DOWN);
        assertEquals(8, GameCanvas.screenState);
        assertEquals(x, p.posX);
        assertEquals(y, p.posY);
        int top = guide.posY;
        // The lowest y seen shows that the guide walks up to 128 before ending at 192, 144.
        for (int i = 0; i < 1000 && Stage.scriptIndex > -1; i++) {
            frames(1);
            top = Math.min(top, guide.posY);
        }
        assertEquals(-1, Stage.scriptIndex);
        assertEquals(128, top);
        assertEquals(192, guide.posX);
        assertEquals(144, guide.posY);
    }

    @Test
    public void payScreenRightKeyRunsRowCodeBackToPlayAndLeftKeyReturnsNextFrame() {
        newGame();
        choose(2);
        until(99);
        assertTrue(PayPoint.confirming);
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
        frames(2);
        assertEquals(-1, Stage.scriptIndex);
        // The player still faces the guide, so FIRE talks again and two DOWNs pick the pay choice.
        press(FIRE);
        for (int i = 0; i < 2; i++) {
            press(DOWN);
        }
        press(FIRE);
        until(99);
        // SOFT_LEFT clears confirming at once, but the screen only returns to 8 on the next
        // painted frame.
        GameCanvas.instance.keyPressed(SOFT_LEFT);
        GameCanvas.instance.keyReleased(SOFT_LEFT);
        assertEquals(false, PayPoint.confirming);
        assertEquals(99, GameCanvas.screenState);
        frames(1);
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void defeatReloadsSpendingALifeThenEndsTheGameBackToTitle() {
        newGame();
        assertEquals(1, Input.lives);
        // The first defeat spends the only life and reloads at the start, 160, 208. The second
        // defeat, with no lives left, goes to screen 9, and LEFT leads back to the title.
        choose(3);
        until(14);
        until(23);
        until(8);
        assertEquals(0, Input.lives);
        assertEquals(160, player().posX);
        assertEquals(208, player().posY);
        choose(3);
        until(9);
        press(LEFT);
        until(-4);
        until(-3);
        until(-52);
    }

    @Test
    public void defeatAfterTheReviveScriptRevivesOnTheMapWithoutSpendingALife() {
        newGame();
        // Script 3 is started directly. After its text box, it turns on auto-revive and adds 50
        // gold (100 → 150).
        Stage.startScript(3);
        frames(3);
        press(FIRE);
        untilOverlayClosed();
        frames(2);
        assertTrue(Input.autoRevive);
        assertEquals(150, GameState.gold);
        choose(3);
        until(23);
        until(8);
        assertEquals(1, Input.lives);
        assertEquals(64, player().posX);
        assertEquals(96, player().posY);
    }

    @Test
    public void clearShowsTheEndScreenThenTheTitle() {
        newGame();
        choose(4);
        until(16);
        until(-4);
        until(-3);
        until(-52);
    }
}
