/*
 * Stand-in for the app's own back-end, which can't be had: a small server on the JDK's HttpServer,
 * bound to 127.0.0.1, that answers every endpoint the app calls (see shared notes server-api.md)
 * from the data in stubs/server/listings.txt and what the requests themselves carry. Requests are
 * decrypted as EncryptionInterceptor encrypts them (AES/ECB/PKCS5Padding, key = string resource
 * enc_key read from src/main/res/values/strings.xml); answers are plain compact XML (JSON for the
 * notification API, RefineSettingsFlex and the user profile), errors as <error> with HTTP 200.
 * Start alone: java -cp <classes> stubserver.StubServer [port]   (default 8089)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import stubserver.Catalog.Listing;
import stubserver.Catalog.Place;

public final class StubServer {
	/** Server-side state of one jsessionid. */
	static final class Session {
		final String id;
		String guid, account;
		boolean auth;
		String lastKind, sigapp;
		Map<String, String> lastSearch;
		List<List<Listing>> lastLocations = new ArrayList<>();
		Map<String, String> community = new LinkedHashMap<>(); // the place the community lists reached last

		Session(String id) {
			this.id = id;
		}
	}

	/** A saved property (propId set) or saved search (params set) of one user. */
	static final class Saved {
		String name, appType, propId, kind, info, area;
		Map<String, String> params;
	}

	private static final Set<String> PAGING = Set.of("page", "resultsPerPage", "returnAll", "schemaVersion", "platform",
			"deviceLat", "deviceLon", "clientVersion", "searchOrigin", "chacheParam", "mode", "showJSON");

	private final HttpServer http;
	private final Catalog data;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final Set<String> expired = ConcurrentHashMap.newKeySet();
	private final Map<String, String[]> accounts = new ConcurrentHashMap<>();
	private final Map<String, String> guids = new ConcurrentHashMap<>(), brandOf = new ConcurrentHashMap<>(), signedIn = new ConcurrentHashMap<>(), tickets = new ConcurrentHashMap<>();
	private final Map<String, List<Saved>> saved = new ConcurrentHashMap<>();
	private final List<Map<String, String>> leads = new CopyOnWriteArrayList<>(), tracking = new CopyOnWriteArrayList<>();
	private final List<Map<String, Object>> subscriptions = new CopyOnWriteArrayList<>(), pushTokens = new CopyOnWriteArrayList<>();
	private volatile String encKey;
	private volatile String[] signIn = { "USER", "INTERNAL", "0" };

	private StubServer(int port) throws IOException {
		data = new Catalog(locate("stub.data", "stubs/server/listings.txt"));
		for (String[] a : data.accounts.values())
			accounts.put(a[0].toLowerCase(), a);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		try {
			key();
		} catch (IOException e) {
			System.err.println("stub server: encrypted requests will fail until enc_key can be read: " + e.getMessage());
		}
	}

	// ---- public API ----

	/** Starts a server on 127.0.0.1 (port 0 = any free port). */
	public static StubServer start(int port) {
		try {
			return new StubServer(port);
		} catch (IOException e) {
			throw new IllegalStateException("stub server could not start: " + e.getMessage(), e);
		}
	}

	public static void main(String[] args) {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println("Stub server: base_url=" + s.baseUrl() + " api_base_url=" + s.apiBaseUrl());
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The app's base_url (XML endpoints are appended to it). */
	public String baseUrl() {
		return "http://127.0.0.1:" + port() + "/app/";
	}

	/** The app's api_base_url (notification API and user profile). */
	public String apiBaseUrl() {
		return "http://127.0.0.1:" + port() + "/api/";
	}

	public void stop() {
		http.stop(0);
	}

	/** Sets an app config value (a "C" row of the data), sent with the next Register or Login. */
	public void config(String key, String value) {
		data.config.put(key, value);
	}

	/** Parameters of every TrackLead request, in order. */
	public List<Map<String, String>> leads() {
		return Collections.unmodifiableList(leads);
	}

	/** Call and advertisement tracking requests: the parameters plus "action" (endpoint name). */
	public List<Map<String, String>> tracking() {
		return Collections.unmodifiableList(tracking);
	}

	/** JSON bodies posted to notification/subscription. */
	public List<Map<String, Object>> subscriptions() {
		return Collections.unmodifiableList(subscriptions);
	}

	/** JSON bodies posted to notification/register (push tokens). */
	public List<Map<String, Object>> pushTokens() {
		return Collections.unmodifiableList(pushTokens);
	}

	/** Names of the saved properties ("P:name") and searches ("S:name") of every user. */
	public List<String> savedItems() {
		List<String> out = new ArrayList<>();
		saved.values().forEach(l -> l.forEach(s -> out.add((s.propId != null ? "P:" : "S:") + s.name)));
		return out;
	}

	/** Guids the server handed out or was told of. */
	public Set<String> guids() {
		return Collections.unmodifiableSet(guids.keySet());
	}

	/** Agent id a guid is linked to by RebrandUser, or null. */
	public String brandOf(String guid) {
		return brandOf.get(guid);
	}

	/** The single-sign-on ticket (X-LORRANIX-TGT) of an account, made at its last sign-in. */
	public String ticketFor(String email) {
		for (Map.Entry<String, String> e : tickets.entrySet())
			if (e.getValue().equalsIgnoreCase(email))
				return e.getKey();
		return null;
	}

	/**
	 * How the server offers sign-in from now on (the real one is set up per app): user type USER or PRO, screen
	 * type INTERNAL, WEB_VIEW, WEB_VIEW_NO_HEADER or BROWSER, and the login screen template (default USER, INTERNAL, 0).
	 */
	public void signIn(String userType, String type, String template) {
		signIn = new String[] { userType, type, template };
	}

	/** Makes every current session expire: their next request is answered with status 02001. */
	public void expireSessions() {
		expired.addAll(sessions.keySet());
		sessions.clear();
	}

	// ---- transport ----

	/** Finds a file by system property, then relative to the working dir or two folders up. */
	private static Path locate(String prop, String rel) {
		String p = System.getProperty(prop);
		if (p != null)
			return Paths.get(p);
		for (String pre : new String[] { "", "../../" })
			if (Files.exists(Paths.get(pre + rel)))
				return Paths.get(pre + rel);
		return Paths.get(rel);
	}

	private String key() throws IOException {
		if (encKey == null) {
			Path res = locate("stub.res", "src/main/res/values/strings.xml");
			if (!Files.exists(res))
				throw new IOException("no " + res.toAbsolutePath() + " (set -Dstub.res)");
			Matcher m = Pattern.compile("<string name=\"enc_key\"[^>]*>([^<]*)</string>").matcher(Files.readString(res));
			if (!m.find())
				throw new IOException("string enc_key not found in " + res.toAbsolutePath());
			encKey = m.group(1);
		}
		return encKey;
	}

	private void handle(HttpExchange ex) {
		try {
			String raw = ex.getRequestURI().getRawPath();
			String seg = raw.substring(raw.lastIndexOf('/') + 1), sid = null;
			int semi = seg.indexOf(';');
			if (semi >= 0) {
				Matcher m = Pattern.compile("jsessionid=([^;?]*)").matcher(seg.substring(semi));
				sid = m.find() ? m.group(1) : null;
				seg = seg.substring(0, semi);
			}
			byte[] body = ex.getRequestBody().readAllBytes();
			String text = new String(body, StandardCharsets.UTF_8);
			if (ex.getRequestHeaders().getFirst("X-LORRANIX-E") != null && body.length > 0) {
				byte[] enc = "true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("BASE64Encode")) ? Base64.getDecoder().decode(text.trim()) : body;
				Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
				c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key().getBytes(StandardCharsets.UTF_8), "AES"));
				text = new String(c.doFinal(enc), StandardCharsets.UTF_8);
			}
			Map<String, String> p = new LinkedHashMap<>();
			parse(ex.getRequestURI().getRawQuery(), "&", p);
			boolean json = raw.contains("/notification/") || text.trim().startsWith("{");
			if (!json)
				parse(text, "\n", p);
			p.values().removeIf("Select"::equals); // a picker's "Select" entry: nothing chosen
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : "127.0.0.1:" + port()) + raw.substring(0, raw.lastIndexOf('/') + 1);
			if (raw.contains("/notification/") || (raw.startsWith("/api/") && !seg.contains("."))) {
				api(ex, raw, text);
				return;
			}
			if (seg.endsWith(".jsp")) {
				String html;
				try {
					html = Pages.page(this, data, seg, p, base);
				} catch (Fail f) {
					html = "<!DOCTYPE html><html><body><p>" + Xml.esc(f.getMessage()) + "</p></body></html>";
				}
				reply(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			if (seg.contains("Image") || "GET".equals(ex.getRequestMethod()) && !seg.endsWith(".action")) {
				reply(ex, 200, "image/png", png(p, seg), null);
				return;
			}
			String name = seg.endsWith(".action") ? seg.substring(0, seg.length() - 7) : seg;
			if ((sid == null || sid.isEmpty() || sid.equals("null")) && ex.getRequestHeaders().getFirst("Cookie") != null) {
				Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(ex.getRequestHeaders().getFirst("Cookie"));
				sid = m.find() ? m.group(1) : sid;
			}
			if (name.equals("RefineSettingsFlex")) {
				reply(ex, 200, "application/json; charset=UTF-8", Pages.refineFlex(data, p).getBytes(StandardCharsets.UTF_8), null);
				return;
			}
			Session s;
			if (name.equals("Login") || name.equals("Register") || sid == null || sid.isEmpty() || sid.equals("null"))
				s = newSession();
			else if (expired.contains(sid)) {
				reply(ex, 200, "text/xml; charset=UTF-8", xml(err("Your session has expired.", "02001")), null);
				return;
			} else
				s = sessions.computeIfAbsent(sid, Session::new);
			String out;
			try {
				out = answer(name, p, s, base);
			} catch (Fail f) {
				out = err(f.getMessage(), f.code);
			}
			reply(ex, 200, "text/xml; charset=UTF-8", xml(out), s);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(ex, 500, "text/plain; charset=UTF-8", ("stub server: " + e).getBytes(StandardCharsets.UTF_8), null);
			} catch (IOException ignored) {
			}
		}
	}

	/** Splits "k=v" items; the first non-empty value of a key wins. */
	private static void parse(String s, String sep, Map<String, String> p) {
		if (s == null)
			return;
		for (String item : s.split(sep)) {
			int eq = item.indexOf('=');
			if (item.trim().isEmpty() || eq == 0)
				continue;
			String k = dec(eq < 0 ? item : item.substring(0, eq)).trim(), v = eq < 0 ? "" : dec(item.substring(eq + 1));
			if (!p.containsKey(k) || p.get(k).isEmpty())
				p.put(k, v);
		}
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (Exception e) {
			return s;
		}
	}

	private void reply(HttpExchange ex, int code, String type, byte[] bytes, Session s) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (s != null) {
			ex.getResponseHeaders().set("jsessionid", s.id);
			ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + s.id + "; Path=/");
		}
		ex.sendResponseHeaders(code, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

	private static byte[] xml(String inner) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + inner + "</response>").getBytes(StandardCharsets.UTF_8);
	}

	private Session newSession() {
		Session s = new Session(UUID.randomUUID().toString().replace("-", "").toUpperCase());
		sessions.put(s.id, s);
		return s;
	}

	/** An application error, sent as <error> with HTTP 200. */
	static final class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final String code;

		Fail(String msg) {
			this(msg, "01001");
		}

		Fail(String msg, String code) {
			super(msg);
			this.code = code;
		}
	}

	static String err(String msg, String code) {
		return new Xml().open("error").el("errorMessage", msg).el("statusCode", code).close("error").toString();
	}

	private static String msg(String m) {
		return new Xml().el("message", m).toString();
	}

	/** One plain placeholder picture: a solid colour PNG of the asked size (from the id in the query). */
	private static byte[] png(Map<String, String> p, String seg) throws IOException {
		int w = (int) Math.max(8, Math.min(800, Catalog.num(p.get("width"), 64)));
		int h = (int) Math.max(8, Math.min(800, Catalog.num(p.get("height"), w * 3 / 4))); // width only: 4:3, as the default 64 x 48
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int hue = (seg + p.getOrDefault("propId", "") + p.getOrDefault("name", "") + p.getOrDefault("n", "")).hashCode();
		java.awt.Graphics g = img.getGraphics();
		g.setColor(Color.getHSBColor((hue & 0xff) / 255f, 0.35f, 0.85f));
		g.fillRect(0, 0, w, h);
		String label = p.get("label");
		if (label != null) { // a menu button's word, as the real server's icons carry theirs
			g.setColor(Color.BLACK);
			int size = Math.max(10, Math.min(h / 5, 2 * w / Math.max(6, label.length() + 2)));
			java.awt.FontMetrics fm;
			do { // smaller until the word fits the icon with a margin
				g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, size--));
				fm = g.getFontMetrics();
			} while (fm.stringWidth(label) > w * 9 / 10 && size > 6);
			g.drawString(label, (w - fm.stringWidth(label)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		}
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(img, "png", o);
		return o.toByteArray();
	}

	// ---- JSON API (api_base_url) ----

	@SuppressWarnings("unchecked")
	private void api(HttpExchange ex, String raw, String text) throws IOException {
		String out;
		int code = 200;
		int brace = text.indexOf('{');
		Map<String, Object> body = brace >= 0 ? (Map<String, Object>) Xml.parseJson(text.substring(brace)) : new LinkedHashMap<>();
		if (raw.endsWith("notification/register")) {
			pushTokens.add(body);
			out = "{\"status\":\"registered\",\"device_token\":" + Xml.q(body.get("device_token")) + "}";
		} else if (raw.endsWith("notification/subscription")) {
			Object given = body.get("notification_subscription_snowflake");
			String id = given == null || given.toString().isEmpty() ? String.valueOf(1000 + subscriptions.size()) : given.toString();
			body.put("notification_subscription_snowflake", id);
			subscriptions.removeIf(m -> id.equals(m.get("notification_subscription_snowflake")));
			subscriptions.add(body);
			saveFromSubscription(body);
			out = "{\"message\":" + Xml.q("Alerts saved for " + body.getOrDefault("subscription_name", "your item")) + ",\"notification_subscription_snowflake\":" + Xml.q(id) + "}";
		} else {
			String tgt = ex.getRequestHeaders().getFirst("X-LORRANIX-TGT");
			String[] a = tgt == null ? null : accounts.get(String.valueOf(tickets.get(tgt)).toLowerCase());
			if (a == null) {
				code = 401;
				out = "{\"error\":\"Please sign in.\"}";
			} else
				out = "{\"profile_first_name\":" + Xml.q(a[2]) + ",\"profile_last_name\":" + Xml.q(a[3]) + ",\"email\":" + Xml.q(a[0])
						+ ",\"profile_phone\":" + Xml.q(a[4]) + ",\"brand_code\":" + Xml.q(data.brand[0]) + ",\"username\":"
						+ Xml.q(a[5].equals("-") ? a[0] : a[5]) + "}";
		}
		reply(ex, code, "application/json; charset=UTF-8", out.getBytes(StandardCharsets.UTF_8), null);
	}

	/** With alerts on, the app saves through the subscription alone: keep the saved item it names. */
	private void saveFromSubscription(Map<String, Object> b) {
		String name = String.valueOf(b.getOrDefault("subscription_name", "")), old = String.valueOf(b.getOrDefault("old_subscription_name", ""));
		if (name.isEmpty() || b.get("user_guid") == null)
			return;
		String account = signedIn.get(String.valueOf(b.get("user_guid"))); // the account signed in on that device
		List<Saved> l = saved.computeIfAbsent(account != null ? "a:" + account : "g:" + b.get("user_guid"), k -> new CopyOnWriteArrayList<>());
		boolean prop = "saved_property".equals(b.get("notification_type"));
		Listing l2 = prop ? data.byId(String.valueOf(b.get("subscribe_for_id"))) : null;
		for (Saved v : l) // a saved property is renamed by its listing, a search by its old name
			if ((v.propId != null) == prop && (v.name.equals(old) || v.name.equals(name) || l2 != null && l2.id.equals(v.propId))) {
				v.name = name;
				return;
			}
		Saved v = new Saved();
		v.name = name;
		v.appType = String.valueOf(b.getOrDefault("applicationType", "FOR_SALE"));
		if (prop) {
			if (l2 == null)
				return;
			v.propId = l2.id;
		} else {
			v.params = new LinkedHashMap<>();
			for (Map.Entry<String, Object> e : b.entrySet())
				if (e.getValue() instanceof String && !e.getKey().contains("_"))
					v.params.put(e.getKey(), (String) e.getValue());
			v.kind = v.params.containsKey("latitude") ? "GpsSearch" : v.params.containsKey("zip") ? "ZipSearch" : "CommunitySearch";
			v.info = describe(v.params);
			v.area = area(v.params);
		}
		l.add(v);
	}

	// ---- XML endpoints ----

	private String answer(String name, Map<String, String> p, Session s, String base) {
		if (p.get("guid") != null && !p.get("guid").isEmpty() && s.guid == null)
			s.guid = p.get("guid");
		if (p.get("sigapp") != null)
			s.sigapp = p.get("sigapp");
		switch (name) {
		case "GetGuid": {
			String g = p.get("guid");
			if (g == null || g.length() <= 5)
				g = UUID.randomUUID().toString();
			guids.put(g, p.getOrDefault("emailAddress", ""));
			s.guid = g;
			String[] agent = agentOf(p); // the install referrer of an agent's link (textcode / bcode) links the new guid
			if (agent != null)
				brandOf.put(g, agent[0]);
			return new Xml().el("guid", g).toString();
		}
		case "Register":
		case "Login":
			if (name.equals("Login") && (s.guid == null || !guids.containsKey(s.guid)))
				throw new Fail("This device is not registered. Please reinstall the app.");
			if (s.guid != null) {
				guids.putIfAbsent(s.guid, p.getOrDefault("emailAddress", ""));
				s.account = signedIn.get(s.guid); // a device signed in before stays signed in
				s.auth = s.account != null;
			}
			String min = data.config.get("MIN_CLIENT_VERSION"), ver = p.get("clientVersion");
			String dialog = ver == null || min == null || compareVersions(ver, min) >= 0 ? ""
					: new Xml().open("dialog").el("title", "Update available").el("message", "Version " + ver + " is out of date; please update to " + min + " or later.")
							.open("button").el("text", "Update").el("type", "UPDATE").el("url", "market://details?id=com.lorranix.android").close("button")
							.open("button").el("text", "Later").el("type", "CLOSE").close("button").close("dialog").toString();
			return (name.equals("Register") ? msg(data.terms) : "") + home(s, base, true) + dialog;
		case "RebrandUser": {
			String[] agent = agentOf(p);
			if (agent == null)
				throw new Fail("The agent code \"" + code(p) + "\" is not valid.");
			if (s.guid != null)
				brandOf.put(s.guid, agent[0]);
			return msg("You are now connected to " + agent[2] + " " + agent[3] + ".") + home(s, base, false);
		}
		case "GetLeadInfo": { // the lead agent near the device: an agent of the office nearest the location sent
			double lat = Catalog.num(p.get("latitude"), Double.NaN), lon = Catalog.num(p.get("longitude"), Double.NaN);
			if (Double.isNaN(lat) || Double.isNaN(lon))
				throw new Fail("Your location is not known.");
			String[] office = data.offices.values().stream().min(java.util.Comparator.comparingDouble(o -> Catalog.milesToOffice(lat, lon, o))).get();
			return branding(data.agents.values().stream().filter(a -> a[1].equals(office[0])).findFirst().orElse(null), base);
		}
		case "Authenticate":
		case "CreateAccount":
		case "MRISAuthenticate":
			return authenticate(name, p, s, base);
		case "InvalidateTGT":
			s.auth = false;
			tickets.values().removeIf(e -> e.equalsIgnoreCase(String.valueOf(s.account)));
			s.account = null;
			if (s.guid != null)
				signedIn.remove(s.guid);
			return msg("You have been signed out.");
		case "GpsSearch":
		case "MainMenuSearch":
		case "MapPointSearch":
		case "AddressSearch":
		case "CommunitySearch":
		case "ZipSearch":
		case "ListingNumberSearch":
		case "MapSearch":
		case "MapDrawSearch":
		case "ImmediateSearch":
		case "PerformSavedSearch":
		case "RepeatSearchAsBrokerShowcase":
			return search(name, p, s, base);
		case "PropertySearch": {
			Listing l = listing(p.get("propId"));
			if (l.appType.equals("RECENTLY_SOLD") && !s.auth)
				throw new Fail("Please sign in to see sold homes.", "03002");
			Xml x = new Xml();
			data.propertyFull(x, l, base);
			return x.toString();
		}
		case "Location": {
			int idx = (int) Catalog.num(p.get("locationIndex"), -1), page = (int) Catalog.num(p.get("page"), 0);
			if (idx < 0 || idx >= s.lastLocations.size())
				throw new Fail("That location is no longer in your results.");
			List<Listing> units = s.lastLocations.get(idx);
			Xml x = new Xml().open("properties").el("totalCount", units.size()).el("count", Math.max(0, Math.min(10, units.size() - page * 10)))
					.el("totalPages", (units.size() + 9) / 10);
			for (Listing u : units.subList(Math.min(units.size(), page * 10), Math.min(units.size(), page * 10 + 10)))
				data.propertyShort(x, u, base, false);
			return x.close("properties").toString();
		}
		case "GetCompsForProperty": {
			Listing l = listing(p.get("propId"));
			List<Listing> comps = data.listings.stream()
					.filter(c -> c != l && c.city.equals(l.city) && !c.appType.equals("FOR_RENT") && Math.abs(c.beds - l.beds) <= 1)
					.sorted(Catalog.sorter("", new double[] { l.lat, l.lon })).limit(5).collect(Collectors.toList());
			if (comps.isEmpty() || l.appType.equals("FOR_RENT"))
				throw new Fail("No comparable homes were found.");
			Xml x = new Xml().open("properties").el("totalCount", comps.size()).el("count", comps.size()).el("totalPages", 1);
			comps.forEach(c -> data.comp(x, c, base));
			return x.close("properties").toString();
		}
		case "SavedFavorites":
			return savedList(p.get("favType"), s, base);
		case "SaveListing": {
			Listing l = listing(p.get("propId"));
			Saved v = new Saved();
			v.name = required(p, "name", "Please enter a name.");
			v.propId = l.id;
			v.appType = l.appType;
			store(s, v);
			return msg("\"" + v.name + "\" was saved to your favorites.");
		}
		case "SaveSearch": {
			if (s.lastSearch == null)
				throw new Fail("Run a search before saving it.");
			Saved v = new Saved();
			v.name = required(p, "name", "Please enter a name.");
			v.kind = s.lastKind;
			v.params = new LinkedHashMap<>(s.lastSearch);
			v.appType = s.lastSearch.getOrDefault("applicationType", "FOR_SALE");
			v.info = describe(v.params);
			v.area = area(v.params);
			store(s, v);
			return msg("Your search \"" + v.name + "\" was saved.");
		}
		case "DeleteListing":
		case "DeleteSearch": {
			String n = p.getOrDefault("name", "");
			boolean prop = name.equals("DeleteListing");
			if (!saved.getOrDefault(owner(s), new ArrayList<>()).removeIf(v -> v.name.equals(n) && (v.propId != null) == prop))
				throw new Fail("There is no saved " + (prop ? "property" : "search") + " named \"" + n + "\".");
			return msg("\"" + n + "\" was deleted.");
		}
		case "GetEmailListingBody":
		case "GetTextListingBody":
		case "GetEmailListingFriend":
		case "GetEmailListingBroker":
		case "GetEmailBroker":
		case "GetTextBroker":
		case "ShareApp":
		case "TrackLead":
			return Pages.contact(this, data, name, p, s, base);
		case "TrackSupportCall":
		case "TrackPropertyCall":
		case "TrackAdvertisementView":
		case "TrackAdvertisementClick": {
			Map<String, String> t = new LinkedHashMap<>(p);
			t.put("action", name);
			tracking.add(t);
			return msg("Recorded.");
		}
		case "RefineSettings":
		case "InternationalLocations":
			return Pages.refineSettings(data, p);
		case "OfficeAgentRefine":
			return Pages.officeAgentRefine(data) + appConfig(s.sigapp);
		case "OfficeSearch":
		case "AgentSearch":
			return Pages.officeAgentSearch(data, name.equals("OfficeSearch"), p, base);
		case "ReverseGeocode": {
			if (Catalog.isBlank(p.get("latitude")) || Catalog.isBlank(p.get("longitude")))
				throw new Fail("Your location is not available.");
			Xml x = new Xml();
			Pages.address(x, data.reverse(Catalog.num(p.get("latitude"), 0), Catalog.num(p.get("longitude"), 0)));
			return x.toString();
		}
		case "StandardizeAddress": {
			List<Place> places = data.geocode(p.get("address"), null, null, null, null, null);
			if (places.isEmpty())
				throw new Fail("We could not find that address.");
			return Pages.addresses(places);
		}
		case "CommunityList": { // the places one level below the one sent: states, a state's cities ("name,flags"), a city's neighborhoods
			s.community = area(p, "state", "city", "neighborhood");
			String st = p.get("state"), ci = p.get("city"), office = s.guid != null && brandOf.containsKey(s.guid) ? data.agents.get(brandOf.get(s.guid))[1] : data.brand[1];
			boolean featured = "true".equals(p.get("featuredListings")), leaf = !Catalog.isBlank(p.get("neighborhood"));
			Xml x = new Xml().open("places");
			data.listings.stream().filter(l -> !leaf && inArea(s.community).test(l) && data.inDataSet(l, featured ? "SHOWCASE" : p.get("applicationType"), office))
					.map(l -> Catalog.isBlank(st) ? l.state : Catalog.isBlank(ci) ? l.city : l.community).filter(v -> !v.isEmpty()).distinct().sorted()
					.forEach(v -> x.el("item", Catalog.isBlank(st) || !Catalog.isBlank(ci) ? v // a city's flags: char 0 school districts, char 2 neighborhoods (both its neighborhoods)
							: v + (data.listings.stream().anyMatch(l -> l.city.equals(v) && !l.community.isEmpty()) ? ",1,1" : ",0,0")));
			return x.close("places").toString();
		}
		case "LocationSearch": {
			Place pl = !Catalog.isBlank(p.get("city")) ? data.centroid("city", p.get("city"), null)
					: !Catalog.isBlank(p.get("zip")) ? data.centroid("zip", null, p.get("zip"))
					: !Catalog.isBlank(p.get("lat")) ? data.reverse(Catalog.num(p.get("lat"), 0), Catalog.num(p.get("lon"), 0)) : null;
			if (pl == null)
				throw new Fail("There is no area information for this location.");
			String url = base + "Wiki.jsp?city=" + enc(pl.city) + "&state=" + pl.state + "&zip=" + pl.zip;
			return new Xml().open("webView").el("URL", url).el("url", url).close("webView").toString();
		}
		default:
			if (name.contains("Authenticate"))
				return authenticate(name, p, s, base);
			throw new Fail("Unknown request: " + name, "01000");
		}
	}

	/** The agent code a request carries: textCode, or textcode / bcode of a raw install referrer or deep link. */
	private static String code(Map<String, String> p) {
		return p.getOrDefault("textCode", p.getOrDefault("textcode", p.getOrDefault("bcode", "")));
	}

	private String[] agentOf(Map<String, String> p) {
		return data.agents.values().stream().filter(a -> a[7].equalsIgnoreCase(code(p).trim())).findFirst().orElse(null);
	}

	static int compareVersions(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length && !x[i].isEmpty() ? Integer.parseInt(x[i]) : 0, i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0);
			if (d != 0)
				return d;
		}
		return 0;
	}

	static String enc(String s) {
		return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static String required(Map<String, String> p, String key, String msg) {
		String v = p.get(key);
		if (Catalog.isBlank(v))
			throw new Fail(msg);
		return v.trim();
	}

	Listing listing(String id) {
		Listing l = Catalog.isBlank(id) ? null : data.byId(id.trim());
		if (l == null)
			throw new Fail("Listing " + id + " is no longer available.");
		return l;
	}

	/** Whose saved items a session sees: the signed-in account, else the device guid, else the session. */
	private String owner(Session s) {
		return s.account != null ? "a:" + s.account : s.guid != null ? "g:" + s.guid : "s:" + s.id;
	}

	private void store(Session s, Saved v) {
		List<Saved> l = saved.computeIfAbsent(owner(s), k -> new CopyOnWriteArrayList<>());
		l.removeIf(o -> o.name.equals(v.name) && (o.propId != null) == (v.propId != null));
		l.add(v);
	}

	// ---- login, branding, authentication ----

	private String home(Session s, String base, boolean withConfig) {
		// Every other picture goes before loginSplashImage: once simple-xml has read a LoginSplashImage (which
		// re-annotates the imageUrl setter), reading another Image kind in the same document fails.
		Xml x = new Xml().append(branding(s, base)).open("mainMenu").open("menu");
		for (String[] m : data.menu)
			if (!m[0].contains("."))
				menuItem(x, m, base);
		x.close("menu").image("interstitialSplashImage", base + "Image.action?kind=interstitial")
				.image("loginSplashImage", base + "Image.action?kind=splash").close("mainMenu");
		if (withConfig)
			x.b.append(appConfig(s.sigapp));
		String[] si = signIn;
		boolean web = !si[1].equals("INTERNAL"); // a sign-in page of the server, shown in a web view or the browser
		x.open("authentication", "authenticated", s.auth).open("AuthenticationAction", "userType", si[0], "template", si[2], "professional", si[0].equals("PRO"), "authenticated", s.auth)
				.el("type", si[1]).open("action").el("type", "AUTHENTICATE").el("help", "Sign in with your e-mail and password.")
				.el("URL", web ? base + "Wiki.jsp" : "Authenticate.action").el("parameters", web ? "topic=sign-in" : "mode=login").close("action").open("action").el("type", "CREATE")
				.el("help", "Create an account to save homes and searches.").el("URL", "CreateAccount.action").el("passwordRegx", ".{6,}")
				.el("parameters", "mode=create").close("action").close("AuthenticationAction").close("authentication");
		return x.toString();
	}

	private void menuItem(Xml x, String[] m, String base) {
		x.open("menuItem", "segment", m[2], "authenticate", m[3]).el("menuId", m[0]).el("name", m[5]).el("shortName", m[6]).el("type", m[1])
				.el("dataType", m[4].isEmpty() ? null : m[4]).image("icon", base + "Image.action?kind=icon&name=" + m[1] + "&label=" + enc(m[6]))
				.image("image", base + "Image.action?kind=menu&name=" + m[1] + "&label=" + enc(m[6])).el("parameters", m[7].isEmpty() ? null : m[7])
				.el("webView", m[8].isEmpty() ? null : m[8].replace("{base}", base));
		if (m.length > 9 && !m[9].isEmpty()) // refine settings: a place to search and the choices of one refine row
			for (Catalog.Refine r : data.refines)
				if (r.name.equals(m[9])) {
					x.open("refineSettings", "title", m[5]).open("refineOptions", "input", "LOCATION", "label", "Where", "name", "address")
							.close("refineOptions").open("refineOptions", "input", "MULTI-SELECT", "label", r.label, "name", r.name, "type", r.type);
					for (String[] o : r.options)
						if (!o[0].equals("ALL"))
							x.open("refineOption").el("key", o[0]).el("value", o[1]).close("refineOption");
					x.close("refineOptions").close("refineSettings");
				}
		if (m[1].equals("MENU_GROUP")) {
			x.open("menu");
			for (String[] sub : data.menu)
				if (sub[0].startsWith(m[0] + "."))
					menuItem(x, sub, base);
			x.close("menu");
		}
		x.close("menuItem");
	}

	/** The brand: the agent the device is linked to (RebrandUser), else the data file's brand. */
	private String branding(Session s, String base) {
		return branding(s.guid != null && brandOf.containsKey(s.guid) ? data.agents.get(brandOf.get(s.guid)) : null, base);
	}

	/** An agent's brand (level 4), or with no agent the data file's brand (level 1: no lead agent yet). */
	private String branding(String[] a, String base) {
		String[] b = data.brand;
		String name = a != null ? a[2] + " " + a[3] : b[1], phone = a != null ? a[5] : b[3], email = a != null ? a[6] : b[4];
		Xml x = new Xml().open("brandingInfo").el("brandCode", a != null ? a[7] : b[0]).el("brandLevel", a != null ? 4 : 1)
				.el("color", b[5]).el("color2", b[6]).el("textColor", b[9]).el("textColor2", b[10]).el("headerColor", b[7])
				.el("headerTextColor", b[8]).el("highlightedColor", b[11]).el("highlightedTextColor", b[12]).el("highlightedColor2", b[11])
				.el("highlightedTextColor2", b[12]).el("gridBackgroundColor", "#FFFFFF").el("gridBorderColor", b[6])
				.el("menuBackgroundColor", b[7]).el("menuTextColor", b[8]).el("splashBackgroundColor", "#FFFFFF").el("name", name)
				.el("displayName", a != null ? name : b[2]).el("phone", phone).el("email", email)
				.image("masterImage", base + "Image.action?kind=brand&name=" + (a != null ? a[7] : b[0]))
				.image("image", base + "Image.action?kind=brandimage&name=" + (a != null ? a[7] : b[0]));
		x.open("contactInfo").el("companyName", a != null ? data.offices.get(a[1])[1] : b[1]).el("name", name).el("phone", phone).el("email", email)
				.el("leadFormType", data.config.getOrDefault("LEAD_FORM_TYPE", "0")).el("message", "Questions? " + name + " is here to help.")
				.image("image", base + "Image.action?kind=agent&name=" + (a != null ? a[0] : b[0])).close("contactInfo");
		return x.close("brandingInfo").toString();
	}

	/** The config of the signature app the request names: a "key@sigapp" row overrides the key for that app. */
	private String appConfig(String sigapp) {
		Xml x = new Xml().open("appConfig").open("properties");
		data.config.forEach((k, v) -> {
			if (!k.contains("@"))
				x.open("property", "key", k).text(data.config.getOrDefault(k + "@" + sigapp, v)).close("property");
		});
		return x.close("properties").close("appConfig").toString();
	}

	private String authenticate(String name, Map<String, String> p, Session s, String base) {
		String[] a;
		if (name.equals("MRISAuthenticate")) {
			String user = p.getOrDefault("a", ""), nonce = p.getOrDefault("b", ""), hash = p.getOrDefault("c", "");
			a = accounts.values().stream().filter(u -> u[5].equalsIgnoreCase(user)
					&& sha256(u[1].toLowerCase() + ":" + nonce + ":" + u[1].toUpperCase()).equalsIgnoreCase(hash)).findFirst().orElse(null);
			if (a == null)
				throw new Fail("The user name or password is not correct.", "01002");
		} else if (name.equals("CreateAccount")) {
			String email = required(p, "email", "Please enter your e-mail address.").toLowerCase();
			String pwd = required(p, "password", "Please enter a password.");
			if (accounts.containsKey(email))
				throw new Fail("An account for " + email + " already exists.", "01003");
			if (pwd.length() < 6)
				throw new Fail("The password must have at least 6 characters.", "01004");
			a = new String[] { email, pwd, p.getOrDefault("firstName", ""), p.getOrDefault("lastName", ""), p.getOrDefault("phone", ""), "-" };
			accounts.put(email, a);
		} else {
			String email = p.getOrDefault("email", p.getOrDefault("userid", "")).toLowerCase();
			a = accounts.get(email);
			if (a == null && p.containsKey("tgt") && tickets.containsKey(p.get("tgt")))
				a = accounts.get(tickets.get(p.get("tgt")).toLowerCase());
			else if (a == null || !a[1].equals(p.get("password")))
				throw new Fail("The e-mail address or password is not correct.", "01002");
		}
		s.auth = true;
		s.account = a[0];
		if (s.guid != null)
			signedIn.put(s.guid, a[0]);
		tickets.put("TGT-" + UUID.randomUUID(), a[0]);
		return msg("Welcome, " + (a[2].isEmpty() ? a[0] : a[2]) + "!") + home(s, base, false);
	}

	static String sha256(String s) {
		try {
			StringBuilder o = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				o.append(String.format("%02x", b));
			return o.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- searches ----

	private String search(String kind, Map<String, String> req, Session s, String base) {
		int page = (int) Catalog.num(req.get("page"), 0);
		Map<String, String> q = new LinkedHashMap<>(req);
		if (kind.equals("RepeatSearchAsBrokerShowcase") || kind.equals("PerformSavedSearch")) {
			Map<String, String> from;
			if (kind.equals("PerformSavedSearch")) {
				String n = req.getOrDefault("name", "");
				Saved v = saved.getOrDefault(owner(s), new ArrayList<>()).stream().filter(o -> o.params != null && o.name.equals(n)).findFirst()
						.orElseThrow(() -> new Fail("There is no saved search named \"" + n + "\"."));
				from = v.params;
				kind = v.kind;
			} else {
				if (s.lastSearch == null)
					throw new Fail("There is no search to repeat.");
				from = new LinkedHashMap<>(s.lastSearch); // the brand's own homes in the same area, without filters
				from.keySet().removeAll(filters(from).keySet());
				from.keySet().removeAll(List.of("openHouses", "priceChanges", "newListings"));
				from.putAll(area(s.lastSearch, "country", "state", "city", "zip", "neighborhood"));
				from.put("applicationType", "SHOWCASE");
				kind = s.lastKind;
			}
			q = new LinkedHashMap<>(from);
			for (String k : PAGING)
				if (req.containsKey(k))
					q.put(k, req.get(k));
		} else if (page > 0 && s.lastSearch != null && kind.equals(s.lastKind)) {
			q = new LinkedHashMap<>(s.lastSearch);
			for (Map.Entry<String, String> e : req.entrySet())
				if (!e.getValue().isEmpty())
					q.put(e.getKey(), e.getValue());
		}
		String appType = q.getOrDefault("applicationType", "FOR_SALE");
		if (appType.equalsIgnoreCase("RECENTLY_SOLD") && !s.auth)
			throw new Fail("Please sign in to see sold homes.", "03002");
		double[] center = null;
		Predicate<Listing> area = l -> true;
		String info;
		final Map<String, String> fq = q;
		String lat = first(q, "latitude", "deviceLat"), lon = first(q, "longitude", "deviceLon");
		switch (kind) {
		case "GpsSearch":
		case "MainMenuSearch":
		case "MapPointSearch":
		case "ImmediateSearch":
			if (lat == null || lon == null) {
				if (!kind.equals("ImmediateSearch"))
					throw new Fail("Your location is not available.");
				info = "All homes";
				area = inArea(q);
				break;
			}
			center = new double[] { Catalog.num(lat, 0), Catalog.num(lon, 0) };
			double r = Catalog.num(q.get("searchDistance"), kind.equals("MapPointSearch") ? 2 : 10);
			double[] c = center;
			area = l -> Catalog.miles(c[0], c[1], l.lat, l.lon) <= r;
			info = "Within " + (int) r + " miles of " + (kind.equals("MapPointSearch") ? "the point" : "your location");
			break;
		case "AddressSearch": {
			List<Place> places = !Catalog.isBlank(q.get("latitude")) && !Catalog.isBlank(q.get("longitude"))
					? List.of(Catalog.place(first(q, "street", "address"), q.get("city"), q.get("state"), q.get("zip"),
							Catalog.num(q.get("latitude"), 0), Catalog.num(q.get("longitude"), 0), "street"))
					: data.geocode(first(q, "address", "fullAddress"), q.get("number"), q.get("street"), q.get("city"), q.get("state"), q.get("zip"));
			if (places.isEmpty())
				throw new Fail("We could not find that address.");
			if (places.size() > 1)
				return Pages.addresses(places) + new Xml().el("searchInfo", "Which address did you mean?");
			Place pl = places.get(0);
			center = new double[] { pl.lat, pl.lon };
			double[] cc = center;
			area = pl.kind.equals("city") ? l -> l.city.equalsIgnoreCase(pl.city) : pl.kind.equals("zip") ? l -> l.zip.equals(pl.zip)
					: l -> Catalog.miles(cc[0], cc[1], l.lat, l.lon) <= 1.0;
			info = pl.kind.equals("street") ? "Near " + pl.street + (pl.city != null ? ", " + pl.city : "") : pl.kind.equals("city") ? pl.city + ", " + pl.state : "Zip " + pl.zip;
			break;
		}
		case "CommunitySearch":
			if (Catalog.isBlank(q.get("state")) && Catalog.isBlank(q.get("city"))) // sent with only the neighborhood: the place the lists reached
				fq.putAll(area(s.community, "state", "city"));
		case "ZipSearch":
			if (kind.equals("ZipSearch") && Catalog.isBlank(q.get("zip")))
				throw new Fail("Please enter a zip code.");
			area = inArea(q);
			info = area(q);
			if (data.listings.stream().noneMatch(area))
				throw new Fail(kind.equals("ZipSearch") ? "Zip code " + q.get("zip") + " is outside our area." : "We have no homes in " + info + ".");
			break;
		case "ListingNumberSearch": {
			String n = q.getOrDefault("listingNumber", "").trim();
			Listing l = data.listings.stream().filter(x -> x.mls.equals(n) || x.id.equalsIgnoreCase(n)).findFirst()
					.orElseThrow(() -> new Fail("Listing number " + n + " was not found."));
			if (l.appType.equals("RECENTLY_SOLD") && !s.auth)
				throw new Fail("Please sign in to see sold homes.", "03002");
			area = x -> x == l;
			appType = "ALL";
			q.put("applicationType", "ALL");
			info = "MLS# " + n;
			break;
		}
		case "MapSearch": {
			double ne = Catalog.num(q.get("northEastLatitude"), 0), ee = Catalog.num(q.get("northEastLongitude"), 0),
					sw = Catalog.num(q.get("southWestLatitude"), 0), ww = Catalog.num(q.get("southWestLongitude"), 0);
			area = l -> l.lat <= ne && l.lat >= sw && l.lon <= ee && l.lon >= ww;
			center = new double[] { (ne + sw) / 2, (ee + ww) / 2 };
			info = "Map area";
			break;
		}
		case "MapDrawSearch": {
			String[] o = q.getOrDefault("ordinates", "").split(",");
			if (o.length < 6)
				throw new Fail("Draw an area with at least three points.");
			double[] poly = new double[o.length / 2 * 2];
			for (int i = 0; i < poly.length; i++)
				poly[i] = Catalog.num(o[i].trim(), 0);
			area = l -> Catalog.inPolygon(l.lat, l.lon, poly);
			info = "Drawn area";
			break;
		}
		default:
			throw new Fail("Unknown search " + kind, "01000");
		}
		String office = s.guid != null && brandOf.containsKey(s.guid) ? data.agents.get(brandOf.get(s.guid))[1] : data.brand[1];
		String at = appType;
		Predicate<Listing> a2 = area;
		boolean byNumber = kind.equals("ListingNumberSearch");
		String sort = q.getOrDefault("sortType", "");
		if (sort.isEmpty())
			sort = center != null ? "DISTANCE_ASCENDING" : "DATE_DESCENDING";
		List<Listing> found = data.listings.stream().filter(l -> a2.test(l) && (byNumber || data.inDataSet(l, at, office) && data.passes(l, fq)))
				.sorted(Catalog.sorter(sort, center)).collect(Collectors.toList());
		if (page == 0 || s.lastSearch == null) {
			Map<String, String> keep = new LinkedHashMap<>(q);
			keep.keySet().removeAll(PAGING);
			s.lastSearch = keep;
			s.lastKind = kind;
		}
		if (found.isEmpty() && !byNumber && !at.equalsIgnoreCase("SHOWCASE") && data.listings.stream().anyMatch(l -> a2.test(l) && data.inDataSet(l, "SHOWCASE", office)))
			throw new Fail("No homes match your search. Would you like to see the homes " + (brandAgent(s) != null ? "of your agent" : "we list") + " in this area?", "01006");
		if (found.isEmpty())
			throw new Fail("No properties match your search.");
		List<List<Listing>> locs = Catalog.group(found);
		s.lastLocations = locs;
		int size = "true".equals(q.get("returnAll")) ? locs.size() : Math.max(1, (int) Catalog.num(q.get("resultsPerPage"), 10));
		if ("true".equals(q.get("returnAll")))
			page = 0;
		Xml x = new Xml().open("locations").el("totalCount", found.size()).el("totalPages", (locs.size() + size - 1) / size)
				.el("count", locs.size()).open("sortOptions");
		for (String[] so : data.sorts)
			if (center != null || !so[0].equals("DISTANCE_ASCENDING"))
				x.open("sortOption", "isCurrentSort", so[0].equals(sort)).el("label", so[1]).el("value", so[0]).close("sortOption");
		x.close("sortOptions").open("disclaimer", "logoInSearchResult", "false").el("text", "Listing data deemed reliable but not guaranteed.")
				.close("disclaimer");
		for (List<Listing> loc : locs.subList(Math.min(locs.size(), page * size), Math.min(locs.size(), page * size + size)))
			data.location(x, loc, center, base);
		x.close("locations").el("pageSize", size).el("summary", "Sorted by " + data.sorts.stream().filter(so -> so[0].equals(fq.getOrDefault("sortType", "")))
				.map(so -> so[1]).findFirst().orElse(center != null ? "Distance" : "Newest")).el("searchInfo", info + describe(q).replaceFirst("^(.)", ", $1"));
		Map<String, String> params = filters(q);
		if (!params.isEmpty()) {
			x.open("searchParameters");
			params.forEach((k, v) -> x.open("param", "key", k).text(v).close("param"));
			x.close("searchParameters");
		}
		x.image("placeHolderImage", base + "Image.action?kind=map");
		if (page == 0) { // the splash ad of a new search: the agent of the first home found
			String[] a = data.agent(found.get(0));
			x.open("advertisement").el("id", a[0]).el("name", a[2] + " " + a[3]).el("phoneNumber", a[5])
					.el("text", "Questions about these homes? Call " + a[2] + " " + a[3] + ".").el("link", base + "Agent.jsp?agentId=" + a[0])
					.el("timer", 3).image("image", base + "Image.action?kind=ad&name=" + a[0]).close("advertisement");
		}
		return x.toString();
	}

	private static String first(Map<String, String> q, String... keys) {
		for (String k : keys)
			if (!Catalog.isBlank(q.get(k)))
				return q.get(k).trim();
		return null;
	}

	private static Predicate<Listing> inArea(Map<String, String> q) {
		String city = q.get("city"), state = q.get("state"), zip = q.get("zip"), hood = q.get("neighborhood");
		return l -> (Catalog.isBlank(city) || l.city.equalsIgnoreCase(city.trim())) && (Catalog.isBlank(state) || l.state.equalsIgnoreCase(state.trim()))
				&& (Catalog.isBlank(zip) || l.zip.equals(zip.trim())) && (Catalog.isBlank(hood) || l.community.equalsIgnoreCase(hood.trim()));
	}

	/** The current filters, keyed by the refine names (echoed as searchParameters). */
	private Map<String, String> filters(Map<String, String> q) {
		Map<String, String> out = new LinkedHashMap<>();
		for (Catalog.Refine r : data.refines)
			if (!Catalog.noFilter(q.get(r.name)) || r.type.equals("DATA_TYPE") && q.containsKey(r.name))
				out.put(r.name, q.get(r.name));
		for (String k : new String[] { "priceChanges", "newListings", "country", "state", "city", "zip", "neighborhood" })
			if (!Catalog.isBlank(q.get(k)))
				out.put(k, q.get(k));
		return out;
	}

	/** Words for the filters of a search, e.g. "3+ beds, max $400K". */
	String describe(Map<String, String> q) {
		List<String> w = new ArrayList<>();
		for (Catalog.Refine r : data.refines)
			if (!r.type.equals("DATA_TYPE") && !Catalog.noFilter(q.get(r.name)))
				w.add(r.label + " " + r.options.stream().filter(o -> o[0].equals(q.get(r.name))).map(o -> o[1]).findFirst().orElse(q.get(r.name)));
		return String.join(", ", w);
	}

	private static Map<String, String> area(Map<String, String> q, String... keys) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String k : keys)
			if (!Catalog.isBlank(q.get(k)))
				m.put(k, q.get(k));
		return m;
	}

	static String area(Map<String, String> q) {
		String s = String.join(", ", java.util.stream.Stream.of(q.get("neighborhood"), q.get("address"), q.get("city"), q.get("state"), q.get("zip"))
				.filter(v -> !Catalog.isBlank(v)).collect(Collectors.toList()));
		return s.isEmpty() ? "All areas" : s;
	}

	// ---- saved items ----

	private String savedList(String favType, Session s, String base) {
		Xml x = new Xml().open("saved");
		List<Saved> all = new ArrayList<>(saved.getOrDefault(owner(s), new ArrayList<>()));
		all.sort(java.util.Comparator.comparing(v -> v.propId == null)); // properties first: simple-xml wants each inline list in one run
		for (Saved v : all) {
			if (v.propId != null && !"S".equalsIgnoreCase(favType)) {
				Listing l = data.byId(v.propId);
				x.open("savedProperty").el("applicationType", v.appType).el("featured", "false").el("rating", "0").el("name", v.name)
						.open("image").el("imageUrl", base + "PropertyImage.action?propId=" + l.id).close("image");
				notification(x, v, s);
				data.propertyShort(x, l, base, false);
				x.close("savedProperty");
			} else if (v.params != null && !"P".equalsIgnoreCase(favType)) {
				x.open("savedSearch", "type", "S").el("applicationType", v.appType).el("name", v.name).open("area")
						.el("fullAddress", v.area).el("city", v.params.get("city")).el("state", v.params.get("state")).el("zip", v.params.get("zip"))
						.el("latitude", v.params.get("latitude")).el("longitude", v.params.get("longitude")).close("area");
				notification(x, v, s);
				for (Catalog.Refine r : data.refines)
					if (!Catalog.noFilter(v.params.get(r.name)))
						x.open("searchParam", "type", r.type).open("refineOption", "selected", "true").el("key", v.params.get(r.name))
								.el("value", r.options.stream().filter(o -> o[0].equals(v.params.get(r.name))).map(o -> o[1]).findFirst().orElse(v.params.get(r.name)))
								.close("refineOption").close("searchParam");
				x.el("searchInfo", v.info.isEmpty() ? "Any home" : v.info).el("areaInfo", v.area).el("summary", v.kind.replace("Search", " search"))
						.close("savedSearch");
			}
		}
		return x.close("saved").toString();
	}

	/** Alert settings of a saved item, from the subscription posted for it (if any). */
	private void notification(Xml x, Saved v, Session s) {
		Map<String, Object> sub = null;
		for (Map<String, Object> m : subscriptions)
			if (v.name.equals(m.get("subscription_name")))
				sub = m;
		if (sub == null)
			return;
		x.open("notificationSettings").el("userGuid", sub.get("user_guid")).el("applicationSnowflake", sub.get("application_snowflake"))
				.el("notificationSubscriptionSnowflake", sub.get("notification_subscription_snowflake")).el("subscribeForId", sub.get("subscribe_for_id"))
				.el("subscriptionName", v.name).el("notificationType", sub.get("notification_type"))
				.el("notificationMethod", sub.get("notification_method") instanceof List ? ((List<?>) sub.get("notification_method")).stream().map(String::valueOf)
						.collect(Collectors.joining(",")) : sub.get("notification_method"))
				.el("frequencyWeekly", bool(sub.get("frequency_weekly"))).el("frequencyDaily", bool(sub.get("frequency_daily")))
				.el("frequencyInstant", bool(sub.get("frequency_instant"))).el("active", bool(sub.getOrDefault("active", true)))
				.el("delivery", (bool(sub.get("email")) ? "email," : "") + (bool(sub.get("push")) ? "push," : "") + (bool(sub.get("sms")) ? "sms" : ""))
				.close("notificationSettings");
	}

	private static boolean bool(Object o) {
		return o != null && (Boolean.TRUE.equals(o) || "true".equalsIgnoreCase(o.toString()) || "1".equals(o.toString()) || o.equals(1.0));
	}

	// used by Pages
	void lead(Map<String, String> p) {
		leads.add(new LinkedHashMap<>(p));
	}

	String brandAgent(Session s) {
		return s.guid != null ? brandOf.get(s.guid) : null;
	}

	/** The signed-in account of a session (email, password, first, last, phone, pro name), or an empty sender. */
	String[] sender(Session s) {
		String[] a = s.account != null ? accounts.get(s.account.toLowerCase()) : null;
		return a != null ? a : new String[] { null, null, "", "", null, null };
	}
}
