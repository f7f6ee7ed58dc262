/*
 * Handles Firebase Cloud Messaging for the driver. New registration tokens are saved to private
 * shared preferences, where other code can read them through the public constants. An
 * "oferta_viaje" message writes the offer id and expiry into OfertaViajeStore. It posts a
 * notification only when MainActivity is not visible, because a visible UI can react to the store
 * directly. An "oferta_vencida" message clears the store and the notification only when its id
 * matches the stored offer. Both branches share OfertaViajeStore and the single notification id.
 */
package ar.com.ralletec.conductor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MensajeriaConductorService : FirebaseMessagingService() {
    /**
     * apply() writes asynchronously, so a read right after this call may still see the old token.
     */
    override fun onNewToken(token: String) {
        getSharedPreferences(PREFERENCIAS, Context.MODE_PRIVATE)
            .edit()
            .putString(CLAVE_TOKEN_FCM, token)
            .apply()
    }

    override fun onMessageReceived(mensaje: RemoteMessage) {
        when (mensaje.data["tipo"]) {
            "oferta_viaje" -> {
                // A missing or non-numeric id becomes null and replaces any earlier offer id.
                OfertaViajeStore.ofertaId = mensaje.data["ofertaId"]?.toLongOrNull()
                OfertaViajeStore.venceEnUtc = mensaje.data["venceEnUtc"]

                if (!OfertaViajeStore.actividadVisible) {
                    mostrarNotificacionOferta()
                }
            }

            "oferta_vencida" -> {
                val ofertaId = mensaje.data["ofertaId"]?.toLongOrNull()
                // Only an expiry for the current offer clears the store and its notification, so an
                // older expiry cannot wipe out a newer offer.
                if (OfertaViajeStore.ofertaId == ofertaId) {
                    OfertaViajeStore.ofertaId = null
                    OfertaViajeStore.venceEnUtc = null
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .cancel(NOTIFICACION_OFERTA_ID)
                }
            }
        }
    }

    private fun mostrarNotificacionOferta() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26. Creating a channel whose id already exists
        // does not add a duplicate, so this is repeated on each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(
                    CANAL_OFERTAS,
                    "Ofertas de viaje",
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, and FLAG_IMMUTABLE is
        // required for apps targeting API 31 and above.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(this, CANAL_OFERTAS)
            .setSmallIcon(R.drawable.ic_vehicle)
            .setContentTitle("Nuevo viaje disponible")
            .setContentText("Abrí Ralletec para aceptar o rechazar la oferta.")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Because the id is fixed, a newer offer replaces the previous notification, and the
        // expiry branch can cancel it by the same id.
        manager.notify(NOTIFICACION_OFERTA_ID, notification)
    }

    companion object {
        const val PREFERENCIAS = "ralletec_fcm"
        const val CLAVE_TOKEN_FCM = "token"
        private const val CANAL_OFERTAS = "ofertas_viaje"
        private const val NOTIFICACION_OFERTA_ID = 2001
    }
}
