package com.seldanix.forge.Resource;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.solvetra.jsi.AbstractLayer.CalledByNative;
import com.seldanix.forge.Compontents.ForgeCanvas;
import com.seldanix.forge.NativeBridge.NativeBridge;
import com.seldanix.forge.NativeBridge.PlatformHandleBridge;
import com.solvetra.enhance.IntHolder;

import app.media.DownloadManagerProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the lifecycle of resource loading, decoding, and caching.
 *
 * <p>
 *     This class acts as the central coordinator for asynchronous resource operations within the
 *     Forge engine. It handles the creation, tracking, and disposal of {@link ResourceHolder}
 *     instances, which represent individual resource tasks (images, tiles, etc.).
 *     It interfaces with the native layer to handle requests for resources and hands decoded
 *     data back to the native side.
 * </p>
 *
 * <p>
 *     Key Responsibilities:
 * </p>
 * <ul>
 *     <li>Maintaining a map of active {@link ResourceHolder}s.</li>
 *     <li>Providing the shared decode thread pools and the decode task manager.</li>
 *     <li>Releasing unused holders when the cache water line is exceeded.</li>
 *     <li>Passing the download manager to the holders.</li>
 * </ul>
 *
 * @see ResourceHolder
 * @see DecodeTaskManager
 * @see CalledByNative
 */
public class AsyncResourceManager
{
    /** Logging tag for debugging. */
    public static final String TAG = "AsyncResourceManager";

    private ForgeCanvas canvas;
    private Context context;
    private DownloadManagerProxy  downloadManager;
    private Map<Integer, ResourceHolder> holders = new HashMap<>();
    private DecodeTaskManager decodeTaskManager;
    private int lastHolderId = 0;
    private int highPriorityCount = 0;
    private int pressureSwapCount = -1;
    private int lastSwapCount = -1;
    private long nativeHandle;
    private IntHolder swapCounter = new IntHolder(0);
    private HolderCacheLimiter cacheLimiter = new HolderCacheLimiter(this);
    private ResourceHolder.DecodeThreadPools holderShare;

    /**
     * A helper class to track memory usage against a cache water line.
     * It tracks the current estimated memory usage of all active holder textures/buffers.
     */
    public static class HolderCacheLimiter
    {
        private int waterLine = 40000;
        private int currentBytes = 0;
        private Object lock = new Object();
        private AsyncResourceManager manager = null;

        /**
         * Constructs a new limiter.
         *
         * @param manager The parent resource manager.
         */
        public HolderCacheLimiter(AsyncResourceManager manager)
        {
            this.manager = manager;
        }

        /**
         * Sets the water line.
         *
         * @param kb The threshold; 0 or less disables the check.
         */
        public void setWaterLine(int kb)
        {
            waterLine = kb;
        }

        /**
         * Decreases the internal byte counter when a resource frees its memory.
         * If the water line was exceeded before, decoders waiting for memory are woken.
         *
         * @param bySize The size in bytes to subtract.
         * @param level  The level tag; only 0 changes the counter.
         */
        public void releaseBytes(int bySize, int level)
        {
            boolean overFlow = isOverWaterLine();

            // Only level 0 is counted, so sizes reported with other levels never affect the water
            // line check.
            if (level == 0) {
                synchronized (lock) {
                    currentBytes = currentBytes - bySize;
                    // Clamp at zero so extra releases cannot push the counter negative and hide
                    // later growth.
                    if (currentBytes < 0) {
                        currentBytes = 0;
                    }
                }
            }

            if (overFlow) {
                manager.releaseHolderShare();
            }
        }

        /**
         * Increases the internal byte counter upon resource allocation.
         *
         * @param bySize The size in bytes to add.
         * @param level  The level tag; only 0 changes the counter.
         */
        public void addBytes(int bySize, int level)
        {
            if (level == 0) {
                synchronized (lock) {
                    currentBytes += bySize;
                }
            }
        }

