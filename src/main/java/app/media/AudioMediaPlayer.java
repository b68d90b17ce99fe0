package app.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * An audio element's MediaPlayer; a remote source is fetched into the download cache first.
 */
public class AudioMediaPlayer extends OffscreenPlayer {

    public interface EventCallback extends OffscreenPlayer.EventListener {
    }

    private final DownloadManagerProxy downloads;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AudioMediaPlayer(Context context, DownloadManagerProxy downloads, EventCallback callback) {
        super(context, callback);
        this.downloads = downloads;
    }

    /** A source that can't be fetched is streamed instead. */
    @Override
    public void setSrc(String src) {
        // "http" also matches https. The download runs on its own thread and super.setSrc is
        // posted back to the main thread.
        if (!src.startsWith("http")) {
            super.setSrc(src);
            return;
        }
        new Thread(() -> {
            File file = FileDownloader.fetch(downloads, src);
            mainHandler.post(() -> super.setSrc(file != null ? file.getPath() : src));
        }).start();
    }
}
