/** A mark over an actor (SpriteActor.setMarker): state 0 or 1 picks its row, 2 hides it. */
public final class Marker {
    /**
     * Only 0, 1 and 2 have a meaning, per the class rule.
     */
    byte markerState;
}
