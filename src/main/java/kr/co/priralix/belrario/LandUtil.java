/*
 * Static helpers for a land-lot map app. They convert GeoJSON features into Google Maps polygon
 * options and spherical areas, hit-test and centre map polygons, and build rounded-rectangle and
 * speech-bubble paths. They also format amounts with Korean unit suffixes, turn lot strings and
 * land-use abbreviations into display text, keep a per-install id, and show dialogs, launch links
 * and vibrate. GeoJSON flows from findLeafPolygons, which flattens a feature into polygons, into
 * calculateArea or toPolygonOptions; both read ring 0 as the shell and later rings as holes. State
 * shared across calls is the public numberFormat, the owner id kept in SharedPreferences, and four
 * lookup maps built at class load and only read afterwards.
 */
package kr.co.priralix.belrario;


import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolygonOptions;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.cocoahero.android.geojson.Feature;
import com.cocoahero.android.geojson.Geometry;
import com.cocoahero.android.geojson.MultiPolygon;
import com.cocoahero.android.geojson.Polygon;
import com.cocoahero.android.geojson.Position;
import com.cocoahero.android.geojson.Ring;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

public abstract class LandUtil {
    /**
     * Groups thousands and keeps at most one decimal digit, dropping a trailing zero: 1234.56
     * formats as "1,234.6" and 5.0 as "5".
     */
    public static DecimalFormat numberFormat = new DecimalFormat("#,##0.#");

    /**
     * Returns the centre of the bounding box of the outer ring's points, not the area-weighted
     * centroid, and holes are ignored. With no points the extremes stay at plus and minus
     * Double.MAX_VALUE and their sums cancel, giving (0, 0).
     */
    static LatLng polygonCenter(com.google.android.gms.maps.model.Polygon poly) {
        double minx = Double.MAX_VALUE;
        double maxx = -Double.MAX_VALUE;
        double miny = Double.MAX_VALUE;
        double maxy = -Double.MAX_VALUE;

        for (LatLng v : poly.getPoints()) {
            if (minx > v.longitude) minx = v.longitude;
            if (miny > v.latitude) miny = v.latitude;
            if (maxx < v.longitude) maxx = v.longitude;
            if (maxy < v.latitude) maxy = v.latitude;
        }

        return new LatLng((miny + maxy) / 2, (minx + maxx) / 2);
    }

    /**
     * Builds a closed clockwise outline starting just right of the top-left corner. Each corner
     * argument is halved into the distance where the curve starts, with the corner itself as the
     * quadratic control point: lt = 20 bends from (left, top + 10) to (left + 10, top). A negative
     * corner value is clamped to 0, which gives a square corner.
     */
    public static Path roundedRectPath(RectF rect, float lt, float rt, float rb, float lb) {
        Path path = new Path();
        if (lt < 0) lt = 0;
        if (rt < 0) rt = 0;
        if (lb < 0) lb = 0;
        if (rb < 0) rb = 0;

        path.moveTo(rect.left + lt / 2, rect.top);
        path.lineTo(rect.right - rt / 2, rect.top);
        path.quadTo(rect.right, rect.top, rect.right, rect.top + rt / 2);
        path.lineTo(rect.right, rect.bottom - rb / 2);
        path.quadTo(rect.right, rect.bottom, rect.right - rb / 2, rect.bottom);
        path.lineTo(rect.left + lb / 2, rect.bottom);
        path.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - lb / 2);
        path.lineTo(rect.left, rect.top + lt / 2);
        path.quadTo(rect.left, rect.top, rect.left + lt / 2, rect.top);
        path.close();

