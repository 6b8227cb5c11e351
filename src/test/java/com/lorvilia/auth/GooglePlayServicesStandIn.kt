/*
 * Lets Google sign-in run in Robolectric tests. ShadowGoogleApiAvailability makes the availability
 * check always pass. GoogleAccountPicker completes the sign-in activity a client has started,
 * either with a built account or with a cancellation. Both outcomes go through answer, which must
 * run only after the app has started SignInHubActivity for a result.
 */
package com.lorvilia.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.Status
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stands in for Google Play services on the device, which Robolectric does not have: this shadow of
 * GoogleApiAvailability reports Play services as installed and current. Everything else of
 * play-services-auth (GoogleSignInClient, its sign-in intent, getSignedInAccountFromIntent) runs as shipped.
 */
@Implements(GoogleApiAvailability::class)
class ShadowGoogleApiAvailability {
    /**
     * Both overloads return SUCCESS whatever the context or minimum version.
     */
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS

    @Implementation
    fun isGooglePlayServicesAvailable(context: Context, minApkVersion: Int): Int = ConnectionResult.SUCCESS
}

/**
 * Stands in for Google's account picker and account service: answers the sign-in activity that
 * GoogleSignInClient started from [activity] with what the picker returns, in the extras
 * GoogleSignIn.getSignedInAccountFromIntent reads (the account, or a failure status). The account's
 * id token is a JWT (unsigned here) with the claims Google puts in one: sub, email, name, picture, exp.
 */
object GoogleAccountPicker {
    /**
     * The id token expires an hour from now unless a time in seconds is given.
     */
    fun pickAccount(
        activity: Activity,
        email: String,
        name: String,
        photoUrl: String,
        idTokenExpiresAtSeconds: Long = System.currentTimeMillis() / 1000 + 3600,
    ) {
        // The same email always gives the same subject: its hashCode as an unsigned decimal, so
        // the subject never has a minus sign.
        val subject = "google-${email.hashCode().toUInt()}"
        val claims = JSONObject()
            .put("sub", subject)
            .put("email", email)
            .put("name", name)
            .put("picture", photoUrl)
            .put("exp", idTokenExpiresAtSeconds)
        val encode = { json: JSONObject -> Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray()) }
        // Header and claims are base64url JSON without padding, and the third segment is the
        // literal text unsigned, not a signature.
        val idToken = encode(JSONObject().put("alg", "none")) + "." + encode(claims) + ".unsigned"
        // The library's own stored form of an account (GoogleSignInAccount.zab parses it).
        val account = GoogleSignInAccount.zab(
            JSONObject()
                .put("id", subject)
                .put("tokenId", idToken)
                .put("email", email)
                .put("displayName", name)
                .put("photoUrl", photoUrl)
                .put("expirationTime", idTokenExpiresAtSeconds.toString())
                .put("obfuscatedIdentifier", "obf-$subject")
                .put("grantedScopes", JSONArray().put("email").put("profile").put("openid"))
                .toString(),
        )
        // Success carries both the account and a success status, under the extra keys the library
        // reads.
        answer(
            activity = activity,
            resultCode = Activity.RESULT_OK,
            data = Intent()
                .putExtra("googleSignInAccount", account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS),
        )
    }

    /**
     * Cancellation sends the SIGN_IN_CANCELLED status and no account.
     */
    fun cancel(activity: Activity) {
        answer(
            activity = activity,
            resultCode = Activity.RESULT_CANCELED,
            data = Intent().putExtra("googleSignInStatus", Status(GoogleSignInStatusCodes.SIGN_IN_CANCELLED)),
        )
    }

    private fun answer(activity: Activity, resultCode: Int, data: Intent) {
        // Takes the next activity that Robolectric recorded as started for a result and fails the
        // test unless it is SignInHubActivity. It then delivers the result back to the activity.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SignInHubActivity::class.java.name, started.intent.component?.className)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }
}
