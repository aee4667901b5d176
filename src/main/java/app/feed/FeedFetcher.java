/*
 * Fetches an RSS feed asynchronously and fills the given item by parsing the response body. The
 * result is reported through the listener: onSuccess after a parse, onFailure on a parse error, a
 * network failure or a non-304 error code, and only a log line on HTTP 304.
 */
package app.feed;

import rss.FeedItem;
import rss.FeedParser;
import rss.LoadListener;

import java.net.HttpURLConnection;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FeedFetcher {

    // The validators of the last feed read, and its address: they are sent only when that feed is fetched again
    private String etag = null;
    private String lastModified = null;
    private String url = null;

    public void fetch(final FeedItem item, final LoadListener listener) {
        FeedService service = RetrofitHolder.getRetrofit().create(FeedService.class);
        // For a different URL the validators are sent as null, and Retrofit leaves those headers
        // out, so a new feed is requested unconditionally.
        boolean same = item.getUrl().equals(url);
        Call<ResponseBody> call = service.fetchFeed(item.getUrl(), same ? etag : null, same ? lastModified : null);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    // Either header may be missing and is then stored as null, so the next fetch
                    // of this URL leaves that header out.
                    etag = response.headers().get("ETag");
                    lastModified = response.headers().get("Last-Modified");
                    url = item.getUrl();
                    try {
                        String body = response.body().string();
                        FeedParser parser = new FeedParser();
                        parser.setFeedItem(item);
                        parser.parse(body);
                        listener.onSuccess(item);
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onFailure("Failed to read RSS feed");
                    }
                } else if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    listener.log("Feed has not changed since the last fetch.");

                } else {
                    listener.log("Error");
                    listener.onFailure("Failed to fetch RSS feed: HTTP " + response.code());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.log("Failed to fetch RSS feed" + t);
                listener.onFailure("Failed to fetch RSS feed");
            }
        });
    }
}
