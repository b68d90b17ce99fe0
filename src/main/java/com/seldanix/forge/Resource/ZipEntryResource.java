/*
 * Loads a zip archive from a file: URL or by download and extracts the bytes of its first file
 * entry, which requestDecoder returns and getStatus counts. isRemote resolves the url and sets the
 * local file, prepareSource downloads it otherwise, and decodeResource reads and unzips it.
 * onDecoded stores the bytes in the ByteArrayState, and applyState publishes them. Every failure
 * yields a 16-byte array with success false.
 */
package com.seldanix.forge.Resource;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipEntryResource extends DecoderHolder {
    private String url;
    private File file = null;
    /**
     * True only for a downloaded file, so a failed read deletes downloads but never a local file:
     * URL.
     */
    private boolean loaded = false;
    /**
     * Bytes published by applyState; null before that.
     */
    private byte[] data = null;

    public ZipEntryResource(AsyncResourceManager manager, int counter, int id, String url,
            AsyncResourceManager.HolderCacheLimiter limiter) {
        super(manager, counter, id, limiter);
        this.url = url;
    }

    @Override
    public int fillStatus(int token, int[] status) {
        return super.fillStatus(token, status);
    }

    @Override
    public int getStatus() {
        // Reports the byte count of the published data, or 0 while none is published.
        if (data != null) {
            return data.length;
        }
        return 0;
    }

    @Override
    protected void resume() {
        super.resume();
    }

    @Override
    protected ResourceHolder.ResourceResult decodeResource() {
        if (file == null) {
            android.util.Log.e("Etc1AsyncHolder", "Error: local file not prepared");
            return new ByteArrayResult(false, new byte[16]);
        }
        return readFile(file, loaded);
    }

    @Override
    protected boolean prepareSource() {
        DownloadResult result = new DownloadResult();
        // No cache key is passed for zip downloads.
        downloadFile(url, null, result);
        if (result.success) {
            file = result.file;
            loaded = true;
            return true;
        }
        return false;
    }

    @Override
    protected boolean isRemote() {
        file = null;
        this.url = resolvePath(url);
        if (url.indexOf("file://") == 0) {
            file = new File(url.substring(7));
        }
        return file == null;
    }

    public byte[] requestDecoder() {
        return data;
    }

    class ByteArrayResult extends ResourceHolder.ResourceResult {
        public byte[] data;

        ByteArrayResult(boolean success, byte[] data) {
            super(success);
            this.data = data;
        }

        @Override
        public void recycle() {}
    }

    class ByteArrayState extends ResourceHolder.DecodeState {
        public byte[] data;
    }

    private ByteArrayState byteArrayState;
    @Override
    protected ResourceHolder.DecodeState createState() {
        byteArrayState = new ByteArrayState();
        return byteArrayState;
    }

    @Override
    protected void onDecoded(ResourceHolder.ResourceResult result) {
        ByteArrayResult finalResult = (ByteArrayResult) result;
        // Stores into the state made by createState, so createState must run before a result is
        // delivered.
        byteArrayState.data = finalResult.data;
    }

    @Override
    protected void applyState(ResourceHolder.DecodeState state) {
        // Takes the array without clearing the state's reference.
        data = ((ByteArrayState) state).data;
    }

    private ByteArrayResult readFile(File file, boolean deleteOnFail) {
        FileInputStream fis  = null;
        byte[] fileData = null;
        try {
            fis = new FileInputStream(file);
            // A null filter extracts the first file entry whatever its name.
            fileData = unzip(fis, null);
        } catch (Exception e) {
            Log.e("AsyncResourceManager", "Error,", e);
            // Only IO errors delete the file; unzip rethrows those and turns other failures into
            // null, which reaches the placeholder without deletion.
            if (deleteOnFail && e instanceof IOException) {
                file.delete();
            }
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    Log.e("AsyncResourceManager", "Error,", ex);
                }
            }
        }
        if (fileData == null) {
            // A failed read yields success false with a 16-byte placeholder, matching
            // decodeResource's missing-file case.
            return new ByteArrayResult(false, new byte[16]);
        } else {
            return new ByteArrayResult(true, fileData);
        }
    }

    /**
     * Returns the bytes of the first non-directory entry whose name fully matches the filter, or
     * null on an empty entry or no match, and throws on a read error; a null filter matches every
     * name.
     */
    private static byte[] unzip(InputStream inputStream, String regExpFilter) throws IOException {
        InputStream input = inputStream;
        byte[] bytes = null;
        // matches() needs the whole name to match, so ".*" accepts any name.
        String regex = regExpFilter == null ? ".*" : regExpFilter;
        Pattern pattern = Pattern.compile(regex);
        long startTime = System.currentTimeMillis();
        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(input);
            ZipEntry entry;
            // Only the first matching file entry is extracted
            while ((entry = zipInputStream.getNextEntry()) != null) {
                String fileName = entry.getName();
                if (!pattern.matcher(fileName).matches()) {
                    continue;
                }
                android.util.Log.i("Etc1AsyncHolder", "unzip file " + entry.getName());
                if (entry.isDirectory()) {
                    continue;
                }
                // getSize is -1 when the archive does not record it, so only an explicit zero
                // aborts; entries of unknown size are read to the end.
                if (entry.getSize() == 0) {
                    android.util.Log.e("Etc1AsyncHolder", "ERROR: file size is zero");
                    return null;
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // A 512 KiB buffer; read returns -1 at the end of the current entry, not of the
                // archive.
                byte[] buffer = new byte[524288];
                int readBytes = 0;
                while (true) {
                    readBytes = zipInputStream.read(buffer);
                    if (readBytes == -1) {
                        break;
                    }
                    output.write(buffer, 0, readBytes);
                }
                bytes = output.toByteArray();
                // Stops at the first extracted entry; if nothing matches, bytes stays null.
                break;
            }
            android.util.Log.v("Etc1AsyncHolder", "ZipUtils.unzip() Done to unzip file " + input);
        } catch (Exception e) {
            android.util.Log.e("Etc1AsyncHolder", "ZipUtils.unzip() Failed to unzip file " + input, e);
            // A corrupt archive goes to readFile, which removes a downloaded one.
            if (e instanceof IOException) throw (IOException) e;
            return null;
        } finally {
            // closing
            if (zipInputStream != null) {
                try {
                    // Close failures are only logged, so extracted bytes are still returned.
                    zipInputStream.close();
                } catch (Exception e) {
                    android.util.Log.e("Etc1AsyncHolder", "ERROR:", e);
                }
            }
        }

        // Timing is logged only when unzip returns normally; the failure paths leave through the
        // catch.
        long timeCost = (System.currentTimeMillis() - startTime);
        android.util.Log.d("Etc1AsyncHolder", "ZipUtils.unzip() costTime=" + timeCost + "ms. Done to unzip file " + input);
        return bytes;
    }
}
