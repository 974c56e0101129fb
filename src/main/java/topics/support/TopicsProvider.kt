/*
 * Adapts the Privacy Sandbox TopicsManager to callers that expect a Guava ListenableFuture. create
 * obtains a manager for the context and wraps it in a private implementation, or returns null when
 * none is available. fetchTopics runs the suspending getTopics call on the Default dispatcher and
 * hands back the result as a future.
 */
package topics.support

import android.content.Context
import androidx.privacysandbox.ads.adservices.topics.GetTopicsRequest
import androidx.privacysandbox.ads.adservices.topics.GetTopicsResponse
import androidx.privacysandbox.ads.adservices.topics.TopicsManager
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.guava.asListenableFuture

abstract class TopicsProvider {
    abstract fun fetchTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse>
    companion object TopicsProviderCompanion {
        // Returns null when the topics API is not available on this device
        @JvmStatic
        fun create(context: Context): TopicsProvider? {
            val manager = TopicsManager.obtain(context)
            return if(manager != null) TopicsProviderImpl(manager) else null
        }
    }
    private class TopicsProviderImpl(private val mTopicsManager: TopicsManager): TopicsProvider() {
        override fun fetchTopics(request: GetTopicsRequest): ListenableFuture<GetTopicsResponse> {
            // Each call builds its own scope, and cancelling the returned future cancels this
            // Deferred.
            return CoroutineScope(Dispatchers.Default).async {
                mTopicsManager.getTopics(request)
            }.asListenableFuture()
        }
    }
}
