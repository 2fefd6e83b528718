package app.model;

/**
 * Entry of the navigation drawer: a title string, an icon drawable and an id
 */
public class MediaItem {

    /**
     * Check whether or not this entry shows its badge
     *
     * @return always false for this class
     */
    public boolean hasBadge() {
        // Plain entries always report false; nothing in this class changes that.
        return false;
    }

    private final int titleRes;

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    private final int iconRes;
    public final int id;

    /**
     * An entry with no title, no icon and id 0. All three fields are final, so these values never change.
     */
    public MediaItem() {
        this(0, 0, 0);
    }

    public MediaItem(int titleRes, int iconRes, int id) {
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.id = id;
    }
}
