/**
 * Holds one item's name, type, text, cost, amount and a sort order defaulting to 99.
 */
public class ItemInfo {
    String name;
    byte type;
    String description;
    short cost;
    byte amount;
    short sortOrder = 99;
}
