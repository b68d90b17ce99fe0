/*
 * Holds one sample's path and, after load, its decoded PCM data and format. state is 1 once marked
 * pending and 2 after a successful load, the value AudioPool.play requires.
 */
package app.media;

import android.util.Log;

public class Sample {

    private int channelCount;
    private int frameCount;
    private byte[] data;
    private int encoding;
    private int state;
    private int id;
    private String path;
    private int sampleRate;

    public Sample(int id, String path) {
        this.id = id;
        this.path = path;
    }

    public int load() {
        // A null or empty path fails with -1 before any decode is tried.
        if (path == null || path.isEmpty()) return -1;
        AudioDecoder.DecodedAudio decoded = AudioDecoder.decodeFile(path);
        if (decoded.status != 0){
        	Log.e("Sample", "unable to load sample " + path);
        	return -1;
        }
        channelCount = decoded.channelCount;
        sampleRate = decoded.sampleRate;
        data = decoded.data;
        long duration = decoded.duration;
        encoding = decoded.encoding;
        frameCount = decoded.frameCount;
        state = 2;
        return 0;
    }

    public int getFrameCount() {
    	
        return frameCount;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public byte[] getData() {
    	
        return data;
    }

    public int getEncoding() {
        return encoding;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Needs a successful load first, since data stays null until then.
     */
    public int getDataLength() {
        return data.length;
    }

    public int getState() {
        return state;
    }

    public int getId() {
        return id;
    }

    public void markPending() {
        state = 1;
    }
}
