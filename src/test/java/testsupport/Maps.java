/*
 * Builds a running FragmentActivity, adds a SupportMapFragment to its content with commitNow, asks
 * for the map through getMapAsync and idles the main looper so the callback can run. It returns
 * whatever the callback stored, or null if the callback had not run by then.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;

/** A map as the app gets one: a SupportMapFragment in a running activity, answered through getMapAsync. */
public final class Maps {
    private Maps() {
    }

    public static GoogleMap newMap() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SupportMapFragment fragment = new SupportMapFragment();
        // commitNow attaches the fragment at once, so it is in place before getMapAsync is called.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // A one-element array lets the callback store the map.
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }
}
