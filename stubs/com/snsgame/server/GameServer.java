// Stand-in for the game's server: a small HTTP server at the URLs of res/raw/systeminfo.json on this machine.
// It answers getStatus3.php (signed as the engine signs), getItemList.php, syncSave2.php, paySendAndroid.php,
// the stat links, and serves the remote files under the image URL.
package com.snsgame.server;

import com.evsara.snsutils.MD5Util;
import com.snsgame.engine.GameEngine;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameServer {
	public static final int ITEM_VERSION = 3;
	private static HttpServer server = null;
	private static String gamePath;
	private static String statURL;
	private static int nextUserID = 1000;
	private static final Map<String, String> sessions = new HashMap<String, String>();
	private static final Set<String> paidOrders = new HashSet<String>();
	// what a test may set or read
	public static final Map<String, JSONObject> saves = new HashMap<String, JSONObject>();
	public static JSONObject statusExtras = new JSONObject();
	public static boolean badHash = false;
	public static JSONArray remoteFiles;
	public static int itemListRequests = 0;

	public static synchronized void start() throws Exception {
		reset();
		if (server != null) {
			return;
		}
		JSONObject info = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/res/raw/systeminfo.json")), StandardCharsets.UTF_8));
		URI game = new URI(info.getString("kGameServerURL"));
		gamePath = game.getPath();
		statURL = info.getString("kGameServerURL") + "stat.php";
		final String imagePath = new URI(info.getString("kImageServerURL")).getPath() + "general/";
		server = HttpServer.create(new InetSocketAddress(game.getHost(), game.getPort()), 0);
		server.createContext(gamePath, exchange -> {
			try {
				handle(exchange);
			} catch (Exception e) {
				reply(exchange, 500, "{}", null);
			}
		});
		server.createContext(imagePath, exchange -> {
			String name = exchange.getRequestURI().getPath().substring(imagePath.length());
			reply(exchange, 200, "remote file " + name, null);
		});
		server.start();
	}

	public static synchronized void reset() throws Exception {
		saves.clear();
		statusExtras = new JSONObject();
		badHash = false;
		itemListRequests = 0;
		remoteFiles = new JSONArray("[{\"ID\":\"1\",\"RemoteFile\":\"machine1.dat\",\"RemoteFileVer\":1,\"FormatVer\":\"2\"}]");
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static Map<String, String> params(HttpExchange exchange) throws Exception {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String body, String hash) throws java.io.IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		if (hash != null) {
			exchange.getResponseHeaders().add("Sg-Hash-Info", hash);
		}
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static String day(long offsetDays) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offsetDays * 86400000L));
	}

	private static JSONObject task(int id, String subID, String periodType, int durationHour) throws Exception {
		return new JSONObject().put("ID", String.valueOf(id)).put("startTime", day(-10)).put("endTime", day(20)).put("subID", subID)
				.put("periodType", periodType).put("durationHour", String.valueOf(durationHour));
	}

	private static synchronized void handle(HttpExchange exchange) throws Exception {
		String api = exchange.getRequestURI().getPath().substring(gamePath.length());
		Map<String, String> p = params(exchange);
		JSONObject resp = new JSONObject();
		if (api.equals("getStatus3.php")) {
			String userID = p.get("userID");
			String secret = String.format("%s-%s-%s-%s", p.get("hmac"), p.get("time"), userID, p.get("clientVer"));
			if (!GameEngine.sign(MD5Util.getMD5String(secret)).equals(p.get("sig"))) {
				reply(exchange, 403, "{\"error\":\"bad signature\"}", null);
				return;
			}
			if (userID == null) {
				userID = String.valueOf(nextUserID++);
			}
			String sessionKey = UUID.randomUUID().toString();
			sessions.put(sessionKey, userID);
			JSONObject save = saves.get(userID);
			resp.put("userID", userID).put("sessionKey", sessionKey).put("itemVer", ITEM_VERSION).put("saveID", save == null ? 0 : save.getInt("saveID"))
					.put("kFlurryAppIdKeyAndroid", "flurry-key").put("kTapjoyAppIDKeyAndroid", "tapjoy-app").put("kTapjoyAppSecretAndroid", "tapjoy-secret")
					.put("kGetJarAppToken", "getjar-token").put("kGetJarEncryptionKey", "getjar-key")
					.put("kTopStatLinkLogin", statURL).put("kTopStatLinkPayment", statURL);
			for (Iterator<String> it = statusExtras.keys(); it.hasNext();) {
				String key = it.next();
				resp.put(key, statusExtras.get(key));
			}
			String body = resp.toString();
			reply(exchange, 200, body, badHash ? "0" : GameEngine.sign(MD5Util.getMD5String(body)));
			return;
		} else if (api.equals("getItemList.php")) {
			itemListRequests++;
			JSONArray tasks = new JSONArray().put(task(1, "all", "", 0)).put(task(2, "all", "week", 0)).put(task(3, "1,2", "month", 0))
					.put(task(4, "99", "", 0)).put(task(5, "all", "week", 1));
			resp.put("itemVer", ITEM_VERSION).put("item_tasklist", tasks).put("item_remotefiles", remoteFiles);
		} else if (api.equals("syncSave2.php")) {
			String userID = sessions.get(p.get("sessionKey"));
			JSONObject save = saves.get(userID);
			if (userID != null && "save".equals(p.get("action"))) {
				saves.put(userID, new JSONObject().put("saveID", Integer.parseInt(p.get("saveID"))).put("saveInfo", p.get("saveInfo")));
				resp.put("success", 1).put("saveID", Integer.parseInt(p.get("saveID")));
			} else if (save != null && "load".equals(p.get("action"))) {
				resp = new JSONObject(save.toString()).put("success", 1);
			} else {
				resp.put("success", 0);
			}
		} else if (api.equals("paySendAndroid.php")) {
			resp.put("success", paidOrders.add(p.get("tid")) ? 1 : 0);
		} else {
			resp.put("success", 1);
		}
		reply(exchange, 200, resp.toString(), null);
	}
}
