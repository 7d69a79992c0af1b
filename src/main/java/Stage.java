/**
 * A panel (a title and its entries, made by StageFactory), the screens that show panels and
 * their keys, the text helpers, and the script runner that NPCs start.
 */
public final class Stage {
    /**
     * nextStage is the panel that prepare() makes current.
     */
    static Stage nextStage, current;
    /** What panel 71 lists (see Input.setMode); 4 while the in-game menu is open. */
    static int mode;
    static int cursor;
    /** The screen the open menu came from: 5 for the title, 87 for the in-game menu. */
    static int menuOrigin;
    /** Slides a panel or the title dialog in: negative while it is still above its place. */
    static int popupOffset;
    /**
     * The key held in a panel and how many frames drawPanel has seen it held.
     */
    private static int heldKey, heldFrames;
    String title;
    String[] entries;
    /** The goods indices that the open shop sells. */
    static int[] shopItems = new int[0];
    private String[] lines = new String[0];

    /**
     * -1 while no script runs; otherwise the row of the running step.
     */
    static int scriptIndex = -1;
    private static String[][] script;
    /** The running step ends when its overlay closes and play is back on screen 8. */
    private static boolean waiting;
    private static Tallies listener = new Tallies();

    static void prepare() {
        current = nextStage;
        // Every newly prepared panel starts with its first entry marked.
        cursor = 0;
    }

    static void open(int screen) {
        menuOrigin = screen;
        // Starts 80 above its place; panelY adds 20 per call, giving -60, -40, -20, 0, so the
        // fourth draw is in place.
        popupOffset = -80;
    }

    // ---- panels ----

    private static int panelY() {
        if (popupOffset < 0) {
            popupOffset += 20;
        }
        return Config.viewY + 40 + popupOffset;
    }

    /** A framed box with a title and its lines; the line at the cursor is marked when mark is set. */
    private static void drawBox(String title, String[] lines, boolean mark, int y) {
        int x = Config.viewX + 20, lineH = GameCanvas.fontHeight + 4;
        Draw.drawPanelFrame(11, 72, x, y, 200, 240, true, 10000);
        Draw.drawString(title, x + 100, y + 6, (byte) 3, Draw.color('B'), 10001);
        for (int i = 0; i < lines.length; i++) {
            // Entries start one line below the title: entry 0 sits at y + 12 + lineH.
            int ly = y + 12 + (i + 1) * lineH;
            if (mark && i == cursor) {
                Draw.fillRect(x + 4, ly - 2, 192, lineH, true, (byte) 0, 37820, 10000);
            }
            Draw.drawString(lines[i], x + 10, ly, (byte) 0, 0xffffff, 10001);
        }
    }

    static void drawPanel() {
        if (current != null) {
            drawBox(current.title, current.entries, true, panelY());
            // A held key moves the cursor again every 6th frame; releaseKeys resets the count.
            if (heldKey != 0 && ++heldFrames % 6 == 0) {
                moveCursor(heldKey, current.entries.length);
            }
        }
    }

    /** Up and down move the cursor round the list; a held key repeats in drawPanel. */
    private static void moveCursor(int command, int count) {
        // The count check keeps an empty list from reaching the modulo by 0.
        if (count > 0 && (command == -1 || command == -2)) {
            // Up adds count - 1, which is -1 modulo count without a negative remainder: with 5
            // entries, 0 goes to 4, and down takes 4 back to 0.
            cursor = (cursor + (command == -1 ? count - 1 : 1)) % count;
            // Kept so drawPanel can repeat the move while the key is held.
            heldKey = command;
        }
    }

    static void releaseKeys() {
        heldKey = 0;
        heldFrames = 0;
    }

