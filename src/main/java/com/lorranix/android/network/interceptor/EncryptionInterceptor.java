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
    public Response intercept(Chain chain)
    {
//        Check for Encryption Support

        Request request = chain.a();
        RequestBody requestBody = request.d();

        HttpUrl requestURL = request.a();
        String urlParams = requestURL.m();
        Log.i("URL Params:",urlParams!=null?urlParams:"");

        String mediaType = request.a("Content-Type");
        if ((null!=encryptor) && (null==mediaType || !mediaType.startsWith("image"))) {

            Log.i("Interceptor","Encrypting outbound");

            Buffer buffer = new Buffer();

            // Encrypting the post key values
            if (null!=urlParams && !urlParams.isEmpty()) {
                try {
                    buffer.b(urlParams.replaceAll("&", "\n").getBytes("UTF-8"));
                } catch (Exception e) {
                    Log.i("Interceptor", "Failed to Encrypt outbound Request Params");
                }
            }

            if (null != requestBody) {
                requestBody.writeTo(buffer);
            }

            if (buffer.b() > 0) {
                Log.i("Request Data:\n", buffer.u().p());

                try {
                    if ("true".equalsIgnoreCase(request.a("BASE64Encode"))) {
                        String encrypted = encryptor.encryptToBase64(buffer.a(Charset.forName("UTF-8")));
                        Log.i("Request Data:", encrypted);
                        requestBody = RequestBody.create(null == requestBody ? DataProvider.formMediaType : requestBody.a(), encrypted);
                    } else {
                        byte[] encrypted = encryptor.encryptBytes(buffer.s());
                        requestBody = RequestBody.create(null == requestBody ? DataProvider.formMediaType : requestBody.a(), encrypted);
                    }

                } catch (Exception e) {
                    Log.i("Interceptor", "Failed to Encrypt outbound Request body");
                }
            }

            HttpUrl url = new HttpUrl.Builder()
                    .a(requestURL.c())
                    .d(requestURL.g())
                    .a(requestURL.h())
                    .e(requestURL.i())
                    .c();

            Response response = chain.proceed(
                    new Request.Builder().url(url)
                            .a(request.f())
                            .a(request.c())
                            .b("X-LORRANIX-E", "QUVT")
                            .method(request.b(), requestBody)
                            .b()
            );


            String respEncFlag = response.a("X-LORRANIX-E");
            if (null != respEncFlag)
            {
                Log.i("Interceptor","Encrypted Response ");
                // Decrypt the response
                if (null != encryptor) {
                    Log.i("Interceptor", "Decrypting Response ....");

                    MediaType contentType = response.h().a();
                    BufferedSource source = response.h().c();
                    source.b(Long.MAX_VALUE);
                    Buffer requestBuffer = source.c();
                    String decrypted = null;
                    if ("true".equalsIgnoreCase(response.a("BASE64Encode"))) {
                        String  encryptedData = requestBuffer.p();
                        decrypted = encryptor.decryptBase64(encryptedData);
                    } else {
                        byte[] encryptedBuffer = requestBuffer.s();
                        decrypted = encryptor.decryptToString(encryptedBuffer);
                    }
                    ResponseBody decryptedRespBody = ResponseBody.create(contentType, null == decrypted ? "" : decrypted);

                response = response.i()
                    .body(decryptedRespBody)
                    .a();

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

        Log.i("Interceptor","No Encryption/Decryption request/response");
        return chain.proceed(request);
    }


}
