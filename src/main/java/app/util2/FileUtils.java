package app.util2;

import android.content.Context;

import app.log.ErrorLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

/**
 * Static helpers for naming, copying, deleting and locating files; each operation reports failure
 * by its return value rather than by throwing.
 */
public abstract class FileUtils {

	/**
	 * Returns a file in the folder that does not exist yet; any name that is not a JPEG name gets
	 * its last segment replaced with "png".
	 */
	public static File getUniqueFile(File folder, String fileName) {

		File f;
		if (BitmapUtils.isJpegName(fileName)) {
			f = new File(folder, fileName);
		} else {
			// must be png
			String newName = StringUtils.replaceLastSegment(fileName, "png");
			f = new File(folder, newName);
			// The png name, not the caller's name, is the one the numbered variants are built
			// from.
			fileName = newName;
		}
		if (f.exists()) {
			int lastDot = fileName.lastIndexOf(".");
			String baseName = (lastDot == -1)
					? fileName
					: fileName.substring(0, lastDot);
			// A trailing dot gives an empty extension, so "a." becomes "a(1)." and keeps the dot.
			String extName = (lastDot == -1 || lastDot + 1 >= fileName.length())
					? ""
					: fileName.substring(lastDot + 1);
			String middle = (lastDot == -1)
					? ""
					: ".";

			// Numbering starts at 1 and only grows, so "photo.png" is tried as "photo(1).png",
			// then "photo(2).png", until a name is free.
			int index = 1;
			while (f.exists()) {
				String newName = StringFormat.format("%s(%d)%s%s", baseName,
						index, middle, extName);
				f = new File(folder, newName);
				index++;
			}
		}
		return f;
	}

	/**
	 * Copies the whole file through channels; returns false on any IOException or a short
	 * transfer, and outFile may then be partly written.
	 */
	public static boolean copyFile(File inFile, File outFile) {
		boolean result = true;
		FileInputStream inStream = null;
		FileOutputStream outStream = null;
		FileChannel inChannel = null;
		FileChannel outChannel = null;

		try {
			inStream = new FileInputStream(inFile);
			inChannel = inStream.getChannel();

			outStream = new FileOutputStream(outFile);
			outChannel = outStream.getChannel();

			if (inChannel == null || outChannel == null)
				result = false;
			else {
				// A single transferTo call may move fewer bytes than requested; this is reported
				// as failure, not retried.
				long bytesTransferred = inChannel.transferTo(0, inChannel.size(), outChannel);
				if (bytesTransferred != inChannel.size())
					result = false;
			}
		}
		catch (IOException ioe) {
			ErrorLogger.logError(ioe, 519);
			result = false;
		}
		finally {
			// Each channel and its stream are closed separately, and every step is null-checked
			// because construction may have failed partway.
			if (inChannel != null) {
				IoUtils.close(inChannel);
			}
			if (inStream != null) {
				IoUtils.close(inStream);
			}
			if (outChannel != null) {
				IoUtils.close(outChannel);
			}
			if (outStream != null) {
				IoUtils.close(outStream);
			}
		}
		return result;
	}

	/**
	 * Copy the content of the input file to the output stream.
	 * NOTE: the output stream is closed after the copy.
	 *
	 * @param inFile     the file to read
	 * @param outStream  the stream to write to
	 * @return  true on success
	 */
	public static boolean copyFileToStream(File inFile, OutputStream outStream) {
		// Stays false when outStream is null, but the input file is still opened and closed.
		boolean result = false;
		FileInputStream inStream = null;

		try {
			inStream = new FileInputStream(inFile);
			if (outStream != null) {
				IoUtils.copy(inStream, outStream);
				outStream.flush();
				result = true;
			}
		}
		catch (Exception ioe) {
			ErrorLogger.logError(ioe, 647);
		}
		finally {
			if (inStream != null)
				IoUtils.close(inStream);
			if (outStream != null)
				IoUtils.close(outStream);
		}

		return result;
	}

	/**
	 * Copy the content of the input stream to the file
	 *
	 * @param inStream  the stream to read, closed after the copy
	 * @param outFile   the file to write
	 * @return  true on success
	 */
	public static boolean copyStreamToFile(InputStream inStream, File outFile) {
		boolean result = false;
		FileOutputStream outStream = null;

		try {
			outStream = new FileOutputStream(outFile);
			IoUtils.copy(inStream, outStream);
			result = true;
		}
		catch (IOException ioe) {
			ErrorLogger.logError(ioe, 536);
		}
		finally {
			if (inStream != null)
				IoUtils.close(inStream);
			if (outStream != null)
				IoUtils.close(outStream);
		}
		return result;
	}

