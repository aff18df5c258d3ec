package app.util2;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;

import app.log.ErrorLogger;
import app.thumbnail.ThumbnailCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers, including shrinking an image file until it fits a byte limit.
 */
public abstract class BitmapUtils {

	/**
	 * Convert any {@link Drawable} to an equivalent {@link Bitmap}
	 *
	 * @param drawable    the source drawable
	 * @return the resulting bitmap
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		// Drawables without intrinsic size report -1, so each side is clamped to at least 1 pixel,
		// because createBitmap rejects zero or negative sizes.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(drawable.getIntrinsicWidth(), 1), Math.max(drawable.getIntrinsicHeight(), 1), Bitmap.Config.ARGB_8888);
		if (bitmap != null) {
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Convert a bitmap to a corresponding rounded bitmap.
	 *
	 * @param bitmap       source bitmap
	 * @param cornerRadius round corner radius
	 * @return             the rounded version
	 */
	public static Bitmap toRoundedBitmap(Bitmap bitmap, float cornerRadius) {

		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		// The output is cleared to fully transparent, and the grey rounded rectangle acts only as
		// a mask: SRC_IN then keeps source pixels only where that mask was drawn.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public static boolean isJpegName(String existingName) {
		boolean result = false;
		if (existingName != null) {
			// The match is case-insensitive, so "A.JPG" and "b.Jpeg" count as JPEG names.
			String lastName = existingName.toLowerCase();
			result = lastName.endsWith(".jpg") || lastName.endsWith(".jpeg");
		}
		return result;
	}

	public static class ScaleResult {

		/**
		 * When usedTempFile is true, the caller owns the temp file and must delete it.
		 */
		public boolean usedTempFile;  // true if the scaled file is a temp
		public boolean fitsLimit;
		public File file;  // the file

		ScaleResult(File f) {
			file = f;
			fitsLimit = true;
		}

		ScaleResult() {
		}

	}

	/**
	 * Scale a bitmap to fit under a size limit or return the original if it already fits.
	 * There are three possibilities:
	 * <p>
	 * - The file is null.  Nothing is done and fitsLimit is false.
	 * - The file fits the requested size limit.  In this case, usedTempFile will be
	 * false and the original file is returned.
	 * - The file doesn't fit the requested size limit and is scaled into a temp file.
	 * usedTempFile is then true; fitsLimit tells if the scaled file is small enough.
	 * If it is not, the temp file is deleted.
	 *
	 * @param file             the original bitmap
	 * @param maxSize          the maximum size limit
	 * @return the result of the scaling
	 * @throws IOException     will propagate an IOException
	 */
	public static ScaleResult scaleFileToLimit(File file, int maxSize) throws IOException {
		// The default result has fitsLimit false and file null, which is what a null file or a
		// failure returns.
		ScaleResult result = new ScaleResult();

		// if we have no file or it already fits, there's nothing to do.
		if (file == null) {
			return result;
		}
		if (file.length() <= maxSize) {
			result.fitsLimit = true;
			result.file = file;
			return result;
		}

		long currentSize = file.length();

		File copyFile = File.createTempFile("ScaleMedia", null);
		if (file != copyFile) {

			// mark that we are using a temp file.  We'll have to remember to delete this if we don't use it.
			result.usedTempFile = true;
			result.file = copyFile;

			// get the original bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
			Bitmap resizedBitmap = null;

			if (bitmap != null) {

				// otherwise, let's scale the original file to the maximum size.  Each pass scales
				// by a factor of 0.7 or 0.9, depending on how big it is, and tries to squish it into
				// the maximum file size limit.
				float scale = 1.f;
				while (true) {

					// delete the old file contents and scale down to the next size.
					if (!FileUtils.deleteIfExists(copyFile)) {
						break;
					}
					// The scale applies to the original bitmap's size and compounds: three large
					// passes give about 0.7 × 0.7 × 0.7 ≈ 0.34 of each side.
					scale *= currentSize > maxSize * 2 ? .7f : .9f;

					int newWidth = Math.round(bitmap.getWidth() * scale);
					int newHeight = Math.round(bitmap.getHeight() * scale);

					// if we get degenerate numbers, give up and go with what we have
					if (newWidth <= 0 || newHeight <= 0) {
						break;
					}
					resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
					if (resizedBitmap == null) {
						break;
					}

					// write the scaled bitmap to the temp file
					try (FileOutputStream fos = new FileOutputStream(copyFile)) {
						Bitmap.CompressFormat compressFormat;
						int quality;
						// Images with alpha are saved as PNG so transparency is kept; all others
						// are saved as JPEG.
						if (resizedBitmap.hasAlpha()) {
							compressFormat = Bitmap.CompressFormat.PNG;
							quality = ThumbnailCache.pngQuality;
						}
						else {
							compressFormat = Bitmap.CompressFormat.JPEG;
							quality = ThumbnailCache.jpegQuality;
						}
						if (!resizedBitmap.compress(compressFormat, quality, fos)) {
							break;
						}
						// Only the scaled copy is recycled here; the decoded original is reused on
						// every pass and recycled after the loop.
						resizedBitmap.recycle();
						if (copyFile.length() <= maxSize) {
							result.fitsLimit = true;
							break;
						}
						currentSize = copyFile.length();
					} catch (IOException ioe) {
						ErrorLogger.logError(ioe, 635);
						break;
					}
					if (copyFile.length() <= maxSize) {
						break;
					}
				}
				bitmap.recycle();
			}
		}

		// if we failed to scale sufficiently small (or to at all), delete the temp file.
		if (!result.fitsLimit && result.usedTempFile && result.file != null) {
			FileUtils.deleteIfExists(result.file);
		}
		return result;
	}

	// An interface to get scaleFileToLimit results asynchronously
	public interface ResultCallback {
		void onResult(ScaleResult result);
	}

	private static void deliverResult(ResultCallback callback, ScaleResult result) {
		callback.onResult(result);
	}

	/**
	 * Runs on a background thread and posts to the handler, so the callback runs on the caller's
	 * thread; an IOException is delivered as an empty result.
	 */
	private static void scaleAndDeliver(File file, int maxSize, Handler handler, ResultCallback callback) {
		ScaleResult result;
		try {
			result = scaleFileToLimit(file, maxSize);
		} catch (IOException ioe) {
			ErrorLogger.logError(ioe, 638);
			result = new ScaleResult();
		}
		ScaleResult finalResult = result;
		handler.post(() -> deliverResult(callback, finalResult));
	}

	/**
	 * This function scales the file in the background and reports the result by callback.
	 *
	 * @param file         the file to be scaled
	 * @param maxSize      the maximum size to scale to
	 * @param callback     the callback that will receive the returned file and
	 *                     a flag if the original file is being returned (usedTempFile == false)
	 */
	public static void scaleFileAsync(File file, int maxSize, ResultCallback callback) {

		// Null and already-small files are reported at once on the calling thread, before this
		// method returns.
		if (file == null) {
			callback.onResult(new ScaleResult());
		}
		else if (file.length() <= maxSize) {
			callback.onResult(new ScaleResult(file));
		}
		else {
			// it's not null and it's too big -- scale it to the maximum size.
			Handler handler = new Handler();
			AsyncTask.execute(() -> scaleAndDeliver(file, maxSize, handler, callback));
		}
	}

}
