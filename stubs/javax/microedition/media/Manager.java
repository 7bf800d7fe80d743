package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's media device: these machines have no sound device, and the players of
 * the host emulator never send STARTED. Every player made here plays silently for the real length
 * of the MIDI data it is given and sends the events a device's player sends.
 */
public final class Manager {

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        // The content type is ignored here, unlike MMAPI, which refuses unsupported types.
        return new SilentPlayer(stream, type);
    }
}
