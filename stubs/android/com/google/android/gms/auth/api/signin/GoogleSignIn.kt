// Stand-in for Google Sign-In (a sign-in service; Play services are not on this host). The account
// is the e-mail the beltelix.google.account setting gives; with none set, nobody can sign in.
// A finished sign-in is kept in the app's preferences until signOut().
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class GoogleSignInOptions private constructor(val scopes: Set<Scope>) {
    class Builder(from: GoogleSignInOptions) {
        private val scopes = from.scopes.toMutableSet()
        fun requestEmail(): Builder = apply { scopes += Scope("email") }
        fun requestScopes(scope: Scope, vararg more: Scope): Builder = apply { scopes += scope; scopes += more }
        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("openid"), Scope("profile")))
    }
}

class GoogleSignInAccount internal constructor(val email: String, val grantedScopes: Set<Scope>) {
    val account: Account get() = Account(email, "com.google")
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(ACTION_SIGN_IN).putExtra(EXTRA_SCOPES, options.scopes.map { it.scopeUri }.toTypedArray())

    fun signOut(): Task<Void?> {
        GoogleSignIn.prefs(context).edit().clear().apply()
        return Tasks.forResult(null)
    }

    internal companion object {
        const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
        const val EXTRA_SCOPES = "scopes"
    }
}

object GoogleSignIn {
    internal var appContext: Context? = null

    internal fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("gms_signin", Context.MODE_PRIVATE)

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions): GoogleSignInClient {
        appContext = activity.applicationContext
        return GoogleSignInClient(activity.applicationContext, options)
    }

    /** Completes the sign-in that the client's intent asked for, as the account setting's user. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val context = appContext ?: return Tasks.forException(IllegalStateException("No sign-in client"))
        // Unlike Google Sign-In, whose result intent carries the account the user picked, this
        // stub takes the account from the beltelix.google.account property and grants every scope
        // the intent asked for.
        val email = System.getProperty("beltelix.google.account").orEmpty().trim()
        if (email.isEmpty() || data == null) return Tasks.forException(IllegalStateException("Sign-in canceled"))
        val scopes = data.getStringArrayExtra(GoogleSignInClient.EXTRA_SCOPES).orEmpty().toSet()
        prefs(context).edit().putString("email", email).putStringSet("scopes", scopes).apply()
        return Tasks.forResult(GoogleSignInAccount(email, scopes.map(::Scope).toSet()))
    }

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? {
        val prefs = prefs(context)
        val email = prefs.getString("email", null) ?: return null
        return GoogleSignInAccount(email, prefs.getStringSet("scopes", emptySet()).orEmpty().map(::Scope).toSet())
    }

    @JvmStatic
    fun hasPermissions(account: GoogleSignInAccount?, vararg scopes: Scope): Boolean =
        account != null && account.grantedScopes.containsAll(scopes.toList())
}
