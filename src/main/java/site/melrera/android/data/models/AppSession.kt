package site.melrera.android.data.models

/**
 * A signed-in session as the workspace server issues it. The offline grant lets the app open the
 * workspace, or accept a staff PIN, while the server can't be reached, until it expires.
 */
data class AppSession(
    val token: String,
    val handoverToken: String? = null,
    val activeStoreId: String? = null,
    val destination: String? = null,
    val company: Company,
    val device: Device,
    val user: User,
    val offlineGrant: OfflineGrant? = null
) {
    data class Company(val id: String, val slug: String? = null)
    data class Device(val deviceId: String)
    data class User(val id: String, val name: String, val role: String)

    /** expiresAt in epoch milliseconds; staffPinHash is set only for a staff PIN sign-in. */
    data class OfflineGrant(val expiresAt: Long, val staffPinHash: String? = null)

    fun isOfflineGrantValid(): Boolean =
        offlineGrant?.let { System.currentTimeMillis() < it.expiresAt } == true
}
