/*
 * Builds relative request URLs for many server actions (searches, listing details, login,
 * rebranding, saved items, sharing, lead tracking, refine settings) and passes them to
 * DataProvider's fetch methods, which return XML Documents parsed through responseStore or
 * ready-made Response objects. Most URLs take the form action name, then ";jsessionid=" with the
 * shared jsessionId, then "?" and the parameters. Search state is set through setters before a
 * search call, and performSearch reads it together with the static extraParams2 map, which is also
 * appended to refine requests. When a fetch leaves statusCode at "02001", several methods replay
 * the cached Login URL (and in some paths the cached Search URL) and then retry with the new
 * jsessionId. login resets the session, and applyResponse refreshes the splash image, main menu
 * and brandTheme from a Response.
 */
package com.lorranix.android.api;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.model.LatLng;
import com.lorranix.android.AppActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.NetworkUtil;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.Addresses;
import com.lorranix.android.xml.LoginSplashImage;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Handles whatever is necessary to conduct a search request and parse its response
 * 
 */
public class SearchService extends DataProvider {
	/**
	 * String Constant to identify the class in the Logs
	 */
	protected static final String TAG = "k";

	/**
	 * Holds singleton instance of SearchService
	 */
	private static SearchService instance;

	/**
	 * Default latitude for the location of the search
	 */
	protected static double defaultLatitude;

	/**
	 * Default longitude for the location of the search
	 */
	protected static double defaultLongitude;

	/**
	 * Extra parameters to send in the search request
	 */
	public static Map<String, String> extraParams2;

	/**
	 * String representing the state of the location being searched
	 */
	private String state;

	/**
	 * String representing the city of the location being searched
	 */
	private String city;

	/**
	 * String representing the zip of the location being searched
	 */
	private String zip;

	/**
	 * String representing the street of the location being searched
	 */
	private String street;

	/**
	 * String representing the street number of the location being searched
	 */
	private String streetNumber;

	/**
	 * String specifiying a particular neighborhood to search
	 */
	private String neighborhood;

	/**
	 * Boolean to search for only Featured Listings
	 */
	private boolean featuredOnly = false;

	/**
	 * HashMap to cache Properties.
	 */
	private Map<String, Listing> propertyCache = new HashMap<String, Listing>();

	/**
	 * The listing number with which to search
	 */
	private String listingNumber;

	/**
	 * The saved search name with which to search
	 */
	private String savedSearchName;

	/**
	 * The bottom of the latitude boundary for a map search
	 */
	protected double southWestLatitude;

	/**
	 * The west longitude boundary for a map search
	 */
	protected double southWestLongitude;

	/**
	 * The top of the latitude boundary for a map search
	 */
	protected double northEastLatitude;

	/**
	 * The east longitude boundary for a map search
	 */
	protected double northEastLongitude;

	/**
	 * List of the points to be sent with a map draw search
	 */
	private List<LatLng> mapPoints = null;

	/**
	 * Country of the location being searched
	 */
	private String country;

	/**
	 * Available sort options for the current search
	 */
	private Map<String, SortOption> sortOptions;

	/**
	 * Response stored by login and setLastResponse and handed back unchanged by getLastResponse.
	 */
	private Response lastResponse;

	/**
	 * Private, so instances come only from getInstance. extraParams2 is static, so building a new
	 * instance empties the map for every holder of an older instance as well. clearFields then
	 * sets the location strings to empty, so later length() checks on them do not meet null.
	 */
	private SearchService(Context context) {
		super(context);
		extraParams2 = new HashMap<String, String>();
		clearFields();
	}

	/**
	 * @return a new instance of the SearchService
	 */
	public static synchronized SearchService getInstance(Context context) {
		// Each call builds and stores a new instance, so state set on an earlier instance
		// (location fields, bounds, map points, sort options) is not carried over.
		// getInstanceOrNull then returns this latest one.
		instance = new SearchService(context);
		// Base URLs are initialised only while baseUrl is still null, so only the first call pays
		// for it.
		if (baseUrl == null) {
			initBaseUrls(context);
		}
		return instance;
	}

