package net.bravara.android.papumba.words.util;

import android.content.Context;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.utils.IoUtils;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import net.bravara.android.papumba.words.exceptions.FileNotExpecifiedException;

/**
 * The class represents a simple cache controller base on the disc cache used by
 * the {@link com.nostra13.universalimageloader.core.ImageLoader ImageLoader}
 */
public class CacheHelper {

	private UnlimitedDiscCache discCache;

	/**
	 * Creates the cache directory first if it is missing, so the disc cache is never built over a
	 * path that does not exist.
	 */
	public CacheHelper(Context context) {
		File dir = StorageUtils.getCacheDirectory(context);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		discCache = new UnlimitedDiscCache(dir);
	}

	/**
	 * Test if the cache already includes the pointed key
	 * 
	 * @param key
	 *            Key to be tested
	 * @return The result of the test
	 */
	public boolean cointains(String key) {
		return discCache.get(key).exists();
	}

	/**
	 * Get the content previously stored in the cache
	 * 
	 * @param key
	 *            The key associated
	 * @return {@link InputStream} The content
	 */
	public InputStream get(String key) {
		// Returns null, not an empty stream, when nothing is stored under the key. The caller must
		// check for null and close the stream it gets.
		FileInputStream fis = null;
		try {
			File file = discCache.get(key);
			if (file.exists()) {
				fis = new FileInputStream(file);
			}
			return fis;
		} catch (Exception e) {
			// Closes any stream already opened before the failure becomes an unchecked
			// FileNotExpecifiedException.
			IoUtils.closeSilently(fis);
			throw new FileNotExpecifiedException();
		}
	}

	/**
	 * Store content in the cache
	 * 
	 * @param key
	 *            The key associated
	 * @param content
	 *            The content to be stored
	 */
	public void put(String key, InputStream content) {
		FileOutputStream fos = null;
		try {
			File file;
			// Clears the old entry first, so content from an earlier put does not stay registered
			// under the key.
			remove(key);
			file = discCache.get(key);
			fos = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			int read;
			while ((read = content.read(buf)) != -1) {
				fos.write(buf, 0, read);
			}
			discCache.put(key, file);
		} catch (Exception e) {
			// A copy cut short leaves no entry, so the key never reads as present with part of
			// its content.
			IoUtils.closeSilently(fos);
			remove(key);
			throw new FileNotExpecifiedException();
		} finally {
			IoUtils.closeSilently(fos);
			// The caller's stream is always closed here, even on failure, so it cannot be reused
			// after this call.
			IoUtils.closeSilently(content);
		}
	}

	/**
	 * Delete the content previously stored in the cache
	 * 
	 * @param key
	 *            The key associated
	 */
	public void remove(String key) {
		File file = discCache.get(key);
		file.delete();
		discCache.put(key, null);
	}

	/**
	 * Get the file previously stored in the cache
	 * 
	 * @param key
	 *            The key associated
	 * @return {@link File} The file system reference of the content
	 */
	public File getFile(String key) {
		return discCache.get(key);
	}

}
