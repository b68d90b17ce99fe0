/*
 * Drives the engine's media objects end to end under Robolectric. setUp loads the engine,
 * registers four extra classes and builds an engine context, then an enhance context that is given
 * the app context, a page FrameLayout and a download manager. Each test creates a JSIMedia or
 * JSISoundPool object through Engine.create, sets properties or calls methods on it by name, and
 * checks the shadowed MediaPlayer, the AudioTrack and the page view. Events from a media object go
 * to a recording Function and are read back with eventNames and lastEvent. Decoded sound comes
 * from a WAV the test writes, paired with a shadow extractor track and a pass-through raw decoder
 * registered for its path.
 */
package app.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioTrack;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.seldanix.forge.NativeBridge.NativeBridge;
import com.solvetra.enhance.JSIEnhanceContext;
import com.solvetra.enhance.JSIMedia;
import com.solvetra.enhance.JSISoundPool;
import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsi.AbstractLayer.AbstractLayer.Extra.Function;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import host.Engine;

/** The page's video and audio elements and its sound pool, as the engine creates and drives them. */
@RunWith(RobolectricTestRunner.class)
public class MediaElementTest {
    private Context app;
    /**
     * Engine context handle that every Engine.create and Engine.call here is made against; set in
     * setUp.
     */
    private long ctx;
    /**
     * Java object behind the enhance context handle, passed as the owner argument when media and
     * sound pool objects are created.
     */
    private Object enhance;
    /**
     * Layout the enhance context places media views in; the video test reads its first child as
     * the MediaView.
     */
    private FrameLayout pageView;

    @Before
    public void setUp() {
        app = Engine.load();
        // Each extra class is registered before the context is made and before any object of that
        // class name is created.
        for (Class<? extends com.solvetra.jsi.JSIExtra.JSIValueConverter> extra : new Class[] {
                JSIEngineContext.class, JSIEnhanceContext.class, JSIMedia.class, JSISoundPool.class}) {
            ExtraRegistry.getInstance().registerExtra(extra);
        }
        ctx = Engine.newContext();
        long engineObj = Engine.create(ctx, "JSIEngineContext");
        // The enhance context is built with the engine context's Java object as its argument, so
        // the handle is turned back into that object through extra().
        long enhanceObj = Engine.create(ctx, "JSIEnhanceContext", extra(engineObj));
        enhance = extra(enhanceObj);
        // The host's part, as the view does when the page links to it.
        JSIEnhanceContext context = (JSIEnhanceContext) enhance;
        context.setContext(app);
        pageView = new FrameLayout(app);
        context.setView(pageView, 1);
        context.setDownloadManager(new DownloadManagerProxy(app));
    }

    private Object extra(long obj) {
        // Looks up the Java object the engine holds for a handle in this test's context, so ctx
        // has to be set before it is called.
        return AbstractLayer.Extra.PlatformGetJSIExtraByHandle(ctx, obj);
    }

    private static void idle() {
        // Runs the tasks queued on Robolectric's paused main looper; event and player-state
        // assertions follow it because those tasks have not run until then.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> eventNames(Function fn) {
        // Names of every event the function received, in call order, taken from the first argument
        // of each recorded call.
        List<String> names = new ArrayList<>();
        for (Object[] call : Engine.callsOf(fn)) names.add((String) call[0]);
        return names;
    }

    private static JSONObject lastEvent(Function fn, String name) throws Exception {
        // Keeps overwriting, so the result is the last event of that name: null if none came, an
        // empty object when the event had no payload string.
        JSONObject found = null;
        for (Object[] call : Engine.callsOf(fn)) {
            if (call[0].equals(name)) found = call[1] == null ? new JSONObject() : new JSONObject((String) call[1]);
        }
        return found;
    }

    @Test
    public void videoElementPlaysPausesSeeksAndReleases() throws Exception {
        String src = "file://" + File.createTempFile("clip", ".mp4").getPath();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(src), new ShadowMediaPlayer.MediaInfo(5000, 0));
        Function fn = Engine.function();
        // A non-zero mediaHandler shows the player was registered, and creating it also adds a
        // MediaView as the page view's first child.
        long media = Engine.create(ctx, "JSIMedia", enhance, fn, 7, false, false, "MediaPlayer");
        assertTrue(((Integer) Engine.call(ctx, media, "JSIMedia", "mediaHandler")) != 0);
        MediaView view = (MediaView) pageView.getChildAt(0);

