package app.model;

/**
 * Section title of the navigation drawer that can be made clickable
 */
public class PinnableMediaItem extends MediaItem {

    /**
     * Starts not clickable. There is no setter, so the flag stays fixed once the item is built.
     */
    public PinnableMediaItem(int titleRes, int iconRes, int id) {
        this(titleRes, iconRes, id, false);
    }

    public boolean isClickable() {
        return clickable;
    }

    private boolean clickable;

    public PinnableMediaItem(int titleRes, int iconRes, int id, boolean clickable) {
        super(titleRes, iconRes, id);
        this.clickable = clickable;
    }
}
