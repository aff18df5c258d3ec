package soltalio.organizer.fragment.banner;

import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import soltalio.organizer.R;
import app.util2.LocaleUtils;
import app.base.BaseFragment;
import app.settings.SettingsManager;
import app.log.ErrorLogger;
import theme.Colors;
import app.util2.ViewUtils;
import billing.BillingManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BannerFragment extends BaseFragment {

    public interface BannerClickListener {
        void onBannerClicked();
    }

    /**
     * Ten days is 864,000,000 ms. A banner is offered again only once strictly more than this has
     * passed since getLastUpdated().
     */
    static final long bannerIntervalMillis = TimeUnit.DAYS.toMillis(10);

    /*
     * Picks the index of the banner to show, or -1 if no banner should be shown.
     */
    public static int getBannerType(SettingsManager settings, BillingManager billingManager) {

        // Only English, Russian and Ukrainian locales supported.
        String currentLanguage = LocaleUtils.currentLanguage();
        // A null language fails all three equals checks, so it also returns -1.
        if (!"en".equals(currentLanguage) && !"ru".equals(currentLanguage) && !"uk".equals(currentLanguage)) {
            return -1;
        }

        // Banner is not shown to paid users.
        if (billingManager.hasAnyLicense()) {
            return -1;
        }

        // Banner is shown every 10 days (bannerIntervalMillis).
        Date today = new Date();
        Date lastBannerShown = settings.getLastUpdated();
        // A null date counts as never shown. Because the check is <=, a time exactly ten days
        // later is still suppressed.
        if (lastBannerShown != null && today.getTime() <= lastBannerShown.getTime() + bannerIntervalMillis) {
            return -1;
        }

        // Create a list of all banners applicable to current app state and pick a random one.
        ArrayList<Integer> indices = new ArrayList<>(14);

        // Logic for feature banners.
        int numberOfEnabledFlags = settings.getActiveFeatureCount();
        // With no active flags, only banner 0 joins the list here, plus 1 and 13 below. Banners 2
        // to 12 are offered only when at least one flag is active.
        if (numberOfEnabledFlags == 0) {
            indices.add(0);
        } else {
            if (!settings.isLoggingEnabled()) indices.add(2);

            // Each disabled setting adds its banners. Sound and alerts add two entries each, so
            // they get two chances in the draw.
            if (!settings.isSoundOn()) {
                indices.add(3);
                indices.add(4);
            }

            if (!settings.isProgressEnabled()) indices.add(5);

            if (!settings.isAlertsOn()) {
                indices.add(6);
                indices.add(7);
            }

            if (!settings.isDarkMode()) indices.add(8);

            if (!settings.isWifiOnly()) indices.add(9);

            if (!settings.isNotificationsEnabled()) indices.add(10);

            if (!settings.isPrefetchEnabled()) indices.add(11);

            if (!settings.isAwardsEnabled()) indices.add(12);
        }

        // Logic for themes banner.
        if (settings.getPageSize() == -1) indices.add(1);

        // Logic for number of tasks banner.
        if (settings.getActiveFeatureCount() < 12) indices.add(13);

        // If only one index is in the list return it.
        if (indices.size() == 1) {
            // A single candidate is returned as is, even if it equals getVersion(). The exclusion
            // below applies only with two or more.
            return indices.get(0);
        }

        // If no indices are in the list return nothing
        if (indices.size() < 2) {
            // After the check above, this only happens when the list is empty.
            return -1;
        }

        // Exclude this index from the list and choose one of the rest randomly.
        indices.remove(new Integer(settings.getVersion()));
        // The Integer passed to remove drops that value, not the element at that position, and
        // leaves the list unchanged if the value is absent. From two or more entries at most one
        // is removed, so the list is never empty here. The rounded result stays within 0..size-1:
        // with 3 entries, 0 to 2.
        int random = (int) Math.round(Math.random() * (indices.size() - 1));
        return indices.get(random);
    }

    /**
     * Indexes the 14-entry arrays in updateViews, so it must stay within 0 to 13 once the views
     * exist.
     */
    int position = 0;

    ImageView imageView;
    TextView titleView;
    TextView infoView;
    LinearLayout rootLayout;

    BannerClickListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root is not attached here. The fragment's container does that with the returned
        // view.
        View rootView = inflater.inflate(R.layout.fragment_banner, container, false);

        // Set root element.
        rootLayout = (LinearLayout) rootView;
        rootLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBannerClick();
            }
        });

        // Root background. Normal and pressed states.
        StateListDrawable background = new StateListDrawable();
        // The pressed state must come before the empty state set, because the empty set matches
        // every state and the first match wins. The text ColorStateList below follows the same
        // order.
        background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Colors.getPressedBackgroundColor(getContext())));
        background.addState(new int[]{}, new ColorDrawable(Colors.getBackgroundColor(getContext())));
        ViewUtils.applyBackground(rootLayout, background);

        // Image view setup.
        imageView = (ImageView) rootLayout.findViewById(R.id.fb_image_view);

        // Set-up text colors. Normal and pressed states.
        ColorStateList textColors = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { },
                },
                new int[] {
                        Colors.getPressedTextColor(getContext()),
                        Colors.getTextColor(getContext()),
                }
        );

        // Title view setup.
        titleView = (TextView) rootLayout.findViewById(R.id.fb_title_text_view);
        titleView.setTextColor(textColors);

        // Info view setup.
        infoView = (TextView) rootLayout.findViewById(R.id.fb_info_text_view);
        infoView.setTextColor(textColors);

        // Update views to reflect default state.
        updateViews();

        // Return the root view.
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    public int getType() {
        return position;
    }

    void onBannerClick() {
        // Logged before notifying, so the click is recorded even when no listener is set.
        ErrorLogger.logEvent(139, position);

        if (listener != null) listener.onBannerClicked();
    }

    /*
     * Sets the click listener for this Fragment.
     */
    public void setListener(BannerClickListener listener) {
        // May be null. Clicks are then only logged.
        this.listener = listener;
    }

    /*
     * Sets the position of this Fragment.
     */
    public void setType(int position) {
        this.position = position;
        // Does nothing before C1 has run. C1 calls updateViews itself, so the last position set
        // still shows.
        updateViews();
    }

    /*
     * Updates the views inside this Fragment. This method may be called before rootLayout is initialized, in which case update does not happen.
     */
    void updateViews() {
        // The three arrays must keep the same order and length as the indices chosen in
        // getBannerType. An index outside 0 to 13 throws here.
        if (rootLayout != null) {
            imageView.setImageResource(new int[] { // Image
                    R.drawable.ic_banner_features_white, // 0
                    R.drawable.ic_banner_color_themes_white, // 1
                    R.drawable.ic_banner_priorities_white, // 2
                    R.drawable.ic_banner_filter_white, // 3
                    R.drawable.ic_banner_sort_white, // 4
                    R.drawable.ic_banner_progress_white, // 5
                    R.drawable.ic_banner_efforts_white, // 6
                    R.drawable.ic_banner_nonstop_white, // 7
                    R.drawable.ic_banner_categories_white, // 8
                    R.drawable.ic_banner_iterations_white, // 9
                    R.drawable.ic_banner_notifications_white, // 10
                    R.drawable.ic_banner_achievements_white, // 11
                    R.drawable.ic_banner_awards_white, // 12
                    R.drawable.ic_banner_task_count_white, // 13
            }[position]);

            titleView.setText(new int[] { // Title
                    R.string.text_banner_title_features, // 0
                    R.string.text_banner_title_themes, // 1
                    R.string.text_banner_title_priorities, // 2
                    R.string.text_banner_title_filter, // 3
                    R.string.text_banner_title_sort, // 4
                    R.string.text_banner_title_progress, // 5
                    R.string.text_banner_title_efforts, // 6
                    R.string.text_banner_title_nonstop, // 7
                    R.string.text_banner_title_categories, // 8
                    R.string.text_banner_title_iterations, // 9
                    R.string.text_banner_title_notifications, // 10
                    R.string.text_banner_title_achievements, // 11
                    R.string.text_banner_title_awards, // 12
                    R.string.text_banner_title_number_of_tasks, // 13
            }[position]);

            infoView.setText(new int[] { // Info
                    R.string.text_banner_info_features, // 0
                    R.string.text_banner_info_themes, // 1
                    R.string.text_banner_info_priorities, // 2
                    R.string.text_banner_info_filter, // 3
                    R.string.text_banner_info_sort, // 4
                    R.string.text_banner_info_progress, // 5
                    R.string.text_banner_info_efforts, // 6
                    R.string.text_banner_info_nonstop, // 7
                    R.string.text_banner_info_categories, // 8
                    R.string.text_banner_info_iterations, // 9
                    R.string.text_banner_info_notifications, // 10
                    R.string.text_banner_info_achievements, // 11
                    R.string.text_banner_info_awards, // 12
                    R.string.text_banner_info_number_of_tasks, // 13
            }[position]);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
