/*
 * Boots the game to the main menu once and checks its start-up resource code by reflection. It
 * covers the string table loaded at boot and readStringTable's dropping of given indices. It also
 * checks that initResources reads the table again even when the loaded pak index matches, and that
 * loadRecoloredImage rewrites image 7's palette and the chunk's CRC in the shared resource buffer.
 * Steps that read or change the frame's statics hold the frame's monitor, which keeps the game
 * loop out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.zip.CRC32;

import org.junit.BeforeClass;
import org.junit.Test;

public class BootTest {
    /**
     * Booted once by boot and shared by every test in the class.
     */
    private static GameRun game;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameRun.toMainMenu();
    }

    @Test
    public void bootsToTheMainMenuWithTheStringTable() throws Exception {
        // Start-up must have loaded the whole table, shown the splash and started sound 8 before
        // the menu is reached.
        String[] strings = (String[]) game.get("GameCanvasBase", "stringTable");
        assertTrue(strings.length > 200);
        assertEquals(Boolean.TRUE, game.get("GameFrame", "splashShown"));
        assertEquals(8, ((Integer) game.get("SoundManager", "currentSound")).intValue());
    }

    @Test
    public void readStringTableSkipsTheFilteredIndicesAndKeepsTheOrder() throws Exception {
        String[] all = (String[]) game.get("GameCanvasBase", "stringTable");
        // Rereads resource 46 leaving out indices 3 and 0, given unsorted; kept must be the rest
        // in their original order: all[1], all[2], then all[4] onward.
        String[] kept = (String[]) game.call(game.frame, "readStringTable", new Object[] {Integer.valueOf(46), new int[] {3, 0}});
        assertEquals(all.length - 2, kept.length);
        assertEquals(all[1], kept[0]);
        assertEquals(all[2], kept[1]);
        assertEquals(Arrays.asList(all).subList(4, all.length), Arrays.asList(kept).subList(2, kept.length));
    }

    @Test
    public void theStringTableIsReadEvenWhenItsPakCountsAsLoaded() throws Exception {
        String[] strings = (String[]) game.get("GameCanvasBase", "stringTable");
        synchronized (game.frame) {
            // as at start-up when the table is in pak 0, the number loadedPakIndex starts at
            game.set("GameCanvasBase", "loadedPakIndex", Integer.valueOf(game.at("GameCanvasBase", "resourceIndex", 46 * 3)));
            game.call(game.frame, "initResources", new Object[0]);
        }
        // The table read again must match the one from boot element by element.
        assertTrue(Arrays.equals(strings, (String[]) game.get("GameCanvasBase", "stringTable")));
    }

    /** Where image 7's PLTE chunk type stands in the buffer. */
    private static int plte(byte[] buffer) throws Exception {
        // Starts at the second int of resource 7's three, its place in the buffer, and scans
        // forward one byte at a time for the four ASCII letters.
        int at = game.at("GameCanvasBase", "resourceIndex", 7 * 3 + 1);
        while (!new String(buffer, at, 4, "ISO-8859-1").equals("PLTE")) {
            at++;
        }
        return at;
    }

    /** The palette of image 7 as loadRecoloredImage leaves it in the buffer; checks the PLTE chunk's CRC. */
    private static byte[] recoloredPalette(int skinTone, int hairColor) throws Exception {
        synchronized (game.frame) {
            assertNotNull(game.call(game.frame, "loadRecoloredImage", new Object[] {Integer.valueOf(7), Integer.valueOf(skinTone), Integer.valueOf(hairColor)}));
            byte[] buffer = (byte[]) game.get("GameCanvasBase", "resourceBuffer");
            int at = plte(buffer);
            // PNG stores the length as four big-endian bytes before the type; a palette is at most
            // 768 bytes, so the low two are enough.
            int length = ((buffer[at - 2] & 0xFF) << 8) | (buffer[at - 1] & 0xFF);
            // A PNG chunk's CRC covers the type and data but not the length, so it runs over 4 +
            // length bytes from the type; the stored CRC follows as four big-endian bytes.
            CRC32 crc = new CRC32();
            crc.update(buffer, at, 4 + length);
            int stored = ((buffer[at + 4 + length] & 0xFF) << 24) | ((buffer[at + 5 + length] & 0xFF) << 16)
                | ((buffer[at + 6 + length] & 0xFF) << 8) | (buffer[at + 7 + length] & 0xFF);
            assertEquals((int) crc.getValue(), stored);
            // Returns only the palette data, three bytes per colour.
            return Arrays.copyOfRange(buffer, at + 4, at + 4 + length);
        }
    }

    @Test
    public void loadRecoloredImageSwapsThePaletteAndSignsItAgain() throws Exception {
        // Image 7 is drawn in the source colours: black, three primary, two secondary, two tertiary.
        byte[] source = {0, 0, 0, 0x42, -1, -1, 0x08, -75, -75, 0x08, 0x63, 0x63, -42, -124, 0x6B, -83, 0x63, 0x52,
            0x39, -9, 0x63, 0x31, -67, 0x42};
        // -1 for both tones leaves the eight source colours, 24 bytes, as they are.
        assertArrayEquals(source, recoloredPalette(-1, -1));
        byte[] swapped = {0, 0, 0, -124, 0x67, 0x42, 0x73, 0x59, 0x39, 0x61, 0x4A, 0x31, 0x74, 0x59, 0x43, 0x5C, 0x46, 0x33,
            0x6D, 0x40, 0x37, 0x55, 0x28, 0x1F};
        // Skin tone 3 and hair colour 1 change every colour after the first; black in bytes 0 to 2
        // stays.
        assertArrayEquals(swapped, recoloredPalette(3, 1));
        // A colour holding a byte of the "tRNS" marker that ends the walk does not end it early.
        synchronized (game.frame) {
            recoloredPalette(-1, -1);
            byte[] buffer = (byte[]) game.get("GameCanvasBase", "resourceBuffer");
            int at = plte(buffer);
            // Plants 0x74, the letter t that starts tRNS, in the first colour's first byte, then
            // calls patchPalette directly with the second and third ints of resource 7's entry.
            buffer[at + 4] = 0x74;
            Method patch = game.loader.loadClass("GameCanvasBase").getDeclaredMethod("patchPalette", int.class, int.class, int.class, int.class);
            patch.setAccessible(true);
            patch.invoke(game.frame, Integer.valueOf(game.at("GameCanvasBase", "resourceIndex", 7 * 3 + 1)),
                Integer.valueOf(game.at("GameCanvasBase", "resourceIndex", 7 * 3 + 2)), Integer.valueOf(3), Integer.valueOf(1));
            // Colours 1 to 7 must still be recoloured, which shows the walk went past the planted
            // byte.
            assertArrayEquals(Arrays.copyOfRange(swapped, 3, 24), Arrays.copyOfRange(buffer, at + 7, at + 28));
        }
    }
}
