/*
 * Lazily builds one shared Retrofit client for LorviLiaApi. Its OkHttp interceptor adds
 * Accept-Language to every request and, except on three auth paths, a bearer token from the
 * session store.
 */
package com.lorvilia.network

import android.content.Context
import android.util.Log

import java.util.concurrent.TimeUnit

import com.lorvilia.BuildConfig
import com.lorvilia.localization.AppLocaleManager

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

// The pom property api.base.url (default https://api.lorvilia.example/) sets it
private const val API_BASE_URL = BuildConfig.API_BASE_URL

object NetworkModule {
    /**
     * Volatile so a client published inside the lock is seen by threads on the unlocked fast path.
     */
    @Volatile
    private var api: LorviLiaApi? = null
    fun api(context: Context, sessionStore: AuthSessionStore): LorviLiaApi {
        return api ?: synchronized(this) {
            // Rechecks under the lock so two racing callers cannot both build a client.
            api ?: createApi(context.applicationContext, sessionStore).also { api = it }
        }
    }
    private fun createApi(context: Context, sessionStore: AuthSessionStore): LorviLiaApi {
        Log.i("LorviLiaApi", "Using API base URL: $API_BASE_URL")
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(90, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val request = chain.request()
                val path = request.url.encodedPath
                // Read on each request, so a token stored after the client was built is still
                // sent.
                val token = sessionStore.getAccessToken()
                val languageTag = AppLocaleManager.currentRequestLanguageTag()
                val requestBuilder = request.newBuilder()
                    .header("Accept-Language", languageTag)
                // Login and refresh calls go out without Authorization even when a token is
                // stored. The match is exact, so a trailing slash would not be exempt.
                val isAuthExempt = path == "/api/auth/google" || path == "/api/auth/wechat" || path == "/api/auth/refresh"
                val updated = if (!token.isNullOrBlank() && !isAuthExempt) {
                    requestBuilder.header("Authorization", "Bearer $token").build()
                } else {
                    requestBuilder.build()
                }
                chain.proceed(updated)
            }
            .build()
        return Retrofit.Builder()
            .baseUrl(API_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(LorviLiaApi::class.java)
    }
}