    /** Builds the lines of panel 71 for the current mode. */
    final void update() {
        java.util.Vector out = new java.util.Vector();
        // Status gives three lines for each party member.
        if (mode == 2) {
            for (int i = 0; i < GameState.partyIds.length; i++) {
                Fighter f = GameState.fighters[GameState.partyIds[i]];
                out.addElement(f.name + "  Lv" + f.level);
                out.addElement(" HP " + f.hp + "/" + f.maxHp + "  MP " + f.mp + "/" + f.maxMp);
                out.addElement(" EXP " + f.exp);
            }
        } else if (mode == 8) {
            for (int i = 0; i < GameState.goods.length; i++) {
                // Goods with none held are left out.
                if (GameState.goods[i].amount > 0) {
                    out.addElement(GameState.goods[i].name + " ×" + GameState.goods[i].amount);
                }
            }
        } else {
            for (int i = 0; i < shopItems.length; i++) {
                ItemInfo item = GameState.goods[shopItems[i]];
                out.addElement(item.name + "  " + item.cost + "金 (有" + item.amount + ")");
            }
        }
        // The gold line always comes last, after every mode's lines.
        out.addElement("金钱 " + GameState.gold);
        lines = new String[out.size()];
        out.copyInto(lines);
    }

    final void paint() {
        Draw.fillRect(Config.viewX, Config.viewY, 240, 320, true, (byte) 0, 0, 0);
        // The heading is the panel title for status, entries[0] for goods, and entries[1] for the
        // shop, so the panel needs at least two entries. Only the shop marks the cursor line.
        drawBox(mode == 2 ? title : mode == 8 ? entries[0] : entries[1], lines, mode == 0, Config.viewY + 40);
        GameCanvas.drawSoftKeys(null, mode == 0 ? "购买" : null, "返回", 10001);
    }

    /** In the shop fire buys the marked item; Back returns to play. */
    final void handleKey(int command) {
        // The index check keeps an empty shop from buying anything.
        if (command == -5 && mode == 0 && cursor < shopItems.length) {
            ItemInfo item = GameState.goods[shopItems[cursor]];
            // A purchase only happens when gold covers the cost, so gold never goes below 0 here.
            if (GameState.gold < item.cost) {
                GameCanvas.loadStory(new String[]{"金钱不足！"});
            } else {
                GameState.gold -= item.cost;
                item.amount++;
            }
        } else if (command == -7) {
            GameCanvas.setScreen((byte) 8);
        } else {
            // Counts only the shop items, so the gold line below them can never be marked.
            moveCursor(command, shopItems.length);
        }
    }

    /** Back from a title item returns to the title, from the in-game menu to play. */
    private static void leave() {
        // Menu origin 5 (title) goes to screen 2; any other origin goes back to play.
        GameCanvas.setScreen((byte) (menuOrigin == 5 ? 2 : 8));
    }

    /** The screens no route enters: they show the open panel; up and down move, Back leaves. */
    private static void keyPanel(int command) {
        if (command == -7) {
            // Back from these screens always returns to play, whatever menuOrigin holds.
            GameCanvas.setScreen((byte) 8);
        } else if (current != null) {
            moveCursor(command, current.entries.length);
        }
    }

    private static void paintBack() {
        GameCanvas.drawSoftKeys(null, null, "返回", 10001);
    }

    private static void paintPanelScreen() {
        drawPanel();
        paintBack();
    }

    /** Help (row 2) and about (row 3): a page of text over black; fire or Back leaves. */
    private static void paintPage(int row) {
        // The page is rebuilt from the cached panel rows on every paint.
        Stage page = StageFactory.create(row);
        Draw.fillRect(Config.viewX, Config.viewY, 240, 320, true, (byte) 0, 0, 0);
        drawBox(page.title, page.entries, false, Config.viewY + 40);
        paintBack();
    }

    private static void keyPage(int command) {
        if (command == -7 || command == -5) {
            leave();
        }
    }

    static void paintScreen4() {
        paintPage(2);
    }

    static void keyScreen4(int command) {
        keyPage(command);
    }

    static void paintScreen7() {
        paintPage(3);
    }

    static void keyScreen7(int command) {
        keyPage(command);
    }

