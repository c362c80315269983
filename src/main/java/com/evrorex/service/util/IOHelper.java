/*
 * Static helpers for the app's local storage and downloads: string settings in the default
 * SharedPreferences, text files (config, localization, feeds) in a per-app cache folder,
 * downscaled image decoding and caching, URL downloads and MD5 hex digests. Every path is built
 * from the Session's application context plus ConfigService.getAppCode(), so both must be ready
 * before any call. Readers hand back a FileData wrapping an open BufferedReader that is not closed
 * here. Failures are logged and turned into an empty FileData, an empty string, false or null
 * instead of being thrown.
 */
package com.evrorex.service.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.evrorex.service.config.ConfigService;
import com.evrorex.ui.framework.Session;
import com.evrorex.ui.listeners.ProgressListener;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * This class contains all file handling operations e.g. reading assets file,
 * writing to cache storage, file server calls Use this class for all file
 * opearations
 *
 */

public class IOHelper {
	/**
	 * Base names for the cached config and localization files; getConfigFileName and
	 * getLocalizationFileName append the app code directly, with no separator.
	 */
	private final static String CONFIG_FILE_NAME = "evroRexConfig";
	private final static String LOCALIZATION_FILE_NAME = "evroRexLocalization";
	/**
	 * Lowercase hex digits indexed by a 4-bit value; md5 uses it to print each digest byte as two
	 * characters.
	 */
	private static char[] hexTable = { '0', '1', '2', '3', '4', '5', '6', '7',
			'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Removes one key from the default preferences; when the key is absent an empty edit is
	 * applied. apply() writes asynchronously, so the change is visible in memory at once but
	 * reaches disk later.
	 */
	public static void deleteSharedPreferences(String preferenceName) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(Session.getInstance()
						.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		if (settings.getAll().containsKey(preferenceName)) {
			editor.remove(preferenceName);
		}
		editor.apply();
	}

	/**
	 * Stores a string under the key, replacing any earlier value; like the other preference
	 * methods it needs Session's application context.
	 */
	public static void writeSharedPreferences(String preferenceName,
			String value) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(Session.getInstance()
						.getApplicationContext());
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(preferenceName, value);
		editor.apply();
	}

