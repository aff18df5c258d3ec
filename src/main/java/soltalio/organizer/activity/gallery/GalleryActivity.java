/*
 * Shows every stored image as thumbnails in a three-column grid and either opens the viewer or
 * builds a selection. onStart reloads the images and drops selected ids whose image is gone;
 * selectedIds is the shared state that taps toggle, the adapter dims, the select button is enabled
 * by and the result returns, and it survives recreation under "b". GridAdapter fetches each
 * thumbnail from the shared cache and routes the asynchronous bitmaps to holders by the image they
 * are bound to.
 */
package soltalio.organizer.activity.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.base.BaseActivity;
import app.data.model.Tag;
import app.log.ErrorLogger;
import app.store.DatabaseException;
import app.util2.LongArrays;
import soltalio.organizer.R;
import soltalio.organizer.application.Organizer;

/**
 * A grid of every stored image. A tap opens the image in ViewerActivity; in pick mode a tap
 * selects or deselects it instead, and the select button returns the chosen ids, in the order
 * chosen, as long[] "a" with RESULT_OK.
 */
public class GalleryActivity extends BaseActivity {

    boolean pickMode;
    final ArrayList<Tag> images = new ArrayList<>();
    /**
     * Selected ids in the order chosen; a tap removes an id before it could be added twice, so
     * there are no duplicates.
     */
    final ArrayList<Long> selectedIds = new ArrayList<>();
    GridAdapter adapter;
    Button selectButton;

    public static Intent createIntent(Context context, boolean pickMode) {
        Intent intent = new Intent(context, GalleryActivity.class);
        intent.putExtra("a", pickMode);
        return intent;
    }

    @Override
    protected int getScreenName() {
        return 29;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        setTitle(R.string.title_gallery);
        pickMode = getIntent().getBooleanExtra("a", false);
        // Selections restored from "b" are checked against the loaded images in loadImages.
        if (savedInstanceState != null) {
            long[] saved = savedInstanceState.getLongArray("b");
            if (saved != null) {
                for (long id : saved) {
                    selectedIds.add(id);
                }
            }
        }
        RecyclerView recycler = (RecyclerView) findViewById(R.id.agl_recycler_view);
        recycler.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new GridAdapter();
        recycler.setAdapter(adapter);
        selectButton = (Button) findViewById(R.id.agl_select_button);
        selectButton.setVisibility(pickMode ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                result.putExtra("a", LongArrays.toLongArray(selectedIds));
                setResult(RESULT_OK, result);
                finishWithTransition(true);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloading on every start picks up images added or removed while this screen was hidden.
        loadImages();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLongArray("b", LongArrays.toLongArray(selectedIds));
    }

    void loadImages() {
        images.clear();
        try {
            long[] ids = database.loadImageIds();
            // An empty id list skips loading images, leaving the grid empty.
            if (ids != null && ids.length > 0) {
                images.addAll(database.loadImages(ids));
            }
        } catch (DatabaseException e) {
            ErrorLogger.logError(e, 902);
        }
        // Selections of images that are gone are dropped.
        ArrayList<Long> present = new ArrayList<>();
        for (Tag image : images) {
            if (selectedIds.contains(image.id)) {
                present.add(image.id);
            }
        }
        // retainAll keeps the chosen order: with [7, 3] selected and only image 3 loaded, the
        // selection becomes [3].
        selectedIds.retainAll(present);
        ((TextView) findViewById(R.id.agl_empty_text_view)).setVisibility(images.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        updateSelectButton();
    }

    void updateSelectButton() {
        // An empty selection cannot be returned because the button is disabled while nothing is
        // chosen.
        selectButton.setEnabled(!selectedIds.isEmpty());
    }

    void onImageClicked(int position) {
        Tag image = images.get(position);
        if (pickMode) {
            // remove returns false when the id was not selected, so the same tap adds it; the row
            // is then rebound to redraw its dimming.
            if (!selectedIds.remove(image.id)) {
                selectedIds.add(image.id);
            }
            adapter.notifyItemChanged(position);
            updateSelectButton();
        } else {
            // All ids go to the viewer so it can page through the whole gallery, starting at the
            // tapped position.
            long[] ids = new long[images.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = images.get(i).id;
            }
            startActivityWithTransition(ViewerActivity.createIntent(this, ids, position, 0L, 0, getString(R.string.title_gallery), null));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithTransition(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    class ImageHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final ImageView image;
        Tag tag;

        ImageHolder(View itemView) {
            super(itemView);
            image = (ImageView) itemView.findViewById(R.id.igl_image_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A tap arriving while the item is being removed or laid out has no position and is
            // ignored.
            if (position != RecyclerView.NO_POSITION) {
                onImageClicked(position);
            }
        }
    }

    class GridAdapter extends RecyclerView.Adapter<ImageHolder> implements app.thumbnail.ThumbnailCache.ThumbnailCallback {

        /**
         * Holders bound to an image, searched when a thumbnail arrives; recycled holders leave the
         * list so a late bitmap never lands in a reused view.
         */
        final ArrayList<ImageHolder> bound = new ArrayList<>();

        @Override
        public ImageHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ImageHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery_image, parent, false));
        }

        @Override
        public void onBindViewHolder(ImageHolder holder, int position) {
            Tag image = images.get(position);
            // A rebind for the same image, such as after a selection toggle, only updates the
            // dimming and skips clearing and fetching the thumbnail again.
            boolean sameImage = holder.tag == image;
            holder.tag = image;
            // Chosen images are drawn dimmed in pick mode.
            holder.image.setAlpha(pickMode && selectedIds.contains(image.id) ? 0.4f : 1.0f);
            if (!sameImage) {
                holder.image.setImageDrawable(null);
                if (!bound.contains(holder)) {
                    bound.add(holder);
                }
                // The position is passed as the request id; 300 by 300 is the requested thumbnail
                // size.
                Organizer.getThumbnailCache(GalleryActivity.this).fetchThumbnail(position, image, 300, 300, true, this);
            }
        }

        @Override
        public void onViewRecycled(ImageHolder holder) {
            super.onViewRecycled(holder);
            bound.remove(holder);
            // Clearing the tag makes the next bind count as a new image and fetch again.
            holder.tag = null;
        }

        @Override
        public int getItemCount() {
            return images.size();
        }

        @Override
        public void onBitmap(int requestId, boolean success, Tag tag, Bitmap bitmap, int width, int height, boolean fixedSize,
                boolean newBitmap) {
            for (ImageHolder holder : bound) {
                // Matching by the Tag object rather than the request id reaches the right holder
                // even after it was rebound to another position; a failed fetch clears the image.
                if (holder.tag == tag) {
                    holder.image.setImageBitmap(success ? bitmap : null);
                }
            }
        }
    }
}
