/*
 * Declares a GET of a full feed URL with optional conditional headers; null header values are left
 * out.
 */
package app.feed;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Url;

public interface FeedService {
    @GET
    Call<ResponseBody> fetchFeed(@Url String url, @Header("If-None-Match") String etag, @Header("If-Modified-Since") String lastModified);
}
