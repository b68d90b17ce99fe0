package app.media;

public interface Widget {
}
