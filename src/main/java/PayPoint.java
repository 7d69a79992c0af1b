/**
 * Loads purchase entries from a text resource into parallel static arrays and draws a confirmation
 * screen for the first entry. The constructor creates these arrays, so it must run before SaveData
 * stores or reloads enabled. handleCommand either passes entry 0's code to GameCanvas.handleAction
 * or clears confirming.
 */
public final class PayPoint {
    private static byte[] codes;
    static byte[] enabled;
    private static String[] titles;
    private static byte[] prices;
    private static byte[] unitCounts;
    private static String[] descriptions;
    private static int lastIndex = 0;
    static boolean confirming;

    public PayPoint() {
        loadItems();
    }

    /**
     * Skips the first two lines, then splits each remaining line on '#'. Columns 3 to 7 give the
     * code, price, unit count, title and description, and every entry starts with enabled set to
     * 1.
     */
    private static void loadItems() {
        String[] rows = StringUtil.split(ResourceLoader.load("/payPoint.txt"), "\n");
        enabled = new byte[rows.length - 2];
        codes = new byte[rows.length - 2];
        prices = new byte[rows.length - 2];
        unitCounts = new byte[rows.length - 2];
        titles = new String[rows.length - 2];
        descriptions = new String[rows.length - 2];
        for (int i = 0; i < rows.length - 2; i++) {
            String[] cols = StringUtil.split(rows[i + 2], "#");
            codes[i] = Byte.parseByte(cols[3]);
            prices[i] = Byte.parseByte(cols[4]);
            unitCounts[i] = Byte.parseByte(cols[5]);
            titles[i] = cols[6];
            enabled[i] = 1;
            descriptions[i] = cols[7];
        }
    }

    static boolean isEnabled(int index) {
        if (enabled[index] > 0) {
            return true;
        }
        return false;
    }

    public final void drawConfirm(int left, int top, int option) {
        Draw.fillRect(left, top, 240, 320, true, (byte) 0, 16737792, 12000);
        Draw.fillRect(left, top + 30, 240, 260, true, (byte) 0, 4423868, 12000);
        String message = PayPoint.descriptions[0];
        // Sent messages are counted as price divided by unit count, minus enabled[0]. When none
        // have been sent, the plain description shows. For price 6 at 2 per message with
        // enabled[0] of 1, the text reports 2 sent and asks about the third.
        if (!(PayPoint.enabled[0] == PayPoint.prices[0] / PayPoint.unitCounts[0])) {
            int count = PayPoint.prices[0] / PayPoint.unitCounts[0];
            message = "您选择了[" + PayPoint.titles[0] + "]功能，需要花费" + ((int) PayPoint.prices[0]) + "元，发送" + count + "条短信, " + ((int) PayPoint.unitCounts[0]) + "元/条（不含通讯费）。您已经发送了" + (count - PayPoint.enabled[0]) + "条短信，是否继续发送第" + ((count - PayPoint.enabled[0]) + 1) + "条？";
        }
        Stage.drawText(message, left + 30, top + 40, 24, 16777215, 12000, 10, (byte) 0);
        GameCanvas.drawSoftKeys("订购", "确定", "返回", 12000);
    }

    public static void handleCommand(int a) {
        switch (a) {
            case -7:
                GameCanvas.handleAction(codes[0]);
                return;
            case -6:
                new StringBuffer().append("0").append(0).toString();
                PayPoint.confirming = false;
                return;
            default:
                return;
        }
    }
}
