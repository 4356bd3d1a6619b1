/*
 * Fetches server pages over HTTP, parses them into XML DOM documents, and keeps a static map from
 * page id to that page's last URL. fetchDocument calls fetchResponse, which hands off to
 * requestServerResponse. That method appends the device location and platform to the URL, posts
 * with the stored cookie and ticket headers, and tries up to three times. It stores the returned
 * cookie and session id in DataProvider's static fields for later requests. parseDocument then
 * turns the body text into a Document.
 */
package com.lorranix.android.util;

import android.location.Location;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

import com.lorranix.android.Logger;
import com.lorranix.android.api.DataProvider;
import com.lorranix.android.network.ApiClient;

public class NetworkUtil {

    public static final String TAG = "k";
    /**
     * Maps a page id to its URL, with any session id replaced by a marker; cacheUrl fills it and
     * getCachedUrl reads it.
     */
    public static Map<String, String> cache = new HashMap<>();

    public static String getCachedUrl(String pageId) {
        return cache.get(pageId);
    }

    /**
     * A null response returns null instead of being parsed; any other response is encoded as UTF-8
     * bytes before parsing.
     */
    public static Document parseDocument(StringBuilder response)
            throws IOException, ParserConfigurationException, SAXException {
        if (response == null) {
            return null;
        } else {
            ByteArrayInputStream bais = new ByteArrayInputStream(response.toString().getBytes(
                    "UTF-8"));
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(bais);
            return document;
        }
    }

    public static Document fetchDocument(java.net.URL url) throws IOException,
            ParserConfigurationException, SAXException {
        StringBuilder response = fetchResponse(url);
        return parseDocument(response);
    }

    public static void clearCache() {
        if (cache != null) {
            cache.clear();
        }
    }

    public static boolean cacheUrl(String pageId, String url) {
        // A null URL removes any cached entry and returns false; any other URL is stored and true
        // is returned.
        if (url != null) {
            // removing the session id value
            int index = url.indexOf("jsessionid");
            if (index > 0) {
                int queryIndex = url.indexOf("?", index);
                url = url.substring(0, index) + "<SESSIONID>"
                        + (queryIndex >= 0 ? url.substring(queryIndex) : "");
            }
            // put returns the URL this page id had before; it is logged only when URL logging is
            // on.
            String oldUrl = cache.put(pageId, url);
            if (ProjectUtil.urlLogEnabled) {
                Log.i(TAG, "Cached URL:" + url);
                if (oldUrl != null) {
                    Log.i(TAG, "OLD URL:" + oldUrl);
                }
            }
            return true;
        }
        cache.remove(pageId);
        return false;
    }


    public static StringBuilder fetchResponse(java.net.URL url) throws IOException {
        return requestServerResponse(url);
    }

    /**
     * Parameters are appended with "&", so the incoming URL must already contain a query string.
     */
    public static StringBuilder requestServerResponse(java.net.URL url) throws IOException {
        StringBuilder serverUrl = new StringBuilder(url.toString());

        Location location = GpsManager.getLastLocation();
        if (location != null) {
            serverUrl.append("&deviceLat=");
            serverUrl.append(location.getLatitude());
            serverUrl.append("&deviceLon=");
            serverUrl.append(location.getLongitude());
        }
        serverUrl.append("&platform=Android");
        String urlString = ProjectUtil.encodeUrlSpaces(serverUrl.toString());


        Logger.log("Network Activity");

        Logger.log(urlString);
        if (ProjectUtil.urlLogEnabled) {
            Log.i("URL", urlString);
        }
        long startTime = System.currentTimeMillis();
        Response okHttpResp = null;

        Log.d(TAG, "getServerResponseNew: starting with okhttp");

        Request.Builder httpReqBuilder;
        // Every attempt posts an empty form body, so all request data travels in the URL.
        RequestBody reqBodyPropBuilder = RequestBody.create(DataProvider.formMediaType, "");


        // up to three attempts; an IOException on the last one is rethrown
        for (int attempt = 0; attempt < 3; attempt++) {
            try{
                httpReqBuilder = new Request.Builder()
                        .post(reqBodyPropBuilder)
                        .url(urlString);

                // Sends the cookie from the last successful response, or an empty header before
                // one has arrived.
                httpReqBuilder.header("Cookie", DataProvider.cookie != null ? DataProvider.cookie : "");

                // The ticket values are read again on every attempt, and each header is added only
                // when its value exists.
                String tgt = ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "tgt");
                String st = ProjectUtil.getEncryptedPref(ProjectUtil.appContext, "st");
                if(tgt != null){
                    httpReqBuilder.header("X-LORRANIX-TGT", tgt);
                }
                if(st != null){
                    httpReqBuilder.header("X-LORRANIX-ST", st);
                }
                httpReqBuilder.addHeader("Accept-Language", ProjectUtil.getLocaleTag());

                Request httpReq = httpReqBuilder.build();


                Log.d(TAG, "getServerResponseNew: Sending okhttp request!");
                okHttpResp = ApiClient.getClient().newCall(httpReq).execute();


                // Only a successful response ends the loop early. An unsuccessful one leads to
                // another attempt, and after the third attempt the last response is still read
                // below.
                if(okHttpResp.isSuccessful()){
                    // The stored cookie is kept when the response has no Set-Cookie header.
                    DataProvider.cookie = okHttpResp.header("Set-Cookie", DataProvider.cookie);
                    Log.i("URL Cookie", DataProvider.cookie != null ? "received" : " ");
                    long connTime = System.currentTimeMillis();
                    Logger.log("Connection Time:" + (connTime - startTime) + " milli seconds");

                    break;
                }
            } catch (IOException e){
                // The first two IOExceptions are retried at once with no delay; the third is
                // logged and rethrown to the caller.
                if(attempt < 2){
                    continue;
                } else {
                    Logger.log("Server Connection failed: " + Logger.describeError(e));
                    throw e;
                }
            }

        }

        // The session id is read from the response header only while none is stored, so the first
        // one seen stays in use. It also fills the "{jsessionid}" placeholder.
        if ((DataProvider.jsessionId == null || DataProvider.jsessionId.length() == 0) && okHttpResp != null) {
            DataProvider.jsessionId = okHttpResp.header("jsessionid");

            if (DataProvider.jsessionId != null) {
                DataProvider.placeholders.put("{jsessionid}", "jsessionid=" + DataProvider.jsessionId);
            }
        }


        if (okHttpResp != null) {

            Log.d(TAG, "getServerResponseNew: okhttp received and it was not null!");
            Persister serializer = new Persister();
            try {
                // Reads the whole body as a string, which consumes it; a read failure is logged
                // and rethrown.
                StringBuilder response = new StringBuilder(okHttpResp.body().string());

                long activityTime = System.currentTimeMillis();
                Logger.log("Activity Time:" + (activityTime - startTime) + " milli seconds");
                return response;
            } catch (Exception e) {
                Logger.log("Data read failed: " + Logger.describeError(e));
                throw e;
            }
        }
        return null;
    }
}
