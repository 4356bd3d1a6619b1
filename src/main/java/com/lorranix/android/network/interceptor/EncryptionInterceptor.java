/*
 * Encrypts each request's parameters and body with CryptUtil, and decrypts responses that come
 * back marked as encrypted. The key is read from an app string resource when the interceptor is
 * built; if that fails, encryptor stays null and requests pass through untouched. For requests
 * other than GET and HEAD, the query string moves into the body, one parameter per line, and the
 * URL is rebuilt without it. A marker header on the request announces encryption, and the same
 * header on a response triggers decryption.
 */
package com.lorranix.android.network.interceptor;

import android.util.Log;

import com.lorranix.android.api.DataProvider;
import com.lorranix.android.config.AppResources;
import com.lorranix.android.crypto.CryptUtil;
import com.lorranix.android.util.ProjectUtil;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;

public class EncryptionInterceptor implements Interceptor
{
    private CryptUtil encryptor = null;
    public EncryptionInterceptor()
    {
        try {
            encryptor = new CryptUtil(ProjectUtil.appContext.getString(AppResources.Strings.enc_key));
        }
        catch (UnsupportedEncodingException e)
        {
            Log.i("Interceptor","Failed to Create Encryption Strategy:"+e.getMessage());
            e.printStackTrace();
        }
    }
    @Override
    public Response intercept(Chain chain) throws java.io.IOException
    {
//        Check for Encryption Support

        Request request = chain.request();
        RequestBody requestBody = request.body();

        HttpUrl requestURL = request.url();
        String urlParams = requestURL.encodedQuery();
        Log.i("URL Params:",urlParams!=null?urlParams.length()+" chars":"");

        String mediaType = request.header("Content-Type");
        // Requests whose Content-Type starts with image skip encryption, and so do all requests
        // when there is no encryptor.
        if ((null!=encryptor) && (null==mediaType || !mediaType.startsWith("image"))) {

            Log.i("Interceptor","Encrypting outbound");

            Buffer buffer = new Buffer();
            // GET and HEAD keep their query on the URL, since they have no body to hold it.
            boolean bodyless = "GET".equals(request.method()) || "HEAD".equals(request.method());

            // Encrypting the post key values
            if (!bodyless && null!=urlParams && !urlParams.isEmpty()) {
                try {
                    // Turns a=1&b=2 into the two lines a=1 and b=2 in the buffer.
                    buffer.write(urlParams.replaceAll("&", "\n").getBytes("UTF-8"));
                } catch (Exception e) {
                    Log.i("Interceptor", "Failed to Encrypt outbound Request Params");
                }
            }

            if (null != requestBody) {
                // A newline separates the moved parameters from the body only when both are
                // present.
                if (buffer.size() > 0 && requestBody.contentLength() != 0) {
                    buffer.writeUtf8("\n");
                }
                requestBody.writeTo(buffer);
            }

            // An empty buffer leaves the original body as it is.
            if (buffer.size() > 0) {
                Log.i("Request Data:\n", buffer.size() + " bytes");

                try {
                    // A BASE64Encode request header of true sends Base64 text; otherwise raw
                    // cipher bytes are sent. The body keeps its media type, or takes
                    // DataProvider.formMediaType when there was no body.
                    if ("true".equalsIgnoreCase(request.header("BASE64Encode"))) {
                        String encrypted = encryptor.encryptToBase64(buffer.readString(Charset.forName("UTF-8")));
                        Log.i("Request Data:", encrypted);
                        requestBody = RequestBody.create(null == requestBody ? DataProvider.formMediaType : requestBody.contentType(), encrypted);
                    } else {
                        byte[] encrypted = encryptor.encryptBytes(buffer.readByteArray());
                        requestBody = RequestBody.create(null == requestBody ? DataProvider.formMediaType : requestBody.contentType(), encrypted);
                    }

                } catch (Exception e) {
                    Log.i("Interceptor", "Failed to Encrypt outbound Request body");
                    // A failure to encrypt stops the call with an IOException instead of sending
                    // the plain data.
                    throw new java.io.IOException("Failed to Encrypt outbound Request body", e);
                }
            }

            // Rebuilding from scheme, host, port and path drops the query for body requests, since
            // it now sits in the encrypted body. Any fragment or credentials on the original URL
            // are dropped too.
            HttpUrl url = new HttpUrl.Builder()
                    .scheme(requestURL.scheme())
                    .host(requestURL.host())
                    .port(requestURL.port())
                    .encodedPath(requestURL.encodedPath())
                    .encodedQuery(bodyless ? urlParams : null)
                    .build();

            // The original headers and cache control are copied, and the marker header is added on
            // top.
            Response response = chain.proceed(
                    new Request.Builder().url(url)
                            .cacheControl(request.cacheControl())
                            .headers(request.headers())
                            .addHeader("X-LORRANIX-E", "QUVT")
                            .method(request.method(), requestBody)
                            .build()
            );


            String respEncFlag = response.header("X-LORRANIX-E");
            if (null != respEncFlag)
            {
                Log.i("Interceptor","Encrypted Response ");
                // Decrypt the response
                if (null != encryptor) {
                    Log.i("Interceptor", "Decrypting Response ....");

                    MediaType contentType = response.body().contentType();
                    BufferedSource source = response.body().source();
                    // Asking for Long.MAX_VALUE bytes loads the whole response body into the
                    // buffer so it can be read in one piece.
                    source.request(Long.MAX_VALUE);
                    Buffer requestBuffer = source.buffer();
                    String decrypted = null;
                    // A BASE64Encode response header of true means the body is Base64 text.
                    // decryptBase64 returns its input unchanged when that input is not valid
                    // Base64.
                    if ("true".equalsIgnoreCase(response.header("BASE64Encode"))) {
                        String  encryptedData = requestBuffer.readUtf8();
                        decrypted = encryptor.decryptBase64(encryptedData);
                    } else {
                        byte[] encryptedBuffer = requestBuffer.readByteArray();
                        decrypted = encryptor.decryptToString(encryptedBuffer);
                    }
                    // A failed decryption gives null, which becomes an empty body with the
                    // original content type.
                    ResponseBody decryptedRespBody = ResponseBody.create(contentType, null == decrypted ? "" : decrypted);

                response = response.newBuilder()
                    .body(decryptedRespBody)
                    .build();

                }
                else
                {
                    Log.i("Interceptor","No Decryption mechanism found!!!.");
                }

            }
            else
            {
                Log.i("Interceptor","Response Plain");
            }

            return response;
        }

        // Pass-through path: the request goes on unchanged and the response is not touched.
        Log.i("Interceptor","No Encryption/Decryption request/response");
        return chain.proceed(request);
    }


}
