/**
 * A party member: its level, the level's table row (levelInfo: max HP, max MP, EXP for the next
 * level) and its current values.
 */
public final class Fighter {
    String name;
    byte level;
    short[] levelInfo;
    int hp;
    int maxHp;
    short mp;
    short maxMp;
    int exp;
    short skillPoints;
    /** Each learnt skill is six shorts, the first its id; an empty slot is null. */
    short[][] skills = new short[4][];

    void recalcStats() {
        // Only the maxima follow the level row; current HP and MP are left for the caller to set.
        maxHp = levelInfo[0];
        maxMp = levelInfo[1];
    }
}
