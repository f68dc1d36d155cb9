/*
 * Stand-in for the app's API and web servers, which can't be had here. It answers every host
 * the app calls (stubs/hosts maps them to this machine) over http on port 80 and https on port
 * 443, computing each answer from the request and the data in stubs/server/data.json. What the
 * app sends (clicks, notes, payments, devices) is kept in memory until the next start().
 * Requests that carry a member's data (smart login, click history, notes, account details and
 * payments) are answered only over https; over http they get 403.
 */
package com.ixlerex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubServer implements HttpHandler {

	private static StubServer running;
	private static final Set<String> MEMBER_DATA = Set.of("/payment_request_app.php", "smartlogin", "smartlogindeals",
			"fetchClickHistory", "updateAddNote", "fetchAccountDetails");
	private JSONObject data;

	/** Starts the server once, and (re)loads its data from the data file on every call. */
	public static synchronized StubServer start() throws Exception {
		if (running == null) {
			running = new StubServer();
		}
		running.load();
		return running;
	}

	private StubServer() throws Exception {
		char[] password = "stubpass".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress local = InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 });
		HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer server : new HttpServer[] { HttpServer.create(new InetSocketAddress(local, 80), 50), https }) {
			server.createContext("/", this);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
	}

	private synchronized void load() throws IOException, JSONException {
		data = new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data"))), StandardCharsets.UTF_8));
	}

	/** A table of the data as the server holds it now, e.g. "clicks", "payments" or "devices". */
	public synchronized JSONArray table(String name) {
		return data.optJSONArray(name);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		if ("POST".equals(exchange.getRequestMethod())) {
			params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String path = exchange.getRequestURI().getPath();
		String type = "application/json";
		byte[] body;
		int status = 200;
		try {
			if (path.startsWith("/images/")) {
				type = "image/png";
				body = placeholder(path);
			} else if (!(exchange instanceof HttpsExchange)
					&& (MEMBER_DATA.contains(path) || path.equals("/api/index.php") && MEMBER_DATA.contains(String.valueOf(params.get("action"))))) {
				status = 403;
				body = "https only".getBytes(StandardCharsets.UTF_8);
			} else if (data.getJSONObject("pages").has(path)) {
				type = "text/html";
				body = data.getJSONObject("pages").getString(path).getBytes(StandardCharsets.UTF_8);
			} else {
				String reply = answer(path, params);
				status = reply == null ? 404 : 200;
				body = (reply == null ? "not found" : reply).getBytes(StandardCharsets.UTF_8);
			}
		} catch (JSONException e) {
			status = 500;
			body = e.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private synchronized String answer(String path, Map<String, String> p) throws JSONException {
		if (path.equals("/payment_request_app.php")) {
			return paymentRequest(p);
		}
		if (path.equals("/product_search_webservice.php")) {
			JSONArray found = new JSONArray();
			for (JSONObject product : rows("products")) {
				if (contains(product.getString("p_name"), p.get("q"))) {
					found.put(product);
				}
			}
			return found.toString();
		}
		if (!path.equals("/api/index.php")) {
			return null;
		}
		String action = String.valueOf(p.get("action"));
		JSONArray out = new JSONArray();
		switch (action) {
		case "fetchWebsites":
			for (JSONObject store : rows("stores")) {
				if (store.optBoolean("top")) {
					out.put(pick(store, "retailer_id", "image", "title", "cash_back"));
				}
			}
			return out.toString();
		case "fetchFeatured":
			for (JSONObject store : rows("stores")) {
				if (store.optBoolean("featured")) {
					out.put(pick(store, "retailer_id", "title", "cash_back", "description").put("img_path", store.getString("image")));
				}
			}
			return out.toString();
		case "searchStores":
		case "fetchCategoryStores":
			for (JSONObject store : rows("stores")) {
				boolean match = action.equals("searchStores") ? contains(store.getString("title"), p.get("search_key"))
						: store.getString("category_id").equals(p.get("category_id"));
				if (match) {
					out.put(pick(store, "retailer_id", "image", "title", "cash_back").put("img_link", store.getString("url")));
				}
			}
			return out.length() == 0 && action.equals("fetchCategoryStores") ? "0" : out.toString();
		case "fetchStoreDetail":
			JSONObject store = store(p.get("store_id"));
			if (store != null) {
				out.put(pick(store, "retailer_id", "image", "title", "cash_back", "description", "url")
						.put("img_link", store.getString("url"))
						.put("cashback_conditions", encode(store.getString("cashback_conditions"))));
			}
			return out.toString();
		case "fetchStoreCoupons":
		case "fetchCoupons":
			for (JSONObject coupon : rows("coupons")) {
				JSONObject owner = store(coupon.getString("retailer_id"));
				if (action.equals("fetchCoupons") || owner.getString("retailer_id").equals(p.get("store_id"))) {
					String image = coupon.getString("image_URL");
					out.put(new JSONObject(coupon.toString()).put("title", owner.getString("title")).put("click_url", owner.getString("url"))
							.put("target_url", owner.getString("url")).put("img_path", image.isEmpty() ? owner.getString("image") : image));
				}
			}
			return out.toString();
		case "fetchCategories":
			return data.getJSONArray("categories").toString();
		case "fetchSlider":
			return data.getJSONArray("slider").toString();
		case "fetchPaymentMethod":
			return data.getJSONArray("payment_methods").toString();
		case "fetchHotDeals":
			for (JSONObject deal : rows("hot_deals")) {
				long diff = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(deal.getString("expiry")));
				if (diff >= 0) {
					out.put(pick(deal, "retailer_id", "img_path", "cash_back", "our_price", "store_price", "title", "offer_url_id")
							.put("diff", String.valueOf(diff)));
				}
			}
			return out.toString();
		case "smartlogin":
		case "smartlogindeals":
			return smartLogin(p, action.equals("smartlogin") ? p.get("retailer_id") : dealRetailer(p.get("offer_id")));
		case "fetchClickHistory":
			int index = Integer.parseInt(p.getOrDefault("index", "0"));
			int seen = 0;
			for (JSONObject click : rows("clicks")) {
				if (click.getString("customers_id").equals(p.get("userid")) && seen++ >= index && out.length() < 20) {
					JSONObject row = new JSONObject(click.toString()).put("click_id", click.getString("click_number"));
					out.put(row.put("title", store(click.getString("retailer_id")).getString("title")));
				}
			}
			return out.toString();
		case "updateAddNote":
			for (JSONObject click : rows("clicks")) {
				if (click.getString("click_number").equals(p.get("click")) && click.getString("customers_id").equals(p.get("userid"))) {
					click.put("notes", p.get("notes")).put("ordersubtotal", p.get("total")).put("ordernumber", p.get("orderno"))
							.put("product_name", p.get("pname"));
					return "1";
				}
			}
			return "0";
		case "fetchAccountDetails":
			return customer(p.get("userid")) == null ? "[]" : new JSONArray().put(account(p.get("userid"))).toString();
		case "putGCM":
			data.getJSONArray("devices").put(new JSONObject().put("deviceid", p.get("deviceid")).put("imei", p.get("imei"))
					.put("mtype", p.get("mtype")));
			return "1";
		default:
			return null;
		}
	}

	/** Records a click for a known store and gives its number and tracking link. */
	private String smartLogin(Map<String, String> p, String retailerId) throws JSONException {
		JSONObject store = store(retailerId);
		if (store == null) {
			return new JSONObject().put("click_number", "").put("tracking_link", "").toString();
		}
		String user = p.getOrDefault("cust_id", "");
		for (JSONObject customer : rows("customers")) {
			if (user.isEmpty() && customer.getString("email").equalsIgnoreCase(p.getOrDefault("email", ""))) {
				user = customer.getString("customers_id");
			}
		}
		JSONArray clicks = data.getJSONArray("clicks");
		String number = String.valueOf(1001 + clicks.length());
		Date now = new Date();
		clicks.put(new JSONObject().put("click_number", number).put("customers_id", user).put("retailer_id", retailerId)
				.put("email", p.getOrDefault("email", "")).put("login_type", p.getOrDefault("login_type", ""))
				.put("click_date", new SimpleDateFormat("yyyy-MM-dd").format(now)).put("click_time", new SimpleDateFormat("HH:mm").format(now))
				.put("notes", "").put("ordersubtotal", "").put("ordernumber", "").put("product_name", ""));
		return new JSONObject().put("click_number", number).put("tracking_link", store.getString("url") + "?click=" + number).toString();
	}

	private String dealRetailer(String offerId) throws JSONException {
		for (JSONObject deal : rows("hot_deals")) {
			if (deal.getString("offer_url_id").equals(offerId)) {
				return deal.getString("retailer_id");
			}
		}
		return null;
	}

	/** Balances and the confirmed and pending lists follow from the customer's stored rows. */
	private JSONObject account(String userId) throws JSONException {
		JSONObject account = new JSONObject();
		String[] lists = { "cashback_all", "cashback_confirm", "cashback_pending", "referral_all", "referral_confirm",
				"referral_pending", "payment" };
		for (String list : lists) {
			account.put(list, new JSONArray());
		}
		double available = 0, pending = 0;
		for (String table : new String[] { "cashback", "referrals" }) {
			String prefix = table.equals("cashback") ? "cashback_" : "referral_";
			for (JSONObject row : rows(table)) {
				if (row.getString(table.equals("cashback") ? "customers_id" : "referrer_id").equals(userId)) {
					double cash = row.getDouble(table.equals("cashback") ? "extra_cash" : "approved_cash");
					boolean confirmed = row.getString("status").equals("Confirmed");
					available += confirmed ? cash : 0;
					pending += confirmed ? 0 : cash;
					account.getJSONArray(prefix + "all").put(row);
					account.getJSONArray(prefix + (confirmed ? "confirm" : "pending")).put(row);
				}
			}
		}
		for (JSONObject payment : rows("payments")) {
			if (payment.getString("customers_id").equals(userId)) {
				available -= payment.getDouble("approved_cash");
				account.getJSONArray("payment").put(payment);
			}
		}
		String cash = String.format("%.2f", available);
		return account.put("cash_available", cash).put("cash_pending", String.format("%.2f", pending))
				.put("approved_cash", cash).put("flipkart_cash", "0.00").put("cash_remaining", cash);
	}

	/** A payment is recorded only for a known customer whose available cash covers it. */
	private String paymentRequest(Map<String, String> p) throws JSONException {
		String userId = p.getOrDefault("customers_id", "");
		String amountText = p.containsKey("donationamount") ? p.get("donationamount") : p.getOrDefault("approved_cash", "");
		double amount;
		try {
			amount = Double.parseDouble(amountText);
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (customer(userId) == null || amount <= 0 || amount > account(userId).getDouble("cash_available")) {
			return new JSONObject().put("status", "refused").toString();
		}
		JSONArray payments = data.getJSONArray("payments");
		payments.put(new JSONObject().put("customers_id", userId).put("transaction_id", "T" + (payments.length() + 1))
				.put("payment_type", p.getOrDefault("paymentType", "")).put("approved_cash", String.format("%.2f", amount))
				.put("payment_date", LocalDate.now().toString()).put("status", "Pending").put("request", new JSONObject(p)));
		return new JSONObject().put("status", "updated").toString();
	}

	private JSONObject customer(String userId) throws JSONException {
		for (JSONObject customer : rows("customers")) {
			if (customer.getString("customers_id").equals(userId)) {
				return customer;
			}
		}
		return null;
	}

	private JSONObject store(String retailerId) throws JSONException {
		for (JSONObject store : rows("stores")) {
			if (store.getString("retailer_id").equals(retailerId)) {
				return store;
			}
		}
		return null;
	}

	private List<JSONObject> rows(String table) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = data.getJSONArray(table);
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static JSONObject pick(JSONObject from, String... keys) throws JSONException {
		JSONObject row = new JSONObject();
		for (String key : keys) {
			row.put(key, from.getString(key));
		}
		return row;
	}

	private static boolean contains(String text, String key) {
		return key != null && text.toLowerCase().contains(key.trim().toLowerCase());
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (!pair.isEmpty()) {
					int eq = pair.indexOf('=');
					String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
					params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return params;
	}

	/** A plain picture of one colour, which follows from the image's name. */
	private static byte[] placeholder(String path) throws IOException {
		BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		int rgb = 0x404040 | (path.hashCode() & 0xBFBFBF);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 32; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}
}
