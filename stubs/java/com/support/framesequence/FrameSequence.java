package com.support.framesequence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Replacement of outside code that no registry serves: the frames of an animated image, with only
 * the members this project calls. A GIF is split into its frames, each decoded by the platform's
 * decoder as a one-frame GIF and composed in turn; any other image is one frame.
 */
public class FrameSequence {
    private final byte[] data;
    private final int width;
    private final int height;
    private final int loopCount;
    private final List<Frame> frames = new ArrayList<>();
    /** The GIF's header, screen descriptor and global colours, which each frame is decoded with. */
    private int headerLength;

    private static class Frame {
        int start;
        int end;
        int x;
        int y;
        int width;
        int height;
        int delayMs = 100;
        int disposal;
    }

    private FrameSequence(byte[] data) {
        this.data = data;
        if (data.length > 13 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F') {
            width = u16(6);
            height = u16(8);
            loopCount = parseGif();
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            width = options.outWidth;
            height = options.outHeight;
            loopCount = 1;
            Frame frame = new Frame();
            frame.width = width;
            frame.height = height;
            frames.add(frame);
        }
    }

    private int u16(int at) {
        return (data[at] & 0xFF) | (data[at + 1] & 0xFF) << 8;
    }

    /** Offset after the data sub-blocks that start at at. */
    private int skipBlocks(int at) {
        while (data[at] != 0) {
            at += (data[at] & 0xFF) + 1;
        }
        return at + 1;
    }

    /** Finds the frames; gives the loop count, 0 for endless. */
    private int parseGif() {
        int packed = data[10] & 0xFF;
        int at = 13 + ((packed & 0x80) != 0 ? 3 << ((packed & 7) + 1) : 0);
        headerLength = at;
        int loops = 1;
        Frame frame = new Frame();
        frame.start = -1;
        while (at < data.length && data[at] != 0x3B) {
            if (data[at] == 0x21 && (data[at + 1] & 0xFF) == 0xF9) {
                frame.start = at;
                frame.disposal = (data[at + 3] >> 2) & 7;
                frame.delayMs = Math.max(u16(at + 4) * 10, 20);
                at = skipBlocks(at + 2);
            } else if (data[at] == 0x21) {
                if ((data[at + 1] & 0xFF) == 0xFF && new String(data, at + 3, 8).equals("NETSCAPE")) {
                    loops = u16(at + 16);
                }
                at = skipBlocks(at + 2);
            } else if (data[at] == 0x2C) {
                frame.start = frame.start < 0 ? at : frame.start;
                frame.x = u16(at + 1);
                frame.y = u16(at + 3);
                frame.width = u16(at + 5);
                frame.height = u16(at + 7);
                int local = data[at + 9] & 0xFF;
                at += 10 + ((local & 0x80) != 0 ? 3 << ((local & 7) + 1) : 0);
                frame.end = at = skipBlocks(at + 1);
                frames.add(frame);
                frame = new Frame();
                frame.start = -1;
            } else {
                break;
            }
        }
        return loops;
    }

    public static FrameSequence decodeStream(InputStream stream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        FrameSequence sequence = new FrameSequence(bytes.toByteArray());
        if (sequence.width <= 0 || sequence.frames.isEmpty()) {
            throw new IOException("Not an image");
        }
        return sequence;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public int getDefaultLoopCount() {
        return loopCount;
    }

    public State createState() {
        return new State();
    }

    /** The frame decoded alone, as big as the image. */
    private Bitmap decode(Frame frame) {
        if (headerLength == 0) {
            return BitmapFactory.decodeByteArray(data, 0, data.length);
        }
        byte[] single = new byte[headerLength + frame.end - frame.start + 1];
        System.arraycopy(data, 0, single, 0, headerLength);
        System.arraycopy(data, frame.start, single, headerLength, frame.end - frame.start);
        single[single.length - 1] = 0x3B;
        return BitmapFactory.decodeByteArray(single, 0, single.length);
    }

    /** Decoding state: it composes frames in order into the bitmap it is given. */
    public class State {
        private final Paint clear = new Paint();

        State() {
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        /**
         * Draws frame into out, which holds previous (or anything, when previous is not an
         * earlier frame); gives how long the frame shows, in ms.
         */
        public long getFrame(int frame, Bitmap out, int previous) {
            Canvas canvas = new Canvas(out);
            int from = previous + 1;
            if (previous < 0 || previous >= frame) {
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                from = 0;
            }
            for (int i = from; i <= frame; i++) {
                if (i > 0 && frames.get(i - 1).disposal == 2) {
                    Frame gone = frames.get(i - 1);
                    canvas.drawRect(gone.x, gone.y, gone.x + gone.width, gone.y + gone.height, clear);
                }
                Bitmap decoded = decode(frames.get(i));
                if (decoded != null) {
                    canvas.drawBitmap(decoded, 0, 0, null);
                    decoded.recycle();
                }
            }
            return frames.get(frame).delayMs;
        }

        /** Ends the state. */
        public void destroy() {
        }

        /** Frames are composed from the one given to getFrame, so seeking keeps nothing. */
        public void seekTo(int frame) {
        }
    }
}
