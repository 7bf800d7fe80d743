import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shared base class for the game canvases.
 *
 * Provides:
 *   - Frame-based keypad input with edge detection and auto-repeat
 *   - Bitmap font rendering with accented character support
 *   - Resource loading from packed .dat files
 *   - Image loading with palette-swap support (via PLTE chunk patching)
 *   - Word-wrapped text blocks
 *   - Static shared state grouped by subsystem (display, input, resources, text)
 */
public abstract class GameCanvasBase extends FullCanvas {
  // =========================================================================
  //  Static game state (shared across classes)
  // =========================================================================

  // --- Display & scrolling state ---

  public static int screenWidth;

  /**
   * Used with softKeyBarHeight in wrapText() to adjust the text block's scroll extent.
   */
  public static int screenHeight;

  public static int softKeyBarHeight;

  private static int translateX = 0, translateY = 0;

  // --- Random number generator ---

  /** Shared PRNG instance. Use randomInt() / seedRandom() to interact. */
  public static Random random = new Random();

  // --- Scrolling text block ---

  /** Lines of pre-wrapped text. Populated by wrapText() / wrapTextInto(). */
  public static Vector textLines;

  /** Vertical scroll offset for the text block. */
  public static int lineOffset;

  /** Scroll extent of the text block, derived from the line count. */
  public static int maxLineOffset;

  // --- Bitmap font state ---
  // These fields are set by selectGlyph() and consumed by drawText().
  // The font sheet holds digits, letters, symbols and accent marks.

  /** Pre-loaded font sprite sheet. */
  public static Image fontImage;

  /** Character currently being measured or drawn. */
  public static int currentChar;
  /* Source X offset in fontImage. */
  public static int glyphSrcX;
  /* Render width in pixels. */
  public static int glyphWidth;
  /* Source row in fontImage (multiplied by charHeight). */
  public static int glyphRow;
  /* Fallback width for unknown characters. */
  public static int defaultGlyphWidth;
  /* Pixel gap between characters when rendering strings. */
  public static int letterSpacing;

  // --- Accent overlay state ---
  // selectGlyph() sets accentType for precomposed characters.
  // drawText() then renders the diacritic mark above the base character.

  /** Accent type: -1 = none; otherwise selects the mark drawn above the glyph (6 draws no mark). */
  public static int accentType;
  /* Source row of the accent mark. */
  public static int accentRow;
  /* Source X and Y offset of the accent mark in fontImage. */
  public static int accentSrcX;
  public static int accentSrcY;
  /* Dimensions of the accent mark. */
  public static int accentHeight;
  public static int accentWidth;
  public static int spareAccent;

  // --- Font metrics ---
  // Non-uniform font: each glyph can be a different width.

  /** Platform font passed to the text wrapper. */
  public static Font font;
  /* Row height in pixels (same for all glyphs). */
  public static int charHeight;
  /* Vertical gap between text lines. */
  public static int lineSpacing;

  // =========================================================================
  //  Keypad input system
  // =========================================================================
  // Frame-based input with edge detection. keyPressed/keyReleased callbacks
  // come from the platform thread; synchronized blocks serialize access.
  //
  // Key indices:
  //   KEY_UP = 0, KEY_RIGHT = 1, KEY_DOWN = 2, KEY_LEFT = 3, KEY_FIRE = 4
  //   KEY_SOFT1 = 5 (left soft key), KEY_SOFT2 = 6 (right soft key)
  //   KEY_NUM1-9 = 7-15, KEY_NUM0 = 16, KEY_STAR = 17, KEY_POUND = 18

  /** Number of tracked keys. */
  public static final int KEY_COUNT = 19;

  private static final int KEY_UP = 0;
  private static final int KEY_RIGHT = 1;
  private static final int KEY_DOWN = 2;
  private static final int KEY_LEFT = 3;
  private static final int KEY_FIRE = 4;
  private static final int KEY_SOFT1 = 5;
  private static final int KEY_SOFT2 = 6;
  private static final int KEY_NUM1 = 7;
  private static final int KEY_NUM2 = 8;
  private static final int KEY_NUM3 = 9;
  private static final int KEY_NUM4 = 10;
  private static final int KEY_NUM5 = 11;
  private static final int KEY_NUM6 = 12;
  private static final int KEY_NUM7 = 13;
  private static final int KEY_NUM8 = 14;
  private static final int KEY_NUM9 = 15;
  private static final int KEY_NUM0 = 16;
  private static final int KEY_STAR = 17;
  private static final int KEY_POUND = 18;

  /** Update ticks before the first and each further auto-repeat. */
  private static final int REPEAT_FIRST_FRAMES = 6,
      REPEAT_SUBSEQUENT_FRAMES = 3;
  /**
   * Nokia raw key codes for the soft keys, the select key and the four directions.
   */
  private static final int NOKIA_SOFT_RIGHT = -7;
  private static final int NOKIA_SOFT_LEFT = -6;
  private static final int NOKIA_SELECT = -5;
  private static final int NOKIA_RIGHT = -4;
  private static final int NOKIA_LEFT = -3;
  private static final int NOKIA_DOWN = -2;
  private static final int NOKIA_UP = -1;

  /** When false, the 2/4/5/6/8 keys also act as directions and fire. */
  public static boolean digitKeysOnly = false;

  // Per-key input state arrays (indexed by key constant).
  /** Raw key-down flag written by keyPressed(), cleared each update. */
  public static boolean[] keyStates = new boolean[KEY_COUNT];
  /** Set for all keys by releaseAllKeys(), cleared each update. */
  public static boolean[] keyResetFlags = new boolean[KEY_COUNT];
  /** Key was pressed since the last update. */
  public static boolean[] keyDownLatched = new boolean[KEY_COUNT];
  /** Key currently held down. */
  public static boolean[] keyHeld = new boolean[KEY_COUNT];
  /** Set when any key event arrived since the last update. */
  public static boolean[] keyEventArrived = new boolean[KEY_COUNT];
  /** Key triggered this frame (rising edge + auto-repeat). */
  public static boolean[] keyTriggered = new boolean[KEY_COUNT];
  /** Auto-repeat is active for this key. */
  public static boolean[] keyRepeating = new boolean[KEY_COUNT];
  /** Update ticks since the last trigger while the key is held. */
  public static int[] keyHoldCounters = new int[KEY_COUNT];
  /** Digit of the last key pressed (keyCode - '0'), or -1. */
  public static int lastDigitKey;
  /** A release came before any update read the press; keyReleased runs again at the next update. */
  private static boolean releasePending;

  // =========================================================================
  //  Resource loading system
  // =========================================================================
  // Data is packed into pak0.dat ... pakN.dat.
  // Index files map (pakID, offset, length) for each resource.
  //
  // Load flow: loadIndexTables() -> loadStrings() / loadImage().
  // Images are loaded directly as byte slices from the pak file buffer.

  /** String resource ID for game strings table. */
  public static final int STRING_RES_GAME = 46;

