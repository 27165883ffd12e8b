/*
 * Handles an authorization result. When user interaction is needed, silent mode answers null.
 * Otherwise it stores the callback in pendingAuth and launches the consent intent with request
 * code 77. Without a resolution it passes the access token on directly.
 */
package mx.zentafen.rentals

import com.google.android.gms.auth.api.identity.AuthorizationResult

internal class ResultadoAutorizar(private val silent: Boolean, private val onToken: (String?) -> Unit, private val activity: MainActivity) : (AuthorizationResult) -> Unit {
    override fun invoke(result: AuthorizationResult) {
        when {
            result.hasResolution() && silent -> onToken(null)
            result.hasResolution() -> {
                activity.pendingAuth = onToken
                try {
                    activity.startIntentSenderForResult(result.pendingIntent!!.intentSender, 77, null, 0, 0, 0)
                } catch (_: Exception) {
                    // Clears the stored callback, because it is answered with null right here.
                    activity.pendingAuth = null
                    onToken(null)
                }
            }
            else -> onToken(result.accessToken)
        }
    }
}
