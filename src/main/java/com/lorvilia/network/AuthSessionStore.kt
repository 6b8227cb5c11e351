/*
 * Stores the signed-in session (access and refresh tokens with their expiry times), the login
 * method and the user profile in encrypted shared preferences, which are opened lazily on first
 * use. Token writes and clears run under one lock held in the companion object, so every instance
 * in the process shares it. That lock also guards a session generation counter. Each clear
 * increments the counter, so a caller that took a snapshot can later save or clear only if no
 * clear has happened since. Expiry times are stored in local-clock milliseconds, and 0 means
 * unknown.
 */
package com.lorvilia.network

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lorvilia.auth.LoginMethod
import com.lorvilia.model.UserProfile

class AuthSessionStore(context: Context) {
    /**
     * Lazy, so the master key and encrypted file are created on first access rather than in the
     * constructor.
     */
    private val preferences: SharedPreferences by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    fun saveSession(
        accessToken: String,
        accessExpiresInSeconds: Long?,
        accessExpiresAtMs: Long?,
        refreshToken: String,
        refreshExpiresAtMs: Long?,
        serverTimeMs: Long?
    ) {
        synchronized(sessionLock) {
            saveSessionLocked(
                accessToken = accessToken,
                accessExpiresInSeconds = accessExpiresInSeconds,
                accessExpiresAtMs = accessExpiresAtMs,
                refreshToken = refreshToken,
                refreshExpiresAtMs = refreshExpiresAtMs,
                serverTimeMs = serverTimeMs
            )
        }
    }

    /**
     * Writes nothing and returns false if a clear has moved the generation past
     * expectedGeneration, such as one read from getRefreshSessionSnapshot. This keeps a refresh
     * that began before a clear from writing its tokens back.
     */
    fun saveSessionIfGeneration(
        expectedGeneration: Long,
        accessToken: String,
        accessExpiresInSeconds: Long?,
        accessExpiresAtMs: Long?,
        refreshToken: String,
        refreshExpiresAtMs: Long?,
        serverTimeMs: Long?
    ): Boolean {
        return synchronized(sessionLock) {
            if (currentGenerationLocked() != expectedGeneration) {
                return@synchronized false
            }
            saveSessionLocked(
                accessToken = accessToken,
                accessExpiresInSeconds = accessExpiresInSeconds,
                accessExpiresAtMs = accessExpiresAtMs,
                refreshToken = refreshToken,
                refreshExpiresAtMs = refreshExpiresAtMs,
                serverTimeMs = serverTimeMs
            )
            true
        }
    }

    /**
     * The caller must hold sessionLock. Saving does not change the generation.
     */
    private fun saveSessionLocked(
        accessToken: String,
        accessExpiresInSeconds: Long?,
        accessExpiresAtMs: Long?,
        refreshToken: String,
        refreshExpiresAtMs: Long?,
        serverTimeMs: Long?
    ) {
            val nowMillis = System.currentTimeMillis()
            // When the server clock is known, expiry times are shifted onto the local clock.
            val normalizedAccessExpiresAtMillis =
                if (accessExpiresAtMs != null && serverTimeMs != null) {
                    // Example: the server reports an expiry of 1_000_000 at server time 400_000,
                    // and local now is 10_000. The stored value is 10_000 + 600_000 = 610_000.
                    nowMillis + (accessExpiresAtMs - serverTimeMs)
                } else {
                    // An absolute time is taken as is. Otherwise the relative seconds are used, so
                    // 3600 gives now + 3_600_000. Otherwise 0 is stored. The seconds value is
                    // ignored whenever an absolute time is present.
                    accessExpiresAtMs
                        ?: accessExpiresInSeconds?.let { nowMillis + (it * 1000L) }
                        ?: 0L
                }
            val normalizedRefreshExpiresAtMillis =
                if (refreshExpiresAtMs != null && serverTimeMs != null) {
                    nowMillis + (refreshExpiresAtMs - serverTimeMs)
                } else {
                    // The refresh expiry has no relative form. A 0 here is read by
                    // getRefreshSessionSnapshot as never expiring.
                    refreshExpiresAtMs ?: 0L
                }
            // apply updates the in-memory values at once and writes to disk in the background.
            preferences.edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putLong(KEY_EXPIRES_AT_MILLIS, normalizedAccessExpiresAtMillis)
                .putString(KEY_REFRESH_TOKEN, refreshToken)
                .putLong(KEY_REFRESH_EXPIRES_AT_MILLIS, normalizedRefreshExpiresAtMillis)
                .apply()
    }

    fun getAccessToken(): String? = preferences.getString(KEY_ACCESS_TOKEN, null)

