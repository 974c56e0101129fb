/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here). */
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
}
