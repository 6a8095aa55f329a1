/*
 * Stand-in for ExoPlayer's player and its Builder (ExoPlayer is a media renderer that cannot run
 * here: no media codecs, and its UI needs AAR resources). Nothing is decoded or rendered; the
 * player only keeps the states and the position:
 * - prepare() (or setMediaSource on a prepared player) gives STATE_BUFFERING and reads the media
 *   source's url on a background thread (HttpURLConnection, redirects followed, at most 4 MB of
 *   the body). A readable url (HTTP 2xx) gives STATE_READY; an unreadable one gives STATE_IDLE and
 *   onPlayerError with a PlaybackException saying why.
 * - Duration: an HLS playlist (body starting with #EXTM3U) lasts the sum of its #EXTINF times; a
 *   master playlist without them is followed to its first variant. A DASH manifest lasts its
 *   mediaPresentationDuration. Anything else has C.TIME_UNSET.
 * - The player plays while it is READY and playWhenReady is set (play(), setPlayWhenReady(true));
 *   the position then advances with SystemClock.elapsedRealtime(), seekTo sets it, pause() and
 *   stop() hold it. A media with a known end (an HLS playlist with #EXT-X-ENDLIST, a static DASH
 *   manifest) reaches STATE_ENDED at its duration; a live playlist keeps playing.
 * - release() stops everything and forgets the listeners.
 * Listeners registered with addListener are called on the main looper, where the player is used.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExoPlayer implements Player {

    public static final class Builder {

        /**
         * The context is ignored here, while ExoPlayer's Builder uses it to set up its renderers
         * and track selector.
         */
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    private static final int MAX_BODY_BYTES = 4 * 1024 * 1024;
    private static final int MAX_REDIRECTS = 10;
    private static final int TIMEOUT_MS = 15000;
    private static final Pattern DASH_DURATION = Pattern.compile("mediaPresentationDuration\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern DASH_DYNAMIC = Pattern.compile("\\btype\\s*=\\s*\"dynamic\"");

    /**
     * Events always go to the main looper here, while ExoPlayer uses the looper of the thread that
     * built the player, or the main looper if that thread has none.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new ArrayList<>();
    private final Runnable endRunnable = new Runnable() {
        @Override
        public void run() {
            if (playing)
                update(STATE_ENDED);
        }
    };

    private MediaSource mediaSource;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private boolean released;
    private long durationMs = C.TIME_UNSET;
    /** Whether playback stops at durationMs (false for live playlists and unknown durations). */
    private boolean hasEnd;
    /** The position when the clock was last read; while playing it grows from clockStartMs on. */
    private long positionMs;
    private long clockStartMs;
    /** Raised on each new load and on stop, so a load's late result is dropped. */
    private int loadGeneration;

    private ExoPlayer() {
    }

    @Override
    public void addListener(Listener listener) {
        if (listener != null && !released && !listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void setMediaSource(MediaSource source) {
        if (released)
            return;
        loadGeneration++;
        mediaSource = source;
        positionMs = 0;
        clockStartMs = SystemClock.elapsedRealtime();
        durationMs = C.TIME_UNSET;
        hasEnd = false;
        // A prepared player loads the new media at once; an idle one waits for prepare().
        if (state != STATE_IDLE)
            load();
        else
            update(STATE_IDLE);
    }

    @Override
    public void prepare() {
        if (!released && state == STATE_IDLE)
            load();
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (released)
            return;
        this.playWhenReady = playWhenReady;
        update(state);
    }

    @Override
    public void play() {
        setPlayWhenReady(true);
    }

    @Override
    public void pause() {
        setPlayWhenReady(false);
    }

    @Override
    public void seekTo(long positionMs) {
        if (released)
            return;
        long target = Math.max(0, positionMs);
        if (hasEnd)
            target = Math.min(target, durationMs);
        this.positionMs = target;
        clockStartMs = SystemClock.elapsedRealtime();
        int newState = state;
        if (state == STATE_ENDED && hasEnd && target < durationMs)
            newState = STATE_READY;
        update(newState);
    }

    @Override
    public void stop() {
        if (released)
            return;
        loadGeneration++;
        update(STATE_IDLE);
    }

    @Override
    public void release() {
        if (released)
            return;
        stop();
        released = true;
        mediaSource = null;
        listeners.clear();
        mainHandler.removeCallbacks(endRunnable);
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        return position(SystemClock.elapsedRealtime());
    }

    /**
     * Once READY, playback here never stalls, while ExoPlayer drops to STATE_BUFFERING when its
     * loaded data runs out.
     */
    private long position(long now) {
        long position = positionMs;
        if (playing)
            position += now - clockStartMs;
        if (hasEnd && position > durationMs)
            position = durationMs;
        return position;
    }

    /**
     * Moves to newState: holds the position, works out whether the player plays, (re)schedules the
     * end, then tells the listeners what changed.
     */
    private void update(int newState) {
        long now = SystemClock.elapsedRealtime();
        int oldState = state;
        boolean wasPlaying = playing;
        positionMs = position(now);
        clockStartMs = now;
        state = newState;
        playing = !released && playWhenReady && state == STATE_READY;
        mainHandler.removeCallbacks(endRunnable);
        if (playing && hasEnd)
            mainHandler.postDelayed(endRunnable, Math.max(0, durationMs - positionMs));
        if (oldState != state) {
            for (Listener listener : new ArrayList<>(listeners))
                listener.onPlaybackStateChanged(state);
        }
        if (wasPlaying != playing) {
            for (Listener listener : new ArrayList<>(listeners))
                listener.onIsPlayingChanged(playing);
        }
    }

    private void load() {
        final int generation = ++loadGeneration;
        durationMs = C.TIME_UNSET;
        hasEnd = false;
        if (mediaSource == null || mediaSource.getMediaItem() == null || mediaSource.getMediaItem().uri == null) {
            // Nothing to play.
            update(STATE_ENDED);
            return;
        }
        final String url = mediaSource.getMediaItem().uri;
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                final Probe probe = probe(url, true);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(generation, probe);
                    }
                });
            }
        }, "ExoPlayer stand-in loader");
        loader.setDaemon(true);
        loader.start();
        update(STATE_BUFFERING);
    }

    private void onLoaded(int generation, Probe probe) {
        if (released || generation != loadGeneration || state != STATE_BUFFERING)
            return;
        if (probe.error != null) {
            update(STATE_IDLE);
            PlaybackException error = new PlaybackException(probe.error, probe.cause);
            for (Listener listener : new ArrayList<>(listeners))
                listener.onPlayerError(error);
            return;
        }
        durationMs = probe.durationMs;
        hasEnd = probe.hasEnd && durationMs != C.TIME_UNSET;
        update(STATE_READY);
    }

    /** What reading a media url found out. */
    private static final class Probe {
        String error;
        Throwable cause;
        long durationMs = C.TIME_UNSET;
        boolean hasEnd;
    }

    /**
     * Reads url (on a background thread) and works out its duration. followVariant: a master
     * playlist may be followed to its first variant (once).
     */
    private static Probe probe(String url, boolean followVariant) {
        Probe probe = new Probe();
        URL finalUrl;
        byte[] body;
        try {
            URL[] where = new URL[1];
            body = read(url, where);
            finalUrl = where[0];
        } catch (Exception e) {
            probe.error = "Cannot read " + url + ": " + (e.getMessage() != null ? e.getMessage() : e.toString());
            probe.cause = e;
            return probe;
        }

        String head = new String(body, 0, Math.min(body.length, 4096), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u00EF\u00BB\u00BF"))
            head = head.substring(3);
        head = head.trim();

        if (head.startsWith("#EXTM3U")) {
            String text = new String(body, StandardCharsets.UTF_8);
            double seconds = 0;
            boolean anyExtinf = false;
            boolean endList = false;
            boolean afterStreamInf = false;
            String firstVariant = null;
            for (String raw : text.split("\r\n|\r|\n")) {
                String line = raw.trim();
                if (line.startsWith("#EXTINF:")) {
                    String value = line.substring("#EXTINF:".length());
                    int comma = value.indexOf(',');
                    if (comma >= 0)
                        value = value.substring(0, comma);
                    try {
                        seconds += Double.parseDouble(value.trim());
                        anyExtinf = true;
                    } catch (NumberFormatException ignored) {
                    }
                } else if (line.startsWith("#EXT-X-ENDLIST")) {
                    endList = true;
                } else if (line.startsWith("#EXT-X-STREAM-INF")) {
                    afterStreamInf = true;
                } else if (afterStreamInf && !line.isEmpty() && !line.startsWith("#")) {
                    if (firstVariant == null)
                        firstVariant = line;
                    afterStreamInf = false;
                }
            }
            if (anyExtinf) {
                probe.durationMs = Math.round(seconds * 1000);
                probe.hasEnd = endList;
            } else if (firstVariant != null && followVariant) {
                String variantUrl;
                try {
                    variantUrl = new URL(finalUrl, firstVariant).toString();
                } catch (Exception e) {
                    probe.error = "Bad variant " + firstVariant + " in " + url + ": " + e.getMessage();
                    probe.cause = e;
                    return probe;
                }
                return probe(variantUrl, false);
            }
        } else if (head.contains("<MPD")) {
            String text = new String(body, StandardCharsets.UTF_8);
            Matcher m = DASH_DURATION.matcher(text);
            if (m.find()) {
                try {
                    probe.durationMs = Duration.parse(m.group(1).trim()).toMillis();
                    probe.hasEnd = !DASH_DYNAMIC.matcher(text).find();
                } catch (RuntimeException ignored) {
                    // A duration with years or months is left unknown.
                }
            }
        }
        // A progressive file's duration is never read here, while ExoPlayer takes it from the
        // container.
        return probe;
    }

    /** GETs url, following redirects; returns at most MAX_BODY_BYTES of the body. */
    private static byte[] read(String spec, URL[] finalUrl) throws IOException {
        URL url = new URL(spec);
        for (int hop = 0; ; hop++) {
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            HttpURLConnection http = connection instanceof HttpURLConnection ? (HttpURLConnection) connection : null;
            try {
                if (http != null) {
                    // Followed here, since HttpURLConnection does not follow http <-> https.
                    http.setInstanceFollowRedirects(false);
                    int code = http.getResponseCode();
                    // Redirects between http and https are followed here, while ExoPlayer's
                    // DefaultHttpDataSource refuses them unless cross-protocol redirects are
                    // allowed.
                    if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                        String location = http.getHeaderField("Location");
                        if (location == null)
                            throw new IOException("HTTP " + code + " without Location from " + url);
                        if (hop >= MAX_REDIRECTS)
                            throw new IOException("too many redirects");
                        url = new URL(url, location);
                        continue;
                    }
                    if (code < 200 || code > 299) {
                        String message = http.getResponseMessage();
                        throw new IOException("HTTP " + code + (message != null ? " " + message : "")
                                + (url.toString().equals(spec) ? "" : " from " + url));
                    }
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    byte[] buffer = new byte[16384];
                    int n;
                    while (out.size() < MAX_BODY_BYTES
                            && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BODY_BYTES - out.size()))) != -1)
                        out.write(buffer, 0, n);
                }
                finalUrl[0] = url;
                return out.toByteArray();
            } finally {
                if (http != null)
                    http.disconnect();
            }
        }
    }
}