	/**
	 * @param searchType
	 *            Search Service iteration to send
	 * @param page
	 *            Current page to be returned
	 * @param searchPage
	 *            Current page object to be filled with Listings
	 * @param pageSize
	 *            Number of Listings per-page
	 */
	private void performSearch(int searchType, int page,
			SearchPage searchPage, int pageSize) {
		// Each searchType picks an action path and its first parameters. Every branch ends at or
		// after '?', so the "&key=value" pairs added after the switch attach correctly. A type
		// outside 0–16 leaves the path empty and only the trailing parameters are sent.
		StringBuilder search = new StringBuilder();

		// Stays null unless a GPS branch fills it. After the request it also decides whether the
		// page coordinates come from the device or from the static defaults.
		Location lastLocation = null;
		switch (searchType) {
		// Types 0, 1 and 4 share the GPS search. With no last fix, latitude and longitude go out
		// as empty values.
		case 0:
		case 1:
		case 4:
			lastLocation = GpsManager.getLastLocation();
			search.append("GpsSearch.action;jsessionid=").append(jsessionId)
					.append("?latitude=").append(
							lastLocation != null ? lastLocation.getLatitude() : "")
					.append("&longitude=").append(
							lastLocation != null ? lastLocation.getLongitude() : "");
			break;

		// Address search adds no address fields of its own here; anything it needs has to be in
		// extraParams2 already.
		case 2:
			search.append("AddressSearch.action;jsessionid=")
					.append(jsessionId).append("?");
			break;

		// The featured flag comes from setFeaturedOnly. The neighborhood is added only when
		// non-empty: clearFields sets it to an empty string, and setLocationFields turns null into
		// an empty string before encoding.
		case 3:
			search.append("CommunitySearch.action;jsessionid=")
					.append(jsessionId).append("?");
			search.append("&featuredListings=").append(
					Boolean.toString(featuredOnly));

			if (neighborhood.length() > 0) {
				search.append("&neighborhood=").append(neighborhood);
			}

			break;

		case 5:
			search.append("ZipSearch.action;jsessionid=")
					.append(jsessionId).append("?");
			break;

		// listingNumber is set by setListingNumber, which maps null to an empty string, and is
		// reset by clearFields.
		case 6:
			search.append("ListingNumberSearch.action;jsessionid=").append(
					jsessionId);
			search.append("?listingNumber=").append(listingNumber);
			break;
		// savedSearchName comes from setSavedSearchName, which maps null to an empty string.
		case 7:
			search.append("PerformSavedSearch.action;jsessionid=").append(
					jsessionId);
			search.append("?name=").append(savedSearchName);
			break;
		// The bounds come from setBounds. These are double fields, so before any setBounds call
		// all four are sent as 0.0.
		case 8:
			search.append("MapSearch.action;jsessionid=").append(jsessionId);
			search.append("?northEastLatitude=").append(northEastLatitude);
			search.append("&northEastLongitude=").append(northEastLongitude);
			search.append("&southWestLatitude=").append(southWestLatitude);
			search.append("&southWestLongitude=").append(southWestLongitude);
			break;
		case 9:
			search.append("RepeatSearchAsBrokerShowcase.action;jsessionid=")
					.append(jsessionId).append("?");
			break;

		case 10:
			lastLocation = GpsManager.getLastLocation();
			search.append("GpsSearch.action;jsessionid=").append(jsessionId);
			search.append("?latitude=").append(
					lastLocation != null ? lastLocation.getLatitude() : "");
			search.append("&longitude=").append(
					lastLocation != null ? lastLocation.getLongitude() : "");

			break;
		// If ProjectUtil.searchAddress has both a latitude and a longitude, a GPS search is sent
		// and the listed address-style keys are first dropped from extraParams2, so they are not
		// appended below. Otherwise it falls back to an address search that relies on whatever
		// extraParams2 holds.
		case 11:
			String sLatitude = ProjectUtil.searchAddress.getLat();
			String sLongitude = ProjectUtil.searchAddress.getLon();

			if (sLatitude != null && sLatitude.length() > 0 && sLongitude != null
					&& sLongitude.length() > 0) {
				search.append("GpsSearch.action;jsessionid=").append(jsessionId)
						.append("?latitude=").append(sLatitude)
						.append("&longitude=").append(sLongitude);
				removeExtraParam("fullAddress");
				removeExtraParam("address");
				removeExtraParam("&city");
				removeExtraParam("&state");
				removeExtraParam("&zip");
			} else {
				search.append("AddressSearch.action;jsessionid=")
						.append(jsessionId).append("?");
			}

			break;

		// Street number and street come from setAddressFields, where street was URL-encoded.
		// buildAddressQuery then adds either zip or state and city.
		case 12:
			search.append("AddressSearch.action;jsessionid=")
					.append(jsessionId).append("?number=").append(streetNumber)
					.append("&street=").append(street);
			search.append(buildAddressQuery());

			break;

		// Only the first map point is sent. With a null or empty list, both coordinates go out as
		// empty values.
		case 13:
			search.append("MapPointSearch.action;jsessionid=")
					.append(jsessionId).append("?");

			LatLng coordinates = null;

			if (mapPoints != null && mapPoints.size() > 0) {
				coordinates = mapPoints.get(0);
			}

			search.append("latitude=")
					.append(coordinates != null ? coordinates.latitude : "")
					.append("&").append("longitude=")
					.append(coordinates != null ? coordinates.longitude : "");
			break;

		// All points go in one ordinates value as latitude,longitude pairs. For example, points
		// (1.5, 2.5) and (3.0, 4.0) give "1.5,2.5,3.0,4.0".
		case 14:
			search.append("MapDrawSearch.action;jsessionid=")
					.append(jsessionId).append("?");
			search.append("ordinates=").append(buildMapPointsQuery());
			break;
		case 15:
			search.append("ImmediateSearch.action;jsessionid=").append(
					jsessionId);
			search.append("?");
			break;
		case 16:
			lastLocation = GpsManager.getLastLocation();
			search.append("MainMenuSearch.action;jsessionid=").append(
					jsessionId);
			search.append("?latitude=").append(
					lastLocation != null ? lastLocation.getLatitude() : "");
			search.append("&longitude=").append(
					lastLocation != null ? lastLocation.getLongitude() : "");
			break;
		}

		// Every entry of the static extraParams2 is appended as &key=value with the value
		// unencoded. It follows HashMap iteration order, so parameter order in the URL is not
		// fixed.
		Iterator<String> iterator = extraParams2.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			search.append("&").append(key).append("=")
					.append(extraParams2.get(key));
		}

		// page is the caller's page index; searchAll and the first page pass 0.
		search.append("&page=").append(page);

		// Results-per-page precedence: a positive page number already on searchPage, then a
		// positive pageSize, then -1 meaning return all. With pageSize 0 and no page number, no
		// size parameter is sent. Example: searchAll passes -1, so a fresh page whose number is 0
		// gets &returnAll=true.
		if (searchPage != null && searchPage.getPageNumber() > 0) {
			search.append("&resultsPerPage=").append(searchPage.getPageNumber());
		} else if (pageSize > 0) {
			search.append("&resultsPerPage=").append(pageSize);
		} else if (pageSize == -1) {
			search.append("&returnAll=true");
		}

		// sortOption changes only through setSortOption, and only to a key found in the
		// sortOptions parsed from an earlier first page.
		if (sortOption != null) {
			search.append("&sortType=").append(sortOption.getValue());
		}

		// Cleared before the request so the values read afterwards come from this request alone.
		errorMessage = "";
		DataProvider.statusCode = "";

		// executeRequest does the re-login and retry itself, so a non-null document here may come
		// from a second attempt under a new session id.
		Document xmlContent = executeRequest(page, search.toString());
		// Only requests for page 0 or below are handed to sendRequest under the name Search.
		if (page < 1) {
			sendRequest("Search", search.toString());
		}

		// A null document only marks the page dirty. Listings, sort options, coordinates and the
		// current advertisement stay as they were.
		if (xmlContent == null) {
			searchPage.markDirty();
		}