	/**
	 * Delete the file if it exists, and return success if it no longer exists.
	 *
	 * @param f  the (non-null) file to delete
	 * @return   true if it no longer exists
	 */
	public static boolean deleteIfExists(File f) {
		boolean result = true;
		if (f.exists()) {
			result = f.delete();
		}
		return result;
	}

	/**
	 * Children are deleted first because File.delete only removes an empty directory; failures on
	 * children are ignored and only the final delete decides the result.
	 */
	public static boolean deleteRecursively(File fileOrDirectory) {
		boolean result = true;
		if (fileOrDirectory.exists()) {
			if (fileOrDirectory.isDirectory()) {
				File[] files = fileOrDirectory.listFiles();
				// listFiles returns null on an I/O error, and the loop is skipped in that case.
				if (files != null) {
					for (File child : files) {
						deleteRecursively(child);
					}
				}
			}
			result = fileOrDirectory.delete();
		}
		return result;
	}

	/**
	 * Get a directory in the application's cache folder.
	 *
	 * @param context     the current app context
	 * @param dirName     the name of the directory
	 * @param create      true if the directory should be created if necessary
	 * @return a File in the cache directory
	 */
	public static File getCacheFile(Context context, String dirName, boolean create) {
		File result = null;
		File cacheDir = context.getCacheDir();
		// Returns null when the cache directory is missing; with create false, the returned file
		// may not exist.
		if (cacheDir != null && cacheDir.exists()) {
			result = new File(cacheDir, dirName);
			if (create) {
				if (!result.exists())
					makeDirectory(result);
				// A plain file with the requested name also counts as failure, so callers get
				// either a directory or null.
				if (!result.exists() || result.isFile())
					result = null;
			}
		}
		return result;
	}

	// file name utilities

	public static String getExtension(String oldFileName) {
		// Returns null for a null name, for a name with no dot, or for a trailing dot, so "a."
		// gives null rather than "".
		String result = null;

		if (oldFileName != null) {
			int dotIndex = oldFileName.lastIndexOf(".");
			if (dotIndex != -1 && dotIndex + 1 < oldFileName.length()) {
				result = oldFileName.substring(dotIndex + 1);
			}
		}
		return result;
	}

	/**
	 * Remove the final extension from a filename.  If the filename contains
	 * an extension, the final part (that followed by a '.') is removed.  If no
	 * extension is found, the original filename is returned; a null filename
	 * gives null.
	 *
	 * @param oldFileName   the initial filename
	 * @return  the filename without an extension
	 */
	public static String removeExtension(String oldFileName) {
		String result = null;
		if (oldFileName != null) {
			int dotIndex = oldFileName.lastIndexOf(".");
			// Only the last dot counts, so "a.tar.gz" gives "a.tar", and a name like ".hidden"
			// becomes empty.
			if (dotIndex == -1) {
				result = oldFileName;
			}
			else {
				result = oldFileName.substring(0, dotIndex);
			}
		}
		return result;
	}

	/**
	 * Get a directory file in the internal file area.
	 *
	 * @param context     the app context
	 * @param dirName  the name of the directory to retrieve
	 * @param create   true if the directory should be created if necessary
	 * @return the directory
	 */
	public static File getInternalFile(Context context, String dirName, boolean create) {
		File result = null;
		File internalDir = context.getFilesDir();
		if (internalDir != null && internalDir.exists()) {
			result = new File(internalDir, dirName);
			if (create) {
				if (!result.exists())
					makeDirectory(result);
				// As in getCacheFile, an existing plain file with this name gives null when create
				// is true.
				if (!result.exists() || result.isFile())
					result = null;
			}
		}
		return result;
	}

	/**
	 * Create the directory if it doesn't exist.
	 *
	 * @param file  the directory to create
	 * @return  true if the directory was created by this call
	 */
	public static synchronized boolean makeDirectory(File file) {
		boolean result = false;
		if (!file.exists())
			result = file.mkdir();
		return result;
	}
}
