package net.bravara.android.papumba.words.util;

import android.content.Context;
import android.os.Build;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.util.Locale;
import java.util.Random;

import net.bravara.android.papumba.words.R;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ServerUtilities {

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Synchronously register this device with the app's server.
	 * <p>
	 * If registration fails, it will be retried with exponential back-off.
	 *
	 * @param context application's context.
	 * @param regId registration ID.
	 */
	public static boolean register(Context context, String regId) { 
		// Built on getBaseDownloadURL, so the words.download.url property redirects registration
		// too.
		String serverUrl = PurchasesManager.getInstance(context).getBaseDownloadURL() + context.getString(R.string.url_gcm_register);
		// regId is appended as is, without URL encoding.
		serverUrl += "?regId=" + regId + "&lang=" + Locale.getDefault().getISO3Language() + "&os=android-" + Build.VERSION.SDK_INT + "&nombre=palabras";
		// The first wait is 2000 to 2999 ms and doubles after each failure, e.g. 2500, 5000,
		// 10000, 20000. The last attempt returns without sleeping.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			try {
				get(serverUrl);
				GCMRegistrar.setRegisteredOnServer(context, true);
				return true; // Success
			} catch (IOException e) {
				// Retry on any error
				if (i == MAX_ATTEMPTS)
					break;
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted - exit.
					Thread.currentThread().interrupt();
					return false;
				}
				backoff *= 2;
			}
		}
		return false;
	}

	/**
	 * Unregister this device from the app's server.
	 *
	 * @param context application's context.
	 * @param regId registration ID.
	 */
	public static void unregister(final Context context, final String regId) {
		String serverUrl = PurchasesManager.getInstance(context).getBaseDownloadURL() + context.getString(R.string.url_gcm_unregister);
		serverUrl += "?regId=" + regId + "&nombre=palabras";
		try {
			get(serverUrl);
			GCMRegistrar.setRegisteredOnServer(context, false);
		} catch (IOException e) {
			// The device stays registered on the server.
		}
	}

	/**
	 * Issue a GET request to the server.
	 */
	private static void get(String endpoint) throws IOException {
		HttpClient httpclient = new DefaultHttpClient();
		try {
			HttpGet httpget = new HttpGet(endpoint);
			HttpResponse response = httpclient.execute(httpget);
			int status = response.getStatusLine().getStatusCode();
			// Any status other than 200 is a failure, including other 2xx codes.
			if (status != HttpStatus.SC_OK)
				throw new IOException("Post failed with error code " + status);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			// Non-IO failures are wrapped so register retries on them as well.
			throw new IOException(e);
		} finally {
			// Each call builds its own client and always shuts it down, success or failure.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
