/*
 * Inflates fragment_webview, creates a CognitoCookieAuth for this fragment and publishes it as
 * Session.authController, then passes the web view's URL loads, page starts and page finishes to
 * it. Session's error messages become long toasts while the view exists. Creation tries a token
 * refresh and shows sign in when it reports false, and each resume with a view re-runs the
 * authorization check.
 */
package com.bellelor.mytacobell

import android.graphics.Bitmap
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.bellelor.mytacobell.services.CognitoCookieAuth
import com.bellelor.mytacobell.services.Session

/**
 * Shows the web app and hands its page events to the auth controller.
 */
class WebviewFragment : Fragment() {
    lateinit var webview: WebView
    lateinit var loadingcover: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_webview, container, false).also {
            webview = it.findViewById(R.id.webview)
            loadingcover = it.findViewById(R.id.loadingcover)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val auth = CognitoCookieAuth(this)
        Session.authController = auth
        webview.webViewClient = object : WebViewClient() {
            // Returning true stops the web view from loading the URL itself, so any URL
            // isAuthRedirect accepts is left to the app.
            @Deprecated("Also reached from the request overload")
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = auth.isAuthRedirect(url)
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) = auth.checkSigningOut(url)
            override fun onPageFinished(view: WebView, url: String) = auth.isAuthorized(url) {}
        }
        // Bound to the view's lifecycle, so the observer goes away with the view; a null message
        // shows nothing.
        Session.errorMessage.observe(viewLifecycleOwner) { message ->
            message?.let { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
        }
        auth.refresh { if (!it) auth.showSignIn() }
    }

    override fun onResume() {
        super.onResume()
        // The guard skips a fragment that never created a view, which is also a fragment that
        // never set Session.authController.
        if (view != null) Session.authController.isAuthorized {}
    }

    /**
     * Asks for the device's biometrics: success calls back true, an error or a cancel false.
     */
    fun showBioPrompt(callback: (Boolean) -> Unit) {
        val executor = requireContext().mainExecutor
        BiometricPrompt.Builder(requireContext())
            .setTitle(getString(R.string.bio_title))
            .setNegativeButton(getString(R.string.bio_cancel), executor) { _, _ -> callback(false) }
            .build()
            .authenticate(CancellationSignal(), executor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = callback(true)
                // onAuthenticationFailed is not overridden, so an unrecognised attempt leaves the
                // prompt open and reports nothing; only an error or the cancel button report
                // false.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback(false)
            })
    }
}
