package ar.com.ralletec.conductor

import android.app.Activity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.util.concurrent.TimeUnit

class FirebaseAuthenticationService(
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance(),
) {
    companion object {
        /**
         * Auto-retrieval window for the SMS code, in seconds, passed to setTimeout.
         */
        private const val TIEMPO_ESPERA_SEGUNDOS = 60L
    }

    /**
     * Dispara la verificación del teléfono por OTP.
     */
    fun solicitarCodigo(
        activity: Activity,
        telefono: String,
        callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
    ) {
        val opciones = PhoneAuthOptions.newBuilder(firebaseAuth)
            .setPhoneNumber(telefono)
            .setTimeout(TIEMPO_ESPERA_SEGUNDOS, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(callbacks)
            .build()

        PhoneAuthProvider.verifyPhoneNumber(opciones)
    }

    /** Autentica con credencial OTP (código SMS o verificación instantánea). */
    fun autenticar(
        credencial: PhoneAuthCredential,
        alObtenerToken: (String) -> Unit,
        alError: (String) -> Unit,
    ) {
        // Each call ends in exactly one of alObtenerToken or alError, invoked later from the task
        // listeners.
        firebaseAuth.signInWithCredential(credencial)
            .addOnSuccessListener { resultado ->
                val usuario = resultado.user ?: run {
                    // A sign-in without a user counts as failure; the return skips the token
                    // request.
                    alError("No fue posible obtener la sesión verificada.")
                    return@addOnSuccessListener
                }
                // Forces a fresh token right after sign-in, unlike recuperarSesion, which accepts
                // a cached one.
                usuario.getIdToken(true)
                    .addOnSuccessListener { token ->
                        val valor = token.token
                        // A null or blank token is reported as an error, so callers never receive
                        // an empty string.
                        if (valor.isNullOrBlank()) {
                            alError("No fue posible obtener el token de sesión.")
                        } else {
                            alObtenerToken(valor)
                        }
                    }
                    .addOnFailureListener { alError("No fue posible obtener el token de sesión.") }
            }
            .addOnFailureListener {
                alError("El código no pudo verificarse. Revisalo e intentá nuevamente.")
            }
    }

    /** Atajo para el flujo por código: arma la credencial y autentica en un solo paso. */
    fun verificarCodigo(
        verificacionId: String,
        codigo: String,
        alObtenerToken: (String) -> Unit,
        alError: (String) -> Unit,
    ) {
        // Building the credential does not check the code; a wrong code only fails at sign-in,
        // through alError.
        val credencial = PhoneAuthProvider.getCredential(verificacionId, codigo)
        autenticar(credencial, alObtenerToken, alError)
    }

    /**
     * Recupera la sesión guardada de Firebase al reabrir la app.
     * Si hay un usuario entrega su token actual (sin forzar renovación ni redisparar SMS);
     * si no hay usuario avisa que no hay sesión.
     */
    fun recuperarSesion(
        alObtenerToken: (String) -> Unit,
        alSinSesion: () -> Unit,
        alError: (String) -> Unit,
    ) {
        val usuario = firebaseAuth.currentUser
        // Without a saved user only alSinSesion runs and no token is requested.
        if (usuario == null) {
            alSinSesion()
            return
        }

        usuario.getIdToken(false)
            .addOnSuccessListener { token ->
                val valor = token.token
                if (valor.isNullOrBlank()) {
                    alError("No fue posible recuperar tu sesión.")
                } else {
                    alObtenerToken(valor)
                }
            }
            .addOnFailureListener {
                // Sesión inválida/revocada: se exige autenticar nuevamente.
                alError("No fue posible recuperar tu sesión. Verificá tu teléfono nuevamente.")
            }
    }
}
