/*
 * Plays a new game on the map and checks walking, stage exits, the take-off and recall features,
 * NPC movement and the camera. Positions are in pixels, and one tile is 16 pixels, since each step
 * changes posX or posY by 16. Features are unlocked by writing StringUtil.unlocked directly.
 * lockFeatures clears that array after each test, because the MIDlet and its statics live for the
 * whole JVM.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class PlayTest extends GameHarness {
    static void closeTextBox() {
        assertEquals(1, GameCanvas.subState);
        frames(3);
        press(FIRE);
        untilOverlayClosed();
    }

    @After
    public void lockFeatures() {
        StringUtil.unlocked = new byte[32];
    }

    @Test
    public void newGameStartsAtTheEntryOfStageOne() {
        // Gold and goods are spoiled first, so the asserts show that newGame sets them afresh:
        // gold back to 100 and a new goods array.
        GameState.gold = 5;
        GameState.goods = null;
        newGame();
        assertEquals(1, GameState.stageId);
        assertEquals(160, player().posX);
        assertEquals(208, player().posY);
        assertEquals(2, player().direction);
        assertEquals(100, GameState.gold);
        assertTrue(GameState.goods.length > 0);
        assertTrue(GameState.fighters.length >= GameState.partyIds.length);
        assertEquals(GameState.fighters[GameState.partyIds[0]], GameState.player);
    }

    @Test
    public void walkMovesOneTileAndWallsAndObjectsBlock() {
        newGame();
        step(UP);
        assertEquals(192, player().posY);
        step(UP);
        assertEquals("wall at col 10 row 10", 192, player().posY);
        step(DOWN);
        step(DOWN);
        assertEquals(224, player().posY);
        step(DOWN);
        assertEquals("map object at col 10 row 14", 224, player().posY);
        assertEquals(160, player().posX);
    }

    @Test
    public void exitTileLeadsToTheEntryOfStageTwo() {
        newGame();
        // Eight steps right take x from 160 to 288. Holding RIGHT beyond that steps onto the exit
        // and switches to screen 14.
        for (int i = 0; i < 8; i++) {
            step(RIGHT);
        }
        GameCanvas.instance.keyPressed(RIGHT);
        until(14);
        GameCanvas.instance.keyReleased(RIGHT);
        StringBuffer route = new StringBuffer();
        // Every screen passed on the way back to play is recorded, so a failing assert shows the
        // whole route.
        for (int i = 0; i < 2000 && GameCanvas.screenState != 8; i++) {
            frames(1);
            route.append(GameCanvas.screenState).append(' ');
        }
        String seen = route.toString();
        assertTrue(seen, seen.contains("1 ") && seen.contains("13 ") && seen.contains("15 "));
        assertEquals(8, GameCanvas.screenState);
        assertEquals(2, GameState.stageId);
        assertEquals(32, player().posX);
        assertEquals(176, player().posY);
    }

    @Test
    public void takeOffIsLockedThenFliesOverWallsAndLandsOnlyOnFloor() {
        newGame();
        press('9');
        closeTextBox();
        assertFalse(GameState.indoor);
        StringUtil.unlocked[6] = 1;
        // Once unlocked, '9' takes off: after 25 frames the player is airborne with kind 21. Two
        // steps up then cross the wall, going from 208 to 176.
        press('9');
        frames(25);
        assertTrue(GameState.indoor);
        assertEquals(21, player().kind);
        step(UP);
        step(UP);
        assertEquals("airborne over the wall", 176, player().posY);
        // Landing over the wall is refused with a text box. One more step up, to 160, reaches
        // floor, where landing restores kind 0.
        press('9');
        closeTextBox();
        assertTrue("no landing on a wall", GameState.indoor);
        step(UP);
        press('9');
        frames(25);
        assertFalse(GameState.indoor);
        assertEquals(0, player().kind);
        assertEquals(160, player().posY);
    }

    @Test
    public void recallIsLockedThenTakesThePartyHome() {
        newGame();
        press('7');
        closeTextBox();
        StringUtil.unlocked[9] = 1;
        press('7');
        // After 50 frames the stage is still 1. Screens 14 and 8 then bring the party to stage 50
        // at 224, 256.
        frames(50);
        assertEquals(8, GameCanvas.screenState);
        assertEquals("the camera waits before the map changes", 1, GameState.stageId);
        until(14);
        until(8);
        assertEquals(50, GameState.stageId);
        assertEquals(224, player().posX);
        assertEquals(256, player().posY);
        // Pressed at home, '7' only opens a text box.
        press('7');
        closeTextBox();
    }

    @Test
    public void npcsTurnOrWalkAndPatrol() {
        newGame();
        SpriteActor turner = GameState.sprites[1], patrol = GameState.sprites[2];
        int dir = turner.direction, tx = turner.posX, ty = turner.posY, px = patrol.posX;
        boolean turned = false, patrolled = false;
        // Over 300 frames, the first NPC must change direction or position at least once, and the
        // second must change its x.
        for (int i = 0; i < 300; i++) {
            frames(1);
            turned |= turner.direction != dir || turner.posX != tx || turner.posY != ty;
            patrolled |= patrol.posX != px;
        }
        assertTrue("behaviour 1 turns or moves", turned);
        assertTrue("behaviour 2 patrols", patrolled);
    }

    @Test
    public void cameraFollowsThePlayerInsideTheMap() {
        newGame();
        assertEquals(48, Config.viewX);
        assertEquals(40, Config.viewY);
        // The view starts at 48, 40. One step up moves it with the player by 16, to 24. Four steps
        // left would give 48 − 64 = −16, which is held at 0.
        step(UP);
        assertEquals(24, Config.viewY);
        for (int i = 0; i < 4; i++) {
            step(LEFT);
        }
        assertEquals(96, player().posX);
        assertEquals("clamped at the map's left edge", 0, Config.viewX);
    }
}
