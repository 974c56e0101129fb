/*
 * Wires a Firebase component runtime whose executor runs tasks on the calling thread. It adds the
 * application context, two version contributions and VersionComponent, then checks the single
 * string VersionProvider publishes.
 */
package component;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionComponentTest {

    @Test
    public void publishesEveryContributedVersionAsNameSlashVersionJoinedBySpaces() {
        ComponentRuntime runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(RuntimeEnvironment.getApplication(), Context.class))
                .addComponent(ComponentFactory.versionComponent("fire-core", "21.0.0"))
                .addComponent(ComponentFactory.contextComponent("android-target-sdk",
                        context -> String.valueOf(((Context) context).getApplicationInfo().targetSdkVersion)))
                .addComponent(VersionComponent.component())
                .build();

        // The string is split on spaces and compared as a set, so only the entries are checked,
        // not their order. The SDK entry is computed from the context, so 34 must be the
        // targetSdkVersion the Robolectric application reports.
        String published = runtime.get(VersionProvider.class).getVersion();
        String[] entries = published.split(" ");
        assertEquals(2, entries.length);
        assertEquals(java.util.Set.of("fire-core/21.0.0", "android-target-sdk/34"), java.util.Set.of(entries));
        assertEquals(kotlin.KotlinVersion.CURRENT.toString(), VersionLookup.lookupVersion());
    }
}
