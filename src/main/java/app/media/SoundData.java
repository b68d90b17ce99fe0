/*
 * An empty marker interface that declares no members.
 */
package app.media;

public interface SoundData {
}
