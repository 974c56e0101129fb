/*
 * Resolves the package's launch intent, loads its component class as an Activity and builds it
 * with that intent, after starting BackendServer. Once the main looper is idle, it walks the decor
 * view for visible buttons, the options menu for visible items and their submenus, and the
 * nar_view list for each group's child names, printing each list on one line. Finally it draws the
 * decor view into a bitmap of its laid-out size and writes it as a PNG.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import app.map.overlay.MapFeature;
import app.map.overlay.StyleList;

import backend.BackendServer;

import java.io.FileOutputStream;

import kr.co.priralix.belrario.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host does: the backend stand-in, then the manifest's launcher activity in the
 * application that the manifest names. Prints what the main screen shows and saves it as target/start-screen.png.
 * Not one of the tests: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.start();
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(main, launcher).setup().get();
        // Runs the work posted during setup before the screen is read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
        System.out.println("screen:      " + main.getName() + " \"" + screen.getTitle() + "\"");
        StringBuilder buttons = new StringBuilder();
        collectButtons(screen.getWindow().getDecorView(), buttons);
        System.out.println("buttons:     " + buttons);
        Menu menu = shadowOf(screen).getOptionsMenu();
        StringBuilder items = new StringBuilder();
        collectItems(menu, items, "");
        System.out.println("menu:        " + items);
        // The casts require nar_view to be an ExpandableListView whose groups are StyleList and
        // whose children are MapFeature.
        ExpandableListAdapter layers = ((ExpandableListView) screen.findViewById(R.id.nar_view)).getExpandableListAdapter();
        for (int g = 0; g < layers.getGroupCount(); g++) {
            StringBuilder group = new StringBuilder();
            for (int c = 0; c < layers.getChildrenCount(g); c++) {
                group.append(c > 0 ? ", " : "").append(((MapFeature) layers.getChild(g, c)).name);
            }
            String label = ((StyleList) layers.getGroup(g)).label;
            // A group with no label prints under a fixed placeholder.
            System.out.println("layers:      " + (label == null ? "(기본)" : label) + ": " + group);
        }

        View root = screen.getWindow().getDecorView();
        // Uses the laid-out size; createBitmap throws IllegalArgumentException if the width or
        // height is 0.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot:  target/start-screen.png");
    }

    private static void collectButtons(View view, StringBuilder out) {
        // Skips an INVISIBLE or GONE view together with all its children, so buttons inside a
        // hidden parent are not listed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            out.append(out.length() > 0 ? ", " : "").append(((Button) view).getText());
        }
        // Rows of an ExpandableListView are not searched; the layer list is printed separately
        // below.
        if (view instanceof ViewGroup && !(view instanceof ExpandableListView)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectButtons(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static void collectItems(Menu menu, StringBuilder out, String prefix) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // A hidden item's submenu is skipped as well.
            if (!item.isVisible()) continue;
            out.append(out.length() > 0 ? ", " : "").append(prefix).append(item.getTitle());
            // The prefix replaces rather than extends: an item "B" under "A" prints "A > B", but
            // one level deeper only the nearest parent's title shows.
            if (item.hasSubMenu()) collectItems(item.getSubMenu(), out, item.getTitle() + " > ");
        }
    }
}
