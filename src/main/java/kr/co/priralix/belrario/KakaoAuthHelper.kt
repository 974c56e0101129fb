package kr.co.priralix.belrario

import android.content.Context
import android.util.Log
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.user.UserApiClient
import com.kakao.sdk.user.model.AccessTokenInfo
import com.kakao.sdk.user.model.User
import kotlinx.serialization.Serializable

/**
 * KakaoSDK 로그인 관련 헬퍼 클래스.
 * - 카카오톡 또는 카카오계정으로 로그인
 * - 사용자 정보(Account) 조회
 * - 연결 끊기
 * - 토큰 유효성/만료시간 확인
 */
object KakaoAuthHelper {

    /** 카카오에서 받은 사용자 정보를 감싸는 데이터 클래스 */
    @Serializable
    data class Account(
        val id: Long,
        val name: String?,
        val photo: String?,
        var fcm: String?,
        var auth: String?,
        var ptoken: String? = null
    )

    /** KakaoSDK 로그인 - 카카오톡 실행 가능하면 '카카오톡 로그인', 아니면 '카카오계정 로그인' */
    fun login(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
        /**
         * Prefers KakaoTalk app login when it can run on this device and otherwise falls back to
         * Kakao account login. The same callback is handed to either SDK call unchanged.
         */
        if (UserApiClient.instance.isKakaoTalkLoginAvailable(context)) {
            UserApiClient.instance.loginWithKakaoTalk(
                context,
                callback = callback
            )
        } else {
            UserApiClient.instance.loginWithKakaoAccount(
                context,
                callback = callback
            )
        }
    }

    /** 카카오톡 로그인이 가능할 때만 카카오계정으로 로그인, 아니면 오류를 전달 */
    fun loginWithExistingToken(context: Context, callback: (OAuthToken?, Throwable?) -> Unit) {
        if (UserApiClient.instance.isKakaoTalkLoginAvailable(context)) {
            UserApiClient.instance.loginWithKakaoAccount(
                context,
                callback = callback
            )
        } else {
            callback(null, IllegalStateException("KakaoTalk login is not available"))
        }
    }

    // ---------------------------
    // 콜백 처리 함수
    // ---------------------------

    // 토큰 유효성 확인
    private fun onTokenValidResult(callback: (Boolean) -> Unit, token: AccessTokenInfo?, error: Throwable?) {
        if (error != null) {
            Log.e(javaClass.name, error.localizedMessage ?: error.toString())
            callback(false)
        } else if (token != null) {
            // Reports valid only when expiresIn is positive. Zero or a negative value reports
            // false, just as an error does.
            callback(token.expiresIn > 0)
        }
    }

    // 사용자 정보 처리 (Account 객체 구성)
    private fun onUserResult(callback: (Account?, Throwable?) -> Unit, me: User?, error: Throwable?) {
        if (error != null) {
            Log.e(LoginActivity::class.java.name, error.localizedMessage ?: error.toString())
            callback(null, error)
        } else if (me != null) {
            // If me.id is null, account is null, and the callback receives (null, null), which
            // means no error and no account.
            val account = me.id?.let { id ->
                Account(
                    id = id.toLong(),
                    name = me.kakaoAccount?.profile?.nickname,       // 닉네임
                    photo = me.kakaoAccount?.profile?.profileImageUrl,      // 프로필 URL
                    fcm = null,
                    auth = null,
                )
            }
            callback(account, null)
        }
    }

    // 토큰 남은 만료시간
    private fun onTokenExpiryResult(callback: (Long) -> Unit, token: AccessTokenInfo?, error: Throwable?) {
        if (error != null) {
            Log.e(javaClass.name, error.localizedMessage ?: error.toString())
            // An error reports 0L, the same value sent below when expiresIn is not positive, so
            // callers cannot tell the two cases apart. The value passed on is the user id.
            callback(0L)
        } else if (token != null) {
            (if (token.expiresIn > 0) token.id ?: 0L else 0L).let { callback(it) }
        }
    }

    // 연결 끊기 (unlink)
    private fun onUnlinkResult(callback: (Boolean) -> Unit, error: Throwable?) {
        if (error != null) {
            Log.e(LoginActivity::class.java.name, error.localizedMessage ?: error.toString())
            callback(false)
        } else {
            // Unlink counts as successful exactly when the SDK returns no error.
            callback(true)
        }
    }

    // ---------------------------
    // 외부에서 호출되는 메소드
    // ---------------------------

    /** 카카오에서 사용자 정보(Account) 가져오기 */
    fun fetchUser(callback: (Account?, Throwable?) -> Unit) {
        UserApiClient.instance.me { me, error ->
            onUserResult(callback, me, error)
        }
    }

    /** 현재 토큰의 유효 여부 확인 (만료 안됨이면 true) */
    fun isTokenValid(callback: (Boolean) -> Unit) {
        UserApiClient.instance.accessTokenInfo { token, error ->
            onTokenValidResult(callback, token, error)
        }
    }

    /** 현재 토큰 남은 만료 시간 가져오기 */
    fun getTokenExpiry(callback: (Long) -> Unit) {
        UserApiClient.instance.accessTokenInfo { token, error ->
            onTokenExpiryResult(callback, token, error)
        }
    }

    /** 카카오 계정 연결 끊기 (Unlink) */
    fun unlink(callback: (Boolean) -> Unit) {
        UserApiClient.instance.unlink { error ->
            onUnlinkResult(callback, error)
        }
    }
}
