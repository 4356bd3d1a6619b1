/*
 * Static helpers used by the app's screens. They build and launch intents for detail, search, web,
 * mail, SMS, phone and chat screens, show dialogs and the contact bottom sheet, format prices and
 * search summaries, and read and write the "saprefs" preferences with optional encryption.
 * Process-wide state lives in public static fields that initializeApplication fills at startup
 * (density, encryptor, app context, image ratios, signature app id) and that later calls read, so
 * that method has to run before most others. Listings, result pages and responses are not passed
 * as extras: they go into AppCache under a key, and the key's name travels in the "chacheParam"
 * extra. handleDeepLink parses deep links and dispatches them, chaining server requests through
 * SplashSearch subclasses.
 */
package com.lorranix.android.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Telephony;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.reporting.kit.ReportingKit;
import com.lorranix.android.AppActivity;
import com.lorranix.android.HomeActivity;
import com.lorranix.android.Logger;
import com.lorranix.android.api.BrandTheme;
import com.lorranix.android.api.CallTracker;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.api.SearchService;
import com.lorranix.android.config.AppFlags;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.crypto.CryptUtil;
import com.lorranix.android.listing.Listing;
import com.lorranix.android.listing.ListingLoader;
import com.lorranix.android.listing.ListingNode;
import com.lorranix.android.listing.SearchPage;
import com.lorranix.android.results.PhotoView;
import com.lorranix.android.results.ResultsCallback;
import com.lorranix.android.results.ResultsFilter;
import com.lorranix.android.results.ResultsListener;
import com.lorranix.android.search.SplashSearch;
import com.lorranix.android.xml.Address;
import com.lorranix.android.xml.AgentPhoto;
import com.lorranix.android.xml.AppConfig;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.AuthenticationAction;
import com.lorranix.android.xml.BrandingInfo;
import com.lorranix.android.xml.ContactInfo;
import com.lorranix.android.xml.HomeBrandInfo;
import com.lorranix.android.xml.MainMenu;
import com.lorranix.android.xml.Menu;
import com.lorranix.android.xml.MenuItem;
import com.lorranix.android.xml.Message;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SMSMessage;
import com.lorranix.android.xml.SavedSearch;
import com.lorranix.android.xml.SortOption;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import vendor.kit.sdk.core.KitRegistry;

/**
 * Holds no instance state; every member is static and shared by all screens in the process, so a
 * value written by one screen is seen by the next.
 */
public class ProjectUtil {
	/**
	 * Start at 0 and are never assigned in this class, so until a caller sets them the image-size
	 * helpers fall back to their minimums and web URLs carry zero width and height.
	 */
	public static int screenWidth, screenHeight;
	/**
	 * largeRatio and smallRatio are fractions of screenHeight used by getLargeImageSize and
	 * getSmallImageSize; applyTemplateImageSizes may overwrite the defaults written here.
	 */
	public static double defaultScale, smallRatio = 0.2D, largeRatio = 0.15D;
	/**
	 * signatureAppId is 0 until loadSignatureAppId runs; getSignatureAppId treats 0 as "not loaded
	 * yet". minImageSize is the floor for getLargeImageSize.
	 */
	public static int signatureAppId, minImageSize = 80;
	/**
	 * Decoded from drawable resources in initializeApplication; null before that.
	 */
	public static Bitmap downloadingBitmap, noPhotoBitmap;
	/**
	 * Index into the five area-overview choices (0 to 4); setSearchTypeIndex writes -1 for an
	 * unknown type name.
	 */
	public static int searchTypeIndex = 0;
	/**
	 * Null until initEncryption succeeds; while it stays null, preference values are stored and
	 * read as plain text.
	 */
	private static CryptUtil encryptor = null;
	/**
	 * The address the area overview and address search work from; populateSearchAddress copies it
	 * into the search's extra params, and clearSearchAddress blanks it.
	 */
	public static Address searchAddress = new Address();
	public static Map<String, List<? extends SavedSearch>> savedSearches = new HashMap<String, List<? extends SavedSearch>>();
	public static boolean debugEnabled = false;
	public static Message lastMessage = null;
	public static String schemaName = "1.17";
	public static float displayDensity = 1.0F;
	public static boolean loginPending = false;
	public static Context appContext = null;
	public static AppConfig appConfig = new AppConfig();
	/**
	 * Memoised result of getGuid; putSharedString and removeSharedPref reset it when the "guid"
	 * key changes, and readGuidFromFile overwrites it.
	 */
	private static String cachedGuid = null;
	/**
	 * Loaded from the "URL_LOG_PARAM" preference at startup; when true, built URLs are written to
	 * the log under the "URL" tag.
	 */
	public static Boolean urlLogEnabled = false;
	public static Boolean featureFlag = false;
	/**
	 * Set only by setLocale; getLocaleTag dereferences it and so needs setLocale to have run
	 * first.
	 */
	public static Locale currentLocale = null;
	public static final List<String> tokenList = new ArrayList<String>();

	/**
	 * Calculates the perpendicular distance of a point from a straight line.
	 *
	 * @param p the point to calculate the distance to
	 * @param s1 the first point for creating the line
	 * @param s2 the second point for creating the line
	 * @return the distance between the line and point
	 */
	private static double perpendicularDistance(Point p, Point s1, Point s2)
	{
		// Convert the points to vectors
		Point v = new Point(s2.x - s1.x, s2.y - s1.y);
		// With s1 as the origin, v runs along the line and w points to p, so the distance is
		// |w|·sin of the angle between them. Example: p=(1,5), s1=(0,0), s2=(2,0) give v=(2,0) and
		// w=(1,5).
		Point w = new Point(p.x - s1.x, p.y - s1.y);

		// Vector portion of w onto v
		double vLength = Math.sqrt(Math.pow(v.x, 2) + Math.pow(v.y, 2));
		// For the example, |v| = 2 and |w| = √26 ≈ 5.099.
		double wLength = Math.sqrt(Math.pow(w.x, 2) + Math.pow(w.y, 2));
		double vDotW = v.x * w.x + v.y * w.y;
		// cos θ = v·w / (|v||w|); for the example 2 / (2·5.099) ≈ 0.196, so θ ≈ 1.373 rad. If p
		// equals s1, or s1 equals s2, a length is 0, the quotient is NaN and so is the returned
		// distance.
		double angle = Math.acos(vDotW / (vLength * wLength));
		// For the example, 5.099 · sin(1.373) ≈ 5.0, which is p's height above the x-axis.
		return wLength * Math.sin(angle);
	}

	public static int getSearchTypeIndex() {
		return searchTypeIndex;
	}

	/**
	 * Converts density-independent pixels using displayDensity, which stays 1.0 until
	 * initializeApplication reads the real value. Example: at density 2.0, 10dp rounds to 20px.
	 */
	public static int dpToPx(float dp) {
		return Math.round(dp * displayDensity);
	}

	/**
	 * Scales only the alpha channel and keeps RGB. Example: 0x80FF0000 with factor 0.5 has alpha
	 * 128·0.5 = 64, giving 0x40FF0000.
	 */
	public static int adjustAlpha(int color, float factor) {
		int alpha = Math.round(Color.alpha(color) * factor);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * Reads from the private "saprefs" file, like every preference helper here, and returns 0 when
	 * the key is absent.
	 */
	public static int getSharedInt(Context context, String varName) {
		return getSharedIntOrDefault(context, varName, 0);
	}

	/**
	 * Lets a caller tell "never stored" apart from 0; initializeApplication passes -1 as that
	 * marker for "default_view_new".
	 */
	public static int getSharedIntOrDefault(Context context, String varName, int defValue) {
		SharedPreferences sp = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		return sp.getInt(varName, defValue);
	}

	/**
	 * Returns the first account of type "com.google", or null when the device has none.
	 */
	private static Account findGoogleAccount(AccountManager manager) {
		Account[] accounts = manager.getAccountsByType("com.google");
		if (accounts.length > 0) {
			return accounts[0];
		}
		return null;
	}

	/**
	 * Convenience form with no flags; the resulting intent is implicit and is resolved by action
	 * name plus the app package as a category.
	 */
	public static Intent createActivityIntent(Activity activity, String categoryName, Map<String, Object> extras) {
		return createActivityIntentWithFlags(activity, categoryName, extras, null);
	}

	/**
	 * Builds an implicit intent whose action is the given view name and whose category is the
	 * package name, so only components declaring both match. Extras of other types than those
	 * tested below are dropped without notice.
	 */
	public static Intent createActivityIntentWithFlags(Activity activity, String categoryName, Map<String, Object> extras, Set<Integer> flags) {
		Intent newIntent = new Intent(categoryName);
		newIntent.addCategory(activity.getPackageName());
		if (extras != null) {
			Iterator<Map.Entry<String, Object>> it = extras.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Object> pairs = it.next();
				String key = pairs.getKey();
				Object value = pairs.getValue();
				// Integer, String, Boolean, Float and String[] are all Serializable, so they are
				// tested first to reach their typed putExtra overloads; only other Serializable
				// values fall through to the generic branch.
				if (value instanceof Integer) {
					newIntent.putExtra(key, ((Integer) value).intValue());
				} else if (value instanceof String) {
					newIntent.putExtra(key, (String) value);
				} else if (value instanceof Boolean) {
					newIntent.putExtra(key, ((Boolean) value).booleanValue());
				} else if (value instanceof Float) {
					newIntent.putExtra(key, ((Float) value).floatValue());
				} else if (value instanceof String[]) {
					newIntent.putExtra(key, (String[]) value);
				} else if (value instanceof Serializable) {
					newIntent.putExtra(key, (Serializable) value);
				}
			}
		}
		// Applied through setFlags inside the loop, one value per iteration.
		if (flags != null && flags.size() > 0) {
			Iterator<Integer> it = flags.iterator();
			while (it.hasNext()) {
				newIntent.setFlags(it.next());
			}
		}
		return newIntent;
	}

