/*
 * Shows full-screen images one page each in a ViewPager2 and reports which page was last shown.
 * onCreate loads the images for the given ids, postpones the enter transition and sets the start
 * page; position then follows page changes and is saved across recreation. PageAdapter fetches
 * each page's bitmap at screen size from the shared thumbnail cache and starts the postponed
 * transition once the bitmap for the current page arrives. Every way out goes through
 * supportFinishAfterTransition, which sets the result.
 */
package soltalio.organizer.activity.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.data.model.Tag;
import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.thumbnail.ThumbnailCache;
import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

/**
 * Pages through stored images, starting at the given position. Each page's image carries
 * getTransitionName(position), the name the opening grid gives its thumbnail, so the shared
 * element transition joins them. On leaving, result 100 with the shown position in "a" lets the
 * grid move its exit transition to that thumbnail.
 */
public class ViewerActivity extends BaseActivity {

    long[] ids;
    /**
     * The page shown, read from saved state first and then from "b", clamped in onCreate and
     * updated on every page change.
     */
    int position;
    ViewPager2 pager;
    final ArrayList<Tag> images = new ArrayList<>();

    /**
     * @param ids      the image ids, in page order
     * @param position the page shown first
     * @param taskId   the task the images belong to, 0 for none
     * @param flags    kept with the intent for the caller, 0 for none
     * @param title    the action bar title, or null
     * @param subtitle the action bar subtitle, or null
     */
    public static Intent createIntent(Context context, long[] ids, int position, long taskId, int flags, String title,
            String subtitle) {
        Intent intent = new Intent(context, ViewerActivity.class);
        intent.putExtra("a", ids);
        intent.putExtra("b", position);
        intent.putExtra("c", taskId);
        intent.putExtra("d", flags);
        intent.putExtra("e", title);
        intent.putExtra("f", subtitle);
        return intent;
    }

    public static String getTransitionName(int position) {
        return "image_" + position;
    }

    @Override
    protected int getScreenName() {
        return 28;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_viewer);
        Intent intent = getIntent();
        ids = intent.getLongArrayExtra("a");
        position = savedInstanceState != null ? savedInstanceState.getInt("b") : intent.getIntExtra("b", 0);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(intent.getStringExtra("e"));
            actionBar.setSubtitle(intent.getStringExtra("f"));
        }
        if (ids != null) {
            try {
                // A load error is only logged and leaves the pager with no pages.
                images.addAll(database.loadImages(ids));
            } catch (DatabaseException e) {
                ErrorLogger.logError(e, 901);
            }
        }
        // The enter transition waits until the first page has its image view.
        supportPostponeEnterTransition();
        pager = (ViewPager2) findViewById(R.id.avw_view_pager);
        pager.setAdapter(new PageAdapter());
        // Clamps the start page to the loaded images: 5 with three images gives 2, and with no
        // images max(0, -1) gives 0.
        position = Math.max(0, Math.min(position, images.size() - 1));
        pager.setCurrentItem(position, false);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int page) {
                // Keeping position current lets the result and saved state name the page actually
                // shown.
                position = page;
            }
        });
        // With no images no page binds and no bitmap arrives, so nothing else would start the
        // postponed transition.
        if (images.isEmpty()) {
            supportStartPostponedEnterTransition();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("b", position);
    }

    @Override
    public void supportFinishAfterTransition() {
        Intent result = new Intent();
        result.putExtra("a", position);
        // Set before finishing so the caller receives the shown page with the 100 result code.
        setResult(100, result);
        super.supportFinishAfterTransition();
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same path so it also reports the position.
        supportFinishAfterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            supportFinishAfterTransition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    static class PageHolder extends RecyclerView.ViewHolder {

        final ImageView image;
        Tag tag;

        PageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.ivw_image_view);
        }
    }

    class PageAdapter extends RecyclerView.Adapter<PageHolder> implements ThumbnailCache.ThumbnailCallback {

        final ArrayList<PageHolder> bound = new ArrayList<>();

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new PageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_viewer_image, parent, false));
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int page) {
            holder.tag = images.get(page);
            // Clears the previous page's bitmap until the new one arrives.
            holder.image.setImageDrawable(null);
            // Set on every bind because a recycled holder may still carry another page's name.
            ViewCompat.setTransitionName(holder.image, getTransitionName(page));
            bound.add(holder);
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            // Requests the bitmap at the screen's pixel size, with the page as request id so
            // onBitmap can tell when the current page is ready.
            Organizer.getThumbnailCache(ViewerActivity.this).fetchThumbnail(page, holder.tag, metrics.widthPixels,
                    metrics.heightPixels, false, this);
        }

        @Override
        public void onViewRecycled(PageHolder holder) {
            super.onViewRecycled(holder);
            bound.remove(holder);
            holder.tag = null;
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public void onBitmap(int requestId, boolean success, Tag tag, Bitmap bitmap, int width, int height, boolean fixedSize,
                boolean newBitmap) {
            for (PageHolder holder : bound) {
                if (holder.tag == tag) {
                    // Holders are matched by their Tag, so a bitmap for a page that was recycled
                    // meanwhile reaches no view.
                    holder.image.setImageBitmap(success ? bitmap : null);
                }
            }
            // The transition starts when the current page's request completes, whether or not it
            // succeeded, so a failed load still lets the screen enter.
            if (requestId == position) {
                supportStartPostponedEnterTransition();
            }
        }
    }
}
