import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
    @Test
    public void bootsToTheMainMenuWithTheStringTable() throws Exception {
        GameRun game = GameRun.toMainMenu();
        String[] strings = (String[]) game.get("GameCanvasBase", "stringTable");
        assertTrue(strings.length > 200);
        assertEquals(Boolean.TRUE, game.get("GameFrame", "splashShown"));
        assertEquals(8, ((Integer) game.get("SoundManager", "currentSound")).intValue());
    }
}
