/*
 * Stand-in for Firebase Authentication (com.google.firebase:firebase-auth is not served here).
 * The sign-in service is not rebuilt: signing in with a Google ID token signs that account in
 * within this process, with the token as its uid; signOut signs it out. Only the members the
 * app calls exist.
 */
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseUser(val uid: String)

class AuthResult(val user: FirebaseUser)

class AuthCredential(val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}

class FirebaseAuth private constructor() {

    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val token = credential.idToken
        if (token.isNullOrEmpty()) {
            return Tasks.forException(IllegalArgumentException("Google ID token missing"))
        }
        val user = FirebaseUser(token)
        currentUser = user
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
