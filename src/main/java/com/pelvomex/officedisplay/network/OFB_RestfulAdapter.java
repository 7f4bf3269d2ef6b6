/*
 * Builds and caches the OkHttp client and the Retrofit OFB_Interface for the OfficeBox server
 * address kept in preferences. getInterface lazily creates one shared interface, while
 * getNewInterface always rebuilds both the client and the interface and replaces the cached ones.
 * Each client gets a cookie jar, 15-second timeouts and the TLS setup from configureClient. The
 * server string is also used to build direct thumbnail and download URLs.
 */
package com.pelvomex.officedisplay.network;

import com.pelvomex.officedisplay.MyApplication;
import com.pelvomex.officedisplay.utils.PreferenceHelper;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class OFB_RestfulAdapter {
    /**
     * Values in seconds, applied in makeOkHttpClient.
     */
    public static final int CONNECT_TIMEOUT = 15;
    public static final int WRITE_TIMEOUT = 15;
    public static final int READ_TIMEOUT = 15;

    /**
     * Cached by getInterface and replaced by getNewInterface.
     */
    private static OFB_Interface Interface;

    private static OkHttpClient client;

    /**
     * Read once when the class loads; after that, only setOfficeboxServer and the scheme fix below
     * change it.
     */
    private static String OFFICEBOX_SERVER = PreferenceHelper.getString(PreferenceHelper.officebox_ip, "");

    /**
     * Changes only the in-memory address and does not rebuild the cached Interface, so the new
     * address takes effect through getNewInterface or a first getInterface call.
     */
    public static void setOfficeboxServer(String address){
        OFFICEBOX_SERVER = address;
    }

    public static synchronized OkHttpClient getClient() {
        if (client == null) {
            client = makeOkHttpClient();
        }
        return client;
    }

    public static synchronized OFB_Interface getInterface(){
        if (Interface == null) {
            if(!(OFFICEBOX_SERVER.contains("http://") || OFFICEBOX_SERVER.contains("https://"))){
                PreferenceHelper.putString(PreferenceHelper.officebox_ip, "https://"+OFFICEBOX_SERVER);
                OFFICEBOX_SERVER = "https://"+OFFICEBOX_SERVER;
            }
            // Reuses the shared client, creating it on first use.
            client = getClient();
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(OFFICEBOX_SERVER)
                    .client(client)
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            Interface = retrofit.create(OFB_Interface.class);
        }
        return Interface;
    }

    public static synchronized OFB_Interface getNewInterface(){
        if(!(OFFICEBOX_SERVER.contains("http://") || OFFICEBOX_SERVER.contains("https://"))){
            PreferenceHelper.putString(PreferenceHelper.officebox_ip, "https://"+OFFICEBOX_SERVER);
            OFFICEBOX_SERVER = "https://"+OFFICEBOX_SERVER;
        }
        // Always builds a new client and overwrites the shared one, so later getClient calls
        // return this client.
        client = makeOkHttpClient();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(OFFICEBOX_SERVER)
                .client(client)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        Interface = retrofit.create(OFB_Interface.class);
        return Interface;
    }

    static synchronized OkHttpClient makeOkHttpClient() {
        // Each client gets its own cookie store built from the application instance, and
        // ACCEPT_ALL keeps every cookie the server sets.
        PersistentCookieStore cookieStore = new PersistentCookieStore(MyApplication.getInstance());
        CookieManager cookieManager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);

        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

        //https의 인증문제 해결
        OkHttpClient.Builder ClientBuilder = configureClient(new OkHttpClient().newBuilder());
        // The TLS settings from configureClient come first, then the timeouts and the cookie jar.
        return ClientBuilder
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .cookieJar(new JavaNetCookieJar(cookieManager))
                .build();
    }

    //https의 인증문제 해결
    public static OkHttpClient.Builder configureClient(final OkHttpClient.Builder builder) {
        final TrustManager[] certs = new TrustManager[]{new X509TrustManager() {

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            @Override
            public void checkServerTrusted(final X509Certificate[] chain,
                                           final String authType) {
            }

            @Override
            public void checkClientTrusted(final X509Certificate[] chain,
                                           final String authType) {
            }
        }};

        // If getInstance or init throws, ssl stays null and getSocketFactory below throws
        // NullPointerException; the second catch swallows it, so the builder is returned with
        // OkHttp's default TLS settings.
        SSLContext ssl = null;
        try {
            ssl = SSLContext.getInstance("TLS");
            // Null trust managers take the platform's own, so only a certificate that the device
            // trusts is accepted.
            ssl.init(null, null, new SecureRandom());
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        }

        try {
            final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(final String hostname, final SSLSession session) {
                    // Hands every hostname check to the platform's default verifier.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };

            builder.sslSocketFactory(ssl.getSocketFactory()).hostnameVerifier(hostnameVerifier);
        } catch (final Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    public static String getThumbnailUrl(String file_id){
        return OFFICEBOX_SERVER + "/app/item/image/" + file_id + "/300";
    }

    public static String getOriginalUrl(String file_id){
        return OFFICEBOX_SERVER + "/app/item/download/" + file_id;
    }
}
