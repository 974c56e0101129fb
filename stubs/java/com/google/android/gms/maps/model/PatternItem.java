/* Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): a dash, dot or gap of a stroke. */
package com.google.android.gms.maps.model;

public class PatternItem {
}