  /** String table loaded from .dat files (game strings). */
  public static String[] stringTable = null;

  /** Size of the shared resource buffer. */
  public static final int RES_BUFFER_SIZE = 39662;

  /**
   * Holds one entire pak file at a time. Resource offsets in resourceIndex are relative to the
   * start of that file.
   */
  public static byte[] resourceBuffer;
  /**
   * Index of the pak currently in resourceBuffer, or -1 to force a reload on the next access.
   */
  public static int loadedPakIndex;

  /** CRC computation table (256-entry, computed once). */
  public int[] crcTable = new int[256];

  /** Error accumulator for debug (loadResourceFile failures). */
  public static String errorLog = null;

  // Index tables parsed from info.dat and sec.dat.
  // resourceIndex has 3 ints per resource: [pakID, offset, length].
  // sectionTable holds the size of each pak file.

  public static int[] resourceIndex;
  /**
   * Indexed by pak ID. Each entry is the byte size of that pak, and must not exceed
   * RES_BUFFER_SIZE.
   */
  public static int[] sectionTable;

  // =========================================================================
  // Palette-swap color tables.
  //
  // loadRecoloredImage() patches the PLTE chunk of a PNG held in the resource
  // buffer, replacing each source color below with the variant selected by
  // its type argument.
  // =========================================================================

  /** Primary source colors (one RGB triple each). */
  private static final int[] COLOR_PRIMARY_A = { 0x42, 0xFF, 0xFF };
  private static final int[] COLOR_PRIMARY_B = { 0x08, 0xB5, 0xB5 };
  private static final int[] COLOR_PRIMARY_C = { 0x08, 0x63, 0x63 };

  /** 11 palette variants (9 bytes each) for the primary colors. */
  private static final int[] PALETTE_TABLE_1 = {
    0xEF, 0xB6, 0x8F, 0xD3, 0xA0, 0x7D, 0xCD, 0x91, 0x69, 0xBE, 0x93, 0x71, 0xAB, 0x83, 0x62,
    0x9E, 0x76, 0x56, 0xBA, 0x8E, 0x6F, 0xA9, 0x7F, 0x61, 0x9B, 0x73, 0x55, 0x84, 0x67, 0x42,
    0x73, 0x59, 0x39, 0x61, 0x4A, 0x31, 0x7E, 0x60, 0x48, 0x6F, 0x53, 0x3C, 0x5E, 0x47, 0x34,
    0x65, 0x4C, 0x3B, 0x50, 0x3B, 0x2C, 0x3F, 0x2F, 0x23, 0xEF, 0xAD, 0x84, 0xD6, 0x94, 0x6B,
    0xD6, 0x94, 0x6B, 0xEF, 0xB5, 0x8C, 0xD6, 0xA5, 0x7B, 0xD6, 0xA5, 0x7B, 0xEF, 0xB5, 0x8C,
    0xD6, 0xA5, 0x7B, 0xD6, 0xA5, 0x7B, 0xEF, 0xC6, 0x8C, 0xD6, 0xAD, 0x7B, 0xD6, 0xAD, 0x7B,
    0xCE, 0xAD, 0x63, 0xC6, 0x9C, 0x4A, 0xC6, 0x9C, 0x4A
  };

  /** Secondary source colors (one RGB triple each). */
  private static final int[] COLOR_SECONDARY_A = { 0xD6, 0x84, 0x6B };
  private static final int[] COLOR_SECONDARY_B = { 0xAD, 0x63, 0x52 };

  /** 10 palette variants (6 bytes each) for the secondary colors. */
  private static final int[] PALETTE_TABLE_2 = {
    0xD6, 0x84, 0x6B, 0xAD, 0x63, 0x52, 0xD6, 0x84, 0x6B, 0xAD, 0x63, 0x52,
    0xD6, 0x84, 0x6B, 0xAD, 0x63, 0x52, 0x74, 0x59, 0x43, 0x5C, 0x46, 0x33,
    0x74, 0x59, 0x43, 0x5C, 0x46, 0x33, 0x53, 0x3E, 0x30, 0x40, 0x30, 0x25,
    0xD6, 0x84, 0x6B, 0xAD, 0x63, 0x52, 0xD6, 0x84, 0x6B, 0xAD, 0x63, 0x52,
    0xD6, 0x84, 0x6B, 0xAD, 0x63, 0x52, 0xD6, 0x84, 0x6B, 0xAD, 0x63, 0x52
  };

  /** Tertiary source colors (one RGB triple each). */
  private static final int[] COLOR_TERTIARY_A = { 0x39, 0xF7, 0x63 };
  private static final int[] COLOR_TERTIARY_B = { 0x31, 0xBD, 0x42 };

  /** 5 palette variants (6 bytes each) for the tertiary colors. */
  private static final int[] PALETTE_TABLE_3 = {
    0xA2, 0x68, 0x4F, 0x7F, 0x49, 0x31, 0x6D, 0x40, 0x37, 0x55, 0x28, 0x1F, 0xDE, 0xCE, 0x63,
    0xC6, 0xB5, 0x52, 0xFF, 0x84, 0x39, 0xDE, 0x73, 0x31, 0x29, 0x29, 0x29, 0x00, 0x00, 0x00
  };

  // =========================================================================
  // Canvas callbacks (concrete implementations)
  // =========================================================================

  /** Called at startup to prepare resources. */
  public final void initResources() {
    // Runs after loadIndexTables(), because loadStrings() reads resourceIndex and sectionTable.
    lastDigitKey = -1;
    // The buffer must exist before loadStrings(), which reads a whole pak file into it.
    resourceBuffer = new byte[RES_BUFFER_SIZE];
    // The new buffer holds no pak yet, whichever pak the string table is in.
    loadedPakIndex = -1;
    stringTable = loadStrings(STRING_RES_GAME);
    // Reset after loadStrings() so the next resource load always rereads its pak file from the
    // jar.
    loadedPakIndex = -1;
    // Must run before any loadRecoloredImage() call, because patchPalette() uses crcTable to re-sign
    // the PLTE chunk.
    buildCrcTable();
  }

  /** Returns screen height in pixels. */
  public int getHeight() { return 160; }

  /** Returns screen width in pixels. */
  public int getWidth() { return 128; }

  // =========================================================================
  // Keypad input system (implementation)
  // =========================================================================

