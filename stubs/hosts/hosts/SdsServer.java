package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the maker's SDS server, on this machine: the app reaches it through the manifest
 * meta-data R2_SDS_SERVER_URL (http://127.0.0.1:18765/sds-api).
 * GET application/ answers the version and notice entries held for the asked app id,
 * POST opinion/ keeps the feedback it gets, POST report/ keeps the crash reports.
 */
public final class SdsServer {

	/** The port of R2_SDS_SERVER_URL in the manifest. */
	public static final int PORT = 18765;

	private final HttpServer mServer;
	private final Map<String, String> mApplications = new ConcurrentHashMap<String, String>();
	public final List<Map<String, String>> opinions = new CopyOnWriteArrayList<Map<String, String>>();
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();
	public final AtomicInteger applicationRequests = new AtomicInteger();
	/** The status the server answers kept feedback and reports with. */
	public volatile String keptStatus = "OK";

	private SdsServer() throws IOException {
		mServer = bind(PORT);
		mServer.createContext("/sds-api/application/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				applicationRequests.incrementAndGet();
				final String application = mApplications.get(String.valueOf(parseForm(exchange.getRequestURI().getRawQuery()).get("appIdText")));
				reply(exchange, application == null ? results(0, "") : results(1, ",\"application\":" + application));
			}
		});
		mServer.createContext("/sds-api/opinion/", new Keeper(opinions));
		mServer.createContext("/sds-api/report/", new Keeper(reports));
		mServer.start();
	}

	public static SdsServer start() throws IOException {
		return new SdsServer();
	}

	public void stop() {
		mServer.stop(0);
	}

	/**
	 * What the server holds for an app: the JSON object with its "version" and "notification" arrays.
	 */
	public void putApplication(String appId, String applicationJson) {
		mApplications.put(appId, applicationJson);
	}

	private static String results(int returned, String rest) {
		return results(returned, "OK", rest);
	}

	private static String results(int returned, String status, String rest) {
		return "{\"results\":{\"api_version\":\"1.0\",\"results_available\":" + returned + ",\"results_returned\":" + returned
				+ ",\"results_start\":1,\"status\":\"" + status + "\",\"message\":null" + rest + "}}";
	}

	private final class Keeper implements HttpHandler {
		private final List<Map<String, String>> mKept;

		Keeper(List<Map<String, String>> kept) {
			mKept = kept;
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			final ByteArrayOutputStream body = new ByteArrayOutputStream();
			final InputStream in = exchange.getRequestBody();
			final byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0; ) {
				body.write(buf, 0, n);
			}
			mKept.add(parseForm(body.toString("UTF-8")));
			reply(exchange, results(1, keptStatus, ""));
		}
	}

	/**
	 * A server on this machine's port, waiting while another run on the machine holds it.
	 */
	static HttpServer bind(int port) throws IOException {
		final long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException busy) {
				if (System.currentTimeMillis() > end) {
					throw busy;
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}
	}

	static Map<String, String> parseForm(String form) throws UnsupportedEncodingException {
		final Map<String, String> values = new LinkedHashMap<String, String>();
		if (form != null && form.length() > 0) {
			for (String pair : form.split("&")) {
				final int eq = pair.indexOf('=');
				values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return values;
	}

	static void reply(HttpExchange exchange, String json) throws IOException {
		final byte[] bytes = json.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		final OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
