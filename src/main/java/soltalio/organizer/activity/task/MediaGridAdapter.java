/*
 * Shows a task's media items as a RecyclerView grid and loads a thumbnail sized to each cell. Each
 * MediaViewHolder watches its view through a pre-draw listener and asks the ThumbnailCache for a
 * bitmap when the image size changes. It drops any callback that carries a stale request token. A
 * long press turns on a shared selection mode that shows the options button on every holder in
 * boundHolders. Selection mode ends on an item tap or after seven seconds with no newer hide
 * request. The adapter edits the items list in place for insert, move and remove, and reports
 * taps, option taps and reorders to the listener.
 */
package soltalio.organizer.activity.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import soltalio.organizer.R;
import soltalio.organizer.activity.gallery.ViewerActivity;
import soltalio.organizer.application.Organizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import app.log.ErrorLogger;
import app.data.model.Tag;
import app.thumbnail.ThumbnailCache;
import app.util2.HandlerUtils;
import app.util2.ListUtils;

public class MediaGridAdapter extends RecyclerView.Adapter {

  /**
   * Holders currently bound, added in bindItem and removed in unbindItem, so refreshOptionButtons
   * reaches every bound cell and no recycled one.
   */
  final HashSet boundHolders = new HashSet();
  final Context context;
  final LayoutInflater inflater;
  final ArrayList items;
  MediaActionListener listener;
  final ThumbnailCache mediaLoader;
  /**
   * Increases with each scheduled hide; only the timer holding the latest value may end selection
   * mode.
   */
  int hideToken;
  /**
   * Shared by all holders; while true, their options buttons are visible.
   */
  boolean selectionMode;

  public interface MediaActionListener {

    void onItemClicked(MediaViewHolder holderViewHolder);

    void onItemsReordered();

    void onOptionsClicked(MediaViewHolder holderViewHolder);

  }