  static void updateKeyState(int keyIndex) {
    // keyResetFlags is set for every key on any press or release. A new event therefore ends the
    // hold of every key, so only the most recent key counts as held.
    if (keyResetFlags[keyIndex]) {
      keyEventArrived[keyIndex] = true;
      keyHeld[keyIndex] = false;
    } else {
      keyEventArrived[keyIndex] = false;
    }

    // keyStates is written only by keyPressed() since the last update, so this marks the press
    // edge.
    if (keyStates[keyIndex]) {
      keyDownLatched[keyIndex] = true;
      keyHeld[keyIndex] = true;
    } else {
      keyDownLatched[keyIndex] = false;
    }

    if (keyHeld[keyIndex]) {
      // Worked example: a key held from tick 0 triggers on tick 0 (the press edge). It then
      // triggers on tick 6, and every 3 ticks after that: ticks 9, 12 and so on.
      int holdFrames = ++keyHoldCounters[keyIndex];
      if (!keyRepeating[keyIndex]) {
        if (holdFrames >= GameCanvasBase.REPEAT_FIRST_FRAMES) {
          keyTriggered[keyIndex] = true;
          keyHoldCounters[keyIndex] = 0;
          keyRepeating[keyIndex] = true;
        } else {
          keyTriggered[keyIndex] = false;
        }
      } else if (holdFrames >= GameCanvasBase.REPEAT_SUBSEQUENT_FRAMES) {
        keyTriggered[keyIndex] = true;
        keyHoldCounters[keyIndex] = 0;
      } else {
        keyTriggered[keyIndex] = false;
      }
    } else {
      // A key that is not held gets no trigger and restarts its repeat delay.
      keyTriggered[keyIndex] = false;
      keyHoldCounters[keyIndex] = 0;
      keyRepeating[keyIndex] = false;
    }

    // A fresh press always triggers on its own tick and restarts the initial repeat delay,
    // overriding the repeat branch above.
    if (keyDownLatched[keyIndex]) {
      keyTriggered[keyIndex] = true;
      keyHoldCounters[keyIndex] = 0;
      keyRepeating[keyIndex] = false;
    }

    // Both inputs are consumed here, so the next tick sees only the events that arrive after this
    // one.
    keyStates[keyIndex] = false;
    keyResetFlags[keyIndex] = false;
  }

  /** Reset a single key's state to idle. */
  public static void resetKey(int keyIndex) {
    keyStates[keyIndex] = false;
    keyResetFlags[keyIndex] = false;
    keyDownLatched[keyIndex] = false;
    keyHeld[keyIndex] = false;
    keyEventArrived[keyIndex] = false;
    keyTriggered[keyIndex] = false;
    keyRepeating[keyIndex] = false;
    keyHoldCounters[keyIndex] = 0;
  }

  /** Reset all keys to idle. */
  public final void resetAllKeys() {
    for (int k = 0; k < KEY_COUNT; k++) {
      resetKey(k);
    }
  }

  /** Update all key states. Call once per game loop tick. */
  public final void updateAllKeys() {
    // Locks the same monitor as keyPressed(), so a press cannot land halfway through an update
    // pass.
    synchronized (this) {
      if (releasePending) {
        releasePending = false;
        keyReleased(-1);
      }
      for (int k = 0; k < KEY_COUNT; k++) {
        updateKeyState(k);
      }
    }
  }

  /** Called by the phone OS when a key is pressed. Maps raw key codes to game keys. */
  public void keyPressed(int keyCode) {
    synchronized (this) {
      int gameAction = 0;

      // Clears every key first, so only the newest key press is ever active.
      releaseAllKeys();
      releasePending = false;
      lastDigitKey = -1;

      // This range also accepts 0x3A, giving lastDigitKey 10 with no matching key case.
      if (keyCode >= 0x30 && keyCode <= 0x3A) {
        lastDigitKey = keyCode - 0x30;
      }

      switch (keyCode) {
        case NOKIA_SELECT:
          keyStates[KEY_FIRE] = true;
          break;
        case NOKIA_SOFT_LEFT:
          keyStates[KEY_SOFT1] = true;
          break;
        case NOKIA_SOFT_RIGHT:
          keyStates[KEY_SOFT2] = true;
          break;
        case NOKIA_DOWN:
          keyStates[KEY_DOWN] = true;
          break;
        case NOKIA_RIGHT:
          keyStates[KEY_RIGHT] = true;
          break;
        case NOKIA_LEFT:
          keyStates[KEY_LEFT] = true;
          break;
        case NOKIA_UP:
          keyStates[KEY_UP] = true;
          break;
        case 0x30: // KEY_NUM0
          keyStates[KEY_NUM0] = true;
          break;
        case 0x31: // KEY_NUM1
          keyStates[KEY_NUM1] = true;
          break;
        case 0x32: // KEY_NUM2
          keyStates[KEY_NUM2] = true;
          // Outside digitKeysOnly, keys 2, 4, 5, 6 and 8 also set the matching direction or fire key
          // on the same tick.
          if (!digitKeysOnly) { keyStates[KEY_UP] = true; }
          break;
        case 0x33: // KEY_NUM3
          keyStates[KEY_NUM3] = true;
          break;
        case 0x34: // KEY_NUM4
          keyStates[KEY_NUM4] = true;
          if (!digitKeysOnly) { keyStates[KEY_LEFT] = true; }
          break;
        case 0x35: // KEY_NUM5
          keyStates[KEY_NUM5] = true;
          if (!digitKeysOnly) { keyStates[KEY_FIRE] = true; }
          break;
        case 0x36: // KEY_NUM6
          keyStates[KEY_NUM6] = true;
          if (!digitKeysOnly) { keyStates[KEY_RIGHT] = true; }
          break;
        case 0x37: // KEY_NUM7
          keyStates[KEY_NUM7] = true;
          break;
        case 0x38: // KEY_NUM8
          keyStates[KEY_NUM8] = true;
          if (!digitKeysOnly) { keyStates[KEY_DOWN] = true; }
          break;
        case 0x39: // KEY_NUM9
          keyStates[KEY_NUM9] = true;
          break;
        case 0x2A: // KEY_STAR
          keyStates[KEY_STAR] = true;
          break;
        case 0x23: // KEY_POUND
          keyStates[KEY_POUND] = true;
          break;
        default:
          try {
            // getGameAction() may throw for a code it does not know. gameAction then stays 0,
            // which matches no case, and the key is ignored.
            gameAction = getGameAction(keyCode);
          } catch (Exception ex) { }

          switch (gameAction) {
            case LEFT: keyStates[KEY_LEFT] = true; break;
            case RIGHT: keyStates[KEY_RIGHT] = true; break;
            case UP: keyStates[KEY_UP] = true; break;
            case DOWN: keyStates[KEY_DOWN] = true; break;
            case FIRE: keyStates[KEY_FIRE] = true; break;
          }
      }
    }
  }

  public static void releaseAllKeys() {
    for (int k = 0; k < KEY_COUNT; k++) {
      keyStates[k] = false;
      keyResetFlags[k] = true;
    }
  }

  /** Called by the phone OS when a key is released. Flags a release for all keys. */
  public void keyReleased(int keyCode) {
    // A release of any key marks every key as released on the next update. No key stays held after
    // one release. A press that no update has read yet is kept, and the release waits for the
    // update after the one that reads it, so a short tap still counts.
    synchronized (this) {
      for (int k = 0; k < KEY_COUNT; k++) {
        if (keyStates[k]) {
          releasePending = true;
          return;
        }
      }
      releaseAllKeys();
      lastDigitKey = -1;
    }
  }

  // =========================================================================
  // Resource loading (implementation)
  // =========================================================================

