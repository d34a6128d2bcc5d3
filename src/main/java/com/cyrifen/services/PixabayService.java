/*
 * Retrofit interface for image search; the path fixes the key parameter and 160 results per page,
 * and the caller supplies the search terms and page number.
 */
package com.cyrifen.services;

import com.cyrifen.services.response.PixabaySearchResult;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface PixabayService {

    @GET("/api/?key=YOUR_PIXABAY_API_KEY&per_page=160")
    Observable<PixabaySearchResult> searchPixaImages(@Query("q") String query, @Query("page") int page);


}
