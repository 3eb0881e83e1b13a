/*
 * Maps a string key to an Image.
 */
package imageloading;

public interface ImageLoader {
    Image getImage(String key);
}
