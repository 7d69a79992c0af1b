/*
 * Drives the in-game menu with real key presses on a new game, then checks the screen, the Stage
 * mode and the game values. Each test opens the menu with '*', moves with DOWN, confirms with
 * FIRE, and most return to play (screen 8) with SOFT_RIGHT. Panel text is read by reflection from
 * the panel's private lines array, which only reflects new values after a frame has been painted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The in-game menu, its panels, the shop and the save slots. */
public class MenuTest extends GameHarness {

    /** Opens the in-game menu and picks an entry. */
    private static void menuEntry(int entry) {
        // The entry index is the number of DOWN presses from the top entry. The tests use 0 for
        // status, 1 for items, 2 for save, 3 for settings and 4 for the return to the title.
        press('*');
        for (int i = 0; i < entry; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The lines panel 71 built on its last frame. */
    private static List panelLines() throws Exception {
        // The field is private, so setAccessible is needed. Callers paint a frame first so that
        // the array holds the values they just set.
        Field f = Stage.class.getDeclaredField("lines");
        f.setAccessible(true);
        return Arrays.asList((String[]) f.get(GameState.panel));
    }

    @Test
    public void starOpensTheMenuAndBackClosesIt() {
        newGame();
        press('*');
        assertEquals(87, GameCanvas.screenState);
        assertEquals(4, Stage.mode);
        assertArrayEquals(new String[]{"状态", "物品", "存档", "设置", "返回标题"}, Stage.current.entries);
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void statusPanelShowsThePartysValues() throws Exception {
        newGame();
        // This is set before the panel opens, so the status line must show 7 rather than the
        // starting hp.
        GameState.fighters[1].hp = 7;
        menuEntry(0);
        assertEquals(71, GameCanvas.screenState);
        assertEquals(2, Stage.mode);
        frames(1);
        Fighter f = GameState.fighters[1];
        assertTrue(panelLines().contains(" HP 7/" + f.maxHp + "  MP " + f.mp + "/" + f.maxMp));
        assertTrue(panelLines().contains("金钱 100"));
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
    }

    @Test
    public void shopBuysWhileGoldLastsAndItemsListWhatWasBought() throws Exception {
        newGame();
        step(UP);
        step(LEFT);
        step(LEFT);
        step(UP);
        step(UP);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        until(71);
        assertEquals(0, Stage.mode);
        assertArrayEquals(new int[]{0, 1, 2}, Stage.shopItems);
        press(FIRE);
        // Gold starts at 100, so item 0 costs 10 (100 → 90). Item 2, two rows down, costs 80 (90 →
        // 10).
        assertEquals(90, GameState.gold);
        assertEquals(1, GameState.goods[0].amount);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(10, GameState.gold);
        assertEquals(1, GameState.goods[2].amount);
        // With only 10 gold left, item 2 can't be bought again. A text box opens (subState 1), and
        // neither the gold nor the count changes.
        press(FIRE);
        assertEquals(1, GameCanvas.subState);
        assertEquals(10, GameState.gold);
        assertEquals(1, GameState.goods[2].amount);
        frames(3);
        press(FIRE);
        untilOverlayClosed();
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
        frames(1);
        assertEquals(-1, Stage.scriptIndex);
        menuEntry(1);
        assertEquals(71, GameCanvas.screenState);
        assertEquals(8, Stage.mode);
        frames(1);
        // Item 1 was never bought, so it doesn't appear. The last line shows the gold that is
        // left.
        assertEquals(Arrays.asList(new String[]{"药草 ×1", "铁剑 ×1", "金钱 10"}), panelLines());
    }

    @Test
    public void saveThenContinueRestoresTheGameAndEmptySlotOrBackDoNothing() {
        newGame();
        // Two steps left move the player from x 160 to 128, which is the position the restore is
        // later checked against.
        step(LEFT);
        step(LEFT);
        GameState.gold = 77;
        GameState.goods[1].amount = 3;
        GameState.fighters[0].hp = 5;
        menuEntry(2);
        assertEquals(12, GameCanvas.screenState);
        press(FIRE);
        assertTrue(SaveData.saveTimes[0][1] != 0);
        assertEquals(1, GameCanvas.subState);
        frames(3);
        press(FIRE);
        untilOverlayClosed();
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
        // Entry 4 asks for confirmation first (screen 18). After FIRE, the game passes screens -4
        // and -3 before reaching -52 and the title.
        menuEntry(4);
        assertEquals(18, GameCanvas.screenState);
        press(FIRE);
        until(-4);
        until(-3);
        until(-52);
        press(SOFT_RIGHT);
        until(2);
        frames(110);
        // With a save present, FIRE on the title's first item opens the slot list (27). The second
        // slot is empty, so FIRE there stays on 27.
        press(FIRE);
        assertEquals(27, GameCanvas.screenState);
        press(DOWN);
        press(FIRE);
        assertEquals(27, GameCanvas.screenState);
        press(SOFT_RIGHT);
        assertEquals(2, GameCanvas.screenState);
        // FIRE reopens the slot list and a second FIRE loads slot 0. That must restore the stage,
        // position, gold, goods, party and hp exactly as they were saved.
        press(FIRE);
        press(FIRE);
        until(8);
        assertEquals(1, GameState.stageId);
        assertEquals(128, player().posX);
        assertEquals(208, player().posY);
        assertEquals(77, GameState.gold);
        assertEquals(3, GameState.goods[1].amount);
        assertArrayEquals(new short[]{0, 1}, GameState.partyIds);
        assertEquals(5, GameState.fighters[0].hp);
    }

    @Test
    public void settingsFromTheMenuTogglesSoundAndBackReturnsToPlay() {
        newGame();
        boolean sound = Input.soundOn;
        menuEntry(3);
        assertEquals(5, GameCanvas.screenState);
        // Each FIRE flips the sound flag, so two presses leave it as it was for the tests that
        // follow.
        press(FIRE);
        assertEquals(!sound, Input.soundOn);
        press(FIRE);
        assertEquals(sound, Input.soundOn);
        press(SOFT_RIGHT);
        assertEquals(8, GameCanvas.screenState);
    }
}
