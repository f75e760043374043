/*
 * Declares the sign-in contract: authorization and refresh report through Boolean callbacks, while
 * redirect and token checks return directly.
 */
package com.bellelor.mytacobell.services

interface YumAuth {
    fun showSignIn()
    fun isAuthorized(callback: (Boolean) -> Unit)
    fun refresh(callback: (Boolean) -> Unit)
    fun isAuthorized(url: String, callback: (Boolean) -> Unit)
    fun checkSigningOut(url: String)
    fun isAuthRedirect(url: String): Boolean
    fun hasAuthToken(): Boolean
    fun exchangeAuthCode(code: String, isRefresh: Boolean)
}
