/*
 * Stand-in for the app's server, which cannot be had. It does the server's side of each action the
 * app sends, from the files an operator drops in its folder:
 *   push                 hands out the oldest file of push/ once (a JSON push message), else {"type":"0"}
 *   getAndroidSendInfo   the entries of sendinfo/ (JSON objects, each dated by its file's time) newer
 *                        than the "requesttime" sent, and the new requesttime
 *   clickLog             appends each click's fields to clicks.log
 *   checkVersion         compares the "versionCode" sent with version.properties (versionCode, file,
 *                        memo, forceupdate) and names the newer apk's url
 *   anything else        a file of the folder ("/" is index.html); Range requests are answered 206
 * Run: java stubs/server/AppServer.java [folder, default stubs/data] [port, default 8080]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Comparator;
import java.util.TreeMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public final class AppServer {

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/data");
		HttpServer server = start(folder, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("AppServer: " + folder + " at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try {
				handle(folder, exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private static void handle(File folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> form = form(exchange);
		System.out.println("AppServer: " + exchange.getRequestMethod() + " /" + path + " " + form);
		switch (path) {
		case "push": {
			String message = "{\"type\":\"0\"}";
			synchronized (AppServer.class) {
				File[] queued = list(new File(folder, "push"));
				if (queued.length > 0) {
					message = read(queued[0]);
					Files.delete(queued[0].toPath());
				}
			}
			json(exchange, message);
			break;
		}
		case "getAndroidSendInfo": {
			long since = number(form.get("requesttime"));
			long newest = since;
			StringBuilder entries = new StringBuilder();
			for (File entry : list(new File(folder, "sendinfo"))) {
				long time = entry.lastModified() / 1000;
				if (time > since) {
					entries.append(entries.length() == 0 ? "" : ",").append(read(entry).trim());
					newest = Math.max(newest, time);
				}
			}
			json(exchange, "{\"requesttime\":\"" + newest + "\",\"androidSendInfo\":[" + entries + "]}");
			break;
		}
		case "clickLog":
			Files.write(new File(folder, "clicks.log").toPath(), (form + "\n").getBytes(StandardCharsets.UTF_8),
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
			json(exchange, "{\"result\":\"ok\"}");
			break;
		case "checkVersion": {
			Properties version = new Properties();
			try (InputStream in = new FileInputStream(new File(folder, "version.properties"))) {
				version.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			if (number(form.get("versionCode")) < number(version.getProperty("versionCode"))) {
				json(exchange, "{\"updateurl\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host") + "/"
						+ version.getProperty("file")) + ",\"memo\":" + quote(version.getProperty("memo", ""))
						+ ",\"forceupdate\":" + Boolean.parseBoolean(version.getProperty("forceupdate")) + "}");
			} else {
				json(exchange, "{}");
			}
			break;
		}
		default:
			file(exchange, new File(folder, path.isEmpty() ? "index.html" : path), folder);
		}
	}

	private static void file(HttpExchange exchange, File file, File folder) throws IOException {
		if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		String name = file.getName();
		String type = name.endsWith(".html") ? "text/html; charset=utf-8" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			send(exchange, 200, type, body);
			return;
		}
		String[] bounds = range.substring(6).split("-", 2);
		int from = Integer.parseInt(bounds[0].trim());
		int to = bounds[1].trim().isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(bounds[1].trim()), body.length - 1);
		if (from > to) {
			exchange.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
			send(exchange, 416, type, new byte[0]);
			return;
		}
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
		send(exchange, 206, type, Arrays.copyOfRange(body, from, to + 1));
	}

	/** The files of a folder, oldest first. */
	private static File[] list(File queue) {
		File[] files = queue.listFiles(File::isFile);
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		return files;
	}

	/** The request's fields: its query and its form-encoded body. */
	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> fields = new TreeMap<>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return fields;
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String quote(String text) {
		StringBuilder out = new StringBuilder("\"");
		for (char c : text.toCharArray()) {
			out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		}
		return out.append('"').toString();
	}

	private static void json(HttpExchange exchange, String body) throws IOException {
		send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
