/*
 * Builds one Retrofit instance with a scalars converter on first use and returns it after that.
 * Feed requests pass absolute URLs, so the base URL only satisfies the builder.
 */
package app.feed;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public abstract class RetrofitHolder {
    private  static Retrofit retrofit;
    public static Retrofit getRetrofit() {
        if(retrofit == null){
            retrofit = new Retrofit.Builder()
                    .baseUrl("https://placeholder.com/")
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .build();
        }
        return  retrofit;
    }
}
