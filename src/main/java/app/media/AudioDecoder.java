/*
 * Decodes the first track of an audio file or content URI into one in-memory PCM byte array, and
 * runs sample loads for an AudioPool on its own background thread. decode posts a message carrying
 * a sample id; the thread's handler asks the pool for that Sample, whose load calls decodeFile,
 * and reports the status back through the pool's listener. decodeFile and decodeUri open a
 * MediaExtractor, release it in finally, and pass it to decodeTrack, which feeds the codec, drains
 * its output and returns a DecodedAudio whose status is 0 only on success.
 */
package app.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

public class AudioDecoder {
    /**
     * Result of one decode: a fresh instance keeps status -1 and null data, which is what each
     * failure path returns, while a successful decodeTrack sets status to 0 and fills every other
     * field.
     */
    public static class DecodedAudio {
        public int sampleRate = 0;
        public int channelCount = 0;
        /**
         * In microseconds, copied from the track format.
         */
        public long duration = 0L;
        public byte[] data = null;
        /**
         * Number of frames, each holding one sample per channel.
         */
        public int frameCount = 0;
        public int encoding = AudioFormat.ENCODING_PCM_16BIT;
        public int status = -1;
    }

    /**
     * Runs on the decode thread's looper, so queued loads run one after another and off the
     * caller's thread.
     */
    private class DecodeHandler extends Handler {
        DecodeHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only MESSAGE_DECODE is handled; arg1 carries the sample id set by decode.
            if (msg.what != 1) Log.d(TAG, "undefined message " + msg.what);
            else loadSample(msg.arg1);
        }
    }

    private static final String TAG = "AudioDecoder";
    private static final int MESSAGE_DECODE = 1;
    private Handler handler;
    private HandlerThread thread;
    private AudioPool pool;

    public AudioDecoder(AudioPool pool) {
        this.pool = pool;
        thread = new HandlerThread("AudioDecode");
        thread.start();
        handler = new DecodeHandler(thread.getLooper());
    }

    /**
     * Bytes in one sample of one channel; an encoding not listed is logged and counted as 16-bit,
     * so frameCount is still computed.
     */
    private static int bytesPerSample(int encoding) {
        switch (encoding) {
        case AudioFormat.ENCODING_PCM_16BIT:
            return 2;
        case AudioFormat.ENCODING_PCM_8BIT:
            return 1;
        case AudioFormat.ENCODING_PCM_FLOAT:
            return 4;
        }
        Log.e(TAG, "undefined encoding " + encoding);
        return 2;
    }

    /**
     * Returns at once; the load result arrives later through the pool listener, on the decode
     * thread.
     */
    public void decode(int id) {
        Message msg = new Message();
        msg.what = MESSAGE_DECODE;
        msg.arg1 = id;
        handler.sendMessage(msg);
    }

    /**
     * Decodes track 0 only; when a format key is absent it uses 44100 Hz, 1 channel, duration 0,
     * an empty mime and 16-bit PCM.
     */
    private static DecodedAudio decodeTrack(MediaExtractor extractor) {
        final MediaFormat format = extractor.getTrackFormat(0);
        int sampleRate = 44100;
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        int channels = 1;
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        long duration = 0L;
        if (format.containsKey(MediaFormat.KEY_DURATION)) duration = format.getLong(MediaFormat.KEY_DURATION);
        String mime = "";
        if (format.containsKey(MediaFormat.KEY_MIME)) mime = format.getString(MediaFormat.KEY_MIME);
        int encoding = AudioFormat.ENCODING_PCM_16BIT;
        if (format.containsKey(MediaFormat.KEY_PCM_ENCODING)) encoding = format.getInteger(MediaFormat.KEY_PCM_ENCODING);
        //ffmpeg-audio音频  mimetype:audio/ffmpeg mime:audio/mpeg
        if(mime.equals("audio/ffmpeg")){
        	// The rewritten mime is used both to pick the decoder and in the format passed to
        	// configure.
        	mime = "audio/mpeg";
        	format.setString(MediaFormat.KEY_MIME, mime);
        }
        
        Log.d(TAG,"歌曲信息"+"Track info: mime:" + mime + " 采样率sampleRate:" + sampleRate + " channels:" + channels + " duration:" + duration + " encoding:" + encoding);
        //判断解码后的文件是否为音频文件
        if (TextUtils.isEmpty(mime) || !mime.startsWith("audio/")) {
            Log.e(TAG, "解码文件不是音频文件mime:"+mime);
            return new DecodedAudio();
        }
        //判断解码后文件的时长
        if(duration<=0){
        	// A missing duration key leaves 0, so such tracks are rejected here too.
        	Log.e(TAG, "音频文件duration为"+duration);
        	return new DecodedAudio();
        }
        // A failed create or configure returns the failure result before start is called.
        MediaCodec codec=null;
        try {
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null,null, 0);
        } catch (Exception e) {
            Log.e(TAG, "解码器configure出错", e);
            return new DecodedAudio();
        }
        codec.start();
        // These arrays are indexed by the indices the dequeue calls return; the output array is
        // read again when the codec reports INFO_OUTPUT_BUFFERS_CHANGED.
        ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
        ByteBuffer[] codecOutputBuffers = codec.getOutputBuffers();
        //track选择
        extractor.selectTrack(0);
        // Each dequeue waits at most 100 microseconds, so the loop alternates between feeding
        // input and draining output instead of blocking on either.
        final long kTimeOutUs = 100;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        // writes decoded data into a byte array
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // keeps the last sample time for the end-of-stream buffer
        long presentationTimeUs = 0L;
        // The loop runs until the codec reports output end of stream, so the output it still
        // holds after input end of stream is drained into the result too.
        while (!sawOutputEOS) {
        	  try {
                // After the end-of-stream input is queued no more input buffers are requested, and
                // the loop only drains output.
                int inputBufIndex = sawInputEOS ? -1 : codec.dequeueInputBuffer(kTimeOutUs);
                if (inputBufIndex >= 0) {
                    ByteBuffer dstBuf = codecInputBuffers[inputBufIndex];
                    int sampleSize = extractor.readSampleData(dstBuf, 0);
                    // A negative size means the extractor has no more samples: an empty buffer is
                    // queued with the end-of-stream flag and the previous sample's time.
                    if (sampleSize < 0) {
                        sawInputEOS = true;
                        sampleSize = 0;
                    }
                    else {
                        presentationTimeUs = extractor.getSampleTime();
                    }
                    codec.queueInputBuffer(inputBufIndex,0,sampleSize,presentationTimeUs,sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    if (!sawInputEOS) extractor.advance();
                }
                int res = codec.dequeueOutputBuffer(info, kTimeOutUs);
                if (res >= 0) {
                    int outputBufIndex = res;
                    ByteBuffer buf = codecOutputBuffers[outputBufIndex];
                    // Exactly info.size bytes are copied out before the buffer goes back to the
                    // codec for reuse.
                    final byte[] chunk = new byte[info.size];
                    buf.get(chunk);
                    buf.clear();
                    codec.releaseOutputBuffer(outputBufIndex, false);
                    // The end-of-stream buffer may still carry data; it is written below before
                    // the loop condition ends the loop.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    	sawOutputEOS = true;
                    }
                    if (chunk.length > 0) {
                        try {
                            outputStream.write(chunk);
                        } catch (Exception e) {
                            Log.e(TAG, "write buffer error", e);
                        }
                    }
                } else if (res == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    codecOutputBuffers = codec.getOutputBuffers();
                    Log.e(TAG, "MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED [AudioDecoder]output buffers have changed.");
                } else if (res == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outFormat = codec.getOutputFormat();
                    Log.e(TAG, "MediaCodec.INFO_OUTPUT_FORMAT_CHANGED [AudioDecoder]output format has changed to " + outFormat);
                    // The decoded data is in the output format, not the track's.
                    if (outFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = outFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    if (outFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) channels = outFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    if (outFormat.containsKey(MediaFormat.KEY_PCM_ENCODING)) encoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING);
                }
            } catch (Exception e) {
                // A codec that fails keeps failing, so the decode ends without a result.
                Log.e(TAG, "getDecodeData异常"+e);
                // On this path the codec is released without stop, and output gathered so far is
                // discarded.
                codec.release();
                return new DecodedAudio();
            } 
        }
        byte[] decodeBuf = outputStream.toByteArray();
        DecodedAudio audio = new DecodedAudio();
        audio.sampleRate = sampleRate;
        audio.channelCount = channels;
        audio.duration = duration;
        audio.data = decodeBuf;
        audio.encoding = encoding;
        // Example: 176400 bytes of stereo 16-bit data gives 176400 / 2 / 2 = 44100 frames;
        // channels and encoding may come from INFO_OUTPUT_FORMAT_CHANGED rather than the track
        // format.
        audio.frameCount = decodeBuf.length / channels / bytesPerSample(encoding);
        audio.status = 0;
        Log.d(TAG, "mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " duration:" + duration + " encoding:" + encoding + " size:" + decodeBuf.length  + " frameCount:" + audio.frameCount);
        try {
            outputStream.close();
        } catch (Exception e) {
            Log.e(TAG, "close byte steam error", e);
        }
        if (codec != null) {
            codec.stop();
            codec.release();
        }
        return audio;
    }

    /**
     * Any exception from setDataSource or decoding yields the failure result; the finally block
     * releases the extractor on every path.
     */
    public static DecodedAudio decodeFile(String path) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            return decodeTrack(extractor);
        } catch (Exception e) {
            Log.e(TAG, "设置解码音频文件路径错误", e);
        } finally {
            extractor.release();
        }
        return new DecodedAudio();
    }

    /**
     * Same as decodeFile, but opens the content Uri through the Context with no request headers.
     */
    public static DecodedAudio decodeUri(Context context, Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            return decodeTrack(extractor);
        } catch (Exception e) {
        	Log.e(TAG, "设置解码音频文件路径错误", e);
            return new DecodedAudio();
        } finally {
            extractor.release();
        }
    }

    /**
     * Runs on the decode thread: an unknown id reports -1, otherwise the Sample's load status, and
     * the listener is told in both cases.
     */
    private void loadSample(int sampleId) {
        Sample sample = pool.getSample(sampleId);
        int status = sample != null ? sample.load() : -1;
        pool.notifyListener(sampleId, status);
    }

    /**
     * Quits the decode looper, so messages still queued are not handled; AudioPool.release calls
     * this.
     */
    void release() {
        thread.quit();
        handler = null;
    }
}
