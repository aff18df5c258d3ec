/*
 * Imports images from content URIs or files into an app-private Files directory, downscaling large
 * ones and applying any EXIF orientation, then registers each stored copy with the Database as a
 * Tag. The import runs as a background AsyncTask and reports through LoadCallback on the thread
 * that started it, via a Handler created on that thread. Display thumbnails are later cut from the
 * stored copy by decodeThumbnail, written to the cache directory under names built from the tag id
 * and size, and served by fetchThumbnail either from that cache file or by a background decode.
 * The static clear and delete helpers remove these same two sets of files by the same naming
 * scheme.
 */
package app.thumbnail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.OpenableColumns;

import androidx.exifinterface.media.ExifInterface;

import app.log.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.data.model.Tag;

import app.store.Database;
import app.store.DatabaseException;
import app.util2.BitmapUtils;
import app.util2.ExifMatrix;
import app.util2.FileUtils;
import app.util2.IoUtils;
import app.util2.LongArrays;
import app.util2.StringFormat;

public class ThumbnailCache {
    static Bitmap.CompressFormat formatJpeg = Bitmap.CompressFormat.JPEG;
    static Bitmap.CompressFormat formatPng = Bitmap.CompressFormat.PNG;

    /**
     * Quality passed to Bitmap.compress for JPEG output; PNG is lossless, so Android ignores
     * pngQuality.
     */
    public static int jpegQuality = 90;
    public static int pngQuality = 100;
    /**
     * Limits used by createThumbnail: maxWidth caps the longer side and maxHeight the shorter
     * side, whichever way the image is turned.
     */
    static int maxWidth = 1920;
    static int maxHeight = 1080;

    /**
     * Default target size used by loadThumbnail, always with fixedSize true.
     */
    static int thumbWidth = 300;
    static int thumbHeight = 300;

    /**
     * context resolves directories and the ContentResolver for the inner source classes; store
     * turns each saved file into a Tag.
     */
    final Context context;
    final Database store;

    public ThumbnailCache(Context context, Database store) {
        this.context = context;
        this.store = store;
    }

    //region task

    //region data
    private static void notifyCallback (LoadCallback callback, boolean success, long[] newIds, ArrayList<Tag> newTags) {
        // Runs on the Handler's thread, posted from processSources once every source has been
        // handled.
        callback.onResult(success, newIds, newTags);
    }
    //endregion

    private void processSources (ArrayList<ImageSource> sources, boolean orientationAware, boolean allowMove,
                                 Handler handler, LoadCallback callback) {
        // Runs on the background thread. Each source gets a unique file in the Files directory,
        // and that file's final name becomes the Tag subtitle passed to createThumbnail. Sources
        // with no usable name or no unique file are skipped. success is true if at least one Tag
        // was produced, and newIds and newTags stay null when none were.
        File filesDir = getFilesDir(context, true);
        ArrayList<Tag> newTags = null;
        long[] newIds = null;
        boolean success = false;
        if (filesDir != null) {
            for (ImageSource source : sources) {
                String name = source.getName();
                if (name == null || name.isEmpty()) continue;
                File file = FileUtils.getUniqueFile(filesDir, name);
                if (file == null) continue;
                name = file.getName();
                if (name == null || name.isEmpty()) continue;
                Tag tag = createThumbnail(source, file, name, orientationAware, allowMove);
                if (tag != null) {
                    // Ids and tags are collected in source order, one entry per created Tag.
                    newIds = LongArrays.append(newIds, tag.id);

                    if (newTags == null) {
                        newTags = new ArrayList<>(sources.size());
                    }
                    newTags.add(tag);
                    success = true;
                }
            }
        }

        // Lambdas can capture only effectively final locals, so the results are copied before the
        // callback is posted to the caller's thread.
        boolean result = success;
        long[] ids = newIds;
        ArrayList<Tag> tags = newTags;
        handler.post(() -> notifyCallback(callback, result, ids, tags));
    }

