package app.util2;

import android.content.Context;
import android.net.Uri;

import app.document.DocumentSource;
import app.log.ErrorLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip helpers that report failure as false and log the exception.
 */
public abstract class ZipUtils {

	/**
	 * Extracts every entry under outputDirectory; any failure, including an entry path outside it,
	 * logs the error and returns false, leaving files already written in place.
	 */
	public static boolean extractZip(DocumentSource source, File outputDirectory, Context context) {
		boolean result = false;

		try {
			final int bufSize = 2048;
			byte[] buffer = new byte[bufSize];
			Uri uri = source.getUri();
			InputStream inputStream = context.getContentResolver().openInputStream(uri);
			ZipInputStream zipStream = new ZipInputStream(inputStream);
			ZipEntry zentry;
			String outputDirectoryPath = outputDirectory.getCanonicalPath();
			// entries must resolve inside the output directory, not just share its name prefix
			String outputDirectoryPrefix = outputDirectoryPath.endsWith(File.separator)
					? outputDirectoryPath
					: outputDirectoryPath + File.separator;

			while ((zentry = zipStream.getNextEntry()) != null) {
				File outputPath = new File(outputDirectory, zentry.getName());
				// Canonical paths resolve ".." and links, so an entry such as "../x" is rejected
				// instead of being written outside the directory.
				String outputFileCanonicalPath = outputPath.getCanonicalPath();
				if (outputFileCanonicalPath == null
						|| (!outputFileCanonicalPath.equals(outputDirectoryPath)
						&& !outputFileCanonicalPath.startsWith(outputDirectoryPrefix))) {
					throw new SecurityException();
				}
				if (zentry.isDirectory()) {
					outputPath.mkdirs();
				} else {
					outputPath.getParentFile().mkdirs();
					FileOutputStream fout = new FileOutputStream(outputPath);
					int size;
					while ((size = zipStream.read(buffer, 0, bufSize )) != -1) {
						fout.write(buffer, 0, size);
					}
					// On an exception midway, the streams opened in this method are not closed.
					zipStream.closeEntry();
					fout.close();
				}
			}
			zipStream.close();
			inputStream.close();
			result = true;
		}
		catch (Exception e) {
			ErrorLogger.logError(e, 571);
		}
		return result;
	}

	/**
	 * Zip the listed contents to the named file.  Folder entries get a trailing
	 * slash appended to their entry name.
	 *
	 * @param files     the names files and folders to be zipped
	 * @param zipFile   the name of the final zipped file
	 * @return true if the creation was successful
	 */
	public static boolean zipFiles(ArrayList<ZipItem> files, File zipFile) {
		boolean result = false;

		try {
			BufferedInputStream origin;
			FileOutputStream dest = new FileOutputStream(zipFile);
			ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
			final int BUFFER = 2048;
			byte data[] = new byte[BUFFER];

			for (ZipItem zipItem: files) {
				if (zipItem.directory) {
					ZipEntry entry = new ZipEntry(zipItem.entryName + "/");
					out.putNextEntry(entry);
				}
				else {
					// A missing file aborts the whole zip and returns false, leaving a partial zip
					// file behind.
					FileInputStream fi = new FileInputStream(zipItem.file);
					origin = new BufferedInputStream(fi, BUFFER);

					ZipEntry entry = new ZipEntry(zipItem.entryName);
					out.putNextEntry(entry);
					int count;

					while ((count = origin.read(data, 0, BUFFER)) != -1)
						out.write(data, 0, count);
					origin.close();
					fi.close();
				}
				out.closeEntry();
			}

			out.close();
			dest.close();
			result = true;
		}
		catch (Exception e) {
			ErrorLogger.logError(e, 570);
		}
		return result;
	}

	/**
	 * Describes one zip entry; file is set only for file entries.
	 */
	public static class ZipItem {

		public final String entryName;
		public final boolean directory;
		public final File file;   // null if directory

		/**
		 * Create a new ZipItem to add to the zip file.
		 *
		 * @param entryName   the entry name, including folder structure if necessary
		 * @param file        the file to include
		 */
		public ZipItem(String entryName, File file) {
			this.entryName = entryName;
			this.directory = false;
			this.file = file;
		}

		public ZipItem(String entryName) {
			this.entryName = entryName;
			this.directory = true;
			this.file = null;
		}
	}
}
