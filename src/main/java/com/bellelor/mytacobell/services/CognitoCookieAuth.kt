/*
 * Runs an OAuth authorization-code sign-in inside a web view and tracks sign-in state through that
 * web view's cookies. showSignIn loads the authorize page, and isAuthRedirect catches the redirect
 * carrying the code and passes it to exchangeAuthCode. exchangeAuthCode posts the code to the
 * token endpoint on an IO coroutine, keeps the id and refresh tokens, then starts the user-info
 * fetch and the SSO flow. refresh sends a stored refresh token through the same exchange after a
 * biometric prompt. isAuthorized compares each cookie check with the previous one (lastAuthCheck)
 * to mark the session signed in or to clear stored keys.
 */
package com.bellelor.mytacobell.services

import android.content.Context
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import com.urbanairship.UAirship
import com.bellelor.mytacobell.WebviewFragment
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.features.ClientRequestException
import io.ktor.client.features.json.JsonFeature
import io.ktor.client.features.json.serializer.KotlinxSerializer
import io.ktor.client.request.forms.FormDataContent
import io.ktor.client.request.get
import io.ktor.client.request.headers
import io.ktor.client.request.post
import io.ktor.client.request.url
import io.ktor.http.Parameters
import io.ktor.network.sockets.ConnectTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * AWS Cognito-cookie based implementation of YumAuth
 *  - Uses a web view and its cookies to determine the sign in state
 */
class CognitoCookieAuth(internal val webviewFragment: WebviewFragment) : YumAuth {
    private val rootUrl = "https://identity.example"
    private val clientId = "YOUR_CLIENT_ID"
    private val redirectUrl = "https://app.example/"
    internal val yumSsoServiceUrl = "https://sso.example/ssoservice/auth"
    internal val yumSsoRedirect = "https://app.example/"
    private val logoutUrl = "https://portal.example/pkmslogout"
    /**
     * The JSON feature ignores unknown keys, so token and user-info replies with extra fields
     * still parse into the data classes below.
     */
    private val httpClient = HttpClient(CIO) {
        install(JsonFeature) {
            serializer = KotlinxSerializer(Json { ignoreUnknownKeys = true })
        }
    }
    /**
     * Set only by showSignIn, so postSignIn runs once per sign-in attempt.
     */
    private var initialSignIn = false
    /**
     * The result of the previous cookie check; isAuthorized acts only when this changes.
     */
    private var lastAuthCheck = false

    /**
     * Set only after a successful token exchange; hasAuthToken reads it.
     */
    private var idToken: String? = null

    /**
     * Property names match the snake_case JSON keys. Refresh replies may leave out refresh_token,
     * so it defaults to null.
     */
    @Serializable
    data class CognitoTokenResponse (
        val id_token: String,
        val access_token: String,
        val refresh_token: String? = null,
        val expires_in: Int,
        val token_type: String,
    )

    /**
     * Every field is required, so a reply missing any of them fails to parse, and loadUserInfo
     * discards that failure.
     */
    @Serializable
    data class UserInfoResponse (
        val sub: String,
        @SerialName("custom:displayname")
        val displayName: String,
        @SerialName("preferred_username")
        val preferredUsername: String,
        @SerialName("given_name")
        val givenName: String,
        @SerialName("family_name")
        val familyName: String,
        val username: String,
    )

    /**
     * Show the sign in view
     */
    override fun showSignIn() {
        initialSignIn = true
        /**
         * Reset so the first authorized cookie check after this load counts as a change and marks
         * the session signed in.
         */
        lastAuthCheck = false
        webviewFragment.webview.loadUrl("$rootUrl/oauth2/authorize?client_id=$clientId&response_type=code&scope=openid+profile&redirect_uri=${redirectUrl}")
    }

    /**
     * Refresh the auth token. If no refresh token exists, or if the refresh fails, the user
     * has to manually log in
     */
    override fun refresh(callback: (ret:Boolean) -> Unit) {
        // Both a stored user id and a stored refresh token are needed; otherwise the callback gets
        // false at once.
        if (Session.getUserId(webviewFragment.requireContext()) != null) {
            val token = loadRefreshToken()
            if (token != null) {
                webviewFragment.showBioPrompt {
                    if (it) {
                        // The refresh token goes through the token exchange as its "code". The
                        // callback runs as soon as the exchange is launched, before it finishes.
                        exchangeAuthCode(token, true)
                        callback(it)
                    }
                    else {
                        clearStoredKeysAndSignOut()
                    }
                }
                return
            }
        }

        callback(false)
    }

    override fun isAuthorized(callback: (ret:Boolean) -> Unit) {
        // With no loaded URL there are no cookies to read, so the result is false.
        webviewFragment.webview.url?.let {
            isAuthorized(it, callback)
        } ?: callback(false)
    }

    /**
     * Inspect cookies and check to see if the required cookie exists to determine
     * if successful authorization occurred. Supply the result to the given callback
     */
    override fun isAuthorized(url: String, callback: (ret:Boolean) -> Unit) {
        (CookieManager.getInstance().getCookie(url) ?: "").let {
            // Cookies are split on "; ", so each entry starts with its name. For example, "a=1;
            // PD-ID=xyz" gives ["a=1", "PD-ID=xyz"], which is true. No cookies gives [""], which
            // is false.
            val authorized = it.split("; ").firstOrNull { it.startsWith("PD-ID=") } != null
            callback(authorized)

            // A change from authorized to not authorized while an id token is held clears the
            // stored keys.
            if (lastAuthCheck && hasAuthToken() && !authorized) {
                clearStoredKeysAndSignOut()
            }
            else if (!lastAuthCheck && authorized) {
                Session.updateSignedIn(true)
            }

            lastAuthCheck = authorized
        }

        // Runs whether or not this check was authorized. postSignIn is called on the main thread
        // after a one-second delay.
        if (initialSignIn)  {
            initialSignIn = false
            CoroutineScope(Dispatchers.IO).launch {
                delay(1000)
                CoroutineScope(Dispatchers.Main).launch {
                    postSignIn(this@CognitoCookieAuth)
                }
            }
        }
    }