		else {
			searchPage.setDirty(false);

			// Sort options are rebuilt only for page 0; later pages pass the same map to
			// parseSearchResults. Because it is a LinkedHashMap, getSortOptionKeys and
			// getCurrentSortOption see entries in insertion order.
			if (page == 0) {
				sortOptions = new LinkedHashMap<String, SortOption>();
			}

			responseStore.parseSearchResults(xmlContent, searchPage, page, searchType,
					sortOptions);
			// the page's brand theme (getSource), which the results screens read
			searchPage.setSource(brandTheme);
			// currentIndex records the page index just loaded.
			searchPage.setCurrentIndex(page);
			// Device coordinates are used only when a GPS branch above found a fix. Otherwise the
			// static defaults are used, which are 0.0 unless assigned.
			searchPage.setCoordinates(
					lastLocation != null ? lastLocation.getLatitude()
							: defaultLatitude,
					lastLocation != null ? lastLocation.getLongitude()
							: defaultLongitude);
			// add addresses from standardization
			searchPage.setAddresses(responseStore.parseAddresses(xmlContent));

			// Regarding advertising, this is where we get it.
			Advertisement advertisement = new Advertisement(context);
			// The advertisement is parsed from the same search document and replaces the current
			// one.
			advertisement.parse(xmlContent);
			Advertisement.setCurrent(advertisement);
		}
	}

	/**
	 * @return singleton instance of SearchService, or null if it doesn't exist
	 */
	public static synchronized SearchService getInstanceOrNull() {
		return instance;
	}

	/**
	 * @param baseUrl
	 * @param query
	 * @return Document of XML response from Server, or null if problem occurs
	 */
	private Document requestDocumentRetry(String baseUrl, String query) {
		// The baseUrl parameter is an action prefix ending in ';' and hides the field of the same
		// name. For example, "RefineSettings.action;" gives "RefineSettings.action;jsessionid=ID"
		// followed by query.
		StringBuilder uri = new StringBuilder(baseUrl);
		uri.append("jsessionid=").append(jsessionId).append(query);

		Document xmlResponse = super.fetchDocumentFor(uri.toString());
		// On "02001" the cached Login URL is replayed. If that succeeds, the cached Search URL is
		// replayed with its <SESSIONID> marker replaced by the new session. A "03002" status after
		// that stores the search URL as lastServerAction and returns null; otherwise the method
		// calls itself with the new jsessionId and can repeat while the status stays "02001".
		if (statusCode != null && statusCode.equals("02001")) {
			String loginPage = NetworkUtil.getCachedUrl("Login");
			if (reexecuteRequest(loginPage)) {
				String searchPage = NetworkUtil.getCachedUrl("Search");
				reexecuteRequest(searchPage.replace(
						"<SESSIONID>",
						"jsessionid=" + jsessionId));

				if ("03002".equals(statusCode)) {
					NetworkUtil.cacheUrl("lastServerAction",
							searchPage);
					return null;
				}

				xmlResponse = requestDocumentRetry(baseUrl, query);
			}
		}
		return xmlResponse;
	}

	/**
	 * Like requestDocumentRetry but returns a Response and replays only the Login URL before
	 * retrying. Recursion ends once the status differs from "02001" or the login replay fails.
	 */
	private Response requestResponseRetry(String baseUrl, String query) {
		StringBuilder uri = new StringBuilder(baseUrl);
		uri.append("jsessionid=").append(jsessionId).append(query);

		Response response = fetchResponseFor(uri.toString());

		if (statusCode != null && statusCode.equals("02001")) {
			if (reexecuteRequest(NetworkUtil.getCachedUrl("Login"))) {
				response = requestResponseRetry(baseUrl, query);
			}
		}

		return response;
	}

	/**
	 * Retries after a successful Login replay in the same way as requestResponseRetry, without
	 * replaying the Search URL, and returns a Document.
	 */
	private Document requestDocumentNoRetry(String baseUrl, String query) {
		StringBuilder uri = new StringBuilder(baseUrl);
		uri.append("jsessionid=").append(jsessionId).append(query);

		Document xmlResponse = super.fetchDocumentFor(uri.toString());

		if (statusCode != null && statusCode.equals("02001")) {
			if (reexecuteRequest(NetworkUtil.getCachedUrl("Login"))) {
				xmlResponse = requestDocumentNoRetry(baseUrl, query);
			}
		}

		return xmlResponse;
	}

	/**
	 * @return String of URL query section for address section, based on
	 *         SearchService's locational information specified by the user
	 */
	private String buildAddressQuery() {
		StringBuilder query = new StringBuilder();

		// Zip takes precedence over state and city. Zip "12345" gives "&zip=12345"; an empty zip
		// with state "TX" and city "Austin" gives "&state=TX&city=Austin". Zip is non-null after
		// clearFields and setAddressFields.
		if (zip.length() > 0) {
			query.append("&zip=").append(zip);
		} else {
			query.append("&state=").append(this.state).append("&city=")
					.append(this.city);
		}

		return query.toString();
	}

	/**
	 * @return String of URL query section for map points section
	 */
	private String buildMapPointsQuery() {
		StringBuilder query = new StringBuilder();

		if (mapPoints != null) {
			for (LatLng coordinates : mapPoints) {
				query.append(coordinates.latitude).append(",").append(coordinates.longitude)
						.append(",");
			}

			// Every pair ends with a comma, so dropping the last character removes the trailing
			// one from the final pair.
			return query.subSequence(0, query.length() - 1).toString();
		} else {
			return "";
		}
	}

	/**
	 * @param detailsLink
	 *            propId of Listing to be returned
	 * @return Listing object fetched from server
	 */
	public Listing getProperty(String detailsLink, int searchType) {
		// detailsLink is sent as propId. searchType matters only when it is 16, which adds
		// searchOrigin=MAIN, the same type performSearch uses for MainMenuSearch.
		StringBuilder request = new StringBuilder(
				"PropertySearch.action;jsessionid=");

		request.append(jsessionId).append("?propId=").append(detailsLink);
		request.append("&clientVersion=").append(
				ProjectUtil.getAppVersionName(null));
		if (searchType == 16) {
			request.append("&searchOrigin=MAIN");
		}

		Document xmlContent = super.fetchDocumentFor(request.toString());
		// Same Login-then-Search replay as requestDocumentRetry. The retry calls getProperty
		// again, so the URL is rebuilt with the new jsessionId.
		if (statusCode != null && statusCode.equals("02001")) {
			String loginPage = NetworkUtil.getCachedUrl("Login");
			if (reexecuteRequest(loginPage)) {
				String searchPage = NetworkUtil.getCachedUrl("Search");
				reexecuteRequest(searchPage.replace(
						"<SESSIONID>",
						"jsessionid=" + jsessionId));

				if ("03002".equals(statusCode)) {
					NetworkUtil.cacheUrl("lastServerAction",
							searchPage);
					return null;
				}

				return getProperty(detailsLink, searchType);
			}
		}
		Listing returnListing = null;
		// Only the first property element is parsed. Addresses from the same document and the
		// current brandTheme are stored on the listing; a null document returns null.
		if (xmlContent != null) {
			NodeList propertyXML = xmlContent.getElementsByTagName("property");
			returnListing = responseStore.parseProperty(propertyXML.item(0),
					detailsLink);
			returnListing.setSource(brandTheme);
			returnListing.setAddresses(responseStore.parseAddresses(xmlContent));
		}

		return returnListing;
	}

	public Address reverseGeocode(double latitude, double longitude) {
		// Both coordinates go into the query as plain doubles. The result is null when no Response
		// comes back; otherwise it is that Response's address.
		String longAndLat = "?longitude=" + longitude + "&latitude=" + latitude;
		Response response = fetchResponseFor("ReverseGeocode.action;jsessionid=",
				jsessionId, longAndLat);

		return response != null ? response.getAddr() : null;
	}

	/**
	 * The zipCode argument is sent as the sigId parameter.
	 */
	public Response getInternationalLocations(int zipCode) {
		return fetchResponseFor("InternationalLocations.action;jsessionid=",
				jsessionId + "?", "sigId=" + zipCode);
	}

	/**
	 * @param sigType
	 *            String value sent as the text code
	 * @param sigApp
	 *            int for application ID
	 * @return Response object
	 */
	public Response rebrandUser(final String sigType, String deviceId,
			final String emailSum, int sigApp) {
		// emailSum is sent as guid and sigType as textCode, with screen size taken from
		// ProjectUtil. applyResponse then updates the splash image, main menu and brandTheme from
		// the result.
		Response response = fetchResponseFor("RebrandUser.action;jsessionid=",
				jsessionId, "?guid=", emailSum, "&textCode=" + sigType, "&sigapp="
						+ sigApp, "&deviceId=" + deviceId,
				"&height=" + ProjectUtil.screenHeight, "&width="
						+ ProjectUtil.screenWidth);
		applyResponse(response);

		return response;
	}

	/**
	 * Copes with a null response: the splash step is skipped, expandMainMenu gets the null as
	 * given, and brandTheme keeps its earlier value.
	 */
	private void applyResponse(Response response) {
		MainMenu menu = response != null ? response.getMainMenu() : null;
		LoginSplashImage url = menu != null ? menu.getLoginSplashImage() : null;

		if (url != null) {

			// Preloads the splash image through Glide at screen size, then saves its URL plus the
			// last-modified timestamp under splashimg. The saved value changes whenever the
			// image's last-modified value changes.
			Glide.with(context).load(url.getImageURL() + "&timestamp="
					+ url.getLastModifed() + "&height"
					+ ProjectUtil.screenHeight + "&width="
					+ ProjectUtil.screenWidth)
					.preload(ProjectUtil.screenWidth, ProjectUtil.screenHeight);
			ProjectUtil.putSharedString(context, "splashimg", url.getImageURL()
					+ "&timestamp=" + url.getLastModifed());
		}

		ProjectUtil.expandMainMenu(response);

		if (response != null && response.getBrinfo() != null) {
			brandTheme = new BrandTheme(response.getBrinfo());
		}
	}

	/**
	 * @param postUrl
	 *            URL to send POST request to
	 * @param guid
	 * @param phone
	 * @param userName
	 * @param email
	 * @param versionCode
	 * @param deviceId
	 * @return response object with fetched XML data from server
	 */
	public Response login(String postUrl, String guid, String phone,
			String userName, String email, String versionCode, String deviceId,
			int screenWidth2, int screenHeight2) {
		// Resets session state before any request is built: empty jsessionId and errorMessage,
		// applicationType FOR_SALE, and emptied view caches and advertisement stack.
		jsessionId = "";
		errorMessage = "";
		applicationType = "FOR_SALE";
		ViewCache.getInstance().clearCaches();
		Advertisement.clearStack();
		Location lastLocation = GpsManager.getLastLocation();

		StringBuilder loginPost = new StringBuilder();
		loginPost.append("?");

		// Each optional identity field is added only when non-empty and ends with '&', so the
		// fixed os and deviceType pairs can follow directly.
		if (email != null && email.length() > 0) {
			loginPost.append("emailAddress=").append(email).append("&");
		}

		if (guid != null && guid.length() > 0) {
			loginPost.append("guid=").append(guid).append("&");
		}

		if (phone != null && phone.length() > 0) {
			loginPost.append("phone=").append(phone).append("&");
		}

		if (userName != null && userName.length() > 0) {
			loginPost.append("userName=").append(userName).append("&");
		}

		if (deviceId != null && deviceId.length() > 0) {
			loginPost.append("deviceId=").append(deviceId).append("&");
		}

		// The builder and the values are passed as separate parts to fetchResponseFor. The carrier
		// is URL-encoded, but getCarrier returns an empty string, so it is sent empty.
		Response response = fetchResponseFor(postUrl,
				loginPost.append("os=").append(Build.VERSION.RELEASE).append("&")
						.append("deviceType=Android").append("&"),
				"clientVersion=", versionCode, "&carrier=",
				URLEncoder.encode(this.getCarrier()), "&height=",
				screenWidth2, "&width=", screenHeight2,
				"&modelName=", Build.MODEL, "&sigapp=",
				ProjectUtil.getSignatureAppId(null),
				"&latitude=", lastLocation != null ? lastLocation.getLatitude()
						: "", "&longitude=",
				lastLocation != null ? lastLocation.getLongitude() : "");
		// sendRequest is given a Login.action URL built from the same values under the name Login,
		// the name the re-login paths look up with NetworkUtil.getCachedUrl.
		sendRequest("Login", "Login.action", "?emailAddress=", email, "&guid=",
				guid, "&phone=", phone, "&userName=", userName, "&clientVersion=",
				versionCode, "&carrier=",
				URLEncoder.encode(this.getCarrier()), "&height=", screenWidth2, "&width=",
				screenHeight2, "&modelName=", Build.MODEL, "&sigapp=",
				ProjectUtil.getSignatureAppId(null), "&latitude=",
				lastLocation != null ? lastLocation.getLatitude() : "",
				"&longitude=",
				lastLocation != null ? lastLocation.getLongitude() : "");
		// Kept for getLastResponse before applyResponse runs. For any non-null response,
		// brandTheme is then rebuilt from getBrinfo.
		lastResponse = response;
		applyResponse(lastResponse);
		ProjectUtil.expandMainMenu(response);
		if (response != null) {
			brandTheme = new BrandTheme(response.getBrinfo());
		}
		return response;
	}

	/**
	 * @param baseUrl
	 * @param request
	 * @param params
	 * @return Response object with data fetched from server
	 */
	public Response requestWithParams(String baseUrl, String request,
			Map<String, String> params) {
		// request supplies the parameters right after '?'. Each map entry with a non-empty key and
		// value follows as &key=value. Example: baseUrl "A", request "x=1" and entries y="2", z=""
		// give "A;jsessionid=ID?x=1&y=2".
		StringBuilder query = new StringBuilder(baseUrl);

		query.append(";jsessionid=").append(jsessionId);
		query.append("?");
		query.append(request);

		for (Map.Entry<String, String> entry : params.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			if (key != null && key.length() > 0 && value != null
					&& value.length() > 0) {
				query.append("&").append(key).append("=").append(value);
			}
		}

		return fetchResponseFor(query.toString());
	}

	/**
	 * @param baseUrl
	 * @param params
	 * @return Response object with data fetched from server
	 */
	public Response requestWithMap(String baseUrl, Map<String, Object> params) {
		// Starts from the baseUrl field; the baseUrl parameter is the action name appended after
		// it.
		StringBuilder query = new StringBuilder(this.baseUrl);
		query.append(baseUrl).append(";jsessionid=").append(jsessionId)
				.append("?");

		// Go through the URL's map parameters
		Iterator<String> iterator = params.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// Map entries and then extraParams2 entries are written as key=value&. The query keeps
			// a trailing '&' before the raw extraParams text and the schemaVersion pair.
			query.append(key).append("=").append(params.get(key)).append("&");
		}
		// Then go through search service's own "extra parameters"
		iterator = extraParams2.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			query.append(key).append("=").append(extraParams2.get(key))
					.append("&");
		}

		if (extraParams != null && extraParams.trim().length() > 0) {
			query.append(extraParams);
		}

		query.append("&schemaVersion=").append(ProjectUtil.schemaName);
		Response response = fetchResponse(query);
		// A null fetch result is replaced by an empty Response, so this method never returns null.
		if (response == null) {
			response = new Response();
		}

		if (errorMessage != null && errorMessage.length() > 0) {
			com.lorranix.android.xml.Error newError = new com.lorranix.android.xml.Error();
			newError.setErrorMessage(errorMessage);
			newError.setStatusCode(DataProvider.statusCode);
		}

		return response;
	}

	/**
	 * @param leadData
	 *            Array of String variables to be sent in follow-up GET url,
	 *            like "propId=JugggGng"
	 * @return response object with data fetched from server
	 */
	public Response trackLead(String... leadData) {
		StringBuilder actionLink = new StringBuilder();
		actionLink.append("TrackLead.action;jsessionid=").append(jsessionId)
				.append("?");

		StringBuilder stringToAdd = new StringBuilder();

		// Null and empty parts are dropped and the rest joined with '&', then the leading '&' is
		// cut. For example, ("propId=1", null, "type=x") gives "?propId=1&type=x".
		for (String leadDatum : leadData) {
			if (leadDatum != null && leadDatum.length() > 0) {
				stringToAdd.append("&").append(leadDatum);
			}
		}

		if (stringToAdd.length() > 0) {
			actionLink.append(stringToAdd.substring(1));
		}

		return fetchResponseFor(actionLink.toString());

	}

	/**
	 * @param listingUrl
	 * @return response from server, telling if deletion was successful
	 */
	public String deleteSaved(PhotoRef listingUrl) {
		StringBuffer requestString = new StringBuffer();

		// A null reference returns the localized problem_deleting text without any request, as
		// does a position other than 0 or 1 below.
		if (listingUrl == null) {
			return context
					.getString(AppResources.Strings.problem_deleting);
		}

		// Position 1 selects DeleteSearch and 0 selects DeleteListing. The reference's URL is sent
		// as name, and its title becomes the application type before the fetch.
		if (listingUrl.getPosition() == 1) {
			requestString.append("DeleteSearch.action;");
		} else if (listingUrl.getPosition() == 0) {
			requestString.append("DeleteListing.action;");
		} else {
			return context
					.getString(AppResources.Strings.problem_deleting);
		}

		requestString.append("jsessionid=").append(jsessionId).append("?");
		requestString.append("name=").append(listingUrl.getUrl());
		setApplicationType(listingUrl.getTitle());

		Document xmlResponse = fetchDocumentFor(requestString);

		return responseStore.parseMessage(xmlResponse);
	}

	/**
	 * @param detailsLink
	 * @param saveName
	 *            String name to be given to saved listing
	 * @return String message from server describing success or failure
	 */
	public String saveListing(String detailsLink, String saveName,
			String brokerId) {
		// brokerId is sent as brandCode, and origin is fixed to P; saveSearch uses SR.
		Document xmlResponse = fetchDocumentFor("SaveListing.action;jsessionid=",
				jsessionId, "?name=", saveName, "&propId=", detailsLink,
				"&brandCode=" + brokerId, "&origin=P");

		String statusMsg = responseStore
				.parseMessage(xmlResponse);

		return statusMsg;
	}

	public List<LatLng> getMapPoints() {
		return mapPoints;
	}

	/**
	 * @param pageNumber
	 * @param urlParts
	 * @return XML Document from server
	 */
	protected Document executeRequest(int pageNumber, Object... urlParts) {
		// The parts are joined as-is; performSearch passes a single complete relative URL.
		StringBuilder query = new StringBuilder();

		for (Object urlPart : urlParts) {
			query.append(urlPart);
		}

		Document xmlResponse = super.fetchDocumentFor(query.toString());

		// A "03002" status returns null at once, before any re-login is tried.
		if ("03002".equals(DataProvider.statusCode)) {
			return null;
		}

		if (DataProvider.statusCode != null
				&& DataProvider.statusCode.equals("02001")) {
			// For page 0 or below, only the Login URL is replayed. For later pages, the cached
			// Search URL is replayed too, and a "03002" status after that stores it as
			// lastServerAction and returns null.
			if (pageNumber < 1) {
				if (reexecuteRequest(NetworkUtil.getCachedUrl("Login"))) {
					// Swaps the old session id for the new one. It keeps everything before
					// "jsessionid", writes jsessionid= plus the new id, then the rest from the
					// first '?' after it. "GpsSearch.action;jsessionid=OLD?page=0" becomes
					// "GpsSearch.action;jsessionid=NEW?page=0". An index of 0 or -1 leaves the
					// query as it was.
					int jsessionIdIndex = query.indexOf("jsessionid");
					if (jsessionIdIndex > 0) {
						StringBuilder newQuery = new StringBuilder();
						newQuery.append(query.substring(0, jsessionIdIndex));
						newQuery.append("jsessionid=").append(jsessionId);
						newQuery.append(query.substring(query.indexOf("?",
								jsessionIdIndex)));
						query = newQuery;
					}

					// The retry goes back through executeRequest, so a repeated "02001" leads to
					// another replay.
					xmlResponse = executeRequest(pageNumber, query.toString());
				}
			} else {
				String loginPage = NetworkUtil.getCachedUrl("Login");
				if (reexecuteRequest(loginPage)) {
					String searchPage = NetworkUtil.getCachedUrl("Search");
					reexecuteRequest(searchPage.replace(
							"<SESSIONID>",
							"jsessionid=" + jsessionId));

					if ("03002".equals(DataProvider.statusCode)) {
						NetworkUtil.cacheUrl("lastServerAction",
								searchPage);
						return null;
					}

					int jsessionIdIndex = query.indexOf("jsessionid");
					if (jsessionIdIndex > 0) {
						StringBuilder newQuery = new StringBuilder();
						newQuery.append(query.substring(0, jsessionIdIndex));
						newQuery.append("jsessionid=").append(jsessionId);
						newQuery.append(query.substring(query.indexOf("?",
								jsessionIdIndex)));
						query = newQuery;
					}

					xmlResponse = executeRequest(pageNumber, query.toString());
				}
			}
		}

		return xmlResponse;
	}

	/**
	 * @param latHigh
	 *            Higher bound
	 * @param longHigh
	 *            Right bound
	 * @param latLow
	 *            Lower bound
	 * @param longLow
	 *            Left bound
	 */
	public void setBounds(double latHigh, double longHigh, double latLow,
			double longLow) {
		this.northEastLatitude = latHigh;
		this.northEastLongitude = longHigh;
		this.southWestLatitude = latLow;
		this.southWestLongitude = longLow;
	}

	/**
	 * @param searchType
	 * @param searchPage
	 */
	public void searchAll(int searchType, SearchPage searchPage) {
		// Page 0 with pageSize -1, so a page that has no page number of its own asks for all
		// results.
		performSearch(searchType, 0, searchPage, -1);
	}

	/**
	 * @param callingActivity
	 * @param baseURL
	 * @param callback
	 */
	public void sendOkHttpRequest(AppActivity callingActivity,
			StringBuilder baseURL, Callback callback) {
		// Uses the shared applicationType field as the code.
		sendOkHttpRequestWithCode(applicationType, callingActivity, baseURL,
				callback);
	}

	public void setLastResponse(Response response) {
		lastResponse = response;
	}

	/**
	 * @param applicationType
	 * @param callingActivity
	 * @param baseURL
	 * @param callback
	 */
	public void sendOkHttpRequestWithCode(String applicationType,
			AppActivity callingActivity, StringBuilder baseURL, Callback callback) {

		// The caller's baseURL builder is changed in place, so it keeps every parameter added
		// here. The application type is added only when non-blank.
		if (applicationType != null && applicationType.trim().length() > 0) {
			baseURL.append("&applicationType=").append(applicationType);
		}

		// Device coordinates are added only when GpsManager has a last fix.
		Location lastLocation = GpsManager.getLastLocation();
		if (lastLocation != null) {
			baseURL.append("&deviceLat=").append(lastLocation.getLatitude())
					.append("&deviceLon=").append(lastLocation.getLongitude());
		}

		baseURL.append("&platform=").append("Android");
		baseURL.append("&schemaVersion=").append(ProjectUtil.schemaName);

		String fullUrl = ProjectUtil.encodeUrlSpaces(baseURL.toString());
		Logger.log("OkHttp Network Activity");
		Logger.log(fullUrl);
		if (ProjectUtil.urlLogEnabled) {
			Log.i("URL", fullUrl);
		}
		// Uses the stored tgt preference, or an empty string when it is absent; getEncryptedPref
		// is called twice to get it.
		String tgtToken = ProjectUtil.getEncryptedPref(
				ProjectUtil.appContext, "tgt") != null ? ProjectUtil
				.getEncryptedPref(ProjectUtil.appContext, "tgt") : "";
		fullUrl = ProjectUtil.encodeUrlSpaces(fullUrl);
		// Sends a POST with an empty form body, so all parameters travel in the URL. The API key
		// string, the tgt value and the locale tag go as headers.
		Request request = new Request.Builder()
				.url(fullUrl)
				.post(RequestBody.create(SearchService.formMediaType, ""))
				.header("X-LORRANIX-API-KEY",
						callingActivity
								.getString(AppResources.Strings.sa_api_key))
				.header("X-LORRANIX-TGT", tgtToken)
				.header("Accept-Language", ProjectUtil.getLocaleTag()).build();
		Log.d(SearchService.TAG, "doOkHttpWithApplicationCode: do okhttp with app code");
		// OkHttp's enqueue runs the call asynchronously and reports the response or failure to
		// callback on a background thread.
		ApiClient.getClient().newCall(request).enqueue(callback);
	}

	/**
	 * @param key
	 * @param value
	 */
	public void addExtraParam(String key, String value) {
		// Written to the static map, so the key is appended to every later search and refine
		// request until it is removed or cleared.
		extraParams2.put(key, value);
	}

	/**
	 * @param state
	 * @param city
	 * @param neighborhood
	 * @param country
	 */
	public void setLocationFields(String state, String city,
			String neighborhood, String country) {
		// Null becomes an empty string first. state is stored raw, while city, neighborhood and
		// country are URL-encoded; zip, street and street number stay as they were.
		this.state = state == null ? "" : state;
		city = city == null ? "" : city;
		neighborhood = neighborhood == null ? "" : neighborhood;
		country = country == null ? "" : country;
		this.city = urlEncode(city);
		this.neighborhood = urlEncode(neighborhood);
		this.country = urlEncode(country);
	}

	/**
	 * @param state
	 * @param city
	 * @param street
	 * @param streetNumber
	 * @param zip
	 * @param country
	 */
	public void setAddressFields(String state, String city, String street,
			String streetNumber, String zip, String country) {
		// Null becomes an empty string. city, street and country are URL-encoded, while state, zip
		// and street number are stored raw; neighborhood is left unchanged.
		this.country = country == null ? "" : country;
		this.state = state == null ? "" : state;
		this.zip = zip == null ? "" : zip;
		this.streetNumber = streetNumber == null ? "" : streetNumber;
		this.street = street == null ? "" : street;
		this.city = city == null ? "" : city;

		this.city = urlEncode(this.city);
		this.street = urlEncode(this.street);
		this.country = urlEncode(this.country);
	}

	/**
	 * @param mapPoints
	 */
	public void setMapPoints(List<LatLng> mapPoints) {
		this.mapPoints = mapPoints;
	}

	/**
	 * @param featuredOnly
	 */
	public void setFeaturedOnly(boolean featuredOnly) {
		this.featuredOnly = featuredOnly;
	}

	/**
	 * ordinal is sent as locationIndex along with the page. On "02001" it runs the same
	 * Login-then-Search replay and then calls itself with the new session.
	 */
	public Listing[] getLocationProperties(ListingNode node, int ordinal,
			int page, int pageSize) {
		// Locational response retrieval
		Document xmlDocument = fetchDocumentFor(
				"Location.action;jsessionid=", jsessionId, "?locationIndex=",
				ordinal, "&page=", page);
		if (DataProvider.statusCode != null
				&& DataProvider.statusCode.equals("02001")) {
			String loginPage = NetworkUtil.getCachedUrl("Login");
			if (reexecuteRequest(loginPage)) {
				String searchPage = NetworkUtil.getCachedUrl("Search");
				reexecuteRequest(searchPage.replace("<SESSIONID>",
						"jsessionid=" + jsessionId));

				if ("03002".equals(DataProvider.statusCode)) {
					NetworkUtil.cacheUrl("lastServerAction",
							searchPage);
					return null;
				}

				return getLocationProperties(node, ordinal, page, pageSize);
			}
		}
		Log.i("PHONE NUMBER", node.formatAddress());

		// Standardization retrieval via locational response
		node.setAddresses(responseStore.parseAddresses(xmlDocument));

		NodeList propertyXmlList = null;
		if (xmlDocument != null) {
			propertyXmlList = xmlDocument.getElementsByTagName("property");
		}

		// With a null document the result is an empty array.
		int propertiesSize = propertyXmlList != null ? propertyXmlList
				.getLength() : 0;
		Listing[] properties = new Listing[propertiesSize];

		for (int index = 0; index < propertiesSize; index++) {
			properties[index] = responseStore.parseProperty(
					propertyXmlList.item(index), "");
			// When more than one property comes back, each parsed summary is replaced by a full
			// getProperty fetch on its listing URL, one request per property. A single property
			// keeps its parsed summary.
			if (propertyXmlList.getLength() > 1) {
				properties[index] = getProperty(properties[index].getListingUrl(),
						pageSize);
			}
		}

		return properties;
	}

	public Address geocodeAddress(String lat, String lon) {
		// Double.parseDouble throws NumberFormatException for text that is not a number and
		// NullPointerException for null.
		return reverseGeocode(Double.parseDouble(lat), Double.parseDouble(lon));
	}

	public Response getLastResponse() {
		return lastResponse;
	}

	/**
	 * @param guid
	 * @param sigApp
	 */
	public Response officeAgentRefine(String guid, int sigApp) {
		return fetchResponseFor("OfficeAgentRefine.action;jsessionid=",
				jsessionId, "?guid=", guid, "&sigapp=" + sigApp);
	}

	/**
	 * @param sigType
	 * @param imei
	 * @param emailSum
	 * @param sigApp
	 */
	public Response rebrandUserWithGuid(final String sigType, String imei,
			final String emailSum, int sigApp) {

		// No jsessionid is added here. sigType is appended raw after emailSum with '&', so any key
		// for it has to be part of the sigType string itself. applyResponse then runs, as in
		// rebrandUser.
		Response response = fetchResponseFor("RebrandUser.action?", "guid=",
				emailSum + "&" + sigType, "&sigapp=" + sigApp, "&deviceId=" + imei,
				"&height=" + ProjectUtil.screenHeight, "&width="
						+ ProjectUtil.screenWidth);
		applyResponse(response);

		return response;
	}

	public Response getTextBroker(String detailsLink, String sendFrom,
			String sendTo, String origin) {
		// propId is left out when detailsLink is null.
		return fetchResponseFor("GetTextBroker.action;jsessionid=", jsessionId,
				"?leadBrand=", sendFrom, "&to=" + sendTo, detailsLink != null ? "&propId="
						+ detailsLink
						: "", "&origin=" + origin);
	}

	/**
	 * @param emailSum
	 * @param invalidate
	 * @param sigType
	 * @param imei
	 * @param sigApp
	 */
	public Response getGuid(String emailSum, String guid, String sigType,
			String imei, String sigApp, String invalidate) {
		StringBuilder query = new StringBuilder();
		query.append("?");

		// sigType is sent as emailAddress and emailSum as phone, and invalidate is appended as a
		// raw fragment. sigApp is sent as clientVersion, while sigapp comes from ProjectUtil.
		if (sigType != null && sigType.length() > 0) {
			query.append("emailAddress=").append(sigType).append("&");
		}

		if (guid != null && guid.length() > 0) {
			query.append("guid=").append(guid).append("&");
		}

		if (emailSum != null && emailSum.length() > 0) {
			query.append("phone=").append(emailSum).append("&");
		}

		if (imei != null && imei.length() > 0) {
			query.append("deviceId=").append(imei).append("&");
		}

		if (invalidate != null && invalidate.length() > 0) {
			query.append(invalidate).append("&");
		}
		return fetchResponseFor("GetGuid.action", query, "clientVersion="
				+ sigApp, "&sigapp="
				+ ProjectUtil.getSignatureAppId(null));
	}
	
	/**
	 * Always an empty string, so the carrier parameter in login goes out empty.
	 */
	public String getCarrier() {
		return "";
	}

	/**
	 * @param propertyId
	 * @param leadSig
	 */
	public String getTextListingMessage(String propertyId, String deviceId,
			String leadSig) {

		Document xmlResponse = fetchDocumentFor(
				"GetTextListingBody.action;jsessionid=", jsessionId,
				"?leadBrand=", leadSig, "&propId=", propertyId, "&toPhone=",
				deviceId);

		// A non-empty errorMessage is returned instead of parsing. Otherwise the text of the first
		// message element is returned, or an empty string when there is none.
		if (errorMessage != null && errorMessage.length() > 0) {
			return errorMessage;
		}

		NodeList list = xmlResponse.getElementsByTagName("message");
		if (list.getLength() > 0 && list.item(0) != null) {
			return getNodeText(list.item(0));
		}

		return "";
	}

	/**
	 * @param detailsLink
	 * @param emailSum
	 * @param sigType
	 */
	public Response getEmailListingBody(String detailsLink, String emailSum,
			String sigType) {
		return fetchResponseFor("GetEmailListingBody.action;jsessionid=",
				jsessionId, "?leadBrand=" + sigType + "&propId="
						+ detailsLink + "&shareType=" + emailSum);
	}

	/**
	 * @param searchName
	 * @param sigType
	 */
	public String saveSearch(String searchName, String sigType) {

		Document xmlResponse = fetchDocumentFor("SaveSearch.action;jsessionid=",
				jsessionId, "?name=", searchName, "&brandCode=" + sigType,
				"&origin=SR");

		String statusMsg = responseStore.parseMessage(xmlResponse);
		return statusMsg;
	}

	/**
	 * @param detailsLink
	 * @param sigType
	 */
	public Response getEmailListingFriend(String detailsLink, String sigType) {
		return fetchResponseFor("GetEmailListingFriend.action;jsessionid=",
				jsessionId, "?leadBrand=" + sigType, "&propId=" + detailsLink);
	}

	/**
	 * @param detailsLink
	 * @param emailSum
	 * @param sigType
	 */
	public Response getTextListingBodyShared(String detailsLink,
			String emailSum, String sigType) {
		return fetchResponseFor("GetTextListingBody.action;jsessionid=",
				jsessionId, "?leadBrand=" + sigType + "&propId="
						+ detailsLink + "&shareType=" + emailSum);
	}

	/**
	 * @param sigType
	 * @param invalidate
	 */
	public String deleteListing(String sigType, String invalidate) {
		StringBuffer requestString = new StringBuffer();

		// Both arguments have to be non-null, or a fixed English message comes back and nothing is
		// sent. sigType becomes the name, and invalidate becomes the application type before the
		// fetch.
		if (sigType != null && invalidate != null) {

			requestString.append("DeleteListing.action;").append("jsessionid=")
					.append(jsessionId).append("?");
			requestString.append("name=").append(sigType);

			setApplicationType(invalidate);

			Document xmlResponse = fetchDocumentFor(requestString);

			return responseStore
					.parseMessage(xmlResponse);
		} else {
			return "Problem in Deleting Saved Listing";
		}
	}

	public String deleteSearch(String sigType, String invalidate) {
		StringBuffer requestString = new StringBuffer();

		// Same rule as deleteListing, but the failure text is the localized problem_delete_search
		// string.
		if (sigType != null && invalidate != null) {

			requestString.append("DeleteSearch.action;").append("jsessionid=")
					.append(jsessionId).append("?");
			requestString.append("name=").append(sigType);

			setApplicationType(invalidate);

			Document xmlResponse = fetchDocumentFor(requestString);

			return responseStore
					.parseMessage(xmlResponse);
		} else {
			return context
					.getString(AppResources.Strings.problem_delete_search);
		}
	}

	/**
	 * @param sigType
	 * @param emailSum
	 */
	public Response shareApp(String sigType, String emailSum) {
		return fetchResponseFor("ShareApp.action;jsessionid=", jsessionId,
				"?guid=" + sigType + "&shareType=" + emailSum);
	}

	/**
	 * @param detailsLink
	 * @param imei
	 * @param sigType
	 */
	public Response getEmailListingBroker(String detailsLink, String imei,
			String sigType) {
		// imei is appended raw after '&' when non-null; getEmailBrokerListing passes null to leave
		// it out.
		return fetchResponseFor("GetEmailListingBroker.action;jsessionid=",
				jsessionId, "?leadBrand=" + sigType + "&propId="
						+ detailsLink, imei != null ? "&" + imei : "");
	}

	public Map<String, String> getExtraParams() {
		// Returns the live static map, so changes made through it affect every later search.
		return SearchService.extraParams2;
	}

	/**
	 * @param detailsLink
	 * @param sigType
	 */
	public Response getEmailBrokerListing(String detailsLink, String sigType) {
		return getEmailListingBroker(detailsLink, null, sigType);
	}

	/**
	 * @param sigType
	 * @param imei
	 * @param emailSum
	 */
	public Response authenticateMris(String sigType, String imei, String emailSum) {
		// imei, sigType and emailSum are sent as a, b and c. The main menu is then expanded from
		// the response, without the splash and brand steps of applyResponse.
		Response response = fetchResponseFor("MRISAuthenticate.action;jsessionid=",
				jsessionId, "?", "a=" + imei, "&b=" + sigType, "&c=" + emailSum);
		ProjectUtil.expandMainMenu(response);
		return response;

	}

	/**
	 * @param sigType
	 */
	public String removeExtraParam(String sigType) {
		// Returns the removed value, or null when the key was not present.
		return extraParams2.remove(sigType);
	}

	public void clearExtraParams() {
		extraParams2.clear();
	}

	
	public Response requestPath(String baseUrl, String query) {
		// The query is appended raw after '?', and the response then goes through applyResponse.
		Response response = fetchResponseFor(baseUrl + ";jsessionid=",
				jsessionId, "?", query);
		applyResponse(response);
		return response;
	}

	public String getExtraParam(String key) {
		return extraParams2.get(key);
	}
	
	/**
	 * Resets location fields like State and City to default values
	 */
	public final void clearFields() {
		// Final, so the constructor's call cannot reach a subclass override. Country,
		// savedSearchName, map points, bounds, the featured flag and extraParams2 are left
		// untouched.
		this.state = "";
		this.city = "";
		this.zip = "";
		this.street = "";
		this.streetNumber = "";
		this.neighborhood = "";
		this.listingNumber = "";
	}

	public Map<String, SortOption> getSortOptions() {
		return sortOptions;
	}

	public void setListingNumber(String listingNumber) {
		this.listingNumber = listingNumber == null ? "" : listingNumber;
	}

	public void setSavedSearchName(String savedSearchName) {
		this.savedSearchName = savedSearchName == null ? "" : savedSearchName;
	}

	public void setSortOption(String searchKey) {
		// A key that is unknown, or a call before any first page has filled sortOptions, leaves
		// the current sortOption unchanged.
		if (sortOptions != null && sortOptions.containsKey(searchKey)) {
			sortOption = sortOptions.get(searchKey);
		}
	}

	public List<Address> standardizeAddress(String address) {
		// The address is sent as given, without encoding. The result is null when there is no
		// response or the response holds no Addresses.
		Response response = fetchResponseFor("StandardizeAddress.action;jsessionid=",
				jsessionId, "?address=", address);

		if (response == null) {
			return null;
		} else {
			Addresses addresses = response.getAddresses();
			return addresses != null ? addresses.getAddressList() : null;
		}
	}

	public Response getRefineSettings(String query) {
		StringBuilder queryBuilder;
		queryBuilder = new StringBuilder("?");
		// countryList=INTERNATIONAL always comes first, then the optional query, then every
		// extraParams2 entry.
		queryBuilder.append("countryList=INTERNATIONAL")
				.append(query != null ? ("&" + query) : "");
		Iterator<String> iterator = extraParams2.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			queryBuilder.append("&").append(key).append("=")
					.append(extraParams2.get(key));
		}
		return requestResponseRetry("RefineSettings.action;",
				queryBuilder.toString());

	}

	public SearchPage getComparables(String detailsLink) {
		// errorMessage and statusCode are cleared after this fetch rather than before, so values
		// it left are gone when the method returns.
		Document xmlContent = fetchDocumentFor("GetCompsForProperty.action;jsessionid=",
				jsessionId, "?propId=", detailsLink);
		errorMessage = "";
		DataProvider.statusCode = "";
		SearchPage searchPage;
		// A null document yields an empty SearchPage instead of null; addresses are still set on
		// it below.
		if (xmlContent == null) {
			searchPage = new SearchPage();
		} else {
			searchPage = responseStore.parseResults(xmlContent);
			searchPage.setCurrentIndex(0);
		}

		searchPage.setAddresses(responseStore.parseAddresses(xmlContent));
		return searchPage;
	}
	
	public Response getSavedFavorites(String favoritesType) {
		String query = "SavedFavorites.action;jsessionid=";
		return fetchResponseFor(query, jsessionId, "?favType=" + favoritesType, "&showJSON=false");
	}

	
	public Response searchByLocation(String location) {
		// The query is built from ProjectUtil.searchAddress.toURLString() plus the screen width
		// and height.
		return fetchResponseFor("LocationSearch.action;jsessionid=", jsessionId,
				"?" + ProjectUtil.searchAddress.toURLString() + "&width="
						+ ProjectUtil.screenWidth + "&height="
						+ ProjectUtil.screenHeight);
	}
	
	public String[] getSortOptionKeys() {
		String[] sortKeys;
		// Returns an empty array until a first page has filled sortOptions. Otherwise the keys
		// come in insertion order.
		if (sortOptions == null) {
			sortKeys = new String[0];
		} else {
			Object[] types = sortOptions.keySet().toArray();
			sortKeys = new String[types.length];
			for (int i = 0; i < types.length; i++) {
				sortKeys[i] = (String) types[i];
			}
		}

		return sortKeys;
	}
	
	/**
	 * @param query
	 */
	public Response getEmailBroker(String query) {
		return fetchResponseFor("GetEmailBroker.action;jsessionid=",jsessionId,
				"?", query);		
	}

	public SortOption getCurrentSortOption() {
		if (sortOptions != null) {
			// Returns the first option whose isCorrentSort is true, or null when none is flagged
			// or no options exist.
			for (Map.Entry<String, SortOption> entry : sortOptions.entrySet()) {
				SortOption option = entry.getValue();
				if (option.isCorrentSort())
					return option;
			}
		}
		return null;
	}
	
	public OptionCatalog getRefinedSettingsFromLocation() {
		StringBuilder queryBuilder;
		queryBuilder = new StringBuilder("?");
		Location location = GpsManager.getLastLocation();

		// Each part is optional. With no GPS fix, the first pair added starts with '&' right after
		// '?'.
		if (location != null) {
			queryBuilder.append("latitude=").append(location.getLatitude())
					.append("&longitude=").append(location.getLongitude());
		}

		if (this.state != null && state.length() > 0) {
			queryBuilder.append("&state=").append(this.state);
		}

		if (city != null && city.length() > 0) {
			queryBuilder.append("&city=").append(city);
		}

		if (zip != null && zip.length() > 0) {
			queryBuilder.append("&zip=").append(zip);
		}
		// Goes through requestDocumentRetry, so an "02001" status can also replay the cached
		// Search URL before retrying.
		Document xmlResponse = requestDocumentRetry("RefineSettings.action;",
				queryBuilder.toString());

		return responseStore.parseRefineOptions(xmlResponse);

	}

	public OptionCatalog getRefinedSettingsFromParams() {
		StringBuilder queryBuilder;
		queryBuilder = new StringBuilder("?");

		Iterator<String> iterator = extraParams2.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			queryBuilder.append("&").append(key).append("=")
					.append(extraParams2.get(key));
		}

		// Sends only the extraParams2 entries and replays just the Login URL on "02001".
		Document xmlResponse = requestDocumentNoRetry("RefineSettings.action;",
				queryBuilder.toString());

		return responseStore.parseRefineOptions(xmlResponse);

	}

	public Response getSavedFavoritesAll() {
		String query = "SavedFavorites.action;jsessionid=";
		return fetchResponseFor(query, jsessionId, "?applicationType=ALL");
	}

	/**
	 * @param searchType
	 * @param subScript
	 * @param searchPage
	 */
	public void search(int searchType, int subScript, SearchPage searchPage) {
		// resultsPerPage 0, so the page size comes only from a positive page number on searchPage.
		search(searchType, subScript, searchPage, 0);
	}

	/**
	 * @param searchType
	 * @param subScript
	 * @param searchPage
	 * @param resultsPerPage
	 */
	public void search(int searchType, int subScript, SearchPage searchPage,
			int resultsPerPage) {
		performSearch(searchType, subScript, searchPage, resultsPerPage);
	}

	/**
	 * Community lists: sends the location picked so far (setLocationFields) and returns the
	 * places one level below it (states, then cities, then neighborhoods), one per item element.
	 */
	public String[] search(boolean featuredOnly) {
		// state is encoded here because setLocationFields stores it raw, while city and
		// neighborhood were already encoded there.
		Document xmlContent = fetchDocumentFor("CommunityList.action;jsessionid=", jsessionId,
				"?state=", urlEncode(state), "&city=", city, "&neighborhood=", neighborhood,
				"&featuredListings=", featuredOnly);
		if (xmlContent == null) {
			return null;
		}
		NodeList items = xmlContent.getElementsByTagName("item");
		// One entry per item element, in document order. A null document returns null rather than
		// an empty array.
		String[] places = new String[items.getLength()];
		for (int i = 0; i < places.length; i++) {
			places[i] = items.item(i).getTextContent();
		}
		return places;
	}

	/**
	 * @return Response object with data fetched from server
	 */
	public Response invalidateTgt() {
		// The "?" is appended to jsessionId, so the request carries no parameters after it.
		return fetchResponseFor(
				"InvalidateTGT.action;jsessionid=", jsessionId + "?");
	}
}
