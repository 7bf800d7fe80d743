/*
 * Keeps an MMAPI Player's states and media time on the wall clock, taking the length from standard
 * MIDI data, and sends STARTED, STOPPED, END_OF_MEDIA and CLOSED to listeners, but never makes any
 * sound.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.media.control.VolumeControl;

/**
 * Part of the media device stand-in (see Manager): a player that keeps its state and media time
 * on the wall clock, as long as the MIDI data says, and sends STARTED, STOPPED, END_OF_MEDIA
 * (after each loop) and CLOSED to its listeners.
 */
final class SilentPlayer implements Player, VolumeControl, Runnable {
    private final String type;
    private final long duration;
    private final Vector listeners = new Vector();
    private int state = UNREALIZED;
    private int loopCount = 1;
    private int loopsLeft = 1;
    private long mediaTime;
    private long startedAt;
    private Thread clock;
    private int level = 100;
    private boolean muted;

    /**
     * Data that is not a standard MIDI file fails with MediaException whatever type is passed; the
     * type is only stored.
     */
    SilentPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        this.type = type;
        duration = midiLength(bytes.toByteArray());
    }

    /** Length in microseconds of a standard MIDI file: the last event of any track, on the tempo map. */
    static long midiLength(byte[] d) throws MediaException {
        if (d.length < 14 || d[0] != 'M' || d[1] != 'T' || d[2] != 'h' || d[3] != 'd') {
            throw new MediaException("not a MIDI file");
        }
        int division = ((d[12] & 0xFF) << 8) | (d[13] & 0xFF);
        Vector tempoTicks = new Vector();
        Vector tempos = new Vector();
        long endTick = 0;
        int pos = 8 + readInt(d, 4);
        while (pos + 8 <= d.length) {
            int end = pos + 8 + readInt(d, pos + 4);
            boolean track = d[pos] == 'M' && d[pos + 1] == 'T' && d[pos + 2] == 'r' && d[pos + 3] == 'k';
            int p = pos + 8;
            long tick = 0;
            int status = 0;
            while (track && p < end) {
                long delta = 0;
                int b;
                do {
                    b = d[p++] & 0xFF;
                    delta = (delta << 7) | (b & 0x7F);
                } while ((b & 0x80) != 0);
                tick += delta;
                if ((d[p] & 0x80) != 0) {
                    status = d[p++] & 0xFF;
                }
                if (status == 0xFF || status == 0xF0 || status == 0xF7) {
                    int meta = status == 0xFF ? d[p++] & 0xFF : -1;
                    int length = 0;
                    do {
                        b = d[p++] & 0xFF;
                        length = (length << 7) | (b & 0x7F);
                    } while ((b & 0x80) != 0);
                    if (meta == 0x51) {
                        tempoTicks.addElement(new Long(tick));
                        tempos.addElement(new Long(((d[p] & 0xFF) << 16) | ((d[p + 1] & 0xFF) << 8) | (d[p + 2] & 0xFF)));
                    }
                    p += length;
                } else {
                    p += (status & 0xE0) == 0xC0 ? 1 : 2;
                }
            }
            if (track && tick > endTick) {
                endTick = tick;
            }
            pos = end;
        }
        long micros = 0;
        long tick = 0;
        long tempo = 500000;
        for (int i = 0; i < tempos.size(); i++) {
            long at = Math.min(((Long) tempoTicks.elementAt(i)).longValue(), endTick);
            if (at > tick) {
                micros += (at - tick) * tempo / division;
                tick = at;
            }
            tempo = ((Long) tempos.elementAt(i)).longValue();
        }
        return micros + (endTick - tick) * tempo / division;
    }

    private static int readInt(byte[] d, int p) {
        return ((d[p] & 0xFF) << 24) | ((d[p + 1] & 0xFF) << 16) | ((d[p + 2] & 0xFF) << 8) | (d[p + 3] & 0xFF);
    }

    private void send(String event, Object data) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, data);
        }
    }

    /**
     * A closed player throws MediaException here, where the MMAPI Player throws
     * IllegalStateException.
     */
    private void ensureOpen() throws MediaException {
        if (state == CLOSED) {
            throw new MediaException("closed");
        }
    }

    public synchronized void realize() throws MediaException {
        ensureOpen();
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            state = PREFETCHED;
        }
    }

    public void start() throws MediaException {
        synchronized (this) {
            prefetch();
            if (state == STARTED) {
                return;
            }
            if (mediaTime >= duration) {
                mediaTime = 0;
            }
            state = STARTED;
            startedAt = System.currentTimeMillis();
            clock = new Thread(this);
            clock.start();
        }
        send(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public void stop() throws MediaException {
        synchronized (this) {
            ensureOpen();
            if (state != STARTED) {
                return;
            }
            mediaTime = getMediaTime();
            state = PREFETCHED;
            clock = null;
            notifyAll();
        }
        send(PlayerListener.STOPPED, new Long(mediaTime));
    }

    public void run() {
        Thread me = Thread.currentThread();
        while (true) {
            boolean last;
            synchronized (this) {
                if (clock != me) {
                    return;
                }
                long left = (duration - mediaTime) / 1000 - (System.currentTimeMillis() - startedAt);
                if (left > 0) {
                    try {
                        wait(left);
                    } catch (InterruptedException e) {
                        return;
                    }
                    continue;
                }
                last = loopCount != -1 && --loopsLeft <= 0;
                if (last) {
                    loopsLeft = loopCount;
                    mediaTime = duration;
                    state = PREFETCHED;
                    clock = null;
                } else {
                    mediaTime = 0;
                    startedAt = System.currentTimeMillis();
                }
            }
            send(PlayerListener.END_OF_MEDIA, new Long(duration));
            if (last) {
                return;
            }
        }
    }

    /**
     * A started player stays started here, while MMAPI's deallocate stops it first.
     */
    public synchronized void deallocate() {
        if (state == PREFETCHED) {
            state = REALIZED;
        }
    }

    public void close() {
        synchronized (this) {
            if (state == CLOSED) {
                return;
            }
            state = CLOSED;
            clock = null;
            notifyAll();
        }
        send(PlayerListener.CLOSED, null);
    }

    public synchronized long setMediaTime(long time) throws MediaException {
        ensureOpen();
        mediaTime = Math.max(0, Math.min(time, duration));
        startedAt = System.currentTimeMillis();
        notifyAll();
        return mediaTime;
    }

    public synchronized long getMediaTime() {
        if (state != STARTED) {
            return mediaTime;
        }
        return Math.min(duration, mediaTime + (System.currentTimeMillis() - startedAt) * 1000);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        return duration;
    }

    public String getContentType() {
        return type;
    }

    /**
     * Neither zero nor a started player is refused here, unlike MMAPI, which throws
     * IllegalArgumentException or IllegalStateException.
     */
    public synchronized void setLoopCount(int count) {
        loopCount = count;
        loopsLeft = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public Control getControl(String name) {
        return name.endsWith("VolumeControl") ? this : null;
    }

    public void setMute(boolean mute) {
        muted = mute;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * The level is only stored, and no VOLUME_CHANGED event is sent as MMAPI does.
     */
    public int setLevel(int value) {
        level = Math.max(0, Math.min(100, value));
        return level;
    }

    public int getLevel() {
        return level;
    }
}
