/*
 * Builds a fresh Retrofit RestAdapter on every call, pointed at the backend base URL, whose Gson
 * converter turns JSON replies into the model classes the callers receive.
 */
package level.stream.net;

import com.google.gson.Gson;

import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Builds Retrofit clients of the backend API.
 */
public class ServiceGenerator {
    public static final String API_BASE_URL = "http://api.stream.example";

    public static <S> S createService(Class<S> serviceClass) {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(API_BASE_URL)
                .setConverter(new GsonConverter(new Gson()))
                .build();
        return restAdapter.create(serviceClass);
    }
}
