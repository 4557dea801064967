package net.bravara.android.papumba.words.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.http.client.HttpClient;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The services the app shares: one JSON mapper and one HTTP client, both safe across threads.
 */
public class ServiceLocator {
	/**
	 * Made when the class loads, so get() needs no lock.
	 */
	private static final ServiceLocator instance = new ServiceLocator();

	/**
	 * One mapper for the app, so Jackson builds its type handling once; it must not be
	 * reconfigured after first use.
	 */
	private final ObjectMapper jsonObjectMapper = new ObjectMapper();
	private final HttpClient httpClient;

	private ServiceLocator() {
		// The app's server speaks plain HTTP. HttpClient's default TLS setup is left out: it needs
		// newer versions of org.apache.http.conn.ssl classes than the ones Android itself carries.
		httpClient = HttpClients.custom()
				.setConnectionManager(new PoolingHttpClientConnectionManager(
						RegistryBuilder.<ConnectionSocketFactory>create()
								.register("http", PlainConnectionSocketFactory.getSocketFactory())
								.build()))
				.build();
	}

	public static ServiceLocator get() {
		return instance;
	}

	public ObjectMapper getJsonObjectMapper() {
		return jsonObjectMapper;
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}
}