        /**
         * Checks if the current memory usage exceeds the defined threshold.
         *
         * @return true if the water line is positive and total bytes &gt; waterLine.
         */
        public boolean isOverWaterLine()
        {
            synchronized (lock) {
                // A water line of 0 or less turns the check off, whatever the byte count is.
                return waterLine > 0 && currentBytes > waterLine;
            }
        }
    }

    /**
     * Called at the end of {@link #Init}. Does nothing.
     */
    private void onInitialized()
    {
    }

    /**
     * Called when the underlying Native Canvas is destroyed.
     * Releases all resources.
     */
    @CalledByNative
    public void Destroyed()
    {
        releaseAll();
    }

    /**
     * Executes a command on a specific holder from the Native layer.
     * Only animated picture holders handle commands.
     *
     * @param hID     The ID of the holder.
     * @param command The command code (0: play with loop parameters, 1: stop).
     * @param data    JSON string containing command parameters (loop times and loop info).
     */
    @CalledByNative
    public void ExecuteCommand(int hID, int command, String data)
    {
        // Holder ids are expected to rise with each request. An id beyond the last one requested
        // cannot have a holder yet.
        if (hID > lastHolderId) {
            return;
        }

        ResourceHolder holder = holders.get(hID);
        if (holder == null) {
            return;
        }

        // This is an exact class match, so subclasses of AnimatedImageHolder are ignored as well.
        if (holder.getClass() != AnimatedImageHolder.class) {
            return;
        }
        AnimatedImageHolder apHolder = (AnimatedImageHolder) holder;

        switch (command) {
            case 0: //play
            {
                if (data == null || data.isEmpty()) {
                    Log.e(TAG, "apic params is empty");
                    break;
                }

                try {
                    // Expects an object such as {"LT": 2, "LI": [...]}. A missing key or wrong
                    // type is logged and the command is dropped.
                    JSONObject jObj = new JSONObject(data);
                    int loopTimes = jObj.getInt("LT");
                    JSONArray loopInfo = jObj.getJSONArray("LI");
                    apHolder.setLoopInfo(loopTimes, loopInfo);
                } catch (Exception e) {
                    Log.e(TAG, "apic play params error", e);
                }
            }
            break;

            case 1: //stop
                apHolder.stopAnimation();
                break;

            default:
                Log.e(TAG, "ExecuteCommand: undefined command " + command);
                break;
        }
    }

    /**
     * Retrieves the local cache file path for a cached image resource.
     * Invoked from Native code to locate the cached file on disk.
     *
     * @param hID The holder ID.
     * @return The cache file path.
     */
    @CalledByNative
    public String GetCacheFilePath(int hID)
    {
        StaticImageHolder holder = (StaticImageHolder)holders.get(hID);
        return holder.getLocalPath();
    }

    /**
     * Retrieves detailed statistics about a specific resource.
     *
     * @param hID   The holder ID.
     * @param token A token for the query context (e.g., specific tile index).
     * @param out   Output array to fill with detailed values.
     * @return The holder's result, or 0 if the holder is unknown.
     */
    @CalledByNative
    public int GetDetailInfo(int hID, int token, int[] out)
    {
        if (hID > lastHolderId) {
            return 0;
        }

        ResourceHolder holder = holders.get(hID);
        if (holder == null) {
            return 0;
        }

        return holder.fillStatus(token, out);
    }

    /**
     * Queries information from a holder.
     *
     * @param hID  The holder ID.
     * @param item The type of info to query.
     * @param swap The current swap count.
     * @return The queried value, or -1 if the holder is unknown.
     */
    @CalledByNative
    public int GetHolderInfo(int hID, int item, int swap)
    {
        ResourceHolder holder = holders.get(hID);
        if (holder == null) {
            return -1;
        }
        return holder.queryValue(swap, item);
    }