    /**
     * Wraps each Uri as a UriSource; allowMove is passed as false. An empty list answers the
     * callback at once on the calling thread, with no background work.
     */
    public void loadUris (ArrayList<Uri> uris, boolean orientationAware, LoadCallback callback) {
        ArrayList<ImageSource> sources = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            sources.add(new UriSource(uri));
        }
        if (sources.isEmpty()) {
            callback.onResult(false, null, null);
        }
        else {
            processAsync(sources, orientationAware, callback, false);
        }
    }

    /**
     * Same flow as loadUris for files. With allowMove true, files that need no re-encoding are
     * renamed into the Files directory instead of copied, so they leave their original location.
     */
    public void loadFiles (ArrayList<File> files, boolean orientationAware, LoadCallback callback, boolean allowMove) {
        ArrayList<ImageSource> sources = new ArrayList<>(files.size());
        for (File file : files) {
            sources.add(new FileSource(file));
        }
        if (sources.isEmpty()) {
            callback.onResult(false, null, null);
        }
        else {
            processAsync(sources, orientationAware, callback, allowMove);
        }
    }


    void processAsync (ArrayList<ImageSource> sources, boolean orientationAware, LoadCallback callback, boolean allowMove) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, typically the main thread; the callback later runs there.
        Handler handler = new Handler();
        AsyncTask.execute(() -> processSources(sources, orientationAware, allowMove, handler, callback));
    }

    public interface LoadCallback {
        void onResult(boolean success, long[] newIds, ArrayList<Tag> newTags);
    }
    //endregion

    //region thumbnail operations
    private void decodeAsync (Tag tag, int width, int height, boolean fixedSize, Handler handler, ThumbnailCallback callback, int requestId) {
        // Runs on the background thread started by fetchThumbnail; the result, possibly null, is
        // handed back through the Handler with newBitmap true.
        Bitmap bitmap = decodeThumbnail(context, tag, width, height, fixedSize);
        handler.post(() -> notifyBitmap(callback, requestId, bitmap, tag, width, height, fixedSize));
    }

    public static Bitmap loadThumbnail (Context context, Tag tag) {
        return decodeThumbnail(context, tag, thumbWidth, thumbHeight, true);
    }

    /**
     * Loads the stored copy for tag.subtitle from the Files directory, fits it to width x height
     * while applying the EXIF orientation, and writes the result to the file named by getThumbFile
     * so fetchThumbnail can read it next time. Returns null when the copy is missing or cannot be
     * decoded.
     */
    static Bitmap decodeThumbnail (Context context, Tag tag, int width, int height, boolean fixedSize) {
        File file = ThumbnailCache.getCachedFile(context, tag.subtitle);
        Bitmap src = null;
        if (file != null && file.exists() && file.isFile()) {
            src = BitmapFactory.decodeFile(file.getAbsolutePath());
        }
        if (src == null) return null;

        int origWidth = src.getWidth();
        int origHeight = src.getHeight();
        if (origWidth < 1 || origHeight < 1) {
            src.recycle();
            return null;
        }

        int viewWidth = origWidth;
        int viewHeight = origHeight;
        int orientation = 0;
        boolean invalid = false;
        boolean perpendicular = false;
        try {
            // A read failure leaves orientation at 0, so the image is treated as upright.
            orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
        }
        catch (IOException e) {
            ErrorLogger.logError(e, 529);
        }
        // EXIF orientations 5 to 8 include a quarter turn, so the displayed width and height are
        // the stored height and width. Crop rectangles below are given in stored coordinates,
        // hence the swapped axes when perpendicular is set.
        if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) {
            viewWidth = origHeight;
            viewHeight = origWidth;
            perpendicular = true;
        }

        // ExifMatrix.getMatrix may return null; the branches that scale create a fresh Matrix in
        // that case.
        Matrix matrix = ExifMatrix.getMatrix(orientation);
        Bitmap result = null;
        // check for scaling needs
        if (viewWidth <= width) {
            if (viewHeight <= height) {
                // already fits, nothing to cache
                result = src;
                // The source bitmap is returned as decoded, without the matrix. invalid keeps it
                // out of the thumb cache, so the next request decodes it again.
                invalid = true;
            }
            else {
                // crop to the requested height
                int cropX = perpendicular ? (viewHeight - height) / 2 : 0;
                int cropY = perpendicular ? 0 : (viewHeight - height) / 2;
                // Width fits but height does not: a centred band of the requested height is cut
                // without scaling. Example, 200x600 upright into 300x300: cropY is (600-300)/2 =
                // 150, giving a 200x300 bitmap.
                result = Bitmap.createBitmap(src, cropX, cropY,
                        perpendicular ? height : viewWidth, perpendicular ? viewWidth : height, matrix, false);
                src.recycle();
            }
        }
        else if (!fixedSize) {
            // scale to the defined width
            float scale = (float) width / (float) viewWidth;
            // A near-zero scale is marked invalid instead of being applied, so result stays null.
            if (scale <= 0.000001f) {
                invalid = true;
            }
            else {
                // Non-fixed mode scales to the requested width and keeps at most height/scale
                // source rows, so the output height stays within height. Example, 1200x800 upright
                // into 300x300: scale 0.25, newHeight min(1200, 800) = 800, cropY 0, result
                // 300x200.
                int newHeight = Math.min(Math.round(height / scale), viewHeight);

                if (matrix == null) {
                    matrix = new Matrix();
                }
                matrix.postScale(scale, scale);

                // create clipped thumb
                int cropX = perpendicular ? (viewHeight - newHeight) / 2 : 0;
                int cropY = perpendicular ? 0 : (viewHeight - newHeight) / 2;
                result = Bitmap.createBitmap(src, cropX, cropY,
                        perpendicular ? newHeight : viewWidth, perpendicular ? viewWidth : newHeight, matrix, false);
                src.recycle();

            }
        }
        else if (viewHeight > height) {
            // scale according to desired dimensions. The image must be cropped
            float scale = Math.max((float) width / (float) viewWidth,
                    (float) height / (float) viewHeight);
            // As above, a near-zero scale leaves result null.
            if (scale <= 0.000001f) {
                invalid = true;
            }
            else {
                // Fixed mode scales by the larger ratio so both sides cover the target, then cuts
                // a centred window of width/scale by height/scale source pixels. Example, 1200x800
                // upright into 300x300: scale max(0.25, 0.375) = 0.375, window 800x800, cropX
                // (1200-800)/2 = 200, cropY 0, result 300x300.
                int newOrigWidth = Math.min(Math.round((float) width / scale), viewWidth);
                int newOrigHeight = Math.min(Math.round((float)height / scale), viewHeight);

                if (matrix == null) {
                    matrix = new Matrix();
                }
                matrix.postScale(scale, scale);

                // create clipped thumb - fixed size if needed
                int cropX = perpendicular ? (viewHeight - newOrigHeight) / 2 : (viewWidth - newOrigWidth) / 2;
                int cropY = perpendicular ? (viewWidth - newOrigWidth) / 2 : (viewHeight - newOrigHeight) / 2;
                result = Bitmap.createBitmap(src, cropX, cropY,
                        perpendicular ? newOrigHeight : newOrigWidth,
                        perpendicular ? newOrigWidth : newOrigHeight,
                        matrix, false);
                src.recycle();
            }
        }
        else {
            // pick horizontal line from the center of this bitmap
            int cropX = perpendicular ? 0 : (viewWidth - width) / 2;
            int cropY = perpendicular ? (viewWidth - width) / 2 : 0;
            // Fixed mode where the height already fits but the width is too wide: a centred strip
            // width pixels wide is kept at full height, unscaled. Example, 600x200 into 300x300:
            // cropX 150, result 300x200.
            result = Bitmap.createBitmap(src, cropX, cropY, perpendicular ? viewHeight : width, perpendicular ? width : viewHeight,
                    matrix, false);
            src.recycle();
        }

        // Only newly cropped or scaled bitmaps are cached. The format follows the stored copy's
        // name: JPEG for JPEG names, PNG otherwise. A write failure is logged and the bitmap is
        // still returned.
        if (!invalid && result != null) {
            // save to file
            File thumbFile = ThumbnailCache.getThumbFile(context, tag, width, height, fixedSize);
            // getThumbFile returns null when the cache directory does not exist, and then nothing
            // is written.
            if (thumbFile != null) {
                try (FileOutputStream stream = new FileOutputStream(thumbFile)) {
                    if (BitmapUtils.isJpegName(tag.subtitle)) {
                        result.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
                    }
                    else {
                        result.compress(Bitmap.CompressFormat.PNG, pngQuality, stream);
                    }
                } catch (IOException e) {
                    ErrorLogger.logError(e, 530);
                }
            }
        }
        return result;
    }

    private static void notifyBitmap (ThumbnailCallback callback, int requestId, Bitmap bitmap, Tag tag, int width, int height, boolean fixedSize) {
        // success reflects whether decoding produced a bitmap; newBitmap true marks results that
        // come from the background path.
        callback.onBitmap(requestId, bitmap != null, tag, bitmap, width, height, fixedSize, true);
    }

    /**
     * Serves a thumbnail in one of three ways. An existing thumb file is decoded synchronously and
     * reported with newBitmap false. A missing one starts decodeAsync and returns at once, with
     * the callback arriving later on this thread. A missing cache directory reports failure
     * immediately. requestId is passed through unchanged so callers can match answers to requests.
     */
    public void fetchThumbnail (int requestId, Tag tag, int width, int height, boolean fixedSize, ThumbnailCallback callback) {
        // try to get from cache
        File thumbFile = getThumbFile(context, tag, width, height, fixedSize);
        Bitmap bitmap = null;
        boolean success = false;
        if (thumbFile != null) {
            if (!thumbFile.exists()) {
                // decode asynchronously
                Handler handler = new Handler();
                // As in processAsync, the Handler ties the reply to the calling thread's Looper.
                AsyncTask.execute(() -> decodeAsync(tag, width, height, fixedSize, handler, callback, requestId));
                return;
            }
            else {
                bitmap = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                success = bitmap != null;
            }
        }
        callback.onBitmap(requestId, success, tag, bitmap, width, height, fixedSize, false);
    }

    public interface ThumbnailCallback {
        void onBitmap (int requestId, boolean success, Tag tag, Bitmap bitmap, int width, int height, boolean fixedSize, boolean newBitmap);
    }
    //endregion

    public static Bitmap getCachedThumbnail (Context context, Tag tag) {
        // Decodes the stored copy as is, with no fitting or rotation, or returns null if it is
        // absent.
        File file = ThumbnailCache.getCachedFile(context, tag.subtitle);
        return  file != null && file.exists() && file.isFile() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
    }

    public static void clearFileCache (Context context) {
        // Deletes the plain files directly inside the Files directory, that is, the stored copies;
        // subdirectories are left alone, and no Tag is touched here.
        File dir = getFilesDir(context, false);
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] list = dir.listFiles();
            if (list != null) {
                for (File file : list) {
                    if (file.isFile()) {
                        file.delete();
                    }
                }
            }
        }
    }

    public static void clearThumbnails (Context context) {
        File dir = getThumbDir(context);
        if (dir != null && dir.exists() && dir.isDirectory()) {
            File[] list = dir.listFiles();
            if (list != null) {
                // The thumb directory is the app's general cache directory, so only names starting
                // with the thumb prefix are removed and all other files there are kept.
                String prefix = getThumbPrefix();
                for (File file : list) {
                    if (file.isFile()) {
                        String name = file.getName();
                        if (name.indexOf(prefix) == 0)
                            file.delete();
                    }
                }
            }
        }
    }

    public static boolean isFileProviderEmpty (Context context) {
        // Returns true when no file provider directory is found; otherwise it returns what
        // FileUtils.deleteRecursively reports, so the call also deletes that directory's contents.
        boolean empty = true;
        File file = getFileProviderDir(context, false);
        if (file != null) {
            empty = FileUtils.deleteRecursively(file);
        }
        return empty;
    }

    public static void deleteThumbnails (Context context, ArrayList<Tag> tags) {
        // For each tag, removes its stored copy and its cached thumbs of every size. The directory
        // listing is taken once and reused for all tags.
        File thumbDir = getThumbDir(context);
        File[] list = null;
        if (thumbDir != null && thumbDir.exists() && thumbDir.isDirectory()) {
            list = thumbDir.listFiles();
        }
        for (Tag tag : tags) {
            File file = getCachedFile(context, tag.subtitle);
            if (file != null && file.exists() && file.isFile()) {
                file.delete();
            }
            // The prefix ends with an underscore, so id 4 gives m-thumb-4_ and does not match the
            // files of id 42, which start with m-thumb-42_.
            String prefix = getFilePrefix(tag.id);
            if (list != null) {
                for (File thumb : list) {
                    String name = thumb.getName();
                    if (name != null && name.indexOf(prefix) == 0) {
                        if (thumb.exists() && thumb.isFile()) {
                            thumb.delete();
                        }
                    }
                }
            }
        }
    }

    public static File getFileProviderDir (Context context, boolean ensureExists) {
        return FileUtils.getCacheFile(context, "file_provider", ensureExists);
    }

    static File getFilesDir (Context context, boolean ensureExists) {
        // Holds the stored copies; toFilesPath builds the matching relative path Files/ plus the
        // subtitle.
        return FileUtils.getInternalFile(context, "Files", ensureExists);
    }

    //region cache files
    public static File getCachedFile (Context context, String subtitle) {
        // The subtitle is used directly as a file name inside the Files directory, which is
        // requested with ensureExists true.
        File dir = getFilesDir(context, true);
        return dir == null ? null : new File(dir, subtitle);
    }

    public static String toFilesPath (String subtitle) {
        return "Files/" + subtitle;
    }

    private static String toPlainFileName (String name) {
        // Keeps only the last path element, so a display name such as a/b.jpg gives b.jpg. Empty,
        // . and .. are rejected because they do not name a file.
        if (name == null) return null;
        String result = new File(name).getName();
        if (result.isEmpty() || result.equals(".") || result.equals("..")) return null;
        return result;
    }
    //endregion


    //region thumb files
    static File getThumbDir (Context context) {
        return context.getCacheDir();
    }

    static File getThumbFile (Context context, Tag tag, int width, int height, boolean fixedSize) {
        File dir = getThumbDir(context);
        File result = null;
        if (dir != null && dir.exists() && dir.isDirectory()) {
            // Name example: tag id 42 at 300x300 with fixedSize gives m-thumb-42_300x300f. The r
            // suffix marks non-fixed mode, so both modes can be cached side by side.
            String name = StringFormat.format("%s%dx%d%s",
                    getFilePrefix(tag.id), width, height, fixedSize ? "f" : "r");
            result = new File(dir, name);
        }
        return result;
    }

    static String getThumbPrefix () {
        return "m-thumb-";
    }

    static String getFilePrefix (long id) {
        return StringFormat.format("%s%d_", getThumbPrefix(), id);
    }
    //endregion

    abstract class ImageSource {
        /**
         * Set to 1 by UriSource and 0 by FileSource.
         */
        final int type;

        ImageSource(int type) {
            this.type = type;
        }

        /**
         * decode returns null on failure; getName gives the name to store under, or null to skip
         * the source; getOrientation gives the EXIF orientation, or 0 when it is unknown.
         */
        abstract Bitmap decode();

        abstract String getName();

        abstract int getOrientation();

        abstract boolean exists();

        /**
         * Writes the original bytes to file; used only when createThumbnail needs neither scaling
         * nor rotation.
         */
        abstract boolean saveTo (File file, boolean allowMove);
    }

    class UriSource extends ImageSource {
        final Uri uri;

        UriSource(Uri uri) {
            super(1);
            this.uri = uri;
        }

        @Override
        Bitmap decode() {
            // A URI that cannot be opened is logged and yields null.
            Bitmap result = null;
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                InputStream stream = null;
                try {
                    stream = resolver.openInputStream(uri);
                    if (stream != null) {
                        result = BitmapFactory.decodeStream(stream);
                    }
                } catch (FileNotFoundException e) {
                    ErrorLogger.logError(e, 535);
                } finally {
                    if (stream != null) {
                        IoUtils.close(stream);
                    }
                }
            }
            return result;
        }

        @Override
        String getName() {
            // Prefers the provider's display name from the first row and falls back to the URI's
            // last path segment; either one is then cut down to a plain file name.
            String name = null;
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                Cursor cursor = resolver.query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                if (cursor != null) cursor.close();
                if (name == null) {
                    List<String> list = uri.getPathSegments();
                    if (list != null && !list.isEmpty()) {
                        name = list.get(list.size() - 1);
                    }
                }
            }
            return toPlainFileName(name);
        }

        @Override
        int getOrientation() {
            int result = 0;
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                InputStream stream = null;
                try {
                    stream = resolver.openInputStream(uri);
                    if (stream != null) {
                        result = new ExifInterface(stream)
                                .getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                    }
                } catch (FileNotFoundException e) {
                    ErrorLogger.logError(e, 539);
                } catch (IOException e) {
                    ErrorLogger.logError(e, 538);
                } finally {
                    if (stream != null) {
                        IoUtils.close(stream);
                    }
                }
            }
            return result;
        }

        @Override
        boolean exists() {
            // Always true; an unreachable URI shows up later as a null decode.
            return true;
        }

        @Override
        boolean saveTo(File file, boolean allowMove) {
            // allowMove is ignored, so content from a resolver is always copied.
            boolean success = false;
            ContentResolver resolver = context.getContentResolver();
            if (resolver != null) {
                try {
                    InputStream stream = resolver.openInputStream(uri);
                    if (stream != null) {
                        success = FileUtils.copyStreamToFile(stream, file);
                    }
                } catch (FileNotFoundException e) {
                    ErrorLogger.logError(e, 534);
                }
            }
            return success;
        }
    }

    class FileSource extends ImageSource {
        final File file;

        FileSource (File file) {
            super(0);
            this.file = file;
        }

        @Override
        Bitmap decode() {
            Bitmap result = null;
            FileInputStream stream = null;
            try {
                stream = new FileInputStream(file);
                result = BitmapFactory.decodeStream(stream);
            } catch (FileNotFoundException e) {
                ErrorLogger.logError(e, 532);
            } finally {
                if (stream != null) {
                    IoUtils.close(stream);
                }
            }
            return result;
        }

        @Override
        String getName() {
            return file.getName();
        }

        @Override
        int getOrientation() {
            int result = 0;
            try {
                ExifInterface exif = new ExifInterface(file.getAbsolutePath());
                result = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            }
            catch (IOException e) {
                ErrorLogger.logError(e, 524);
            }
            return result;
        }

        @Override
        boolean exists() {
            return file.exists() && file.isFile();
        }

        @Override
        boolean saveTo(File file, boolean allowMove) {
            // A move renames the file into place and removes it from its old location; otherwise
            // the file is copied.
            return allowMove ? this.file.renameTo(file) : FileUtils.copyFile(this.file, file);
        }
    }

    /**
     * Stores one source as destination and returns its Tag, or null. Nothing happens if the source
     * is gone or destination already exists. When the long side exceeds maxWidth and the short
     * side exceeds maxHeight, or the orientation is not 0, the pixels are transformed and
     * re-encoded; otherwise saveTo copies or moves the original bytes.
     */
    Tag createThumbnail (ImageSource source, File destination, String subtitle, boolean orientationAware, boolean allowMove) {
        if (source.exists() && !destination.exists()) {
            Bitmap src = source.decode();
            if (src != null) {
                int orientation = source.getOrientation();
                int viewWidth = src.getWidth();
                int viewHeight = src.getHeight();
                if (orientation == 5 || orientation == 6 || orientation == 7 || orientation == 8) {
                    viewWidth = src.getHeight();
                    viewHeight = src.getWidth();
                }

                boolean saved = false;

                // -1 means no downscale; any computed scale is positive, which the check further
                // down relies on.
                float scale = -1;
                if (viewWidth >= viewHeight) {
                    if (viewWidth > maxWidth && viewHeight > maxHeight) {
                        // The larger ratio keeps both sides at or above their limits. Example,
                        // 4000x3000: max(1920/4000, 1080/3000) = max(0.48, 0.36) = 0.48, giving
                        // 1920x1440. A 2500x1000 image has a short side under 1080 and is not
                        // scaled.
                        scale = Math.max((float) maxWidth / (float) viewWidth, (float) maxHeight / (float) viewHeight);
                    }
                }
                else {
                    if (viewHeight > maxWidth && viewWidth > maxHeight) {
                        scale = Math.max((float) maxWidth / (float) viewHeight, (float) maxHeight / (float) viewWidth);
                    }
                }
                // Taken when a scale was found or the orientation is not 0. With neither, the file
                // is saved byte for byte and keeps its own EXIF data.
                if (scale > -0.1 || orientation != 0) {
                    Matrix matrix = ExifMatrix.getMatrix(orientation);
                    if (scale > 0) {
                        if (matrix == null) matrix = new Matrix();
                        matrix.preScale(scale, scale);
                    }
                    // The orientation matrix and any scale are applied to the whole source here;
                    // the re-encoded output does not carry the source's EXIF orientation tag.
                    Bitmap thumb = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, false);
                    if (thumb == null) {
                        src.recycle();
                        return null;
                    }
                    try (FileOutputStream stream = new FileOutputStream(destination)) {
                        // The format is chosen from the destination's name, just as
                        // decodeThumbnail later picks the thumb format from the subtitle.
                        if (BitmapUtils.isJpegName(destination.getName())) {
                            saved = thumb.compress(Bitmap.CompressFormat.JPEG, jpegQuality, stream);
                        }
                        else {
                            saved = thumb.compress(Bitmap.CompressFormat.PNG, pngQuality, stream);
                        }
                    } catch (IOException e) {
                        ErrorLogger.logError(e, 525);
                    }
                    thumb.recycle();
                    src.recycle();
                }
                else {
                    src.recycle();
                    saved = source.saveTo(destination, allowMove);
                }
                // Only a saved file gets a Tag. A store failure is logged and returns null, and
                // the written file stays in the Files directory.
                if (saved) {
                    try {
                        return store.findOrCreate(subtitle, orientationAware, true);
                    } catch (DatabaseException e) {
                        ErrorLogger.logError(e, 526);
                    }
                }
            }
        }
        return null;
    }
}