    /** Settings: fire turns the sound on or off. */
    static void paintScreen5() {
        Stage page = StageFactory.create(4);
        Draw.fillRect(Config.viewX, Config.viewY, 240, 320, true, (byte) 0, 0, 0);
        // Settings shows only its first entry, with the current sound state appended.
        drawBox(page.title, new String[]{page.entries[0] + (Input.soundOn ? "：开" : "：关")}, true, Config.viewY + 40);
        GameCanvas.drawSoftKeys(null, "切换", "返回", 10001);
    }

    static void keyScreen5(int command) {
        if (command == -5 || command == -6) {
            // Switches between volume 0 (off) and 100 (on).
            Sound.setVolume(Input.soundOn ? 0 : 100);
            // When sound is now off, play only records the track; when on, it restarts the track
            // looping.
            Sound.play(Sound.currentTrack, -1);
        } else if (command == -7) {
            leave();
        }
    }

    /** The slot list: each slot's name, date and time, and party with levels. */
    static void paintScreen12() {
        int x = Config.viewX + 20, y = Config.viewY + 60;
        if (GameCanvas.screenState == 12) {
            // Saving from the in-game menu: the list stands on black (27 has the title under it).
            Draw.fillRect(Config.viewX, Config.viewY, 240, 320, true, (byte) 0, 0, 0);
        }
        for (int i = 0; i < SaveData.slotCount; i++) {
            // Slots are 100 apart and 90 tall, leaving a 10-pixel gap.
            int top = y + i * 100;
            Draw.drawPanelFrame(11, 72, x, top, 200, 90, true, 10000);
            if (i == cursor) {
                Draw.fillRect(x + 2, top + 2, 196, 86, false, (byte) 0, Draw.color('B'), 10001);
            }
            byte[] t = SaveData.saveTimes[i];
            // A day of 0 marks an empty slot; keyScreen12 uses the same test to refuse continuing
            // one.
            if (t[1] == 0) {
                Draw.drawString("存档" + (i + 1) + "  空", x + 10, top + 8, (byte) 0, 0xffffff, 10001);
                continue;
            }
            Draw.drawString("存档" + (i + 1) + "  " + SaveData.slotNames[i], x + 10, top + 8, (byte) 0, 0xffffff, 10001);
            // Minutes below 10 get a leading zero: hour 9 and minute 5 show as 9:05.
            Draw.drawString(t[0] + "月" + t[1] + "日 " + t[2] + ":" + (t[3] < 10 ? "0" : "") + t[3], x + 10, top + 30, (byte) 0, 0xffffff, 10001);
            StringBuffer party = new StringBuffer();
            for (int j = 0; j < SaveData.teamSlots[i].length; j++) {
                party.append(GameState.fighters[SaveData.teamSlots[i][j]].name).append(" Lv").append(SaveData.teamLevels[i][j]).append(' ');
            }
            Draw.drawString(party.toString(), x + 10, top + 52, (byte) 0, 0xffffff, 10001);
        }
        GameCanvas.drawSoftKeys(null, "确定", "返回", 10001);
    }

    /** Fire saves into the slot (saving) or continues a saved slot; Back leaves. */
    static void keyScreen12(int command, boolean saving) {
        if (command == -5 || command == -6) {
            if (saving) {
                // Slot actions 2, 3 and 4 run in this order before the confirmation shows.
                SaveData.slotAction(cursor, 2);
                SaveData.slotAction(cursor, 3);
                SaveData.slotAction(cursor, 4);
                GameCanvas.loadStory(new String[]{"保存成功！"});
            } else if (SaveData.saveTimes[cursor][1] != 0) {
                GameState.continueGame(cursor);
            }
        } else if (command == -7) {
            leave();
        } else {
            moveCursor(command, SaveData.slotCount);
        }
    }

