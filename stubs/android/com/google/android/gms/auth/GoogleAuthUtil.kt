// Stand-in for Play services' token call (no Play services on this host): the OAuth token of a
// signed-in account is made from its e-mail and the scope; the Drive stand-in reads it back.
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import android.util.Base64
import com.google.android.gms.auth.api.signin.GoogleSignIn

object GoogleAuthUtil {
    @JvmStatic
    fun getToken(context: Context, account: Account, scope: String): String {
        val signedIn = GoogleSignIn.getLastSignedInAccount(context)
        check(signedIn?.email == account.name) { "Account ${account.name} is not signed in" }
        val raw = "${account.name} $scope".toByteArray()
        return "stub." + Base64.encodeToString(raw, Base64.NO_WRAP or Base64.URL_SAFE)
    }
}
