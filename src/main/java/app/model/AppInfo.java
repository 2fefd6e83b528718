package app.model;

import net.braritor.statusgrabber.utils.StatusUtils;

import org.json.JSONObject;

/**
 * Model of an app
 */
public class AppInfo extends MediaItem {

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppSlug(String appSlug) {
        this.appSlug = appSlug;
    }

    public void setAppFolder(String appFolder) {
        this.appFolder = appFolder;
    }

    /**
     * Name, slug, folder and destination folder of this app
     */
    private String appName, appSlug, appFolder, destFolder;

    /**
     * Whether or not this app is paid
     */
    private boolean paid;

    /**
     * Url of the icon of this app
     */
    private String iconUrl;

    public String getAppName() {
        return appName;
    }

    public String getAppSlug() {
        return appSlug;
    }

    public String getAppFolder() {
        return appFolder;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getDestFolder() {
        return destFolder;
    }

    public boolean isPaid() {
        return paid;
    }

    /**
     * A null object leaves every field at its Java default: null strings and paid false. Title,
     * icon and id are always 0, because the implicit super() call uses the no-arg
     * MediaItem constructor.
     */
    public AppInfo(JSONObject jsonObject) {
        if (jsonObject != null) {
            setAppName(StatusUtils.getJsonString(jsonObject, "app_name"));
            setAppSlug(StatusUtils.getJsonString(jsonObject, "app_slug"));
            setAppFolder(StatusUtils.getJsonString(jsonObject, "app_folder"));
            setDestFolder(StatusUtils.getJsonString(jsonObject, "dest_folder"));
            // Only the exact string "1" marks the app as paid. Any other value, including "true"
            // or null, gives false.
            setPaid("1".equals(StatusUtils.getJsonString(jsonObject, "paid")));
            setIconUrl(StatusUtils.getJsonString(jsonObject, "icon_url"));
            setTimestamp(-1);
        }
    }

    /**
     * Same as passing null: every field keeps its default.
     */
    public AppInfo() {
        this(null);
    }

    public void setTimestamp(long timeStamp) {

    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setDestFolder(String destFolder) {
        this.destFolder = destFolder;
    }
}