    /**
     * The main synchronization/query method for resources.
     * Called by the Native side to check resource readiness.
     *
     * @param hID                The holder ID.
     * @param swapCount          The current engine swap count.
     * @param highPriorityType   1 updates the holder's counter, 2 its priority.
     * @return The holder's state, 4 if the holder is missing, or 0 if hID is beyond the last requested id.
     */
    @CalledByNative
    public int GetResourceInfo(int hID, int swapCount, int highPriorityType)
    {
        // onSwapChanged runs before advanceSwap, so its expiry checks still compare against the
        // previous swap counter value.
        onSwapChanged(swapCount);
        advanceSwap(swapCount);

        // An id that has not been requested yet reports 0. A requested id whose holder is gone
        // reports 4.
        if (hID > lastHolderId) {
            return 0;
        }

        ResourceHolder holder = holders.get(hID);
        int stat;
        if (holder != null) {
            if (highPriorityType == 1) {
                holder.setCounter(swapCount);
            } else if (highPriorityType == 2) {
                holder.setPriority(swapCount);
            }
            // The state is read through takeState, the same call PrintResourcesUsage makes.
            stat = holder.takeState();
        } else {
            stat = 4;
        }
        return stat;
    }

    /**
     * Retrieves the resource info as a JSON string.
     * Used for debugging or error reporting.
     *
     * @param holderId The holder ID.
     * @return A JSON string describing the resource, or null if the holder is unknown.
     */
    @CalledByNative
    public String GetResourceInfoJson(int holderId)
    {
        ResourceHolder holder = holders.get(holderId);
        if (holder == null) {
            return null;
        }
        return holder.getSource();
    }

    /**
     * Initializes the manager with the native canvas handle.
     *
     * @param nativeHandle The native handle of the canvas.
     * @param width        Unused.
     */
    public void Init(long nativeHandle, int width)
    {
        this.nativeHandle = nativeHandle;
        canvas = PlatformHandleBridge.fromHandleTyped(nativeHandle, ForgeCanvas.class);
        context = canvas.getContext();
        downloadManager = canvas.getDownloadManager();
        decodeTaskManager = new DecodeTaskManager(this);
        onInitialized();
    }

    /**
     * Checks if the base URL/source is absolute (local file system).
     *
     * @return true if the source is local, false if it is a network source.
     */
    @CalledByNative
    public boolean IsBaseUrlLocal()
    {
        return canvas.isAbsoluteSourcePath();
    }

