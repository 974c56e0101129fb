package tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.math.Vector2;
import app.model.TriangleMesh;
import app.model2.Conversation;
import app.model2.EntityRegistry;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

import kr.co.priralix.belrario.ARActivity;
import kr.co.priralix.belrario.SecretConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import testsupport.Waiting;

@RunWith(RobolectricTestRunner.class)
public class TerrainDownloadTaskTest {
    private final List<String> actions = new ArrayList<>();

    /** A download for the AR screen, as MainActivity's location button starts it. */
    public static Conversation forAr(String fid) {
        Conversation conversation = new Conversation(ARActivity.class.getName());
        conversation.category = ARActivity.class.getName();
        conversation.author = new Vector2(127.4903f, 37.4899f);
        conversation.title = fid;
        conversation.putExtra(fid, "#FF4757");
        return conversation;
    }

    @Before
    public void setUp() throws Exception {
        BackendServer.start();
        SecretConstants.initSecrets();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getStringExtra("ACTION"));
            }
        }, new IntentFilter("ACTION.PUBLIC"));
    }

    @Test
    public void theGroundAroundAParcelIsHandedToTheScreenThatAskedForIt() throws Exception {
        new TerrainDownloadTask(RuntimeEnvironment.getApplication()).execute(forAr("4183025021100120000"));
        Waiting.until(() -> !actions.isEmpty());
        assertEquals(ARActivity.TAG, actions.get(0));
        Conversation entry = (Conversation) EntityRegistry.getInstance().takeEntry(ARActivity.class.getName());
        assertEquals(2, entry.getMessages().size());
        TriangleMesh parcel = (TriangleMesh) entry.getMessages().get(1);
        // the parcel lies around (1,000,000 - 884, 2,000,000 - 56,600) in EPSG:5179 metres, on the ground
        assertEquals(1000000 - 860, parcel.getBoundingBox().getCenter().x, 40);
        assertEquals(2000000 - 56580, parcel.getBoundingBox().getCenter().y, 40);
        assertTrue(parcel.getBoundingBox().getMin().z > 10);
    }

    @Test
    public void anUnknownParcelEndsWithoutAnEntry() throws Exception {
        new TerrainDownloadTask(RuntimeEnvironment.getApplication()).execute(forAr("4183099999100010000"));
        Waiting.until(() -> ShadowToast.getLatestToast() != null);
        assertNull(EntityRegistry.getInstance().takeEntry(ARActivity.class.getName()));
        assertTrue(actions.isEmpty());
    }
}
