package app.model;

/**
 * Media item that can be pinned
 */
public class PinnableMediaItem extends MediaItem {

    /**
     * Starts unpinned. There is no setter, so the flag stays fixed once the item is built.
     */
    public PinnableMediaItem(int width, int height, int position) {
        this(width, height, position, false);
    }

    public boolean isPinned() {
        return pinned;
    }

    private boolean pinned;

    public PinnableMediaItem(int width, int height, int position, boolean pinned) {
        super(width, height, position);
        this.pinned = pinned;
    }
}
