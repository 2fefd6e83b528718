package app.model;

/**
 * Model class for media items
 */
public class MediaItem {

    /**
     * Check whether or not this object is a video
     *
     * @return always false for this class
     */
    public boolean isVideo() {
        // Plain media items always report false; nothing in this class changes that.
        return false;
    }

    private final int width;

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    private final int height;
    public final int position;

    /**
     * A zero-sized item at position 0. All three fields are final, so these values never change.
     */
    public MediaItem() {
        this(0, 0, 0);
    }

    public MediaItem(int width, int height, int position) {
        this.width = width;
        this.height = height;
        this.position = position;
    }
}