  public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener, ViewTreeObserver.OnPreDrawListener,
                                                       ThumbnailCache.ThumbnailCallback {

    /**
     * This bitmap is owned by the holder and recycled in clearThumbnail. updateThumbnail reuses it
     * only when the media id and requested size both match the current cell.
     */
    Bitmap thumbnail;
    BitmapDrawable thumbnailDrawable;
    int thumbWidth;
    int thumbHeight;
    Tag loadedMedia;
    public final ImageView image;
    Tag media;
    ImageButton optionsButton;
    ViewTreeObserver observer;
    /**
     * Increased before each fetch; onBitmap ignores results with another id, so a slow load for an
     * earlier item cannot replace the current one.
     */
    int requestToken;

    MediaViewHolder(View itemView) {
      super(itemView);
      itemView.setOnClickListener(this);
      itemView.setOnLongClickListener(this);
      image = (ImageView)itemView.findViewById(R.id.itm_image_view);
      optionsButton = (ImageButton)itemView.findViewById(R.id.itm_options_button);
      optionsButton.setOnClickListener(this);
    }

    private void notifyOptionsClicked() {
      MediaActionListener l = listener;
      if (l != null) {
        l.onOptionsClicked(this);
      }
    }

    private void refreshSizeLater() {
      updateThumbnail(true);
    }

    /**
     * Moves the pre-draw listener to the current tree observer. Zeroing the remembered size makes
     * the next pre-draw with a measured size reload the thumbnail. The old drawable is cleared
     * before its bitmap is recycled.
     */
    void bindMedia(Tag noteMedia) {
      media = noteMedia;
      swapObserver(itemView.getViewTreeObserver());
      viewWidth = 0;
      viewHeight = 0;
      image.setImageDrawable(null);
      clearThumbnail();
      updateOptionsVisibility();
    }

    /**
     * Callers clear the ImageView first so it never keeps a drawable over a bitmap recycled here.
     */
    void clearThumbnail() {
      loadedMedia = null;
      if (thumbnail != null) {
        thumbnail.recycle();
        thumbnail = null;
      }
      thumbnailDrawable = null;
      thumbWidth = 0;
      thumbHeight = 0;
    }

    /**
     * Moves the pre-draw listener from the old observer to the new one; observers that are no
     * longer alive are skipped, and the same observer is left untouched.
     */
    void swapObserver(ViewTreeObserver newObserver) {
      if (newObserver == observer) {
        return;
      }
      if (observer != null && observer.isAlive()) {
        observer.removeOnPreDrawListener(this);
      }
      observer = newObserver;
      if (newObserver != null && observer.isAlive()) {
        observer.addOnPreDrawListener(this);
      }
    }

    public Tag getMedia() {
      return media;
    }

    int viewWidth;
    int viewHeight;

    /**
     * Runs on every pre-draw but returns early unless the item size changed or force is set. With
     * media and a measured image, it reuses the held thumbnail when it matches the media id and
     * size. Otherwise it clears the thumbnail and starts a new fetch under a fresh token. With no
     * media, or an image of zero size, the view is left empty.
     */
    void updateThumbnail(boolean force) {
      int width = itemView.getWidth();
      int height = itemView.getHeight();
      if (!force && width == viewWidth && height == viewHeight) {
        return;
      }
      viewWidth = width;
      viewHeight = height;

      if (media != null) {
        int targetWidth = image.getWidth();
        int targetHeight = image.getHeight();

        if (targetWidth >= 1 && targetHeight >= 1) {
          if (loadedMedia != null &&
              loadedMedia.id == media.id &&
              thumbWidth == targetWidth &&
              thumbHeight == targetHeight) {
            image.setImageDrawable(thumbnailDrawable);
            return;
          }
          if (image.getDrawable() != null) {
            image.setImageDrawable(null);
          }
          clearThumbnail();
          mediaLoader.fetchThumbnail(++requestToken, media, targetWidth, targetHeight, false, this);
          return;
        }
        if (image.getDrawable() != null) {
          image.setImageDrawable(null);
        }
      } else {
        if (image.getDrawable() != null) {
          image.setImageDrawable(null);
        }
      }
      clearThumbnail();
    }

    void updateOptionsVisibility() {
      // 0 and 8 are View.VISIBLE and View.GONE.
      optionsButton.setVisibility(selectionMode ? 0 : 8);
    }

    @Override
    public void onBitmap(int requestId, boolean success, Tag loadedMedia, Bitmap thumbnail, int thumbWidth, int thumbHeight, boolean cacheHit, boolean fromCache) {
      if (requestId != requestToken || !success) {
        return;
      }
      image.setImageDrawable(null);
      clearThumbnail();
      this.loadedMedia = loadedMedia;
      this.thumbnail = thumbnail;
      this.thumbnailDrawable = new BitmapDrawable(context.getResources(), thumbnail);
      this.thumbWidth = thumbWidth;
      this.thumbHeight = thumbHeight;
      if (fromCache) {
        image.post(() -> refreshSizeLater());
      } else {
        image.setImageDrawable(thumbnailDrawable);
      }
    }

    @Override
    public void onClick(View view) {
      // An item tap reports the holder and then leaves selection mode; an options tap delivers its
      // callback after a short post and restarts the hide timer.
      if (view == itemView) {
        ErrorLogger.logEvent(260);
        MediaActionListener l = listener;
        if (l != null) {
          l.onItemClicked(this);
        }
        exitSelectionMode();
      } else if (view == optionsButton) {
        ErrorLogger.logEvent(261);
        HandlerUtils.postTinyDelayed(() -> notifyOptionsClicked());
        scheduleHideOptions();
      }
    }

    /**
     * Turns selection mode on for all bound holders and restarts the hide timer, including when
     * the mode is already on.
     */
    @Override
    public boolean onLongClick(View view) {
      ErrorLogger.logEvent(9);
      Organizer.vibrate(context);
      if (!selectionMode) {
        selectionMode = true;
        refreshOptionButtons();
      }
      scheduleHideOptions();
      // Returning true consumes the long press so no click follows when the finger lifts.
      return true;
    }

    @Override
    public boolean onPreDraw() {
      updateThumbnail(false);
      return true;
    }

  }

