/** A saved switch that a script step sets. */
public final class Switch {
    /**
     * A script step writes it; the guide's first choice leaves switch 0 at 1.
     */
    byte value;
}
