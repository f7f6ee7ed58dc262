/*
 * Keeps the device location flowing to the backend while a driver's jornada is active, from a
 * foreground service that stays up until stopped. Callers use iniciar, which puts the id token and
 * jornada id in the intent and starts the service in the foreground; onStartCommand reads them,
 * shows the notification, checks permissions and registers one listener on each enabled provider.
 * Fixes from every provider go through enviarUbicacion, whose shared timestamp throttles the
 * sends; detener stops the service and onDestroy removes the listener.
 */
package ar.com.ralletec.conductor

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class ServicioUbicacionJornada : Service() {
    private lateinit var locationManager: LocationManager
    private val conductorApiService = ConductorApiService()
    private var idToken: String = ""
    private var jornadaId: Long = 0
    /**
     * Starting at 0 means the first fix is always sent, since the current time minus 0 far exceeds
     * 5 000 ms.
     */
    private var ultimaUbicacionEnviadaEnMillis = 0L

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A missing extra or a null intent leaves the token empty, which the check below treats as
        // invalid.
        idToken = intent?.getStringExtra(EXTRA_ID_TOKEN).orEmpty()
        jornadaId = intent?.getLongExtra(EXTRA_JORNADA_ID, 0L) ?: 0L
        // This must run first, even when the service stops at once: after startForegroundService the
        // service has a short deadline to call startForeground.
        iniciarComoServicioEnPrimerPlano()
        // On this early exit locationManager is never assigned, which is why onDestroy checks
        // isInitialized before removing updates.
        if (idToken.isBlank() || jornadaId <= 0 || !tienePermisosUbicacion()) {
            stopSelf()
            return START_NOT_STICKY
        }

        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        solicitarActualizacionesUbicacion()
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (::locationManager.isInitialized) locationManager.removeUpdates(locationListener)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun tienePermisosUbicacion(): Boolean {
        val ubicacionFina = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Before Android Q there is no separate background permission, so fine location alone is
        // enough there.
        val ubicacionEnSegundoPlano = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED
        return ubicacionFina && ubicacionEnSegundoPlano
    }

    private fun solicitarActualizacionesUbicacion() {
        // Both providers feed the same listener and so share one throttle; if neither is enabled,
        // the service stays in the foreground but sends nothing.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).forEach { proveedor ->
            if (locationManager.isProviderEnabled(proveedor)) {
                // A 10 s interval with 0 m distance, delivered on the main looper, so
                // enviarUbicacion and its timestamp stay on the main thread.
                locationManager.requestLocationUpdates(proveedor, INTERVALO_UBICACION_MILISEGUNDOS, 0f, locationListener, Looper.getMainLooper())
                // Sends a cached fix at once; a second provider's cached fix then falls inside the
                // throttle window and is dropped.
                locationManager.getLastKnownLocation(proveedor)?.let(::enviarUbicacion)
            }
        }
    }

    private val locationListener = LocationListener(::enviarUbicacion)

    // Skips updates that arrive sooner than the minimum interval since the last one sent.
    private fun enviarUbicacion(ubicacion: Location) {
        val ahoraEnMillis = System.currentTimeMillis()
        // Example: a send at 10 000 ms, then a fix at 12 000 ms gives 2 000 < 5 000 and is
        // dropped; a fix at 20 000 ms is sent.
        if (ahoraEnMillis - ultimaUbicacionEnviadaEnMillis < INTERVALO_MINIMO_ENVIO_MILISEGUNDOS) return
        // The timestamp moves before the API call, so a failed send still starts a new window.
        ultimaUbicacionEnviadaEnMillis = ahoraEnMillis
        conductorApiService.actualizarUbicacionJornada(idToken, jornadaId, ubicacion.latitude, ubicacion.longitude, ubicacion.accuracy)
    }

    private fun iniciarComoServicioEnPrimerPlano() {
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canal = NotificationChannel(CANAL_UBICACION_ID, "Jornada en línea", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Actualiza tu ubicación mientras estás disponible."
            }
            notificationManager.createNotificationChannel(canal)
        }

        val notificacion = NotificationCompat.Builder(this, CANAL_UBICACION_ID)
            .setSmallIcon(R.drawable.ic_vehicle)
            .setContentTitle("Estás en línea")
            .setContentText("Ralletec actualiza tu ubicación para recibir servicios.")
            .setOngoing(true)
            .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the location type must be declared for location access in the foreground
            // service.
            startForeground(NOTIFICACION_UBICACION_ID, notificacion, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICACION_UBICACION_ID, notificacion)
        }
    }

    companion object {
        private const val EXTRA_ID_TOKEN = "id_token"
        private const val EXTRA_JORNADA_ID = "jornada_id"
        private const val CANAL_UBICACION_ID = "ubicacion_jornada"
        private const val NOTIFICACION_UBICACION_ID = 1001
        private const val INTERVALO_UBICACION_MILISEGUNDOS = 10_000L
        private const val INTERVALO_MINIMO_ENVIO_MILISEGUNDOS = 5_000L

        /**
         * Calling this while the service runs delivers a new intent, replacing the token and
         * jornada id.
         */
        fun iniciar(contexto: Context, idToken: String, jornadaId: Long) {
            val intencion = Intent(contexto, ServicioUbicacionJornada::class.java)
                .putExtra(EXTRA_ID_TOKEN, idToken)
                .putExtra(EXTRA_JORNADA_ID, jornadaId)
            ContextCompat.startForegroundService(contexto, intencion)
        }

        fun detener(contexto: Context) {
            // Stopping the service runs onDestroy, which unregisters the location listener.
            contexto.stopService(Intent(contexto, ServicioUbicacionJornada::class.java))
        }
    }
}
