/*
 * Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here): sharing answers an intent that
 * sends the template's text (title, description and link) to whatever app the user picks.
 */
package com.kakao.sdk.share

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.kakao.sdk.share.model.SharingResult
import com.kakao.sdk.template.model.DefaultTemplate
import com.kakao.sdk.template.model.FeedTemplate

class ShareClient private constructor() {

    fun shareDefault(
        context: Context,
        defaultTemplate: DefaultTemplate,
        serverCallbackArgs: Map<String, String>? = null,
        callback: (sharingResult: SharingResult?, error: Throwable?) -> Unit
    ) {
        val content = (defaultTemplate as FeedTemplate).content
        val text = listOfNotNull(content.title, content.description, content.link.webUrl).joinToString("\n")
        val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        Handler(Looper.getMainLooper()).post { callback(SharingResult(intent, emptyMap(), emptyMap()), null) }
    }

    companion object {
        @JvmStatic
        val instance: ShareClient by lazy { ShareClient() }
    }
}