    /**
     * Check for the logout url
     */
    override fun checkSigningOut(url: String) {
        // Matched by prefix, so logout URLs with query strings also show the cover. The view is
        // changed on the main thread.
        if (url.startsWith(logoutUrl)) {
            CoroutineScope(Dispatchers.Main).launch {
                webviewFragment.loadingcover.visibility = View.VISIBLE
            }
        }
    }

    override fun hasAuthToken(): Boolean = idToken != null

    /**
     * Exchange the supplied code for refresh and auth tokens. A received refresh token
     * is stored for later use
     */
    override fun exchangeAuthCode(code: String, isRefresh: Boolean) {
        CoroutineScope(Dispatchers.IO).launch {
            postAuth(code, isRefresh)
        }
    }

    private suspend fun postAuth(code:String, isRefresh:Boolean) {
        try {
            // The form fields depend on isRefresh: a refresh sends grant_type=refresh_token, and a
            // first sign-in sends grant_type=authorization_code. Both send client_id and
            // redirect_uri.
            val response: CognitoTokenResponse = httpClient.post {
                url("$rootUrl/oauth2/token")
                body = FormDataContent(Parameters.build {
                    append("client_id", clientId)
                    if (isRefresh) {
                        append("grant_type","refresh_token")
                        append("refresh_token", code)
                    }
                    else {
                        append("grant_type", "authorization_code")
                        append("code", code)
                    }
                    append("redirect_uri", redirectUrl)
                }
                )
            }
            idToken = response.id_token

            // The id token is stored as the user id, and refresh checks that value before it will
            // run.
            Session.storeUserId(webviewFragment.requireContext(), response.id_token)
            // If a reply has no refresh token, the one already stored is kept.
            response.refresh_token?.let {
                storeRefreshToken(it)
            }

            // Both are launched without waiting, so they finish in no fixed order after postAuth
            // returns.
            loadUserInfo(response.access_token)
            yumSSOAuth(response.access_token)

        } catch (e: ClientRequestException) {
            showExceptionAlert("Unable to authorize ${e.response.status.value}", e)
        } catch (e: ConnectTimeoutException) {
            showExceptionAlert("Unable to authorize - timed out", e)
        }
        catch (e: Exception) {
            showExceptionAlert(e.localizedMessage, e)
        }
    }

    /**
     * Signs out and passes the message on for display; e is not used.
     */
    private fun showExceptionAlert(message: String, e: Exception) {
        clearStoredKeysAndSignOut(message)
    }

    /**
     * Uses the same preferences file and key as storeRefreshToken and clearStoredKeysAndSignOut.
     */
    private fun loadRefreshToken():String? {
        val prefs = webviewFragment.requireActivity().getSharedPreferences("mytacobellprefs", Context.MODE_PRIVATE)
        return prefs.getString("refresh_token",null)
    }

    private fun storeRefreshToken(refreshToken:String) {
        val editor = webviewFragment.requireActivity().getSharedPreferences("mytacobellprefs", Context.MODE_PRIVATE).edit()
        editor.putString("refresh_token", refreshToken)
        editor.apply()
    }

    private fun clearStoredKeysAndSignOut(message: String? = null) {
        val editor = webviewFragment.requireActivity().getSharedPreferences("mytacobellprefs", Context.MODE_PRIVATE).edit()
        // In SharedPreferences, putting a null string removes the key, so loadRefreshToken later
        // returns null.
        editor.putString("refresh_token", null)
        editor.apply()

        Session.storeUserId(webviewFragment.requireContext(), null)

        // The message is shown from the main thread because this may be called from an IO
        // coroutine.
        CoroutineScope(Dispatchers.Main).launch {
            showSignOutMessage(message)
        }
    }

    private fun loadUserInfo(accessToken:String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val userInfo: UserInfoResponse = httpClient.get {
                    url("$rootUrl/oauth2/userInfo")
                    headers {
                        set("Authorization", "Bearer $accessToken")
                        set("Connection","close")
                    }
                }

                Log.d("TEST", userInfo.username)
                // Identifies the push contact by preferred username and turns on user
                // notifications. Any failure here is discarded.
                UAirship.shared().contact.identify(userInfo.preferredUsername)
                UAirship.shared().pushManager.userNotificationsEnabled = true
            }
            catch (e:Exception) {
                // User info is optional; failures are ignored
            }
        }
    }

    /**
     * Runs the SSO flow on the main thread.
     */
    private fun yumSSOAuth(accessToken:String) {
        CoroutineScope(Dispatchers.Main).launch {
            yumSsoAuthFlow(accessToken, this@CognitoCookieAuth)
        }
    }

    override fun isAuthRedirect(url:String): Boolean {
        if (url.startsWith("$redirectUrl?code=")) {
            exchangeAuthCode(
                url.removePrefix("$redirectUrl?code="),
                false
            )
            return true
        }
        return false
    }
}
