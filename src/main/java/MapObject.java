/**
 * A blocking object on one map; objects of type 5 also keep a state that a save stores.
 */
public final class MapObject {
    byte map;
    byte type;
    /**
     * Only type 5 objects have this value kept in a save.
     */
    short state;
    short x, y, width, height;
}
