/*
 * Replacement for the publisher's server, which can't be had here: the API under CST_API_CHECK1, the
 * account pages under LOGIN_WEBVIEW_URL, covers, banners and link pages, answered from the catalogue
 * and publication sources in stubs/server/data and from what each customer has done since start.
 */
package com.evsalia.tabook.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplacementServer {

	/** Where the catalogue, the publication sources and the static files lie (relative to the project). */
	static final File DATA = new File(System.getProperty("replacement.server.data", "stubs/server/data"));

	private static ReplacementServer sInstance;

	private final HttpServer mHttp;
	/** http://host:port/ of this server, from CST_API_CHECK1 */
	private final String mBase;
	private final String mApiPath;
	private final String mAccountPath;
	private final SecureRandom mRandom = new SecureRandom();
	/** set when a server of another class loader took the port over */
	private volatile boolean mStopped;

	// the data
	private JSONObject mCatalogue;
	private Map<Integer, JSONObject> mIssues;
	// the state: customers, devices, sessions, vouchers
	private Map<Integer, Customer> mCustomers;
	private Map<String, Customer> mDeviceCustomers;
	private Map<String, Integer> mDeviceIds;
	private Map<String, String> mDeviceSalts;
	private Map<String, Session> mSessions;
	private Map<String, Session> mRestrictedSessions;
	private Map<String, Integer> mVoucherUses;
	private int mNextCustomerId;

	static class Customer {
		final int id;
		String email, password;
		int maxDevices;
		final Set<Integer> issues = new TreeSet<Integer>();
		final Set<String> subscriptions = new TreeSet<String>();
		/** store purchases reported through setCredits and not yet turned into an issue or subscription */
		final Set<String> credits = new TreeSet<String>();
		final Set<String> devices = new LinkedHashSet<String>();
		/** issue id -> update_ts of the last download */
		final Map<Integer, Integer> downloaded = new HashMap<Integer, Integer>();

		Customer(int id) {
			this.id = id;
		}
	}

	static class Session {
		final Customer customer;
		final String uid;

		Session(Customer customer, String uid) {
			this.customer = customer;
			this.uid = uid;
		}
	}

	/** Starts the server; later calls do nothing while it runs. */
	public static synchronized void start() {
		if (sInstance != null && !sInstance.mStopped) {
			return;
		}
		try {
			sInstance = new ReplacementServer(loadConfig());
		} catch (IOException e) {
			throw new IllegalStateException("replacement server can't start", e);
		}
	}

	public static void main(String[] args) {
		start();
		System.out.println("Replacement server on " + sInstance.mBase + " (data " + DATA.getAbsolutePath() + ")");
	}

	// ---- for tests only ----

	/** Forgets all state (customers' purchases, devices, sessions, vouchers) and reloads the data. */
	public static synchronized void reset() {
		start();
		sInstance.load();
	}

	/** Forgets every session, as when the server restarts: the next call of the app gets "session does not exist". */
	public static synchronized void forgetSessions() {
		start();
		synchronized (sInstance) {
			sInstance.mSessions.clear();
			sInstance.mRestrictedSessions.clear();
		}
	}

	/** The ids of the issues the customer owns (bought, obtained, redeemed, restored), not those its subscriptions cover. */
	public static synchronized Set<Integer> ownedIssues(int customerId) {
		start();
		synchronized (sInstance) {
			Customer c = sInstance.mCustomers.get(customerId);
			return c == null ? new TreeSet<Integer>() : new TreeSet<Integer>(c.issues);
		}
	}

	/** The subscription identifiers the customer holds. */
	public static synchronized Set<String> subscriptions(int customerId) {
		start();
		synchronized (sInstance) {
			Customer c = sInstance.mCustomers.get(customerId);
			return c == null ? new TreeSet<String>() : new TreeSet<String>(c.subscriptions);
		}
	}

	/** Publishes a new version of the issue (its update_ts moves on), so customers who downloaded it see an update. */
	public static synchronized void publishUpdate(int issueId) {
		start();
		synchronized (sInstance) {
			JSONObject issue = sInstance.mIssues.get(issueId);
			try {
				issue.put("update_ts", issue.getInt("update_ts") + 86400);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	// ---- setup ----

	private static Properties loadConfig() throws IOException {
		Properties props = new Properties();
		InputStream in = ReplacementServer.class.getClassLoader().getResourceAsStream("config.properties");
		if (in == null) {
			in = new FileInputStream("src/main/resources/config.properties");
		}
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	private ReplacementServer(Properties config) throws IOException {
		URL api = new URL(config.getProperty("CST_API_CHECK1"));
		mBase = api.getProtocol() + "://" + api.getHost() + ":" + api.getPort() + "/";
		mApiPath = api.getPath();
		mAccountPath = new URL(config.getProperty("LOGIN_WEBVIEW_URL")).getPath();
		load();
		takeOverPort();
		mHttp = HttpServer.create(new InetSocketAddress(api.getHost(), api.getPort()), 0);
		mHttp.createContext("/", this::handle);
		mHttp.setExecutor(Executors.newFixedThreadPool(8, r -> {
			Thread t = new Thread(r, "replacement-server");
			t.setDaemon(true);
			return t;
		}));
		mHttp.start();
	}

	/**
	 * Robolectric loads this class anew in each sandbox: a server started from another class loader
	 * in this JVM (or by main) is asked to stop so that this one can bind the port.
	 */
	private void takeOverPort() {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(mBase + "stop-replacement-server").openConnection();
			c.setRequestMethod("POST");
			c.getResponseCode();
			c.disconnect();
			Thread.sleep(200);
		} catch (IOException e) {
			// nothing listens there
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private synchronized void load() {
		try {
			mCatalogue = new JSONObject(new String(Files.readAllBytes(new File(DATA, "catalogue.json").toPath()), StandardCharsets.UTF_8));
			mIssues = new HashMap<Integer, JSONObject>();
			JSONArray issues = mCatalogue.getJSONArray("issues");
			for (int i = 0; i < issues.length(); i++) {
				mIssues.put(issues.getJSONObject(i).getInt("issue_id"), issues.getJSONObject(i));
			}
			mCustomers = new HashMap<Integer, Customer>();
			mDeviceCustomers = new HashMap<String, Customer>();
			mDeviceIds = new HashMap<String, Integer>();
			mDeviceSalts = new HashMap<String, String>();
			mSessions = new HashMap<String, Session>();
			mRestrictedSessions = new HashMap<String, Session>();
			mVoucherUses = new HashMap<String, Integer>();
			mNextCustomerId = 1000;
			JSONArray accounts = mCatalogue.getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject a = accounts.getJSONObject(i);
				Customer c = new Customer(a.getInt("customer_id"));
				c.email = a.getString("email");
				c.password = md5(a.getString("password"));
				c.maxDevices = a.getInt("max_devices");
				mCustomers.put(c.id, c);
			}
			JSONArray vouchers = mCatalogue.getJSONArray("vouchers");
			for (int i = 0; i < vouchers.length(); i++) {
				mVoucherUses.put(vouchers.getJSONObject(i).getString("code"), vouchers.getJSONObject(i).getInt("uses"));
			}
		} catch (IOException e) {
			throw new IllegalStateException("can't read " + DATA, e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad catalogue.json", e);
		}
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/stop-replacement-server")) {
				mStopped = true;
				send(ex, 200, "text/plain", "stopping".getBytes(StandardCharsets.UTF_8));
				new Thread(() -> mHttp.stop(0)).start();
			} else if (path.startsWith(mApiPath)) {
				api(ex, path.substring(mApiPath.length()));
			} else if (path.startsWith(mAccountPath)) {
				account(ex, path.substring(mAccountPath.length()));
			} else {
				file(ex, path);
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** {publisherId}/{script}.php */
	private void api(HttpExchange ex, String rest) throws IOException, JSONException {
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String[] parts = rest.split("/");
		String script = parts.length == 2 ? parts[1] : "";
		if (!parts[0].equals(mCatalogue.getString("publisher_id"))) {
			if (script.equals("generate_api.php")) {
				send(ex, 404, "text/plain", "unknown publisher".getBytes(StandardCharsets.UTF_8));
			} else {
				json(ex, error("unknown publisher"));
			}
			return;
		}
		if (script.equals("authenticate.php")) {
			json(ex, authenticate(q.get("uid"), q.get("email"), q.get("password")));
			return;
		}
		if (script.equals("getLanguages.php")) {
			// answered for any session: the app would store an error object as a language
			json(ex, mCatalogue.getJSONObject("languages"));
			return;
		}
		Session s;
		synchronized (this) {
			s = mSessions.get(String.valueOf(q.get("session_id")));
		}
		if (script.equals("generate_api.php")) {
			generate(ex, s, q);
			return;
		}
		if (s == null) {
			json(ex, error("session does not exist"));
			return;
		}
		if (script.equals("setRestorePurchase.php")) {
			byte[] body = readAll(ex.getRequestBody());
			json(ex, restore(s.customer, query(new String(body, StandardCharsets.UTF_8)).get("data")));
			return;
		}
		Object answer;
		synchronized (this) {
			switch (script) {
				case "getTopic.php": answer = topics(); break;
				case "getTitle.php": answer = mCatalogue.getJSONArray("titles"); break;
				case "getGroup.php": answer = mCatalogue.getJSONArray("groups"); break;
				case "getBanner.php": answer = banners(); break;
				case "getLibrary.php": answer = library(s.customer, q.get("title_id")); break;
				case "getPurchasedBooks.php": answer = purchasedBooks(s.customer, q.get("title_id")); break;
				case "setPurchaseIssue.php": answer = purchaseIssue(s.customer, q.get("issue_id")); break;
				case "setCredits.php": answer = credits(s.customer, q.get("receipt"), q.get("identifier"), q.get("store")); break;
				case "setPurchaseSubscription.php": answer = purchaseSubscription(s.customer, q.get("identifier")); break;
				case "setVoucher.php": answer = voucher(s.customer, q.get("code")); break;
				default:
					send(ex, 404, "text/plain", ("no such call " + script).getBytes(StandardCharsets.UTF_8));
					return;
			}
		}
		json(ex, answer);
	}

	// ---- the API calls ----

	private synchronized JSONObject authenticate(String uid, String email, String password) throws JSONException {
		if (uid == null || uid.isEmpty()) {
			return error("no uid");
		}
		Customer customer;
		if (email == null || email.isEmpty()) {
			customer = mDeviceCustomers.get(uid);
			if (customer == null) {
				customer = new Customer(mNextCustomerId++);
				mCustomers.put(customer.id, customer);
				mDeviceCustomers.put(uid, customer);
			}
		} else {
			customer = account(email);
			if (customer == null || !customer.password.equalsIgnoreCase(String.valueOf(password))) {
				return error("invalid credentials");
			}
			if (!customer.devices.contains(uid) && customer.devices.size() >= customer.maxDevices) {
				String sessionId = newId();
				mRestrictedSessions.put(sessionId, new Session(customer, uid));
				return new JSONObject().put("success", true).put("restricted", true).put("session_id", sessionId);
			}
			customer.devices.add(uid);
		}
		if (!mDeviceIds.containsKey(uid)) {
			mDeviceIds.put(uid, mDeviceIds.size() + 1);
			mDeviceSalts.put(uid, newId().substring(0, 16));
		}
		String sessionId = newId();
		mSessions.put(sessionId, new Session(customer, uid));
		return new JSONObject().put("success", true).put("session_id", sessionId).put("customer_id", customer.id)
				.put("device_id", mDeviceIds.get(uid)).put("drm_salt", mDeviceSalts.get(uid));
	}

	private JSONArray topics() throws JSONException {
		JSONArray topics = new JSONArray();
		JSONArray data = mCatalogue.getJSONArray("topics");
		for (int i = 0; i < data.length(); i++) {
			topics.put(new JSONObject(data.getJSONObject(i).toString()).put("selected", "0"));
		}
		return topics;
	}

	private JSONArray banners() throws JSONException {
		JSONArray banners = new JSONArray();
		JSONArray data = mCatalogue.getJSONArray("banners");
		for (int i = 0; i < data.length(); i++) {
			JSONObject b = data.getJSONObject(i);
			String url = b.getString("url");
			banners.put(new JSONObject().put("id", b.getInt("id")).put("image", mBase + "banners/" + b.getInt("id") + ".png")
					.put("update_ts", b.getInt("update_ts")).put("target", b.getString("target"))
					.put("url", b.getString("target").equals("link") ? absolute(url) : url));
		}
		return banners;
	}

	private JSONArray library(Customer c, String titleId) throws JSONException {
		JSONArray library = new JSONArray();
		for (JSONObject data : sortedIssues()) {
			if (!ofTitle(data, titleId)) {
				continue;
			}
			JSONObject issue = new JSONObject(data.toString());
			JSONArray subscriptions = new JSONArray();
			boolean subscribed = false;
			JSONArray subs = mCatalogue.getJSONArray("subscriptions");
			for (int i = 0; i < subs.length(); i++) {
				JSONObject sub = subs.getJSONObject(i);
				if (sub.getInt("title_id") == data.getInt("title_id")) {
					subscriptions.put(new JSONObject().put("id", sub.getInt("id")).put("name", sub.getString("name"))
							.put("price", sub.getDouble("price")).put("appstore_identifier", sub.getString("appstore_identifier")));
					subscribed |= c.subscriptions.contains(sub.getString("appstore_identifier"));
				}
			}
			issue.put("subscription", subscriptions);
			issue.put("title_sort", title(data.getInt("title_id")).getInt("title_sort"));
			issue.put("cover", mBase + "covers/" + data.getInt("issue_id") + ".png");
			issue.put("hide_abo_button", subscriptions.length() == 0 || subscribed ? 1 : 0);
			issue.put("hide_single_button", entitled(c, data) ? 1 : 0);
			library.put(issue);
		}
		return library;
	}

	/** Every title is a key, so the object is never empty and every value has its "issue" array. */
	private JSONObject purchasedBooks(Customer c, String titleId) throws JSONException {
		JSONObject books = new JSONObject();
		JSONArray titles = mCatalogue.getJSONArray("titles");
		for (int i = 0; i < titles.length(); i++) {
			books.put(titles.getJSONObject(i).getString("title_id"), new JSONObject().put("issue", new JSONArray()));
		}
		for (JSONObject data : sortedIssues()) {
			if (ofTitle(data, titleId) && entitled(c, data)) {
				int id = data.getInt("issue_id");
				Integer downloadedTs = c.downloaded.get(id);
				books.getJSONObject(data.getString("title_id")).getJSONArray("issue").put(new JSONObject().put("issue_id", id)
						.put("autostart_reading", 0).put("update", downloadedTs != null && downloadedTs < data.getInt("update_ts") ? 1 : 0));
			}
		}
		return books;
	}

	/** A free issue is obtained; a paid one only after its store purchase was reported through setCredits. */
	private JSONObject purchaseIssue(Customer c, String issueId) throws JSONException {
		JSONObject issue = issue(issueId);
		if (issue == null) {
			return error("issue does not exist");
		}
		if (entitled(c, issue)) {
			return error("issue already purchased");
		}
		String sku = issue.getString("appstore_identifier");
		if (issue.getDouble("price") > 0 && !c.credits.remove(sku)) {
			return error("issue is not free");
		}
		c.issues.add(issue.getInt("issue_id"));
		return success();
	}

	/** A store purchase of an issue or a subscription: the receipt must name the identifier. */
	private JSONObject credits(Customer c, String receipt, String identifier, String store) throws JSONException {
		if (!"google".equals(store) || identifier == null || (issueBySku(identifier) == null && subscription(identifier) == null)) {
			return error("unknown identifier");
		}
		try {
			if (!identifier.equals(new JSONObject(String.valueOf(receipt)).optString("productId"))) {
				return error("invalid receipt");
			}
		} catch (JSONException e) {
			return error("invalid receipt");
		}
		c.credits.add(identifier);
		return success();
	}

	private JSONObject purchaseSubscription(Customer c, String identifier) throws JSONException {
		if (subscription(identifier) == null) {
			return error("unknown identifier");
		}
		if (!c.subscriptions.contains(identifier) && !c.credits.remove(identifier)) {
			return error("subscription not paid");
		}
		c.subscriptions.add(identifier);
		return success();
	}

	private JSONObject voucher(Customer c, String code) throws JSONException {
		JSONObject voucher = null;
		JSONArray vouchers = mCatalogue.getJSONArray("vouchers");
		for (int i = 0; i < vouchers.length(); i++) {
			if (vouchers.getJSONObject(i).getString("code").equalsIgnoreCase(String.valueOf(code).trim())) {
				voucher = vouchers.getJSONObject(i);
			}
		}
		if (voucher == null) {
			return error("invalid code");
		}
		String type = voucher.getString("type");
		if (!type.equals("issue") && !type.equals("subscription")) {
			return error("invalid voucher type");
		}
		String key = voucher.getString("code");
		if (mVoucherUses.get(key) <= 0) {
			return error("volume code exhausted");
		}
		mVoucherUses.put(key, mVoucherUses.get(key) - 1);
		JSONArray grants = voucher.getJSONArray("grants");
		for (int i = 0; i < grants.length(); i++) {
			if (type.equals("issue")) {
				c.issues.add(grants.getInt(i));
			} else {
				c.subscriptions.add(grants.getString(i));
			}
		}
		return success();
	}

	/** data: the store's purchase records, a JSON array of objects with "productId". */
	private synchronized JSONObject restore(Customer c, String data) throws JSONException {
		JSONArray purchases;
		try {
			purchases = new JSONArray(String.valueOf(data));
		} catch (JSONException e) {
			return error("invalid purchase data");
		}
		for (int i = 0; i < purchases.length(); i++) {
			String sku = purchases.getJSONObject(i).optString("productId");
			JSONObject issue = issueBySku(sku);
			if (issue != null) {
				c.issues.add(issue.getInt("issue_id"));
			} else if (subscription(sku) != null) {
				c.subscriptions.add(sku);
			}
		}
		return success();
	}

	/** generate_api.php: the zip of the issue's publication, its PDF locked with the device's DRM salt. */
	private void generate(HttpExchange ex, Session s, Map<String, String> q) throws IOException, JSONException {
		byte[] zip;
		synchronized (this) {
			JSONObject issue = issue(q.get("issue_id"));
			if (s == null) {
				send(ex, 403, "text/plain", "session does not exist".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!"generateSoldeBexIssue".equals(q.get("action")) || issue == null) {
				send(ex, 404, "text/plain", "no such issue or action".getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!entitled(s.customer, issue)) {
				send(ex, 403, "text/plain", "issue not purchased".getBytes(StandardCharsets.UTF_8));
				return;
			}
			File source = new File(DATA, "publications/" + issue.getInt("issue_id"));
			if (!source.isDirectory()) {
				send(ex, 404, "text/plain", "no publication for this issue".getBytes(StandardCharsets.UTF_8));
				return;
			}
			zip = PublicationPackage.zip(source, issue, title(issue.getInt("title_id")), mCatalogue.getString("publisher_id"),
					mDeviceSalts.get(s.uid), mBase);
			s.customer.downloaded.put(issue.getInt("issue_id"), issue.getInt("update_ts"));
		}
		send(ex, 200, "application/zip", zip);
	}

	// ---- account pages: {publisherId}/register|forgot/lang/{locale}/ and profile/lang/{locale}/session_id/{sid} ----

	private void account(HttpExchange ex, String rest) throws IOException, JSONException {
		String[] parts = rest.split("/");
		String page = parts.length > 1 ? parts[1] : "";
		Map<String, String> form = ex.getRequestMethod().equals("POST")
				? query(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)) : new HashMap<String, String>();
		StringBuilder body = new StringBuilder();
		synchronized (this) {
			if (page.equals("register")) {
				String email = form.get("email");
				if (email == null) {
					body.append("<form method=\"post\">E-mail <input name=\"email\"><br>Password <input name=\"password\" type=\"password\"><br>")
							.append("<input type=\"submit\" value=\"Create account\"></form>");
				} else if (email.isEmpty() || String.valueOf(form.get("password")).isEmpty() || account(email) != null) {
					body.append("<p>That e-mail address can't be registered.</p><p><a href=\"\">Try again</a></p>");
				} else {
					Customer c = new Customer(mNextCustomerId++);
					c.email = email;
					c.password = md5(form.get("password"));
					c.maxDevices = 3;
					mCustomers.put(c.id, c);
					body.append("<p>Account ").append(html(email)).append(" created. You can log in now.</p>");
				}
			} else if (page.equals("forgot")) {
				String email = form.get("email");
				if (email == null) {
					body.append("<form method=\"post\">E-mail <input name=\"email\"><input type=\"submit\" value=\"Reset password\"></form>");
				} else {
					body.append(account(email) == null ? "<p>No account has that e-mail address.</p>"
							: "<p>A reset link was sent to " + html(email) + ".</p>");
				}
			} else if (page.equals("profile") && parts.length > 5) {
				Session s = mSessions.containsKey(parts[5]) ? mSessions.get(parts[5]) : mRestrictedSessions.get(parts[5]);
				if (s == null) {
					body.append("<p>session does not exist</p>");
				} else {
					if (form.containsKey("release")) {
						s.customer.devices.clear();
					}
					body.append("<p>").append(s.customer.email == null ? "Device account" : html(s.customer.email)).append("</p><p>Issues:");
					for (JSONObject issue : sortedIssues()) {
						if (entitled(s.customer, issue)) {
							body.append(" ").append(html(issue.getString("issue_name"))).append(";");
						}
					}
					body.append("</p><p>Subscriptions: ").append(html(s.customer.subscriptions.toString())).append("</p>");
					if (s.customer.email != null) {
						body.append("<p>Devices in use: ").append(s.customer.devices.size()).append(" of ").append(s.customer.maxDevices).append("</p>")
								.append("<form method=\"post\"><input type=\"hidden\" name=\"release\" value=\"1\">")
								.append("<input type=\"submit\" value=\"Release all devices\"></form>");
					}
				}
			} else {
				send(ex, 404, "text/plain", "no such page".getBytes(StandardCharsets.UTF_8));
				return;
			}
		}
		String title = page.isEmpty() ? "" : Character.toUpperCase(page.charAt(0)) + page.substring(1);
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1>" + body + "<p><a href=\"ciao://view\">Done</a></p></body></html>";
		send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
	}

	/** covers/, banners/, links/ under data/static */
	private void file(HttpExchange ex, String path) throws IOException {
		File root = new File(DATA, "static");
		File f = new File(root, path);
		if (path.contains("..") || !f.isFile()) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = path.endsWith(".png") ? "image/png" : path.endsWith(".html") ? "text/html; charset=utf-8" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(f.toPath()));
	}

	// ---- helpers ----

	private Customer account(String email) {
		for (Customer c : mCustomers.values()) {
			if (c.email != null && c.email.equalsIgnoreCase(email.trim())) {
				return c;
			}
		}
		return null;
	}

	/** Owned, or covered by one of its subscriptions. */
	private boolean entitled(Customer c, JSONObject issue) throws JSONException {
		if (c.issues.contains(issue.getInt("issue_id"))) {
			return true;
		}
		JSONArray subs = mCatalogue.getJSONArray("subscriptions");
		for (int i = 0; i < subs.length(); i++) {
			if (subs.getJSONObject(i).getInt("title_id") == issue.getInt("title_id")
					&& c.subscriptions.contains(subs.getJSONObject(i).getString("appstore_identifier"))) {
				return true;
			}
		}
		return false;
	}

	private Iterable<JSONObject> sortedIssues() {
		return new TreeMap<Integer, JSONObject>(mIssues).values();
	}

	private static boolean ofTitle(JSONObject issue, String titleId) throws JSONException {
		return titleId == null || titleId.isEmpty() || titleId.equals("0") || titleId.equals(issue.getString("title_id"));
	}

	private JSONObject issue(String issueId) {
		try {
			return mIssues.get(Integer.parseInt(String.valueOf(issueId).trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private JSONObject issueBySku(String sku) throws JSONException {
		for (JSONObject issue : mIssues.values()) {
			if (issue.getString("appstore_identifier").equals(sku)) {
				return issue;
			}
		}
		return null;
	}

	private JSONObject subscription(String sku) throws JSONException {
		JSONArray subs = mCatalogue.getJSONArray("subscriptions");
		for (int i = 0; i < subs.length(); i++) {
			if (subs.getJSONObject(i).getString("appstore_identifier").equals(sku)) {
				return subs.getJSONObject(i);
			}
		}
		return null;
	}

	private JSONObject title(int titleId) throws JSONException {
		JSONArray titles = mCatalogue.getJSONArray("titles");
		for (int i = 0; i < titles.length(); i++) {
			if (titles.getJSONObject(i).getInt("title_id") == titleId) {
				return titles.getJSONObject(i);
			}
		}
		throw new JSONException("no title " + titleId);
	}

	/** A URL of the data that names no host is one of this server's. */
	private String absolute(String url) {
		return url.contains("://") ? url : mBase + url;
	}

	private String newId() {
		return String.format("%032x", new BigInteger(128, mRandom));
	}

	static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md.digest(s.getBytes(StandardCharsets.UTF_8))));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject error(String message) throws JSONException {
		return new JSONObject().put("error", message);
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("success", true);
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** A query or a form body, decoded as usual ('+' is a space). */
	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value, "UTF-8");
			} catch (IllegalArgumentException e) {
				// a bare '%': keep the value as sent
			}
			params.put(name, value);
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, Object json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