        Engine.call(ctx, media, "JSIMedia", "onPlatformSetProperty", "src", src);
        shadowOf(view.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        // Seek values are in seconds: 4.0 is expected to put the player at 4000 ms, just as the
        // load event reports the 5000 ms duration as 5.0.
        Engine.call(ctx, media, "JSIMedia", "onPlatformSetProperty", "seek", 4.0);
        Engine.call(ctx, media, "JSIMedia", "onPlatformSetProperty", "volume", 0.5);
        idle();
        assertEquals(0.5, shadowOf(view.mediaPlayer).getLeftVolume(), 0);
        assertEquals(5.0, lastEvent(fn, "load").getDouble("duration"), 0);
        assertEquals(src, lastEvent(fn, "loadStart").getJSONObject("src").getString("uri"));
        assertEquals(4000, view.mediaPlayer.getCurrentPosition());

        // Gives the page view 320x180, so the layout the renderer sends in its own coordinates can
        // be checked in view pixels.
        pageView.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY));
        Object viewOps = NativeBridge.PlatformCreateViewOpProvider(0);
        int handle = (Integer) Engine.call(ctx, media, "JSIMedia", "mediaHandler");
        // A 1280x720 rect maps to the whole 320x180 view, so the scale is 320 / 1280 = 0.25.
        NativeBridge.PlatformUpdateVideoPlayerLayoutParams(viewOps, handle, 0, 0, 1280, 720);
        idle();
        FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {0, 0, 320, 180}, new int[] {rect.leftMargin, rect.topMargin, rect.width, rect.height});
        // At 0.25 the rect 640,360,640,360 becomes 160,90,160,90; the expected 159,89,162,92 is
        // that rect grown by one pixel on every side.
        NativeBridge.PlatformUpdateVideoPlayerLayoutParams(viewOps, handle, 640, 360, 640, 360);
        idle();
        rect = (FrameLayout.LayoutParams) view.getLayoutParams();
        assertArrayEquals(new int[] {159, 89, 162, 92}, new int[] {rect.leftMargin, rect.topMargin, rect.width, rect.height});

        // Unpausing is checked without idle, so playback has to start within the property call
        // itself.
        Engine.call(ctx, media, "JSIMedia", "onPlatformSetProperty", "paused", false);
        assertTrue(view.mediaPlayer.isPlaying());
        // An integer seek of 2 is expected to give seekTime 2.0 and an ext event naming the video
        // seek completion.
        Engine.call(ctx, media, "JSIMedia", "onPlatformSetProperty", "seek", 2);
        idle();
        assertEquals(2.0, lastEvent(fn, "seek").getDouble("seekTime"), 0);
        assertEquals("videoSeekComplete", lastEvent(fn, "ext").getString("eventExt"));
        // From 2 s into a 5 s clip, 4 s of looper time runs past the end, so the end event has
        // been sent by now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        assertTrue(eventNames(fn).contains("end"));
        // Playing again after the end has to restart the player without any error event.
        Engine.call(ctx, media, "JSIMedia", "onPlatformSetProperty", "paused", false);
        idle();
        assertTrue(view.mediaPlayer.isPlaying());
        assertFalse(eventNames(fn).contains("error"));
        Engine.call(ctx, media, "JSIMedia", "onPlatformSetProperty", "paused", true);
        assertFalse(view.mediaPlayer.isPlaying());
        // Checked over every recorded call, including the seek, ext and end events sent from
        // player callbacks.
        for (Object[] call : Engine.callsOf(fn)) assertEquals(3, call[2]);

        // Releasing removes the MediaView from the page and clears its mediaPlayer field; view
        // still holds the removed view, so the field can be read afterwards.
        Engine.call(ctx, media, "JSIMedia", "onReleaseResource");
        assertEquals(0, pageView.getChildCount());
        assertEquals(null, view.mediaPlayer);
    }

    @Test
    public void audioOnlyPlayersOfEachTypeLoadAndPlay() throws Exception {
        File file = File.createTempFile("tune", ".mp3");
        String src = "file://" + file.getPath();
        // Keyed by context and Uri rather than by the plain string used in the video test; the
        // 3000 ms duration is expected back as 3.0 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(src)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Function fn = Engine.function();
        long audio = Engine.create(ctx, "JSIMedia", enhance, fn, 8, false, true, "MediaPlayer");
        Engine.call(ctx, audio, "JSIMedia", "onPlatformSetProperty", "src", src);
        Engine.call(ctx, audio, "JSIMedia", "onPlatformSetProperty", "paused", false);
        idle();
        assertEquals(3.0, lastEvent(fn, "load").getDouble("duration"), 0);
        Engine.call(ctx, audio, "JSIMedia", "onReleaseResource");

        // 400 frames of 16-bit mono make 800 bytes, written as the WAV's data and also handed out
        // by the shadow extractor.
        byte[] pcm = pcm(400);
        File wav = writeWav(pcm);
        registerDecoding(wav.getPath(), pcm);
        // The listener may run off the test thread, so a copy-on-write list holds the chunks, and
        // each chunk is cloned in case its buffer is reused.
        List<byte[]> played = new java.util.concurrent.CopyOnWriteArrayList<>();
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(data.clone()));
        Function track = Engine.function();
        long tracked = Engine.create(ctx, "JSIMedia", enhance, track, 9, false, true, "AudioTrack");
        // Play is requested before the source is set; the first chunk is still expected to reach
        // the track once the source loads.
        Engine.call(ctx, tracked, "JSIMedia", "onPlatformSetProperty", "paused", false);
        Engine.call(ctx, tracked, "JSIMedia", "onPlatformSetProperty", "src", "file://" + wav.getPath());
        // Data arrives without the test running the looper, so the test sleeps in wall-clock steps
        // and gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (played.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(10);
        // Exactly these two events with no error, and the first chunk written to the track is the
        // whole PCM, because the raw decoder copies each 800-byte input buffer unchanged.
        assertEquals(java.util.Arrays.asList("loadStart", "load"), eventNames(track));
        assertArrayEquals(pcm, played.get(0));
        Engine.call(ctx, tracked, "JSIMedia", "onReleaseResource");
    }

    /** 16-bit mono PCM of the given number of frames. */
    private static byte[] pcm(int frames) {
        byte[] data = new byte[frames * 2];
        // Byte i is i * 7 cut to 8 bits, so the data is not constant and a shifted or reordered
        // copy would differ; for example, byte 37 is 259 & 0xFF = 3.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        return data;
    }

    private static File writeWav(byte[] pcm) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // A 44-byte little-endian RIFF header: RIFF size 36 + data length, a 16-byte fmt chunk for
        // PCM format 1, one channel, 8000 Hz, byte rate 8000 * 2 = 16000, block align 2, 16 bits,
        // then the data chunk length.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length);
        out.write(header.array());
        out.write(pcm);
        File wav = File.createTempFile("sound", ".wav");
        Files.write(wav.toPath(), out.toByteArray());
        return wav;
    }

    /** The platform's part: its extractor reads the WAV's PCM track, and its raw decoder passes it on. */
    private static void registerDecoding(String path, byte[] pcm) {
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        // Duration in microseconds: 800 bytes / 2 = 400 frames, and 400 * 1000000 / 8000 = 50000,
        // which is 50 ms.
        format.setLong(MediaFormat.KEY_DURATION, pcm.length / 2 * 1000000L / 8000);
        // Keyed by the bare path; the remote sound test registers a second track the same way, at
        // the cached download's path.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, pcm);
        // Input and output buffers are both the PCM's full length and the codec copies input to
        // output, so the decoded audio equals the WAV's data.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(pcm.length, pcm.length, (in, out) -> out.put(in)));
    }

    @Test
    public void soundPoolLoadsLocalAndRemoteSoundsAndPlaysThem() throws Exception {
        byte[] pcm = pcm(400);
        File wav = writeWav(pcm);
        registerDecoding(wav.getPath(), pcm);
        List<AudioTrack> tracks = new ArrayList<>();
        List<byte[]> played = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Also records which AudioTrack each chunk went to, so the test can check the play state
        // of the track that played the sound.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            tracks.add(track);
            played.add(data.clone());
        });
        // Idling after creation lets anything the pool posted to the main looper run before a
        // sound is loaded.
        long pool = Engine.create(ctx, "JSISoundPool", enhance, 2);
        idle();

        Function loaded = Engine.function();
        // The load result comes back through the function: its first argument is the sound id, and
        // its second is 0 on success, as asserted.
        Engine.call(ctx, pool, "JSISoundPool", "load", wav.getPath(), null, 1, loaded);
        idle();
        Object[] result = Engine.await(loaded, 1).get(0);
        int soundId = (Integer) result[0];
        assertEquals(0, result[1]);
        // A stream id of 0 is treated as failure; the PCM has already reached an AudioTrack when
        // play returns, since played is read right away without waiting.
        int stream = (Integer) Engine.call(ctx, pool, "JSISoundPool", "play", soundId, 1, 1, 1, 0, 1);
        assertNotEquals(0, stream);
        assertArrayEquals(pcm, played.get(0));
        AudioTrack track = tracks.get(0);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        // Rate and volume changes are only checked for not throwing; pause and stop are checked on
        // the track, and stop leaves it uninitialized.
        Engine.call(ctx, pool, "JSISoundPool", "setRate", stream, 2);
        Engine.call(ctx, pool, "JSISoundPool", "setVolume", stream, 0, 1);
        Engine.call(ctx, pool, "JSISoundPool", "pause", stream);
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        Engine.call(ctx, pool, "JSISoundPool", "stop", stream);
        assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
        for (int i = 0; i < 2; i++) { // both channels played at priority 2, then stopped
            Engine.call(ctx, pool, "JSISoundPool", "stop", Engine.call(ctx, pool, "JSISoundPool", "play", soundId, 1, 1, 2, 0, 1));
        }
        // Once both streams are stopped, a play at priority 1 still gets a stream.
        assertNotEquals(0, Engine.call(ctx, pool, "JSISoundPool", "play", soundId, 1, 1, 1, 0, 1));

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        byte[] wavBytes = Files.readAllBytes(wav.toPath());
        http.createContext("/beep.wav", exchange -> {
            exchange.sendResponseHeaders(200, wavBytes.length);
            exchange.getResponseBody().write(wavBytes);
            exchange.close();
        });
        http.start();
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/beep.wav";
            // The cached copy is named by the name-based UUID of the URL's bytes, under
            // js-view/downloads in the cache dir; its decode track is registered before the load
            // so that decoding the downloaded file finds it.
            File cached = new File(app.getCacheDir(), "js-view/downloads/" + UUID.nameUUIDFromBytes(url.getBytes()));
            registerDecoding(cached.getPath(), pcm);
            Function remote = Engine.function();
            Engine.call(ctx, pool, "JSISoundPool", "load", url, null, 1, remote);
            idle();
            result = Engine.await(remote, 1).get(0);
            assertEquals(0, result[1]);
            // The download has to leave the served bytes unchanged in the cache file.
            assertArrayEquals(wavBytes, Files.readAllBytes(cached.toPath()));
        } finally {
            http.stop(0);
        }

        // A second raw decoder registration whose onConfigured reports two channels, used by
        // decodeFile below.
        ShadowMediaCodec.addDecoder("audio/raw", new ShadowMediaCodec.CodecConfig(pcm.length, pcm.length, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 2); // the decoder puts out stereo
            }
        }));
        // The same 800 bytes read as 16-bit stereo take 4 bytes per frame, so 800 / 4 = 200
        // frames.
        AudioDecoder.DecodedAudio stereo = AudioDecoder.decodeFile(wav.getPath());
        assertEquals(2, stereo.channelCount);
        assertEquals(pcm.length / 4, stereo.frameCount);
    }
}
