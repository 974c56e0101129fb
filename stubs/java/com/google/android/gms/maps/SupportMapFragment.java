/*
 * Stand-in for the Google Maps SDK (the map renderer and Play services are absent here): the map's fragment.
 * Its view draws the map's shapes and markers plainly (no tiles), pans on a drag and hands a tap to the map.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;

import java.util.List;

public class SupportMapFragment extends Fragment {
    private MapView view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) view = new MapView(inflater.getContext());
        return view;
    }

    /** Answers on the main looper, once the fragment has its view. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (view == null) view = new MapView(requireContext());
            callback.onMapReady(view.map);
        });
    }

    private static final class MapView extends View {
        final GoogleMap map = new GoogleMap(this);
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int slop;
        private float downX, downY, lastX, lastY;
        private boolean dragging;

        MapView(Context context) {
            super(context);
            slop = ViewConfiguration.get(context).getScaledTouchSlop();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only a one-finger drag pans the map here. The SDK's map view also handles pinch and
            // double-tap zoom, rotation, tilt and fling.
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getX();
                    downY = lastY = event.getY();
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE:
                    dragging |= Math.hypot(event.getX() - downX, event.getY() - downY) > slop;
                    if (dragging) {
                        Projection projection = map.getProjection();
                        Point centre = projection.toScreenLocation(map.getCameraPosition().target);
                        LatLng target = projection.fromScreenLocation(new Point(
                                Math.round(centre.x - (event.getX() - lastX)), Math.round(centre.y - (event.getY() - lastY))));
                        map.moveCamera(CameraUpdateFactory.newLatLng(target));
                        lastX = event.getX();
                        lastY = event.getY();
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                    if (!dragging) {
                        performClick();
                        map.tap(Math.round(event.getX()), Math.round(event.getY()));
                    }
                    return true;
                default:
                    return super.onTouchEvent(event);
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        /**
         * This stub paints polygons, then polylines, then markers, each in the order added, and
         * ignores zIndex. It draws no ground or tile overlays, and map types change only the
         * background colour. The SDK orders by zIndex and draws all of these.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE ? Color.rgb(0x4e, 0x5b, 0x45) : Color.rgb(0xee, 0xee, 0xe6));
            Projection projection = map.getProjection();
            for (Polygon polygon : map.getPolygons()) {
                if (!polygon.isVisible()) continue;
                Path path = path(projection, polygon.getPoints(), true);
                for (List<LatLng> hole : polygon.getHoles()) path.addPath(path(projection, hole, true));
                path.setFillType(Path.FillType.EVEN_ODD);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                stroke(canvas, path, polygon.getStrokeColor(), polygon.getStrokeWidth());
            }
            for (Polyline line : map.getPolylines()) {
                if (line.isVisible()) stroke(canvas, path(projection, line.getPoints(), false), line.getColor(), line.getWidth());
            }
            for (Marker marker : map.getMarkers()) {
                if (!marker.isVisible()) continue;
                Point at = projection.toScreenLocation(marker.getPosition());
                float left = at.x - marker.getAnchorU() * marker.getIcon().getWidth();
                float top = at.y - marker.getAnchorV() * marker.getIcon().getHeight();
                if (marker.getIcon().bitmap != null) {
                    canvas.drawBitmap(marker.getIcon().bitmap, left, top, null);
                } else {
                    paint.setStyle(Paint.Style.FILL);
                    // The default marker is a plain red oval here rather than the SDK's pin, and
                    // any hue given to defaultMarker is lost.
                    paint.setColor(Color.rgb(0xe5, 0x39, 0x35));
                    canvas.drawOval(left, top, left + marker.getIcon().getWidth(), top + marker.getIcon().getHeight(), paint);
                }
            }
        }

        private Path path(Projection projection, List<LatLng> points, boolean close) {
            Path path = new Path();
            for (int i = 0; i < points.size(); i++) {
                Point p = projection.toScreenLocation(points.get(i));
                if (i == 0) path.moveTo(p.x, p.y); else path.lineTo(p.x, p.y);
            }
            if (close) path.close();
            return path;
        }

        private void stroke(Canvas canvas, Path path, int color, float width) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(color);
            paint.setStrokeWidth(width);
            canvas.drawPath(path, paint);
        }
    }
}
