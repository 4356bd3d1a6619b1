/*
 * Part of the stand-in for the app's own back-end (which can't be had): refine settings (XML and the
 * JSON form), office and agent search, addresses, share / e-mail / text bodies and leads built from a
 * listing, and the plain HTML pages (Wiki, Panoramio, Stats, Schools, listing) made from the query.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import stubserver.Catalog.Listing;
import stubserver.Catalog.Place;
import stubserver.Catalog.Refine;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Session;

final class Pages {
	private Pages() {
	}

	static final Map<String, String> STATES = Map.of("IL", "Illinois", "WI", "Wisconsin");

	// ---- refine settings ----

	private static String chosen(Refine r, Map<String, String> p) {
		String v = p.get(r.name);
		for (String[] o : r.options)
			if (o[0].equalsIgnoreCase(v == null ? "" : v))
				return o[0];
		return r.options.get(0)[0];
	}

	private static void options(Xml x, String type, String name, String label, List<String[]> opts, String sel) {
		x.open("refineOptions", "type", type, "label", label, "name", name);
		for (String[] o : opts)
			x.open("refineOption", "selected", o[0].equals(sel)).el("key", o[0]).el("value", o[1]).close("refineOption");
		x.close("refineOptions");
	}

	/** The state the request points at: its state, or the state of the listing nearest its position. */
	private static String state(Catalog d, Map<String, String> p) {
		if (!Catalog.isBlank(p.get("state")))
			return p.get("state").trim().toUpperCase();
		if (!Catalog.isBlank(p.get("latitude")) && !Catalog.isBlank(p.get("longitude")))
			return d.reverse(Catalog.num(p.get("latitude"), 0), Catalog.num(p.get("longitude"), 0)).state;
		return d.listings.get(0).state;
	}

	private static List<String> cities(Catalog d, String state) {
		return new ArrayList<>(d.listings.stream().filter(l -> l.state.equals(state)).map(l -> l.city).collect(Collectors.toCollection(TreeSet::new)));
	}

	private static void countryList(Catalog d, Xml x, boolean wrapped) {
		if (wrapped)
			x.open("countryList");
		else
			x.open("countryList", "name", "country", "label", "Country", "application", "FOR_SALE");
		x.open("country", "default", "true").el("name", "United States").el("code", "US").open("provinceStateList", "label", "State", "name", "state");
		for (String st : new TreeSet<>(STATES.keySet())) {
			x.open("provinceState").el("code", st).el("stateprovincename", STATES.get(st)).open("cityList");
			cities(d, st).forEach(c -> x.el("string", c));
			x.close("cityList").close("provinceState");
		}
		x.close("provinceStateList").close("country").close("countryList");
	}

	/** A picker's options after its "Select" entry (no key), which the pickers drop from their lists. */
	private static List<String[]> withSelect(java.util.stream.Stream<String[]> opts) {
		List<String[]> out = new ArrayList<>(List.<String[]>of(new String[] { "", "Select" }));
		opts.forEach(out::add);
		return out;
	}

	/** RefineSettings: the data file's groups with the request's choices selected, plus country, state and city. */
	static String refineSettings(Catalog d, Map<String, String> p) {
		Xml x = new Xml().open("refineSettings", "title", "Refine search", "international", d.config.getOrDefault("INTERNATIONAL_APP", "false"));
		for (Refine r : d.refines)
			if (!r.display.equals("TOGGLE_BUTTON")) // the XML forms have their own toggles (openHouses=A)
				options(x, r.type, r.name, r.label, r.options, chosen(r, p));
		String st = state(d, p);
		options(x, "COUNTRY", "country", "Country", List.<String[]>of(new String[] { "US", "United States" }), "US");
		options(x, "STATE", "state", "State", withSelect(new TreeSet<>(STATES.keySet()).stream().map(k -> new String[] { k, STATES.get(k) })), st);
		String city = p.get("city");
		if (Catalog.isBlank(city) && !Catalog.isBlank(p.get("latitude")))
			city = d.reverse(Catalog.num(p.get("latitude"), 0), Catalog.num(p.get("longitude"), 0)).city;
		options(x, "CITY", "city", "City", withSelect(cities(d, st).stream().map(c -> new String[] { c, c })), city);
		countryList(d, x, false);
		return x.close("refineSettings").toString();
	}

	/** RefineSettingsFlex: the same groups as JSON; min and max price become one double slider. */
	static String refineFlex(Catalog d, Map<String, String> p) {
		List<String> groups = new ArrayList<>();
		Refine max = d.refines.stream().filter(r -> r.type.equals("MAX_PRICE")).findFirst().orElse(null);
		groups.add("{\"@displayType\":\"INPUT_FIELD\",\"@label\":\"Location\",\"@name\":\"address\",\"@international\":"
				+ d.config.getOrDefault("INTERNATIONAL_APP", "false") + "}");
		for (Refine r : d.refines) {
			if (r == max)
				continue;
			String sel = r.display.equals("TOGGLE_BUTTON") ? p.get(r.name) : chosen(r, p); // a toggle is off unless asked for
			StringBuilder g = new StringBuilder("{\"@displayType\":" + Xml.q(r.display) + ",\"@type\":" + Xml.q(r.type) + ",\"@label\":"
					+ Xml.q(r.label) + ",\"@name\":" + Xml.q(r.name));
			List<String[]> opts = new ArrayList<>(r.options);
			String sel2 = null;
			if (r.display.equals("DOUBLE_SLIDER") && max != null) {
				g.append(",\"@name2\":").append(Xml.q(max.name));
				sel2 = chosen(max, p);
				for (String[] o : max.options)
					if (opts.stream().noneMatch(e -> e[0].equals(o[0])))
						opts.add(o);
				opts.sort(Comparator.comparingDouble(o -> Catalog.num(o[0], 0)));
			}
			List<String> os = new ArrayList<>();
			for (String[] o : opts)
				os.add("{\"key\":" + Xml.q(o[0]) + ",\"value\":" + Xml.q(o[1]) + ",\"@selected\":" + o[0].equals(sel)
						+ (sel2 != null ? ",\"@selected2\":" + o[0].equals(sel2) : "") + "}");
			g.append(",\"refineOption\":").append(r.display.equals("TOGGLE_BUTTON") ? os.get(0) : "[" + String.join(",", os) + "]").append('}');
			groups.add(g.toString());
		}
		return "{\"refineSettings\":{\"refineOptions\":[" + String.join(",", groups) + "]}}";
	}

	// ---- offices and agents ----

	static String officeAgentRefine(Catalog d) {
		Xml x = new Xml().open("officeagentRefines");
		for (String tag : new String[] { "officeSearch", "agentSearch" }) {
			x.open(tag, "title", tag.equals("officeSearch") ? "Office" : "Agent");
			countryList(d, x, true);
			x.open("refineOptionsList");
			for (Refine r : d.refines)
				if (r.type.equals("SEARCH_DISTANCE"))
					options(x, r.type, r.name, r.label, r.options, r.options.get(0)[0]);
			x.close("refineOptionsList").close(tag);
		}
		return x.close("officeagentRefines").toString();
	}

	static String officeAgentSearch(Catalog d, boolean offices, Map<String, String> p, String base) {
		double[] center = null;
		String city = p.get("city"), state = p.get("state"), zip = p.get("zip");
		if (!Catalog.isBlank(p.get("address")) || !Catalog.isBlank(p.get("street"))) {
			List<Place> pl = d.geocode(p.get("address"), p.get("number"), p.get("street"), city, state, zip);
			if (pl.isEmpty())
				throw new Fail("We could not find that address.");
			if (pl.size() > 1)
				return addresses(pl);
			center = new double[] { pl.get(0).lat, pl.get(0).lon };
		} else if (!Catalog.isBlank(p.get("latitude")) && !Catalog.isBlank(p.get("longitude")))
			center = new double[] { Catalog.num(p.get("latitude"), 0), Catalog.num(p.get("longitude"), 0) };
		double radius = Catalog.num(p.get("searchDistance"), 25);
		String oname = p.getOrDefault("officename", "").trim().toLowerCase(), fn = p.getOrDefault("fName", "").trim().toLowerCase(),
				ln = p.getOrDefault("lName", "").trim().toLowerCase();
		double[] c = center;
		List<String[]> rows = new ArrayList<>();
		for (String[] o : d.offices.values()) {
			boolean near = c == null || Catalog.milesToOffice(c[0], c[1], o) <= radius;
			if (!near || !Catalog.isBlank(city) && !o[5].equalsIgnoreCase(city.trim()) || !Catalog.isBlank(state) && !o[6].equalsIgnoreCase(state.trim())
					|| !Catalog.isBlank(zip) && !o[7].equals(zip.trim()))
				continue;
			if (offices) {
				if (o[1].toLowerCase().contains(oname))
					rows.add(o);
			} else
				for (String[] a : d.agents.values())
					if (a[1].equals(o[0]) && a[2].toLowerCase().startsWith(fn) && a[3].toLowerCase().startsWith(ln)
							&& (Catalog.isBlank(p.get("officeId")) || a[1].equals(p.get("officeId"))))
						rows.add(a);
		}
		if (rows.isEmpty())
			throw new Fail(offices ? "No offices match your search." : "No agents match your search.");
		java.util.function.Function<String[], String[]> off = r -> offices ? r : d.offices.get(r[1]);
		java.util.function.Function<String[], Double> dist = r -> c == null ? 0
				: Catalog.milesToOffice(c[0], c[1], off.apply(r));
		String sort = p.getOrDefault("sortType", ""); // 1 name ascending, 2 name descending, 3 distance
		Comparator<String[]> byName = Comparator.comparing(r -> offices ? r[1] : r[3] + " " + r[2]);
		rows.sort(c != null && (sort.equals("3") || sort.isEmpty()) ? Comparator.comparing(dist) : sort.equals("2") ? byName.reversed() : byName);
		int start = Math.max(1, (int) Catalog.num(p.get("startindex"), 1)), size = Math.max(1, (int) Catalog.num(p.get("resultsize"), 10));
		List<String[]> page = rows.subList(Math.min(rows.size(), start - 1), Math.min(rows.size(), start - 1 + size));
		Xml x = new Xml().open(offices ? "offices" : "agents").el("totalcount", rows.size()).el("count", page.size())
				.open(offices ? "officelist" : "agentlist");
		for (String[] r : page) {
			String[] o = off.apply(r);
			String dd = c == null ? null : String.format(java.util.Locale.US, "%.1f", dist.apply(r));
			if (offices)
				x.open("office").el("officeName", o[1]).el("officeId", o[0]).el("distance", dd).el("officeEmail", o[3]).el("officePhone", o[2])
						.open("images").el("imageUrl", base + "Image.action?kind=office&name=" + o[0]).close("images");
			else
				x.open("agent").el("agentId", r[0]).el("officeId", o[0]).el("agentName", r[2] + " " + r[3]).el("agentOfficePhone", r[4])
						.el("agentMobilePhone", r[5]).el("agentEmail", r[6]);
			address(x, Catalog.place(o[4], o[5], o[6], o[7], Double.parseDouble(o[8]), Double.parseDouble(o[9]), "street"));
			if (offices)
				x.el("detailView", base + "Office.jsp?officeId=" + o[0]).close("office");
			else
				x.el("officeName", o[1]).open("images").el("imageUrl", base + "Image.action?kind=agent&name=" + r[0]).close("images")
						.el("detailView", base + "Agent.jsp?agentId=" + r[0]).el("distance", dd).close("agent");
		}
		return x.close(offices ? "officelist" : "agentlist").close(offices ? "offices" : "agents").toString();
	}

	// ---- addresses ----

	static void address(Xml x, Place p) {
		x.open("address").el("fullAddress", (p.street.isEmpty() ? "" : p.street + ", ") + p.city + ", " + p.state + " " + p.zip)
				.el("street", p.street).el("city", p.city).el("state", p.state).el("zip", p.zip).el("latitude", p.lat).el("longitude", p.lon)
				.el("county", STATES.containsKey(p.state) ? "US" : null).close("address"); // the country code (AddressList sends it as country)
	}

	static String addresses(List<Place> places) {
		Xml x = new Xml().open("addresses");
		places.forEach(p -> address(x, p));
		return x.close("addresses").toString();
	}

	// ---- share, e-mail, text, leads ----

	static String contact(StubServer srv, Catalog d, String name, Map<String, String> p, Session s, String base) {
		String[] brandAgent = srv.brandAgent(s) != null ? d.agents.get(srv.brandAgent(s)) : null;
		String brandName = brandAgent != null ? brandAgent[2] + " " + brandAgent[3] : d.brand[1];
		String[] u = srv.sender(s); // the lead form's sender fields: the signed-in user, else empty
		Xml x = new Xml();
		switch (name) {
		case "GetEmailListingBody": {
			Listing l = srv.listing(p.get("propId"));
			String url = base + "Listing.jsp?propId=" + l.id;
			String[] oh = Catalog.openHouse(l);
			if ("O".equalsIgnoreCase(p.get("shareType"))) {
				if (oh == null)
					throw new Fail("This listing has no open house scheduled.");
				return x.open("share").el("message", "Open house: " + l.address() + ", " + oh[0] + " to " + oh[1].substring(11)).el("url", url)
						.close("share").toString();
			}
			return x.open("share").el("message", "Check out " + l.address() + " for " + Catalog.money(l.price) + " (MLS# " + l.mls + ")").el("url", url)
					.close("share").toString();
		}
		case "GetTextListingBody": {
			Listing l = srv.listing(p.get("propId"));
			String text = (p.containsKey("toPhone") ? "Hi, take a look at " : "Just listed: ") + l.address() + ", " + l.beds + " bd, "
					+ Catalog.money(l.price) + " " + base + "Listing.jsp?propId=" + l.id;
			return x.el("message", text).open("share").el("message", text).el("url", base + "Listing.jsp?propId=" + l.id).close("share").toString();
		}
		case "GetEmailListingFriend": {
			Listing l = srv.listing(p.get("propId"));
			return x.open("email").el("subject", "A home you may like: " + l.street).el("body", "I found this home: " + l.address() + ", "
					+ l.beds + " beds, " + l.fullBaths + " baths, " + Catalog.money(l.price) + ". " + base + "Listing.jsp?propId=" + l.id).close("email").toString();
		}
		case "GetEmailListingBroker": {
			Listing l = srv.listing(p.get("propId"));
			String[] a = d.agent(l);
			return x.open("email").el("to", a[6]).el("subject", "Inquiry about " + l.address() + " (MLS# " + l.mls + ")")
					.el("body", "I would like more information about " + l.address() + ".").el("name", (u[2] + " " + u[3]).trim()).el("phone", u[4])
					.el("replyTo", u[0]).el("trackingParams", "agentId=" + a[0] + "&leadType=P").close("email").toString();
		}
		case "GetEmailBroker": {
			String to = brandAgent != null ? brandAgent[6] : d.brand[4];
			String what = "F".equalsIgnoreCase(p.get("etype")) ? "Feedback on the app" : "Question for " + brandName;
			return x.open("email").el("to", to).el("subject", what).el("body", "Hello " + brandName + ",\n").el("name", (u[2] + " " + u[3]).trim()).el("phone", u[4])
					.el("replyTo", u[0]).el("trackingParams", "leadType=" + p.getOrDefault("etype", "I")
							+ (brandAgent != null ? "&agentId=" + brandAgent[0] : "")).close("email").toString();
		}
		case "GetTextBroker": {
			String to = p.getOrDefault("to", "");
			Listing l = Catalog.isBlank(p.get("propId")) || p.get("propId").trim().equals("0") ? null : srv.listing(p.get("propId")); // "0": the app's contact sheet
			return x.open("SMSMessage").el("body", l != null ? "Hi, I'm interested in " + l.address() + " (MLS# " + l.mls + ")."
					: "Hi " + brandName + ", I have a question about buying or selling a home.").el("to", to).close("SMSMessage").toString();
		}
		case "ShareApp": {
			String url = base + "App.jsp?ref=" + (s.guid != null ? s.guid : s.id);
			if ("E".equalsIgnoreCase(p.get("shareType")))
				return x.open("email").el("subject", "Try the " + d.brand[2] + " app").el("body", "Search homes for sale with " + brandName + ": " + url)
						.close("email").toString();
			return x.open("share").el("message", "Search homes for sale with " + brandName).el("url", url).close("share").toString();
		}
		default: { // TrackLead
			if (Catalog.isBlank(p.get("email")) && Catalog.isBlank(p.get("phone")))
				throw new Fail("Please enter an e-mail address or a phone number.");
			if (!Catalog.isBlank(p.get("propId")) && !p.get("propId").trim().equals("0")) // "0": no listing (contact sheet of the app)
				srv.listing(p.get("propId"));
			srv.lead(p);
			return x.el("message", "Successful").toString(); // the word the lead forms test for
		}
		}
	}

	// ---- HTML pages ----

	static String page(StubServer srv, Catalog d, String seg, Map<String, String> p, String base) {
		String name = seg.substring(0, seg.length() - 4), city = p.get("city"), state = p.get("state"), zip = p.get("zip");
		if (Catalog.isBlank(city) && !Catalog.isBlank(p.get("lat")))
			city = d.reverse(Catalog.num(p.get("lat"), 0), Catalog.num(p.get("lon"), 0)).city;
		String c = city, z = zip;
		List<Listing> area = d.listings.stream().filter(l -> (Catalog.isBlank(c) || l.city.equalsIgnoreCase(c.trim()))
				&& (Catalog.isBlank(z) || !Catalog.isBlank(c) || l.zip.equals(z.trim()))).collect(Collectors.toList());
		String where = Catalog.isBlank(city) ? (Catalog.isBlank(zip) ? "our area" : "zip " + zip) : city + (Catalog.isBlank(state) ? "" : ", " + state);
		StringBuilder b = new StringBuilder();
		String title;
		if (name.equals("Listing")) {
			Listing l = srv.listing(p.get("propId"));
			title = l.address();
			b.append("<p>").append(Catalog.money(l.price)).append(" &middot; ").append(l.beds).append(" beds &middot; ").append(l.sqft)
					.append(" sq ft</p><p>").append(Xml.esc(l.remarks)).append("</p><img src=\"").append(Xml.esc(Catalog.photo(base, l, 0))).append("\">");
		} else if (name.startsWith("Stats")) {
			title = name.substring(5) + " statistics for " + where;
			Map<String, List<Listing>> byType = new TreeMap<>(area.stream().filter(l -> !name.equals("StatsSoldHomes") || l.appType.equals("RECENTLY_SOLD"))
					.collect(Collectors.groupingBy(l -> l.appType)));
			b.append("<table>");
			byType.forEach((t, ls) -> b.append("<tr><td>").append(t).append("</td><td>").append(ls.size()).append(" homes, median ")
					.append(Catalog.money(ls.stream().mapToLong(l -> l.price).sorted().toArray()[ls.size() / 2])).append("</td></tr>"));
			b.append("</table>");
		} else if (name.equals("Schools")) {
			String level = p.getOrDefault("level", "").replace(" School", "");
			title = "Schools near " + where + (level.isEmpty() ? "" : " (" + level + ")");
			area.stream().map(l -> l.community).distinct().forEach(h -> b.append("<p>").append(Xml.esc(h + " " + level)).append(" School</p>"));
		} else if (name.equals("Panoramio")) {
			title = "Photos of " + where;
			area.stream().limit(6).forEach(l -> b.append("<img src=\"").append(Xml.esc(Catalog.photo(base, l, 0))).append("\">"));
		} else if (name.equals("Office") || name.equals("Agent")) {
			String[] a = d.agents.get(p.getOrDefault("agentId", "")), o = d.offices.get(a != null ? a[1] : p.getOrDefault("officeId", ""));
			if (o == null)
				throw new Fail("Unknown office or agent.");
			title = a != null ? a[2] + " " + a[3] : o[1];
			b.append("<p>").append(Xml.esc(o[1] + ", " + o[4] + ", " + o[5] + ", " + o[6] + " " + o[7])).append("</p><p>")
					.append(a != null ? a[5] + " " + a[6] : o[2] + " " + o[3]).append("</p>");
		} else {
			title = Catalog.isBlank(p.get("topic")) ? "About " + where : p.get("topic").substring(0, 1).toUpperCase() + p.get("topic").substring(1);
			if (!Catalog.isBlank(p.get("price")))
				b.append("<p>Estimated payment on ").append(Catalog.money((long) Catalog.num(p.get("price"), 0))).append(": ")
						.append(Catalog.money(Math.round(Catalog.num(p.get("price"), 0) * 0.8 * 0.0055))).append("/mo</p>");
			b.append("<p>").append(area.size()).append(" homes listed in ").append(Xml.esc(where)).append(". Communities: ")
					.append(Xml.esc(area.stream().map(l -> l.community).distinct().collect(Collectors.joining(", ")))).append(".</p>");
		}
		return "<!DOCTYPE html><html><head><title>" + Xml.esc(title) + "</title></head><body><h1>" + Xml.esc(title) + "</h1>" + b + "</body></html>";
	}
}
