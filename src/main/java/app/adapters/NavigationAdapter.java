/*
 * Builds the navigation drawer's list from preferences and shows it in a ListView with two row
 * kinds. Headers are PinnableMediaItem and show only a title. Entries are MediaItem, or AppInfo
 * parsed from a JSON array of supported apps. loadNavItems rebuilds the whole list in display
 * order; it runs in the constructor and again from setAdsRemoved, which then calls
 * notifyDataSetChanged. getView picks a layout by row kind and reuses tagged holders. App rows
 * load an icon from a URL, turn the title red when paid, and get a check mark when their slug
 * matches StatusUtils.selectedApp.
 */
package app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.AppInfo;
import app.model.MediaItem;
import app.model.PinnableMediaItem;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import net.braritor.statusgrabber.R;
import net.braritor.statusgrabber.utils.StatusUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationAdapter extends BaseAdapter {
	private final Context context;


	/**
	 * Replaced by every loadNavItems call. The order in which entries are added is the order
	 * shown.
	 */
	private ArrayList<MediaItem> navItems;
	/**
	 * Read once from StatusUtils when the adapter is created. Later changes arrive only through
	 * setAdsRemoved.
	 */
	private boolean adsRemoved = StatusUtils.hasRemovedAds();

	public NavigationAdapter(Context context) {
		this.context = context;
		loadNavItems();
	}

	private void loadNavItems() {
		// A new list is built rather than appended to, so reloading never duplicates entries.
		navItems = new ArrayList<>();

		final SharedPreferences prefs = StatusUtils.getPrefs(context);

		// The "supported" preference holds a JSON array of app descriptors. When it is absent, the
		// built-in array literal is used, and each object in it is turned into an AppInfo below.
		String supportedJson = prefs.getString("supported", "[{\"id\":\"1\",\"app_slug\":\"whatsapp_business\",\"app_name\":\"WhatsApp\nBusiness\",\"app_folder\":\"WhatsApp Business\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:54:07\",\"updated_at\":\"2019-09-18 15:54:07\"},{\"id\":\"2\",\"app_slug\":\"gb_whatsapp\",\"app_name\":\"GB\nWhatsApp\",\"app_folder\":\"GBWhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:54:07\",\"updated_at\":\"2019-09-18 15:54:07\"},{\"id\":\"3\",\"app_slug\":\"parallel_whatsapp\",\"app_name\":\"WhatsApp (Parallel\nSpace)\",\"app_folder\":\"parallel_intl\\/0\\/WhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:55:58\",\"updated_at\":\"2019-09-18 15:55:58\"},{\"id\":\"4\",\"app_slug\":\"parallel_whatsapp_business\",\"app_name\":\"WhatsApp\nBusiness (Parallel Space)\",\"app_folder\":\"parallel_intl\\/0\\/WhatsApp\nBusiness\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18 15:55:58\",\"updated_at\":\"2019-09-18\n15:55:58\"},{\"id\":\"5\",\"app_slug\":\"dual_messenger_whatsapp\",\"app_name\":\"WhatsApp (Dual\nMessenger)\",\"app_folder\":\"DualApp\\/WhatsApp\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:59:30\",\"updated_at\":\"2019-09-18\n15:59:30\"},{\"id\":\"6\",\"app_slug\":\"dual_messenger_whatsapp_Business\",\"app_name\":\"WhatsApp Business (Dual\nMessenger)\",\"app_folder\":\"DualApp\\/WhatsApp Business\\/Media\\/.Statuses\",\"paid\":\"0\",\"created_at\":\"2019-09-18\n15:59:30\",\"updated_at\":\"2019-09-18 15:59:30\"}]");

		// Status apps have to be activated
		// Whatsapp doesn't have to be activated
		navItems.add(new PinnableMediaItem(R.string.status_apps, 0, R.id.status_apps, true));

		navItems.add(new MediaItem(R.string.whatsapp, R.drawable.whatsapp, R.id.whatsapp));

		// Only apps whose slug appears in the activatedApps string set are shown, in the order
		// they appear in the supported array. An empty set adds no app rows.
		final Set<String> activatedApps = PreferenceManager.getDefaultSharedPreferences(context).getStringSet("activatedApps", new HashSet<String>());
		if (activatedApps != null) {
			try {
				// Any JSONException stops the loop. Apps already added stay, later ones are
				// dropped, and the fixed entries after this block are still added.
				JSONArray jsonApps = new JSONArray(supportedJson);

				for (int i = 0; i < jsonApps.length(); i++) {
					JSONObject jsonObject = jsonApps.getJSONObject(i);

					AppInfo app = new AppInfo(jsonObject);
					if (activatedApps.contains(app.getAppSlug())) navItems.add(app);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

			// This header and the more_apps header are built with id 0, so getItemId returns 0 for
			// both.
			navItems.add(new PinnableMediaItem(R.string.actions, 0, 0));
			// The video-cut entry is added only on API 18 (JELLY_BEAN_MR2) or later, so on older
			// devices every later row shifts up by one position.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				navItems.add(new MediaItem(R.string.vid_to_status, R.drawable.ic_content_cut_black_24dp,
						R.id.vid_to_status));
			}
			navItems.add(new MediaItem(R.string.action_settings, R.drawable.ic_settings_black_24dp,
					R.id.action_settings));
		navItems.add(new MediaItem(R.string.share, R.drawable.ic_share_black_24dp, R.id.share));

		// The go_pro entry is present only while ads are not removed. setAdsRemoved rebuilds the
		// list to add or drop it.
		if (!isAdsRemoved()) {
			navItems.add(new MediaItem(R.string.go_pro, R.drawable.ic_pro, R.id.gopro));
		}

			// Add more apps
			navItems.add(new PinnableMediaItem(R.string.more_apps, 0, 0));

			navItems.add(new MediaItem(R.string.safs, R.drawable.safs, R.id.safs));

		navItems.add(new MediaItem(R.string.dzifomor, R.drawable.dzifomor, R.id.dzifomor));

		navItems.add(new MediaItem(R.string.find_words, R.drawable.ic_android_black_24dp, R.id.findWords));
		navItems.add(new MediaItem(R.string.dylog, R.drawable.ic_android_black_24dp, R.id.dylog));
	}


	private boolean isAdsRemoved() {
		return adsRemoved;
	}

	@Override
	public int getCount() {
		return navItems.size();
	}

	@Override
	public MediaItem getItem(int i) {
		return navItems.get(i);
	}

	@Override
	public long getItemId(int i) {
		// Returns the item's id field, not its position, so several rows can share an id. The two
		// headers built with id 0 are one example.
		return getItem(i).id;
	}

	@Override
	public int getItemViewType(int i) {
		// Returns 1 for headers and 0 otherwise. The values must stay below getViewTypeCount.
		return getItem(i) instanceof PinnableMediaItem ? 1 : 0;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two values from getItemViewType. ListView then hands getView a convertView
		// only from a row of the same kind, which the holder reuse below depends on.
		return 2;
	}


	@Override
	public boolean isEnabled(int i) {
		MediaItem item = getItem(i);
		// Headers are enabled only when they report themselves clickable. Every other row is
		// always enabled.
		return item instanceof PinnableMediaItem ? ((PinnableMediaItem)item).isClickable() : true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;

		final NavViewHolder holder;

		MediaItem item = getItem(position);

		if (convertView == null) {
			holder = new NavViewHolder();

			// Header views only set titleView, so the holder's iconView, activeStatusView and
			// badgeView stay null. The header branch below touches only titleView.
			if (item instanceof PinnableMediaItem)
			v = LayoutInflater.from(context).inflate(R.layout.nav_title_item, parent, false);
			else {
				v = LayoutInflater.from(context).inflate(R.layout.nav_list_item, parent, false);
				holder.iconView = v.findViewById(R.id.iconView);
				holder.activeStatusView = v.findViewById(R.id.activeStatus);
				holder.badgeView = v.findViewById(R.id.badge);
			}

			holder.titleView = v.findViewById(R.id.titleView);

			v.setTag(holder);
		} else {
			v = convertView;
			// Reusing the tag relies on convertView having the same view type as this row.
			holder = (NavViewHolder) v.getTag();
		}

		// The colour is reset to black on every bind because paid app rows turn it red, and a
		// recycled view would keep that colour.
		holder.titleView.setTextColor(0xFF000000);

		if (item instanceof PinnableMediaItem) {
			holder.titleView.setText(item.getTitleRes());
		} else if (item instanceof AppInfo) {
			AppInfo app = (AppInfo) item;

			holder.titleView.setText(app.getAppName());

			if (app.isPaid()) holder.titleView.setTextColor(0xFFff0000);

			// Resource 0 clears the image, so a recycled row does not keep a stale check mark.
			holder.activeStatusView.setImageResource(StatusUtils.selectedApp.equalsIgnoreCase(app.getAppSlug()) ? R.drawable.ic_check_green_24dp : 0);

			// The icon comes from a URL and is circle-cropped. The bundled drawable shows while
			// loading and stays if the load fails.
			Glide
					.with(this.context)
					.load(app.getIconUrl())
					.circleCrop()
					.placeholder(R.drawable.status_grabber2)
					.error(R.drawable.status_grabber2)
					.into(holder.iconView);
		} else {
			holder.titleView.setText(item.getTitleRes());
			holder.iconView.setImageResource(item.getIconRes());

			// badgeView is checked for null before use, and the badge is shown only when the item
			// reports one.
			if (holder.badgeView != null) {
				holder.badgeView.setVisibility(item.hasBadge() ? View.VISIBLE : View.GONE);
			}

			// Among plain entries, only the row with id R.id.whatsapp gets the check mark, and
			// only when selectedApp matches that slug ignoring case. Every other row is cleared
			// for recycling.
			if (item.id == R.id.whatsapp && StatusUtils.selectedApp.equalsIgnoreCase("whatsapp")) {
				holder.activeStatusView.setImageResource(R.drawable.ic_check_green_24dp);
			} else holder.activeStatusView.setImageResource(0);
		}


		return v;
	}

	/**
	 * Stores the flag and rebuilds the list so the go_pro entry appears or disappears.
	 * notifyDataSetChanged then redraws the ListView.
	 */
	public void setAdsRemoved(boolean removedStatus) {
		this.adsRemoved = removedStatus;
		StatusUtils.logDebug("Ads have been removed: " + removedStatus);
		loadNavItems();
		notifyDataSetChanged();
	}

	/**
	 * Kept as the row view's tag. For header rows only titleView is filled in.
	 */
	private class NavViewHolder {
		ImageView iconView;
		ImageView activeStatusView;
		TextView titleView;
		TextView badgeView;
	}
}
