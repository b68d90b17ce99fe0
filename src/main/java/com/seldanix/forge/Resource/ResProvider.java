/*
 * Builds Android bitmaps and text layouts for a native canvas: QR codes, solid fills, ring and
 * square borders, linear gradients, corner masks and multi-line text, and also sets up video
 * surfaces through VideoTextureManager. Most synchronous builders run on the caller's thread and
 * draw into pool bitmaps through one shared scratch canvas. Each async variant returns an id at
 * once and registers a TextureEntry or AsyncTextEntry. It then posts the work to a single loader
 * thread, which stores the result and asks the canvas to redraw. Callers poll the ready or loaded
 * query for that id, fetch the bitmap or layout array, and remove the id when done; multi-line
 * text builders need a layout already held in textInfos under its own layout id.
 */
package com.seldanix.forge.Resource;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextPaint;
import android.util.Log;

import com.seldanix.forge.Base.BitmapPool;
import com.seldanix.forge.Base.ColorParser;
import com.seldanix.forge.Base.GridMatrix;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.PlatformHandleBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.media.TextLine;
import app.media.StringDrawer;
import app.media.TextAttach;
import app.media.TextInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResProvider {

    private ForgeCanvas forgeCanvas;
    private HandlerThread loaderThread;
    private Handler loaderHandler;

    private BitmapPool bitmapPool;

    /**
     * Shared by the pool-based builders, and each one rebinds it with setBitmap, so those builders
     * rely on being called from one thread at a time; buildQRCodeBitmap and
     * buildMultLineTextBitmap make their own Canvas instead.
     */
    private Canvas scratchCanvas = new Canvas();


    /**
     * One counter for both async maps, so an id names at most one TextureEntry or AsyncTextEntry;
     * ids start at 1.
     */
    private int nextId = 1;
    /**
     * Async bitmap jobs (QR codes and multi-line text) by id; entries leave this map only through
     * removeResTexture.
     */
    private Map<Integer, TextureEntry> textures = new ConcurrentHashMap<>();
    private Map<Integer, AsyncTextEntry> asyncTextures =  new ConcurrentHashMap<>();
    /**
     * Keyed by TextInfo.getId(), not by nextId; filled by createTextInfoSync and
     * getAsyncTextLayout, emptied by releaseTextInfo, and read by buildMultLineTextBitmap.
     */
    private Map<Integer, TextInfo> textInfos = new ConcurrentHashMap<>();

    private VideoTextureManager videoTextures;

    private TextStyleMap styleMap;
    private TextAttach textAttach;

    /**
     * State of one async bitmap job, shared between the loader thread and callers; every read or
     * write of released, done and bitmap happens while holding lock. The id argument is not
     * stored.
     */
    class TextureEntry {
        public Bitmap bitmap;
        public boolean released = false;
        public boolean done = false;
        public Object lock = new Object();

        TextureEntry(int id) {}
    }

    /**
     * Same handshake for an async text layout: loaded is set together with layout, and released
     * tells a pending job to drop its result.
     */
    class AsyncTextEntry{
        public TextInfo layout;
        public boolean released = false;
        public boolean loaded = false;
        public Object lock = new Object();

        AsyncTextEntry(int id) {}
    }


    /**
     * Resolves the native handle to the ForgeCanvas, then starts the loader thread before its
     * Handler is made, because the Handler needs that thread's Looper.
     */
    private ResProvider(long platformCanvasHandle) {
        forgeCanvas = PlatformHandleBridge.fromHandleTyped(platformCanvasHandle, ForgeCanvas.class);

        loaderThread = new HandlerThread("ResProviderThread");
        loaderThread.start();
        loaderHandler = new Handler(loaderThread.getLooper());

        bitmapPool = new BitmapPool();
        videoTextures = new VideoTextureManager();
        styleMap = new TextStyleMap();
        textAttach = forgeCanvas.getCanvasAttach().getTextAttach();
    }


    public static ResProvider create(long nCanvas){
        return new ResProvider(nCanvas);
    }

    /**
     * Renders a QR matrix into a fresh W by H bitmap from the JSON keys W, H, L, TN, URL, BG and
     * FG; any JSONException yields a 1x1 blank bitmap instead.
     */
    public Bitmap buildQRCodeBitmap(String params) {
        int colorBg;
        int colorFg;
        try {
            JSONObject jsonObject = new JSONObject(params);
            int w = jsonObject.getInt("W");
            int h = jsonObject.getInt("H");
            int lineWidth = jsonObject.getInt("L");
            int srcSize = jsonObject.getInt("TN");
            String matrixVal = jsonObject.getString("URL");
            String bg = jsonObject.getString("BG");
            String fg = jsonObject.getString("FG");

            colorBg = ColorParser.parseColor(bg);
            colorFg = ColorParser.parseColor(fg);

            GridMatrix matrix = new GridMatrix(srcSize, lineWidth);
            matrix.setContent(matrixVal);
            matrix.encode();

            //create Bitmap
            Bitmap tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            // A canvas of its own, as the loader thread and a direct caller may draw at once.
            Canvas canvas = new Canvas();
            canvas.setBitmap(tmp);
            Paint paint = new Paint();
            clearCanvasWith(canvas, paint);


            float cellWidth, cellHeight;

            // The matrix plus a two-cell quiet zone per side gives size+4 cells per axis; e.g.
            // w=100 with a 21-module matrix gives 25 cells of 4.0 pixels each.
            cellWidth = (float)w / (matrix.getSize() + 4);
            cellHeight =  (float)h / (matrix.getSize() + 4);

            paint.setStyle(Paint.Style.FILL);

            double drawStartX, drawStartY;
            float drawW, drawH;
            int currentColor = 0;

            // the matrix is drawn with a two-cell quiet zone on every side
            for (int y = 0; y < matrix.getSize() + 4; y++) {
                for (int x = 0; x < matrix.getSize() + 4; x++) {
                    // Only cells 2..size+1 on both axes map back to matrix modules at (y-2, x-2);
                    // all other cells are background.
                    if (y >= 2 && y <= matrix.getSize() + 1 && x >= 2 && x <= matrix.getSize() + 1) {
                        currentColor = matrix.get(y - 2, x - 2) ? colorFg : colorBg;
                    } else {
                        currentColor = colorBg;
                    }

                    paint.setColor(currentColor);
                    // Ceil of the right edge minus floor of the left edge makes each rect cover
                    // its fractional cell fully, so neighbours overlap instead of leaving gaps;
                    // e.g. cellWidth 4.4 and x=1 give 9-4=5 pixels starting at round(4.4)=4, and
                    // x=2 starts at round(8.8)=9.
                    drawW = (float)(Math.ceil((x + 1) * cellWidth) - Math.floor(x * cellWidth));
                    drawH = (float)(Math.ceil((y + 1) * cellHeight) - Math.floor(y * cellHeight));

                    drawStartX = Math.round(x * cellWidth);
                    drawStartY = Math.round(y * cellHeight);

                    canvas.drawRect((float) drawStartX, (float) drawStartY,
                        (float)drawStartX + drawW,  (float)drawStartY + drawH, paint);
                }
            }

            return tmp;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Returns the finished bitmap for an async id, or null if the id is unknown, released or still
     * loading; the entry keeps the bitmap, which removeResTexture later recycles.
     */
    public Bitmap getResTexture(int nTextureID){
        Bitmap tmp = null;
        TextureEntry entry = textures.get(nTextureID);
        Log.d("ResProvider", "UploadToResTexture, id:" + nTextureID);

        if(entry != null) {
            synchronized (entry.lock) {
                if(entry.released)
                    return null;

                if(entry.done) {
                    tmp = entry.bitmap;
                    try {
                        Log.d("ResProvider", "UploadToResTexture, , id:" + nTextureID + ",width:" + entry.bitmap.getWidth() + ", height:" +
                                entry.bitmap.getHeight());
                    }catch (Exception e){
                        Log.e("ResProvider", "UploadToResTexture error:", e);
                    }
                }

            }
        }

        return tmp;
    }

    /**
     * Returns 1 once the async layout job has stored its TextInfo, else 0, including for unknown
     * or removed ids.
     */
    public int isAsyncTextLoaded(int nId){
        AsyncTextEntry entry = asyncTextures.get(nId);
        Log.d("ResProvider", "getAsyncTextLoadInfo, id:" + nId + " " + entry + " loaded: " + (entry != null && entry.loaded));
        if(entry != null){
            synchronized (entry.lock) {
                if (entry.loaded)
                    return 1;

            }
        }

        return 0;
    }

    /**
     * Drops a layout from textInfos; a missing id is only logged.
     */
    public void releaseTextInfo(int nId) {
        TextInfo removeObj = textInfos.remove(nId);
        if(removeObj == null)
            Log.e("ResProvider", "releaseTextInfo with obj is null(id=" + nId + ")");
    }

    /**
     * Flags the entry under its lock before removing it, so a loader task still in flight sees
     * released and discards its layout.
     */
    public void removeAsyncTextInfo(int nTextureID) {
        AsyncTextEntry entry = asyncTextures.get(nTextureID);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:" + nTextureID);

        if(entry != null){
            synchronized (entry.lock) {
                entry.released = true;
            }

            asyncTextures.remove(nTextureID);
        }
    }

    /**
     * Returns the layout array of a finished async text job, or null if the id is unknown,
     * released or not yet loaded.
     */
    public int[] getAsyncTextLayout(int nId){
        AsyncTextEntry entry = asyncTextures.get(nId);
        int[] rt = null;

        if(entry != null){
            synchronized (entry.lock){
                if(entry.released){
                    return null;
                }

                if(entry.loaded) {
                    // Registers the layout in textInfos under its own id, so later multi-line
                    // texture requests can find it by the first value of the returned array.
                    textInfos.put(entry.layout.getId(), entry.layout); //keep it
                    rt = buildLayoutArray(entry.layout);
                }
            }

        }

        return rt;
    }

    /**
     * Hands out an id at once and builds the QR bitmap on the loader thread; the entry goes into
     * the map before posting, so ready queries and removals can see it immediately.
     */
    public int createQRCodeTextureAsync(String params) {
        int id = nextId;
        nextId++;

        final TextureEntry entry = new TextureEntry(id);
        textures.put(id, entry);

        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                // Skips the build when the id was removed before the task ran.
                synchronized(entry.lock) {
                    if(entry.released)
                        return;
                }

            Bitmap tmp = buildQRCodeBitmap(params);

            // Checked again because removal may happen during the build; otherwise the bitmap is
            // published and a redraw requested.
            synchronized(entry.lock) {
                if(entry.released)
                    return;

                entry.bitmap = tmp;
                entry.done = true;

                forgeCanvas.requestRedraw();
                }
            }
        });

        return id;
    }

    /**
     * The bitmap is cleared then filled with the parsed colour.
     */
    public Bitmap createSolidBitmap(int width, int height, String color) {
        Bitmap tmp;

        int colorValue;
        //create bitmap
        Canvas tmpCanvas = scratchCanvas;
        tmp = bitmapPool.obtain(width, height);
        tmpCanvas.setBitmap(tmp);

        Paint paint = new Paint();
        clearCanvasWith(tmpCanvas, paint);
        colorValue = ColorParser.parseColor(color);
        // drawColor uses source-over blending, so over the cleared pixels the result is exactly
        // the parsed colour, translucency included.
        tmpCanvas.drawColor(colorValue);

        return tmp;
    }

    /**
     * Marks the entry released and recycles its bitmap under the lock, so a pending loader task
     * publishes nothing; the id is then forgotten and later queries see an unknown id.
     */
    public void removeResTexture(int nTextureID) {
        TextureEntry entry = textures.get(nTextureID);
        Log.d("ResProvider", "RemoveAsyncResTexture, id:" + nTextureID);

        if (entry != null) {
            synchronized (entry.lock) {
                entry.released = true;
                if (entry.bitmap != null){
                    entry.bitmap.recycle();
                    entry.bitmap = null;
                }
            }

            textures.remove(nTextureID);
        }
    }

    public void addTextStyles(String styles) {
        styleMap.addStyles(styles);
    }

    /**
     * Draws concentric rings in a square of side 2*l+borderAll, where borderAll is the sum of
     * 2*width over all rings and l is the empty inner radius; gradientType 0 strokes one solid
     * circle per ring, 1 paints a single band with a radial gradient.
     */
    private Bitmap drawCircleBorder(final Paint paint, int l, int gradientType, int borderNum, int borderAll, int[] colors, int[] widths) {
        Bitmap tmp;
        Canvas tmpCanvas = scratchCanvas;
        int size = l * 2 + borderAll;
        tmp = bitmapPool.obtain(size, size);
        tmpCanvas.setBitmap(tmp);
        clearCanvasWith(tmpCanvas, paint);
        Log.d("ResProvider", "drawCircleBorder gradient_type :" + gradientType);
        if (gradientType == 0) {
            int value = l;

            for (int index = 0; index < borderNum; index++) {
                int color = colors[index];
                int borderWidth = widths[index];

                paint.setStrokeWidth(borderWidth);
                paint.setColor(color);
                // Half the stroke before drawing and half after keeps each ring centred on its
                // midline; e.g. l=10 and widths {4,6} give radius 12 covering 10..14, then radius
                // 17 covering 14..20, the edge of the 40-pixel square.
                value += borderWidth / 2;

                int px = size / 2;

                tmpCanvas.drawCircle(px, px, value, paint);

                value += borderWidth / 2;
            }
        } else if (gradientType == 1) {
            // Gradient stops are radii divided by half: the first ring's midline, then adding each
            // later width; with l=10, widths {4,6} and half=20, p is {0.6, 0.9}.
            float[] p = new float[borderNum];
            int value = l + widths[0] / 2;
            int half = size / 2;
            p[0] = (value * 1.0f) / half;
            for (int index = 1; index < borderNum; index++) {
                value += widths[index];
                p[index] = (value * 1.0f) / half;
            }
            paint.setShader(new RadialGradient(half, half, half, colors, p, Shader.TileMode.CLAMP));
            // A stroke of borderAll/2 centred on radius half-borderAll/4 spans from l out to the
            // square's edge, e.g. 10..20 in the example above.
            paint.setStrokeWidth(borderAll / 2);

            tmpCanvas.drawCircle(half, half, half - borderAll / 4, paint);
        }

        return tmp;
    }

    /**
     * Draws square frames in a bitmap of side l+borderAll, walking widths from the last entry
     * (outermost) to the first (innermost) and leaving an empty l by l centre.
     */
    private Bitmap drawRectBorder(final Paint paint, int l, int borderNum, int borderAll, int[] colors, int[] widths) {
        Bitmap tmp;
        Canvas tmpCanvas = scratchCanvas;


        int start = 0;
        int end = l + borderAll;
        tmp = bitmapPool.obtain(end, end);
        tmpCanvas.setBitmap(tmp);
        clearCanvasWith(tmpCanvas, paint);

        for (int index = borderNum - 1; index >= 0; index--) {
            int color = colors[index];
            int borderWidth = widths[index];

            paint.setStrokeWidth(borderWidth);
            paint.setColor(color);

            // Inset by half the stroke so the stroke's outer edge sits on the current bound; e.g.
            // l=10 and widths {4,6} give side 30, the 6-wide frame covers 0..30, the bounds shrink
            // to 6..24, and the 4-wide frame covers 6..24, leaving 10..20 empty.
            tmpCanvas.drawRect(start + borderWidth / 2, start + borderWidth / 2, end - borderWidth / 2, end - borderWidth / 2, paint);

            end -= borderWidth / 2;
            end -= borderWidth / 2;
            start += borderWidth / 2;
            start += borderWidth / 2;
        }
        return tmp;
    }



    /**
     * Synchronous variant that draws into a pool bitmap on the caller's thread; nId must be a
     * layout id already held in textInfos.
     */
    public Bitmap getMultLineTextTexture(int nId, int nOffsetY, int nHeight, int nStartLine, int nEndLine, double fScale) {
        return buildMultLineTextBitmap(nId, nOffsetY, nHeight, nStartLine, nEndLine, true, fScale);
    }


    /**
     * Returns 1 once the async bitmap is published; returns 0 while it is loading and for unknown
     * or removed ids.
     */
    public int isResTextureReady(int nTextureID) {
        int bReady = 0;
        TextureEntry entry = textures.get(nTextureID);
        Log.d("ResProvider", "GetResTextureInfo, id:" + nTextureID);

        if(entry != null) {
            synchronized (entry.lock) {
                if(entry.done)
                    bReady = 1;
            }
        }

        return bReady;
    }

    /**
     * Parses a border list and dispatches on type: 0 draws rings using the keys radius and
     * gradient_type, 1 draws square frames using the key width; any other type or a JSONException
     * returns null.
     */
    public Bitmap createBorderBitmap(String params){
        Bitmap tmp = null;
        int size = 0;
        int type = 0;
        try {
            JSONObject jsonObject = new JSONObject(params);
            JSONArray array = jsonObject.getJSONArray("borders");
            type = jsonObject.getInt("type");
            int count = array.length();

            Paint paint = new Paint();
            paint.setStyle(Paint.Style.STROKE);
            paint.setAntiAlias(true);

            int color, borderWidth;
            JSONObject item;

            int colors[] = new int[array.length()];
            int widths[] = new int[array.length()];

            for (int index = 0; index < count; index++) {
                item = array.getJSONObject(index);
                color = ColorParser.parseColor(item.getString("color"));
                borderWidth = item.getInt("width");
                colors[index] = color;
                // Each border adds its width on both sides, giving the borderAll total passed to
                // the drawers.
                size = size + 2 * borderWidth;
                widths[index] = borderWidth;
            }

            if (type == 0) {
                int l = jsonObject.getInt("radius");
                int gradientType = jsonObject.getInt("gradient_type");

                tmp = drawCircleBorder(paint, l, gradientType, count, size, colors, widths);

            } else if (type == 1) {

                int l = jsonObject.getInt("width");
                tmp = drawRectBorder(paint, l, count, size, colors, widths);
            }
        }catch(JSONException e){
            e.printStackTrace();

        }

        return tmp;
    }

    /**
     * Builds the layout on the caller's thread and keeps it in textInfos under its own id, ready
     * for multi-line texture requests.
     */
    public int[] createTextInfoSync(byte[] text, String[] textArray, int[] textData, double[] textDouble) {

        TextInfo layout = new TextInfo(styleMap, textAttach, new String(text), textArray, textData, textDouble);
        textInfos.put(layout.getId(), layout);

        return buildLayoutArray(layout);
    }

    /**
     * Returns the manager's answer on whether this player has a new frame, unchanged.
     */
    public boolean updateVideoPlayerTexture(long playerId) {
        return videoTextures.hasNewFrame(playerId);
    }

    /**
     * Makes a square mask at least 4 pixels wide: the bitmap is filled with one colour, then a
     * circle of radius nWidth centred on the bottom-right corner is painted in another, so only
     * the top-left area outside the arc keeps the fill colour.
     */
    public Bitmap createOneCornerMaskBitmap(int nWidth) {
        Bitmap tmp = null;

        // Widths up to 4 are raised to 4.
        if((nWidth - 2) <= 2)
            nWidth = 4;

        tmp = bitmapPool.obtain(nWidth, nWidth);
        Canvas canvas = scratchCanvas;
        canvas.setBitmap(tmp);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        tmp.eraseColor(0xFF0050FF);

        paint.setColor(0xFFFF00FF);
        paint.setStyle(Paint.Style.FILL);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setFilterBitmap(true);

        canvas.drawCircle(nWidth, nWidth, nWidth, paint);
        // After drawing, the pixels at the arc's two ends, top-right and bottom-left, are set
        // directly to the circle colour.
        tmp.setPixel(nWidth - 1, 0, 0xFFFF00FF);
        tmp.setPixel(0, nWidth - 1, 0xFFFF00FF);
        return tmp;

    }

    /**
     * A zero width or height clears the pool via clear(true); otherwise this calls obtain with
     * that size and discards the bitmap it returns.
     */
    public void ensurePoolSize(int nWidth, int nHeight){
        if(nWidth == 0 || nHeight == 0){
            bitmapPool.clear(true);
        }else
            bitmapPool.obtain(nWidth, nHeight);
    }

    /**
     * CLEAR sets every pixel to transparent; the paint is then switched to SRC, so the border
     * drawers, which keep using this same paint, overwrite pixels instead of blending.
     */
    void clearCanvasWith(Canvas canvas, Paint paint) {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
    }

    /**
     * Renders a linear gradient over the inclusive rectangle from (x0,y0) to (x1,y1) plus a
     * 1-pixel border on each side; stops arrive as a JSON array of {stop, color}, and a
     * JSONException returns null.
     */
    public Bitmap createLinearGradientBitmap(String gradient, String stops) {
        int count;
        int[] colors = null;
        float[] positions = null;
        Bitmap tmp = null;
        int x0 = 0, y0 = 0, x1 = 0, y1 = 0, w = 0, h = 0;
        try {
            JSONObject jsonObject = new JSONObject(gradient);
            x0 = jsonObject.getInt("x0");
            y0 = jsonObject.getInt("y0");
            x1 = jsonObject.getInt("x1");
            y1 = jsonObject.getInt("y1");
            // The inclusive span plus two border pixels; e.g. x0=0 and x1=9 give a 10-pixel span
            // and w=12.
            int rectWidth = Math.abs(x0 - x1) + 1;
            int rectHeight = Math.abs(y0 - y1) + 1;
            w = rectWidth + 2;
            h = rectHeight + 2;
            //parse color
            JSONArray array = new JSONArray(stops);
            count = array.length();
            colors = new int[count];
            positions = new float[count];
            JSONObject item;
            double key;
            int color;
            for (int i = 0; i < count; i++) {
                item = array.getJSONObject(i);
                key = item.getDouble("stop");
                color = ColorParser.parseColor(item.getString("color"));
                colors[i] = color;
                positions[i] = (float)key;
            }
            //do render
            tmp = bitmapPool.obtain(w, h);
            Canvas canvas = scratchCanvas;
            canvas.setBitmap(tmp);
            Paint paint = new Paint();
            clearCanvasWith(canvas, paint);

            // The larger endpoint moves one pixel further so the gradient reaches the far edge of
            // its last pixel, then both endpoints shift 1 past the border; in the example x runs
            // from 1 to 11, and columns 0 and 11 take the clamped end colours.
            if (x0 == x1) {
                //do nothing
            } else if (x0 > x1) {
                x0++;
            } else {
                x1++;
            }
            if (y0 == y1) {

            } else if (y0 > y1) {
                y0++;
            } else {
                y1++;
            }
            x0++;
            x1++;
            y0++;
            y1++;
            paint.setShader(new LinearGradient(x0, y0, x1, y1, colors, positions, Shader.TileMode.CLAMP));
            canvas.drawRect(0.0F, 0.0F, w, h, paint);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return tmp;

    }

    /**
     * Async layout job that returns an id at once, builds the TextInfo on the loader thread and
     * flags it loaded; the layout reaches textInfos only when getAsyncTextLayout is called.
     */
    public int createTextInfoAsync(byte[] text, String[] textArray, int[] textData, double[] textDouble) {
        int id = nextId;
        nextId++;

        final AsyncTextEntry entry = new AsyncTextEntry(id);
        asyncTextures.put(id, entry);

        loaderHandler.post(() -> {
            if(entry == null)
                return;


            // Skips the work when removeAsyncTextInfo ran before this task.
            synchronized (entry.lock) {
                if (entry.released)
                    return;
            }

            TextInfo layout = new TextInfo(styleMap, textAttach, new String(text), textArray, textData, textDouble);

            // Checked again because removal can happen while the layout is being built.
            synchronized (entry.lock) {
                Log.d("ResProvider", "RequestAsyncTextInfo2, load done id:" + id + " removed: " + entry.released);
                if(entry.released)
                    return;

                entry.layout = layout;
                entry.loaded = true;
                forgeCanvas.requestRedraw();
            }
        });

        return id;
    }

    /**
     * Flattens a layout into [layoutId, pieceCount, 4, totalHeight+offsetY] followed by pieceCount
     * groups of four ints: y, height, first line and last line. A layout id of 0 yields just {0}.
     */
    private int[] buildLayoutArray(TextInfo layout) {
        if(layout.getId() ==0)
            return new int[]{0};

        List<Integer> array = new ArrayList<>();
        array.add(layout.getId());

        List<TextLine> textLineList = layout.getLines();

        int lineHeight = layout.getLineHeight();
        boolean tooLarge = layout.isTooLarge();
        int splitHeight = layout.getSpacing();
        int offsetY = layout.getVerticalOffset();
        int totalHeight = layout.getTotalHeight();


        if (tooLarge && totalHeight >= splitHeight) {

            // Placeholder for the piece count, overwritten once the remainder is known.
            array.add(0);
            // Four ints per piece follow.
            array.add(4);
            array.add(totalHeight + offsetY);

            int max = splitHeight / lineHeight;
            int texHeight = max * lineHeight;
            int pics = textLineList.size() / max;

            for (int i = 0; i < pics; i++) {
                int start = i * max;
                int curY = start * lineHeight;
                array.add(curY + offsetY);
                array.add(texHeight);
                array.add(start);
                array.add(start + max - 1);
            }

            int left = textLineList.size() - (max * pics);
            if (left > 0) {
                pics++;
                int start = max * (pics - 1);
                int curY = start * lineHeight;
                texHeight = left * lineHeight;
                array.add(curY + offsetY);
                array.add(texHeight);
                array.add(start);
                array.add(textLineList.size() - 1);
            }

            array.set(1, pics);

        } else {
            // A single piece covering every line, starting at offsetY.
            array.add(1);
            array.add(4);
            array.add(totalHeight + offsetY);
            array.add(offsetY);
            array.add(totalHeight);
            array.add(0);
            array.add(textLineList.size() - 1);
        }


        int[] rt = new int[array.size()];
        for (int i = 0; i < array.size(); i++)
            rt[i] = array.get(i);
        return rt;
    }

    /**
     * Async multi-line texture; layoutHandle must already be in textInfos, from createTextInfoSync
     * or getAsyncTextLayout, by the time the task runs, or the published bitmap is 1x1.
     */
    public int createMultLineTextAsync(int layoutHandle, int offsetY, int height, int startLine, int endLine, double scale){

        int id = nextId;
        nextId++;

        final TextureEntry entry = new TextureEntry(id);
        textures.put(id, entry);

        loaderHandler.post(new Runnable() {
            @Override
            public void run() {
                if (entry == null)
                    return;


                synchronized (entry.lock) {
                    if (entry.released)
                        return;
                }

                // Passing isSync false makes the builder allocate a fresh bitmap instead of taking
                // one from the pool on this thread.
                Bitmap tmp = buildMultLineTextBitmap(layoutHandle, offsetY, height, startLine, endLine, false, scale);

                synchronized (entry.lock) {
                    Log.d("ResProvider", "RequestAsyncTextTexture, id:" + id);
                    if(entry.released)
                        return;

                    entry.bitmap = tmp;
                    entry.done = true;
                    forgeCanvas.requestRedraw();
                }

            }
        });

        return id;
    }

    /**
     * Draws lines startLine..endLine of a cached layout into a bitmap scaled by scale; a missing
     * layout or an empty size yields a 1x1 bitmap. isSync picks a pool bitmap for caller-thread
     * use, or a freshly allocated one otherwise.
     */
    private Bitmap buildMultLineTextBitmap(int layoutHandle, int offsetY, int texHeight, int startLine, int endLine, boolean isSync, double scale) {
        if(!textInfos.containsKey(layoutHandle)) {
            Log.d("ResProvider", "GetMultLineTextTexture failed. text info cache doesn't exist.");
            if (isSync)
                return bitmapPool.obtain(1, 1);
            else
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        TextInfo textInfo = textInfos.get(layoutHandle);
        TextPaint paint = textInfo.createPaint(scale);
        // Width rounds up and height rounds to nearest; e.g. width 101 and texHeight 990 at scale
        // 1.5 give 152 by 1485.
        int w = (int)Math.ceil(textInfo.getWidth() * scale);
        int h = (int)Math.round(texHeight * scale);

        if (w <= 0 || h <= 0) {
            Log.d("ResProvider", "GetMultLineTextTexture size failed, text=" +
                    textInfo.getText() + " w=" + textInfo.getWidth() + " h=" + texHeight + " scale=" + scale);
            if (isSync)
                return bitmapPool.obtain(1, 1);
            else
                return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }


        Bitmap tmp;
        if (isSync)
            tmp = bitmapPool.obtain(w, h);
        else
            tmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);


        // Uses a Canvas of its own, so this does not rebind scratchCanvas.
        Canvas tmpCanvas = new Canvas();
        tmpCanvas.setBitmap(tmp);
        clearCanvasWith(tmpCanvas, paint);
        tmpCanvas.drawColor(textInfo.getBackColor());
        // For too-large layouts the text is shifted up by offsetY, the piece's y from the layout
        // array, so that piece starts at the bitmap's top; other layouts draw unshifted.
        StringDrawer.drawText(tmpCanvas, textAttach, textInfo, startLine, endLine, (!textInfo.isTooLarge() ? 0 : -offsetY), (float)scale);

        return tmp;
    }

    /**
     * Creates a video surface for the texture id, with a callback that requests a redraw each time
     * a frame is available; the id is narrowed to int.
     */
    public void buildVideoPlayerSurface(long playerId, long textureId){
        final ForgeCanvas canvas = forgeCanvas;

            videoTextures.createSurface(playerId, (int) textureId, new VideoTextureManager.ISurfaceCallback() {
                @Override
                public void onFrameAvailable() {
                    if (canvas != null)
                        canvas.requestRedraw();
                }
            });
    }

    /**
     * Releases the surface registered under the same int-narrowed texture id.
     */
    public void releaseVideoPlayerSurface(long textureId){
        videoTextures.releaseSurface((int) textureId);
    }
}
