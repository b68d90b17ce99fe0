/*
 * Plays decoded samples on a fixed set of AudioChannel objects chosen by priority. load registers
 * a Sample under a new id, marks it pending and hands it to AudioDecoder, whose thread later
 * reports through notifyListener; play accepts the sample only once it has reached state 2.
 * Per-voice calls find the channel by its id and forward to it. The samples map is guarded by its
 * own monitor and the free list by lock; the free list starts with every channel and
 * acquireChannel puts a taken channel back in priority order.
 */
package app.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class AudioPool {
	private static final String TAG="AudioPool";
    private int channelCount;
    private AudioChannel[] channels;
    private Map<Integer, Sample> samples = new HashMap<Integer, Sample>();
    private LinkedList<AudioChannel> freeChannels = new LinkedList<AudioChannel>();
    /**
     * One counter supplies both the sample ids from load and the voice ids from play.
     */
    private int voiceCounter = 0;
    private AudioDecoder decoder;
    private Handler handler;
    private HandlerThread thread;
    private Object lock = new Object();
    private PoolListener listener;

    /**
     * Starts the pool's handler thread and, through the AudioDecoder, the decode thread; channels
     * enter the free list in index order.
     */
    public AudioPool(int channels, int streamType, int maxVolume) {
        thread = new HandlerThread("AudioPool");
        thread.start();
        handler = new Handler(thread.getLooper());
        decoder = new AudioDecoder(this);
        this.channelCount = channels;
        this.channels = new AudioChannel[this.channelCount];
        synchronized (lock) {
            for (int i = 0; i < this.channelCount; i++) {
                this.channels[i] = new AudioChannel(this, i);
                freeChannels.add(this.channels[i]);
            }
        }
    }

    /**
     * Returns null when the head channel's priority is above the request. Otherwise the head is
     * taken, given the new priority and put back after each channel whose priority is not above
     * it, keeping ascending order. Example: priorities [0,1,3] and a request of 2 take the 0
     * channel and leave [1,2,3].
     */
    private AudioChannel acquireChannel(int priority) {
        AudioChannel channel = null;
        synchronized (lock) {
            if (!freeChannels.isEmpty() && priority >= freeChannels.getFirst().getPriority()) {
                channel = freeChannels.pollFirst();
            }
            if (channel != null) {
                channel.setPriority(priority);
                int index = 0;
                while (index < freeChannels.size() && priority >= freeChannels.get(index).getPriority()) {
                    index++;
                }
                freeChannels.add(index,channel);
            }
            
        }
        return channel;
    }

    /**
     * Linear scan comparing each channel's getId() with the id; null when none matches.
     */
    private AudioChannel findChannel(int id) {
        for (int i = 0; i < channelCount; i++) {
            if (id == channels[i].getId()) {
                return channels[i];
            }
        }
        return null;
    }

    /**
     * Matches a sample id against each channel's pending id.
     */
    private AudioChannel findChannelBySample(int sampleId) {
        for (int i = 0; i < channelCount; i++) {
            if (sampleId == channels[i].getPendingId()) {
                return channels[i];
            }
        }
        return null;
    }

    Sample getSample(int sampleId) {
        synchronized (samples) {
            return samples.get(sampleId);
        }
    }

    public void pause(int id) {
    	Log.d(TAG, "pause " + id);
        AudioChannel channel = findChannel(id);
        if (channel != null) {
            channel.pause();
        }
    }

    public void resume(int id) {
        Log.d(TAG, "resume " + id);
        AudioChannel channel = findChannel(id);
        if (channel != null) {
            channel.resume();
        }
    }

    public void stop(int id) {
        Log.d(TAG, "stop " + id);
        AudioChannel channel = findChannel(id);
        if (channel != null) {
            channel.stop();
        } else {
           channel = findChannelBySample(id);
            if (channel != null) {
                channel.cancelPending();
            }
        }
    }

    /**
     * Only the map entry is removed; this method does not stop channels already playing the
     * sample.
     */
    public void unload(int id) {
        synchronized (samples) {
            samples.remove(id);
        }
    }

    /**
     * The returned id is usable at once, but play refuses it until the decode thread has loaded
     * the sample.
     */
    public int load(String path, int priority) {
        Sample sample = new Sample(++voiceCounter, path);
        Log.d(TAG, "load " + path + " " + sample.getId());
        synchronized (samples) {
            samples.put(sample.getId(), sample);
        }
        prepareSample(sample);
        return sample.getId();
    }

    public void pauseAll() {
        for (int i = 0; i < channelCount; i++) {
            channels[i].autoPause();
        }
    }

    public void resumeAll() {
        for (int i = 0; i < channelCount; i++) {
            channels[i].autoResume();
        }
    }

    public void setLoops(int channelID, int loops) {
        AudioChannel channel = findChannel(channelID);
        if (channel != null) {
            channel.setLoop(loops);
        }
    }

    public void setPriority(int channelID, int priority) {
        AudioChannel channel = findChannel(channelID);
        if (channel != null) {
            channel.setPriority(priority);
        }
    }

    /**
     * Clears the sample map and free list, stops each channel, then quits the decoder's thread and
     * the pool's thread.
     */
    public void release() {
        synchronized (samples) {
            samples.clear();
        }
        synchronized (lock) {
            freeChannels.clear();
        }
        for (AudioChannel channel : channels) channel.stop();
        channels = null;
        decoder.release();
        thread.quit();
        handler = null;
    }

    /**
     * Moves the channel to the head of the free list, so acquireChannel takes it next whatever its
     * priority.
     */
    private void recycleChannel(AudioChannel channel) {
        synchronized (lock) {
            freeChannels.remove(channel);
            freeChannels.addFirst(channel);
        }
    }

    /**
     * State 1 is set before the decode is queued, so play refuses the sample until load sets state
     * 2.
     */
    private void prepareSample(Sample sample) {
        sample.markPending();
        decoder.decode(sample.getId());
    }

    public void setListener(PoolListener l) {
        listener = l;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Called from the decode thread, so the listener runs there.
     */
    void notifyListener(int sampleId, int status) {
        if (listener != null) listener.onEvent(this, sampleId, status);
    }

    /**
     * Returns 0 when the sample is missing or not loaded or no channel can be taken; otherwise a
     * new voice id that later per-voice calls use.
     */
    public int play(int sampleId, float leftVolume, float rightVolume, int priority, int loops, float rate) {
        Sample sample = getSample(sampleId);
        if (sample == null || sample.getState() != 2) {
            Log.e(TAG, "sample not ready " + sampleId);
            return 0;
        }
        AudioChannel channel = acquireChannel(priority);
        if (channel == null) {
            Log.d(TAG, "no channel allocated");
            return 0;
        }
        int id = ++voiceCounter;
        channel.play(sample, id, leftVolume, rightVolume, priority, loops, rate);
        return id;
    }

    public void setVolume(int id, float volume) {
        AudioChannel channel = findChannel(id);
        if (channel != null) {
            channel.setVolume(volume);
        }
    }

    public void setStereoVolume(int id, float leftVolume, float rightVolume) {
        AudioChannel channel = findChannel(id);
        if (channel != null) {
            channel.setStereoVolume(leftVolume, rightVolume);
        }
    }

    public void setRate(int id, float rate) {
        AudioChannel channel = findChannel(id);
        if (channel != null) {
            channel.setRate(rate);
        }
    }

    /**
     * A channel with a pending sample id starts it on the pool's handler thread instead of going
     * back to the free list.
     */
    void releaseChannel(AudioChannel channel) {
        if (channel.getPendingId() != 0) {
            handler.post(() -> channel.startPending());
        } else {
            recycleChannel(channel);
        }
    }

    public interface PoolListener {
        void onEvent(AudioPool soundPool, int sampleId, int status);
    }
}
