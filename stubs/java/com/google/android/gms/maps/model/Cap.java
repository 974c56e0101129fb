/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): how a polyline ends. */
package com.google.android.gms.maps.model;

public class Cap {
}