        return path;
    }

    /**
     * Same outline as roundedRectPath, plus a triangle on the bottom edge at its horizontal
     * middle. The base spans tail on each side of the middle and the tip lies tail below
     * rect.bottom, outside rect. tail is not clamped, so a negative value points the tip inward.
     */
    public static Path speechBubblePath(RectF rect, float lt, float rt, float rb, float lb, float tail) {
        Path path = new Path();
        if (lt < 0) lt = 0;
        if (rt < 0) rt = 0;
        if (lb < 0) lb = 0;
        if (rb < 0) rb = 0;

        path.moveTo(rect.left + lt / 2, rect.top);
        path.lineTo(rect.right - rt / 2, rect.top);
        path.quadTo(rect.right, rect.top, rect.right, rect.top + rt / 2);
        path.lineTo(rect.right, rect.bottom - rb / 2);
        path.quadTo(rect.right, rect.bottom, rect.right - rb / 2, rect.bottom);
        path.lineTo((rect.left + rect.right) / 2 + tail, rect.bottom);
        path.lineTo((rect.left + rect.right) / 2, rect.bottom + tail);
        path.lineTo((rect.left + rect.right) / 2 - tail, rect.bottom);
        path.lineTo(rect.left + lb / 2, rect.bottom);
        path.quadTo(rect.left, rect.bottom, rect.left, rect.bottom - lb / 2);
        path.lineTo(rect.left, rect.top + lt / 2);
        path.quadTo(rect.left, rect.top, rect.left + lt / 2, rect.top);
        path.close();

        return path;
    }

    /**
     * A point counts as inside only if it lies in the outer ring and in none of the holes, so a
     * point inside a hole returns false. Passing false for geodesic makes PolyUtil treat edges as
     * rhumb lines, not great-circle arcs.
     */
    static boolean containsPoint(com.google.android.gms.maps.model.Polygon poly, LatLng point) {
        if (PolyUtil.containsLocation(point, poly.getPoints(), false)) {
            for (List<LatLng> hole : poly.getHoles()) {
                if (PolyUtil.containsLocation(point, hole, false)) return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Plain Euclidean distance in whatever units the coordinates carry; with latitude and
     * longitude the result is in degrees, not metres.
     */
    public static double distance(double x1, double y1, double x2, double y2) {
        double dx = x1 - x2;
        double dy = y1 - y2;
        return Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Uses the system display density, not a context's, and the cast truncates: 10 dp at density
     * 2.625 gives 26.25, returned as 26.
     */
    public static int dpToPx(int dp) {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Requires exactly 19 characters, otherwise it throws IllegalArgumentException. Characters
     * 12–15 and 16–19 are parsed as two integers, which drops leading zeros, and the second is
     * appended after a hyphen only when non-zero. A string ending in "00120003" gives "12-3" and
     * one ending in "00120000" gives "12". Non-digits there throw NumberFormatException.
     */
    public static String toLotNumber(String pnu) {
        if (pnu == null || pnu.length() != 19) throw new IllegalArgumentException();

        String number1 = pnu.substring(11, 11 + 4);
        String number2 = pnu.substring(11 + 4, 11 + 4 + 4);

        int i1 = Integer.parseInt(number1);
        int i2 = Integer.parseInt(number2);

        StringBuilder sb = new StringBuilder();
        sb.append(i1);
        if (i2 != 0) sb.append("-").append(i2);

        return sb.toString();
    }

    /**
     * Classes are compared exactly, so subclasses are skipped. A MultiPolygon contributes each
     * direct Polygon child, a lone Polygon contributes itself, and any other geometry type yields
     * an empty list.
     */
    static ArrayList<Polygon> findLeafPolygons(Feature area) {
        ArrayList<Polygon> polys = new ArrayList<>();
        Geometry root = area.getGeometry();
        if (root.getClass() == MultiPolygon.class) {
            MultiPolygon group = (MultiPolygon)root;
            for (Geometry child : group.getPolygons()) {
                if (child.getClass() == Polygon.class) polys.add((Polygon)child);
            }
        }
        else if (root.getClass() == Polygon.class) {
            polys.add((Polygon)root);
        }
        return polys;
    }

    /**
     * The result is in square metres on SphericalUtil's spherical model, and its sign follows the
     * winding of the outer ring, so a caller wanting a size may need the absolute value.
     */
    static double calculateArea(Polygon poly) {
        List<Ring> rings = poly.getRings();
        if (rings.isEmpty()) return 0;

        // Positions become LatLng with latitude first. One list is reused for every ring and
        // cleared before each later ring is read.
        Ring ring = rings.get(0);
        ArrayList<LatLng> points = new ArrayList<>();
        for (Position p : ring.getPositions()) {
            points.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }

        // The result is the first ring's value plus each further ring's value, exactly as
        // SphericalUtil.computeSignedArea returns them: holes wound against the outer ring
        // subtract. An empty ring list gives 0.
        double area= SphericalUtil.computeSignedArea(points);
        for (int i = 1; i < rings.size(); ++i) {
            ring = rings.get(i);
            points.clear();
            for (Position p : ring.getPositions()) {
                points.add(new LatLng(p.getLatitude(), p.getLongitude()));
            }

            area += SphericalUtil.computeSignedArea(points);
        }

        return area;
    }

    /**
     * Uses the same ring layout as calculateArea: ring 0 becomes the shell and every later ring is
     * added as a hole. A polygon with no rings yields null, not empty options, so callers must
     * check before adding the result to a map.
     */
    static PolygonOptions toPolygonOptions(Polygon p) {
        List<Ring> rings = p.getRings();
        if(rings.isEmpty()) return null;
        Ring ring = rings.get(0);
        ArrayList<LatLng> shell = new ArrayList<>();
        for (Position point : ring.getPositions()) {
            shell.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        PolygonOptions options = new PolygonOptions().addAll(shell);

        for (int i = 1; i < rings.size(); ++i) {
            ring = rings.get(i);
            ArrayList<LatLng> hole = new ArrayList<>();
            for (Position point : ring.getPositions()) {
                hole.add(new LatLng(point.getLatitude(), point.getLongitude()));
            }

            options.addHole(hole);
        }

        return options;
    }

    //유저 아이디 생성 파트
    public synchronized static String getOwnerId(Context context) {
        // synchronized on the class so two first-time callers cannot each generate and store a
        // different id. The id lives under key "owner" in the private preferences file "owner"
        // and, once written, is returned on every later call.
        SharedPreferences pref = context.getSharedPreferences("owner", Context.MODE_PRIVATE);
        String uniqueOwnerId = pref.getString("owner", null);
        if (uniqueOwnerId == null) {
            // A random UUID with its hyphens removed, 32 hex characters.
            uniqueOwnerId = UUID.randomUUID().toString().replace("-", "");
            Log.d("unique owner id : ", uniqueOwnerId);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("owner", uniqueOwnerId);
            // apply() writes to disk asynchronously, but the in-memory preferences hold the value
            // at once, so the next call reads the same id.
            edit.apply();
        }
        return uniqueOwnerId;
    }

    /**
     * Maps each single-character land-use abbreviation to its full name; abbreviateLandUse holds
     * exactly the reverse pairs, and a few entries map a name to itself.
     */
    private final static Map<String, String> expandLandUse = new HashMap<String, String>() {{
        put("학", "학교용지");
        put("공", "공원");
        put("광", "광천지");
        put("주", "주유소용지");
        put("철", "철도용지");
        put("구", "구거");
        put("사", "사적지");
        put("제", "제방");
        put("양", "양어장");
        put("유", "유지");
        put("종", "종교용지");
        put("과", "과수원");
        put("목", "목장용지");
        put("원", "유원지");
        put("도", "도로");
        put("염", "염전");
        put("체", "체육용지");
        put("대", "대");
        put("차", "주차장");
        put("창", "창고용지");
        put("장", "공장용지");
        put("답", "답");
        put("잡", "잡종지");
        put("천", "하천");
        put("묘", "묘지");
        put("수", "수도용지");
        put("임", "임야");
        put("전", "전");
    }};

    private final static Map<String, String> abbreviateLandUse = new HashMap<String, String>() {{
        put("학교용지", "학");
        put("공원", "공");
        put("광천지", "광");
        put("주유소용지", "주");
        put("철도용지", "철");
        put("구거", "구");
        put("사적지", "사");
        put("제방", "제");
        put("양어장", "양");
        put("유지", "유");
        put("종교용지", "종");
        put("과수원", "과");
        put("목장용지", "목");
        put("유원지", "원");
        put("도로", "도");
        put("염전", "염");
        put("체육용지", "체");
        put("대", "대");
        put("주차장", "차");
        put("창고용지", "창");
        put("공장용지", "장");
        put("답", "답");
        put("잡종지", "잡");
        put("하천", "천");
        put("묘지", "묘");
        put("수도용지", "수");
        put("임야", "임");
        put("전", "전");
    }};

    /**
     * Maps two-digit codes "01" to "28" onto the same abbreviations; landUseCodeByName holds the
     * reverse pairs, so the two must be edited together.
     */
    private final static Map<String, String> landUseNameByCode = new HashMap<String, String>() {{
        put("01", "전");
        put("02", "답");
        put("03", "과");
        put("04", "목");
        put("05", "임");
        put("06", "광");
        put("07", "염");
        put("08", "대");
        put("09", "장");
        put("10", "학");
        put("11", "차");
        put("12", "주");
        put("13", "창");
        put("14", "도");
        put("15", "철");
        put("16", "제");
        put("17", "천");
        put("18", "구");
        put("19", "유");
        put("20", "양");
        put("21", "수");
        put("22", "공");
        put("23", "체");
        put("24", "원");
        put("25", "종");
        put("26", "사");
        put("27", "묘");
        put("28", "잡");
    }};

    private final static Map<String, String> landUseCodeByName = new HashMap<String, String>() {{
        put("전", "01");
        put("답", "02");
        put("과", "03");
        put("목", "04");
        put("임", "05");
        put("광", "06");
        put("염", "07");
        put("대", "08");
        put("장", "09");
        put("학", "10");
        put("차", "11");
        put("주", "12");
        put("창", "13");
        put("도", "14");
        put("철", "15");
        put("제", "16");
        put("천", "17");
        put("구", "18");
        put("유", "19");
        put("양",  "20");
        put("수", "21");
        put("공", "22");
        put("체", "23");
        put("원", "24");
        put("종", "25");
        put("사", "26");
        put("묘", "27");
        put("잡",  "28");
    }};

    /**
     * Empty click handler for the dialog button; the builder's buttons dismiss the dialog
     * themselves after the listener runs.
     */
    private static void doNothing(DialogInterface dialog, int which) { }

    /**
     * Replaces every occurrence of the first abbreviation found, then stops, so at most one
     * abbreviation is expanded. HashMap key order is unspecified, so when text holds several keys,
     * which one wins can vary. A space goes before the full name only if text had no space: "123대"
     * becomes "123 대". Null or empty text is returned unchanged.
     */
    public static String expandAbbreviations(String text) {
        if (text == null || text.isEmpty()) return text;

        for (String abbr : expandLandUse.keySet()) {
            if (text.contains(abbr)) {
                text = text.replace(abbr, (text.contains(" ") ? "" : " ") + expandLandUse.get(abbr));
                break;
            }
        }
        return text;
    }

    /**
     * Picks a unit by size. Below 1 the value is multiplied by 10000 and shown whole with 원, so
     * 0.5 gives "5,000원". Below 10 it keeps one decimal with 만, so 2.5 gives "2.5만". Below 10000
     * it shows the truncated integer with 만. From 10000 up, the quotient by 10000 takes 억 and the
     * remainder 만: 12345 gives "1억 2,345만" and 20000 gives "2억". Negative input falls into the
     * first branch.
     */
    public static String formatAreaKorean(float areaSqMeters) {
        if (areaSqMeters < 1) {
            DecimalFormat df = new DecimalFormat("###,###");
            return String.format("%s원", df.format(areaSqMeters *  10000));
        }
        else if (areaSqMeters < 10) {
            DecimalFormat df = new DecimalFormat("0.#");
            return String.format("%s만", df.format(areaSqMeters));
        }
        else if (areaSqMeters < 10000) return String.format("%,d만", (int)areaSqMeters);
        else {
            int rem = (int)(areaSqMeters % 10000);
            if (rem > 0) return String.format("%,d억 %,d만", (int)(areaSqMeters / 10000), (int)rem);
            else return String.format("%,d억", (int)(areaSqMeters / 10000));
        }
    }

    /**
     * Divides by the bracket the value falls in. Below 100 it is shown as is with 만, below 1000
     * divided by 100 with 백, below 10000 divided by 1000 with 천, and otherwise divided by 10000
     * with 억. For example, 2500 gives "2.5천" and 35000 gives "3.5억", with at most one decimal and
     * grouped thousands.
     */
    public static String formatPriceKorean(float priceKrw) {
        DecimalFormat df = new DecimalFormat("###,###.#");
        if (priceKrw < 100) return String.format("%s만", df.format(priceKrw));
        else if (priceKrw < 1000) return String.format("%s백", df.format(priceKrw / 100.0));
        else if (priceKrw < 10000) return String.format("%s천", df.format(priceKrw / 1000.0));
        else return String.format("%s억", df.format(priceKrw / 10000.0));
    }

    public static void showAlertDialog(Context context, String title, String message) {
        // The style comes from app resources, and the single positive button only closes the
        // dialog.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(context, R.style.AlertDialogStyle);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("닫기", (dialogInterface, i) -> doNothing(dialogInterface, i));
        alertDialogBuilder.show();
    }

    /**
     * Starts the app that a link's intent asks for, such as the dialer for tel: or a mail app for
     * mailto:. On a device without one nothing starts.
     */
    public static void startLinkActivity(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LandUtil.class.getName(), "No app for " + intent.getData(), e);
        }
    }

    /**
     * Gives one 50 ms pulse and does nothing if no vibrator service is returned. From Android O
     * the amplitude is set to 10 on the 1–255 scale; older versions take only a duration.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(50, 10));
        } else {
            vibrator.vibrate(50);
        }
    }
}
