/*
 * Stand-in for the Kakao SDK (a sign-in and share service, not rebuilt here): one local account, the one that
 * the stand-ins' settings name (kakao.account.*). Signing in with a Kakao account succeeds and is remembered
 * until unlink; KakaoTalk is not installed here. Every answer comes on the main looper.
 */
package com.kakao.sdk.user

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.AuthError
import com.kakao.sdk.user.model.AccessTokenInfo
import com.kakao.sdk.user.model.Account
import com.kakao.sdk.user.model.Profile
import com.kakao.sdk.user.model.User
import java.io.InputStreamReader
import java.util.Date
import java.util.Properties
import java.util.UUID

class UserApiClient private constructor() {
    private val handler = Handler(Looper.getMainLooper())
    private var token: OAuthToken? = null

    private val settings: Properties by lazy {
        Properties().apply {
            UserApiClient::class.java.getResourceAsStream("/settings.properties")?.use { load(InputStreamReader(it, Charsets.UTF_8)) }
        }
    }

    private fun notSignedIn() = AuthError(401, "this access token does not exist")

    /**
     * Always false in this stub, whereas the real SDK reports whether KakaoTalk is installed and
     * can sign in.
     */
    fun isKakaoTalkLoginAvailable(context: Context): Boolean = false

    fun loginWithKakaoTalk(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        handler.post { callback(null, AuthError(302, "KakaoTalk is not installed")) }
    }

    fun loginWithKakaoAccount(context: Context, callback: (token: OAuthToken?, error: Throwable?) -> Unit) {
        // Issues a random token expiring in 12 hours with no user interaction, unlike the real
        // SDK, which opens a Kakao account sign-in page.
        val issued = OAuthToken(UUID.randomUUID().toString(), Date(System.currentTimeMillis() + 12 * 3600 * 1000L))
        token = issued
        handler.post { callback(issued, null) }
    }

    fun me(callback: (user: User?, error: Throwable?) -> Unit) {
        val user = token?.let {
            User(settings.getProperty("kakao.account.id")?.toLong(), Account(Profile(
                settings.getProperty("kakao.account.nickname"), settings.getProperty("kakao.account.profileImageUrl"))))
        }
        handler.post { if (user != null) callback(user, null) else callback(null, notSignedIn()) }
    }

    fun accessTokenInfo(callback: (tokenInfo: AccessTokenInfo?, error: Throwable?) -> Unit) {
        val info = token?.let {
            AccessTokenInfo(settings.getProperty("kakao.account.id")?.toLong(), (it.accessTokenExpiresAt.time - System.currentTimeMillis()) / 1000)
        }
        handler.post { if (info != null) callback(info, null) else callback(null, notSignedIn()) }
    }

    fun unlink(callback: (error: Throwable?) -> Unit) {
        val wasSignedIn = token != null
        token = null
        handler.post { callback(if (wasSignedIn) null else notSignedIn()) }
    }

    companion object {
        @JvmStatic
        val instance: UserApiClient by lazy { UserApiClient() }
    }
}
