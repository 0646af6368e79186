package com.velvatro.googlelogin

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential.Companion.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class GoogleSignInManager(private val activity: Activity) {

    private val credentialManager by lazy { CredentialManager.create(activity) }
    /**
     * Both requests stay unset until setupGoogleSignIn() runs, so it must be called before
     * signIn().
     */
    private lateinit var googleSignInOption: GetSignInWithGoogleOption
    private lateinit var getCredentialRequest: GetCredentialRequest

    // Scope on the main thread in which sign-in requests run; cancelled by dispose().
    private val runScope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * Builds the Sign in with Google credential request for the given server client ID.
     */
    fun setupGoogleSignIn(serverClientId: String) {
        googleSignInOption = GetSignInWithGoogleOption.Builder(serverClientId)
            .build()

         getCredentialRequest = GetCredentialRequest.Builder()
            .addCredentialOption(googleSignInOption)
            .build()
    }

    /**
     * Requests the credential and reports the outcome to the callback.
     */
    fun signIn(
        onSignInCallback: (signInCredential: GoogleIdTokenCredential?, err: String?) -> Unit
    ) {
        // Runs on the main thread, so the callback is always invoked there.
        runScope.launch {
            try {
                val result = credentialManager.getCredential(activity, getCredentialRequest)
                // On success err is an empty string, not null, so callers should test the
                // credential instead.
                handleSignIn(result, onSignInCallback, "")
            } catch (e: GetCredentialException) {
                handleSignIn(null, onSignInCallback, e.message ?: e.toString())
            }
        }//: for Google Sign-In
    }//: signIn()

    private fun handleSignIn(
        result: GetCredentialResponse?,
        onSignInCallback: (signInCredential: GoogleIdTokenCredential?, err: String?) -> Unit,
        err: String?
    ) {
        // A null result means the request failed, so err is passed through unchanged.
        if (result == null) {
            onSignInCallback(null, err)
            return
        }
        // Handle the successfully returned credential.
        val credential = result.credential
        when (credential) {//: Handle sign-in credential : CustomCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            is CustomCredential -> {
                // Suppresses the lint warning on the restricted credential type constant.
                @SuppressLint("RestrictedApi")
                when (credential.type) {
                    TYPE_GOOGLE_ID_TOKEN_CREDENTIAL -> {
                        try {// Valid google ID token credential.
                            // Use googleIdTokenCredential and extract ID to validate and authenticate on your server.
                            val googleIdTokenCredential =
                                GoogleIdTokenCredential.createFrom(credential.data)


                            onSignInCallback(googleIdTokenCredential, "")
                        } catch (e: GoogleIdTokenParsingException) {
                            Log.e(TAG, "Received an invalid google id token response", e)
                            onSignInCallback(null, e.message)
                        }
                    }
                    else -> {
                        // Catch any unrecognized credential type here.
                        Log.e(TAG, "Unexpected type of credential")
                        // Code 01 means a custom credential of an unknown type; code 02 below
                        // means a non-custom credential.
                        onSignInCallback(null, "Unexpected Error 01!")
                    }
                }
            }
            else -> {
                Log.e(TAG, "Unexpected type of credential")
                onSignInCallback(null, "Unexpected Error 02!")
            }
        }//: handle finish
    }//: handleSignIn()

    fun dispose() {
        // Once cancelled, later signIn() calls launch nothing, so the manager cannot be reused.
        runScope.cancel()
    }
}//: GoogleSignInManager
