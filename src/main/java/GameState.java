import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The scene: the loads between screens, the map with its actors and camera, and the game state
 * that SaveData keeps.
 */
public final class GameState {
    static GameState current;

    // The saved game state (SaveData writes and reads these field for field).
    static byte chapter, stage;
    static int gold, playTime;
    static short storyStep, questStep, eventStep;
    static boolean tutorialDone;
    static byte heroIndex, mapId;
    static ItemInfo[] goods;
    static int stepCount;
    static short encounterTimer;
    /** The player's saved spot: one short[]{x, y, facing}; its map is mapId. */
    static Vector savedPoints = new Vector();
    static MapObject[] mapObjects = new MapObject[0];
    static boolean eventFlag;
    static short[] partyIds;
    static Switch[] switches;
    static Fighter[] fighters;

    // The current map.
    static SpriteActor[] sprites = new SpriteActor[0];
    /** The script each actor runs when the player talks to it, -1 for none. */
    private static int[] scriptIds;
    static int playerId = 0;
    static Config collisionMap;
    static int stageId;
    private static int exitTo;
    /** True while the player is airborne ('9'). */
    static boolean indoor;
    static Marker[] markers;
    static Hero[] heroes;
    static Hero hero;
    static Fighter player;
    static int shopId;

    // The camera: the view follows the player unless scrollCamera holds it.
    static int viewOffsetX, viewOffsetY;
    private static int shakeAmount, shakeFrames;
    private static int cameraX, cameraY, cameraSpeed, waitTimer;
    private static boolean cameraHeld;
    static int effectLayer;

    /** The title background's y offsets as it drops in during the intro. */
    static short[] titleSequence = {-320, -240, -170, -110, -60, -25, -5, 6, 0};
    static int titleIndex;

    private static byte loadType = -1;
    private static int loadStep;
    static boolean loadFinished, transitionActive, gameCleared, playerDefeated, newGame;
    /** {stage, x, y} where a defeat with Input.autoRevive comes back. */
    static short[] revivePoint;
    static Stage panel;
    private static String[][] levels;
    /** Where the next map build puts the player; x -1 means the map's own entry. */
    private static int nextStage, entryX, entryY, entryDir;

    public GameState() {
        current = this;
        // The constructor publishes itself as current; continueGame and buildMap use current, so
        // an instance must exist first.
        GameCanvas.loadingTips = StringUtil.split(ResourceLoader.load("/tips.txt"), "\n");
        panel = StageFactory.create(1);
        resetFighters();
    }

