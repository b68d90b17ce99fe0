package app.media;

public interface ResourceDescriptor {
    String getDescriptor();

    void setDescriptor(String descriptor);
}