    /** The in-game menu: status, items, save, settings, back to title. */
    static void keyScreen66(int command) {
        if (command == -5 || command == -6) {
            // The cursor order follows the entries of panel row 0; any entry past 3 goes to screen
            // 18.
            switch (cursor) {
                case 0: GameCanvas.handleAction(8); break;
                case 1: GameCanvas.handleAction(2); break;
                case 2: GameCanvas.setScreen((byte) 12); break;
                case 3: GameCanvas.setScreen((byte) 5); break;
                default: GameCanvas.setScreen((byte) 18); break;
            }
        } else {
            keyPanel(command);
        }
    }

    static void drawPrompt(String text) {
        Draw.drawPanelFrame(11, 72, Config.viewX + 30, Config.viewY + 130, 180, 60, true, 12000);
        Draw.drawString(text, Config.viewX + 120, Config.viewY + 160, (byte) 4, 0xffffff, 12001);
        GameCanvas.drawSoftKeys(null, "确定", "返回", 12001);
    }

    static void confirmReturnKey(int command) {
        if (command == -5 || command == -6) {
            GameState.current.switchMode((byte) 3, (byte) 2);
        } else if (command == -7) {
            GameCanvas.setScreen((byte) 87);
        }
    }

    static void confirmExitKey(int command) {
        if (command == -5 || command == -6) {
            GMIDlet.exitGame();
        } else if (command == -7) {
            GameCanvas.setScreen((byte) 2);
        }
    }

    static void paintScreen3() { paintPanelScreen(); }
    static void paintScreen43() { paintBack(); }
    static void paintScreen53() { paintPanelScreen(); }
    static void paintScreen54() { paintPanelScreen(); }
    static void paintScreen69() { paintBack(); }
    static void paintScreen78() { paintBack(); }
    static void paintScreen79() { paintPanelScreen(); }
    static void paintScreen85() { paintBack(); }
    static void paintScreen86() { paintPanelScreen(); }
    static void keyScreen3(int command) { keyPanel(command); }
    static void keyScreen31(int command) { keyPanel(command); }
    static void keyScreen32(int command) { keyPanel(command); }
    static void keyScreen33(int command) { keyPanel(command); }
    static void keyScreen34(int command) { keyPanel(command); }
    static void keyScreen35(int command) { keyPanel(command); }
    static void keyScreen36(int command) { keyPanel(command); }
    static void keyScreen37(int command) { keyPanel(command); }
    static void keyScreen38(int command) { keyPanel(command); }
    static void keyScreen39(int command) { keyPanel(command); }
    static void keyScreen43(int command) { keyPanel(command); }
    static void keyScreen46(int command) { keyPanel(command); }
    static void keyScreen47(int command) { keyPanel(command); }
    static void keyScreen48(int command) { keyPanel(command); }
    static void keyScreen49(int command) { keyPanel(command); }
    static void keyScreen50(int command) { keyPanel(command); }
    static void keyScreen51(int command) { keyPanel(command); }
    static void keyScreen52(int command) { keyPanel(command); }
    static void keyScreen53(int command) { keyPanel(command); }
    static void keyScreen54(int command) { keyPanel(command); }
    static void keyScreen58(int command) { keyPanel(command); }
    static void keyScreen59(int command) { keyPanel(command); }
    static void keyScreen61(int command) { keyPanel(command); }
    static void keyScreen63(int command) { keyPanel(command); }
    static void keyScreen64(int command) { keyPanel(command); }
    static void keyScreen65(int command) { keyPanel(command); }
    static void keyScreen69(int command) { keyPanel(command); }
    static void keyScreen78(int command) { keyPanel(command); }
    static void keyScreen79(int command) { keyPanel(command); }
    static void keyScreen83(int command) { keyPanel(command); }
    static void keyScreen85(int command) { keyPanel(command); }
    static void keyScreen86(int command) { keyPanel(command); }

    // ---- text ----

