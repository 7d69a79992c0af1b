import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TitleTest extends GameHarness {
    @Test
    public void startReachesTheTitleMenu() {
        toTitle();
        assertEquals(2, GameCanvas.screenState);
    }
}
