/*
 * Paints the screens shown outside play: a splash image that hands over to screen -2 after two
 * seconds or on any key, and centred text screens with two soft-key labels. Each paint puts the
 * view at the origin, queues a black full-screen fill at depth 0, then its content at depth 1.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The frames around the game: splash, "more games" promos and the exit confirmation.
 */
public final class FrameRenderer {
    /**
     * Must be set by init before paintSplash; left at zero, the splash would end on its first
     * paint.
     */
    private static long splashStart;

    static void init() {
        splashStart = System.currentTimeMillis();
    }

    private static void blank() {
        Draw.fillRect(Config.viewX, Config.viewY, 240, 320, true, (byte) 0, 0, 0);
    }

    /** The splash shows for about two seconds, then the sound prompt. */
    static void paintSplash(Graphics g) {
        Config.setView(0, 0);
        blank();
        // Anchor 4 is column 1, row 1, so the image is centred on the 240x320 screen.
        Draw.drawImage(0, 0, 120, 160, (byte) 4, (byte) 0, 1);
        if (System.currentTimeMillis() - splashStart >= 2000) {
            GameCanvas.setScreen((byte) -2);
        }
    }

    static void splashKey(int keyCode) {
        GameCanvas.setScreen((byte) -2);
    }

    private static void paintText(String text, String left, String right) {
        Config.setView(0, 0);
        blank();
        Draw.drawString(text, 120, 150, (byte) 4, 0xffffff, 1);
        GameCanvas.drawSoftKeys(null, left, right, 1);
    }

    static void paintPromo(Graphics g) {
        paintText("更多精彩游戏", "进入", "跳过");
    }

    static void paintExitPromo(Graphics g) {
        paintText("更多精彩游戏", "进入", "退出");
    }

    static void paintExitConfirm(Graphics g) {
        paintText("确认退出游戏？", "返回", "退出");
    }
}
