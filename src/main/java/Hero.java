/**
 * The party's walker on the map: the player's actor, with the facing and map that a save keeps.
 */
public final class Hero {
    SpriteActor actor;
    byte facing;
    byte mapIndex;

    int posX() {
        return actor.posX;
    }

    int posY() {
        return actor.posY;
    }

    /** Stands the hero still, facing its saved way, as play takes over again. */
    void reset() {
        // Clears the requested state before restoring the saved facing.
        actor.setRequestedState(-1);
        actor.setDirection(facing);
        // Hands movement back to the player, since play takes over again from here.
        ResourceLoader.inputEnabled = true;
    }
}