	/**
	 * Returns defValue when the key is absent; getString throws ClassCastException if the key
	 * holds a non-string value.
	 */
	public static String getSharedPreferences(String preferenceName,
			String defValue) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(Session.getInstance()
						.getApplicationContext());
		return settings.getString(preferenceName, defValue);
	}

	/**
	 * Yields files/appContent/<appCode>/ with a trailing slash, or an empty string when no context
	 * or files directory is available.
	 */
	public static String getInternalDirectory() {
		Context activity = Session.getInstance().getApplicationContext();
		if (activity != null) {
			if (activity.getFilesDir() != null) {
				return activity.getFilesDir().getAbsolutePath()
						+ "/appContent/" + ConfigService.getAppCode() + "/";
			}
		}
		return "";
	}

	/**
	 * Returns the directory path where evrorex files like assets, static
	 * content, feeds, drawables are stored
	 */
	public static String getFilesStorageDirectory() {
		// Same layout as getInternalDirectory but under an evrorex folder; the context is
		// dereferenced directly, so Session must already hold one.
		return Session.getInstance().getApplicationContext().getFilesDir()
				.getAbsolutePath()
				+ "/evrorex/"
				+ ConfigService.getAppCode()
				+ "/";

	}

	/**
	 * Returns the directory path where cachable stuff are stored like feeds,
	 * configuration, localization, objectmaps etc.
	 */
	public static String getCacheStorageDirectory() {
		// Cache counterpart of getFilesStorageDirectory; the config, localization, feed and
		// html-cache files handled by this class live here, while cached images go to the root
		// cache directory (see getCacheDir).
		return Session.getInstance().getApplicationContext().getCacheDir()
				.getAbsolutePath()
				+ "/evrorex/"
				+ ConfigService.getAppCode() + "/";
	}

	/*
	 * This method is used to store all StaticResource from static files
	 */

	public static void getStoredImages(String rootPathAsset, File rootPath,
			ArrayList<ImageInfo> imagesList) {

		// Walks the tree depth-first, adding one ImageInfo per plain file whose name is
		// rootPathAsset plus the relative path joined with '/'. Example: rootPathAsset "img/" and
		// a file sub/a.png gives "img/sub/a.png". A rootPath that is not a directory adds nothing.
		if (rootPath.isDirectory()) {
			File[] asset = rootPath.listFiles();

			for (File F : asset) {
				if (!F.isDirectory()) {
					imagesList.add(new ImageInfo(rootPathAsset + F.getName(), F
							.getAbsolutePath()));
				} else {
					getStoredImages(rootPathAsset + F.getName() + "/", F,
							imagesList);
				}
			}
		}
	}

	/**
	 * Searches only the top level of rootPath, without recursing, and returns the first plain file
	 * whose name equals fileName exactly; null when none matches or rootPath is not a directory.
	 */
	public static ImageInfo getStoredImagesByName(String rootPathAsset,
			File rootPath, String fileName) {

		if (rootPath.isDirectory()) {
			File[] asset = rootPath.listFiles();

			for (File F : asset) {
				if (F.isDirectory()) {
					continue;
				}
				if (F.getName().equals(fileName)) {
					return new ImageInfo(rootPathAsset + F.getName(),
							F.getAbsolutePath());
				}
			}
		}
		return null;
	}

	/**
	 * Method to reduce the out of memory errors
	 */
	public static Bitmap decodeFile(File f) {

		int DIMENSION_LIMIT = 512;
		Bitmap b = null;

		// Returns null for a missing file or a directory; otherwise decodes in two passes so a
		// large image is never loaded at full size.
		if (f.exists() && !f.isDirectory()) {
			BitmapFactory.Options o = new BitmapFactory.Options();
			// Bounds-only pass: fills outWidth and outHeight without allocating pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(f.getAbsolutePath(), o);

			BitmapFactory.Options o2 = new BitmapFactory.Options();

			// The new size we want to scale to
			// Find the correct scale value. It should be the power of 2.
			double scale = 1.0f;

			// Scratch buffer of 16000 bytes that the decoder uses while reading.
			o2.inTempStorage = new byte[16 * 1000];
			// Picks a power-of-two sample size that brings the longer side near 512. Example:
			// 2048x1024 gives 512/2048 = 0.25, log(0.25)/log(0.5) = 2, so inSampleSize 4 and about
			// 512x256; for a 1500-pixel side the exponent 1.55 rounds to 2, giving about 375.
			// Images within 512 keep the default size.
			if (o.outHeight > DIMENSION_LIMIT || o.outWidth > DIMENSION_LIMIT) {
				scale = (int) Math
						.pow(2,
								(int) Math.round(Math.log(DIMENSION_LIMIT
										/ (double) Math.max(o.outHeight,
												o.outWidth))
										/ Math.log(0.5)));

				o2.inSampleSize = (int) scale;

			}
			// ARGB_4444 uses two bytes per pixel, half of ARGB_8888, at the cost of colour depth;
			// decodeFile may still return null if the content cannot be decoded.
			o2.inPreferredConfig = Bitmap.Config.ARGB_4444;

			b = BitmapFactory.decodeFile(f.getAbsolutePath(), o2);
		}
		return b;
	}

	/*
	 * Deleting from inputFile from fromFolder
	 */
	private static void deleteFile(String folder, String inputFile) {
		// A missing file is ignored; a failed delete is only logged.
		File file = new File(folder, inputFile);
		if (file.exists() && !file.delete()) {
			Log.d(IOHelper.class.getName(), " File failed to delete :: ");
		}
	}

	/*
	 * This method is used to read the stored file as a whole from the cache
	 */
	private static FileData readCacheStorage(String inputFile) {
		return readBuffer(getCacheStorageDirectory(), inputFile);
	}

	/*
	 * This method is used to get the stored file from internal store as a whole
	 */
	public static FileData readInternal(String inputFile) {
		return readBuffer(getInternalDirectory(), inputFile);
	}

	private static FileData readBuffer(String fromFolder, String inputFile) {
		// A null name gives the same empty FileData as a missing file, so callers see one failure
		// shape.
		if (inputFile == null) {
			return new FileData();
		}

		File file = new File(fromFolder, inputFile);
		FileReader fileReader;
		try {
			fileReader = new FileReader(file);

		} catch (FileNotFoundException e) {
			Log.d(IOHelper.class.getName(), "readBuffer FILE_NOT_FOUND \n"
					+ Thread.getAllStackTraces() + "\n" + e.getMessage());
			return new FileData();
		}

		// The modified time and length are taken when the file is opened; the BufferedReader
		// passed into FileData stays open and is not closed here.
		Calendar fileDateTime = Calendar.getInstance();
		fileDateTime.setTime(new Date(file.lastModified()));

		FileData bufferedFileData = new FileData(
				new BufferedReader(fileReader), fileDateTime, file.length());

		return bufferedFileData;
	}

	/**
	 * Creates the per-app cache folder if needed, then overwrites the named file with value
	 * through writeStorage.
	 */
	private static boolean writeToCacheStorage(String inputFile, String value) {
		String toFolder = getCacheStorageDirectory();

		// Make sure the directories exist
		new File(toFolder).mkdirs();

		File file = new File(toFolder, inputFile);
		return writeStorage(file.getAbsolutePath(), value);

	}

	/*
	 * This method writes the data to a physical file
	 */
	public static boolean writeStorage(String outputFile, String data) {

		// Deletes any existing file first; if that fails the FileOutputStream below still
		// truncates it, so the result is decided by the write.
		File file = new File(outputFile);
		Boolean success = false;

		if (file.exists()) {

			if (!file.delete()) {
				Log.e(IOHelper.class.getName(),
						" File could not be deleted while writing new data to storage "
								+ Thread.getAllStackTraces());
			}
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// A fresh CharsetEncoder reports unencodable input, such as an unpaired surrogate,
			// instead of replacing it, so such data ends in an IOException and a false result.
			Writer out = new OutputStreamWriter(
					fos,
					Charset.forName("UTF-8").newEncoder());
			out.write(data);
			out.close();
			success = true;
		} catch (FileNotFoundException e) {
			Log.d(IOHelper.class.getName(),
					" File not found for write Storage \nStack:"
							+ Thread.getAllStackTraces()
							+ "\nFileNotFoundException: " + e.getMessage());
		} catch (IOException e) {
			Log.d(IOHelper.class.getName(), " File failed to safe for write Storage \nStack:"
					+ Thread.getAllStackTraces() + "\nIOException: "
					+ e.getMessage());
		} finally {
			// Releases the file handle when writing failed midway; after a successful close the
			// second close has no effect.
			closeQuietly(fos);
		}
		return success;
	}

	/*
	 * Name of the cached config file for the current app
	 */
	private static String getConfigFileName() {
		return CONFIG_FILE_NAME + ConfigService.getAppCode();
	}

	/*
	 * Name of the cached localization file for the current app
	 */
	private static String getLocalizationFileName() {
		return LOCALIZATION_FILE_NAME + ConfigService.getAppCode();
	}

	public static boolean writeConfigToCacheStorage(String configString) {
		return writeToCacheStorage(getConfigFileName(), configString);
	}

	public static boolean writeLocalizationToCacheStorage(String confString) {
		return writeToCacheStorage(getLocalizationFileName(), confString);
	}

	/**
	 * Deletes only the cached config file; the localization file written by
	 * writeLocalizationToCacheStorage stays.
	 */
	public static void removeConfigFiles() {
		Log.d(IOHelper.class.getName(), " Clearing config files :: \n"
				+ Thread.getAllStackTraces());
		deleteFile(getCacheStorageDirectory(), getConfigFileName());
	}

	public static FileData readConfigFromCacheStorage() {
		return readCacheStorage(getConfigFileName());
	}

	public static FileData readLocalizationFromCacheStorage() {
		return readCacheStorage(getLocalizationFileName());
	}

	/**
	 * Copies the reader into the cache file named feedFileKey via the BufferedReader overload of
	 * writeToCacheStorage; the reader is left open.
	 */
	public static boolean writeFeedToCacheStorage(String feedFileKey,
			BufferedReader is) {
		return writeToCacheStorage(feedFileKey, is);
	}

	public static FileData readFeedFromCacheStorage(String feedFileName) {
		return readCacheStorage(feedFileName);
	}

	/**
	 * Reads the file line by line and joins the lines with no separator, so line breaks are lost.
	 * Returns an empty string if the file cannot be opened; after a read error it returns whatever
	 * was collected.
	 */
	public static String readStringFromFile(File objFile) {

		FileReader fReader;

		try {
			fReader = new FileReader(objFile);
		} catch (FileNotFoundException e) {
			Log.d(IOHelper.class.getName(),
					" readStringFromFile Error \nStackTrace:"
							+ Thread.getAllStackTraces()
							+ "\n FileNotFoundException: " + e.getMessage());
			return "";
		}
		BufferedReader bReader = new BufferedReader(fReader);

		StringBuilder builder = new StringBuilder();

		// Reading previous content
		try {
			// Stops as soon as ready() reports that a read could block; while it is true at least
			// one character is available, so readLine never returns null inside the loop.
			while (bReader.ready()) {

				builder.append(bReader.readLine());
			}
			bReader.close();
		} catch (IOException e) {
			Log.d(IOHelper.class.getName(),
					" readStringFromFile Error \nStackTrace:"
							+ Thread.getAllStackTraces()
							+ "\n IOException: " + e.getMessage());
		}

		return builder.toString();
	}

	/*
	 * ****************************** Image related APIS
	 ******************************************************************
	 */

	private static File getCacheDir() {
		// The root application cache directory, not the per-app evrorex subfolder; cached images
		// are stored directly here.
		return Session.getInstance().getApplicationContext().getCacheDir();
	}

	/**
	 * A null key yields null; otherwise the cached file is decoded downscaled through decodeFile,
	 * which also returns null when nothing was cached.
	 */
	static Bitmap readImageFromCacheStorage(String key) {
		if (key == null) {
			return null;
		} else {
			return decodeFile(getImageFileName(key));
		}
	}

	/**
	 * Passes the key through ABUrlEncoder.encode and uses the result as the file name, so
	 * readImageFromCacheStorage and writeImageToCacheStorage map the same key to the same file.
	 */
	private static File getImageFileName(String fileName) {
		File cacheDir = getCacheDir();
		fileName = ABUrlEncoder.encode(fileName);
		return new File(cacheDir, fileName);
	}

	static void writeImageToCacheStorage(Bitmap bitmap, String key) {
		File cacheFile = getImageFileName(key);
		OutputStream os;
		try {
			os = new FileOutputStream(cacheFile);

		} catch (IOException e) {
			Log.d(IOHelper.class.getName(),
					" writeImageToCacheStorage Error \nStackTrace:"
							+ Thread.getAllStackTraces()
							+ "\n IOException: " + e.getMessage());
			return;
		}

		// The format follows the encoded name's extension: .png in any case gives lossless PNG,
		// anything else JPEG at quality 100, which drops transparency.
		if (cacheFile.getAbsolutePath().toLowerCase().endsWith(".png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);

		} else {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
		}

		try {
			os.flush();
			os.close();
		} catch (IOException e) {
			Log.d(IOHelper.class.getName(),
					" writeImageToCacheStorage Error \nStackTrace:"
							+ Thread.getAllStackTraces()
							+ "\n IOException: " + e.getMessage());
		}

	}

	/*
	 * ****************************** Internal APIS
	 * **************************************************************
	 */

	/*
	 * This method is used to write the feed data into cache
	 */
	private static boolean writeToCacheStorage(String inputFile,
			BufferedReader input) {

		// Copies the reader in 256-character chunks into the named cache file, truncating it first
		// because append is false; the input reader is not closed.
		boolean success = false;
		String toFolder = getCacheStorageDirectory();
		File file = new File(toFolder);

		// Make sure the directories exist
		file.mkdirs();
		File feedsFolder = new File(toFolder, inputFile);

		int BUFFER_SIZE = 256;
		char[] buffer = new char[BUFFER_SIZE];
		int length;

		FileWriter fileWriter = null;
		try {
			fileWriter = new FileWriter(feedsFolder, false);
			while (-1 != (length = input.read(buffer))) {

				fileWriter.write(buffer, 0, length);

			}
			fileWriter.close();
			success = true;
		} catch (IOException e) {
			Log.d(IOHelper.class.getName(),
					" writeToCacheStorage Error \nStackTrace:"
							+ Thread.getAllStackTraces()
							+ "\n IOException: " + e.getMessage());
		} finally {
			closeQuietly(fileWriter);
		}
		return success;
	}

	/**
	 * Downloads url to path and returns path's absolute form, or null on any caught error. The
	 * target is deleted first, the URL is parsed and a connection opened so a malformed address
	 * fails early, then the body from HttpClientHelper is copied in 1024-byte chunks. A null
	 * stream from HttpClientHelper makes is.read throw NullPointerException, which is also caught
	 * and turned into null.
	 */
	@Nullable
	public static String saveFile(String url, String path,
			ProgressListener listener) {

		File tempFile;
		InputStream is = null;
		OutputStream os = null;

		tempFile = new File(path);
		tempFile.delete();

		byte data[] = new byte[1024];

		Log.d(IOHelper.class.getName(), "SAVING FILE -> \n FROM:" + url
				+ "\n TO: " + path);
		// create the new connection
		try {
			URL imageUrl = new URL(url);
			URLConnection ucon = imageUrl.openConnection();
			ucon.connect();

			is = HttpClientHelper.getInstance().getDataAsInputStream(url,
					listener);

			os = new FileOutputStream(tempFile);

			int read;

			while ((read = is.read(data)) != -1) {

				os.write(data, 0, read);

			}

			os.flush();
			is.close();
			os.close();

		} catch (MalformedURLException e) {
			Log.d(IOHelper.class.getName(),
					" saveFile Error \nStackTrace:" + Thread.getAllStackTraces()
							+ "\n MalformedURLException: " + e.getMessage());
			return null;
		} catch (IOException e) {
			Log.d(IOHelper.class.getName(),
					" saveFile Error \nStackTrace:" + Thread.getAllStackTraces()
							+ "\n IOException: " + e.getMessage());
			return null;
		} catch (NullPointerException e) {
			Log.d(IOHelper.class.getName(),
					" saveFile Error \nStackTrace:" + Thread.getAllStackTraces()
							+ "\n NullPointerException: " + e.getMessage());
			return null;
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}

		return tempFile.getAbsolutePath();
	}

	/*
	 * Loads the url and parses the response into valueType
	 */
	public static <T> T loadUrl(String url, Class<T> valueType) {

		// Fetches the body as a string and maps it to valueType with the shared object mapper; a
		// parse failure is logged and null is returned.
		String jsonString = HttpClientHelper.getInstance().getDataAsString(url);
		T value = null;
		try {
			value = ParserHelper.getObjectMapper().readValue(jsonString,
					valueType);
		} catch (IOException e) {
			Log.d(IOHelper.class.getName(),
					" loadUrl Error \n IOException: " + e.getMessage());
		}

		return value;
	}

	/**
	 * Null is accepted; a close failure is logged and swallowed so it never replaces the caller's
	 * result.
	 */
	static void closeQuietly(Closeable c) {
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
			Log.d(IOHelper.class.getName(),
					" close Error \n IOException: " + e.getMessage());
		}
	}

	/**
	 * This method create Md5 hash of a String
	 */
	public static String md5(String s) {
		// A null string hashes to an empty string; otherwise the bytes come from the platform
		// default charset, so non-ASCII input hashes differently where that charset differs.
		if (s == null)
			return "";

		return md5(s.getBytes());
	}

	/**
	 * This method creates Md5 hash of a byte array
	 */
	private static String md5(byte[] source) {
		MessageDigest md5Digest = null;
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("com.evrorex.service.util.IOHelper.md5 NoSuchAlgorithmException",
					e.getMessage());
			// An empty string also signals that no MD5 provider exists.
			return "";
		}

		md5Digest.update(source, 0, source.length);
		byte[] data = md5Digest.digest();

		StringBuilder sb = new StringBuilder();
		int di;
		for (byte element : data) {
			// Maps the signed byte to 0..255; for example -1 becomes 255 and prints as "ff", 10
			// prints as "0a". The 16-byte digest thus yields 32 lowercase hex characters.
			di = (element + 256) & 0xff;
			sb.append(hexTable[(di >> 4) & 0x0f]).append(hexTable[(di) & 0x0f]);
		}

		return sb.toString();
	}

	/**
	 * This method is used to clear all the html cache. Before calling any new
	 * html, call this method
	 */
	public static void clearHtmlCache() {

		// Deletes plain files in the per-app cache folder whose names start with "htmlcache-";
		// subfolders and other cached files are kept, and failed deletes are ignored.
		String toFolder = getCacheStorageDirectory();
		File folder = new File(toFolder);

		if (folder.exists() && folder.isDirectory()) {

			for (File file : folder.listFiles()) {
				if (file.isFile() && file.getName().indexOf("htmlcache-") == 0) {
					file.delete();
				}
			}
		}

	}
}
