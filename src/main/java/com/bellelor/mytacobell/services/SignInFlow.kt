package com.bellelor.mytacobell.services

import android.net.Uri
import android.view.View

/**
 * Lifts the loading cover once the first check after showing the sign in page has run.
 */
fun postSignIn(auth: CognitoCookieAuth) {
    auth.webviewFragment.loadingcover.visibility = View.GONE
}

/**
 * Hands the access token to the SSO service, which sets the PD-ID cookie and returns to the app.
 */
fun yumSsoAuthFlow(accessToken: String, auth: CognitoCookieAuth) {
    // The token goes as a query parameter; redirect_uri says where the service sends the web view
    // back.
    auth.webviewFragment.webview.loadUrl(
        Uri.parse(auth.yumSsoServiceUrl).buildUpon()
            .appendQueryParameter("access_token", accessToken)
            .appendQueryParameter("redirect_uri", auth.yumSsoRedirect)
            .build().toString()
    )
}

fun showSignOutMessage(message: String?) {
    // Clears the signed-in state, with its message, before the sign in page loads.
    Session.updateSignedIn(false, message)
    Session.authController.showSignIn()
}
