/**
 * Makes panels from the rows of /panel.txt: title#entry#entry...
 * Row 0 the in-game menu, 1 the titles of panel 71, 2 help, 3 about, 4 settings.
 */
public final class StageFactory {
    private static String[] rows;

    static Stage create(int id) {
        if (rows == null) {
            // The file is read once and split into rows; later calls reuse them.
            rows = StringUtil.split(ResourceLoader.load("/panel.txt"), "\n");
        }
        // id must index an existing row; a row holding only a title gives no entries.
        String[] columns = StringUtil.split(rows[id], "#");
        Stage stage = new Stage();
        stage.title = columns[0];
        stage.entries = new String[columns.length - 1];
        System.arraycopy(columns, 1, stage.entries, 0, stage.entries.length);
        return stage;
    }
}