  /** Parse all strings from a string table resource. */
  public final String[] loadStrings(int resIndex) {
    return readStringTable(resIndex, null);
  }

  /** Parse strings from a resource, skipping indices that match skipFilter. */
  public final String[] readStringTable(int resIndex, int[] skipFilter) {
    // Stays null if the resource read or the count read throws before the array is allocated.
    String[] strings = null;
    try {
      byte[] data = readResourceBytes(resIndex);
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bais);
      int count = dis.readInt();
      int i = 0, j = 0;

      if (skipFilter != null) {
        // skipFilter entries must be distinct indices below count. Otherwise the array is too
        // small, the overrun is swallowed, and a partly filled array is returned.
        strings = new String[count - skipFilter.length];
      } else {
        strings = new String[count];
      }

      while (i < count) {
        String raw = dis.readUTF();
        if (raw == null) {
          break;
        }
        // Non-breaking spaces become plain spaces, because wrapTextInto() breaks lines only at
        // character 32.
        String translated = raw.replace((char) 160, (char) 32);

        if (skipFilter != null) {
          boolean keep = true;
          for (int x = 0; x < skipFilter.length; x++) {
            if (skipFilter[x] == i) {
              keep = false;
            }
          }
          if (keep) {
            strings[j] = translated;
            ++j;
          }
        } else {
          // Without a filter, indices match the resource's string order one to one.
          strings[i] = translated;
        }
        i++;
      }
      dis.close();
      bais.close();
    } catch (IOException ex) {
    } catch (Exception ex) {
    }
    return strings;
  }

  /** Load a static image resource. */
  public final Image loadImage(int resIndex) {
    Image img = null;
    int secId = resourceIndex[resIndex * 3];
    int length = resourceIndex[resIndex * 3 + 2];

    try {
      // When a resource fills its whole pak file, it is decoded straight from the jar.
      // resourceBuffer is then left untouched.
      if (sectionTable[secId] == length) {
        String fileName = "/pak" + secId + ".dat";
        img = Image.createImage(fileName);
      } else {
        loadResourceFile(resIndex);
        int offset = resourceIndex[resIndex * 3 + 1];
        int size = resourceIndex[resIndex * 3 + 2];
        // offset and size index into the cached pak file, not into a separate copy.
        img = Image.createImage(resourceBuffer, offset, size);
      }
    } catch (java.lang.IllegalArgumentException ex) {
    } catch (ArrayIndexOutOfBoundsException ex) {
    } catch (Exception ex) {
    }
    return img;
  }

  /** Load an image with its palette colors swapped. */
  public final synchronized Image loadRecoloredImage(int resIndex, int skinTone, int hairColor) {
    Image img = null;
    int offset = resourceIndex[resIndex * 3 + 1];
    int size = resourceIndex[resIndex * 3 + 2];

    try {
      // Forces a fresh read from the jar. patchPalette() edits the buffer in place, so a cached
      // pak could still hold colors swapped by an earlier call.
      loadedPakIndex = -1;
      loadResourceFile(resIndex);
      // skinTone or hairColor below 0 disables that group of replacements. skinTone must be 0–9 and hairColor
      // 0–4 to stay inside their tables.
      patchPalette(offset, size, skinTone, hairColor);
      img = Image.createImage(resourceBuffer, offset, size);
    } catch (Exception ex) {
    }
    return img;
  }

  private synchronized void patchPalette(int offset, int size, int skinTone, int hairColor) {
    // 12 is the 8-byte PNG signature plus the first chunk's 4-byte length field, so pos points at
    // a chunk type.
    int pos = 12 + offset;

    // Walk the PNG chunks until the PLTE chunk header is found.
    while (pos + 4 < offset + size
        && (resourceBuffer[pos] != 0x50 || resourceBuffer[pos + 1] != 0x4C
            || resourceBuffer[pos + 2] != 0x54 || resourceBuffer[pos + 3] != 0x45)) {
      int chunkLen = 0;
      for (int s = 3; s >= 0; s--) {
        // Reads the big-endian length stored in the 4 bytes just before the chunk type.
        chunkLen |= (resourceBuffer[pos - s - 1] & 0xFF) << (s * 8);
      }
      // Skips data, CRC (4), the next length (4) and the next type (4). For example, a 13-byte
      // first chunk at pos 12 gives 12 + 13 + 12 = 37, the next chunk's type.
      pos += chunkLen + 12;
    }

    if (pos >= offset + size) {
      System.out.println("broken");
    } else {
      // chunkStart points at the 4-byte length field, 4 bytes before the type.
      int chunkStart = pos - 4; // chunk length field.
      int chunkDataLen = ((resourceBuffer[chunkStart] & 0xFF) << 24)
          + ((resourceBuffer[chunkStart + 1] & 0xFF) << 16)
          + ((resourceBuffer[chunkStart + 2] & 0xFF) << 8)
          + ((resourceBuffer[chunkStart + 3] & 0xFF) << 0);
      // pos now points at the first palette entry. Each entry is one 3-byte RGB triple.
      pos += 4; // skip chunk type.
      boolean skipFlag = false;

      // Walk the palette entries up to the tRNS marker, replacing source colors.
      while (resourceBuffer[pos] != 0x74 || resourceBuffer[pos + 1] != 0x52
             || resourceBuffer[pos + 2] != 0x4E || resourceBuffer[pos + 3] != 0x53) {
        skipFlag = false;

        if (skinTone >= 0) {
          // The checks run in sequence on the same entry. A replacement that equals a later source
          // color is replaced again.
          if (resourceBuffer[pos] == (byte) COLOR_PRIMARY_A[0]
              && resourceBuffer[pos + 1] == (byte) COLOR_PRIMARY_A[1]
              && resourceBuffer[pos + 2] == (byte) COLOR_PRIMARY_A[2]) {
            resourceBuffer[pos] = (byte) PALETTE_TABLE_1[skinTone * 9];
            resourceBuffer[pos + 1] = (byte) PALETTE_TABLE_1[skinTone * 9 + 1];
            resourceBuffer[pos + 2] = (byte) PALETTE_TABLE_1[skinTone * 9 + 2];
          }
          if (resourceBuffer[pos] == (byte) COLOR_PRIMARY_B[0]
              && resourceBuffer[pos + 1] == (byte) COLOR_PRIMARY_B[1]
              && resourceBuffer[pos + 2] == (byte) COLOR_PRIMARY_B[2]) {
            resourceBuffer[pos] = (byte) PALETTE_TABLE_1[skinTone * 9 + 3];
            resourceBuffer[pos + 1] = (byte) PALETTE_TABLE_1[skinTone * 9 + 4];
            resourceBuffer[pos + 2] = (byte) PALETTE_TABLE_1[skinTone * 9 + 5];
          }
          if (resourceBuffer[pos] == (byte) COLOR_PRIMARY_C[0]
              && resourceBuffer[pos + 1] == (byte) COLOR_PRIMARY_C[1]
              && resourceBuffer[pos + 2] == (byte) COLOR_PRIMARY_C[2]) {
            resourceBuffer[pos] = (byte) PALETTE_TABLE_1[skinTone * 9 + 6];
            resourceBuffer[pos + 1] = (byte) PALETTE_TABLE_1[skinTone * 9 + 7];
            resourceBuffer[pos + 2] = (byte) PALETTE_TABLE_1[skinTone * 9 + 8];
          }
          if (resourceBuffer[pos] == (byte) COLOR_SECONDARY_A[0]
              && resourceBuffer[pos + 1] == (byte) COLOR_SECONDARY_A[1]
              && resourceBuffer[pos + 2] == (byte) COLOR_SECONDARY_A[2]) {
            resourceBuffer[pos] = (byte) PALETTE_TABLE_2[skinTone * 6];
            resourceBuffer[pos + 1] = (byte) PALETTE_TABLE_2[skinTone * 6 + 1];
            resourceBuffer[pos + 2] = (byte) PALETTE_TABLE_2[skinTone * 6 + 2];
          }
          if (resourceBuffer[pos] == (byte) COLOR_SECONDARY_B[0]
              && resourceBuffer[pos + 1] == (byte) COLOR_SECONDARY_B[1]
              && resourceBuffer[pos + 2] == (byte) COLOR_SECONDARY_B[2]) {
            resourceBuffer[pos] = (byte) PALETTE_TABLE_2[skinTone * 6 + 3];
            resourceBuffer[pos + 1] = (byte) PALETTE_TABLE_2[skinTone * 6 + 4];
            resourceBuffer[pos + 2] = (byte) PALETTE_TABLE_2[skinTone * 6 + 5];
          }
        }

        if (hairColor >= 0) {
          if (resourceBuffer[pos] == (byte) COLOR_TERTIARY_A[0]
              && resourceBuffer[pos + 1] == (byte) COLOR_TERTIARY_A[1]
              && resourceBuffer[pos + 2] == (byte) COLOR_TERTIARY_A[2]) {
            resourceBuffer[pos] = (byte) PALETTE_TABLE_3[hairColor * 6];
            resourceBuffer[pos + 1] = (byte) PALETTE_TABLE_3[hairColor * 6 + 1];
            resourceBuffer[pos + 2] = (byte) PALETTE_TABLE_3[hairColor * 6 + 2];
          }
          if (resourceBuffer[pos] == (byte) COLOR_TERTIARY_B[0]
              && resourceBuffer[pos + 1] == (byte) COLOR_TERTIARY_B[1]
              && resourceBuffer[pos + 2] == (byte) COLOR_TERTIARY_B[2]) {
            resourceBuffer[pos] = (byte) PALETTE_TABLE_3[hairColor * 6 + 3];
            resourceBuffer[pos + 1] = (byte) PALETTE_TABLE_3[hairColor * 6 + 4];
            resourceBuffer[pos + 2] = (byte) PALETTE_TABLE_3[hairColor * 6 + 5];
          }
        }

        // Skip by 1 byte if next 4 bytes match tRNS marker.
        if (resourceBuffer[pos + 1] == 0x74 && resourceBuffer[pos + 2] == 0x52
            && resourceBuffer[pos + 3] == 0x4E && resourceBuffer[pos + 4] == 0x53) {
          pos++;
          skipFlag = true;
        }
        // Skip by 2 bytes if next 4 bytes match tRNS marker shifted.
        if (resourceBuffer[pos + 2] == 0x74 && resourceBuffer[pos + 3] == 0x52
            && resourceBuffer[pos + 4] == 0x4E && resourceBuffer[pos + 5] == 0x53) {
          pos += 2;
          skipFlag = true;
        }
        if (!skipFlag) {
          pos += 3;
        }
      }

      // Recompute the PLTE chunk's CRC-32 and store it after the chunk data.
      int crc = crc32(resourceBuffer, chunkStart + 4, chunkDataLen + 4, -1);
      // The CRC is stored big-endian immediately after the chunk data. Without it, the platform
      // decoder may reject the patched image.
      resourceBuffer[chunkStart + 4 + chunkDataLen + 4] = (byte) (crc >> 24 & 0xFF);
      resourceBuffer[chunkStart + 4 + chunkDataLen + 4 + 1] = (byte) (crc >> 16 & 0xFF);
      resourceBuffer[chunkStart + 4 + chunkDataLen + 4 + 2] = (byte) (crc >> 8 & 0xFF);
      resourceBuffer[chunkStart + 4 + chunkDataLen + 4 + 3] = (byte) (crc >> 0 & 0xFF);
    }
  }

  /**
   * Builds the byte-wise lookup table for CRC-32 using the reflected polynomial.
   */
  private void buildCrcTable() {
    for (int i = 0; i < 256; i++) {
      int c = i;
      for (int k = 8; --k >= 0; ) {
        // -306674912 is the reflected CRC-32 polynomial written as a signed int.
        if ((c & 1) != 0) { c = -306674912 ^ c >>> 1; }
        else { c >>>= 1; }
      }
      crcTable[i] = c;
    }
  }

  /** Compute CRC-32 over a byte range. Pass seed=-1 for standard CRC. */
  public final int crc32(byte[] data, int start, int length, int crc) {
    int c = crc;
    int pos = start;
    // A seed of -1 starts a new CRC. Any other seed is taken as a previous result, so its final
    // inversion is undone and the computation continues over more data.
    if (c != -1) { c ^= -1; }
    for (int len = length; --len >= 0; ) {
      // data[pos] is sign-extended, but the mask of 255 keeps the table index in range 0–255.
      c = c >>> 8 ^ crcTable[(c ^ data[pos++]) & 255];
    }
    return c ^ -1;
  }

  public final byte[] readResourceBytes(int resIndex) {
    // Returns a private copy, so the bytes survive later loads that overwrite resourceBuffer.
    byte[] out = new byte[resourceIndex[resIndex * 3 + 2]];
    loadResourceFile(resIndex);
    System.arraycopy(resourceBuffer, resourceIndex[resIndex * 3 + 1], out, 0,
                     resourceIndex[resIndex * 3 + 2]);
    return out;
  }

  /** Draw a single frame from a tile-sheet image. */
  public static void drawTile(Graphics g, int x, int y, int totalCols, int totalRows,
                              int col, int row, Image image) {
    // The image must divide evenly into totalCols by totalRows tiles. Any remainder pixels are
    // never shown.
    int tileW = image.getWidth() / totalCols;
    int tileH = image.getHeight() / totalRows;
    // Leaves the clip set to this tile. Callers must reset the clip before drawing anything that
    // needs the full screen.
    g.setClip(x, y, tileW, tileH);
    g.drawImage(image, x - col * tileW, y - row * tileH, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draw a string using the custom bitmap font.
   * Handles accent overlays for precomposed accented glyphs.
   */
  public static void drawText(Graphics g, String text, int x, int y, int alignFlags) {
    int renderX = 0;
    int renderY = 0;
    int currentX = 0;

    if (text == null) { text = "null"; }

    // The flag values match Graphics.VCENTER (2), BOTTOM (32), HCENTER (1) and RIGHT (8).
    if ((alignFlags & Graphics.VCENTER) != 0) { renderY = -charHeight / 2; }
    else if ((alignFlags & Graphics.BOTTOM) != 0) { renderY = -charHeight; }
    // The measured width includes letterSpacing after the last glyph. For "AB" with spacing 1, the
    // width is (6+1)+(6+1) = 14.
    if ((alignFlags & Graphics.HCENTER) != 0) { renderX = -measureText(text) / 2; }
    else if ((alignFlags & Graphics.RIGHT) != 0) { renderX = -measureText(text); }

    for (int i = 0; i < text.length(); i++) {
      currentChar = text.charAt(i);
      // Unknown characters come back as 32. They are not drawn, but they still advance by
      // defaultGlyphWidth.
      currentChar = selectGlyph(currentChar);

      if (currentChar != 32) {
        // The clip limits drawing to one glyph cell. The whole sheet is then offset so that cell
        // lands at the pen position.
        g.setClip(x + renderX + currentX, y + renderY, glyphWidth, charHeight);
        g.drawImage(fontImage,
                    x + renderX - glyphSrcX + currentX,
                    y + renderY - glyphRow * charHeight,
                    Graphics.TOP | Graphics.LEFT);

        // Type 6 has no mark. A type with no case below, such as 3, reuses the accent values left
        // over from the previous draw.
        if (accentType != -1 && accentType != 6) {
          switch (accentType) {
            case 0:
              accentRow = 0; accentSrcX = 47; accentSrcY = 0; accentWidth = 3; accentHeight = 3;
              break;
            case 1:
              accentRow = 0; accentSrcX = 47; accentSrcY = 0; accentWidth = 3; accentHeight = 3;
              break;
            case 2:
              accentRow = 0; accentSrcX = 50; accentSrcY = 0; accentWidth = 4; accentHeight = 3;
              break;
            case 4:
              accentRow = 0; accentSrcX = 48; accentSrcY = 4; accentWidth = 5; accentHeight = 3;
              break;
            case 5:
              accentRow = 0; accentSrcX = 58; accentSrcY = 0; accentWidth = 4; accentHeight = 2;
              break;
            case 7:
              accentRow = 0; accentSrcX = 38; accentSrcY = 4; accentWidth = 4; accentHeight = 4;
              break;
          }
          // Centers the mark over the glyph. For glyphWidth 6 and accentWidth 3, it sits 3 - 1 = 2
          // px right of the glyph's left edge.
          int accentX = x + renderX + currentX + (glyphWidth >> 1) - (accentWidth >> 1);
          // The mark sits above the glyph's top edge, outside the glyph's own clip.
          int accentY = y + renderY - accentHeight;
          g.setClip(accentX, accentY + 1, accentWidth, accentHeight);
          g.drawImage(fontImage,
                      accentX - accentSrcX,
                      accentY - accentRow * charHeight + accentSrcY + 1,
                      Graphics.TOP | Graphics.LEFT);
        }
      }
      currentX += glyphWidth + letterSpacing;
    }
  }

  /**
   * Look up the source rect of a glyph. Returns the char itself, or 32 (space)
   * for characters the font lacks. Sets accentType for accented glyphs.
   */
  private static int selectGlyph(int ch) {
    // Cleared on every call, so an accent never carries over to the next character.
    accentType = -1;

    switch (ch) {
      case 33: glyphSrcX = 4; glyphWidth = 2; glyphRow = 4; break;
      case 35: glyphSrcX = 18; glyphWidth = 6; glyphRow = 4; break;
      case 38: glyphSrcX = 54; glyphWidth = 6; glyphRow = 1; break;
      case 39: glyphSrcX = 13; glyphWidth = 2; glyphRow = 4; break;
      case 40: glyphSrcX = 36; glyphWidth = 4; glyphRow = 4; break;
      case 41: glyphSrcX = 42; glyphWidth = 4; glyphRow = 4; break;
      case 42: glyphSrcX = 43; glyphWidth = 6; glyphRow = 3; break;
      case 43: glyphSrcX = 56; glyphWidth = 6; glyphRow = 3; break;
      case 44: glyphSrcX = 8; glyphWidth = 3; glyphRow = 4; break;
      case 45: glyphSrcX = 0; glyphWidth = 4; glyphRow = 4; break;
      case 46: glyphSrcX = 11; glyphWidth = 2; glyphRow = 4; break;
      case 47: glyphSrcX = 48; glyphWidth = 4; glyphRow = 4; break;
      case 48: glyphSrcX = 0; glyphWidth = 4; glyphRow = 0; break;
      case 49: glyphSrcX = 4; glyphWidth = 3; glyphRow = 0; break;
      case 50: glyphSrcX = 7; glyphWidth = 4; glyphRow = 0; break;
      case 51: glyphSrcX = 11; glyphWidth = 5; glyphRow = 0; break;
      case 52: glyphSrcX = 16; glyphWidth = 5; glyphRow = 0; break;
      case 53: glyphSrcX = 21; glyphWidth = 5; glyphRow = 0; break;
      case 54: glyphSrcX = 26; glyphWidth = 4; glyphRow = 0; break;
      case 55: glyphSrcX = 30; glyphWidth = 5; glyphRow = 0; break;
      case 56: glyphSrcX = 35; glyphWidth = 5; glyphRow = 0; break;
      case 57: glyphSrcX = 40; glyphWidth = 4; glyphRow = 0; break;
      case 58: glyphSrcX = 15; glyphWidth = 2; glyphRow = 4; break;
      case 63: glyphSrcX = 24; glyphWidth = 6; glyphRow = 4; break;
      case 64: glyphSrcX = 36; glyphWidth = 7; glyphRow = 3; break;
      // Upper- and lower-case letters share one glyph.
      case 65:  case 97:  glyphSrcX = 0; glyphWidth = 6; glyphRow = 1; break;
      case 66:  case 98:  glyphSrcX = 6; glyphWidth = 6; glyphRow = 1; break;
      case 67:  case 99:  glyphSrcX = 12; glyphWidth = 6; glyphRow = 1; break;
      case 68:  case 100: glyphSrcX = 18; glyphWidth = 6; glyphRow = 1; break;
      case 69:  case 101: glyphSrcX = 24; glyphWidth = 4; glyphRow = 1; break;
      case 70:  case 102: glyphSrcX = 28; glyphWidth = 4; glyphRow = 1; break;
      case 71:  case 103: glyphSrcX = 32; glyphWidth = 6; glyphRow = 1; break;
      case 72:  case 104: glyphSrcX = 38; glyphWidth = 6; glyphRow = 1; break;
      case 73:  case 105: glyphSrcX = 44; glyphWidth = 2; glyphRow = 1; break;
      case 74:  case 106: glyphSrcX = 46; glyphWidth = 4; glyphRow = 1; break;
      case 75:  case 107: glyphSrcX = 0; glyphWidth = 6; glyphRow = 2; break;
      case 76:  case 108: glyphSrcX = 6; glyphWidth = 5; glyphRow = 2; break;
      case 77:  case 109: glyphSrcX = 12; glyphWidth = 6; glyphRow = 2; break;
      case 78:  case 110: glyphSrcX = 18; glyphWidth = 6; glyphRow = 2; break;
      case 79:  case 111: glyphSrcX = 24; glyphWidth = 6; glyphRow = 2; break;
      case 80:  case 112: glyphSrcX = 30; glyphWidth = 6; glyphRow = 2; break;
      case 81:  case 113: glyphSrcX = 36; glyphWidth = 6; glyphRow = 2; break;
      case 82:  case 114: glyphSrcX = 42; glyphWidth = 6; glyphRow = 2; break;
      case 83:  case 115: glyphSrcX = 48; glyphWidth = 6; glyphRow = 2; break;
      case 84:  case 116: glyphSrcX = 54; glyphWidth = 6; glyphRow = 2; break;
      case 85:  case 117: glyphSrcX = 0; glyphWidth = 6; glyphRow = 3; break;
      case 86:  case 118: glyphSrcX = 6; glyphWidth = 6; glyphRow = 3; break;
      case 87:  case 119: glyphSrcX = 12; glyphWidth = 6; glyphRow = 3; break;
      case 88:  case 120: glyphSrcX = 18; glyphWidth = 6; glyphRow = 3; break;
      case 89:  case 121: glyphSrcX = 24; glyphWidth = 6; glyphRow = 3; break;
      case 90:  case 122: glyphSrcX = 30; glyphWidth = 6; glyphRow = 3; break;
      case 95: glyphSrcX = 50; glyphWidth = 4; glyphRow = 1; break;
      case 169: glyphSrcX = 53; glyphWidth = 7; glyphRow = 4; break;
      // Accented letters reuse a base glyph plus an accent mark.
      case 193: case 225: glyphSrcX = 0; glyphWidth = 6; glyphRow = 1; accentType = 1; break;
      case 194: case 226: glyphSrcX = 0; glyphWidth = 6; glyphRow = 1; accentType = 2; break;
      case 196: case 228: glyphSrcX = 0; glyphWidth = 6; glyphRow = 1; accentType = 5; break;
      case 199: case 231: glyphSrcX = 12; glyphWidth = 6; glyphRow = 1; accentType = 6; break;
      case 201: case 233: glyphSrcX = 24; glyphWidth = 4; glyphRow = 1; accentType = 1; break;
      case 203: case 235: glyphSrcX = 24; glyphWidth = 4; glyphRow = 1; accentType = 5; break;
      case 205: case 237: glyphSrcX = 44; glyphWidth = 2; glyphRow = 1; accentType = 1; break;
      case 206: case 238: glyphSrcX = 44; glyphWidth = 2; glyphRow = 1; accentType = 2; break;
      case 211: case 243: glyphSrcX = 24; glyphWidth = 6; glyphRow = 2; accentType = 1; break;
      case 212: case 244: glyphSrcX = 24; glyphWidth = 6; glyphRow = 2; accentType = 2; break;
      case 214: case 246: glyphSrcX = 24; glyphWidth = 6; glyphRow = 2; accentType = 5; break;
      case 218: case 250: glyphSrcX = 0; glyphWidth = 6; glyphRow = 3; accentType = 1; break;
      case 220: case 252: glyphSrcX = 0; glyphWidth = 6; glyphRow = 3; accentType = 5; break;
      case 221: case 253: glyphSrcX = 24; glyphWidth = 6; glyphRow = 3; accentType = 1; break;
      case 223: case 729: glyphSrcX = 24; glyphWidth = 6; glyphRow = 3; accentType = 5; break;
      case 258: case 259: glyphSrcX = 0; glyphWidth = 6; glyphRow = 1; accentType = 4; break;
      case 268: case 269: glyphSrcX = 24; glyphWidth = 4; glyphRow = 1; accentType = 0; break;
      case 270: case 271: glyphSrcX = 44; glyphWidth = 2; glyphRow = 1; accentType = 5; break;
      case 280: case 281: glyphSrcX = 24; glyphWidth = 4; glyphRow = 1; accentType = 2; break;
      case 282: case 283: glyphSrcX = 44; glyphWidth = 2; glyphRow = 1; accentType = 0; break;
      case 313: case 314: glyphSrcX = 0; glyphWidth = 6; glyphRow = 1; accentType = 7; break;
      case 323: case 324: glyphSrcX = 18; glyphWidth = 6; glyphRow = 2; accentType = 4; break;
      case 327: case 328: glyphSrcX = 24; glyphWidth = 6; glyphRow = 2; accentType = 0; break;
      case 336: case 337: glyphSrcX = 24; glyphWidth = 6; glyphRow = 2; accentType = 4; break;
      case 340: case 341: glyphSrcX = 0; glyphWidth = 6; glyphRow = 1; accentType = 0; break;
      case 366: case 367: glyphSrcX = 0; glyphWidth = 6; glyphRow = 3; accentType = 0; break;
      case 368: case 369: glyphSrcX = 0; glyphWidth = 6; glyphRow = 3; accentType = 2; break;
      case 380: glyphSrcX = 30; glyphWidth = 6; glyphRow = 4; break;
      case 711: glyphSrcX = 6; glyphWidth = 2; glyphRow = 4; break;
      case 8482: glyphSrcX = 49; glyphWidth = 7; glyphRow = 3; break;
      default:
        // Any character not listed falls back to this width and is reported to the caller as a
        // space.
        glyphSrcX = 0;
        glyphWidth = defaultGlyphWidth;
        glyphRow = 0;
        ch = 32;
        break;
    }
    return ch;
  }

  /** Measure the pixel width of a rendered string. */
  public static int measureText(String s) {
    int totalWidth = 0;
    for (int i = 0; i < s.length(); i++) {
      currentChar = s.charAt(i);
      // Shares the glyph globals with drawText(), so it must not be called while a drawText() loop
      // is running.
      selectGlyph(currentChar);
      totalWidth += glyphWidth + letterSpacing;
    }
    return totalWidth;
  }

  /**
   * Load bytes from the packed resource dat files.
   * Caches the current pak file in memory for efficient repeated reads.
   */
  public final void loadResourceFile(int resId) {
    DataInputStream dis;
    // Loads the whole pak file containing resId, not just that resource's bytes.
    int pakId = resourceIndex[resId * 3];
    int expectedSize = sectionTable[pakId];
    String path = "/pak" + pakId + ".dat";
    try {
      // Reads from the jar only when a different pak is requested. Repeated reads from the same
      // pak reuse the buffer.
      if (loadedPakIndex != pakId) {
        loadedPakIndex = pakId;
        InputStream is = getClass().getResourceAsStream(path);
        dis = new DataInputStream(is);
        try {
          // expectedSize comes from sectionTable and must fit in RES_BUFFER_SIZE.
          dis.readFully(resourceBuffer, 0, expectedSize);
        } catch (Exception ex) {
          // errorLog starts as null, so the first entry is prefixed with the text "null".
          errorLog = errorLog + "<E>readFully(); " + ex.toString();
        }
        dis.close();
      }
    } catch (Exception ex) { }
    // The pak is recorded as loaded even when the read failed. It will not be retried until a
    // different pak has been loaded.
    loadedPakIndex = pakId;
  }

  // =========================================================================
  // Random number generation (implementation)
  // =========================================================================

  /** Generate a random int in [0, max - 1]. Returns 0 if no value is found within 10 tries. */
  public static int randomInt(int max) {
    int val = 0;
    int attempts = 0;
    // Zero is rejected and retried, so val ranges over 1..max and the result over 0..max-1. For
    // max 4, raw % 5 gives 1–4, returned as 0–3.
    while (val == 0) {
      int raw;
      if ((raw = random.nextInt()) < 0) { raw = -raw; }
      // max must be at least 1. With max 0, the remainder is always 0 and the call returns 0 after
      // 10 tries.
      val = raw % (max + 1);
      attempts++;
      if (attempts == 10) { return 0; }
    }
    return val - 1;
  }

  /** Reseed the static PRNG. */
  public static void seedRandom(long seed) {
    random.setSeed(seed);
  }

  // =========================================================================
  // Scrolling text block (implementation)
  // =========================================================================

  /** Load strings from a resource and wrap them into textLines. */
  public final void showText(int resId, int maxWidth) {
    showTextWrapped(resId, maxWidth, true);
  }

  /** Load strings, optionally append newline after each, and wrap. */
  public final void showTextWrapped(int resId, int maxWidth, boolean newlineAtEnd) {
    showStrings(resId, maxWidth, newlineAtEnd, null);
  }

  /** Load strings, optionally skipping indices, and wrap. */
  public final void showStrings(int resId, int maxWidth, boolean newlineAtEnd, int[] skipFilter) {
    String[] strings = readStringTable(resId, skipFilter);
    StringBuffer buf = new StringBuffer();

    for (int i = 0; i < strings.length; i++) {
      if (newlineAtEnd) {
        // With newlineAtEnd, each string ends its own line, even when it fits on one line with the
        // next.
        buf.append(strings[i] + "\n");
      } else {
        buf.append(strings[i]);
      }
      // Keeps the host responsive while long string tables are joined.
      HostGame.mainFrame.tickAndRepaint();
    }
    wrapText(buf.toString(), maxWidth);
  }

  /** Wrap text into the global textLines vector. */
  public static void wrapText(String text, int maxWidth) {
    // Replaces the previous block and scrolls it back to the top.
    textLines = new Vector();
    lineOffset = 0;
    wrapTextInto(text, maxWidth, textLines, font);
    // Worked example: 10 lines, charHeight 8 and lineSpacing 2 give 13 * 10 = 130, minus
    // (screenHeight - softKeyBarHeight).
    maxLineOffset = (textLines.size() + 3) * (charHeight + lineSpacing)
                 - (screenHeight - softKeyBarHeight);
  }

  /** Core word-wrap algorithm. Appends wrapped lines to the given Vector. */
  public static void wrapTextInto(String text, int maxWidth, Vector out, Font font) {
    int counter = 0;
    StringBuffer lineBuffer = new StringBuffer();

    int length = text.length();
    char[] chars = text.toCharArray();
    try {
      for (int x = 0; x < length; x++) {
        char c = chars[x];
        // Carriage returns are dropped, so "\r\n" counts as a single line break.
        if (c == '\r') {
          continue;
        }
        if (c == '\n') {
          if (lineBuffer.length() > 0) {
            out.addElement(lineBuffer.toString());
            lineBuffer = new StringBuffer();
          } else {
            // An empty line is stored as a single space, so blank lines keep their place in the
            // block.
            out.addElement(new String(" "));
          }
        } else {
          int len;
          // Leading spaces on a new line are dropped, so a wrapped line never starts with a space.
          if ((len = lineBuffer.length()) == 0 && c == ' ') {
            continue;
          }
          lineBuffer.append(c);
          // len is the length before this append. Lines shorter than 7 characters are never
          // measured, which saves work on every short line.
          if (len >= 6) {
            String accumulated;
            if (measureText(accumulated = lineBuffer.toString()) >= maxWidth) {
              int cut;
              // Breaks at the last space. The text up to that space becomes a line, and the rest
              // carries over to the next line.
              if ((cut = accumulated.lastIndexOf(32)) > 0) {
                out.addElement(accumulated.substring(0, cut));
                cut++;
              } else {
                // With no space to break at, the whole buffer, including the overflowing
                // character, is emitted as one line.
                cut = lineBuffer.length();
                out.addElement(accumulated);
              }
              // Also removes the break space, because cut was advanced past it.
              lineBuffer.delete(0, cut);
            }
          }
        }

        // Let the host run periodically while wrapping long texts.
        if (x > counter * 20) {
          counter++;
          HostGame.mainFrame.tickAndRepaint();
        }
      }
      // Flushes the last line when the text does not end with a newline.
      if (lineBuffer.length() > 0) {
        out.addElement(lineBuffer.toString());
      }
    } catch (Exception ex) {
    }
  }

  // --- Graphics context helpers ---

  /** Reset any translation applied to the graphics context. */
  public static void resetTranslation(Graphics g) {
    // Undoes all translation, whatever its source, returning the origin to the screen corner.
    g.translate(-g.getTranslateX(), -g.getTranslateY());
  }

  /** Apply a translation offset. */
  public static void setTranslation(Graphics g, int dx, int dy) {
    // g.translate() is relative, so this adds to any translation already in place. translateX and
    // translateY record only the latest offsets.
    translateX = dx;
    translateY = dy;
    g.translate(translateX, translateY);
  }

  /** Load index tables from info.dat and sec.dat. */
  public static void loadIndexTables() {
    try {
      DataInputStream dis;
      // info.dat holds a resource count, followed by three ints per resource: pak ID, offset and
      // length.
      int resCount = (dis = new DataInputStream(
          "".getClass().getResourceAsStream("/info.dat"))).readInt();
      resourceIndex = new int[resCount * 3];
      for (int i = 0; i < resourceIndex.length; i++) {
        resourceIndex[i] = dis.readInt();
      }
      dis.close();

      // sec.dat holds a pak count, followed by the byte size of each pak.
      int secCount = (dis = new DataInputStream(
          "".getClass().getResourceAsStream("/sec.dat"))).readInt();
      sectionTable = new int[secCount];
      for (int i = 0; i < sectionTable.length; i++) {
        sectionTable[i] = dis.readInt();
      }
      dis.close();
    } catch (Exception ex) {
      // On failure, the tables stay null or partly filled, and later resource loads throw.
      ex.printStackTrace();
    }
  }
}
