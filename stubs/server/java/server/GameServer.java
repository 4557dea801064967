// Stand-in for the game's download and push server, which can't be had here. A small HTTP file server
// (JDK com.sun.net.httpserver) on 127.0.0.1 at a free port, serving the folder stubs/server/files.
// A "<name>.zip" that is not a file is built from the folder "<name>", holding what the folder holds
// as the app's pack folder will (a premium pack: "<name>/..." and "<lang>/<name>/..." for the bundled
// languages); a language pack "languages/<lang>/<level>.zip" is built from the folder
// "languages/<level>", its entries under "<lang>/". Push register and unregister paths answer 200
// and are recorded. A file is served with the content type its name tells, as a web server does.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GameServer {

	private final File root;
	private final HttpServer http;
	/** Every request's path and query, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public GameServer(File root) throws IOException {
		this.root = root;
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** The address the app's words.download.url setting takes. */
	public String baseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		byte[] body = path.startsWith("gcm/") ? new byte[0] : read(path);
		String type = URLConnection.guessContentTypeFromName(path);
		if (body != null && type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private byte[] read(String path) throws IOException {
		File file = new File(root, path);
		if (path.contains("..")) {
			return null;
		}
		if (file.isFile()) {
			return Files.readAllBytes(file.toPath());
		}
		if (!path.endsWith(".zip")) {
			return null;
		}
		String name = path.substring(0, path.length() - 4);
		File folder = new File(root, name);
		String prefix = "";
		String[] parts = name.split("/");
		if (!folder.isDirectory() && parts.length == 3 && parts[0].equals("languages")) {
			folder = new File(root, "languages/" + parts[2]);
			prefix = parts[1] + "/";
		}
		return folder.isDirectory() ? zip(folder, prefix) : null;
	}

	private static byte[] zip(File folder, String prefix) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			add(zip, folder, prefix);
		}
		return bytes.toByteArray();
	}

	/** Folders get their own entries first: the app's unzip makes no parent folders for a file. */
	private static void add(ZipOutputStream zip, File folder, String prefix) throws IOException {
		if (!prefix.isEmpty()) {
			zip.putNextEntry(new ZipEntry(prefix));
			zip.closeEntry();
		}
		for (File file : folder.listFiles()) {
			String entry = prefix + file.getName();
			if (file.isDirectory()) {
				add(zip, file, entry + "/");
			} else {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(Files.readAllBytes(file.toPath()));
				zip.closeEntry();
			}
		}
	}
}