    /**
     * Returns a null token when it is missing, blank or expired. The generation is read under the
     * same lock, so it matches the token.
     */
    fun getRefreshSessionSnapshot(nowMillis: Long = System.currentTimeMillis()): RefreshSessionSnapshot =
        synchronized(sessionLock) {
            val token = preferences.getString(KEY_REFRESH_TOKEN, null)
                ?.takeIf { it.isNotBlank() }
            val refreshExpiresAt = preferences.getLong(KEY_REFRESH_EXPIRES_AT_MILLIS, 0L)
            // The comparison is strict. With an expiry of 5_000 and now at 5_000, the token is
            // dropped.
            val reusableToken = token.takeIf {
                refreshExpiresAt == 0L || refreshExpiresAt > nowMillis
            }
            RefreshSessionSnapshot(
                refreshToken = reusableToken,
                generation = currentGenerationLocked()
            )
        }

    fun isCurrentGeneration(generation: Long): Boolean = synchronized(sessionLock) {
        currentGenerationLocked() == generation
    }

    fun currentGeneration(): Long = synchronized(sessionLock) {
        currentGenerationLocked()
    }

    fun saveLoginMethod(method: LoginMethod) {
        preferences.edit()
            .putString(KEY_LOGIN_METHOD, method.name)
            .apply()
    }

    fun getLoginMethod(): LoginMethod? {
        val method = preferences.getString(KEY_LOGIN_METHOD, null) ?: return null
        // A stored name that no LoginMethod constant matches gives null instead of throwing.
        return runCatching { LoginMethod.valueOf(method) }.getOrNull()
    }

    fun saveUserProfile(profile: UserProfile) {
        preferences.edit()
            .putString(KEY_USER_NICKNAME, profile.nickname)
            .putString(KEY_USER_EMAIL, profile.email)
            .putString(KEY_USER_AVATAR_URL, profile.avatarUrl)
            .apply()
    }

    fun getUserProfile(): UserProfile? {
        val nickname = preferences.getString(KEY_USER_NICKNAME, null).orEmpty()
        val email = preferences.getString(KEY_USER_EMAIL, null).orEmpty()
        val avatarUrl = preferences.getString(KEY_USER_AVATAR_URL, null)
        // Returns null only when all three fields are empty. Missing nickname or email otherwise
        // become empty strings.
        if (nickname.isBlank() && email.isBlank() && avatarUrl.isNullOrBlank()) return null

        return UserProfile(
            nickname = nickname,
            email = email,
            avatarUrl = avatarUrl
        )
    }

    /**
     * Returns false when there is no token, and true when the expiry is unknown. Otherwise it
     * checks the remaining time against the window. Example: with a window of 300_000 and expiry
     * at now + 200_000, it returns true.
     */
    fun isAccessTokenExpiringSoon(
        nowMillis: Long = System.currentTimeMillis(),
        refreshWindowMillis: Long = DEFAULT_REFRESH_WINDOW_MILLIS
    ): Boolean {
        val token = getAccessToken()
        if (token.isNullOrBlank()) return false

        val expiresAtMillis = preferences.getLong(KEY_EXPIRES_AT_MILLIS, 0L)
        if (expiresAtMillis <= 0L) return true

        return expiresAtMillis - nowMillis <= refreshWindowMillis
    }

    fun clear() {
        synchronized(sessionLock) {
            clearLocked()
        }
    }

    /**
     * Like saveSessionIfGeneration, this skips the clear and returns false when the generation has
     * moved on.
     */
    fun clearIfGeneration(expectedGeneration: Long): Boolean = synchronized(sessionLock) {
        if (currentGenerationLocked() != expectedGeneration) {
            return@synchronized false
        }
        clearLocked()
        true
    }

    /**
     * An Editor applies clear before its puts, whatever the call order. So this wipes every key,
     * including login method and profile, and still keeps the incremented generation. The current
     * generation is read before the wipe.
     */
    private fun clearLocked() {
        preferences.edit()
            .clear()
            .putLong(KEY_SESSION_GENERATION, nextGeneration(currentGenerationLocked()))
            .apply()
    }

    /**
     * Returns 0 when no clear has ever stored a generation.
     */
    private fun currentGenerationLocked(): Long =
        preferences.getLong(KEY_SESSION_GENERATION, 0L)

    companion object {
        private const val FILE_NAME = "auth_session"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_EXPIRES_AT_MILLIS = "expires_at_millis"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_REFRESH_EXPIRES_AT_MILLIS = "refresh_expires_at_millis"
        private const val KEY_SESSION_GENERATION = "session_generation"
        private const val KEY_LOGIN_METHOD = "login_method"
        private const val KEY_USER_NICKNAME = "user_nickname"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_USER_AVATAR_URL = "user_avatar_url"
        // 5 minutes, or 300_000 ms.
        private const val DEFAULT_REFRESH_WINDOW_MILLIS = 5L * 60L * 1000L
        private val sessionLock = Any()

        // Wraps from Long.MAX_VALUE to 1 rather than overflowing, which skips 0, the value
        // reported when the key is unset.
        private fun nextGeneration(current: Long): Long =
            if (current == Long.MAX_VALUE) 1L else current + 1L
    }
}