	/**
	 * A two-stop gradient with the same colour at both ends gives a flat fill, with a 1px stroke
	 * and a 5px corner radius.
	 */
	public static Drawable createOutlinedBackground(int strokeColor, int bgColor) {
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { bgColor, bgColor });
		gd.setStroke(1, strokeColor);
		gd.setShape(GradientDrawable.RECTANGLE);
		gd.setCornerRadius(5);
		return gd;
	}

	/**
	 * The backgroundColor argument is passed to decodeResource as a drawable resource id. The
	 * bitmap is stretched to exactly width×height, so the aspect ratio may change.
	 */
	public static Drawable createScaledDrawable(Context context, int backgroundColor, int width, int height) {
		Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), backgroundColor);
		int srcWidth = srcBitmap.getWidth();
		int srcHeight = srcBitmap.getHeight();
		Matrix matrix = new Matrix();
		// Independent x and y factors; example: a 100×50 source scaled to 200×200 uses factors 2.0
		// and 4.0.
		matrix.postScale(width / (float) srcWidth, height / (float) srcHeight);
		Bitmap newBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcWidth, srcHeight, matrix, true);
		return new BitmapDrawable(context.getResources(), newBitmap);
	}

	/**
	 * Returns null for a null brand. The fill comes from the given brand's primary colour, while
	 * the stroke comes from the globally set brand theme, so SearchService.getBrandTheme() must be
	 * non-null.
	 */
	public static Drawable createHighlightBackground(BrandTheme brand) {
		if (brand == null)
			return null;
		int baseColor = brand.getPrimaryColor();
		// Color.parseColor throws IllegalArgumentException for a string it cannot parse, so the
		// highlighted colour must be in a form it accepts, such as "#RRGGBB".
		int strokeColor = Color.parseColor(SearchService.getBrandTheme().getBranding().getHighlightedColor());
		GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { adjustAlpha(baseColor, 17.0F), adjustAlpha(baseColor, 85.0F) });
		gradientDrawable.setStroke(1, strokeColor);
		gradientDrawable.setShape(GradientDrawable.RECTANGLE);
		gradientDrawable.setCornerRadius(5);
		return gradientDrawable;
	}

	/**
	 * Walks up the parent chain, skipping non-page nodes, and returns the nearest SearchPage
	 * ancestor; the node itself is never returned, and null comes back when no ancestor is a page.
	 */
	public static SearchPage findParentSearchResult(ListingNode listing) {
		if (listing == null) {
			return null;
		}
		ListingNode n = listing.parent;
		if (n != null) {
			if (n instanceof SearchPage) {
				return (SearchPage) n;
			} else {
				return findParentSearchResult(n);
			}
		}
		return null;
	}

	/**
	 * Inverse of setSearchTypeIndex; an index outside 0..4 yields an empty string rather than an
	 * exception.
	 */
	public static String getSearchTypeName(int index) {
		String[] searchTypeName = new String[] { "FOR_SALE", "FOR_RENT", "PANORAMIO", "WIKI", "STATS" };
		String retStr = "";
		if (index >= 0 && index < searchTypeName.length) {
			retStr = searchTypeName[index];
		}
		return retStr;
	}

	/**
	 * Reverse-geocodes the location and returns the first result's ISO country code; null for null
	 * inputs, for no match, or when the Geocoder lookup throws IOException.
	 */
	public static String getCountryCode2(Context context, Location location) {
		String countryISOCode = null;
		if (context == null || location == null)
			return countryISOCode;
		Geocoder geocoder = new Geocoder(context);
		List<android.location.Address> addresslist;
		try {
			addresslist = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresslist != null && addresslist.size() > 0) {
				countryISOCode = addresslist.get(0).getCountryCode();
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		return countryISOCode;
	}

	/**
	 * Trims surrounding whitespace and writes the trimmed text back into the field, so the field
	 * shows what was returned; a null field gives an empty string.
	 */
	public static String getTrimmedText(EditText input) {
		if (input == null)
			return "";
		Editable editText = input.getText();
		char[] chars = new char[editText.length()];
		editText.getChars(0, editText.length(), chars, 0);
		String converted = new String(chars);
		converted = converted.trim();
		input.setText(converted);
		return converted;
	}

	/**
	 * Builds a one-line summary of the active filters from the search's extra params; with no
	 * search or no params the result is empty. Items keep their trailing ", " separators.
	 */
	public static String buildSearchSummary(SearchService search, boolean skipOrder) {
		Map<String, String> params = null;
		if (search != null)
			params = search.getExtraParams();
		StringBuilder sub = new StringBuilder();
		if (params != null) {
			String beds = params.get("beds");
			String type = params.get("propertyType");
			String baths = params.get("baths");
			String minPrice = params.get("minPrice");
			String maxPrice = params.get("maxPrice");
			String distance = params.get("distance");
			String openHouses = params.get("openHouses");
			String newListings = params.get("newListings");
			String priceChanges = params.get("priceChanges");
			// Filter flags are matched on the exact values "A", "D" and "true"; any other value
			// adds nothing.
			if ("A".equalsIgnoreCase(openHouses)) {
				sub.append("Open Houses only");
				sub.append(", ");
			}
			if ("D".equalsIgnoreCase(priceChanges)) {
				sub.append("Price Reductions only");
				sub.append(", ");
			}
			if (Boolean.parseBoolean(newListings)) {
				sub.append("New Listings only");
				sub.append(", ");
			}
			SortOption sortOption = null;
			if (search != null)
				sortOption = search.getCurrentSortOption();
			// "0" stands for "any" for beds, baths and distance, so it is left out of the summary.
			if (beds != null && beds.length() > 0 && !"0".equals(beds)) {
				sub.append(beds);
				sub.append("Bed(s), ");
			}
			if (baths != null && baths.length() > 0 && !"0".equals(baths)) {
				sub.append(baths);
				sub.append("Bath(s), ");
			}
			// "0" as minimum and "99999999" as maximum act as open bounds. Example: min 200000
			// with max 99999999 gives "From $200k"; min 100000 with max 300000 gives "$100k - "
			// here and "$300k" below (symbols in a US default locale).
			if (minPrice != null && minPrice.length() > 0) {
				sub.append("0".equals(minPrice) ? "" : maxPrice == null || "99999999".equals(maxPrice) ? "From " + formatPriceShort(minPrice) : formatPriceShort(minPrice) + " - ");
			}
			if (maxPrice != null && maxPrice.length() > 0) {
				// With min "0" and max 500000 this yields "Up to $500k"; a max of "99999999" adds
				// nothing, but the ", " separator is still appended.
				sub.append("99999999".equals(maxPrice) ? "" : minPrice == null || "0".equals(minPrice) ? "Up to " + formatPriceShort(maxPrice) : formatPriceShort(maxPrice));
				sub.append(", ");
			}
			if (distance != null && distance.length() > 0 && !"0".equals(distance)) {
				sub.append("with in ");
				sub.append(distance + " mi, ");
			}
			// skipOrder lets callers leave out the sort label; the label is appended without a
			// trailing separator.
			if (sortOption != null && !skipOrder) {
				sub.append(" Sorted By ");
				sub.append(sortOption.getLabel());
			}
		}
		return sub.toString();
	}

	/**
	 * Joins the items with "#", writing nulls as empty strings. Example: [a, b, null, c] gives
	 * "a#b##c". A null or empty collection gives "", and a single element is returned as is, even
	 * when it is null.
	 */
	public static String joinWithHash(Collection<String> list) {
		if ((list != null ? list.size() : 0) > 0) {
			StringBuilder sb = new StringBuilder(256);
			Iterator<String> it = list.iterator();
			if (!it.hasNext())
				return "";
			String first = it.next();
			// One element needs no separator, so it is returned directly without building a
			// string.
			if (!it.hasNext())
				return first;
			if (first != null)
				sb.append(first);
			while (it.hasNext()) {
				sb.append("#");
				Object obj = it.next();
				if (obj != null)
					sb.append(obj);
			}
			return sb.toString();
		}
		return "";
	}

	/**
	 * Returns null for a null map and "" for an empty one. Values are URL-encoded but keys are
	 * not. Pair order follows the map's iteration order. Example: {a=1, b=x y} gives "a=1&b=x+y".
	 */
	public static String encodeQueryString(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> p : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A separator goes in only once something has been written, so there is no leading
				// "&".
				sb.append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue()));
			}
		} else {
			return null;
		}

		return sb.toString();
	}

	/**
	 * Two lowercase hex digits per byte; %x on a negative byte prints its unsigned value, so -1
	 * becomes "ff". A 32-byte SHA-256 digest becomes 64 characters.
	 */
	public static String toHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/**
	 * Ramer–Douglas–Peucker simplification: it keeps the end points and recursively keeps the
	 * point farthest from the chord while that distance exceeds epsilon. Lists with fewer than
	 * three points are returned unchanged, and null comes back as null.
	 */
	public static List<Point> simplifyPolyline(List<Point> points, double epsilon) {
		int len = points != null ? points.size() : 0;
		// There must be at least 3 points
		if (len < 3) {
			return points;
		}

		// Find the point with the maximum distance
		double dmax = 0.0;
		int index = 0;
		Point p1 = points.get(0);
		Point p2 = points.get(len - 1);
		// Only interior points are measured; a point whose distance is NaN never passes the >
		// test, so it is never chosen as the split point.
		for (int i = 1; i < len - 1; ++i) {
			double d = perpendicularDistance(points.get(i), p1, p2);
			if (d > dmax) {
				index = i;
				dmax = d;
			}
		}

		// If max distance is greater than epsilon, recursively simplify
		List<Point> ret = new ArrayList<Point>();

		// Example: (0,0),(1,5),(2,0) with epsilon 1 gives dmax 5 at index 1, so the list is split
		// there and all three points survive; with epsilon 6, only (0,0) and (2,0) remain.
		if (dmax > epsilon) {
			// Recursive call
			List<Point> recResults1 = simplifyPolyline(points.subList(0, index + 1), epsilon);
			List<Point> recResults2 = simplifyPolyline(points.subList(index, len), epsilon);

			// Build the result list
			ret = new ArrayList<Point>(recResults1.subList(0, recResults1.size() - 1));
			ret.addAll(recResults2);
		} else {
			// Every interior point is within epsilon of the chord, so the end points stand in for
			// the whole run.
			ret.add(points.get(0));
			ret.add(points.get(len - 1));
		}

		// Return the result
		return ret;
	}

	/**
	 * Opens a maps search URL with addr as the query text; lat and lng are not used in building
	 * it. When no installed app resolves the URL, a toast is shown instead.
	 */
	public static void openMapsQuery(Activity activity, double lat, double lng, String addr) {
		final String base = "http://maps.google.com/maps?q=";
		String url = base + addr;
		Intent inavIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		inavIntent.setFlags(0x02000000);
		inavIntent.setFlags(0x01000000);
		inavIntent.setData(Uri.parse(url));
		try {
			// Resolving first avoids the exception for the usual case; the catch still covers a
			// component that vanishes between the check and the start.
			if (inavIntent.resolveActivity(activity.getPackageManager()) != null) {
				activity.startActivity(inavIntent);
			} else {
				Toast.makeText(activity, "Google Navigation is Not Available", Toast.LENGTH_LONG).show();
			}
		} catch (ActivityNotFoundException ex) {
			Log.e("ResultDetail", "Turn by Turn Navigation Launching failed", ex);
			Toast.makeText(activity, AppResources.Strings.navigation_not_available, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Shows a single-choice dialog of area views with currentItem preselected. The dialog is not
	 * cancelable by touch, only through the Cancel button.
	 */
	public static void openAreaOverview(final Activity activity, final int currentItem, final int defaultView) {
		final String[] choices = { "Homes For Sale", "Rentals", "Pictures", "Wikipedia", "Stats" };
		final Activity mapListScreen = activity;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setCancelable(false);
		builder.setTitle("Area Overview");
		builder.setIcon(AppResources.Drawables.area);
		builder.setInverseBackgroundForced(true);
		builder.setNegativeButton("Cancel", null);
		builder.setSingleChoiceItems(choices, currentItem, new DialogInterface.OnClickListener() {

			private void trackSelection(Activity activity, String actionName) {
				Analytics.trackEvent("01-Area", "Selected", actionName);
			}

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				// Picking the view that is already active just closes the dialog.
				if (searchTypeIndex == which) {
					return;
				}
				String baseUrl = DataProvider.getBaseUrl();
				StringBuilder sb = new StringBuilder();
				Intent activityIntent = null;
				String fragment = null;
				// Cases 0 and 1 switch the search's application type and reopen the address search
				// with search type 11; cases 2 and 3 build a web page URL and fall through to the
				// web-view launch below; case 4 opens the group menu screen.
				switch (which) {
				case 0:
					SearchService search = SearchService.getInstanceOrNull();
					// Copies searchAddress into the search's extra params before the type change,
					// so the reopened search keeps the same location.
					populateSearchAddress(mapListScreen);
					if (search != null) {
						search.setApplicationType("FOR_SALE");
					}
					fragment = "FOR_SALE";
					setSearchTypeIndex(fragment);
					openAddressSearchDefault(mapListScreen, 11, defaultView);
					trackSelection(activity, choices[which]);
					return;
				case 1:
					search = SearchService.getInstanceOrNull();
					populateSearchAddress(mapListScreen);
					if (search != null) {
						search.setApplicationType("FOR_RENT");
					}
					fragment = "FOR_RENT";
					setSearchTypeIndex(fragment);
					openAddressSearchDefault(mapListScreen, 11, defaultView);
					trackSelection(activity, choices[which]);
					return;
				case 2:
					setSearchTypeIndex("PANORAMIO");
					sb.append(baseUrl);
					// The session id goes in as a ";jsessionid=" path parameter before the query
					// string, followed by the address params and the screen size. Example shape:
					// base + "Wiki.jsp;jsessionid=ID?…&width=1080&height=1920".
					sb.append("Panoramio.jsp").append(";jsessionid=").append(DataProvider.jsessionId);
					sb.append("?").append(searchAddress.toURLString());
					sb.append("&width=").append(screenWidth);
					sb.append("&height=").append(screenHeight);
					activityIntent = new Intent();
					break;
				case 3:
					setSearchTypeIndex("WIKI");
					sb.append(baseUrl);
					sb.append("Wiki.jsp").append(";jsessionid=").append(DataProvider.jsessionId);
					sb.append("?").append(searchAddress.toURLString());
					sb.append("&width=").append(screenWidth);
					sb.append("&height=").append(screenHeight);
					activityIntent = new Intent();
					break;
				case 4:
					setSearchTypeIndex("STATS");
					activityIntent = new Intent();
					activityIntent.setClassName(activity, "com.lorranix.android.results.GroupMenu");
					activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(activityIntent);
					trackSelection(activity, choices[which]);
					return;
				default:
					trackSelection(activity, choices[which]);
					return;
				}
				// Only cases 2 and 3 reach this point with activityIntent set; encodeUrlSpaces
				// escapes spaces and similar characters taken from the address.
				activityIntent.setClassName(activity, getWebViewClassName());
				activityIntent.putExtra("url", encodeUrlSpaces(sb.toString()));
				activityIntent.putExtra("popup", "true");
				activityIntent.putExtra("area", true);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(activityIntent);
				trackSelection(activity, choices[which]);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Starts the address validation screen through an implicit intent; the search type, default
	 * view and page size travel as int extras.
	 */
	public static void openAddressSearch(final Activity activity, int searchType, int defaultView, int maxResults) {
		Map<String, Object> extras = new HashMap<String, Object>();
		extras.put("searchtype", searchType);
		extras.put("defaultView", defaultView);
		extras.put("resultsPerPage", maxResults);
		startActivityWithExtras(activity, "AddressValidateAndSearch", extras, false);
	}

	/**
	 * Routes a prepared send intent through startActivityChooser with the email chooser title.
	 */
	public static void startEmailChooser(Activity activity, final Intent intent, boolean finishActivity) {
		startActivityChooser(activity, activity.getString(AppResources.Strings.choose_email_app), intent, finishActivity);
	}

	/**
	 * Goes home without the terms flag and passes the deep link URI along.
	 */
	public static void openHomeWithUri(Activity homeActivity, Uri uri) {
		openHomeScreen(homeActivity, false, uri);
	}

	/**
	 * Composes a support mail whose body holds app, device, profile and session details, and hands
	 * it to the email chooser. It reads SearchService.getInstanceOrNull() and its last response,
	 * so a search service must already exist.
	 */
	public static void sendSupportEmail(final Activity activity, BrandTheme branding) {
		final SearchService search = SearchService.getInstanceOrNull();
		Response response = search.getLastResponse();
		Authenticate authenticate = response != null ? response.getAuthenticate() : null;
		List<AuthenticationAction> authenticationActions = authenticate != null ? authenticate.getAuthenticationActionList() : null;
		AuthenticationAction action = (authenticationActions != null ? authenticationActions.size() : 0) > 0 ? authenticationActions.get(0) : null;
		boolean isProfessional = action != null ? action.isProfessional() : false;
		boolean isAuthenticated = action != null ? action.isAuthenticated() : false;
		String loggedAsAgent = null;
		// Reads only the first authentication action. Professional and authenticated gives "Yes",
		// not professional gives "No" (also when no action exists), and professional but not
		// authenticated gives "Logged Out".
		if (isProfessional && isAuthenticated)
			loggedAsAgent = "Yes";
		else if (!isProfessional)
			loggedAsAgent = "No";
		else if (isProfessional && !isAuthenticated)
			loggedAsAgent = "Logged Out";

		Context context = activity.getApplicationContext();
		String guid = getGuid(context);
		// These values come through getEncryptedPref, so they are decrypted whenever the
		// preferences are stored encrypted.
		String phone = getEncryptedPref(context, "phone");
		String email = getEncryptedPref(context, "email");
		String userId = getEncryptedPref(context, "sausernum");
		String countryCode = getEncryptedPref(context, "applicationLocale");
		String currencyCode = getEncryptedPref(context, "currency");
		String unitType = getEncryptedPref(context, "unitofmeasure");
		Locale currentLocale = Resources.getSystem().getConfiguration().locale;
		String ip = getLocalIpAddress();
		StringBuilder builder = new StringBuilder();
		builder.append("\n\n *** Technical Details ***");
		builder.append("\n\n App Version: ").append(getAppVersionName(context));
		if (guid != null)
			builder.append("\n GUID: ").append(guid);
		if (currentLocale != null)
			builder.append("\n Device Language: " + currentLocale.getLanguage() + "-" + currentLocale.getCountry());
		if (countryCode != null)
			builder.append("\n Profile Language: " + countryCode);
		if (currencyCode != null)
			builder.append("\n Profile Currency: " + currencyCode);
		if (unitType != null)
			builder.append("\n Profile Unit of Measure: " + unitType);
		if (phone != null)
			builder.append("\n Phone: ").append(phone);
		if (email != null)
			builder.append("\n Email: ").append(email);
		if (userId != null)
			builder.append("\n User Id: ").append(userId);
		if (ip != null)
			builder.append("\n IP: ").append(ip);
		builder.append("\n Signature App Id: ").append(getSignatureAppId(context));
		builder.append("\n Title: ").append(activity.getString(AppResources.Strings.app_name));
		builder.append("\n Build: ").append(activity.getString(AppResources.Strings.build));
		builder.append("\n Brand Name: ").append(branding != null ? branding.getName() : "");
		builder.append((loggedAsAgent != null ? "\n Authenticated as Agent: " + loggedAsAgent : ""));
		builder.append("\n Model: ").append(Build.MODEL);
		builder.append("\n Phone Brand :").append(Build.BRAND).append("\n");
		builder.append("\n Carrier :").append(SearchService.getInstanceOrNull().getCarrier()).append("\n");
		builder.append("\n SDK Version: ").append(Build.VERSION.SDK);
		builder.append("\n Android Version: ").append(Build.VERSION.RELEASE);
		builder.append("\n Screen Height: ").append(screenHeight);
		builder.append("\n Screen Width: ").append(screenWidth);
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/octet-stream");
		String supportEmails = activity.getString(AppResources.Strings.support_email);
		// The support address resource may list several recipients separated by commas, and each
		// one becomes an EXTRA_EMAIL entry.
		String emails[] = supportEmails.contains(",") ? supportEmails.split(",") : new String[] { supportEmails };
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, emails);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, builder.toString());
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, activity.getString(AppResources.Strings.support_email_subject));
		// false keeps the calling screen open after the mail app is chosen.
		startEmailChooser(activity, intent, false);
	}

	/**
	 * One row in the contact sheet or icon dialog: a label, an icon resource (0 or less hides the
	 * icon in the contact sheet) and an actionType code that buildContactSheet switches on (0
	 * email, 1 call, 2 text, 4 chat).
	 */
	public static class ContactOption {
		public final int iconResId, actionType;
		public final String label;

		/**
		 * Takes boxed Integers and unboxes them into the final int fields, so passing null throws
		 * NullPointerException.
		 */
		public ContactOption(String title, Integer iconResourceId, Integer action) {
			label = title;
			actionType = action;
			iconResId = iconResourceId;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	/**
	 * Shows the contact sheet without a feature tag; feature is later sent as the "requestType"
	 * extra.
	 */
	public static void showContactSheet(Activity activity, BrandTheme branding, final ListingNode listing, String originName) {
		buildContactSheet(activity, branding, listing, null, originName);
	}

	/**
	 * Builds and shows a bottom sheet offering call, email, text and chat for the brand behind a
	 * listing. branding must be non-null, because getBrandLevel() is called on it directly, and a
	 * search service instance must exist. Labels switch to "listing agent" wording when the
	 * session belongs to a professional.
	 */
	public static void buildContactSheet(final Activity activity, final BrandTheme branding, final ListingNode listing, final String feature, final String originName) {
		final ArrayList<ContactOption> actions = new ArrayList<ContactOption>();
		ContactInfo cInfo = branding != null ? branding.getContactInfo() : null;
		final SearchService search = SearchService.getInstanceOrNull();
		Response response = search.getLastResponse();
		boolean isAgent = false;
		// The agent wording is never used on the home screen, even for a professional session; any
		// professional action in the list is enough elsewhere.
		if (response != null && !(activity instanceof HomeActivity)) {
			Authenticate authenticate = response.getAuthenticate();
			List<AuthenticationAction> actionList = authenticate != null ? authenticate.getAuthenticationActionList() : null;
			if (actionList != null) {
				for (AuthenticationAction authAction : actionList) {
					if (authAction.isProfessional()) {
						isAgent = true;
						break;
					}
				}
			}
		}

		String cPhone = null, cEmail = null;
		// Only brand level 4 takes phone and email from the contact info; other levels use the
		// brand's own phone and email.
		if (branding.getBrandLevel() == 4) {
			cPhone = cInfo != null ? cInfo.getPhone() : null;
			cEmail = cInfo != null ? cInfo.getEmail() : null;
		}
		String emailAddresses = branding != null && branding.getBranding() != null ? branding.getBranding().getEmail() : null;
		String cNumber = cPhone;
		if (cNumber == null) {
			cNumber = branding != null ? branding.getPhone() : null;
		}
		String title = branding != null ? branding.getName() : null;
		if (emailAddresses == null && branding != null && branding.getBranding() != null) {
			emailAddresses = branding.getBranding().getEmail();
			if (cEmail != null && cEmail.length() > 0) {
				emailAddresses = cEmail;
			}
		}

		// Non-Listing nodes and a null listing get "0"; fallbackEmailToAgent later leaves that out
		// because it is too short.
		final String propertyId = listing != null && listing instanceof Listing ? ((Listing) listing).getListingUrl() : "0";

		// Options are added in call, email, text, chat order, which is the order shown in the
		// sheet.
		if (cNumber != null && cNumber.length() > 0) {
			actions.add(new ContactOption(activity.getString(isAgent ? AppResources.Strings.call_listing_agent_str : AppResources.Strings.call_to_see_str), AppResources.Drawables.call_broker_v2, 1));
		}
		if (emailAddresses != null ? emailAddresses.length() > 0 : false) {
			actions.add(new ContactOption(activity.getString(isAgent ? AppResources.Strings.email_listing_agent_str : AppResources.Strings.email_for_info), AppResources.Drawables.email_broker_v2, 0));
		}
		// Text and chat need both a phone number and brand level 4; chat is offered only to
		// non-agents and only when the "AGENT_CONTACT_CHAT" config value parses as true.
		if (cNumber != null && cNumber.length() > 0 && branding.getBrandLevel() == 4) {
			actions.add(new ContactOption(activity.getString(isAgent ? AppResources.Strings.text_listing_agent : AppResources.Strings.text_for_info), AppResources.Drawables.text_broker_v2, 2));
			if (!isAgent && Boolean.parseBoolean(appConfig.getValue("AGENT_CONTACT_CHAT"))) {
				actions.add(new ContactOption(activity.getString(AppResources.Strings.chat_with_agent), AppResources.Drawables.text_broker_v2, 4));
			}
		}
		String subTitle = null;
		// With no options, a "no contact info" message becomes the header subtitle; contact info,
		// when present, replaces it below with its own message, which may be null.
		if (actions.size() < 1) {
			subTitle = activity.getString(isAgent ? AppResources.Strings.no_listing_agent_contact : AppResources.Strings.no_contact_info);
		}
		final ContactOption[] optionList = new ContactOption[actions.size()];
		actions.toArray(optionList);
		final BottomSheetDialog dialog = new BottomSheetDialog(activity);
		String iconUrl = null, agentName = null, companyName = null;
		if (cInfo != null) {
			AgentPhoto photo = cInfo.getAgentPhoto();
			iconUrl = photo != null ? photo.getImageURL() : null;
			// Adds the photo's last-modified value as a "timestamp" query parameter, so the URL
			// changes when the photo changes. Example: "p?id=7" becomes "p?id=7&timestamp=T".
			iconUrl = iconUrl != null ? iconUrl + (iconUrl.contains("?") ? "&" : "?") + "timestamp=" + photo.getLastModifed() : iconUrl;
			agentName = cInfo.getName();
			// Any contact info message, including null, overwrites the subtitle chosen above.
			subTitle = cInfo.getMessage();
			companyName = cInfo.getCompanyName();
		} else {
			companyName = branding.getName();
		}

		if (agentName == null) {
			agentName = title;
		}

		View view = View.inflate(activity, AppResources.LayoutIds.contact_title_view_v2, null);
		View headerView = View.inflate(activity, AppResources.LayoutIds.contact_popup_header, null);
		TextView name = (TextView) headerView.findViewById(AppResources.Ids.agentName);
		TextView text = (TextView) headerView.findViewById(AppResources.Ids.subText);
		ImageView logo = (ImageView) headerView.findViewById(AppResources.Ids.agentPhoto);
		// The photo is loaded only when there is no subtitle, because a subtitle hides the logo
		// view further down.
		if (subTitle == null) {
			if (iconUrl != null) {
				// Asks the server for an 80dp square in pixels; at density 2.0 this appends
				// "&height=160&width=160".
				iconUrl = iconUrl + (iconUrl.contains("?") ? "&" : "?") + "height=" + dpToPx(80) + "&" + "width=" + dpToPx(80);
				if (urlLogEnabled) {
					Log.i("URL", iconUrl);
				}
				Glide.with(activity).load(iconUrl).into(logo);
			} else {
				logo.setImageResource(branding.getBrandLevel() == 4 ? AppResources.Drawables.no_agent_photo : AppResources.Drawables.icon);
			}
		}
		name.setText(agentName);

		// A subtitle replaces the whole header with one line of text; otherwise name, logo and,
		// when known, the company name are shown.
		if (subTitle != null) {
			text.setText(subTitle);
			text.setVisibility(View.VISIBLE);
			name.setVisibility(View.GONE);
			logo.setVisibility(View.GONE);
		} else {
			if (companyName != null) {
				text.setText(companyName);
				text.setVisibility(View.VISIBLE);

			} else {
				text.setVisibility(View.GONE);
			}
			name.setVisibility(View.VISIBLE);
			logo.setVisibility(View.VISIBLE);
		}
		ListView listView = (ListView) view.findViewById(AppResources.Ids.contactOptions);
		// The header occupies list position 0, which is why the click handler below subtracts one
		// to index optionList.
		listView.addHeaderView(headerView);
		listView.setAdapter(new ArrayAdapter<ContactOption>(activity, AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, optionList) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView labelView = (TextView) view.findViewById(AppResources.Ids.textView1);
				labelView.setSingleLine();
				labelView.setEllipsize(TextUtils.TruncateAt.END);
				int rId = optionList[position].iconResId;
				ImageView iView = (ImageView) view.findViewById(AppResources.Ids.imageView1);
				if (rId > 0) {
					iView.setImageResource(rId);
					iView.setVisibility(View.VISIBLE);
				} else {
					iView.setVisibility(View.GONE);
				}
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) iView.getLayoutParams();
				// Indents every row's icon by a quarter of screenWidth; the cast requires the
				// icon's parent layout to be a LinearLayout.
				layoutParams.setMargins(ProjectUtil.screenWidth / 4, 0, 0, 0);
				return view;
			}
		});
		final String phoneNumberList = cNumber;
		final String mPropertyId = propertyId;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on the header row (position 0) is ignored.
				if (position < 1)
					return;
				// The sheet is cancelled before the action runs, so any dialog or screen the
				// action opens appears on its own.
				ContactOption detail = optionList[position - 1];
				dialog.cancel();
				switch (detail.actionType) {
				case 1:
					showCallDialog(phoneNumberList, mPropertyId, activity, branding, originName);
					break;
				case 0: {
					String emailAddresses = branding != null && branding.getBranding() != null ? branding.getBranding().getEmail() : null;
					if (emailAddresses == null && branding.getBranding() != null) {
						emailAddresses = branding.getBranding().getEmail();
					}
					sendEmailToAgent(activity, listing, feature, emailAddresses, mPropertyId, branding, originName);
					break;
				}
				case 2:
					textAgent(mPropertyId, activity, branding, originName);
					break;
				case 4:
					openChatScreen(activity, listing, branding);
					Log.d("ProjectUtil", "onItemClick: inAppChat");
					break;
				default:
					break;
				}

			}
		});
		listView.setFooterDividersEnabled(true);
		final View cancel = view.findViewById(AppResources.Ids.cancelContact);
		cancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dialog.cancel();
			}
		});
		dialog.setContentView(view);
		// Must follow setContentView: BottomSheetDialog puts the content inside its own container,
		// and that container (the parent) carries the behaviour.
		BottomSheetBehavior<?> bSheet = BottomSheetBehavior.from((View) view.getParent());
		// A 2000-pixel peek height lets the sheet open taller than its default collapsed peek.
		bSheet.setPeekHeight(2000);
		dialog.show();
	}

	/**
	 * Joins street, city, state and zip with "+" into a maps query, skipping null parts. Example:
	 * street "S", city "C", zip "Z" give "S+C+Z".
	 */
	public static void openListingMap(Activity activity, ListingNode listing) {
		final double lat = listing.getLatitude();
		final double lng = listing.getLongitude();
		String vincinity = "";
		StringBuilder addressBuilder = new StringBuilder();
		String sVal;
		sVal = listing.getStreet();
		addressBuilder.append(sVal != null ? sVal + "+" : "");
		sVal = listing.getCity();
		addressBuilder.append(sVal != null ? sVal + "+" : "");
		sVal = listing.getState();
		addressBuilder.append(sVal != null ? sVal + "+" : "");
		sVal = listing.getZip();
		addressBuilder.append(sVal != null ? sVal : "");

		vincinity = addressBuilder.toString();
		ProjectUtil.openMapsQuery(activity, lat, lng, vincinity);
	}

	/**
	 * Passes the listing, or the branding when there is no listing, to the chat screen through
	 * AppCache; the key name travels in the "chacheParam" extra.
	 */
	public static void openChatScreen(Activity activity, ListingNode listing, BrandTheme branding) {
		Map<String, Object> map = new HashMap<>();
		String cacheKey = null;
		if (listing != null) {
			cacheKey = "details";
			AppCache.getInstance().put(cacheKey, listing);
		} else {
			cacheKey = "branding";
			AppCache.getInstance().put(cacheKey, branding);
		}
		map.put("chacheParam", cacheKey);
		startActivityWithExtras(activity, "ChatActivity", map, false);
	}

	/**
	 * Tries the lead form screen first, with action "ContactForm" and categories for the lead form
	 * type and the package. Any exception on the way, such as no matching activity, falls back to
	 * the plain mail screen. The analytics event is logged only after a successful start.
	 */
	public static void sendEmailToAgent(Activity activity, ListingNode listing, String feature, String emailAddresses, String propertyId, BrandTheme brand, String originName) {
		String brandName = brand != null ? brand.getName() : null;
		final Intent intent = createActivityIntent(activity, "ContactForm", null);
		Logger.logAction("Email Realtor");
		try {
			final SearchService search = SearchService.getInstanceOrNull();
			Response response = search.getLastResponse();
			AppConfig config = response != null ? response.getAppConfig() : null;
			ContactInfo cInfo = brand != null ? brand.getContactInfo() : null;
			String lfType = null;
			// brand is dereferenced here without a null check, so it must be non-null; a null
			// brand throws, and the catch below sends the user to the fallback.
			if (brand.getBrandLevel() == 4) {
				lfType = cInfo != null ? cInfo.getLeadFormType() : null;
			}
			if (lfType == null || lfType.length() < 1) {
				lfType = config != null ? config.getValue("LEAD_FORM_TYPE") : "0";
			}
			// The lead form type becomes an intent category, so it picks which form activity
			// matches; with no contact info value and no config it defaults to "0".
			intent.addCategory(lfType);
			intent.addCategory(activity.getPackageName());
			intent.putExtra("to", emailAddresses);
			intent.putExtra("origin", originName);
			intent.putExtra("brandCode", brand.getBrandCode());
			intent.putExtra("requestType", feature);
			if (propertyId != null)
				intent.putExtra("propid", propertyId);
			activity.startActivity(intent);
			logLeadFormSent(activity, brandName);
		} catch (Exception e) {
			// Reached for any exception from the block above, not only ActivityNotFoundException.
			fallbackEmailToAgent(activity, listing, feature, emailAddresses, propertyId, brandName);
		}
	}

	/**
	 * Opens the SendEmail screen explicitly by class name, logging the email analytics events
	 * first.
	 */
	private static void fallbackEmailToAgent(Activity activity, ListingNode listing, String feature, String emailAddresses, String propertyId, String brandName) {
		logEmailSent(activity, brandName);
		Intent intent = new Intent();
		intent.setClassName(activity, "com.lorranix.android.util.SendEmail");
		intent.putExtra("to", emailAddresses);
		intent.putExtra("requestType", feature);
		// propertyId must be non-null whenever listing is non-null; ids of two characters or
		// fewer, such as the "0" placeholder, are not sent.
		if (listing != null && propertyId.length() > 2)
			intent.putExtra("propid", propertyId);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	/**
	 * Opens the detail screen for one result page entry, with no unit selected.
	 */
	public static void openSearchResult(Activity mapListScreen, SearchPage page, int index) {
		openSearchResultAt(mapListScreen, page, index, -1);
	}

	/**
	 * Caches the page under "searchresults" and starts the "ResultDetail" screen.
	 * DETAIL_SCREEN_TEMPLATE (default "1") is added as a category, so the template picks which
	 * detail activity matches.
	 */
	public static void openSearchResultAt(Activity mapListScreen, SearchPage page, int index, int unitPos) {
		AppCache.getInstance().put("searchresults", page);
		String detailType = appConfig.getValue("DETAIL_SCREEN_TEMPLATE");
		detailType = detailType == null ? "1" : detailType;
		Map<String, Object> extra = new HashMap<String, Object>();
		extra.put("searchpos", index);
		// A negative unitPos means no unit, so the "unitpos" extra is left out.
		if (unitPos >= 0)
			extra.put("unitpos", unitPos);
		List<String> catList = new ArrayList<String>();
		catList.add(mapListScreen.getPackageName());
		catList.add(detailType);
		extra.put("chacheParam", "searchresults");
		startActivityWithCategories(mapListScreen, "ResultDetail", extra, null, catList, false);
	}

	public static void openInBrowser(Activity activity, String url) {
		if (!url.startsWith("http://") && !url.startsWith("https://"))
			url = "http://" + url;
		url = replaceTemplateVars(url);
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
		browserIntent.setData(Uri.parse(url));
		if (urlLogEnabled) {
			Log.i("URL", url);
		}
		startActivityChooser(activity, activity.getString(AppResources.Strings.chose_browser_title), browserIntent, false);
	}

	/**
	 * With exactly one handler the intent is made explicit and started directly; with several, a
	 * custom chooser dialog is shown; with none, the implicit start is still tried and a toast
	 * reports failure.
	 */
	public static void startActivityChooser(final Activity activity, String title, final Intent intent, final boolean finishActivity) {
		PackageManager mgr = activity.getPackageManager();
		List<ResolveInfo> infoList = mgr.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY | PackageManager.GET_RESOLVED_FILTER);
		boolean isResolved = false;
		int infoSize = infoList != null ? infoList.size() : 0;
		if (infoSize == 1) {
			String pkgName = infoList.get(0).activityInfo.packageName;
			String name = infoList.get(0).activityInfo.name;
			isResolved = pkgName != null;
			isResolved &= name != null;
			if (isResolved) {
				intent.setClassName(pkgName, name);
				activity.startActivity(intent);
			}
		} else if (infoSize > 1) {
			// Several handlers: the dialog takes over, including finishing the activity, and the
			// method returns early so the screen stays up until a choice is made.
			ResolveInfo infoArray[] = new ResolveInfo[infoSize];
			infoList.toArray(infoArray);
			showAppChooserDialog(activity, title, intent, infoArray, mgr, finishActivity);
			return;
		} else {
			// No handler matched MATCH_DEFAULT_ONLY, but the start is attempted anyway;
			// ActivityNotFoundException is turned into a toast.
			try {
				activity.startActivity(intent);
			} catch (android.content.ActivityNotFoundException ex) {
				Toast.makeText(activity, AppResources.Strings.problem_performing_action, Toast.LENGTH_LONG).show();
			}
		}
		// Runs for the single-handler and no-handler paths, even when the single handler's package
		// or class name was null and nothing was started.
		if (finishActivity)
			activity.finish();

	}

	/**
	 * Lists the resolved apps with their labels and icons from the PackageManager. A tap sets the
	 * chosen component on the intent and starts it; Cancel only closes the dialog, and both finish
	 * the activity when finishActivity is set.
	 */
	private static void showAppChooserDialog(final Activity activity, String title, final Intent intent, final ResolveInfo[] infoList, final PackageManager mgr, final boolean finishActivity) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity).setCancelable(false);
		alertBuilder.setTitle(title);
		alertBuilder.setInverseBackgroundForced(true);
		ArrayAdapter<ResolveInfo> adapter = new ArrayAdapter<ResolveInfo>(activity, AppResources.LayoutIds.simple_image_text_item, AppResources.Ids.textView1, infoList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView labelView = (TextView) view.findViewById(AppResources.Ids.textView1);
				labelView.setText(infoList[position].activityInfo.applicationInfo.loadLabel(mgr));
				labelView.setSingleLine();
				labelView.setEllipsize(TextUtils.TruncateAt.END);
				Drawable icon = infoList[position].activityInfo.applicationInfo.loadIcon(mgr);
				if (icon != null) {
					ImageView imgView = (ImageView) view.findViewById(AppResources.Ids.imageView1);
					imgView.setImageDrawable(icon);

				}

				// Tags each row with its ResolveInfo.
				view.setTag(infoList[position]);
				return view;
			}
		};
		alertBuilder.setNegativeButton(AppResources.Strings.cancel_str, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
				if (finishActivity) {
					activity.finish();
				}
			}
		});
		alertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				ResolveInfo info = infoList[which];
				// Makes the intent explicit, so the system does not show its own chooser again.
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				activity.startActivity(intent);
				if (finishActivity)
					activity.finish();
			}
		});
		AlertDialog alert = alertBuilder.create();
		alert.show();

	}

	/**
	 * Opens a share page in the browser, built from URL-encoded "u" (link) and "t" (title)
	 * parameters; nothing happens when the title is null or empty.
	 */
	public static void shareOnFacebook(Activity activity, String title, String url) {

		StringBuilder url1 = new StringBuilder("http://m.facebook.com/sharer.php?");
		if (title != null && title.length() > 0) {
			String query;
			// Without a link, the query starts with "&t=".
			if (url != null && url.length() > 0)
				query = "u=" + URLEncoder.encode(url);
			else
				query = "";
			query = query + "&t=" + URLEncoder.encode(title);
			openInBrowser(activity, url1.append(query).toString());
		}
	}

	/**
	 * Despite the name, this starts the server-backed SMS flow in sendTextToAgent.
	 */
	public static void showBrandedCallDialog(String propertyId, Activity activity, BrandTheme brand, String originName) {
		sendTextToAgent(activity, propertyId, brand, originName);
	}

	/**
	 * Asks the server, through a SplashSearch request, for the SMS text to use for this property
	 * and brand, then opens the SMS app addressed to the contact-info phone. Nothing happens when
	 * there is no search service; brand must be non-null, because its brand code is read in
	 * runSearch.
	 */
	public static void sendTextToAgent(final Activity activity, final String propertyId, BrandTheme brand, final String originName) {
		final BrandTheme staticBrand = brand;
		final String builtinTitle = brand != null ? brand.getName() : null;
		final ContactInfo cInfo = brand != null ? brand.getContactInfo() : null;
		final String phone = cInfo != null ? cInfo.getPhone() : null;
		Logger.logAction("Text Realtor");

		final SearchService search = SearchService.getInstanceOrNull();
		if (search != null) {
			new SplashSearch(activity) {
				SMSMessage smsMessage = null;

				@Override
				protected void runSearch() {
					// An empty property id is sent as null.
					String mText = (propertyId != null && propertyId.length() > 0) ? propertyId : null;
					Response response = search.getTextBroker(mText, staticBrand.getBrandCode(), phone, originName);
					if (response != null) {
						smsMessage = response.getSmsMessage();
						logCallAttempt(activity, builtinTitle);
					}
				}

				@Override
				protected void onSearchSuccess() {
					// smsMessage is set in runSearch only when a response arrived.
					sendSmsIntent(activity, smsMessage.getBody(), phone);
				}

			}.startSearch();
		}
	}

	/**
	 * Opens a tweet-compose page with the URL-encoded text; a null text does nothing.
	 */
	public static void shareOnTwitter(Activity activity, String builtinText) {

		if (builtinText != null) {
			String url = "https://twitter.com/intent/tweet?text=" + URLEncoder.encode(builtinText);
			openInBrowser(activity, url);
		}
	}

	/**
	 * Starts ACTION_VIEW directly without checking for a handler, so an unhandled URL throws
	 * ActivityNotFoundException to the caller.
	 */
	public static void openViewIntent(Activity activity, String url) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		activity.startActivity(i);
	}

	/**
	 * Like startActivityWithFlags, but adds extra categories on top of the package category; every
	 * category must match for an activity to receive the intent.
	 */
	public static void startActivityWithCategories(Activity srcActivity, String viewName, Map<String, Object> intentExtras, Set<Integer> flags, List<String> categoryList, boolean finish) {
		Intent resultIntent = ProjectUtil.createActivityIntentWithFlags(srcActivity, viewName, intentExtras, flags);
		if (categoryList != null) {
			Iterator<String> it = categoryList.iterator();
			while (it.hasNext()) {
				resultIntent.addCategory(it.next());
			}
		}
		srcActivity.startActivity(resultIntent);
		if (finish) {
			srcActivity.finish();
		}
	}

	/**
	 * Whole-string match, not a search; a null input or pattern gives false. The pattern is
	 * compiled on every call.
	 */
	public static boolean matchesRegex(String input, String regex) {
		boolean retVal = false;
		if (input != null && regex != null) {
			retVal = Pattern.compile(regex).matcher(input).matches();
		}
		return retVal;
	}

	/**
	 * Maps the search service's current application type to its numeric code; needs a search
	 * service instance.
	 */
	public static int getDefaultSearchType() {
		return getSearchTypeCode(SearchService.getInstanceOrNull().getApplicationType());
	}

	/**
	 * Ignores the context and returns DataProvider.apiBaseUrl.
	 */
	public static String getAppTag(Context context) {
		return DataProvider.apiBaseUrl;
	}

	/**
	 * Hashes "lower:password:UPPER" using the username in both cases. Example: "Bob" and "pw" give
	 * sha256Hex("bob:pw:BOB"). The case changes use the default locale.
	 */
	public static String hashCredentials(String username, String password) throws NoSuchAlgorithmException {
		String normalizeUsername = username.toLowerCase();
		final String separator = ":";
		String combined = normalizeUsername + separator + password + separator + username.toUpperCase();
		return sha256Hex(combined);
	}

	/**
	 * Returns the SIM's line number with a single leading "1" removed, so "12223334444" becomes
	 * "2223334444"; null when there is no telephony service or no number.
	 */
	public static String getPhoneNumber(Context ctx) {
		TelephonyManager telMan = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		String phoneNumber = telMan != null ? telMan.getLine1Number() : null;
		phoneNumber = phoneNumber != null && phoneNumber.startsWith("1") ? phoneNumber.substring(1) : phoneNumber;
		return phoneNumber;
	}

	/**
	 * Two groups of 2–20 letters or whitespace with a space between them; "Ann Lee" matches, while
	 * a single word or one containing digits does not.
	 */
	public static boolean isValidName(String name) {
		return matchesRegex(name, "^([a-zA-Z\\s]{2,20}) ?[ ]? ([a-zA-Z\\s]{2,20})$");
	}

	/**
	 * The input is Date.toString(), which has one-second resolution, so calls within the same
	 * second give the same hash.
	 */
	public static String getCurrentDateHash() throws NoSuchAlgorithmException {
		return sha256Hex(new Date().toString());
	}

	/**
	 * -1 as the page size is passed through as the "resultsPerPage" extra.
	 */
	public static void openAddressSearchDefault(final Activity activity, int searchType, int defaultView) {
		openAddressSearch(activity, searchType, defaultView, -1);
	}

	/**
	 * FOR_SALE→2, FOR_RENT→1, RECENTLY_SOLD→3, SHOWCASE→4, ALL→5; anything else, including null,
	 * gives 6.
	 */
	public static int getSearchTypeCode(String searchType) {
		if ("FOR_SALE".equals(searchType)) {
			return 2;
		}
		if ("FOR_RENT".equals(searchType)) {
			return 1;
		}
		if ("RECENTLY_SOLD".equals(searchType)) {
			return 3;
		}
		if ("SHOWCASE".equals(searchType)) {
			return 4;
		}
		if ("ALL".equals(searchType)) {
			return 5;
		}
		return 6;
	}

	/**
	 * Inverse of getSearchTypeName; names outside the five known types set the index to -1.
	 */
	public static void setSearchTypeIndex(String searchType) {
		searchTypeIndex = "FOR_SALE".equals(searchType) ? 0
				: "FOR_RENT".equals(searchType) ? 1
				: "PANORAMIO".equals(searchType) ? 2 : "WIKI".equals(searchType) ? 3 : "STATS".equals(searchType) ? 4 : -1;
	}

	/**
	 * Opens an SMS compose screen for the number with the body prefilled. The body goes in as
	 * "sms_body" and the number both in the "sms:" URI and in an "address" extra, for apps that
	 * read either.
	 */
	public static void sendSmsIntent(Activity activity, String builtinText, String cNumber) {
		Uri smsUri = Uri.parse("sms:" + cNumber);
		Intent sendIntent = new Intent();
		sendIntent.setData(smsUri);
		sendIntent.putExtra("sms_body", builtinText);
		sendIntent.putExtra("address", cNumber);
		// From KitKat on, ACTION_SENDTO is sent to the default SMS app's package when one is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			sendIntent.setAction(Intent.ACTION_SENDTO);
			String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
			// Without a default SMS app the user chooses any app handling the intent
			if (defaultSmsPackageName != null)
			{
				sendIntent.setPackage(defaultSmsPackageName);
			}
		} else
		{
			// Before KitKat, the older ACTION_VIEW form with the mms-sms MIME type is used.
			sendIntent.setAction(Intent.ACTION_VIEW);
			sendIntent.setType("vnd.android-dir/mms-sms");
		}
		try {
			activity.startActivity(sendIntent);
		} catch (android.content.ActivityNotFoundException ex) {
			ex.printStackTrace();
			Toast.makeText(activity, AppResources.Strings.error_sending_sms, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the view's window token; the view must be attached for the request to reach its window.
	 */
	public static void hideKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
	}

	public static void showKeyboard(Context context, View view) {
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.showSoftInputFromInputMethod(view.getApplicationWindowToken(), 0);
	}

	/**
	 * commit() writes synchronously, so the value is on disk before this returns.
	 */
	public static void putSharedInt(Context context, String varName, int val) {
		SharedPreferences sp = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(varName, val);
		editor.commit();
	}

	public static void putSharedBoolean(Context context, String varName, Boolean val) {
		SharedPreferences sp = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(varName, val);
		editor.commit();
	}

	/**
	 * When the store has been migrated ("ENCRYPTED" is true) and the encryptor exists, the value
	 * is saved as Base64 ciphertext so getEncryptedPref can decrypt it. A null value is stored as
	 * is, which SharedPreferences treats as removing the key.
	 */
	public static void putSharedString(Context context, String varName, String val) {
		SharedPreferences sp = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(varName, val != null && encryptor != null && sp.getBoolean("ENCRYPTED", false) ? encryptor.encryptToBase64(val) : val);
		editor.commit();
		// The cached GUID is dropped so the next getGuid reads the new value.
		if ("guid".equals(varName)) {
			cachedGuid = null;
		}
	}

	public static boolean getSharedBoolean(Context context, String varName) {
		return context.getSharedPreferences("saprefs", Context.MODE_PRIVATE).getBoolean(varName, false);
	}

	/**
	 * Writes two lines to ".realestate/<package>/data.important" on external storage. When encrypt
	 * is set, the first line is the encrypted GUID and the second is the marker "1"; otherwise the
	 * GUID is written twice. readGuidFromFile relies on this layout. Write failures are logged and
	 * ignored.
	 */
	public static void writeGuidFile(Context context, String guid, boolean encrypt) {
		String packageName = context.getPackageName();
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, ".realestate/" + packageName);
		if (isExternalStorageMounted()) {
			dir.getPath();
			if (dir.exists() || dir.mkdirs()) {
				File file = new File(dir, "data.important");
				try {
					FileOutputStream out = new FileOutputStream(file);
					PrintWriter writer = new PrintWriter(out);
					// Requires encryptor to be initialised when encrypt is true.
					if (encrypt) {
						writer.println(encryptor.encryptToBase64(guid));
						guid = "1";
					}
					// The second line is "1" for an encrypted file, which is how readGuidFromFile
					// tells the two formats apart.
					writer.println(guid);
					writer.flush();
					writer.close();
					out.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Log.e("ProjectUtil", "******* File not found.");
				} catch (IOException e) {
					e.printStackTrace();
					Log.e("ProjectUtil", "******* This was an IOException.");
				}
			}
		}
	}

	/**
	 * No flags, and the source activity stays open unless finish is set.
	 */
	public static void startActivityWithExtras(Activity srcActivity, String viewName, Map<String, Object> intentExtras, boolean finish) {
		startActivityWithFlags(srcActivity, viewName, intentExtras, null, finish);
	}

	/**
	 * Builds the implicit package-scoped intent, starts it, and finishes the source afterwards
	 * when asked.
	 */
	public static void startActivityWithFlags(Activity srcActivity, String viewName, Map<String, Object> intentExtras, Set<Integer> flags, boolean finish) {
		Intent resultIntent = ProjectUtil.createActivityIntentWithFlags(srcActivity, viewName, intentExtras, flags);
		srcActivity.startActivity(resultIntent);
		if (finish) {
			srcActivity.finish();
		}
	}

	/**
	 * Builds an explicit intent for the class name and reads args as key/value pairs: ("url", "x",
	 * "popup", true) adds two extras. args must have even length; a pair whose key is not a String
	 * is skipped.
	 */
	public static void startActivityWithArgs(Context context, String viewName, Object... args) {
		Intent webViewIntent = new Intent();
		webViewIntent.setClassName(context, viewName);
		for (int i = 0; i < args.length; i += 2) {
			if (args[i] instanceof String) {
				String key = (String) args[i];
				if (args[i + 1] instanceof Integer) {
					webViewIntent.putExtra(key, ((Integer) args[i + 1]).intValue());
				}
				if (args[i + 1] instanceof String) {
					webViewIntent.putExtra(key, (String) args[i + 1]);
				}
				if (args[i + 1] instanceof Boolean) {
					webViewIntent.putExtra(key, ((Boolean) args[i + 1]).booleanValue());
				}
				if (args[i + 1] instanceof Float) {
					webViewIntent.putExtra(key, ((Float) args[i + 1]).floatValue());
				}
				if (args[i + 1] instanceof String[]) {
					webViewIntent.putExtra(key, (String[]) args[i + 1]);
				}
			}
		}
		context.startActivity(webViewIntent);
	}

	/**
	 * Renders HTML with clickable links. Images are fetched asynchronously by HtmlImageGetter and
	 * appear once the view is invalidated after loading.
	 */
	public static void setHtmlText(TextView textView, String text, Context context) {
		Spanned spannedText = Html.fromHtml(text, new HtmlImageGetter(textView, context), null);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setLinksClickable(true);
		textView.setText(spannedText);
	}

	/**
	 * Single-list dialog with an icon to the left of each label and the selectedIndex row in bold;
	 * the listener receives the tapped position.
	 */
	public static void showIconChoiceDialog(String title, final int selectedIndex, final Activity activity, final ContactOption[] options, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity).setCancelable(false);
		alertBuilder.setTitle(title);
		alertBuilder.setInverseBackgroundForced(true);
		alertBuilder.setNegativeButton(AppResources.Strings.cancel_str, null);
		alertBuilder.setAdapter(new ArrayAdapter<ContactOption>(activity, android.R.layout.select_dialog_item, android.R.id.text1, options) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView labelView = (TextView) view.findViewById(android.R.id.text1);
				// Rows are recycled, so the typeface is set on every bind; otherwise a reused view
				// could keep the bold style.
				labelView.setTypeface(position == selectedIndex ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				labelView.setCompoundDrawablesWithIntrinsicBounds(options[position].iconResId, 0, 0, 0);
				// 5dp between icon and label
				labelView.setCompoundDrawablePadding((int) (activity.getResources().getDisplayMetrics().density * 5.0F + 0.5F));
				return view;
			}
		}, listener);
		alertBuilder.create().show();
	}

	/**
	 * Builds options from parallel label and icon arrays; icons must be at least as long as
	 * labels.
	 */
	public static void showIconChoiceDialog(String title, int selectedIndex, Activity activity, String[] labels, int[] icons, DialogInterface.OnClickListener listener) {
		ContactOption[] options = new ContactOption[labels.length];
		for (int i = 0; i < labels.length; i++) {
			options[i] = new ContactOption(labels[i], icons[i], 0);
		}
		showIconChoiceDialog(title, selectedIndex, activity, options, listener);
	}

	/**
	 * Shows an OK-only alert whose message is the call-block text with "#" replaced by the phone
	 * number.
	 */
	public static void showCallBlockAlert(String ph_number, Activity activity) {
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		};
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity).setCancelable(false);
		String message = activity.getString(AppResources.Strings.call_block_text);
		// If either the message or the number is null, the message is shown unchanged.
		message = message != null && ph_number != null ? message.replace("#", ph_number) : message;
		alertBuilder.setMessage(message);
		alertBuilder.setTitle(AppResources.Strings.make_call_str);
		alertBuilder.setNeutralButton(AppResources.Strings.btn_ok, listener);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * OK-only alert titled with the error title; the listener runs on OK.
	 */
	public static void showErrorAlert(String message, Activity activity, DialogInterface.OnClickListener listener) {
		showAlertWithOk(message, activity.getString(AppResources.Strings.error_title), activity, listener);
	}

	/**
	 * OK-only error alert; OK finishes the activity when finishActivity is set.
	 */
	public static void showErrorAlertFinish(String message, Activity activity, boolean finishActivity) {
		showAlertAndFinish(message, activity.getString(AppResources.Strings.error_title), activity, finishActivity);
	}

	/**
	 * Full startup: debug tooling, then application state, then the "INITIALIZED" marker that
	 * isAppKilled checks against null.
	 */
	public static void initializeApp(AppActivity initialActivity) {
		initDebugTools(initialActivity);
		initializeApplication(initialActivity);
		// Overwrites the "RUNNING" value initializeApplication just set.
		DataProvider.cachedValue = "INITIALIZED";

	}

	/**
	 * Depth-first over the menu tree: a menu becomes MENU_TYPE_GROUP as soon as one of its direct
	 * items has type "MENU_GROUP" (any case). Children are visited before the check, and the loop
	 * stops at the first group item, so later siblings are not visited.
	 */
	public static void expandMenuGroups(Menu menu) {
		if (menu == null)
			return;
		List<MenuItem> menuItemList = menu.getMenuItems();

		if (menuItemList != null) {
			Iterator<MenuItem> it = menuItemList.iterator();
			while (it.hasNext()) {
				MenuItem item = it.next();
				expandMenuGroups(item.getMenu());
				if ("MENU_GROUP".equalsIgnoreCase(item.getMenuType())) {
					menu.setMenuType(Menu.MENU_TYPE_GROUP);
					// Stops at the first group item; the remaining items and their submenus are
					// skipped.
					break;
				}
			}
		}
	}

	/**
	 * Entry point for a response's main menu; a null response, main menu or menu is ignored.
	 */
	public static void expandMainMenu(Response response) {
		if (response != null) {
			MainMenu mainMenu = response.getMainMenu();
			Menu menu = mainMenu != null ? mainMenu.getMenu() : null;
			if (menu != null)
				expandMenuGroups(menu);
		}
	}

	/**
	 * Replaces a static Typeface field, named by defaultFontFamily, with the asset font through
	 * setTypefaceField, so later lookups of that field return the new font.
	 */
	public static void loadTypefaceFromAsset(Context context, String defaultFontFamily, String assetPath) {
		setTypefaceField(defaultFontFamily, Typeface.createFromAsset(context.getAssets(), assetPath));
	}

	/**
	 * Only templates "0" and "3" change the ratios and the minimum size; other values leave the
	 * current settings, the field defaults on a first call.
	 */
	public static void applyTemplateImageSizes(String homeTemplate) {
		if ("0".equals(homeTemplate)) {
			largeRatio = 0.15;
			smallRatio = 0.07;
			minImageSize = 60;
		} else if ("3".equals(homeTemplate)) {
			largeRatio = 0.1;
			smallRatio = 0.16;
			minImageSize = 60;
		}
	}

	/**
	 * Starts the reporting kit only when AppFlags.ENABLED; any exception is logged so startup
	 * continues.
	 */
	public static void initDebugTools(AppActivity initialActivity) {
		try {
			if (AppFlags.ENABLED) {
				KitRegistry.start(initialActivity, new ReportingKit());
			}

		} catch (Exception e) {
			Log.e("AppLauncher", e.getMessage(), e);
		}
	}

	/**
	 * Flattens a group menu one level: each item is followed by its submenu's items, and the
	 * submenu is detached. Example: [A{a1,a2}, B] becomes [A, a1, a2, B]. The reorganize-done flag
	 * makes a second call a no-op.
	 */
	public static void reorganizeMenu(Menu menu) {
		List<MenuItem> reorganizedList = new ArrayList<MenuItem>();
		if (menu.getMenuType() == Menu.MENU_TYPE_GROUP && !menu.isReorganizeDone()) {
			List<MenuItem> menuList = menu.getMenuItems();
			for (MenuItem menuItem : menuList) {
				Menu subMenu = menuItem.getMenu();
				List<MenuItem> subMenuList = subMenu != null ? subMenu.getMenuItems() : null;
				Iterator<MenuItem> subMenuIt = subMenuList != null ? subMenuList.iterator() : null;
				// The item loses its submenu, so the flattened list has no nested menus left.
				menuItem.setMenu(null);
				reorganizedList.add(menuItem);
				if (subMenuIt != null)
					while (subMenuIt.hasNext()) {
						reorganizedList.add(subMenuIt.next());
					}
			}
			if (reorganizedList.size() > 0)
				menu.setMenuItems(reorganizedList);
			// Set even when the flattened list is empty, so the check is not repeated.
			menu.setReorganizeDone(true);
		}
	}

	/**
	 * Parses "lang" or "lang-COUNTRY" and applies it to the given context's resources. Example:
	 * "en-US" gives Locale("en","US"), "fr" gives Locale("fr"); parts after the second are
	 * ignored.
	 */
	public static void setLocale(String language, Context context) {
		String langName[] = language.split("-");
		Locale locale = null;
		if (langName.length > 1)
			locale = new Locale(langName[0], langName[1]);
		else
			locale = new Locale(langName[0]);
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			config.setLocale(locale);
		else
			config.locale = locale;
		// Recorded for getLocaleTag.
		currentLocale = locale;
		resources.updateConfiguration(config, null);
	}

	/**
	 * Uses the 0.299/0.587/0.114 luma weights on 0–255 channels and calls a colour dark below 0.5.
	 * Pure red gives 0.299 (dark); white gives 1.0 (not dark).
	 */
	public static boolean isDarkColor(int color) {
		float red = Color.red(color);
		float green = Color.green(color);
		float blue = Color.blue(color);

		double redGreen = red * 0.299F / 255.0F + green * 0.587F / 255.0F;
		return redGreen + blue * 0.114 / 255.0 < 0.5;
	}

	/**
	 * A null DataProvider.cachedValue means the static state was not set in this process, for
	 * instance after a restart. The user is then sent to the login class, the marker is set to
	 * "KILLED" and the current screen finishes; the return value tells the caller to stop.
	 */
	public static boolean checkAppKilled(Activity activity) {
		if (isAppKilled()) {
			Intent loginIntent = new Intent();
			loginIntent.setClassName(activity.getApplicationContext(), getLoginActivityClass(activity.getApplicationContext()));
			loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Set before the start, so isAppKilled is already false for the login screen.
			DataProvider.cachedValue = "KILLED";
			activity.startActivity(loginIntent);
			activity.finish();
			return true;
		}
		return false;
	}

	/**
	 * True only when a FAVORITES item exists somewhere in the main menu and requires
	 * authentication; false for a missing response, menu or item.
	 */
	public static boolean isFavoritesAuthRequired(Response response) {
		MainMenu mainMenu = response != null ? response.getMainMenu() : null;
		Menu menu = mainMenu != null ? mainMenu.getMenu() : null;
		boolean required = false;
		if (menu != null) {
			MenuItem item = findFavoritesItem(menu);
			if (item != null) {
				required = item.isAuthenticate();
			}
		}
		return required;
	}

	/**
	 * Sets a static field of Typeface by reflection; a missing or inaccessible field prints a
	 * stack trace and leaves the typeface unchanged.
	 */
	protected static void setTypefaceField(String fieldName, Typeface newVal) {
		Field staticField;
		try {
			staticField = Typeface.class.getDeclaredField(fieldName);
			staticField.setAccessible(true);
			staticField.set(null, newVal);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Not cancelable by back or touch outside, so the OK button is the only way out; a null
	 * listener simply dismisses.
	 */
	public static void showAlertWithOk(String message, String title, final Activity activity, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity).setCancelable(false);
		alertBuilder.setIcon(AppResources.Drawables.icon);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.setNeutralButton(AppResources.Strings.btn_ok, listener);
		alertBuilder.setCancelable(false);
		AlertDialog alert = alertBuilder.create();
		alert.show();
		Log.i("App Status", "Alert showed");
	}

	/**
	 * OK sits on the neutral button and Cancel on the negative one.
	 */
	public static void showAlertWithOkCancel(String message, String title, final Activity activity, DialogInterface.OnClickListener listener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity).setCancelable(false);
		alertBuilder.setIcon(AppResources.Drawables.icon);
		alertBuilder.setTitle(title);
		alertBuilder.setMessage(message);
		alertBuilder.setNeutralButton(AppResources.Strings.btn_ok, listener);
		alertBuilder.setNegativeButton(AppResources.Strings.cancel_str, cancelListener);
		alertBuilder.setCancelable(false);
		AlertDialog alert = alertBuilder.create();
		alert.show();
		Log.i("App Status", "Alert showed");
	}

	/**
	 * Logs the call request and then hands off to sendContactRequest, which tracks the call and
	 * dials.
	 */
	public static void showCallDialog(String ph_number, String propertyId, final Activity activity, BrandTheme brand, String originName) {
		String brandName = brand != null ? brand.getName() : "";
		logCallRequest(activity, brandName);
		// The type code is "P" when called from a ResultsCallback screen and "L" otherwise;
		// without a brand the title is just "Call".
		sendContactRequest(ph_number, propertyId, activity, brand, activity.getString(AppResources.Strings.callout_text), brand != null ? activity.getString(AppResources.Strings.call_str) + brand.getName() + "?" : "Call", activity instanceof ResultsCallback ? "P" : "L", originName);
	}

	/**
	 * Events are sent only from screens that getScreenTrackingName recognises; the "Call Realtor"
	 * action log is written either way.
	 */
	private static void logCallRequest(Activity activity, String summary) {
		String sName = getScreenTrackingName(activity);
		Logger.logAction("Call Realtor");
		if (sName != null) {
			Analytics.trackEvent(sName, "Contact Request Sent", "Phone");
			Analytics.trackEvent("01-Contact By Screen", "Call", sName);
			Analytics.trackEvent("01 - Contact summary Linked/Brand Apps", "Call", summary);
			Analytics.trackEvent("01-Contact By Screen", "Summary", "Call");
		}
	}

	/**
	 * Logs the same events as logCallRequest.
	 */
	private static void logCallAttempt(Activity activity, String summary) {
		String sName = getScreenTrackingName(activity);
		Logger.logAction("Call Realtor");
		if (sName != null) {
			Analytics.trackEvent(sName, "Contact Request Sent", "Phone");
			Analytics.trackEvent("01-Contact By Screen", "Call", sName);
			Analytics.trackEvent("01 - Contact summary Linked/Brand Apps", "Call", summary);
			Analytics.trackEvent("01-Contact By Screen", "Summary", "Call");
		}
	}

	/**
	 * Like logCallRequest but in the "Email" category, and without the action log.
	 */
	private static void logEmailSent(Activity activity, String summary) {
		String sName = getScreenTrackingName(activity);
		if (sName != null) {
			Analytics.trackEvent(sName, "Contact Request Sent", "Email");
			Analytics.trackEvent("01-Contact By Screen", "Email", sName);
			Analytics.trackEvent("01 - Contact summary Linked/Brand Apps", "Email", summary);
			Analytics.trackEvent("01-Contact By Screen", "Summary", "Email");
		}
	}

	/**
	 * Logged only after the lead form screen started successfully in sendEmailToAgent.
	 */
	private static void logLeadFormSent(Activity activity, String summary) {
		String sName = getScreenTrackingName(activity);
		if (sName != null) {
			Analytics.trackEvent(sName, "Contact Request Sent", "Agent/Broker Lead form");
			Analytics.trackEvent("01-Contact By Screen", "Agent/Broker Lead form", sName);
			Analytics.trackEvent("01 - Contact summary Linked/Brand Apps", "Agent/Broker Lead form", summary);
			Analytics.trackEvent("01-Contact By Screen", "Summary", "Agent/Broker Lead form");
		}
	}

	/**
	 * The first matching type wins, so an activity implementing more than one of these interfaces
	 * is reported under the earliest one listed; any other screen gives null.
	 */
	public static String getScreenTrackingName(Activity activity) {
		String sName = activity instanceof ResultsListener ? "01-Search Results List View" : activity instanceof ResultsCallback ? "01-Property Details" : activity instanceof PhotoView ? "01-Search results Photo/Gallery View" : activity instanceof ResultsFilter ? "01-Search Results Map View" : null;
		return sName;
	}

	/**
	 * Reports the call on a separate thread, so the network request does not hold up dialling, and
	 * then dials or shows the block alert. brand must be non-null, because its code is read on
	 * that thread.
	 */
	public static void sendContactRequest(final String phone_number, final String propertyId, final Activity activity, final BrandTheme brand, final String callout_text, final String callout_title, final String typeCode, final String originName) {
		final CallTracker tracker = new CallTracker(activity.getApplicationContext());
		final Thread trackingThread = new Thread() {

			public void run() {
				// No property id means a general support call; otherwise the property, its type
				// code and the brand are reported.
				if (propertyId == null)
					tracker.trackSupportCall(phone_number, brand.getBrandCode(), originName);
				else
					tracker.trackPropertyCall(phone_number, propertyId, typeCode, brand.getBrandCode(), originName);
			}
		};

		if (!trackingThread.isAlive()) {
			trackingThread.start();

			if (isLocationReady(activity.getApplicationContext())) {
				Analytics.trackEvent("01-Contact By Screen", "Call", "Call Accepted");
				ProjectUtil.dialPhone(phone_number, (Context) activity);
			} else {
				showCallBlockAlert(phone_number, activity);
			}
		}
	}

	/**
	 * ACTION_CALL places the call directly, so it is used only when CALL_PHONE is granted;
	 * otherwise ACTION_DIAL opens the dialer with the number filled in for the user to confirm.
	 */
	public static void dialPhone(String phoneNumber, Context context) {
		Uri uriNumber = Uri.parse("tel:" + phoneNumber);
		Intent dial;
		if (PermissionHelper.hasPermission(context, Manifest.permission.CALL_PHONE)) {
			dial = new Intent(Intent.ACTION_CALL);
		} else {
			dial = new Intent(Intent.ACTION_DIAL);
		}
		dial.setData(uriNumber);
		context.startActivity(dial);
	}

	/**
	 * OK-only alert that also finishes the activity on OK when finish is true.
	 */
	public static void showAlertAndFinish(String message, String title, final Activity activity, final boolean finish) {
		showAlertWithOk(message, title, activity, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
				if (finish) {
					activity.finish();
				}
			}
		});
	}

	/**
	 * Dispatches a deep link. An "Authenticate" type sends the link's params to the server and
	 * reports the login result. Otherwise each comma-separated "type" value is handled in order:
	 * LOGIN, REGISTER, LISTING_DETAILS, SEARCH_OFFICE_AGENT, LOGOUT, UPDATE_PROFILE. A bare "TGT"
	 * type only stores the session tokens. A null params map does nothing.
	 */
	public static void handleDeepLink(final String deepLinkType, final Map<String, String> params, final AppActivity app) {
		if (params == null)
			return;
		String[] typeValues = null;
		if (params.get("type") != null)
			typeValues = params.get("type").split(",");
		String defAction = null;
		defAction = params != null ? params.get("action") : null;
		Set<String> keySet = params != null ? params.keySet() : null;
		StringBuilder paramBuilder = new StringBuilder();
		if (keySet != null && keySet.size() > 0) {
			for (String key : keySet) {
				// Builds "k=v&" pairs with URI-encoded values; the trailing "&" is trimmed below.
				// Example: {action=x, t=a b} gives "action=x&t=a%20b" in map order.
				paramBuilder.append(key).append("=").append(Uri.encode(params.get(key))).append("&");
			}
		}
		final String requestString = paramBuilder.length() > 0 ? paramBuilder.substring(0, paramBuilder.length() - 1) : "";
		// The Authenticate branch takes priority over any "type" values in the same link.
		if (deepLinkType != null && deepLinkType.contains("Authenticate")) {
			final String defaultAction = defAction;
			new SplashSearch(app, 1) {
				Response response = null;
				boolean reStart = false;

				@Override
				protected void onSearchSuccess() {
					// A "restart" request skips the result dialog and reinitialises the app,
					// sending it to the login screen.
					if (reStart) {
						resetAndRestart(app);
						return;
					}
					com.lorranix.android.xml.Error error = response != null ? response.getError() : null;
					String message = response != null ? response.getMessage() : null;
					if (response == null) {
						showErrorAlert(app.getString(AppResources.Strings.connection_error), app, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								app.finish();
							}
						});
					} else {
						if (error == null) {
							// A response without an error marks the current session as
							// authenticated; the dialog's OK then applies the returned branding
							// and menu and closes the screen.
							DataProvider.authenticatedSession = DataProvider.jsessionId;
							Analytics.trackEvent("01- Account Login", "Authentication Response", message != null ? message : "");
							showErrorAlert(message == null ? app.getString(AppResources.Strings.successful_login) : message, app, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									applyBrandingAndMenu(response, app);
									app.finish();

								}
							});
						} else if (error != null) {
							// An error clears the authenticated session before showing the
							// server's message.
							DataProvider.authenticatedSession = null;
							Analytics.trackEvent("01- Account Login", "Authentication Response", error.getErrorMessage());
							showErrorAlert(error.getErrorMessage(), app, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
									app.finish();

								}
							});
						}
					}

				}

				@Override
				protected void runSearch() {
					// For a TGT link the profile values and tokens are saved before the request,
					// so the request and any restart use them; a locale is also applied right
					// away.
					if (deepLinkType.contains("TGT")) {
						String tgt = params.get("tgt");
						String st = params.get("st");
						String locale = params.get("locale");
						String units = params.get("units");
						String currency = params.get("currency");
						reStart = Boolean.parseBoolean(params.get("restart"));
						if (locale != null) {
							ProjectUtil.putSharedString(app.getApplicationContext(), "applicationLocale", locale);
							ProjectUtil.setLocale(locale, app.getApplicationContext());
						}
						if (units != null) {
							ProjectUtil.putSharedString(app.getApplicationContext(), "unitofmeasure", units);
						}
						if (currency != null) {
							ProjectUtil.putSharedString(app.getApplicationContext(), "currency", currency);
						}
						if (tgt != null)
							ProjectUtil.putSharedString(appContext, "tgt", tgt);
						if (st != null)
							ProjectUtil.putSharedString(appContext, "st", st);
					}
					// Sends the link's "action" param and the encoded param string to the server;
					// onSearchSuccess reads the stored response.
					response = SearchService.getInstanceOrNull().requestPath(defaultAction, requestString);
				}

			}.startSearch();
		} else if (typeValues != null && typeValues.length > 0) {
			for (int i = 0; i < typeValues.length; i++) {
				// LOGIN and REGISTER hand the raw params to DataProvider.extraParams and open the
				// authentication screen; REGISTER also sets "opento" to 1.
				if ("LOGIN".equalsIgnoreCase(typeValues[i]) || "REGISTER".equalsIgnoreCase(typeValues[i])) {
					DataProvider.extraParams = encodeQueryString(params);
					Map<String, Object> extras = new HashMap<>();
					extras.put("from", "Deep Linking");
					if ("REGISTER".equalsIgnoreCase(typeValues[i])) {
						extras.put("opento", 1);
					}
					app.startActivity(createActivityIntent(app, "ProAuthenticate", extras));
				} else {
					SplashSearch deepLinkSearch = null;
					// Loads one listing by its "propertyid" param, wraps it in a one-item
					// SearchPage and opens that page at index 0. An empty id does nothing.
					if ("LISTING_DETAILS".equalsIgnoreCase(typeValues[i])) {
						String propertyUrl = params.get("propertyid");
						if (propertyUrl != null ? propertyUrl.length() > 0 : false) {
							final Listing listing = new Listing(false);
							listing.setListingUrl(propertyUrl);
							deepLinkSearch = new SplashSearch(app, 1, app.getString(AppResources.Strings.fetch_property)) {
								SearchPage page = null;

								@Override
								protected void onSearchSuccess() {
									if (page != null) {

										openSearchResult(app, page, 0);
									}
								}

								@Override
								protected void runSearch() {
									listing.loadDetails();
									page = new SearchPage();
									// Sets up a one-result page that holds only this listing.
									page.reset(1, 1, 7, 1);
									page.setPageNumber(1);
									int listingCount = listing.countChildren();
									listing.setChild(0, listingCount > 0 ? listing.getChild(0) : null);
									page.setResultCount(1);
									page.appendChild(listing);

								}

							};
						}
					} else if ("SEARCH_OFFICE_AGENT".equalsIgnoreCase(typeValues[i])) {
						// Fetches office/agent search settings for this device's GUID and app id,
						// caches the response under "officeagentScreenXML" and opens the search
						// screen.
						deepLinkSearch = new SplashSearch(app, 1, app.getString(AppResources.Strings.retreving_search_settings), false) {
							Response response = null;
							final Map<String, Object> extrasMap = new HashMap<String, Object>();

							@Override
							protected void onSearchSuccess() {
								if (response != null) {
									// On a server error, the screen still opens, but without the
									// cache key.
									if (response.getError() == null) {
										AppCache.getInstance().put("officeagentScreenXML", response);
										extrasMap.put("chacheParam", "officeagentScreenXML");
									}
									startActivityWithExtras(app, "OfficeAgentSearch", extrasMap, false);
								} else {
									showErrorAlertFinish(app.getString(AppResources.Strings.temp_server_issue), app, false);
								}
							}

							@Override
							protected void runSearch() {
								String guid = getGuid(app);
								int appId = getSignatureAppId(app);
								response = SearchService.getInstanceOrNull().officeAgentRefine(guid, appId);

							}

						};
					} else if ("LOGOUT".equalsIgnoreCase(typeValues[i])) {
						// Invalidates the tokens on the server; on OK it clears session state and
						// profile preferences and restarts the app.
						new SplashSearch(app, 1, app.getString(AppResources.Strings.logout)) {
							Response response = null;

							@Override
							protected void onSearchSuccess() {
								if (response != null) {
									showErrorAlert(response.getMessage(), app, new DialogInterface.OnClickListener() {

										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
											DataProvider.authenticatedSession = null;
											removeSharedPref(appContext, "tgt");
											removeSharedPref(appContext, "st");
											removeSharedPref(appContext, "applicationLocale");
											removeSharedPref(appContext, "unitofmeasure");
											removeSharedPref(appContext, "currency");
											// Restores the device language, since the profile
											// locale was just removed.
											setLocale(getSystemLocale().toLanguageTag(), appContext);
											resetAndRestart(app);
										}
									});
								} else {
									String message = DataProvider.getErrorMessage();
									if (message != null && message.length() > 0)
										showErrorAlertFinish(message, app, false);
								}

							}

							@Override
							protected void runSearch() {
								response = SearchService.getInstanceOrNull().invalidateTgt();
							}

						}.startSearch();
						// Returns right after starting the logout, so any types listed after
						// LOGOUT are not handled.
						return;
					} else if ("UPDATE_PROFILE".equalsIgnoreCase(typeValues[i])) {

						String locale = params.get("locale");
						String units = params.get("units");
						String currency = params.get("currency");
						boolean restart = Boolean.parseBoolean(params.get("restart"));
						// Stores tgt and st even when they are absent; putSharedString with null
						// removes the key.
						ProjectUtil.putSharedString((Context) app, "tgt", params.get("tgt"));
						ProjectUtil.putSharedString((Context) app, "st", params.get("st"));
						DataProvider.authenticatedSession = DataProvider.jsessionId;
						if (locale != null) {
							ProjectUtil.putSharedString(app.getApplicationContext(), "applicationLocale", locale);
						}
						if (units != null) {
							ProjectUtil.putSharedString(app.getApplicationContext(), "unitofmeasure", units);
						}
						if (currency != null) {
							ProjectUtil.putSharedString(app.getApplicationContext(), "currency", currency);
						}
						// Without "restart", the saved locale takes effect only the next time
						// setLocale is applied.
						if (restart) {
							if (locale != null)
								setLocale(locale, app.getApplicationContext());
							resetAndRestart(app);
						}
					}
					// Only LISTING_DETAILS and SEARCH_OFFICE_AGENT leave a pending request to
					// start here.
					if (deepLinkSearch != null)
						deepLinkSearch.startSearch();
				}
			}

		} else if (deepLinkType != null && deepLinkType.contains("TGT")) {

			// Plain token hand-off: stores the tokens and marks the current session as
			// authenticated without asking the server.
			putSharedString((Context) app, "tgt", params.get("tgt"));
			putSharedString((Context) app, "st", params.get("st"));
			DataProvider.authenticatedSession = DataProvider.jsessionId;
		}

	}

	/**
	 * Probes whether any installed app resolves a maps query URL; false on no match or on any
	 * exception.
	 */
	public static boolean canOpenMaps(Activity activity) {
		try {
			final String base = "http://maps.google.com/maps?q=";
			String url = base + "loc:";
			Intent inavIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
			inavIntent.setFlags(0x02000000);
			inavIntent.setFlags(0x01000000);
			inavIntent.setData(Uri.parse(url));
			ComponentName activityName = inavIntent.resolveActivity(activity.getPackageManager());
			return activityName != null;
		} catch (Exception ex) {
			Log.e("ResultDetail", "Turn by Turn Navigation Acquisition failed", ex);
		}
		return false;
	}

	/**
	 * Saves the splash background colour, and when the response carries a main menu it installs
	 * the new brand theme and copies menu, authentication and branding into the last home
	 * response, then finishes the activity. The return value is true only in that case.
	 */
	public static boolean applyBrandingAndMenu(Response response, AppActivity app) {
		BrandingInfo branding = response != null ? response.getBrinfo() : null;
		String colorCode = branding != null ? branding.getSplashBackgroundColor() : null;
		// Stored even when the response has no main menu, so the next splash uses it.
		if (colorCode != null) {
			ProjectUtil.putSharedString((Context) app, "splashbg", colorCode);
		}
		MainMenu mainMenuObject = response != null ? response.getMainMenu() : null;
		if (mainMenuObject != null) {
			expandMainMenu(response);
			branding = response.getBrinfo();
			if (branding == null) {
				// Falls back to the currently installed theme's branding when the response has
				// none.
				branding = SearchService.getBrandTheme().getBranding();
			}
			SearchService.getInstanceOrNull();
			SearchService.setBrandTheme(new BrandTheme(branding));

			Response homeResponse = SearchService.getInstanceOrNull().getLastResponse();
			homeResponse.setMainMenu(mainMenuObject);
			homeResponse.setAuthenticate(response.getAuthenticate());
			// The branding must be a HomeBrandInfo at this point, otherwise the cast throws
			// ClassCastException; a search service with a last response must also exist.
			homeResponse.setBrinfo((HomeBrandInfo) branding);
			app.finish();
			return true;
		}
		return false;
	}

	/**
	 * Depth-first search for the first item of type "FAVORITES" (any case), checking an item
	 * before descending into its submenu.
	 */
	private static MenuItem findFavoritesItem(Menu menu) {
		List<MenuItem> menuList = menu != null ? menu.getMenuItems() : null;
		if (menuList != null ? menuList.size() > 0 : false) {
			Iterator<MenuItem> it = menuList.iterator();
			while (it.hasNext()) {
				MenuItem mItem = it.next();
				String menuType = mItem.getMenuType();

				Menu subMenu = mItem.getMenu();
				if ("FAVORITES".equalsIgnoreCase(menuType)) {
					return mItem;
				} else if (subMenu != null) {
					MenuItem fItem = findFavoritesItem(subMenu);
					if (fItem != null) {
						return fItem;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Reads the "guid" preference once, decrypted when stored encrypted, and then serves the
	 * cached value; a null result is not cached, so it is read again next time.
	 */
	public static String getGuid(Context context) {
		if (cachedGuid == null) {
			cachedGuid = getEncryptedPref(context.getApplicationContext(), "guid");
		}
		return cachedGuid;
	}

	public static String getEncryptedPref(Context context, String varName) {
		// Read before AppLauncher has run (application start, push service), the key comes from
		// the resources here.
		if (encryptor == null) {
			initEncryption(context);
		}
		SharedPreferences sp = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		String rVal = sp.getString(varName, null);
		// Values are decrypted only when the store is flagged "ENCRYPTED" and an encryptor exists;
		// empty strings are returned as is.
		if (rVal != null && rVal.length() > 0 && encryptor != null && sp.getBoolean("ENCRYPTED", false)) {
			rVal = encryptor.decryptBase64(rVal);
		}
		return rVal;
	}

	/**
	 * Removes only the listed keys; encryption flag, GUID, tokens and the rest stay.
	 */
	public static void clearSharedPrefs(Activity activitiy) {
		SharedPreferences sp = activitiy.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove("saprefs");
		editor.remove("sausernum");
		editor.remove("ratingdone");
		editor.remove("logincount");

		editor.commit();
	}

	/**
	 * Opens the SMS composer with the body filled in and an empty recipient.
	 */
	public static void sendSmsWithoutRecipient(Activity activity, String message) {
		sendSmsIntent(activity, message, "");
	}

	/**
	 * Sets up process-wide state in dependency order: the encryptor first, because the preference
	 * migration and getEncryptedPref need it; then image sizes, signature app id, the search
	 * service and the cache. It also records density, bitmaps and logging flags, and ends by
	 * installing the crash handler.
	 */
	public static void initializeApplication(AppActivity initialActivity) {
		initEncryption(initialActivity);
		applyTemplateImageSizes(initialActivity.getString(AppResources.Strings.home_template));
		loadSignatureAppId(initialActivity);
		Context context = initialActivity.getApplicationContext();
		Resources res = initialActivity.getResources();
		final SearchService dataProvider = SearchService.getInstance(context);
		// One-time migration of plain preference strings to ciphertext; it needs the encryptor
		// created above.
		encryptStoredPrefs(context);
		ListingLoader.setService(dataProvider);
		AppCache.initialize();
		DataProvider.placeholders.put("{protocol}", context.getPackageName());
		NetworkUtil.clearCache();
		schemaName = initialActivity.getString(AppResources.Strings.schema);
		urlLogEnabled = getSharedBoolean(initialActivity.getApplication(), "URL_LOG_PARAM");
		Log.i("URL", urlLogEnabled ? "Logs will follow" : "No Logs");
		// Used later by replaceTemplateVars and the logout path, which have no context of their
		// own.
		appContext = context;
		displayDensity = res.getDisplayMetrics().density;
		downloadingBitmap = BitmapFactory.decodeResource(res, AppResources.Drawables.downloading_new);
		noPhotoBitmap = BitmapFactory.decodeResource(res, AppResources.Drawables.no_photo);
		HomeActivity.refineSettings = null;
		// On first run the stored code is 0, so the current version code is saved then and after
		// each upgrade.
		if (isVersionOutdated(context)) {
			saveCurrentVersionCode(initialActivity);
		}
		// -1 marks "never stored", so the resource default is saved once and later user choices
		// are not overwritten.
		if (getSharedIntOrDefault(initialActivity, "default_view_new", -1) == -1) {
			int defaultView = Integer.parseInt(initialActivity.getString(AppResources.Strings.default_view));
			putSharedInt(initialActivity, "default_view_new", defaultView);
		}
		// Marks the process as set up; isAppKilled tests this field against null.
		DataProvider.cachedValue = "RUNNING";
		String agentId = getEncryptedPref((Context) initialActivity, "agentid");
		if (agentId != null)
			DataProvider.placeholders.put("{AGENTID}", agentId);
		// Installed last, wrapping whatever default handler is in place at that point.
		installCrashHandler(initialActivity);
	}

	/**
	 * Proportional to screen height with minImageSize as the floor. Example: 1920·0.15 = 288; with
	 * screenHeight still 0 the floor of 80 is returned.
	 */
	public static int getLargeImageSize() {
		int im = (int) (screenHeight * largeRatio);
		return im <= minImageSize ? minImageSize : im;
	}

	/**
	 * Floor of 40; example: 1920·0.2 = 384.
	 */
	public static int getSmallImageSize() {
		int im = (int) (screenHeight * smallRatio);
		return im <= 40 ? 40 : im;
	}

	/**
	 * clearSharedPrefs removes this flag again.
	 */
	public static void markRatingDone(Activity activity) {
		SharedPreferences.Editor editor = activity.getSharedPreferences("saprefs", Context.MODE_PRIVATE).edit();
		editor.putBoolean("ratingdone", true);
		editor.commit();
	}

	/**
	 * Builds the encryptor from the key resource; when construction throws, the previous encryptor
	 * (null on first use) stays in place and values remain plain text.
	 */
	public static void initEncryption(Context context) {
		try {
			encryptor = new CryptUtil(context.getString(AppResources.Strings.enc_key));
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Also drops the cached GUID when the "guid" key is removed.
	 */
	public static void removeSharedPref(Context context, String varName) {
		SharedPreferences sp = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(varName);
		editor.commit();
		if ("guid".equals(varName)) {
			cachedGuid = null;
		}
	}

	/**
	 * Chains the new Logger handler in front of the previous default handler, which is passed to
	 * it along with connectivity and context.
	 */
	protected static void installCrashHandler(AppActivity activity) {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		java.lang.Thread.UncaughtExceptionHandler exceptionHandler = java.lang.Thread.getDefaultUncaughtExceptionHandler();
		exceptionHandler = new Logger(exceptionHandler, manager, activity.getApplicationContext());
		Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
	}

	public static boolean acceptAll(String regex) {
		return true;
	}

	/**
	 * Floor of 85; example: 1920·0.17 = 326.
	 */
	public static int getSquareImageSize() {
		int im = (int) (screenHeight * 0.17);
		return im > 85 ? im : 85;
	}

	/**
	 * Loads lazily while the value is still 0; with a null context it returns the current value,
	 * possibly 0.
	 */
	public static int getSignatureAppId(Context context) {
		if (signatureAppId == 0 && context != null) {
			loadSignatureAppId(context);
		}
		return signatureAppId;
	}

	/**
	 * Maps a corner name to a PositionedCrop view type: TOP_LEFT 0, TOP_RIGHT 2, BOTTOM_RIGHT 4,
	 * BOTTOM_LEFT 6; null, "NONE" and unknown names give 8.
	 */
	public static PositionedCrop createCornerMask(Context context, String mask) {
		int viewType;
		if (mask == null) {
			viewType = 8;
		} else {
			switch (mask) {
			case "NONE":
				viewType = 8;
				break;
			case "TOP_LEFT":
				viewType = 0;
				break;
			case "BOTTOM_LEFT":
				viewType = 6;
				break;
			case "BOTTOM_RIGHT":
				viewType = 4;
				break;
			case "TOP_RIGHT":
				viewType = 2;
				break;
			default:
				viewType = 8;
			}
		}
		return new PositionedCrop(context, viewType);
	}

	/**
	 * Parses a two-level JSON object into nested maps; example {"a":{"x":"1","n":5}} gives a→{x=1,
	 * n=5}, since getString turns numbers into text. A top-level value that is not an object, or
	 * malformed JSON, gives null.
	 */
	public static Map<String, Map<String, String>> parseJsonMap(String json) {
		try {
			Map<String, Map<String, String>> map = new HashMap<>();
			JSONObject jObject = new JSONObject(json);
			Iterator<String> keys = jObject.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				JSONObject item = jObject.getJSONObject(key);
				Iterator<String> subKeys = item.keys();
				Map<String, String> subMap = new HashMap<>();
				while (subKeys.hasNext()) {
					String subKey = subKeys.next();
					subMap.put(subKey, item.getString(subKey));
				}
				map.put(key, subMap);
			}
			return map;
		} catch (JSONException e) {
			Log.i("ProjectUtil", "Exception parsing to Map", e);
			return null;
		}
	}

	/**
	 * Starts the login activity named in resources with CLEAR_TOP and finishes the current screen.
	 */
	public static void logoutAndRestart(Activity activity) {
		Intent loginIntent = new Intent();
		loginIntent.setClassName(activity.getApplicationContext(), getLoginActivityClass(activity.getApplicationContext()));
		loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(loginIntent);
		activity.finish();
	}

	/**
	 * Reinitialises all static state before sending the user to login, so new preferences such as
	 * locale or tokens are picked up.
	 */
	public static void resetAndRestart(AppActivity activity) {
		initializeApp(activity);
		logoutAndRestart(activity);
	}

	/**
	 * Floor of 22; example: 1920·0.028 = 53.
	 */
	public static int getThumbnailSize() {
		int im = (int) (screenHeight * 0.028);
		return im > 22 ? im : 22;
	}

	/**
	 * Escapes only space, brackets, newline and "#"; other characters pass through. Example: "a
	 * b#c" becomes "a%20b%23c". Null gives null.
	 */
	public static String encodeUrlSpaces(String url) {
		if (url == null)
			return null;
		return url.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D").replace("\n", "%0A").replace("#", "%23");
	}

	/**
	 * Implicit "Home" intent matched by the home template and package categories.
	 */
	public static void openHomeActivity(Activity activity) {
		Intent intent = new Intent("Home");
		intent.addCategory(activity.getString(AppResources.Strings.home_template));
		intent.addCategory(activity.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// When this screen was opened by ACTION_VIEW, NEW_TASK is set through setFlags, which
		// replaces the CLEAR_TOP value set just before.
		if (Intent.ACTION_VIEW.equalsIgnoreCase(activity.getIntent().getAction())) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Prefers the stored "sig_appid"; if that is 0 it parses the resource and stores the result. A
	 * non-numeric resource throws NumberFormatException.
	 */
	public static void loadSignatureAppId(Context context) {
		signatureAppId = getSharedInt(context, "sig_appid");
		if (signatureAppId == 0) {
			String appId = context.getString(AppResources.Strings.signature_app_id);
			if (appId != null) {
				signatureAppId = Integer.parseInt(appId);
				putSharedInt(context, "sig_appid", signatureAppId);
			}
		}
	}

	/**
	 * Deletes the GUID file written by writeGuidFile; the outcome is only logged, and failures are
	 * swallowed.
	 */
	public static void deleteGuidFile(AppActivity initialActivity) {
		try {
			Context context = initialActivity.getApplicationContext();
			String packageName = context.getPackageName();
			File sdCard = Environment.getExternalStorageDirectory();
			File dir = new File(sdCard, ".realestate/" + packageName);
			File file = new File(dir, "data.important");
			Log.i("ProjectUtil", "Deleting GUID file:" + file.getAbsolutePath());
			boolean success = file.delete();
			Log.i("ProjectUtil", "Deleting GUID " + (success ? "Successfully" : "Failed"));
		} catch (Exception ex) {
			Log.e("ProjectUtil", "Error removing the GUID ", ex);
		}
	}

	/**
	 * Floor of 18; example: 1920·0.027 = 51.
	 */
	public static int getMediumImageSize() {
		int im = (int) (screenHeight * 0.027);
		return im > 18 ? im : 18;
	}

	/**
	 * @param sResponse
	 *            XML to be parsed
	 * @return <code>Response</code> @see {@link Response} instance
	 */
	public static Response parseResponse(String sResponse) {
		// Bytes come from the platform default charset. Any parse failure is logged and gives
		// null.
		ByteArrayInputStream stream = new ByteArrayInputStream(sResponse.getBytes());
		Serializer serializer = new Persister();
		try {
			Response response = serializer.read(Response.class, stream);

			// Marks group menus right away, so every parsed response already has its menu types
			// set.
			expandMainMenu(response);
			return response;
		} catch (Exception ex) {
			Log.e("ProjectUtil", ex.getMessage(), ex);
			return null;
		}
	}

	/**
	 * Floor of 12; example: 1920·0.02 = 38.
	 */
	public static int getTinySize() {
		int im = (int) (screenHeight * 0.02);
		return im > 12 ? im : 12;
	}

	/**
	 * Returns 0 when the package lookup fails.
	 */
	public static int getInstalledVersionCode(Context context) {
		int versionCode;
		try {
			versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("ProjectUtil", ex.getMessage(), ex);
			versionCode = 0;
		}
		return versionCode;
	}

	/**
	 * Whole units in the default locale's currency; example: "1234.56" gives "$1,235" in a US
	 * locale. A non-numeric string throws NumberFormatException.
	 */
	public static String formatCurrency(String price) {
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setMaximumFractionDigits(0);
		return format.format(Double.parseDouble(price));
	}

	/**
	 * Example: with screenHeight 1920 this is "&height=38".
	 */
	public static String getHeightParam() {
		return "&height=" + getTinySize();
	}

	public static String getEmptyPlaceholder(Context context) {
		return "";
	}

	public static String getEmptyValue(Context context) {
		return "";
	}

	/**
	 * Takes the text after the first "?" (or the whole string) and splits it on "&" and "=".
	 * Example: "x?a=1&b=c%20d" gives {a=1, b=c d}. Pairs without a value are skipped, a value
	 * containing "=" keeps only its first part, and empty input gives null.
	 */
	public static Map<String, String> parseQueryParams(String url) {
		Map<String, String> map = null;
		if (url == null) {
			return null;
		}
		if (url.contains("?")) {
			url = url.substring(url.indexOf("?") + 1);
		}
		String[] pairs = url != null && url.length() > 0 ? url.split("&") : null;
		if (pairs != null) {
			map = new HashMap<>();
			for (String pair : pairs) {
				String[] keyValue = pair.split("=");
				if (keyValue.length > 1) {
					map.put(keyValue[0], URLDecoder.decode(keyValue[1]));
				}
			}
		}
		return map;
	}

	/**
	 * The login activity's class name comes from resources; with no context it is "".
	 */
	public static String getLoginActivityClass(Context context) {
		return context != null ? context.getString(AppResources.Strings.app_login_class) : "";
	}

	/**
	 * Opens the in-app web view explicitly with the URL as given; unlike openAreaOverview it does
	 * not escape it.
	 */
	public static void openWebViewScreen(Activity activity, String url, boolean finish, boolean header) {
		Intent intent = new Intent();
		intent.setClassName(activity, getWebViewClassName());
		intent.putExtra("url", url);
		intent.putExtra("popup", "true");
		intent.putExtra("area", false);
		intent.putExtra("header", header);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		if (finish)
			activity.finish();
	}

	/**
	 * Shortens a price with k/m/b/t suffixes in the default currency format. Examples in a US
	 * locale: "250000" gives "$250k", "1250000" gives "$1.25m", "100000-200000" gives
	 * "$100k-$200k". Null or empty input is returned as is.
	 */
	public static String formatPriceShort(String price) {
		if (price != null ? price.length() < 1 : true)
			return price;
		// Only a "-" after the first character counts as a range, so each side is formatted
		// separately; a leading "-" does not split.
		if (price.indexOf("-") > 0) {
			StringBuilder sb = null;
			String[] ranges = price.split("-");
			sb = new StringBuilder(formatPriceShort(ranges[0]));
			for (int i = 1; i < ranges.length; i++) {
				sb.append("-");
				sb.append(formatPriceShort(ranges[i]));
			}
			return sb.toString();
		}
		// Drops everything except digits and dots before parsing, so "$1,200" parses as 1200.
		price = price.replaceAll("[^\\d.]", "");
		NumberFormat format = NumberFormat.getCurrencyInstance();
		format.setMaximumFractionDigits(2);
		format.setMinimumFractionDigits(0);
		double dPrice = Double.parseDouble(price);
		// Below 1000 the value is shown in full with up to two decimals.
		if (dPrice < 1000) {
			return format.format(dPrice);
		} else if (dPrice < 1000000) {
			dPrice /= 1000D;
			// Above 100 units the decimals are dropped; example: 250 gives "$250k" while 12.5
			// gives "$12.5k".
			if (dPrice > 100)
				format.setMaximumFractionDigits(0);
			return format.format(dPrice) + "k";
		} else if (dPrice < 1000000000) {
			dPrice /= 1000000D;
			if (dPrice > 100)
				format.setMaximumFractionDigits(0);
			return format.format(dPrice) + "m";
		} else if (dPrice < 1000000000000L) {
			dPrice /= 1000000000D;
			if (dPrice > 100)
				format.setMaximumFractionDigits(0);
			return format.format(dPrice) + "b";
		} else {
			dPrice /= 1000000000000L;
			if (dPrice > 100)
				format.setMaximumFractionDigits(0);
			return format.format(dPrice) + "t";
		}
	}

	/**
	 * Blanks every field of the shared search address.
	 */
	public static void clearSearchAddress() {
		searchAddress.setLat("");
		searchAddress.setLon("");
		searchAddress.setCity("");
		searchAddress.setStreet("");
		searchAddress.setCity("");
		searchAddress.setState("");
		searchAddress.setZip("");
		searchAddress.setDisplayAddress("");
	}

	/**
	 * Copies searchAddress into the search's extra params and writes "" for missing parts, so
	 * values from a previous address do not linger. Needs a search service instance.
	 */
	public static void populateSearchAddress(Context context) {
		SearchService search = SearchService.getInstanceOrNull();
		String state = searchAddress.getState();
		if (state != null && state.length() > 0) {
			search.addExtraParam("state", state);
		} else {
			// Written even when empty, to overwrite the previous state.
			search.addExtraParam("state", "");
		}
		String city = searchAddress.getCity();
		if (city != null && city.length() > 0) {
			search.addExtraParam("city", city);
		} else {
			search.addExtraParam("city", "");
		}
		String street = searchAddress.getStreet();
		if (street != null && street.trim().length() > 0) {
			String[] parts = street != null && street.trim().length() > 0 ? street.split(" ") : null;
			String number = "";
			if (parts != null && parts.length > 0) {
				// A numeric first word is taken as the house number and removed from the street.
				// Example: "12 X" gives number "12" and street " X", keeping the space; otherwise
				// number is "0" and the street is unchanged.
				number = parts[0].matches("^\\d+$") ? parts[0] : "0";
				if (parts[0].matches("^\\d+$")) {
					// strip only the leading house number
					street = street.substring(parts[0].length());
				}
			} else {
				street = "";
			}
			search.addExtraParam("number", number);
			search.addExtraParam("street", street);
		} else {
			search.addExtraParam("street", "");
			search.addExtraParam("number", "");
		}
		String zip = searchAddress.getZip();
		if (zip != null && zip.trim().length() > 0) {
			search.addExtraParam("zip", zip);
		} else {
			search.addExtraParam("zip", "");
		}
	}

	/**
	 * Logs a call attempt and then starts the server-backed SMS flow.
	 */
	public static void textAgent(String propertyId, Activity activity, BrandTheme brand, String originName) {
		String brandName = brand != null ? brand.getName() : "";
		logCallAttempt(activity, brandName);
		showBrandedCallDialog(propertyId, activity, brand, originName);
	}

	/**
	 * True when the "RUNNING"/"INITIALIZED" marker is missing, meaning initializeApplication has
	 * not run in this process.
	 */
	public static boolean isAppKilled() {
		return DataProvider.cachedValue == null;
	}

	public static boolean isValidEmail(String email) {
		return matchesRegex(email, ".+@.+\\.[a-z]+");
	}

	public static String getWebViewClassName() {
		return "com.lorranix.android.search.SAWebView";
	}

	public static boolean isLocationReady(Context context) {
		return true;
	}

	/**
	 * Accepts ten digits with optional parentheses, dashes or spaces and an optional leading
	 * digit; "(222) 333-4444" and "12223334444" both match.
	 */
	public static boolean isValidPhone(String phone) {
		return matchesRegex(phone, "^\\(?\\d{0,1}\\(?(\\d{3})\\)?[- ]?(\\d{3})[- ]?(\\d{4})$");
	}

	/**
	 * Returns the first non-loopback address across all interfaces, formatted with
	 * Formatter.formatIpAddress; null when none is found or enumeration fails.
	 */
	public static String getLocalIpAddress() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						int i = inetAddress.hashCode();
						String ipString = Formatter.formatIpAddress(i);
						Log.i("ProjectUtil", "***** IP=" + ipString);
						return ipString;
					}
				}
			}
		} catch (SocketException ex) {
			Log.e("ProjectUtil", ex.toString());
		}
		return null;
	}

	/**
	 * Name of the first Google account, or null when there is none.
	 */
	public static String getAccountName(Context context) {
		AccountManager accountManager = AccountManager.get(context);
		Account account = ProjectUtil.findGoogleAccount(accountManager);
		if (account == null) {
			return null;
		} else {
			return account.name;
		}
	}

	/**
	 * Hex SHA-256 of the text's default-charset bytes.
	 */
	public static String sha256Hex(String text) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		byte[] sha256hash = null;
		md.update(text.getBytes());
		sha256hash = md.digest();
		return ProjectUtil.toHexString(sha256hash);
	}

	/**
	 * Fills placeholders in order: the DataProvider.placeholders entries first, then {latitude}
	 * and {longitude} from the last GPS fix (left in place when there is none), then {tgt} and
	 * {st} from preferences ("" when missing). Null or empty input is returned unchanged.
	 */
	public static String replaceTemplateVars(String url) {
		if (url != null ? url.length() > 0 : false) {
			Set<String> keys = DataProvider.placeholders.keySet();
			for (String key : keys) {
				// Every key in the map is replaced, for example "{protocol}" with the package name
				// and "{AGENTID}" once an agent id is stored.
				url = url.replace(key, DataProvider.placeholders.get(key));
			}
			if (url.contains("{latitude}") && GpsManager.getLastLocation() != null)
				url = url.replace("{latitude}", "" + GpsManager.getLastLocation().getLatitude());
			if (url.contains("{longitude}") && GpsManager.getLastLocation() != null)
				url = url.replace("{longitude}", "" + GpsManager.getLastLocation().getLongitude());
			// Reading tokens uses appContext, so initializeApplication must have run.
			if (url.contains("{tgt}")) {
				String token = getEncryptedPref(appContext, "tgt");
				token = token == null ? "" : token;
				url = url.replace("{tgt}", token);
			}
			if (url.contains("{st}")) {
				String token = getEncryptedPref(appContext, "st");
				token = token == null ? "" : token;
				url = url.replace("{st}", token);
			}

		}
		return url;
	}

	/**
	 * True only for the fully mounted, read-write state.
	 */
	public static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * True when at least one activity handles speech recognition.
	 */
	public static boolean isSpeechAvailable(Context context) {
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		if (activities.size() != 0) {
			return true;
		}
		return false;
	}

	/**
	 * 0 when the package lookup fails.
	 */
	public static int getAppVersionCode(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info;
		int version = 0;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
			version = info.versionCode;
		} catch (PackageManager.NameNotFoundException ex) {

		}
		return version;
	}

	/**
	 * Uses appContext when no context is given; "0" if neither exists.
	 */
	public static String getAppVersionName(Context context) {
		context = context != null ? context : appContext;
		String versionName = "0";
		if (context != null) {
			try {
				versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException nfe) {
				Log.e("ProjectUtil", nfe.getMessage(), nfe);
			}
		}
		return versionName;
	}

	/**
	 * Inverse of joinWithHash for non-empty items: "a#b%20c" gives [a, "b c"]. StringTokenizer
	 * skips empty tokens, so "a##b" gives [a, b]. A string without "#" gives a single item, and
	 * null gives null.
	 */
	public static Collection<String> splitHashList(String hashList) {
		ArrayList<String> retList = null;
		if (hashList != null) {
			retList = new ArrayList<String>();
			if (hashList.contains("#")) {
				// Each token is URL-decoded before it is added.
				StringTokenizer tokenizer = new StringTokenizer(hashList, "#");
				while (tokenizer.hasMoreElements()) {
					String hashListItem = (String) tokenizer.nextElement();
					if (hashListItem != null ? hashListItem.length() > 0 : false)
						hashListItem = URLDecoder.decode(hashListItem);
					retList.add(URLDecoder.decode(hashListItem));
				}
			} else {
				retList.add(hashList != null ? hashList.length() > 0 ? URLDecoder.decode(hashList) : hashList : hashList);
			}
		}
		return retList;
	}

	/**
	 * Resources.getSystem() does not see the app's setLocale changes, so this is the device
	 * language.
	 */
	public static Locale getSystemLocale() {
		return Resources.getSystem().getConfiguration().locale;
	}

	public static int getSavedVersionCode(Context context) {
		return getSharedInt(context, "versioncode");
	}

	/**
	 * Lowercased with "-" in place of "_": en_US gives "en-us". Needs setLocale to have run.
	 */
	public static String getLocaleTag() {
		return currentLocale.toString().toLowerCase().replace('_', '-');
	}

	/**
	 * UTF-8 form encoding; "" only if encoding throws.
	 */
	public static String encodeUtf8(String plainText) {
		try {
			return URLEncoder.encode(plainText, "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			Log.e("ProjectUtil", "encodeUTF8 failed: " + plainText, ex);
		}
		return "";
	}

	public static void saveCurrentVersionCode(Context context) {
		saveVersionCode(context, getAppVersionCode(context));
	}

	/**
	 * True on first run, when the stored code is 0, and after any upgrade.
	 */
	public static boolean isVersionOutdated(Context context) {
		return getSavedVersionCode(context) < getAppVersionCode(context);
	}

	public static void saveVersionCode(Context context, int versionCode) {
		putSharedInt(context, "versioncode", versionCode);
	}

	/**
	 * Like openHomeActivity, but also passes the deep link's query and full URI and the terms flag
	 * to the home screen.
	 */
	public static void openHomeScreen(Activity activity, boolean showTerms, Uri uri) {
		Intent intent = new Intent("Home");
		if (uri != null) {
			// The query string is passed raw; the receiver parses it.
			intent.putExtra("deeplinkparams", uri.getQuery());
			intent.putExtra("url", uri.toString());
		}
		intent.addCategory(activity.getString(AppResources.Strings.home_template));
		intent.addCategory(activity.getPackageName());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (Intent.ACTION_VIEW.equalsIgnoreCase(activity.getIntent().getAction())) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra("termsflag", showTerms);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Reads the GUID file written by writeGuidFile into cachedGuid and returns it. A missing file
	 * gives null. A file found in plain form is rewritten encrypted afterwards.
	 */
	public static String readGuidFromFile(Context context) {
		BufferedReader buf = null;
		String guidParam = null;
		String packageName = context.getApplicationContext().getPackageName();
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard, ".realestate/" + packageName);
		File file = new File(dir, "data.important");
		InputStream inputStream = null;
		InputStreamReader stringReader = null;
		dir.getPath();
		file.getPath();
		try {
			inputStream = new FileInputStream(file);
			stringReader = new InputStreamReader(inputStream);
			buf = new BufferedReader(stringReader, 8192);
			// The first line is the GUID, in ciphertext when the second line is "1".
			cachedGuid = buf.readLine();
			guidParam = buf.readLine();
			// Requires the encryptor to be initialised for encrypted files.
			if ("1".equals(guidParam))
				cachedGuid = encryptor.decryptBase64(cachedGuid);
			Log.i("ProjectUtil", "Found an old guid:" + cachedGuid + " At :" + file);
			stringReader.close();
			inputStream.close();
			buf.close();
		} catch (FileNotFoundException e) {
			Log.d("ProjectUtil", e.getMessage());
			cachedGuid = null;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even after an IOException: a GUID that was read but not marked encrypted is
			// written back encrypted.
			if (cachedGuid != null ? !"1".equals(guidParam) : false)
				writeGuidFile(context, cachedGuid, true);
		}
		return cachedGuid;
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name; 0 when it does not exist.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	/**
	 * One-time migration: every String value is replaced by its Base64 ciphertext, then
	 * "ENCRYPTED" is set so it never runs again and reads start decrypting. Non-string values are
	 * left as they are.
	 */
	private static void encryptStoredPrefs(final Context context) {
		SharedPreferences sp = context.getSharedPreferences("saprefs", Context.MODE_PRIVATE);
		boolean isEncrypted = sp.getBoolean("ENCRYPTED", false);
		// Skipped when no encryptor exists, so the flag stays false and values stay plain.
		if (!isEncrypted && encryptor != null) {
			SharedPreferences.Editor edit = sp.edit();
			Map<String, ?> allEntries = sp.getAll();
			Iterator<String> it = allEntries.keySet().iterator();
			while (it.hasNext()) {
				String key = (String) it.next();
				Object val = allEntries.get(key);
				if (val != null) {
					if (val instanceof String) {
						String encStr = encryptor.encryptToBase64((String) val);
						if (encStr != null) {
							edit.putString(key, encStr);
						}
					}
				}
			}
			// Written in the same commit as the converted values, so the flag cannot be set
			// without them.
			edit.putBoolean("ENCRYPTED", true);
			edit.commit();
		}
	}

	/**
	 * Placeholder drawable handed to Html.fromHtml before the image exists; it draws nothing until
	 * wrappedDrawable is set, then draws that.
	 */
	public static class ForwardingDrawable extends BitmapDrawable {
		protected Drawable wrappedDrawable;

		@Override
		public void draw(Canvas canvas) {
			if (wrappedDrawable != null)
				wrappedDrawable.draw(canvas);
		}
	}

	/**
	 * Html.ImageGetter that returns an empty placeholder at once for each image and fills it in
	 * when the download finishes.
	 */
	public static class HtmlImageGetter implements Html.ImageGetter {
		Context context;
		View targetView;

		public HtmlImageGetter(View targetView, Context context) {
			this.context = context;
			this.targetView = targetView;
		}

		/**
		 * Returns the placeholder immediately; its bounds stay zero until onDrawableLoaded sets
		 * them, so the image takes no space until then.
		 */
		public Drawable getDrawable(String source) {
			ForwardingDrawable drawable = new ForwardingDrawable();
			ImageLoadTask task = new ImageLoadTask(drawable);
			task.execute(source);
			return drawable;
		}

		/**
		 * Downloads one image per task: the fetch runs in doInBackground on a worker thread, and
		 * onPostExecute applies the result on the main thread.
		 */
		public class ImageLoadTask extends AsyncTask<String, Object, Drawable> {
			ForwardingDrawable target;

			public ImageLoadTask(ForwardingDrawable target) {
				this.target = target;
			}

			private InputStream openStream(String source) throws IOException {

				HttpGet request = new HttpGet(source);
				HttpResponse response = new DefaultHttpClient().execute(request);
				InputStream is = response.getEntity().getContent();
				return is;
			}

			/**
			 * Any failure, including a stream that cannot be decoded, gives null, and the
			 * placeholder then stays empty.
			 */
			public Drawable fetchDrawable(String urlString) {
				try {
					InputStream is = openStream(urlString);
					Drawable drawable = Drawable.createFromStream(is, "src");

					// Bounds start at the image's intrinsic size.
					drawable.setBounds(0, 0, 0 + drawable.getIntrinsicWidth(), 0 + drawable.getIntrinsicHeight());
					return drawable;
				} catch (Exception e) {
					return null;
				}
			}

			/**
			 * Only the first source is used.
			 */
			protected Drawable fetchDrawableFromUrls(String... sources) {
				return fetchDrawable(sources[0]);
			}

			/**
			 * Sizes the placeholder to the image and invalidates the view so the text is drawn
			 * again with the image; a null result leaves everything as it was.
			 */
			protected void onDrawableLoaded(Drawable drawableResult) {
				if (drawableResult == null)
					return;
				final int width = drawableResult.getIntrinsicWidth();
				final int height = drawableResult.getIntrinsicHeight();
				// Set before wrappedDrawable so the image is never drawn with zero bounds.
				target.setBounds(0, 0, 0 + width, 0 + height);
				target.wrappedDrawable = drawableResult;
				HtmlImageGetter.this.targetView.invalidate();
			}

			/**
			 * Runs on the AsyncTask worker thread, so the network call does not block the UI.
			 */
			@Override
			protected Drawable doInBackground(String... params) {
				return fetchDrawableFromUrls(params);
			}

			/**
			 * Runs on the main thread, where touching the view is allowed.
			 */
			@Override
			protected void onPostExecute(Drawable result) {
				onDrawableLoaded(result);
			}
		}
	}
}