    /** out[0]: the characters without the #X colour codes; out[1]: each character's code (A first). */
    static void parseText(String text, char[][] out) {
        StringBuffer chars = new StringBuffer(), codes = new StringBuffer();
        char code = 'A';
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // A '#' takes the next character as the new code, and both are dropped; a trailing '#'
            // is kept as text. For "a#Bbc" this gives chars "abc" and codes "ABB".
            if (c == '#' && i + 1 < text.length()) {
                code = text.charAt(++i);
            } else {
                chars.append(c);
                codes.append(code);
            }
        }
        out[0] = chars.toString().toCharArray();
        out[1] = codes.toString().toCharArray();
    }

    /** Text wrapped every perLine characters, lineHeight apart. */
    static void drawText(String text, int x, int y, int lineHeight, int colour, int z, int perLine, byte anchor) {
        String[] wrapped = GameCanvas.wrapText(text, perLine);
        for (int i = 0; i < wrapped.length; i++) {
            Draw.drawString(wrapped[i], x, y + i * lineHeight, anchor, colour, z);
        }
    }

    /** Outlined lines centred in the box, as many as fit its height. */
    static void drawTextBlock(String[] lines, int x, int y, int w, int h, int colour, int outline, int z) {
        int lineH = GameCanvas.fontHeight + 2;
        // Lines stop once the next one would overflow h: with h 40 and lineH 18, two lines show.
        for (int i = 0; i < lines.length && (i + 1) * lineH <= h; i++) {
            Draw.drawOutlinedString(lines[i], x + w / 2, y + i * lineH, (byte) 3, outline, colour, z);
        }
    }

    // ---- scripts ----

    /** Runs the script with this id from its first row of /script.txt. */
    static void startScript(int id) {
        // The script table is read once and kept.
        if (script == null) {
            script = GameState.table("/script.txt");
        }
        String key = String.valueOf(id);
        for (int i = 0; i < script.length; i++) {
            // The first row with this id starts the run; an unknown id does nothing.
            if (script[i][0].equals(key)) {
                scriptIndex = i;
                runStep();
                return;
            }
        }
    }

    /** Closes the step's overlay and runs the next row of the same script, or ends it. */
    static void nextScript() {
        // The overlay is closed and waiting cleared first, so pollScript cannot advance the same
        // step twice.
        GameCanvas.subState = 0;
        waiting = false;
        if (scriptIndex < 0) {
            return;
        }
        String id = script[scriptIndex][0];
        // A script's rows must be consecutive; the run ends at the table's end or the first row of
        // another id.
        if (++scriptIndex >= script.length || !script[scriptIndex][0].equals(id)) {
            scriptIndex = -1;
            return;
        }
        runStep();
    }

    /** Called each frame of play: a step that waits on an overlay or another screen goes on. */
    static void pollScript() {
        if (waiting && GameCanvas.subState == 0 && GameCanvas.screenState == 8) {
            nextScript();
        }
    }

    private static int arg(int column) {
        // Columns must hold integers, or parseInt throws.
        return Integer.parseInt(script[scriptIndex][column]);
    }

    private static short[] points(int column) {
        // A comma list such as "3,4,5,6" becomes {3, 4, 5, 6}.
        String[] parts = StringUtil.split(script[scriptIndex][column], ",");
        short[] out = new short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Short.parseShort(parts[i]);
        }
        return out;
    }

    /** Rows: id#command#arguments. Actor steps name the actor's index on the map. */
    private static void runStep() {
        String[] row = script[scriptIndex];
        String command = row[1];
        SpriteActor actor = null;
        // The spaces around the command stop partial matches, such as "at" matching inside "path".
        // These steps read the actor's index from column 2.
        if (" path wait action delay bubble marker place show kind patrol face state step speed ".indexOf(" " + command + " ") >= 0) {
            actor = GameState.sprites[arg(2)];
        }
        if (" path wait action delay bubble ".indexOf(" " + command + " ") >= 0) {
            // These steps end when the actor calls the listener, which runs the next step.
            actor.setFinishListener(listener, (short) scriptIndex);
        }
        if (command.equals("say")) {
            GameCanvas.showPortrait(arg(2), arg(3), arg(4), row[5], row[6]);
            return;
        } else if (command.equals("text")) {
            // Every column from 2 on is a line of the story.
            String[] lines = new String[row.length - 2];
            System.arraycopy(row, 2, lines, 0, lines.length);
            GameCanvas.loadStory(lines);
        } else if (command.equals("menu")) {
            // Column 2 and the 0/1 flag in column 3 go to showMenu; the choices start at column 4.
            String[] items = new String[row.length - 4];
            System.arraycopy(row, 4, items, 0, items.length);
            GameCanvas.showMenu(row[2], items, arg(3) == 1);
        } else if (command.equals("credits")) {
            GameCanvas.showCredits(row[2]);
        } else if (command.equals("title")) {
            GameCanvas.showTitleDialog(arg(2), row[3], row[4]);
        } else if (command.equals("shop")) {
            GameState.shopId = arg(2);
            GameCanvas.enterShop(arg(2));
        } else if (command.equals("pay")) {
            PayPoint.confirming = true;
            GameCanvas.setScreen((byte) 99);
        } else if (command.equals("path")) {
            actor.setPath(points(3));
            // Actor steps return without setting waiting; the listener advances the script
            // instead.
            return;
        } else if (command.equals("wait")) {
            actor.startWait(arg(3) == 1, arg(4));
            return;
        } else if (command.equals("action")) {
            actor.startAction(arg(3));
            return;
        } else if (command.equals("delay")) {
            actor.startDelay(arg(3));
            return;
        } else if (command.equals("bubble")) {
            actor.setEffect(arg(3));
            return;
        } else if (command.equals("defeat") || command.equals("clear")) {
            // Defeat and clear are exclusive, and either one ends the script before screen 14
            // opens.
            GameState.playerDefeated = command.equals("defeat");
            GameState.gameCleared = !GameState.playerDefeated;
            scriptIndex = -1;
            GameCanvas.setScreen((byte) 14);
            return;
        } else {
            // The steps below take effect at once and the script goes straight on.
            if (command.equals("marker")) {
                actor.setMarker(arg(3), arg(4), arg(5));
            } else if (command.equals("place")) {
                actor.placeAt(arg(3), arg(4), arg(5));
            } else if (command.equals("show")) {
                actor.setVisible(arg(3) == 1);
            } else if (command.equals("kind")) {
                actor.setKind(arg(3));
            } else if (command.equals("patrol")) {
                actor.setPatrolPath(points(3));
            } else if (command.equals("face")) {
                actor.setDirection(arg(3));
            } else if (command.equals("state")) {
                actor.setRequestedState(arg(3));
            } else if (command.equals("step")) {
                actor.setStepIndex(arg(3));
            } else if (command.equals("speed")) {
                actor.setSpeedIndex(arg(3));
            } else if (command.equals("effect")) {
                EffectQueue.addEffect(arg(3), arg(4), arg(2), 0, 1000);
            } else if (command.equals("pending")) {
                EffectQueue.addPendingEffect(arg(3), arg(4), arg(2), 0, 1000);
            } else if (command.equals("flag")) {
                StringUtil.gameFlags[arg(2)] = (byte) arg(3);
            } else if (command.equals("unlock")) {
                StringUtil.unlocked[arg(2)] = 1;
            } else if (command.equals("switch")) {
                GameState.switches[arg(2)].value = (byte) arg(3);
            } else if (command.equals("gold")) {
                GameState.gold += arg(2);
            } else if (command.equals("revive")) {
                Input.autoRevive = true;
                GameState.revivePoint = points(2);
            } else if (command.equals("if") && GameCanvas.menuSelection != arg(2)) {
                // if#choice#n: unless the menu's choice was this one, skip the next n rows.
                scriptIndex += arg(3);
            }
            // Runs the next row at once; a run of immediate steps nests one call per row.
            nextScript();
            return;
        }
        // Overlay steps wait until pollScript sees the overlay closed and play back on screen 8.
        waiting = true;
    }
}
