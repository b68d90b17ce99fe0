/*
 * Drives AsyncResourceManager the way the renderer does. setUp makes a canvas so a runtime is
 * created, initialises the manager with the handle from the latest NativeCreateForgeRT call, and
 * keeps that call's third argument as rt. Each test requests a resource by id and type, polls
 * GetResourceInfo until it leaves the pending state, then reads the result through the upload call
 * for that type. Local sources are PNG, zip or GIF files written by the test; remote ones come
 * from a local HttpServer that runs only for the length of a job.
 */
package com.seldanix.forge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.seldanix.forge.Compontents.CanvasAttachment;
import com.seldanix.forge.Resource.AsyncResourceManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Engine;
import host.NativeHost;
import host.Page;

/** Images the renderer requests, polls and uploads through AsyncResourceManager. */
@RunWith(RobolectricTestRunner.class)
public class ImageResourcesTest {
    private AsyncResourceManager images;
    private long rt;
    /**
     * Ids start at 1 and grow with each request, so they never repeat within one test.
     */
    private int nextId = 1;
    /**
     * Swap count passed with every request and query; removal by swap count is tested against a
     * larger value.
     */
    private static final int SWAP = 10;

    @Before
    public void setUp() {
        Context app = Engine.load();
        // Creating the canvas records a NativeCreateForgeRT call, and the last recorded one
        // belongs to this canvas because newCanvas waits for it.
        RendererTest.newCanvas(app, new CanvasAttachment(), 31);
        List<Object[]> created = NativeHost.callsOf("NativeCreateForgeRT");
        images = new AsyncResourceManager();
        // Argument 0 of that call initialises the manager; argument 2 is matched against draw
        // calls in the missing-image test.
        images.Init((Long) created.get(created.size() - 1)[0], 0);
        rt = (Long) created.get(created.size() - 1)[2];
    }

