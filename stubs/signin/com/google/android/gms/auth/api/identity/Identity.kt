/*
 * Stand-in for Google's sign-in (the Identity authorization API of play-services-auth, which no
 * registry here serves). It grants an access token at once, with no consent screen: the token
 * names the account set by the system property google.cuenta, and the Google stand-in server in
 * stubs/servers reads the account back from it.
 */
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
    @JvmStatic fun getAuthorizationClient(activity: Activity) = AuthorizationClient()
}

class AuthorizationClient {
    fun authorize(request: AuthorizationRequest): Task<AuthorizationResult> = Tasks.forResult(concedido())

    fun getAuthorizationResultFromIntent(data: Intent?): AuthorizationResult = concedido()

    private fun concedido() = AuthorizationResult("acceso:" + System.getProperty("google.cuenta", "usuario@gmail.example"), null)
}

class AuthorizationRequest private constructor(val scopes: List<Scope>) {
    class Builder {
        private var scopes: List<Scope> = emptyList()
        fun setRequestedScopes(s: List<Scope>) = apply { scopes = s }
        fun build() = AuthorizationRequest(scopes)
    }

    companion object {
        @JvmStatic fun builder() = Builder()
    }
}

class AuthorizationResult(val accessToken: String?, val pendingIntent: PendingIntent?) {
    fun hasResolution() = pendingIntent != null
}
