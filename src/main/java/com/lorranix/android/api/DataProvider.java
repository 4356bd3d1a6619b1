/*
 * Builds server request URLs by appending the caller's parts to baseUrl, adds shared query
 * parameters, sends the request and parses the reply into a DOM Document or a Simple XML Response.
 * Some paths go through NetworkUtil. fetchResponse and reexecuteRequest use OkHttp directly, with
 * the stored cookie, ticket headers and locale, and retry up to three times. State is static and
 * shared by every instance: cookie, jsessionId, placeholders, applicationType, extraParams,
 * brandTheme, and the last errorMessage and statusCode, which each request resets and then fills
 * on failure. Callers read the error getters after a call. baseUrl must be set, for example by
 * initBaseUrls, before any builder runs.
 */
package com.lorranix.android.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.lorranix.android.Logger;
import com.lorranix.android.R;
import com.lorranix.android.network.ApiClient;
import com.lorranix.android.util.GpsManager;
import com.lorranix.android.util.NetworkUtil;
import com.lorranix.android.util.ProjectUtil;
import com.lorranix.android.xml.Authenticate;
import com.lorranix.android.xml.Response;
import com.lorranix.android.xml.SortOption;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 Base class for the API objects that talk to the server.  Contains some commonly used methods for making a request
 to the server, and get some data.
 */
public class DataProvider {
	/**
	 * The base URL of the server.  This is elements that all the urls use.
	 */
	public static String baseUrl;
	/**
	 * Set by initBaseUrls from the encrypted preference, or else from the api_server_url resource
	 * with a trailing "/" added.
	 */
	public static String apiBaseUrl;
      
	/**
	 * Null until a reply carries a jsessionid header. fetchResponse fills it only while it is
	 * empty, and reexecuteRequest replaces it when a different id arrives. Both also write it into
	 * placeholders.
	 */
	public static String jsessionId = null;
	/**
	 * Content type for the empty POST bodies sent by fetchResponse and reexecuteRequest.
	 */
	public static final MediaType formMediaType = MediaType.parse("application/x-www-form-urlencoded");

	/**
	 * Sent as the Cookie header on every request. It is replaced by a reply's Set-Cookie value,
	 * and header(name, default) keeps the old value when the reply has none.
	 */
	public static String cookie = "";
	public static String cachedValue = null;
	/**
	 * Set by reexecuteRequest to the reply's jsessionid when the parsed Authenticate element
	 * reports the user as authenticated.
	 */
	public static String authenticatedSession = "";
	protected static final String logTag = DataProvider.class.getSimpleName();
	/**
	 * Static, so setApplicationType on any instance changes it for all of them. When it is
	 * non-blank, sendRequest and fetchDocumentFor append it as &applicationType=, and parsed
	 * Responses get it as their data type.
	 */
	public static String applicationType = "FOR_SALE";

	protected static BrandTheme brandTheme = null;
	
	protected final Context context;
	/**
	 * Error state of the most recent request, shared by all instances. Each fetch clears both
	 * fields to "" before it starts.
	 */
	protected static String errorMessage = "";
	protected static String statusCode = "";
	
	/**
	 * When non-blank, appended after an "&" by fetchDocument, fetchXmlResponse and
	 * reexecuteRequest. sendRequest and fetchResponse do not add it.
	 */
	public static String extraParams = "";
	/**
	 * Holds the key "{jsessionid}" mapped to "jsessionid=" plus the current session id, updated
	 * whenever jsessionId is captured.
	 */
	public static Map<String, String> placeholders = new HashMap<String, String>();

	protected SortOption sortOption = null;
	
	/**
	 * Receives each document that fetchDocument accepts, so branding data in it is parsed.
	 */
	protected ResponseParser responseStore = new ResponseParser();
	
	public DataProvider( Context context )
	{
		this.context = context;
	}


