/**
 * The view (camera) and tile size; an instance is the collision map of the current map.
 */
public final class Config {
    static int viewX, viewY;
    static int viewWidth = 240, viewHeight = 320, screenWidth = 240, screenHeight = 320;
    static int tileWidth = 16, tileHeight = 16;
    /** The title's effect layer: its update ticks and draws EffectQueue on the title screen. */
    static Config titleEffect = new Config(new String[0]);
    /** One string a tile row: '1' wall, '2' exit, anything else floor. */
    private String[] tiles;
    static int mapWidth, mapHeight;

    Config(String[] rows) {
        tiles = rows;
        if (rows.length > 0) {
            // Map size is static and in pixels: 20-character rows of 16-pixel tiles give 320. An
            // instance with no rows keeps the previous map's size.
            mapWidth = rows[0].length() * tileWidth;
            mapHeight = rows.length * tileHeight;
        }
    }

    static void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    /** Starts the title's looping effect once the intro has played (the state is its effect id). */
    static void changeState(byte state) {
        EffectQueue.addEffectDetailed(viewX + 120, viewY + 100, state, 0, 5, -1, -1, 0, 0);
    }

    final void update() {
        EffectQueue.updateEffects();
    }

    /** Inside the map: where the airborne hero may go. */
    static boolean isFree(int x, int y) {
        return x >= 0 && y >= 0 && x < mapWidth && y < mapHeight;
    }

    /** The tile character under that pixel, or '1' outside the map. */
    final char tileAt(int x, int y) {
        // The bounds test comes first so the row and column lookups stay in range; pixel (35, 20)
        // reads row 1, column 2.
        return isFree(x, y) ? tiles[y / tileHeight].charAt(x / tileWidth) : '1';
    }

    final boolean isWalkable(int x, int y) {
        return tileAt(x, y) != '1';
    }

    /** Index of a map object of this map whose box overlaps the box at (x, y), or -1. */
    final int blockedAt(int x, int y, int w, int h) {
        for (int i = 0; i < GameState.mapObjects.length; i++) {
            MapObject o = GameState.mapObjects[i];
            // Boxes overlap half-open, so boxes that only touch at an edge do not block.
            if (o.map == GameState.stageId && x < o.x + o.width && o.x < x + w && y < o.y + o.height && o.y < y + h) {
                return i;
            }
        }
        return -1;
    }
}
