package hosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the app's weather service and recommended-apps service, on this machine, where the
 * app's api.properties points (127.0.0.1:18766): the location API (areas nearest a position, or a
 * prefecture's areas, from the area table given to it), the recommended-apps API (the apps and
 * the rating prompt's login-day count given to it), and an S3-style object store (GET /bucket/key)
 * holding the weather objects put into it.
 */
public final class TenkiServer {

	/** The port in the app's api.properties. */
	public static final int PORT = 18766;

	private static final class Area {
		String metsCode, name, prefCode, prefName;
		double lat, lon;
		boolean isJapan;
	}

	private final HttpServer mServer;
	private final String mApiKey;
	private final List<Area> mAreas = new CopyOnWriteArrayList<Area>();
	private final List<String> mApps = new CopyOnWriteArrayList<String>();
	private volatile int mShowRatingDialogCnt;
	private final Map<String, byte[]> mObjects = new ConcurrentHashMap<String, byte[]>();

	private TenkiServer(String apiKey) throws IOException {
		mApiKey = apiKey;
		mServer = SdsServer.bind(PORT);
		mServer.createContext("/api/location/gps", new Api() {
			@Override
			String answer(final Map<String, String> query) {
				final double lat = Double.parseDouble(query.get("lat"));
				final double lon = Double.parseDouble(query.get("lon"));
				final List<Area> nearest = new ArrayList<Area>(mAreas);
				Collections.sort(nearest, new Comparator<Area>() {
					@Override
					public int compare(Area a, Area b) {
						return Double.compare(distance(a, lat, lon), distance(b, lat, lon));
					}
				});
				final int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 1;
				return areas(nearest.subList(0, Math.min(count, nearest.size())), "\"lat\":\"" + lat + "\",\"lon\":\"" + lon + "\",");
			}
		});
		mServer.createContext("/api/location/pref", new Api() {
			@Override
			String answer(Map<String, String> query) {
				final List<Area> found = new ArrayList<Area>();
				for (Area area : mAreas) {
					if (area.prefCode.equals(query.get("pref"))) {
						found.add(area);
					}
				}
				return areas(found, "\"pref_code\":\"" + query.get("pref") + "\",");
			}
		});
		mServer.createContext("/api/recommend/apps", new Api() {
			@Override
			String answer(Map<String, String> query) {
				return "{\"update_date\":\"20260101\",\"show_rating_dialog_cnt\":" + mShowRatingDialogCnt + ",\"apps\":[" + join(mApps) + "]}";
			}
		});
		mServer.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// Every request method gets the object here, with no check of the request's
				// signature and a Content-Type that is always application/json; S3 acts on the
				// method (a PUT stores, a DELETE removes), checks the signature and returns the
				// content type the object was stored with.
				final byte[] object = mObjects.get(exchange.getRequestURI().getPath());
				final byte[] body = object != null ? object
						: "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>".getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", object != null ? "application/json" : "application/xml");
				if (object != null) {
					exchange.getResponseHeaders().set("ETag", "\"" + md5(object) + "\"");
				}
				exchange.sendResponseHeaders(object != null ? 200 : 404, body.length);
				final OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		mServer.start();
	}

	/** Starts it, answering requests that carry this API key. */
	public static TenkiServer start(String apiKey) throws IOException {
		return new TenkiServer(apiKey);
	}

	public void stop() {
		mServer.stop(0);
	}

	public void addArea(String metsCode, String name, String prefCode, String prefName, double lat, double lon, boolean isJapan) {
		final Area area = new Area();
		area.metsCode = metsCode;
		area.name = name;
		area.prefCode = prefCode;
		area.prefName = prefName;
		area.lat = lat;
		area.lon = lon;
		area.isJapan = isJapan;
		mAreas.add(area);
	}

	/** An app to recommend, as the JSON object the service lists. */
	public void addApp(String appJson) {
		mApps.add(appJson);
	}

	/** The login days of a week after which the app asks for a rating, as the recommended-apps answer gives it. */
	public void setShowRatingDialogCnt(int count) {
		mShowRatingDialogCnt = count;
	}

	public void putObject(String bucket, String key, String body) {
		mObjects.put("/" + bucket + "/" + key, body.getBytes(StandardCharsets.UTF_8));
	}

	private abstract class Api implements HttpHandler {
		abstract String answer(Map<String, String> query);

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			final Map<String, String> query = SdsServer.parseForm(exchange.getRequestURI().getRawQuery());
			SdsServer.reply(exchange, mApiKey.equals(query.get("key")) ? answer(query)
					: "{\"data\":{\"result\":1,\"error\":{\"error_code\":\"401\",\"message\":\"unknown key\"}}}");
		}
	}

	private static double distance(Area area, double lat, double lon) {
		final double dLat = area.lat - lat;
		final double dLon = (area.lon - lon) * Math.cos(Math.toRadians(lat));
		return dLat * dLat + dLon * dLon;
	}

	private static String areas(List<Area> areas, String head) {
		final List<String> items = new ArrayList<String>();
		for (Area area : areas) {
			items.add("{\"is_japan\":" + area.isJapan + ",\"mets_code\":\"" + area.metsCode + "\",\"name\":\"" + area.name + "\",\"pref_code\":\""
					+ area.prefCode + "\",\"pref_name\":\"" + area.prefName + "\",\"lat\":\"" + area.lat + "\",\"lon\":\"" + area.lon + "\"}");
		}
		return "{\"data\":{\"result\":0," + head + "\"count\":\"" + items.size() + "\",\"item\":[" + join(items) + "]}}";
	}

	private static String join(List<String> parts) {
		final StringBuilder joined = new StringBuilder();
		for (String part : parts) {
			joined.append(joined.length() > 0 ? "," : "").append(part);
		}
		return joined.toString();
	}

	private static String md5(byte[] bytes) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