  MediaGridAdapter(Context context, ArrayList items) {
    this.context = context;
    mediaLoader = Organizer.getThumbnailCache(context);
    inflater = LayoutInflater.from(context);
    this.items = items;
  }

  /**
   * A timer ends selection mode only if no later scheduleHideOptions replaced its token; for
   * example, after hides scheduled with tokens 3 and 4, only the timer for 4 acts.
   */
  private void onDelayedHide(int timerToken) {
    if (timerToken != hideToken || !selectionMode) {
      return;
    }
    selectionMode = false;
    refreshOptionButtons();
  }

  void exitSelectionMode() {
    if (!selectionMode) {
      return;
    }
    selectionMode = false;
    refreshOptionButtons();
  }

  /**
   * The parameter hides the field, so this.items is the list inserted into; the notified range
   * starts at targetIndex and spans the size of the given list.
   */
  public boolean addItemsAt(int targetIndex, ArrayList items) {
    boolean changed = ListUtils.insertAll(this.items, targetIndex, items);
    if (changed) {
      notifyItemRangeInserted(targetIndex, items.size());
    }
    return changed;
  }

  public void bindItem(MediaViewHolder holder, int position) {
    holder.bindMedia((Tag)items.get(position));
    // The name comes from ViewerActivity for this position, so a shared-element transition can
    // match the image by position.
    ViewCompat.setTransitionName(holder.image, ViewerActivity.getTransitionName(position));
    boundHolders.add(holder);
  }

  @Override
  public MediaViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return new MediaViewHolder(inflater.inflate(R.layout.item_task_media, parent, false));
  }

  /**
   * Removing the holder from boundHolders when RecyclerView recycles it stops selection changes
   * from reaching it.
   */
  public void unbindItem(MediaViewHolder holder) {
    super.onViewRecycled(holder);
    boundHolders.remove(holder);
  }

  /**
   * Moves an item by swapping neighbours, so the items in between shift one place. For example,
   * moving 1 to 3 in [A,B,C,D] gives [A,C,B,D] and then [A,C,D,B]. Indexes that are out of range
   * or equal change nothing and return false.
   */
  public boolean moveItem(int fromIndex, int toIndex) {
    boolean moved = fromIndex >= 0 && fromIndex < items.size() && toIndex >= 0 && toIndex < items.size() && fromIndex != toIndex;
    if (moved) {
      if (fromIndex < toIndex) {
        for (int i = fromIndex; i < toIndex; i++) {
          Collections.swap(items, i, i + 1);
        }
      } else {
        for (int i = fromIndex; i > toIndex; i--) {
          Collections.swap(items, i, i - 1);
        }
      }
      notifyItemMoved(fromIndex, toIndex);
      MediaActionListener l = listener;
      if (l != null) {
        l.onItemsReordered();
      }
    }
    return moved;
  }

  void refreshOptionButtons() {
    for (MediaViewHolder holder : (HashSet<MediaViewHolder>)boundHolders) {
      holder.updateOptionsVisibility();
    }
  }

  public boolean removeItem(int targetIndex) {
    // An out-of-range index returns false and leaves the list unchanged.
    boolean removed = targetIndex >= 0 && targetIndex < items.size();
    if (removed) {
      items.remove(targetIndex);
      notifyItemRemoved(targetIndex);
    }
    return removed;
  }

  public void setListener(MediaActionListener listener) {
    this.listener = listener;
  }

  // Hides the option buttons again after 7 seconds unless a newer request replaced this one.
  void scheduleHideOptions() {
    // Outside selection mode no timer is started.
    if (!selectionMode) {
      return;
    }
    int timerToken = ++hideToken;
    HandlerUtils.postDelayed(TimeUnit.SECONDS.toMillis(7L), () -> onDelayedHide(timerToken));
  }

  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindItem((MediaViewHolder)holder, position);
  }

  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {
    unbindItem((MediaViewHolder)holder);
  }

}