    /**
     * Sends the current resource usage statistics to the native side as a render event.
     * Useful for profiling memory leaks or high load.
     */
    @CalledByNative
    public void PrintResourcesUsage()
    {
        // Locks on the map itself. The other methods that read or change holders do not take this
        // lock.
        synchronized (holders) {
            JSONObject request = new JSONObject();
            try {
                JSONArray jInfos = new JSONArray();
                JSONArray jTexts = new JSONArray();
                int totalSize = 0;
                for (ResourceHolder holder : holders.values()) {
                    int stat = holder.takeState();
                    // Holders whose state is 0 are skipped and left out of the total.
                    if (stat == 0) {
                        continue;
                    }

                    JSONObject subInfo = new JSONObject();
                    String tag = holder.getTag();
                    subInfo.put("Info", tag);
                    int bytes = holder.getStatus();
                    totalSize += bytes;
                    // Color by size: more than 999999 bytes is red, more than 99999 is blue,
                    // anything else is black.
                    if (bytes > 999999) {
                        subInfo.put("Color", "color:#ff0000");
                    } else if (bytes > 99999) {
                        subInfo.put("Color", "color:#0000ff");
                    } else {
                        subInfo.put("Color", "color:#000000");
                    }
                    jTexts.put(subInfo);
                }

                // No event is sent when every holder was skipped.
                if (jTexts.length() > 0) {
                    request.put("TmId", "所有暂时未用资源");
                    request.put("TextInfoList", jTexts);
                    request.put("TotalSize", totalSize);
                    jInfos.put(request);
                    NativeBridge.PlatformSendRenderEvent(nativeHandle, 3, jInfos.toString());
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Manually removes a resource by ID.
     *
     * @param hID      The holder ID.
     * @param swapCount The current swap count.
     */
    @CalledByNative
    public void RemoveResource(int hID, int swapCount)
    {
        advanceSwap(swapCount);
        removeHolder(hID);
    }

    /**
     * Removes expired resources based on a swap count threshold.
     *
     * @param swapCount The current swap count.
     */
    @CalledByNative
    public void RemoveResourcesBySwapCount(int swapCount)
    {
        advanceSwap(swapCount);
        removeExpiredHolders();
    }

    /**
     * The primary entry point to request a new resource from Native.
     * Creates the appropriate {@link ResourceHolder} subclass and starts decoding.
     *
     * @param holderInfo The holder configuration data (ID, type, etc.).
     * @param urls       The array containing the main URL and cacheKey.
     * @param extra      Additional data (e.g., dimensions, coordinates) depending on type.
     */
    @CalledByNative
    public void RequestResource(int[] holderInfo, String[] urls, int[] extra)
    {
        // The decode pools are created on the first request, using the draw thread priority at
        // that moment. releaseAll does not reset this field.
        if (holderShare == null) {
            int initPriority = canvas.getDrawThreadPriority();
            holderShare = ResourceHolder.createDecodePools(initPriority);
        }

        int swap = holderInfo[4];

        // The swap for a request is taken from holderInfo[4]. createHolder also passes that same
        // value as the holder's priority.
        advanceSwap(swap);
        createHolder(holderInfo, urls, extra);
    }

    /**
     * Sets the water line for the holder cache.
     *
     * @param kb The water line.
     */
    @CalledByNative
    public void SetHolderCacheWaterLine(int kb)
    {
        cacheLimiter.setWaterLine(kb);
    }

    /**
     * Sets the degree of decoding concurrency (simultaneous decode tasks).
     *
     * @param count The number of concurrent decode tasks allowed.
     */
    @CalledByNative
    public void SetSimulDecodeNum(int count)
    {
        decodeTaskManager.setMaxConcurrent(count);
    }

    /**
     * Uploads texture data for an animated picture (APIC).
     *
     * @param holderId Holder ID.
     * @param frame    Unused.
     * @param width    Unused.
     * @return The bitmap for the frame.
     */
    @CalledByNative
    public Bitmap UploadToAPicTexture(int holderId, int frame, int width)
    {
        AnimatedImageHolder apicHolder = (AnimatedImageHolder)holders.get(holderId);
        apicHolder.pause();
        return apicHolder.getCurrentFrame();
    }

    /**
     * Uploads texture data for an ETC compressed texture.
     *
     * @param holderId Holder ID.
     * @return Raw byte buffer for the ETC texture.
     */
    @CalledByNative
    public byte[] UploadToEtcTexture(int holderId)
    {
        ZipEntryResource etcHolder = (ZipEntryResource)holders.get(holderId);
        etcHolder.pause();
        return etcHolder.requestDecoder();
    }

    /**
     * Uploads texture data for a standard image.
     *
     * @param holderId Holder ID.
     * @return The bitmap.
     */
    @CalledByNative
    public Bitmap UploadToTexture(int holderId)
    {
        ImageResource imageHolder = (ImageResource)holders.get(holderId);
        imageHolder.pause();
        return imageHolder.requestDecoder();
    }

    /**
     * Uploads texture data for a large image tile.
     *
     * @param holderId Holder ID.
     * @param xIndex   The index of the tile.
     * @param yIndex   Unused.
     * @return The tile bitmap.
     */
    @CalledByNative
    public Bitmap UploadToTileTexture(int holderId, int xIndex, int yIndex)
    {
        TileResource tileHolder = (TileResource)holders.get(holderId);
        tileHolder.pause();
        return tileHolder.getTile(xIndex);
    }

    /**
     * Removes all resource holders, cancels pending tasks, and clears the map.
     */
    @CalledByNative
    public void clearAllHolder()
    {
        for (ResourceHolder holder : holders.values()) {
            holder.cancel();
        }
        holders.clear();
    }

    /**
     * Gets the application context.
     *
     * @return The context.
     */
    public Context getContext()
    {
        return context;
    }

    /**
     * Gets the current engine swap count.
     *
     * @return The current frame/swap index.
     */
    public int getCurrentSwapCount()
    {
        return swapCounter.getValue();
    }

    /**
     * Gets the task manager responsible for scheduling decode jobs.
     *
     * @return The DecodeTaskManager instance.
     */
    public DecodeTaskManager getDecodeTaskManager()
    {
        return decodeTaskManager;
    }

    /**
     * Gets the shared decode thread pools.
     *
     * @return The DecodeThreadPools object.
     */
    public ResourceHolder.DecodeThreadPools getHolderShare()
    {
        return holderShare;
    }

    /**
     * Gets the relative path configuration from the canvas.
     *
     * @return The relative path string.
     */
    public String getRelativePath()
    {
        return canvas.getRelativePath();
    }

    /**
     * Requests a redraw of the canvas.
     */
    public void requestSwap()
    {
        canvas.requestRedraw();
    }

    /**
     * Factory method to create and instantiate the correct {@link ResourceHolder} subclass.
     *
     * @param holderInfo Holder parameters.
     * @param urls       URLs array.
     * @param extra      Extra parameters.
     */
    private void createHolder(int[] holderInfo, String[] urls, int[] extra)
    {
        int hID = holderInfo[0];
        int type = holderInfo[1];
        int glId = holderInfo[2];

        ResourceHolder holder = null;
        int priority = holderInfo[4];
        // holderInfo[5] == 1 marks a local source. Case 3 reads the same flag as its isAbsolute
        // argument.
        boolean isLocal = holderInfo[5] == 1;
        String taskKey = urls[0];
        String cacheKey = urls[1];

        switch (type) {
            case 0:
            case 2:
            {
                ImageResource imageResource = new ImageResource(this, hID, priority, taskKey, cacheKey, glId, cacheLimiter);
                // A max width is applied only when extra carries exactly two values.
                if (extra.length == 2) {
                    imageResource.setMaxWidth(extra[0], extra[1]);
                }
                imageResource.setObsListener(downloadManager);
                imageResource.setLocal(isLocal);
                holder = imageResource;
            }
            break;

            case 1:
            {
                ZipEntryResource zipResource = new ZipEntryResource(this, hID, priority, taskKey, cacheLimiter);
                zipResource.setObsListener(downloadManager);
                holder = zipResource;
            }
            break;

            case 3:
            {
                boolean isAbsolute = holderInfo[5] == 1;
                AnimatedImageHolder animatedHolder = new AnimatedImageHolder(this, taskKey, hID, isAbsolute, priority, cacheLimiter);
                animatedHolder.setObsListener(downloadManager);
                holder = animatedHolder;
            }
            break;

            case 5:
            {
                StaticImageHolder staticHolder = new StaticImageHolder(this, hID, priority, taskKey, cacheKey, cacheLimiter);
                staticHolder.setObsListener(downloadManager);
                holder = staticHolder;
            }
            break;

            case 6:
            {
                ImageSizeResource sizeResource = new ImageSizeResource(this, hID, priority, taskKey, cacheKey, cacheLimiter);
                sizeResource.setObsListener(downloadManager);
                holder = sizeResource;
            }
            break;

            case 4:
            {
                // A tile holder decodes from an image holder that already exists under the id in
                // extra[0]. If that holder has been removed, no tile is built.
                int imageId = extra[0];
                ImageResource decoder = (ImageResource)holders.get(imageId);
                if (decoder == null) {
                    Log.e(TAG, "FATAL: Decoder Holder Expired");
                    break;
                }

                holder = new TileResource(this, hID, priority, decoder, extra, glId, cacheLimiter);
                break;
            }

            default:
                Log.e(TAG, "type is error, type:" + type);
                break;
        }
        if (holder == null) {
            // Nothing was built: the id reports 4, as a holder that is gone.
            lastHolderId = hID;
            return;
        }
        // Registering a new holder under an id that is already in use replaces the old entry
        // without cancelling it.
        holders.put(hID, holder);
        lastHolderId = hID;
        // The pressure mark is set only while none is pending. highPriorityCount is never reset,
        // so once it passes 10, each later local request re-arms the mark after onSwapChanged
        // clears it.
        if (pressureSwapCount == -1) {
            //After more than 10 local requests, remember the swap count so that
            //unused holders get released a few swaps later.
            if (isLocal) {
                highPriorityCount++;
                if (highPriorityCount > 10) {
                    pressureSwapCount = swapCounter.getValue();
                }
            }
        }

        holder.startDecode();
    }

    /**
     * Updates the internal swap counter and notifies the download manager.
     *
     * @param swapCount The new swap count.
     */
    private void advanceSwap(int swapCount)
    {
        swapCounter.setValue(swapCount);
        // The download manager sees every swap value that reaches the manager, including ones from
        // remove and request calls.
        downloadManager.onSwap(swapCount);
    }

    /**
     * Removes a single holder from the active map and cancels its task.
     *
     * @param hID The holder ID.
     */
    private void removeHolder(int hID)
    {
        if (holders.containsKey(hID)) {
            ResourceHolder holder = holders.get(hID);
            holder.cancel();
            holders.remove(hID);
        }
    }

    /**
     * Triggered when the global swap count changes.
     * Checks if releasing unused holders is needed.
     *
     * @param swap The new swap count.
     */
    private void onSwapChanged(int swap)
    {
        // This runs at most once per distinct swap value, however many holders are queried during
        // that swap.
        if (lastSwapCount == swap) {
            return;
        }

        lastSwapCount = swap;
        boolean releaseDiscardedResources = false;
        // Pressure is released once more than 3 swaps have passed since the mark. For example, a
        // mark at 100 expires at swap 104, because 103 < 104.
        if (pressureSwapCount >= 0) {
            if (isSwapExpired(pressureSwapCount, 3)) {
                releaseDiscardedResources = true;
            }
        }

        releaseDiscardedResources = releaseDiscardedResources || cacheLimiter.isOverWaterLine();

        if (releaseDiscardedResources) {
            // Clear the mark first, so the next release needs either a new mark or the water line
            // to be exceeded.
            pressureSwapCount = -1;
            removeExpiredHolders();
        }
    }

    /**
     * Helper to determine if a count value has fallen out of a time range relative to current swap.
     *
     * @param count     The count to check.
     * @param timeRange The allowed time range.
     * @return true if expired.
     */
    private boolean isSwapExpired(int count, int timeRange)
    {
        int currentSwap = swapCounter.getValue();
        // A count above the current swap is taken to mean the counter wrapped, so 65500 is added
        // to the current value. For example, count 65490 with current 5 gives 65505. With a range
        // of 3, 65493 < 65505, so the count is expired.
        if (count > currentSwap) {
            currentSwap = currentSwap + 65500;
        }
        count += timeRange;
        // Strictly less than: exactly timeRange swaps after count is not yet expired.
        return count < currentSwap;
    }

    /**
     * Removes droppable holders whose priority and counter swap counts have both expired.
     */
    private void removeExpiredHolders()
    {
        // Collect first and remove afterwards, because removing from a HashMap while iterating its
        // values throws ConcurrentModificationException.
        ArrayList<ResourceHolder> toDrop = new ArrayList<>();
        for (ResourceHolder holder: holders.values()) {
            if (holder == null) {
                continue;
            }

            // A holder is dropped only when both its priority swap and its counter swap are more
            // than 5 swaps old, and canDrop agrees.
            boolean priorityExpired = isSwapExpired(holder.getPriority(), 5);
            boolean countExpired = isSwapExpired(holder.getCount(), 5);
            if (priorityExpired && countExpired) {
                toDrop.add(holder);
            }
        }

        for (ResourceHolder holder: toDrop) {
            if (holder.canDrop()) {
                holder.cancel();
                // Removal uses the holder's own token as the map key.
                holders.remove(holder.token);
            }
        }
    }

    /**
     * Wakes the decoders waiting on the shared pools for memory.
     */
    private void releaseHolderShare()
    {
        holderShare.wakeWaiters();
    }

    /**
     * Cancels all holders and clears the map. Also releases shared thread pools.
     */
    private void releaseAll()
    {
        // Cancel every holder before clearing, so no pending decode keeps running for a holder
        // that is gone.
        for (ResourceHolder holder : holders.values()) {
            holder.cancel();
        }
        holders.clear();
        if (holderShare != null) {
            ResourceHolder.releasePools(holderShare);
        }
    }
}
