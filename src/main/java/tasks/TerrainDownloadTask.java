package tasks;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.opengl.GLES20;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.math.Vector2;
import app.math.Vector3;
import app.model.TriangleMesh;
import app.model2.Conversation;
import app.model2.EntityRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.priralix.argeo.core.ProjectionTransformer;
import kr.co.priralix.belrario.SecretConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the ground around the parcel whose fid is the Conversation's title, as 3D GeoJSON, projects it
 * into the model coordinates of the AR and 3D screens, and hands it on: the ground and the parcel (in the
 * colour kept under its fid, if any) become the Conversation's messages, the Conversation goes into the
 * EntityRegistry, and ACTION.PUBLIC announces it with ACTION set to the Conversation's category.
 */
public class TerrainDownloadTask extends AsyncTask<Conversation, Void, Conversation> {
    private static final String TAG = TerrainDownloadTask.class.getName();
    private static final float PARCEL_LIFT = 0.5f;
    private final Context context;

    public TerrainDownloadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Conversation doInBackground(Conversation... conversations) {
        Conversation conversation = conversations[0];
        try {
            URL url = new URL(SecretConstants.secret6 + "/terrain?crs=EPSG:4326&pnu="
                    + URLEncoder.encode(String.valueOf(conversation.title), "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            JSONObject terrain;
            try (InputStream in = connection.getInputStream()) {
                terrain = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } finally {
                connection.disconnect();
            }
            if (terrain.optBoolean("hasError") || isCancelled()) return null;
            List<Vector3> ground = new ArrayList<>(), parcel = new ArrayList<>();
            JSONArray features = terrain.getJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.getJSONObject(i);
                boolean isParcel = "parcel".equals(feature.getJSONObject("properties").optString("kind"));
                List<Vector3> ring = project(feature.getJSONObject("geometry").getJSONArray("coordinates").getJSONArray(0),
                        isParcel ? PARCEL_LIFT : 0);
                List<Vector3> mesh = isParcel ? parcel : ground;
                // each polygon is split into a fan of triangles about its first point, each triangle with
                // points of its own, since a mesh keeps and moves its points by reference
                for (int k = 1; k + 1 < ring.size(); k++) {
                    mesh.add(ring.get(0).copy());
                    mesh.add(ring.get(k).copy());
                    mesh.add(ring.get(k + 1).copy());
                }
            }
            String colour = conversation.getExtra(conversation.title);
            conversation.addMessage(new TriangleMesh(ground.toArray(new Vector3[0]), GLES20.GL_TRIANGLES, Color.rgb(0x9e, 0x9d, 0x89)));
            conversation.addMessage(new TriangleMesh(parcel.toArray(new Vector3[0]), GLES20.GL_TRIANGLES,
                    colour != null ? Color.parseColor(colour) : Color.rgb(0xff, 0x47, 0x57)));
            return conversation;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            Log.e(TAG, "terrain download failed", e);
            return null;
        }
    }

    /** The ring's points in model coordinates, without the closing point. */
    private static List<Vector3> project(JSONArray coordinates, float lift) throws JSONException {
        List<Vector3> points = new ArrayList<>();
        for (int i = 0; i < coordinates.length() - 1; i++) {
            JSONArray c = coordinates.getJSONArray(i);
            Vector2 xy = new Vector2((float) c.getDouble(0), (float) c.getDouble(1));
            ProjectionTransformer.getSharedInstance().forward(xy);
            points.add(new Vector3(xy.x, xy.y, (float) c.optDouble(2, 0) + lift));
        }
        return points;
    }

    @Override
    protected void onPostExecute(Conversation conversation) {
        if (conversation == null) {
            Toast.makeText(context, "지형 정보를 불러오지 못했습니다.", Toast.LENGTH_LONG).show();
            return;
        }
        EntityRegistry.getInstance().putEntry(conversation);
        Intent intent = new Intent("ACTION.PUBLIC");
        intent.putExtra("ACTION", conversation.category);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
