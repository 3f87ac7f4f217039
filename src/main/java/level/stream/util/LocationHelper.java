package level.stream.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/**
 * Finds the city of the device's last known location.
 */
public class LocationHelper {

    public interface FetchLocalityCallback {
        /**
         * Called on the main thread; locality is null when the geocoder knows no city there.
         */
        void onCityFetched(String locality, Location location);
    }

    /**
     * Takes the newest last known location of the enabled providers and looks up its city on a
     * background thread. Without any known location the callback is not called.
     */
    public static void fetchLocation(Context context, final FetchLocalityCallback callback) {
        final Context appContext = context.getApplicationContext();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Location location = getLastKnownLocation(appContext);
                if (location == null) {
                    Logger.log("No last known location");
                    return;
                }
                final String locality = getLocality(appContext, location);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onCityFetched(locality, location);
                    }
                });
            }
        }).start();
    }

    private static Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    private static String getLocality(Context context, Location location) {
        try {
            List<Address> addresses = new Geocoder(context)
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty())
                return addresses.get(0).getLocality();
        } catch (IOException e) {
            Logger.log("Geocoder failed: " + e.getMessage());
        }
        return null;
    }
}
