// Stand-in for Firebase Authentication (com.google.firebase.auth), which no registry here serves:
// only the members that the app and the backend stand-in call. verifyPhoneNumber "sends" a fresh
// 6-digit code by writing it to the Android log (tag FirebaseAuth); signInWithCredential accepts
// only the code sent for that verification id; the signed-in user stays while the process lives;
// its ID tokens name the user, and verifyIdToken tells the backend stand-in whom a token names.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class FirebaseAuth private constructor() {
    /** verificationId -> (phone number, code sent). */
    private val codigosEnviados = ConcurrentHashMap<String, Pair<String, String>>()

    /** ID token -> uid (the phone number). */
    private val tokensEmitidos = ConcurrentHashMap<String, String>()

    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> {
        val enviado = codigosEnviados[credential.verificationId]
        if (enviado == null || enviado.second != credential.smsCode) {
            return Tasks.forException(FirebaseException("The SMS verification code is invalid."))
        }
        val usuario = FirebaseUser(enviado.first, this)
        currentUser = usuario
        return Tasks.forResult(AuthResult(usuario))
    }

    fun signOut() {
        currentUser = null
    }

    /** The uid that an ID token names, or null when this stand-in did not issue it. */
    fun verifyIdToken(idToken: String): String? = tokensEmitidos[idToken]

    internal fun enviarCodigo(telefono: String): String {
        val verificationId = UUID.randomUUID().toString()
        val codigo = "%06d".format(Random.nextInt(1_000_000))
        codigosEnviados[verificationId] = telefono to codigo
        Log.i("FirebaseAuth", "SMS to $telefono: code $codigo")
        return verificationId
    }

    internal fun emitirToken(uid: String): String =
        "idtoken:$uid:${UUID.randomUUID()}".also { tokensEmitidos[it] = uid }

    companion object {
        private val instancia = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instancia
    }
}

class FirebaseUser internal constructor(val uid: String, private val auth: FirebaseAuth) {
    private var token: String? = null

    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        val actual = token.takeUnless { forceRefresh } ?: auth.emitirToken(uid).also { token = it }
        return Tasks.forResult(GetTokenResult(actual))
    }
}

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    internal val smsCode: String,
)

class PhoneAuthOptions private constructor(
    internal val auth: FirebaseAuth,
    internal val phoneNumber: String,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    class Builder internal constructor(private val auth: FirebaseAuth) {
        private var phoneNumber = ""
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(phoneNumber: String) = apply { this.phoneNumber = phoneNumber }

        /** No automatic retrieval here, so the window is not used. */
        fun setTimeout(timeout: Long, unit: TimeUnit) = this

        /** No reCAPTCHA fallback here, so the activity is not used. */
        fun setActivity(activity: Activity) = this

        fun setCallbacks(callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks) =
            apply { this.callbacks = callbacks }

        fun build() = PhoneAuthOptions(auth, phoneNumber, checkNotNull(callbacks))
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth) = Builder(auth)
    }
}

class PhoneAuthProvider private constructor() {
    abstract class OnVerificationStateChangedCallbacks {
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)

        abstract fun onVerificationFailed(exception: FirebaseException)

        open fun onCodeSent(verificationId: String, token: ForceResendingToken) {}
    }

    class ForceResendingToken internal constructor()

    companion object {
        /** Answers on the main thread, as the real service does. */
        @JvmStatic
        fun verifyPhoneNumber(options: PhoneAuthOptions) {
            Handler(Looper.getMainLooper()).post {
                if (!Regex("\\+\\d{8,15}").matches(options.phoneNumber)) {
                    options.callbacks.onVerificationFailed(
                        FirebaseException("The format of the phone number provided is incorrect.")
                    )
                } else {
                    val verificationId = options.auth.enviarCodigo(options.phoneNumber)
                    options.callbacks.onCodeSent(verificationId, ForceResendingToken())
                }
            }
        }

        @JvmStatic
        fun getCredential(verificationId: String, smsCode: String) =
            PhoneAuthCredential(verificationId, smsCode)
    }
}