    private static File png(int width, int height, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = File.createTempFile("image", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Requests a resource of a type; gives its id. */
    private int request(int type, String url, int... extra) {
        int id = nextId++;
        images.RequestResource(new int[] {id, type, 0, 0, SWAP, url.startsWith("file://") ? 1 : 0}, new String[] {url, "key" + id}, extra);
        return id;
    }

    /** Polls until the resource is no longer pending; gives its state. */
    private int poll(int id) {
        int[] state = {0};
        // Only a non-zero state ends the wait; the tests expect 1 when loaded, 2 on failure and 4
        // for an id that was removed or whose source image is gone.
        Page.waitFor(() -> (state[0] = images.GetResourceInfo(id, SWAP, 0)) != 0);
        return state[0];
    }

    @Test
    public void staticImageIsDecodedAndUploadedAtItsSize() throws Exception {
        int id = request(0, "file://" + png(40, 30, Color.RED).getPath());
        assertEquals(1, poll(id));
        int[] detail = new int[4];
        // detail[3] flags a tiled image in the tile test; here either entry 1 or entry 2 may hold
        // the width.
        images.GetDetailInfo(id, 0, detail);
        Bitmap bitmap = images.UploadToTexture(id);
        assertEquals(40, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        assertEquals(Color.RED, bitmap.getPixel(20, 15));
        assertTrue(detail[1] == 40 || detail[2] == 40);
    }

    @Test
    public void aMissingImageFailsOnAFrame() throws Exception {
        assertEquals(2, poll(request(0, "file:///nowhere/missing.png")));
        // A failed load still has to lead to a draw on this runtime, found by matching the first
        // argument of each recorded draw call to rt.
        Page.waitFor(() -> NativeHost.callsOf("NativeForgeRTOnDraw").stream().anyMatch(c -> (Long) c[0] == rt));
    }

    @Test
    public void largeImageIsDownscaledToTheRequestedWidth() throws Exception {
        // The extra 100 asks for width 100, and the 400x100 image keeps its aspect ratio: 100 *
        // 100 / 400 = 25 high.
        int id = request(0, "file://" + png(400, 100, Color.BLUE).getPath(), 100, 0);
        assertEquals(1, poll(id));
        Bitmap bitmap = images.UploadToTexture(id);
        assertEquals(100, bitmap.getWidth());
        assertEquals(25, bitmap.getHeight());
    }

    @Test
    public void tilesOfAnImageTooLargeForOneBitmapAreUploadedByRegion() throws Exception {
        // An image 2100 px wide is expected to be too wide for one bitmap, so it is marked as
        // tiled.
        int image = request(0, "file://" + png(2100, 120, Color.GREEN).getPath());
        assertEquals(1, poll(image));
        int[] detail = new int[4];
        images.GetDetailInfo(image, 0, detail);
        assertEquals(1, detail[3]); // tiled
        // The tile request names the image's id as its first extra; the tiles are expected 1050
        // wide and 30 high for rows 0 and 1.
        int tile = request(4, "", image, 2100, 120, 1050, 60, 0, 0, 60, 1, 60, 60);
        assertEquals(1, poll(tile));
        Bitmap top = images.UploadToTileTexture(tile, 0, 0);
        Bitmap bottom = images.UploadToTileTexture(tile, 1, 0);
        assertEquals(1050, top.getWidth());
        assertEquals(30, top.getHeight());
        assertEquals(30, bottom.getHeight());
        assertEquals(Color.GREEN, bottom.getPixel(10, 10));
        // An id that was never requested, 999, ends in state 4 rather than the failure state 2.
        assertEquals(4, poll(request(4, "", 999, 2100, 120, 1050, 60, 0, 0, 60, 1, 60, 60))); // its image is gone
    }

    @Test
    public void zippedEntryIsUploadedAsBytes() throws Exception {
        byte[] texture = {9, 8, 7, 6, 5, 4, 3, 2, 1};
        File zip = File.createTempFile("texture", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("texture.pkm"));
            out.write(texture);
            out.closeEntry();
        }
        // Type 1 uploads the zip entry's bytes unchanged as an ETC texture.
        int id = request(1, "file://" + zip.getPath());
        assertEquals(1, poll(id));
        assertArrayEquals(texture, images.UploadToEtcTexture(id));

        // Only the first 44 bytes of the zip are served, so the download ends early and the
        // request is expected to end in state 2.
        served(Arrays.copyOf(Files.readAllBytes(zip.toPath()), 44), base -> { // cut inside the entry's data
            String url = base + "cut.zip";
            assertEquals(2, poll(request(1, url)));
            File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(),
                    "js-view/downloads/" + UUID.nameUUIDFromBytes(url.getBytes()));
            assertFalse(cached.exists()); // so it is fetched again
        });
    }

    /** A GIF of 2x2 frames in the colours given, each shown for 50 ms, played once. */
    private static File gif(int... colours) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write("GIF89a".getBytes());
        out.write(new byte[] {2, 0, 2, 0, (byte) 0xF1, 0, 0}); // 2x2, a global table of 4 colours
        for (int i = 0; i < 4; i++) {
            // Unused table entries are black; frame n draws with colour index n, so frame 0 shows
            // the first colour given.
            int colour = i < colours.length ? colours[i] : 0;
            out.write(new byte[] {(byte) Color.red(colour), (byte) Color.green(colour), (byte) Color.blue(colour)});
        }
        for (int frame = 0; frame < colours.length; frame++) {
            out.write(new byte[] {0x21, (byte) 0xF9, 4, 0, 5, 0, 0, 0}); // 50 ms
            // Image descriptor at 0,0, 2x2, with no local colour table.
            out.write(new byte[] {0x2C, 0, 0, 0, 0, 2, 0, 2, 0, 0});
            // Codes of 3 bits: a clear code before each pixel keeps the code size from growing.
            int bits = 0, count = 0;
            ByteArrayOutputStream codes = new ByteArrayOutputStream();
            // With an LZW minimum code size of 2, code 4 is clear and code 5 is end; nine codes of
            // 3 bits make 27 bits, packed low bit first into 4 bytes.
            int[] stream = {4, frame, 4, frame, 4, frame, 4, frame, 5};
            for (int code : stream) {
                bits |= code << count;
                count += 3;
                while (count >= 8) {
                    codes.write(bits & 0xFF);
                    bits >>= 8;
                    count -= 8;
                }
            }
            if (count > 0) codes.write(bits & 0xFF);
            // Writes the minimum code size 2, then one sub-block preceded by its length, then a 0
            // block terminator.
            out.write(2);
            out.write(codes.size());
            out.write(codes.toByteArray());
            out.write(0);
        }
        // GIF trailer; with no looping extension, the animation plays once.
        out.write(0x3B);
        File file = File.createTempFile("anim", ".gif");
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    @Test
    public void animatedImageStepsThroughItsFramesAndEnds() throws Exception {
        // Type 3 loads an animation that shows red, then blue, for 50 ms each.
        int id = request(3, "file://" + gif(Color.RED, Color.BLUE));
        assertEquals(1, poll(id));
        assertEquals(0, images.GetHolderInfo(id, 2, SWAP)); // not static
        Bitmap first = images.UploadToAPicTexture(id, 0, 0);
        assertEquals(Color.RED, first.getPixel(1, 1));
        // Looper time is advanced 30 ms per check so that frame delays pass; each upload returns
        // the current frame.
        Page.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
            return images.UploadToAPicTexture(id, 0, 0).getPixel(1, 1) == Color.BLUE;
        });
        // Keeps uploading frames until the holder reports 1, meaning the single play-through has
        // ended.
        Page.waitFor(() -> {
            images.UploadToAPicTexture(id, 0, 0);
            return images.GetHolderInfo(id, 1, SWAP) == 1; // the loop finished
        });
    }

    /** Serves the bytes on 127.0.0.1 while the job runs. */
    private static void served(byte[] bytes, Job job) throws Exception {
        // Port 0 picks a free port, and every path under / gets the same bytes with their exact
        // length.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        try {
            job.run("http://127.0.0.1:" + http.getAddress().getPort() + "/");
        } finally {
            // Stopped even when the job's assertions fail, so the port is freed.
            http.stop(0);
        }
    }

    /**
     * Lets a job lambda throw checked exceptions, which Runnable does not allow.
     */
    interface Job {
        void run(String base) throws Exception;
    }

    @Test
    public void remoteImageIsDownloadedAndDecoded() throws Exception {
        served(Files.readAllBytes(png(20, 10, Color.YELLOW).toPath()), base -> {
            int id = request(0, base + "pic.png");
            assertEquals(1, poll(id));
            Bitmap bitmap = images.UploadToTexture(id);
            assertEquals(20, bitmap.getWidth());
            assertEquals(Color.YELLOW, bitmap.getPixel(5, 5));
        });
    }

    @Test
    public void sizeOnlyAndCacheToFileKeepNoPixels() throws Exception {
        byte[] bytes = Files.readAllBytes(png(64, 48, Color.BLACK).toPath());
        served(bytes, base -> {
            // Type 6 keeps only the size, read back as width and height from the JSON info.
            int size = request(6, base + "size.png");
            assertEquals(1, poll(size));
            JSONObject json = new JSONObject(images.GetResourceInfoJson(size));
            assertEquals(64, json.getInt("width"));
            assertEquals(48, json.getInt("height"));

            // Type 5 stores the download in a file; GetCacheFilePath names that file, and its
            // bytes have to equal the served PNG.
            int cached = request(5, base + "cached.png");
            assertEquals(1, poll(cached));
            assertArrayEquals(bytes, Files.readAllBytes(new File(images.GetCacheFilePath(cached)).toPath()));
        });
    }

    @Test
    public void resourcesAreRemovedByIdAndBySwapCount() throws Exception {
        String url = "file://" + png(8, 8, Color.RED).getPath();
        int byId = request(0, url);
        int old = request(0, url);
        assertEquals(1, poll(byId));
        assertEquals(1, poll(old));
        // Removing by id makes the id report 4 straight away, without polling.
        images.RemoveResource(byId, SWAP);
        assertEquals(4, images.GetResourceInfo(byId, SWAP, 0));
        // Removing by a swap count above the one both requests used also removes the other
        // resource.
        images.RemoveResourcesBySwapCount(SWAP + 100);
        assertEquals(4, images.GetResourceInfo(old, SWAP + 100, 0));
    }
}
