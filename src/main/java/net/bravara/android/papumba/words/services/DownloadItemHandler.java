/*
 * Runs a job's two steps on the job's own thread: downloadFile streams an HTTP GET into a
 * temporary file, then descompressFile unzips it into a final folder. Both copy loops test
 * isCanceled before each 1 KB chunk, so another thread can stop them, yet a cancel alone never
 * makes either method return false. Each change in whole download percentage reaches the
 * subclass's broadcastStatus, and noSpaceError is left set for the subclass to report.
 */
package net.bravara.android.papumba.words.services;

import android.annotation.SuppressLint;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Base class for handlers that download and decompress files. It provides 
 * basic handling for that. Broadcasting status and procesing itself is left 
 * as abstract.
 */
public abstract class DownloadItemHandler implements Runnable {
	/**
	 * File.getFreeSpace exists only from API level 9, so the free-space check below runs only when
	 * this is true.
	 */
	protected boolean isNewApi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	protected boolean noSpaceError = false;
	protected int downloadingPercentage=0;
	/**
	 * Volatile so that a flag set from another thread, such as a broadcast receiver, is seen by
	 * the copy loops.
	 */
	protected volatile boolean isCanceled = false;
	
	protected DownloadItemHandler() {}
	
	@SuppressLint("NewApi")
	protected boolean downloadFile(String urlToDownloadFrom, String temporaryPath, 
			String temporaryFile, String fileName, boolean silent) {
		boolean downloadingError = false;
		int totalSize;
		int downloadedSize;
		byte[] buffer;
		int bufferLength;
		HttpURLConnection conexion;
		FileOutputStream fileOutput = null;
		InputStream inputStream = null;
		
		Log.i("TEST", "downloading file: " + urlToDownloadFrom);
		
		try {
			URL url = new URL(urlToDownloadFrom);
			conexion = (HttpURLConnection) url.openConnection();
			conexion.setRequestMethod("GET");
			conexion.connect();

			File fileToWrite = new File(temporaryPath, temporaryFile);
			fileOutput = new FileOutputStream(fileToWrite);

			inputStream = conexion.getInputStream();
			int httpCode = conexion.getResponseCode();
			totalSize = conexion.getContentLength();
			
			// getContentLength returns -1 when the server sends no length; an unknown or zero size
			// counts as an error, which also keeps updateProgress from dividing by zero.
			if (httpCode != HttpURLConnection.HTTP_OK || totalSize <= 0) {
				downloadingError = true;
			}
			
			Log.i("TEST", "httpCode: " + httpCode + " totalSize: " + totalSize + " hasError: " + downloadingError);
			
			if (isNewApi) {
				noSpaceError = fileToWrite.getFreeSpace() <= totalSize;
			}
			
			downloadedSize = 0;
			buffer = new byte[1024];
			bufferLength = 0;
			// The flags are tested before read, so after an error response or a cancel nothing
			// more is read; read returns -1 at end of stream, which ends the loop.
			while (!isCanceled && !downloadingError && (bufferLength = inputStream.read(buffer)) > 0) {
				fileOutput.write(buffer, 0, bufferLength);
				downloadedSize += bufferLength;
				
				if (!silent) {
					updateProgress(fileName, downloadedSize, totalSize);
				}
			}
		} 
		catch (Exception e) {
			e.printStackTrace();			
			downloadingError = true;
		}
		finally {
			try {
				if (fileOutput != null) {
					fileOutput.close();
				}

				if (inputStream != null) {
					inputStream.close();
				}
			} 
			catch (IOException e) { }
		}
		
		Log.i("TEST", "result error: " + downloadingError);
		
		return !downloadingError;
	}
	
	@SuppressLint("NewApi") protected boolean descompressFile(String temporaryPath, 
			String finalPath, String temporaryFile, String fileName) {
		boolean error = false;
		byte[] buffer;
		int bufferLength;

		_dirChecker(finalPath, "");
		try {
			buffer = new byte[1024];
			File zipFile = new File(temporaryPath, temporaryFile);

			FileInputStream fin = new FileInputStream(zipFile);
			ZipInputStream zin = new ZipInputStream(fin);

			ZipEntry ze = null;
			while (!isCanceled && (ze = zin.getNextEntry()) != null) {
				// Checked before any file is created, so an entry such as "../x" aborts the whole
				// unzip as an error.
				if (!isInsideFolder(finalPath, ze.getName())) {
					throw new IOException("Zip entry outside of target folder: " + ze.getName());
				}
				if (ze.isDirectory()) {
					_dirChecker(finalPath, "/"+ze.getName());
				} 
				else {
					FileOutputStream fout = new FileOutputStream(finalPath	+ "/" + ze.getName());
					while (!isCanceled && (bufferLength = zin.read(buffer)) > 0)
						fout.write(buffer, 0, bufferLength);

					zin.closeEntry();
					fout.close();
				}
			}

			zin.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
			error = true;
			// Any exception here, including the out-of-folder check, sets noSpaceError on API 9
			// and later.
			if (isNewApi) {
				noSpaceError = true;
			}
		}
		
		return !error;
	}

	/**
	 * Canonical paths resolve ".." and symbolic links; e.g. folder "/d/lang" with entry "../a"
	 * gives "/d/a", which lacks the prefix "/d/lang/" and fails, while "a/b.txt" passes. The added
	 * separator keeps a sibling such as "/d/langX" from matching.
	 */
	private static boolean isInsideFolder(String folderPath, String entryName) throws IOException {
		String base = new File(folderPath + "/").getCanonicalPath();
		String target = new File(folderPath + "/" + entryName).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * dir is appended with no separator, so callers pass it with a leading "/"; the result of
	 * mkdirs is not checked.
	 */
	protected void _dirChecker(String finalPath, String dir) {
		File f = new File(finalPath + dir);

		if (!f.isDirectory()) {
			f.mkdirs();
		}
	}
	
	/**
	 * @param temporaryPath The path to the temporary folder, taken from 
	 * data.getString("temporaryPath")
	 * @param temporaryFile The name of the temporary file, it varies depending 
	 * on what is being downloaded
	 */
	protected void removeTempFiles(String temporaryPath, String temporaryFile) {
		new File(temporaryPath, temporaryFile).delete();
	}
	
	private void updateProgress(String fileName, int downloadedSize, int totalSize) {
		// 100L keeps the product in long, since downloadedSize*100 overflows int past about 21 MB;
		// e.g. 512 of 2048 bytes gives 25, and only a changed value is broadcast.
		int newDownloadingPercentage = (int) ((downloadedSize*100L)/totalSize);
		if (newDownloadingPercentage != downloadingPercentage) {
			downloadingPercentage = newDownloadingPercentage;
			broadcastStatus(false);
		}
	}
	
	protected abstract void broadcastStatus(boolean forceUpdate);
	public abstract void run();
}
