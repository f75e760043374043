/*
 * Runs MainActivity under Robolectric and drives the web view's client by hand, while
 * IdentityStandIn, started once for the class, answers the app's token and user info calls. Each
 * test begins with start or signIn, which resets Session's live data and builds a new activity;
 * shared preferences, cookies, the identity's maps and the Airship instance carry across starts.
 * Results coming from other threads only show once the main looper is idled, so checks go through
 * waitFor.
 */
package com.bellelor.mytacobell

import android.content.Context
import android.net.Uri
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import androidx.lifecycle.MutableLiveData
import com.bellelor.mytacobell.services.Session
import com.urbanairship.UAirship
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The app's jobs, through the launcher activity, with the identity stand-in answering its HTTPS calls.
 */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    companion object {
        const val AUTHORIZE = "https://identity.example/oauth2/authorize?client_id=YOUR_CLIENT_ID" +
            "&response_type=code&scope=openid+profile&redirect_uri=https://app.example/"
        const val LOGOUT = "https://portal.example/pkmslogout"
        /**
         * Kept in the companion so port 443 is bound once per class and not again for each test
         * instance.
         */
        val identity = IdentityStandIn("YOUR_CLIENT_ID", "https://app.example/")
            .apply { start(File("stubs/test/identity.p12"), "standin") }
    }

    private lateinit var fragment: WebviewFragment
    private val web get() = shadowOf(fragment.webview)
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("mytacobellprefs", Context.MODE_PRIVATE)
    /**
     * Null when nothing is stored; these getters read afresh on each use, so they follow the
     * latest start.
     */
    private val refreshToken get() = prefs.getString("refresh_token", null)
    private val userId get() = Session.getUserId(RuntimeEnvironment.getApplication())

    private fun start() {
        // New live data on each start, so a value or observer left by an earlier activity cannot
        // satisfy a wait.
        Session.signedIn = MutableLiveData()
        Session.errorMessage = MutableLiveData()
        // setup drives the activity to resumed, so the fragment's first refresh and resume check
        // have already begun.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fragment = activity.supportFragmentManager.fragments.single() as WebviewFragment
    }

    private fun waitFor(done: () -> Boolean) {
        // Up to 200 rounds of idling and a 50 ms sleep, about ten seconds, before the test fails.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * For "ana" this gives sub "ana-sub" and preferred_username "ana.pref", the value later
     * expected as the named user.
     */
    private fun user(name: String) = mapOf(
        "sub" to "$name-sub", "custom:displayname" to name, "preferred_username" to "$name.pref",
        "given_name" to name, "family_name" to "Tester", "username" to name,
    )

    /** Signs in through the web view's redirect with a code the identity service issued. */
    private fun signIn(name: String) {
        start()
        val code = identity.issueCode(user(name))
        // A redirect to the app's redirect_uri carrying an issued code must be intercepted; the
        // SSO load that follows shows the token exchange finished.
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(fragment.webview, "https://app.example/?code=$code"))
        waitFor { web.lastLoadedUrl.startsWith("https://sso.example/ssoservice/auth?") }
    }

    private fun finishPage(url: String, cookie: String) {
        // Clearing first leaves the given cookie as the only one the finished page can find.
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().setCookie(url, cookie)
        web.webViewClient.onPageFinished(fragment.webview, url)
    }

    @Test
    fun startWithNothingStoredShowsSignIn() {
        start()
        assertEquals(AUTHORIZE, web.lastLoadedUrl)
    }

    @Test
    fun signInStoresTokensIdentifiesContactAndOpensSso() {
        signIn("ana")
        // The stored user id, the stored refresh token and the access token handed to SSO must
        // each be one the identity issued.
        assertTrue(userId in identity.idTokens)
        assertTrue(refreshToken in identity.refreshTokens)
        assertTrue(Uri.parse(web.lastLoadedUrl).getQueryParameter("access_token") in identity.accessTokens)
        waitFor { UAirship.shared().contact.namedUserId == "ana.pref" }
        assertTrue(UAirship.shared().pushManager.userNotificationsEnabled)
    }

    @Test
    fun pdIdCookieSignsInAndLiftsCover() {
        start()
        var answer: Boolean? = null
        // The next line's assertion needs the callback to have run before isAuthorized returns,
        // answering false for the logout URL.
        Session.authController.isAuthorized(LOGOUT) { answer = it }
        assertEquals(false, answer)
        web.webViewClient.onPageStarted(fragment.webview, LOGOUT, null)
        waitFor { fragment.loadingcover.visibility == View.VISIBLE }
        finishPage(AUTHORIZE, "PD-ID=session")
        waitFor { Session.signedIn.value == true }
        waitFor { fragment.loadingcover.visibility == View.GONE }
    }

    @Test
    fun lostCookieAfterSignInSignsOut() {
        signIn("bo")
        val page = web.lastLoadedUrl
        finishPage(page, "PD-ID=session")
        waitFor { Session.signedIn.value == true }
        // Losing PD-ID on a later page must sign out, clear both stored values and reload the
        // sign-in page; emptying the cookies without setting any must also clear the user id.
        finishPage(page, "other=1")
        waitFor { Session.signedIn.value == false }
        assertNull(userId)
        assertNull(refreshToken)
        assertEquals(AUTHORIZE, web.lastLoadedUrl)
        signIn("bo")
        finishPage(page, "PD-ID=session")
        CookieManager.getInstance().removeAllCookies(null)
        web.webViewClient.onPageFinished(fragment.webview, page)
        waitFor { userId == null }
    }

    @Test
    fun returningUserRefreshesAfterBiometricsAndSignsOutWhenTheyFail() {
        signIn("cy")
        val firstId = userId
        val stored = refreshToken
        // A second start with the stored refresh token must, after biometrics succeed, fetch a new
        // id token while keeping the refresh token, since the identity issues none on a refresh
        // grant.
        start()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { userId != firstId && userId in identity.idTokens }
        assertEquals(stored, refreshToken)

        start()
        // A biometric error must clear both stored values and bring back the sign-in page.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Too many attempts")
        waitFor { userId == null && refreshToken == null }
        waitFor { web.lastLoadedUrl == AUTHORIZE }
    }

    @Test
    fun logoutPageShowsLoadingCover() {
        start()
        web.webViewClient.onPageStarted(fragment.webview, "https://app.example/menu", null)
        // One idle is enough to see that an ordinary page leaves the cover down.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, fragment.loadingcover.visibility)
        web.webViewClient.onPageStarted(fragment.webview, LOGOUT, null)
        waitFor { fragment.loadingcover.visibility == View.VISIBLE }
    }

    @Test
    fun rejectedCodeShowsErrorAndSignsOut() {
        // commit writes synchronously, so the stale token is in place before start triggers the
        // refresh.
        prefs.edit().putString("refresh_token", "stale").commit()
        start()
        fragment.webview.loadUrl("https://app.example/menu")
        web.webViewClient.shouldOverrideUrlLoading(fragment.webview, "https://app.example/?code=never-issued")
        // The expected toast ends in the status 400 that the identity returns for a code it never
        // issued.
        waitFor { ShadowToast.getTextOfLatestToast() == "Unable to authorize 400" }
        assertNull(refreshToken)
        assertEquals(AUTHORIZE, web.lastLoadedUrl)
    }

    @Test
    fun airshipTakesOffWithProductionOptions() {
        start()
        // Expects the builder's production branch: the production app key and the ERROR log level.
        val options = UAirship.shared().airshipConfigOptions
        assertEquals("YOUR_PRODUCTION_APP_KEY", options.appKey)
        assertEquals(Log.ERROR, options.logLevel)
        assertEquals(R.drawable.ic_notification, options.notificationIcon)
    }
}
