/*
 * Entry point that builds the game canvas, shows it when the app starts, and runs a background
 * thread that requests a repaint after each sleep while counting frames. Other code reaches the
 * running instance through the static field to open links or exit.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet implements Runnable {
    private Thread thread;
    static short sleepMs;
    static GMIDlet instance;
    private static GameCanvas canvas;
    static int frameCount;

    public GMIDlet() {
        instance = this;
        canvas = new GameCanvas();
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final void openMoreGames() {
        try {
            platformRequest("http://wap.portal.example/gamecms/go/jpgd?cpId=YOUR_CP_ID&contentId=YOUR_CONTENT_ID");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void openGameLink(int id) {
        try {
            // Id 0 reads the property Tj1Url, id 1 reads Tj2Url, and so on.
            platformRequest(getAppProperty("Tj" + (id + 1) + "Url"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean conditional) {
    }

    public static void exitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    @Override
    public void run() {
        while (true) {
            try {
                frameCount++;
                // A 40 ms sleep means at most about 25 repaints a second. Any exception, including
                // an interrupt, is ignored and the loop goes on.
                Thread.sleep(sleepMs);
                canvas.repaint();
            } catch (Exception e) {
            }
        }
    }

    static {
        sleepMs = 40;
    }
}
