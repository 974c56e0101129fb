/*
 * Checks that TopicsProvider.create gives null in this runtime. It then builds the non-public
 * nested TopicsProviderImpl by reflection around a TopicsManager whose getTopics throws, and
 * expects the future from fetchTopics to fail with that exception as its cause within 10 seconds.
 */
package topics.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest;
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse;
import androidx.privacysandbox.ads.adservices.topics.TopicsManager;

import com.google.common.util.concurrent.ListenableFuture;

import java.lang.reflect.Constructor;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.Continuation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TopicsProviderTest {

    @Test
    public void noProviderWhereTheTopicsApiIsMissingAndAFailingFetchFailsTheFuture() throws Exception {
        assertNull(TopicsProvider.create(RuntimeEnvironment.getApplication()));

        TopicsManager unavailable = new TopicsManager() {
            @Override
            public Object getTopics(GetTopicsRequest request, Continuation<? super GetTopicsResponse> continuation) {
                throw new IllegalStateException("topics service unavailable");
            }
        };
        // The nested class is found by its binary name with '$', and setAccessible is needed to
        // call its constructor.
        Constructor<?> impl = Class.forName("topics.support.TopicsProvider$TopicsProviderImpl")
                .getDeclaredConstructor(TopicsManager.class);
        impl.setAccessible(true);
        ListenableFuture<GetTopicsResponse> future =
                ((TopicsProvider) impl.newInstance(unavailable)).fetchTopics(new GetTopicsRequest());
        // The timeout makes a future that never completes fail the test rather than block it; the
        // thrown exception arrives wrapped in ExecutionException.
        ExecutionException failure = assertThrows(ExecutionException.class, () -> future.get(10, TimeUnit.SECONDS));
        // Compares the exact class, so a subclass or a different wrapper would fail.
        assertEquals(IllegalStateException.class, failure.getCause().getClass());
    }
}
