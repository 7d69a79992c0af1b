/**
 * Finish listener for script steps that move actors, and the two saved tally lists.
 */
public final class Tallies {
    /** Two lists that a save keeps; both start empty. */
    static int[][] counts = new int[2][];
    /** The window that startWindow queued, shown once the camera wait ends; 0 when none. */
    private static int pendingWindow;

    /** An actor finished the step that the script waits on: run the next step. */
    final void onFinished(short arg) {
        Stage.nextScript();
    }

    /** Window 1 is the recall: the party goes home (stage 50) once the recall effects end. */
    static void startWindow(int id) {
        // Only the latest id is kept; a second call before windowDue replaces the first.
        pendingWindow = id;
    }

    /** Called when GameState's wait ends. */
    static void windowDue() {
        if (pendingWindow == 1) {
            GameState.changeMap(50, -1, -1);
        }
        // Cleared on every call, so a queued window acts at most once.
        pendingWindow = 0;
    }

    /** Shows the window's text, kept in /window<id>.txt. */
    static void openWindow(int id) {
        // Each line of the file becomes one story line; a final newline adds no empty line.
        GameCanvas.loadStory(StringUtil.split(ResourceLoader.load("/window" + id + ".txt"), "\n"));
    }
}