    /**
     * Concatenates the node values of the direct children only, not deeper descendants. A null
     * node gives null, and a node with no children gives "".
     */
    protected static String getNodeText(Node node) {
		String nodeText = null;

		if (node == null)
			return nodeText;

		StringBuilder nodeTextBuilder = new StringBuilder();

		NodeList list = node.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
			nodeTextBuilder.append(list.item(i).getNodeValue());

		nodeText = nodeTextBuilder.toString();

		return nodeText;
	}
	public static void setBrandTheme(BrandTheme value)
	{
		brandTheme = value;		
	}

	/**
	 * Closes each non-null stream and logs a failed close instead of throwing, so cleanup in
	 * finally blocks cannot replace the method's result with an exception.
	 */
	private static void closeQuietly(Closeable... streams) {
		if (streams != null) {
			for (Closeable stream : streams) {
				if (stream != null) {
					try {
						stream.close();
					} catch (IOException e) {
						Logger.error("Could not close stream");
					}
				}
			}
		}
	}

	private static final int IO_BUFFER_SIZE = 4 * 1024;
	/**
	 * Copies in 4096-byte chunks until read returns -1. Neither stream is closed here; the caller
	 * owns both.
	 */
	private static void copyStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}
	
	/**
	 * Copies the reply's error message and status code into the shared fields. Returns false when
	 * an error element is present and true otherwise.
	 */
	private boolean recordError( Response response )
	{
		com.lorranix.android.xml.Error error = response.getError();
		if( error != null )
		{
			errorMessage = error.getErrorMessage();
			statusCode = error.getStatusCode();
			return false;
		}
		return true;
	}
	
	/**
	 * initializes the baseUrls for api and base property quest calls.
	 * @param context
	 */
	protected static void initBaseUrls(Context context) {
		// Runs only while baseUrl is still null. Encrypted preferences take priority, and each URL
		// falls back to its string resource separately. apiBaseUrl is re-read only on this same
		// first pass.
		if (baseUrl == null) {
			// retrieve saved url from encrypted preferences.
			baseUrl = ProjectUtil.getEncryptedPref(context, "base_url");
			apiBaseUrl = ProjectUtil.getEncryptedPref(context, "api_base_url");

			if (baseUrl == null) {
				baseUrl = context.getString(R.string.base_url);
			}
			if (apiBaseUrl == null) {
				apiBaseUrl = context.getString(R.string.api_server_url) + "/";
			}


		}
	}

    /**
     * Returns true when no error is found, including for a null document. Only the first
     * errorMessage element anywhere in the tree counts, and statusCode is read only when such an
     * element exists. For example, a reply with errorMessage "Not found" and statusCode "404"
     * stores both and returns false.
     */
    public static boolean checkForError(Document document) {
        if (document == null) {
            return true;
        }
        NodeList errors = document.getElementsByTagName("errorMessage");
        if (errors != null && errors.getLength() > 0) {
            errorMessage = getNodeText(errors.item(0));
            NodeList statusCodeList = document.getElementsByTagName("statusCode");
            if (statusCodeList.getLength() > 0) {
                statusCode = getNodeText(statusCodeList.item(0));
                Log.i("URL", "StatusCode:" + statusCode);
            }
            return false;
        }
        return true;
    }
	
	/**
	 * Performs a GET with the shared cookie, ticket headers and locale, and buffers the whole body
	 * in memory. A null or empty URL returns null without a network call. Any Exception or
	 * OutOfMemoryError is logged and yields null. Both streams are closed in every case, and
	 * timing and size are logged either way.
	 */
	public static byte[] downloadBytes(String urlString){


		InputStream in = null;
		OutputStream out = null;

		byte[] returnValue = null;
		if(ProjectUtil.urlLogEnabled) {
			Log.i("Image Download", "URL: " + urlString);
		}
		long startTime = System.currentTimeMillis();
		if (urlString != null && urlString.length() > 0) {
			try {
                Request.Builder builder = new Request.Builder()
                        .get()
                        .url(new URL(urlString));


                builder.header("Cookie", cookie != null ? cookie : "");

                // apply auth ticket headers, if available.
                final String tgt = ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "tgt");
                // This static method has no Context of its own, so the tickets are read through
                // ProjectUtil.appContext.
                final String st = ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "st");

                if (tgt != null) {
                    builder.header("X-LORRANIX-TGT", tgt);
                }

                if (st != null) {
                    builder.header("X-LORRANIX-ST", st);
                }

		        builder.addHeader("Accept-Language", ProjectUtil.getLocaleTag());

                Request request = builder.header("Content-Type", "image/*").build();

                Log.d(logTag, "getServerResponseNew: Sending okhttp request!");
                okhttp3.Response response = ApiClient.getClient()
                        .newCall(request).execute();
				in = new BufferedInputStream(response.body().byteStream(),
						IO_BUFFER_SIZE);

				final ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream, IO_BUFFER_SIZE);
				copyStream(in, out);
				out.flush();
				returnValue = dataStream.toByteArray();
			} catch (Exception e) {
				Logger.error( "downloading bitmap in common " + Logger.getStackTraceString(e) );
			} catch (OutOfMemoryError e) {
				Logger.error("out of memory downloading bitmap in common");
			} finally {
				closeQuietly(in, out);
			}
		}
		long endTime = System.currentTimeMillis();
		Log.i("Image Download", "Download time: "
				+ (endTime - startTime) + " milliseconds");
		Log.i("Image Download", "Download size: "
				+ (returnValue != null ? returnValue.length : 0) + " bytes");
		return returnValue;
	}

	/**
	 * Makes up to three download attempts and stops at the first body longer than 10 bytes. For
	 * example, null, then 5 bytes, then 2048 bytes means the third attempt is decoded. If every
	 * attempt is 10 bytes or fewer, or null, no decode happens and null is returned. BitmapFactory
	 * also returns null for bytes it cannot decode.
	 */
	public static Bitmap downloadBitmap(String urlString) {
		byte[] returnValue = null;
		int maxCount = 3;

		for (int i = 0; i < maxCount; i++) {
			returnValue = downloadBytes(urlString);

			if (returnValue != null && returnValue.length > 10) {
				break;
			}
		}

		Bitmap bitmap = null;
		if (returnValue != null && returnValue.length > 10)
			bitmap = BitmapFactory.decodeByteArray(returnValue, 0,
					returnValue.length);
			
		return bitmap;
	}

	public static String getErrorMessage()
	{
		return errorMessage;
	}
	public static String getStatusCode()
	{
		return statusCode;
	}
	
	public static String getLastStatusCode()
	{
		return statusCode;
	}
	
	public static String getBaseUrl()
	{
		return baseUrl;
	}
	
	public static BrandTheme getBrandTheme() {
		return brandTheme;
	}

	/**
	 * Edits the caller's builder in place. It trims the ZIP code and appends device location and
	 * platform. It then POSTs an empty form body up to three times and parses the last reply into
	 * a Response, which carries any server error through recordError. Returns null when no reply
	 * arrived, parsing failed or the URL was malformed, with errorMessage set for the last two
	 * cases.
	 */
	protected Response fetchResponse(StringBuilder action){
        Log.d(logTag, "getServerResponseNew: starting with okhttp");


            try {
                String zipName = "zip=";
                int index = action.indexOf(zipName);
                // Shortens a ZIP+4 value to its first part: "...&zip=12345-6789&city=X" becomes
                // "...&zip=12345&city=X". The value is cut at the next "&", so another parameter
                // is expected to follow zip.
                if(index > 0) {
                    int startIndex = index + zipName.length();
                    int endIndex = action.indexOf("&", startIndex);
                    String zip = action.substring(startIndex, endIndex);

                    if(zip.contains("-")){
                        String sub = zip.substring(0 ,zip.indexOf('-'));
                        action.replace(startIndex, endIndex, sub);
                    }
                }

                // Location parameters are added only when GpsManager has a last fix. The platform
                // marker is always added.
                Location location = GpsManager.getLastLocation();
                if( location != null ) {
                    action.append( "&deviceLat=" ).append( location.getLatitude() );
                    action.append( "&deviceLon=" ).append( location.getLongitude() );
                }
                action.append( "&platform=Android" );

                // Spaces are encoded before the URL is built. The logged URL is this encoded form.
                String encodedUrlString = ProjectUtil.encodeUrlSpaces(action.toString());
                if(ProjectUtil.urlLogEnabled) {
                    Log.i("URL", encodedUrlString);
                }
                Logger.info("Network Activity");
                Logger.info(encodedUrlString);

                URL url = new URL(encodedUrlString);
                long starttime = System.currentTimeMillis();
                okhttp3.Response response = null;
                final int missedCallsMax = 3;
                // Each attempt clears the error state first. An IOException sets the network_fail
                // message and moves to the next attempt, and a non-2xx reply also loops. After
                // three non-2xx replies, the last one is still kept and parsed.
                for (int i = 0; i < missedCallsMax; i++) {
                    errorMessage = "";
                    statusCode = "";
                    try {
                        Request.Builder builder = new Request.Builder()
                                .post(RequestBody.create(formMediaType, ""))
                        .url(url);


                        builder.header("Cookie", cookie != null ? cookie : "");

						// apply auth ticket headers, if available.
						final String tgt = ProjectUtil.getEncryptedPref(context, "tgt");
						final String st = ProjectUtil.getEncryptedPref(context, "st");

						if (tgt != null) {
							builder.header("X-LORRANIX-TGT", tgt);
						}

						if (st != null) {
							builder.header("X-LORRANIX-ST", st);
						}

						builder.addHeader("Accept-Language", ProjectUtil.getLocaleTag());

                        Request request = builder.build();

                        Log.d(logTag, "getServerResponseNew: Sending okhttp request!");
                        okhttp3.Response attempt = ApiClient.getClient()
                                                .newCall(request).execute();
                        // The previous attempt's reply is closed before being replaced, so only
                        // the newest reply stays open.
                        closeQuietly(response);
                        response = attempt;



                        if (response.isSuccessful()) {
							// The cookie is replaced only after a successful reply that sets one.
							cookie = response.header("Set-Cookie", cookie);
							Log.i("URL Cookie", cookie != null ? "(received)" : " ");
							Logger.info("Connection Time:" + (System.currentTimeMillis() - starttime) + " milli seconds");
							break;
                        }
                    } catch (IOException e) {
                        Log.e(logTag, e.toString());
                        errorMessage = context.getString(R.string.network_fail);
                        Logger.info("Server Connection failed: " + Logger.getStackTraceString(e));
                    }
                }
                // The session id is captured only once, while jsessionId is still empty. It is
                // taken from whichever reply was kept, even one that was not successful.
                if ((jsessionId == null || jsessionId.length() == 0) && response != null) {
                	jsessionId = response.header("jsessionid");
                	placeholders.put("{jsessionid}", "jsessionid="+jsessionId);
                }
                Log.d(logTag, "getServerResponseNew: getting okhttp response!");
                if(response != null) {
                    Log.d(logTag, "getServerResponseNew: okhttp received and it was not null!");
                    Serializer serializer = new Persister();
                    try {

                        // Simple XML reads the body stream directly into a Response. The data type
                        // is then tagged with the current applicationType, or "" when that is
                        // blank.
                        Response values = serializer.read(Response.class, response.body().byteStream());
                        if( applicationType != null && applicationType.trim().length() > 0 )
                            values.setDataType(applicationType);
                        else
                            values.setDataType("");

                        recordError(values);

                        Logger.info("Activity Time:" + (System.currentTimeMillis() - starttime) + " milli seconds");
                        return values;
                    } catch (ParserConfigurationException e) {
                        Log.e("DataProvider", e.getMessage(), e);
                        errorMessage = context.getString(R.string.trouble_server_response);
                        Logger.info("Data read failed: " + Logger.getStackTraceString(e));
                        return null;
                    } catch (Exception e) {
                        Log.e("DataProvider", e.getMessage(), e);
                        errorMessage = context.getString(R.string.trouble_server_response);
                        Logger.info("Data read failed: " + Logger.getStackTraceString(e));

                        return null;
                    } finally {
                        // The reply is closed after parsing whether parsing succeeded or not.
                        closeQuietly(response);
                    }


                }

                // Reached only when every attempt threw an IOException, so errorMessage still
                // holds network_fail.
                return null;
            } catch (MalformedURLException e) {
                Log.e("DataProvider", e.getMessage(), e);
                errorMessage = context.getString(R.string.url_error);
                return null;
            }

    }

    /**
     * Appends schemaVersion but not applicationType, then delegates to fetchXmlResponse rather
     * than fetchResponse. For example, fetchResponseFor("Search.action?", "zip=", "12345-6789")
     * builds baseUrl + "Search.action?zip=12345-6789&schemaVersion=" plus schemaName. The later
     * zip trim then finds the "&" it needs.
     */
    protected Response fetchResponseFor( Object ... parms )
    {
        StringBuilder action = new StringBuilder(baseUrl);
        for (Object parm : parms) {
            action.append(parm);
        }
        action.append("&schemaVersion=" ).append( ProjectUtil.schemaName );
        return fetchXmlResponse(action);
    }
	
	/**
	 * Instance method that writes the static field, so the change applies to every DataProvider.
	 */
	public void setApplicationType(String applicationType)
	{
		DataProvider.applicationType = applicationType;
	}

	/**
	 * Builds the URL the same way as fetchDocumentFor, without extraParams. It then hands the URL
	 * and method to NetworkUtil.cacheUrl and returns that call's result.
	 */
	protected boolean sendRequest( String method, Object ... parms )
	{	
		StringBuilder action = new StringBuilder(baseUrl);
		for( Object parm : parms )
			action.append( parm );
		
		if( applicationType != null && applicationType.trim().length() > 0 )
		{
			action.append( "&applicationType=" );
			action.append( applicationType );
		}
		action.append( "&schemaVersion=" ).append( ProjectUtil.schemaName );
		
		return NetworkUtil.cacheUrl( method, action.toString() );
	}
	
	
	/**
	 * Trims the ZIP code and appends extraParams, but adds no location or platform parameters.
	 * Returns the document only when it passed checkForError and both error fields are still
	 * empty. Any exception yields null, with server_communication_error as the message when that
	 * string is non-empty.
	 */
	protected Document fetchDocument(StringBuilder action) {
		try {
			errorMessage = "";
			statusCode = "";
			
			String zipName = "zip=";
		    int index = action.indexOf(zipName);
		    if(index > 0) {
		        int startIndex = index + zipName.length();
		        int endIndex = action.indexOf("&", startIndex);
		        String zip = action.substring(startIndex, endIndex);

                if(zip.contains("-")){
                    String sub = zip.substring(0 ,zip.indexOf('-'));
                    action.replace(startIndex, endIndex, sub);
                }
		    }
            if( extraParams != null && extraParams.trim().length() > 0 )
                action.append( "&" ).append( extraParams );

			String encodedUrlString = ProjectUtil.encodeUrlSpaces(action.toString());
			URL url = new URL(encodedUrlString);
			
			Document document = NetworkUtil.fetchDocument(url);
			if (checkForError(document) && (errorMessage == null || errorMessage.length() < 1) &&
					(statusCode == null || statusCode.length() < 1)) {
				// Only accepted documents reach the branding parser.
				responseStore.parseBrandingDocument(document);
				return document;
			}
		} catch (Exception e) {
			Logger.error( "exception in getServerResponse: " + Logger.getStackTraceString( e ) );
			Log.e("DataProvider", e.getMessage(), e);
			String errorMsg = context.getString(R.string.server_communication_error);
			if (errorMsg != null && errorMsg.length() > 0) {
				errorMessage = errorMsg;
			}
		}
		
		return null;
	}

	
	/**
	 * Used by CallTracker. For example, trackSupportCall's parts give baseUrl +
	 * "TrackSupportCall.action;jsessionid=" + id +
	 * "?phoneNumber=...&callType=S&origin=...&leadBrand=...". With the default type this is
	 * followed by "&applicationType=FOR_SALE&schemaVersion=" plus schemaName, and fetchDocument
	 * then adds extraParams.
	 */
	public Document fetchDocumentFor( Object ... parms )
	{
		StringBuilder action = new StringBuilder(baseUrl);
		for( Object parm : parms )
			action.append( parm );
		
		if( applicationType != null && applicationType.trim().length() > 0 )
		{
			action.append( "&applicationType=" );
			action.append( applicationType );
		}
		action.append( "&schemaVersion=" ).append( ProjectUtil.schemaName );
		
		return fetchDocument(action);
	}
	
	/**
	 * Takes a complete URL string and appends extraParams, location and platform. It then POSTs up
	 * to three times, and the loop ends only on a 2xx reply that also parsed. Returns true only
	 * when the captured jsessionid is non-null and differs, ignoring case, from the current
	 * jsessionId. In that case it also updates jsessionId and placeholders.
	 */
	public boolean reexecuteRequest(String action) {
		if (extraParams != null && extraParams.trim().length() > 0)
			action += "&"+extraParams ;
        Location location = GpsManager.getLastLocation();
        if( location != null ) {
            action += "&deviceLat=" + location.getLatitude() ;
            action += "&deviceLon=" + location.getLongitude() ;
        }
        action +="&platform=Android" ;
		action = ProjectUtil.encodeUrlSpaces(action);

		Logger.error("Re Executing URL:"+action);
		Logger.info("Faking session");
		Logger.info("Network Activity");
		Logger.info(action);

        Log.i(logTag, "Reexecuted Server action");
        if(ProjectUtil.urlLogEnabled) {
            Log.i("URL", action);
        }

        // Holds the jsessionid header from the latest attempt that received a reply.
        String jsess = "";
        okhttp3.Response response = null;
        final int missedCallsMax = 3;
        for(int i = 0; i < missedCallsMax; i++) {
            long starttime = System.currentTimeMillis();
            try {
                errorMessage = "";
                statusCode = "";
                URL url = new URL(action);

                Request.Builder builder = new Request.Builder()
                        .post(RequestBody.create(formMediaType, ""))
                        .url(url);


                builder.header("Cookie", cookie != null ? cookie : "");

                // apply auth ticket headers, if available.
                final String tgt = ProjectUtil.getEncryptedPref(context, "tgt");
                final String st = ProjectUtil.getEncryptedPref(context, "st");

                if (tgt != null) {
                    builder.header("X-LORRANIX-TGT", tgt);
                }

                if (st != null) {
                    builder.header("X-LORRANIX-ST", st);
                }

				builder.addHeader("Accept-Language", ProjectUtil.getLocaleTag());

                Request request = builder.build();

                Log.d(logTag, "getServerResponseNew: Sending okhttp request!");
                response = ApiClient.getClient()
                        .newCall(request).execute();

                // Unlike fetchResponse, the cookie and session id are taken from every reply,
                // successful or not.
                cookie = response.header("Set-Cookie", cookie);
                jsess = response.header("jsessionid");
                Log.i("URL Cookie", cookie != null ? "(received)" : " ");
                Logger.info("Connection Time:" + (System.currentTimeMillis() - starttime) + " milli seconds");
                Log.i("URL Cookie", cookie != null ? "(received)" : "");

                Logger.info("Activity Time:" + (System.currentTimeMillis() - starttime) + " milli seconds");


                try {
                    Serializer serializer = new Persister();
                    Response values = serializer.read(Response.class, response.body().byteStream());


                    if (values != null) {
                        Authenticate authenticate = values.getAuthenticate();

                        // Marks the session as authenticated only when the reply's Authenticate
                        // element says so.
                        if (authenticate != null && authenticate.isAuthenticated()) {
                            authenticatedSession = jsess;
                        }
                    }
                } catch (ParserConfigurationException e) {
                    Log.e(logTag, "Parsing Exception", e);
                    errorMessage = context.getString(R.string.server_communication_error);
                    // A parse failure skips the success check and moves to the next attempt. The
                    // finally block still closes the reply.
                    continue;
                } catch (Exception e) {
                    Log.e(logTag, "Exception", e);
                    errorMessage = context.getString(R.string.server_communication_error);
                    continue;
                } finally {
                    closeQuietly(response);
                }

                if (response.isSuccessful()) {
                    break;
                }
            } catch (IOException e) {
                errorMessage = context.getString(R.string.network_fail);
                Log.e("DataProvider", e.getMessage(), e);
                Logger.info("Server Connection failed: " + Logger.getStackTraceString(e));
            }
        }

		// An unchanged id, compared case-insensitively, leaves the state alone and returns false.
		if (jsess != null && !jsess.equalsIgnoreCase(jsessionId)) {
				jsessionId = jsess;
				placeholders.put("{jsessionid}", "jsessionid="+jsessionId);
			return true;
		}
        return false;
    }

	/**
	 * Gets the reply text through NetworkUtil.fetchResponse and parses it into a Response, tagged
	 * and error-recorded like fetchResponse. Parse or other failures set
	 * server_communication_error and return null. A null reply text returns null without setting a
	 * message here.
	 */
	protected Response fetchXmlResponse(StringBuilder action){
        try {
            errorMessage = "";
            statusCode = "";
            String zipName = "zip=";
            int index = action.indexOf(zipName);
            if(index > 0) {
                int startIndex = index + zipName.length();
                int endIndex = action.indexOf("&", startIndex);
                String zip = action.substring(startIndex, endIndex);

                if(zip.contains("-")){
                    String sub = zip.substring(0 ,zip.indexOf('-'));
                    action.replace(startIndex, endIndex, sub);
                }
            }

			if( extraParams != null && extraParams.trim().length() > 0 )
				action.append( "&" ).append( extraParams );

            String encodedUrlString = ProjectUtil.encodeUrlSpaces(action.toString());
            URL url = new URL(encodedUrlString);

            StringBuilder xmlText = NetworkUtil.fetchResponse(url);
            if (xmlText!= null) {
                Serializer serializer = new Persister();

                try {
                    Response values = serializer.read(Response.class, xmlText.toString());
                    if( applicationType != null && applicationType.trim().length() > 0 )
                        values.setDataType(applicationType);
                    else
                        values.setDataType("");

                    recordError(values);

                    return values;
                } catch (Exception e) {
                    Log.e("DataProvider", e.getMessage(), e);
                    errorMessage = context.getString(R.string.server_communication_error);
                    return null;
                }
            }
        } catch (Exception e) {
        	Logger.error( "exception in getServerResponse: " + Logger.getStackTraceString( e ) );
            Log.e("DataProvider", e.getMessage(), e);
            errorMessage = context.getString(R.string.server_communication_error);
        }
        return null;
    }

	/**
	 * Uses form encoding, so "a b&c" becomes "a+b%26c". Any exception, such as a null input, is
	 * logged and returns null.
	 */
	protected String urlEncode(String input)
	{
		String encodedString = null;
		try {
			encodedString = URLEncoder.encode(input, "UTF-8");		
			} catch (Exception e) {
				Logger.error( "exception in DataProvider.encodeString: " + input + " : " + Logger.getStackTraceString( e ) );			
			}
		return encodedString;
	}

	public String getApplicationType() {
		return applicationType;
	}

}
