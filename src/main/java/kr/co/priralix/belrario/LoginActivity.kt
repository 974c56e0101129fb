/*
 * Runs a Kakao sign-in screen. A button click starts Kakao login, a returned token leads to
 * fetching the user's account, and the token and account are then POSTed to a backend through a
 * Volley queue. A JSON reply with "ok" true finishes the activity with the result code and intent
 * it was started with. Every failure path shows a toast and unlinks the Kakao account. The queue
 * and the result to return are set in onCreate, before any request can be sent.
 */
package kr.co.priralix.belrario

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.styleables.StatusBarStyler
import com.android.volley.Request.Method
import com.android.volley.RequestQueue
import com.android.volley.Response.ErrorListener
import com.android.volley.Response.Listener
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import com.kakao.sdk.auth.model.OAuthToken
import com.kakao.sdk.common.model.AuthError
import kotlinx.serialization.json.Json
import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity(), StatusBarStyler {
    private var requestQueue: RequestQueue? = null
    private var resultIntent: Intent? = null
    /**
     * Defaults to RESULT_OK; onCreate replaces it with the "RESULT_CODE" extra, which itself falls
     * back to RESULT_OK when absent.
     */
    private var resultCode = Activity.RESULT_OK

    private val loginClickListener = View.OnClickListener { loginClicked ->
        onLoginButtonClicked(loginClicked)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        val container = findViewById<View>(R.id.activity_login_container)
        applyStatusBar(window, container, getColor(R.color.background_green))

        val loginButton = findViewById<View>(R.id.activity_login_login_button)
        loginButton.setOnClickListener(loginClickListener)

        val desc = intent.getStringExtra("DESC")
        val descView = findViewById<TextView>(R.id.activity_login_desc)
        descView.text = desc

        // The starting intent is handed back unchanged as the result data, so the caller receives
        // its own extras, such as "DESC".
        resultIntent = intent
        resultCode = intent.getIntExtra("RESULT_CODE", Activity.RESULT_OK)

        // sendTokenToServer dereferences this queue with !!, so it must be created here before any
        // login completes; onDestroy stops it.
        requestQueue = Volley.newRequestQueue(this@LoginActivity)

        val backButton = findViewById<View>(R.id.activity_login_back_button)
        backButton.setOnClickListener { onBackButtonClicked(it) }
    }

    override fun onDestroy() {
        requestQueue?.stop()
        super.onDestroy()
    }

    /**
     * Both login entry points share this callback, so the 302 fallback re-enters it with the new
     * outcome. If both token and error are null, nothing happens.
     */
    private val kakaoLoginCallback: (OAuthToken?, Throwable?) -> Unit = { token, error ->
        if (error != null) {
            // Status 302 falls back to the alternative login flow
            if (error.javaClass == AuthError::class.java && (error as AuthError).statusCode == 302) {
                loginWithKakaoAccount()
            } else {
                Toast.makeText(applicationContext, error.localizedMessage, Toast.LENGTH_LONG).show()
            }
        } else if (token != null) {
            // The server call waits for the user fetch. A fetch error is passed through and ends
            // in showErrorAndLogout instead of a request.
            KakaoAuthHelper.fetchUser { account, error ->
                sendTokenToServer(token, account, error)
            }
        }
    }

    private fun sendTokenToServer(
        token: OAuthToken,
        account: KakaoAuthHelper.Account?,
        error: Throwable?
    ) {
        if (error != null) {
            showErrorAndLogout(error.localizedMessage)
        } else {
            val url = SecretConstants.secret20
            val request = LoginRequest(
                account,
                this@LoginActivity,
                token,
                url,
                Listener { response -> handleLoginResponse(response) },
                ErrorListener { error -> handleRequestError(error) }
            )
            requestQueue!!.add(request)
        }
    }

    private fun handleLoginResponse(response: JSONObject) {
        try {
            // A missing "ok" key counts as failure. The reply's "message" is shown if present;
            // otherwise null leads to the generic resource string.
            if (response.has("ok") && response.getBoolean("ok")) {
                setResult(resultCode, resultIntent)
                finish()
            } else {
                val errorMessage = if (response.has("message")) {
                    response.getString("message")
                } else {
                    null
                }
                showErrorAndLogout(errorMessage)
            }
        } catch (e: JSONException) {
            // getBoolean or getString throw JSONException when the values have the wrong type, and
            // that also logs the user out.
            showErrorAndLogout(e.localizedMessage)
        }
    }

    private fun handleRequestError(error: VolleyError) {
        showErrorAndLogout(error.localizedMessage)
    }

    private fun loginWithKakaoAccount() {
        KakaoAuthHelper.loginWithExistingToken(this@LoginActivity, kakaoLoginCallback)
    }

    private fun onLoginButtonClicked(loginClicked: View) {
        if (loginClicked.id == R.id.activity_login_login_button) {
            KakaoAuthHelper.login(this@LoginActivity, kakaoLoginCallback)
        }
    }

    private fun onBackButtonClicked(backClicked: View) {
        finish()
    }

    /**
     * All failure paths funnel here. A null message becomes R.string.error_occurred, and unlink
     * runs whatever the cause.
     */
    private fun showErrorAndLogout(error: String?) {
        val errorMessage = error ?: getString(R.string.error_occurred)
        Toast.makeText(applicationContext, errorMessage, Toast.LENGTH_LONG).show()
        KakaoAuthHelper.unlink { result -> logLogoutResult(result) }
    }

    /**
     * Both outcomes are logged at error level, so the Log level does not tell success from
     * failure.
     */
    private fun logLogoutResult(status: Boolean) {
        if (status) {
            Log.e(localClassName, "Logout completed")
        } else {
            Log.e(localClassName, "Failed to logout")
        }
    }

    private class LoginRequest(
        private val account: KakaoAuthHelper.Account?,
        private val activity: LoginActivity,
        private val token: OAuthToken,
        url: String,
        listener: Listener<JSONObject>,
        errorListener: ErrorListener
    ) : JsonObjectRequest(Method.POST, url, null, listener, errorListener) {

        // With an account, the body is the account serialized as JSON, filled with the cached tokens
        override fun getBody(): ByteArray {
            // With no account, the body comes from the base request, which was built with a null
            // JSON object.
            return account?.let {
                val preference = activity.applicationContext.getSharedPreferences("cached-token", Context.MODE_PRIVATE)
                // The fcm, auth and ptoken values are written onto the passed account object
                // itself before it is serialized.
                it.fcm = preference.getString("fb.token", null)
                it.auth = token.accessToken
                // Building the body also caches the access token under "auth.token" in
                // "cached-token"; apply() saves it in the background.
                with(preference.edit()) {
                    putString("auth.token", token.accessToken)
                    apply()
                }

                val preference1 = activity.applicationContext.getSharedPreferences("subscriptions", Context.MODE_PRIVATE)
                // ptoken is set only when the purchased flag is true; otherwise the account keeps
                // whatever ptoken it already had.
                if (preference1.getBoolean("subscriptions.purchased", false)) {
                    it.ptoken = preference1.getString("subscriptions.token", null)
                }

                Json.encodeToString(KakaoAuthHelper.Account.serializer(), it).toByteArray(Charsets.UTF_8)
            } ?: super.getBody()
        }

        /**
         * Kept in step with getBody: the JSON content type is declared only when an account
         * supplies the body.
         */
        override fun getBodyContentType(): String {
            return account?.let {
                "application/json; charset=utf-8"
            } ?: super.getBodyContentType()
        }
    }
}
