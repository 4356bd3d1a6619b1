/*
 * Part of the stand-in for the app's own back-end (which can't be had): the listing data read from
 * stubs/server/listings.txt, the searches over it (radius, area, bounds, polygon, filters, sorting),
 * a small geocoder over the same data, and the XML of locations and properties the app parses.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {
	/** One home of the data file (an L row). */
	static final class Listing {
		String id, mls, appType, status, type, street, unit, city, state, zip, community, openHouse, agentId, remarks;
		double lat, lon, acres;
		long price, prevPrice;
		int beds, fullBaths, halfBaths, sqft, year, dom, photos;

		String address() {
			return street + (unit.isEmpty() ? "" : " #" + unit) + ", " + city + ", " + state + " " + zip;
		}
	}

	/** A refine group (an R row): options as code/label pairs, the first is the default. */
	static final class Refine {
		String type, name, label, display;
		List<String[]> options = new ArrayList<>();
	}

	/** A place found by the geocoder: street, city, state, zip, lat, lon, and what matched. */
	static final class Place {
		String street = "", city, state, zip, kind;
		double lat, lon;
	}

	final List<Listing> listings = new ArrayList<>();
	final Map<String, String[]> offices = new LinkedHashMap<>(), agents = new LinkedHashMap<>(), accounts = new LinkedHashMap<>();
	final Map<String, String> config = new LinkedHashMap<>();
	final List<String[]> menu = new ArrayList<>(), sorts = new ArrayList<>();
	final List<Refine> refines = new ArrayList<>();
	String[] brand;
	String terms = "";

	Catalog(Path file) throws java.io.IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			String[] f = line.split("\\|", -1);
			String[] r = java.util.Arrays.copyOfRange(f, 1, f.length);
			switch (f[0]) {
			case "B": brand = r; break;
			case "C": config.put(r[0], r[1]); break;
			case "T": terms = r[0]; break;
			case "M": menu.add(r); break;
			case "S": sorts.add(r); break;
			case "O": offices.put(r[0], r); break;
			case "A": agents.put(r[0], r); break;
			case "U": accounts.put(r[0].toLowerCase(), r); break;
			case "R":
				Refine g = new Refine();
				g.type = r[0]; g.name = r[1]; g.label = r[2]; g.display = r[3];
				for (String o : r[4].split(";"))
					g.options.add(o.split("=", 2));
				refines.add(g);
				break;
			case "L":
				Listing l = new Listing();
				l.id = r[0]; l.mls = r[1]; l.appType = r[2]; l.status = r[3]; l.type = r[4]; l.street = r[5]; l.unit = r[6];
				l.city = r[7]; l.state = r[8]; l.zip = r[9]; l.community = r[10]; l.lat = Double.parseDouble(r[11]);
				l.lon = Double.parseDouble(r[12]); l.price = Long.parseLong(r[13]); l.prevPrice = Long.parseLong(r[14]);
				l.beds = Integer.parseInt(r[15]); l.fullBaths = Integer.parseInt(r[16]); l.halfBaths = Integer.parseInt(r[17]);
				l.sqft = Integer.parseInt(r[18]); l.acres = Double.parseDouble(r[19]); l.year = Integer.parseInt(r[20]);
				l.dom = Integer.parseInt(r[21]); l.openHouse = r[22]; l.photos = Integer.parseInt(r[23]); l.agentId = r[24];
				l.remarks = r[25];
				listings.add(l);
				break;
			default:
			}
		}
	}

	Listing byId(String id) {
		for (Listing l : listings)
			if (l.id.equalsIgnoreCase(id) || l.mls.equals(id))
				return l;
		return null;
	}

	static double miles(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(a));
	}

	/** Miles from a point to an office row (its lat and lon columns). */
	static double milesToOffice(double lat, double lon, String[] office) {
		return miles(lat, lon, Double.parseDouble(office[8]), Double.parseDouble(office[9]));
	}

	static String money(long v) {
		return "$" + NumberFormat.getIntegerInstance(Locale.US).format(v);
	}

	static String shortMoney(long v) {
		return v >= 1000000 ? String.format(Locale.US, "$%.1fM", v / 1e6) : v >= 1000 ? "$" + (v / 1000) + "K" : "$" + v;
	}

	static boolean noFilter(String v) {
		return v == null || v.isEmpty() || v.equals("0") || v.equalsIgnoreCase("Any") || v.equals("999999999")
				|| v.equals("99999999") || v.equalsIgnoreCase("ALL");
	}

	static double num(String v, double dflt) {
		try {
			return Double.parseDouble(v);
		} catch (Exception e) {
			return dflt;
		}
	}

	/** Open house of a listing as {start, end} "yyyy-MM-dd HH:mm", or null. */
	static String[] openHouse(Listing l) {
		if (l.openHouse.isEmpty())
			return null;
		String[] p = l.openHouse.split(" ");
		LocalDate d = LocalDate.now().plusDays(Integer.parseInt(p[0].substring(1)));
		String[] t = p[1].split("-");
		return new String[] { d + " " + t[0], d + " " + t[1] };
	}

	/**
	 * Listings of the data set named by applicationType (FOR_SALE when not given); SHOWCASE = the homes
	 * for sale of the brand's own offices (an office id, or the start of the offices' name).
	 */
	boolean inDataSet(Listing l, String appType, String showcaseOffice) {
		if (appType == null || appType.isEmpty())
			appType = "FOR_SALE";
		if (appType.equalsIgnoreCase("ALL"))
			return true;
		if (appType.equalsIgnoreCase("SHOWCASE"))
			return l.appType.equals("FOR_SALE") && (showcaseOffice.equals(agents.get(l.agentId)[1]) || officeName(l).startsWith(showcaseOffice));
		return l.appType.equalsIgnoreCase(appType);
	}

	/** The refine filters of the request (keys are the R rows' names and the filter screen's extra keys). */
	boolean passes(Listing l, Map<String, String> p) {
		String v;
		if (!noFilter(v = p.get("minPrice")) && l.price < num(v, 0)) return false;
		if (!noFilter(v = p.get("maxPrice")) && l.price > num(v, Double.MAX_VALUE)) return false;
		if (!noFilter(v = p.get("beds")) && l.beds < num(v, 0)) return false;
		if (!noFilter(v = p.get("baths")) && l.fullBaths + l.halfBaths * 0.5 < num(v, 0)) return false;
		if (!noFilter(v = p.get("homeSize")) && l.sqft < num(v, 0)) return false;
		if (!noFilter(v = p.get("lotSize")) && l.acres < num(v, 0)) return false;
		if (!noFilter(v = p.get("propertyType")) && !hasCode(v, l.type)) return false;
		if (!noFilter(v = p.get("statuses")) && !hasCode(v, l.status)) return false;
		if ("A".equalsIgnoreCase(p.get("openHouses")) && l.openHouse.isEmpty()) return false;
		if ("D".equalsIgnoreCase(p.get("priceChanges")) && l.prevPrice <= l.price) return false;
		if ("true".equalsIgnoreCase(p.get("newListings")) && l.dom > 14) return false;
		return true;
	}

	private static boolean hasCode(String list, String code) {
		for (String c : list.split(","))
			if (c.trim().equalsIgnoreCase(code) || c.trim().equalsIgnoreCase("ALL"))
				return true;
		return false;
	}

	static String norm(String s) {
		return s == null ? "" : s.toLowerCase().replaceAll("[^a-z0-9 ]", " ").replaceAll("\\s+", " ").trim();
	}

	/**
	 * Finds places for an address: a street of the data (free text or number + street), else a city,
	 * else a zip. Several streets that fit give several places (the app then lets the user choose).
	 */
	List<Place> geocode(String text, String number, String street, String city, String state, String zip) { // number "0": none (as the app sends it)
		String q = !isBlank(street) ? norm((number == null || number.equals("0") ? "" : number) + " " + street) : norm(text == null ? "" : text.split(",")[0]);
		if (zip == null && text != null) {
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\b(\\d{5})\\b").matcher(text);
			if (m.find() && !q.equals(m.group(1)))
				zip = m.group(1);
		}
		Map<String, Place> found = new LinkedHashMap<>();
		if (q.length() >= 3 && q.matches(".*[a-z].*"))
			for (Listing l : listings) {
				String s = norm(l.street);
				if ((s.equals(q) || s.contains(q)) && (isBlank(zip) || l.zip.equals(zip))
						&& (isBlank(city) || l.city.equalsIgnoreCase(city)) && (isBlank(state) || l.state.equalsIgnoreCase(state)))
					found.putIfAbsent(s + "|" + l.city, place(l.street, l.city, l.state, l.zip, l.lat, l.lon, "street"));
			}
		if (found.isEmpty()) {
			String t = norm(text) + " " + norm(city);
			for (Listing l : listings)
				if (!isBlank(t) && (" " + t + " ").contains(" " + norm(l.city) + " ") && (isBlank(state) || l.state.equalsIgnoreCase(state)))
					found.putIfAbsent(l.city, centroid("city", l.city, null));
		}
		if (found.isEmpty()) {
			String z = !isBlank(zip) ? zip : norm(text).matches("\\d{5}") ? norm(text) : null;
			if (z != null && centroid("zip", null, z) != null)
				found.put(z, centroid("zip", null, z));
		}
		return new ArrayList<>(found.values());
	}

	static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	static Place place(String street, String city, String state, String zip, double lat, double lon, String kind) {
		Place p = new Place();
		p.street = street; p.city = city; p.state = state; p.zip = zip; p.lat = lat; p.lon = lon; p.kind = kind;
		return p;
	}

	/** Mean position of the listings of a city or zip, or null when none. */
	Place centroid(String kind, String city, String zip) {
		double la = 0, lo = 0;
		int n = 0;
		Listing any = null;
		for (Listing l : listings)
			if (city != null ? l.city.equalsIgnoreCase(city) : l.zip.equals(zip)) {
				la += l.lat; lo += l.lon; n++; any = l;
			}
		return n == 0 ? null : place("", any.city, any.state, zip != null ? zip : "", la / n, lo / n, kind);
	}

	/** The place nearest to a point (a street when within a quarter mile, else its city). */
	Place reverse(double lat, double lon) {
		Listing best = null;
		for (Listing l : listings)
			if (best == null || miles(lat, lon, l.lat, l.lon) < miles(lat, lon, best.lat, best.lon))
				best = l;
		if (best == null)
			return null;
		Place p = miles(lat, lon, best.lat, best.lon) < 0.25 ? place(best.street, best.city, best.state, best.zip, best.lat, best.lon, "street")
				: place("", best.city, best.state, best.zip, lat, lon, "city");
		return p;
	}

	/** Ray-casting test of a point against a polygon given as lat,lon pairs. */
	static boolean inPolygon(double lat, double lon, double[] poly) {
		boolean in = false;
		int n = poly.length / 2;
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double yi = poly[2 * i], xi = poly[2 * i + 1], yj = poly[2 * j], xj = poly[2 * j + 1];
			if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi)
				in = !in;
		}
		return in;
	}

	static Comparator<Listing> sorter(String sortType, double[] center) {
		Comparator<Listing> byDate = Comparator.comparingInt(l -> l.dom);
		switch (sortType) {
		case "PRICE_ASCENDING": return Comparator.comparingLong(l -> l.price);
		case "PRICE_DESCENDING": return Comparator.comparingLong((Listing l) -> l.price).reversed();
		case "DATE_ASCENDING": return byDate.reversed();
		case "DATE_DESCENDING": return byDate;
		default:
			return center == null ? byDate : Comparator.comparingDouble(l -> miles(center[0], center[1], l.lat, l.lon));
		}
	}

	/** Groups listings of one building (same street, city and zip) into one location, keeping order. */
	static List<List<Listing>> group(List<Listing> ls) {
		Map<String, List<Listing>> m = new LinkedHashMap<>();
		for (Listing l : ls)
			m.computeIfAbsent(l.street + "|" + l.city + "|" + l.zip, k -> new ArrayList<>()).add(l);
		return new ArrayList<>(m.values());
	}

	String officeName(Listing l) {
		return offices.get(agents.get(l.agentId)[1])[1];
	}

	String[] agent(Listing l) {
		return agents.get(l.agentId);
	}

	// ---- XML of listings ----

	static String photo(String base, Listing l, int n) {
		return base + "PropertyImage.action?propId=" + l.id + "&n=" + n;
	}

	void displayAttributes(Xml x, Listing l) {
		x.open("displayAttributes").el("beds", l.beds).el("baths", l.fullBaths + (l.halfBaths > 0 ? ".5" : "")).el("fullbaths", l.fullBaths).el("halfbaths", l.halfBaths > 0 ? l.halfBaths : null)
				.el("sqft", l.sqft).el("acres", l.acres > 0 ? String.valueOf(l.acres) : null).el("listingstatus", l.status)
				.el("displayPrice", money(l.price) + (l.appType.equals("FOR_RENT") ? "/mo" : ""))
				.el("displayPriceShort", shortMoney(l.price))
				.el("priceType", l.appType.equals("RECENTLY_SOLD") ? "Sold price" : l.appType.equals("FOR_RENT") ? "Rent" : "List price");
		x.open("listingid", "label", "MLS#").text(l.mls).close("listingid").close("displayAttributes");
	}

	void courtesy(Xml x, Listing l) {
		x.open("courtesy").el("label", "Courtesy of").el("value", officeName(l)).el("requiredForPhoto", "false").close("courtesy");
	}

	void indicators(Xml x, Listing l) {
		String[] oh = openHouse(l);
		boolean nl = l.dom <= 14 && !l.appType.equals("RECENTLY_SOLD"), pr = l.prevPrice > l.price;
		if (!nl && !pr && oh == null)
			return;
		x.open("indicators");
		if (nl)
			x.open("indicator", "type", "NL").el("message", "New listing").close("indicator");
		if (pr)
			x.open("indicator", "type", "PR").el("message", "Price reduced").open("priceChange")
					.el("changeDate", LocalDate.now().minusDays(Math.max(1, l.dom / 2))).el("changeDirection", "D")
					.el("previousPrice", l.prevPrice).el("currentPrice", l.price) // plain numbers: the app formats them
					.el("percentChange", String.format(Locale.US, "%.1f", 100.0 * (l.prevPrice - l.price) / l.prevPrice))
					.close("priceChange").close("indicator");
		if (oh != null)
			x.open("indicator", "type", "OH").el("message", "Open house").open("openHouses").open("openHouse")
					.el("display", "Open house " + oh[0] + " to " + oh[1].substring(11)).el("startTime", oh[0]).el("endTime", oh[1])
					.el("type", "P").el("remarks", "Hosted by " + agent(l)[2] + " " + agent(l)[3]).close("openHouse")
					.close("openHouses").close("indicator");
		x.close("indicators");
	}

	/** A location row of the results: one building with one propId per unit. */
	void location(Xml x, List<Listing> units, double[] center, String base) {
		Listing f = units.get(0);
		x.open("location").el("propertyCount", units.size()).open("address").el("street", f.street).el("city", f.city)
				.el("state", f.state).el("zip", f.zip).el("latitude", f.lat).el("longitude", f.lon);
		if (center != null) {
			String d = String.format(Locale.US, "%.1f", miles(center[0], center[1], f.lat, f.lon));
			x.el("distance", d).el("distanceDisplay", d + " mi");
		}
		for (Listing u : units)
			x.el("propId", u.id);
		long min = units.stream().mapToLong(u -> u.price).min().getAsLong();
		x.close("address").el("price", (units.size() > 1 ? "from " : "") + money(min)).el("description", "Listed by " + officeName(f));
		courtesy(x, f);
		x.image("image", photo(base, f, 0));
		x.open("disclaimer", "logoInSearchResult", "false").el("text", "Listing data deemed reliable but not guaranteed.").close("disclaimer");
		displayAttributes(x, f);
		x.open("displayblocks");
		block(x, "Beds", String.valueOf(f.beds));
		block(x, "Baths", f.fullBaths + (f.halfBaths > 0 ? ".5" : ""));
		block(x, "Sq ft", String.valueOf(f.sqft));
		x.close("displayblocks");
		indicators(x, f);
		x.el("showWatermark", "false").close("location");
	}

	private static void block(Xml x, String label, String value) {
		x.open("displayblock").el("label", label).el("value", value).close("displayblock");
	}

	/** The short property shape (saved favourites, comps, units). */
	void propertyShort(Xml x, Listing l, String base, boolean auth) {
		x.open("property", "authenticate", auth ? "true" : null).el("propId", l.id).el("unit", l.unit.isEmpty() ? null : l.unit)
				.el("street", l.street).el("city", l.city).el("state", l.state).el("zip", l.zip).el("beds", l.beds)
				.el("fullBaths", l.fullBaths).el("halfBaths", l.halfBaths > 0 ? l.halfBaths : null).el("housesize", l.sqft).el("latitude", l.lat)
				.el("longitude", l.lon).el("listPrice", money(l.price)).el("imageCount", l.photos).el("applicationType", l.appType)
				.el("phoneNumber", agent(l)[5]);
		courtesy(x, l);
		displayAttributes(x, l);
		indicators(x, l);
		x.close("property");
	}

	/** A comparable home (GetCompsForProperty): the short shape plus the facts its row of the comps table shows. */
	void comp(Xml x, Listing l, String base) {
		propertyShort(x, l, base, false);
		x.b.setLength(x.b.length() - "</property>".length());
		x.open("propertyInfo", "display", "Comparable");
		detail(x, l.appType.equals("RECENTLY_SOLD") ? "Sold price" : "List price", money(l.price));
		detail(x, "Beds / baths", l.beds + " / " + l.fullBaths + (l.halfBaths > 0 ? ".5" : ""));
		detail(x, "Size", l.sqft + " sq ft");
		detail(x, "Status", l.status);
		x.close("propertyInfo").close("property");
	}

	/** The full property of the detail screen. */
	void propertyFull(Xml x, Listing l, String base) {
		String[] a = agent(l);
		x.open("property", "authenticate", l.appType.equals("RECENTLY_SOLD") ? "true" : "false").el("propId", l.id)
				.el("unit", l.unit.isEmpty() ? null : l.unit).el("street", l.street).el("city", l.city).el("state", l.state)
				.el("zip", l.zip).el("latitude", l.lat).el("longitude", l.lon).el("beds", l.beds).el("fullBaths", l.fullBaths)
				.el("halfBaths", l.halfBaths > 0 ? l.halfBaths : null).el("listPrice", money(l.price)).el("phoneNumber", a[5]).el("applicationType", l.appType);
		courtesy(x, l);
		displayAttributes(x, l);
		x.open("displayblocks");
		block(x, "Price", money(l.price));
		block(x, "Size", l.sqft + " sq ft");
		x.close("displayblocks");
		indicators(x, l);
		x.open("propertyInfo", "display", "Facts");
		detail(x, "Property type", typeName(l.type));
		detail(x, "Year built", String.valueOf(l.year));
		detail(x, "Lot size", l.acres > 0 ? l.acres + " acres" : "None");
		detail(x, "Community", l.community);
		detail(x, "Days on market", String.valueOf(l.dom));
		x.close("propertyInfo");
		if (!l.appType.equals("FOR_RENT"))
			x.open("comparableProperties", "display", "Comparable homes").text("true").close("comparableProperties");
		x.open("propertyDetail").open("description", "display", "Remarks").text(l.remarks).close("description");
		x.open("featureCategory").el("name", "Interior").open("subCategory").el("name", "Rooms").el("value", l.beds + " bedrooms")
				.el("value", l.fullBaths + " full baths").el("value", l.halfBaths + " half baths").close("subCategory").close("featureCategory");
		x.open("featureCategory").el("name", "Exterior").open("subCategory").el("name", "Lot")
				.el("value", l.acres > 0 ? l.acres + " acres" : "No private lot").close("subCategory").close("featureCategory");
		x.open("images");
		for (int i = 0; i < Math.max(1, l.photos); i++)
			x.el("imageUrl", photo(base, l, i));
		x.close("images");
		x.open("disclaimer", "logoInSearchResult", "false").el("text", "Listing data deemed reliable but not guaranteed.").close("disclaimer");
		x.el("showWatermark", "false").open("headerlist");
		x.open("header", "type", "display", "code", "OV").el("displayname", "Overview").el("expanded", "true").open("subheaderlist")
				.open("subheader", "type", "display").el("displayname", "Details").el("expanded", "true").open("contentheaderlist")
				.open("contentheader").el("displayname", "Rooms").open("contentdata", "displaystyle", "table");
		lv(x, "Beds", String.valueOf(l.beds));
		lv(x, "Full baths", String.valueOf(l.fullBaths));
		lv(x, "Half baths", String.valueOf(l.halfBaths));
		lv(x, "Living area", l.sqft + " sq ft");
		x.close("contentdata").close("contentheader").open("contentheader").el("displayname", "Description")
				.open("contentdata", "displaystyle", "paragraph").el("value", l.remarks).close("contentdata").close("contentheader")
				.close("contentheaderlist").close("subheader").open("subheader", "type", "display").el("displayname", "Listing agent")
				.el("expanded", "false").open("contentheaderlist").open("contentheader").el("displayname", a[2] + " " + a[3])
				.open("contentdata", "displaystyle", "indented list").el("value", offices.get(a[1])[1]).el("value", a[5]).el("value", a[6])
				.close("contentdata").close("contentheader").close("contentheaderlist").close("subheader").close("subheaderlist").close("header");
		if (l.appType.equals("FOR_SALE"))
			x.open("header", "type", "action", "code", "PA").el("displayname", "Financing").open("actionItem").el("type", "WEBVIEW")
					.el("actionvalue", base + "Wiki.jsp?topic=mortgage&price=" + l.price).el("displaytext", "Get pre-approved")
					.el("displaytext2", "Estimated payment " + money(Math.round(l.price * 0.8 * 0.0055)) + "/mo")
					.el("displaytext3", "Apply now").image("image", base + "Image.action").close("actionItem").close("header");
		x.close("headerlist").close("propertyDetail").close("property");
	}

	private static void detail(Xml x, String label, String value) {
		x.open("detail").el("label", label).el("value", value).close("detail");
	}

	private static void lv(Xml x, String label, String value) {
		x.open("labelvalue").el("label", label).el("value", value).close("labelvalue");
	}

	String typeName(String code) {
		for (Refine r : refines)
			if (r.type.equals("PROPERTY_TYPE"))
				for (String[] o : r.options)
					if (o[0].equals(code))
						return o[1];
		return code;
	}
}
