/*
 * Hands out Retrofit service proxies from two lazily built, process-wide adapters: one for the
 * countdown backend and one for Pixabay. Both use 60-second connect and read timeouts, a Gson
 * converter with a fixed date pattern and an RxJava call adapter. Base URLs come from system
 * properties, with defaults. The get methods return null instead of throwing when building fails.
 * AccountService is kept as a single instance.
 */
package com.cyrifen.services;

import android.content.Context;

import com.cyrifen.main.AppContext;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ServicesHandler {

    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final String API_URL = System.getProperty("countdown.api.url", "http://devserver.example:3000");
    private static final String PIXA_API_URL = System.getProperty("pixabay.api.url", "https://pixabay.com");
    /**
     * Created on first request and reused for every later service.
     */
    private static Retrofit restAdapter;
    private static Retrofit pixaRestAdapter;
    private static AccountService accountService = null;

    private static Retrofit getRestAdapter() {
        if (restAdapter == null) {
            OkHttpClient okHttpClient =  new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            // Dates use the pattern yyyy-MM-dd'T'HH:mm:ss followed by a general time zone.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssz").create();

            restAdapter = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .baseUrl(API_URL)
                    .build();
        }
        return restAdapter;
    }

    private static Retrofit getPixabayRestAdapter() {
        if (pixaRestAdapter == null) {
            OkHttpClient okHttpClient =  new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssz").create();

            pixaRestAdapter = new Retrofit.Builder()
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .client(okHttpClient)
                    .baseUrl(PIXA_API_URL)
                    .build();
        }
        return pixaRestAdapter;
    }
    public static PixabayService getPixabayService() {
        PixabayService pixabayService = null;
        try {
            if (pixaRestAdapter == null) {
                pixaRestAdapter = getPixabayRestAdapter();
            }
            // Retrofit creates a new proxy on each call, all backed by the shared adapter.
            pixabayService = pixaRestAdapter.create(PixabayService.class);
        } catch (Exception e) {
            // Any exception while building the adapter or proxy yields null, which is why
            // AccountService checks for null before use.
            return null;
        }

        return pixabayService;
    }


    public static CountdownService getCountdownService() {
        CountdownService countdownService = null;
        try {
            if (restAdapter == null) {
                restAdapter = getRestAdapter();
            }
            countdownService = restAdapter.create(CountdownService.class);
        } catch (Exception e) {
            return null;
        }
        return countdownService;
    }


    /**
     * The first call's arguments are kept; later calls return that instance and ignore their own
     * context and appContext.
     */
    public static AccountService getAccountService(Context context, AppContext appContext) {
        if (accountService == null) {
            accountService = new AccountService(context, appContext);
        }
        return accountService;
    }
}