    /** A data file's rows, each split into its columns. */
    static String[][] table(String path) {
        String[] rows = StringUtil.split(ResourceLoader.load(path), "\n");
        String[][] out = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            out[i] = StringUtil.split(rows[i], "#");
        }
        return out;
    }

    private static short num(String text) {
        // Whitespace around the number is ignored; text that is not a number or is outside short
        // range throws.
        return Short.parseShort(text.trim());
    }

    // ---- loads ----

    /** Starts a load; asking again for the load that is already waiting does not restart it. */
    final void startLoad(byte type) {
        // Asking again for the waiting load would otherwise reset its frame count and delay it.
        if (loadType == type) {
            return;
        }
        loadType = type;
        loadStep = 0;
        loadFinished = false;
    }

    /**
     * Runs once a frame before the screen paints: a started load runs on its third frame, so the
     * loading screen shows first, and the pay screen closes a frame after its left soft key.
     */
    static void beginFrame() {
        if (GameCanvas.screenState == 99 && !PayPoint.confirming) {
            GameCanvas.setScreen(GameCanvas.prevScreenState);
        }
        // loadStep starts at 0, so the load runs on the third call after startLoad.
        if (loadType < 0 || ++loadStep < 3) {
            return;
        }
        byte type = loadType;
        // Cleared before the switch so the load runs only once.
        loadType = -1;
        switch (type) {
            case 0:
                clearGame();
                break;
            case 1:
                SaveData.init();
                SaveData.loadSettings();
                for (int i = 0; i < SaveData.slotCount; i++) {
                    SaveData.loadSlot(i, false);
                }
                GameCanvas.instance.startScroll(0);
                GameCanvas.setScreen((byte) -52);
                break;
            case 4:
                initGame();
                // A new game starts on map 1 at that map's own entry.
                nextStage = 1;
                entryX = -1;
                buildMap();
                break;
            case 7:
                Input.setMode((byte) 0);
                GameCanvas.setScreen((byte) 22);
                break;
            case 8:
                // A revive has cleared the defeat already; a plain reload spends a life and
                // starts again at the map's entry.
                if (playerDefeated) {
                    Input.lives--;
                    playerDefeated = false;
                    entryX = -1;
                }
                buildMap();
                break;
            case 12:
                // shopId picks the row; each column becomes one entry of the shop list.
                String[] row = table("/shop.txt")[shopId];
                Stage.shopItems = new int[row.length];
                for (int i = 0; i < row.length; i++) {
                    Stage.shopItems[i] = num(row[i]);
                }
                GameCanvas.subState = 0;
                GameCanvas.setScreen((byte) 20);
                break;
            default:
                buildMap();
                break;
        }
        loadFinished = true;
    }

    /** Load 0: what a game left behind goes before the title loads again. */
    private static void clearGame() {
        sprites = new SpriteActor[0];
        EffectQueue.effects.removeAllElements();
        Stage.scriptIndex = -1;
        GameCanvas.subState = 0;
        StringUtil.unlocked = new byte[32];
        ResourceLoader.inputEnabled = true;
        indoor = gameCleared = playerDefeated = transitionActive = false;
        Input.lives = 1;
        Input.autoRevive = false;
        waitTimer = 0;
        cameraHeld = false;
        // This also stops any running shake.
        resetOffset(0, 0);
        Config.setView(0, 0);
    }

    /** The state a new game starts with; continuing reads a save over it. */
    private static void initGame() {
        EffectQueue.effects.removeAllElements();
        chapter = stage = heroIndex = mapId = 0;
        gold = 100;
        playTime = stepCount = 0;
        storyStep = questStep = eventStep = encounterTimer = 0;
        tutorialDone = eventFlag = false;
        savedPoints.removeAllElements();
        StringUtil.gameFlags = new byte[300];
        Tallies.counts = new int[2][];
        partyIds = new short[]{0, 1};
        resetFighters();
        String[][] items = table("/item.txt");
        goods = new ItemInfo[items.length];
        for (int i = 0; i < items.length; i++) {
            goods[i] = new ItemInfo();
            goods[i].name = items[i][0];
            goods[i].type = (byte) num(items[i][1]);
            goods[i].cost = num(items[i][2]);
            goods[i].description = items[i][3];
        }
        String[][] objects = table("/object.txt");
        mapObjects = new MapObject[objects.length];
        for (int i = 0; i < objects.length; i++) {
            MapObject o = mapObjects[i] = new MapObject();
            o.map = (byte) num(objects[i][0]);
            o.type = (byte) num(objects[i][1]);
            // Boxes use the actors' tile convention: tile row r spans y 16r+15 to 16r+30.
            o.x = (short) (num(objects[i][2]) * Config.tileWidth);
            o.y = (short) (num(objects[i][3]) * Config.tileHeight + Config.tileHeight - 1);
            o.width = (short) (num(objects[i][4]) * Config.tileWidth);
            o.height = (short) (num(objects[i][5]) * Config.tileHeight);
        }
        switches = new Switch[8];
        for (int i = 0; i < switches.length; i++) {
            switches[i] = new Switch();
        }
        markers = new Marker[4];
        for (int i = 0; i < markers.length; i++) {
            markers[i] = new Marker();
        }
    }

    /** Fighters at their start, from /fighter.txt: name#level. */
    static void resetFighters() {
        String[][] rows = table("/fighter.txt");
        fighters = new Fighter[rows.length];
        for (int i = 0; i < rows.length; i++) {
            Fighter f = fighters[i] = new Fighter();
            f.name = rows[i][0];
            f.level = (byte) num(rows[i][1]);
            f.levelInfo = getLevelInfo(f.level);
            f.recalcStats();
            f.hp = f.maxHp;
            f.mp = f.maxMp;
        }
    }

    /** A row of /level.txt, one a level from 1: max HP, max MP, EXP for the next level. */
    static short[] getLevelInfo(int level) {
        if (levels == null) {
            // The level table is read once and then kept.
            levels = table("/level.txt");
        }
        // Level 1 is row 0, so level must run from 1 up to the row count.
        String[] row = levels[level - 1];
        return new short[]{num(row[0]), num(row[1]), num(row[2])};
    }

    /** Continuing a saved slot: the game resumes on the saved map and spot. */
    static void continueGame(int slot) {
        initGame();
        if (SaveData.loadSlot(slot, true)) {
            // A loaded save must hold at least one saved point.
            short[] spot = (short[]) savedPoints.elementAt(0);
            nextStage = mapId;
            entryX = spot[0];
            entryY = spot[1];
            entryDir = spot[2];
            GameCanvas.setScreen((byte) 1);
            // Load 6 falls to the default case, so buildMap runs with this spot; a negative saved
            // x uses the map's entry instead.
            current.startLoad((byte) 6);
        }
    }

    /** The player's spot, facing and map, for a save. */
    static void storePosition(int x, int y, int facing, int map) {
        mapId = (byte) map;
        savedPoints.removeAllElements();
        savedPoints.addElement(new short[]{(short) x, (short) y, (short) facing});
    }

    /**
     * Builds map nextStage from /map<id>.txt. Row 0: exit target#entry column#entry row#entry
     * facing. Then the tile rows (digits), then the value pools (B: bools, I: ints, A: arrays of
     * comma-separated shorts) and one N row an actor: the six pool indexes SpriteActor.loadStats
     * reads, then its script id. The first actor is the player.
     */
    private static void buildMap() {
        String[][] rows = table("/map" + nextStage + ".txt");
        Vector tiles = new Vector(), actors = new Vector();
        for (int i = 1; i < rows.length; i++) {
            // Each row's first column must be non-empty: its first character marks a tile, actor
            // or pool row.
            char key = rows[i][0].charAt(0);
            if (key >= '0' && key <= '9') {
                tiles.addElement(rows[i][0]);
            } else if (key == 'N') {
                actors.addElement(rows[i]);
            } else {
                int n = rows[i].length - 1;
                if (key == 'B') {
                    // Pools are replaced only when their row appears; a map without one keeps the
                    // previous map's pool.
                    ResourceLoader.boolBit = new byte[n];
                } else if (key == 'I') {
                    ResourceLoader.intBits = new short[n];
                } else {
                    // Any other key is read as an array pool.
                    ResourceLoader.arrayBits = new short[n][];
                }
                for (int j = 0; j < n; j++) {
                    String value = rows[i][j + 1];
                    if (key == 'B') {
                        ResourceLoader.boolBit[j] = (byte) num(value);
                    } else if (key == 'I') {
                        ResourceLoader.intBits[j] = num(value);
                    } else {
                        String[] parts = StringUtil.split(value, ",");
                        ResourceLoader.arrayBits[j] = new short[parts.length];
                        for (int k = 0; k < parts.length; k++) {
                            ResourceLoader.arrayBits[j][k] = num(parts[k]);
                        }
                    }
                }
            }
        }
        String[] tileRows = new String[tiles.size()];
        tiles.copyInto(tileRows);
        collisionMap = new Config(tileRows);
        stageId = nextStage;
        exitTo = num(rows[0][0]);
        if (entryX < 0) {
            // The map's own entry: column 3, row 5 gives (48, 96).
            entryX = num(rows[0][1]) * Config.tileWidth;
            entryY = (num(rows[0][2]) + 1) * Config.tileHeight;
            entryDir = num(rows[0][3]);
        }
        sprites = new SpriteActor[actors.size()];
        scriptIds = new int[sprites.length];
        for (int i = 0; i < sprites.length; i++) {
            String[] row = (String[]) actors.elementAt(i);
            short[] stats = new short[6];
            for (int j = 0; j < 6; j++) {
                stats[j] = num(row[j + 1]);
            }
            sprites[i] = new SpriteActor(current, i);
            sprites[i].loadStats(stats);
            scriptIds[i] = num(row[7]);
        }
        // playerId must index an actor, so every map needs at least one N row.
        sprites[playerId].placeAt(entryX, entryY, entryDir);
        hero = new Hero();
        hero.actor = sprites[playerId];
        hero.facing = (byte) entryDir;
        hero.mapIndex = (byte) stageId;
        heroes = new Hero[]{hero};
        heroIndex = 0;
        player = fighters[partyIds[0]];
        indoor = false;
        ResourceLoader.inputEnabled = true;
        cameraHeld = false;
        followCamera();
        GameCanvas.setScreen((byte) 13);
    }

    /** Leaves for another map (x -1: at its own entry) through the fade, screen 14. */
    static void changeMap(int stageNumber, int x, int y) {
        nextStage = stageNumber;
        entryX = x;
        entryY = y;
        // Facing 2 holds only for a given x; with x -1 buildMap takes the map's entry facing.
        entryDir = 2;
        GameCanvas.setScreen((byte) 14);
    }

    /** Game over (11), the end (5) or the menu (3) go back to the title with mode 2. */
    final void switchMode(byte mode, byte type) {
        // Only type 2 acts; mode is not read.
        if (type == 2) {
            GameCanvas.setScreen((byte) -4);
        }
    }

    static void revive(short[] point) {
        playerDefeated = false;
        // Only sets where the next build puts the player and refills the party; it starts no load.
        nextStage = point[0];
        entryX = point[1];
        entryY = point[2];
        for (int i = 0; i < partyIds.length; i++) {
            Fighter f = fighters[partyIds[i]];
            f.hp = f.maxHp;
            f.mp = f.maxMp;
        }
    }

    // ---- play ----

    final void handleKey(int command) {
        // Keys are ignored while a script runs or a wait counts down.
        if (Stage.scriptIndex > -1 || waitTimer > 0) {
            return;
        }
        SpriteActor p = sprites[playerId];
        if (command != -5) {
            p.onAction(command);
            return;
        }
        // Fire talks to the actor on the tile the player faces.
        int d = p.direction;
        // Directions 0, 1, 2, 3 step one tile up, right, down and left.
        int x = p.tileX + (d == 1 ? Config.tileWidth : d == 3 ? -Config.tileWidth : 0);
        int y = p.tileY + (d == 2 ? Config.tileHeight : d == 0 ? -Config.tileHeight : 0);
        int other = spriteBlocker(playerId, x, y, p.width, p.height);
        if (other >= 0 && scriptIds[other] >= 0) {
            Stage.startScript(scriptIds[other]);
        }
    }

    static void releaseKeys() {
        if (sprites.length > 0) {
            // With no map built yet there are no actors.
            sprites[playerId].queueInput();
        }
    }

    final void update() {
        Stage.pollScript();
        // One unit of play time every 25 ticks.
        if (GameCanvas.tick % 25 == 0) {
            playTime++;
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].update();
        }
        EffectQueue.updatePendingEffects();
        SpriteActor p = sprites[playerId];
        hero.facing = (byte) p.direction;
        hero.mapIndex = (byte) stageId;
        // The camera is released and Tallies told once, on the frame the wait reaches zero.
        if (waitTimer > 0 && --waitTimer == 0) {
            cameraHeld = false;
            Tallies.windowDue();
        }
        followCamera();
        if (shakeFrames > 0) {
            // Only x shakes; amount 3 for 4 frames gives -3, 3, -3 and then 0.
            viewOffsetX = --shakeFrames % 2 == 0 ? shakeAmount : -shakeAmount;
            if (shakeFrames == 0) {
                viewOffsetX = 0;
            }
        }
        // The exit takes a grounded player on screen 8 standing exactly on an exit tile, with posY
        // one below tileY.
        if (!indoor && GameCanvas.screenState == 8 && p.posX == p.tileX && p.posY == p.tileY + 1 && collisionMap.tileAt(p.tileX, p.tileY) == '2') {
            changeMap(exitTo, -1, -1);
        }
    }

    /** Centres the view on the player, or moves it towards the held target, inside the map. */
    private static void followCamera() {
        SpriteActor p = sprites[playerId];
        // Centres the player: posX 200 with width 16 gives a view x of 88.
        int x = cameraHeld ? cameraX : p.posX + p.width / 2 - Config.viewWidth / 2;
        int y = cameraHeld ? cameraY : p.posY - Config.tileHeight / 2 - Config.viewHeight / 2;
        if (cameraHeld && cameraSpeed > 0) {
            // A held camera moves at most cameraSpeed pixels on each axis a frame.
            x = Config.viewX + Math.max(-cameraSpeed, Math.min(cameraSpeed, x - Config.viewX));
            y = Config.viewY + Math.max(-cameraSpeed, Math.min(cameraSpeed, y - Config.viewY));
        }
        // min comes before max, so a map smaller than the view pins the view at 0.
        Config.setView(Math.max(0, Math.min(x, Config.mapWidth - Config.viewWidth)), Math.max(0, Math.min(y, Config.mapHeight - Config.viewHeight)));
    }

    /** Points the view's centre at (x, y), speed pixels a frame (0: at once); hold keeps it there. */
    static void scrollCamera(int x, int y, int speed, boolean hold) {
        cameraX = x - Config.viewWidth / 2;
        cameraY = y - Config.viewHeight / 2;
        cameraSpeed = speed;
        cameraHeld = hold;
    }

    /** Keys to the map wait this many frames; then the camera follows again. */
    static void waitFrames(int frames) {
        waitTimer = frames;
    }

    static void resetOffset(int x, int y) {
        viewOffsetX = x;
        viewOffsetY = y;
        shakeFrames = 0;
    }

    /** Shakes the view sideways by amount pixels for that many frames. */
    static void triggerEffect(int amount, int frames) {
        shakeAmount = amount;
        shakeFrames = frames;
    }

    /** The screens before play (13, 15) show the map where the camera will be. */
    static void prepareTransition() {
        followCamera();
    }

    final void draw(Graphics g) {
        // One extra row and column cover tiles cut by the view's edges; tiles past the map read as
        // walls.
        int c0 = Config.viewX / Config.tileWidth, r0 = Config.viewY / Config.tileHeight;
        for (int r = r0; r <= r0 + Config.viewHeight / Config.tileHeight; r++) {
            for (int c = c0; c <= c0 + Config.viewWidth / Config.tileWidth; c++) {
                int x = c * Config.tileWidth, y = r * Config.tileHeight;
                char tile = collisionMap.tileAt(x, y);
                Draw.fillRect(x, y, Config.tileWidth, Config.tileHeight, true, (byte) 0, tile == '1' ? 0x5a4632 : tile == '2' ? 0xc8a040 : 0x3c8c46, 0);
            }
        }
        for (int i = 0; i < mapObjects.length; i++) {
            MapObject o = mapObjects[i];
            if (o.map == stageId) {
                // Moves back up to the object's top; depth 1000 plus its bottom draws lower
                // objects over higher ones, all above the tiles at 0.
                Draw.fillRect(o.x, o.y + 1 - Config.tileHeight, o.width, o.height, true, (byte) 0, 0x8b5a2b, 1000 + o.y);
            }
        }
        for (int i = 0; i < sprites.length; i++) {
            sprites[i].draw();
        }
        EffectQueue.updateEffects();
    }

    /** The ellipse shadow under an actor, centred on (x, y), half transparent. */
    static void drawEffect(int x, int y, int w, int h, int colour, int z) {
        for (int row = 0; row < h; row++) {
            // dy runs over odd steps from 1 - h to h - 1, so rows sit evenly around the centre; w
            // 16 and h 4 give widths 10, 14, 14, 10.
            int dy = 2 * row + 1 - h;
            int half = (int) (w / 2 * Math.sqrt(1 - (double) (dy * dy) / (h * h)));
            // colour must leave its top byte 0, as it is ORed with the half alpha.
            Draw.fillTranslucent(x - half, y - h / 2 + row, 2 * half, 1, 0x80000000 | colour, z);
        }
    }

    /** Another visible actor whose tile box overlaps the box at (x, y), or -1. */
    static int spriteBlocker(int owner, int x, int y, int w, int h) {
        for (int i = 0; i < sprites.length; i++) {
            SpriteActor s = sprites[i];
            // Hidden actors never block, and boxes use tile coordinates.
            if (i != owner && s.visible && x < s.tileX + s.width && s.tileX < x + w && y < s.tileY + s.height && s.tileY < y + h) {
                return i;
            }
        }
        return -1;
    }

    /** Take-off: the player flies over walls as the airborne kind. */
    static void enterScene() {
        indoor = true;
        sprites[playerId].setKind(SpriteActor.getSpawnData()[1]);
    }

    static void exitScene() {
        indoor = false;
        sprites[playerId].setKind(SpriteActor.getSpawnData()[0]);
    }

    /** Draws the title background at its step of titleSequence and steps on. */
    static void animateTitle() {
        Draw.drawImage(8, 0, Config.viewX, Config.viewY + titleSequence[titleIndex], (byte) 0, (byte) 0, 0);
        // The index stops on the last step, which is drawn again every frame.
        if (titleIndex < titleSequence.length - 1) {
            titleIndex++;
        }
    }

    /** Screen 84 shows the current panel over the map. */
    static void drawOverlay() {
        // draw does not read its Graphics, so null is passed.
        current.draw(null);
        Stage.drawPanel();
    }

    static void overlayKey(int command) {
        if (command == -7) {
            GameCanvas.setScreen((byte) 8);
        }
    }
}
