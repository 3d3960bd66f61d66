/*
 * Represents the three outcomes of checking a session: valid with its session, unauthorized with a
 * reason, or unreachable.
 */
package site.melrera.android.data.api

import site.melrera.android.data.models.AppSession

sealed class SessionValidationStatus {
 data class Valid(val session: AppSession) : SessionValidationStatus()
 data class Unauthorized(val reason: String) : SessionValidationStatus()
 data class OfflineUnreachable(val message: String) : SessionValidationStatus()
}
