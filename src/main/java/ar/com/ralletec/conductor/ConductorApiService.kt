/*
 * Wraps every driver-side backend call in callback methods that take plain arguments and hand back
 * typed results. Each public method passes a block to ejecutar, which runs it on a new thread and
 * posts the result or an error message to the main looper. Inside the block, post, postArray or
 * get open a connection through abrirConexion, send a JSON body, and read the reply through
 * leerRespuesta. leerRespuesta turns any non-2xx status into an exception. Each method then maps
 * the JSON into a domain object. Missing required fields make org.json throw, which also reaches
 * alError. No state is shared between calls apart from baseUrl and the main-thread handler.
 */
package ar.com.ralletec.conductor

import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no session state, so every call that needs auth gets the idToken again. Routes are
 * appended to baseUrl with no slash between them, so baseUrl has to end with one.
 */
class ConductorApiService(
    private val baseUrl: String = BackendConfiguration.baseUrl
) {
    /**
     * Bound to the main looper so alExito and alError always run on the UI thread, whichever
     * worker thread produced the result.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun iniciarSesion(
        idToken: String,
        alExito: (SesionConductor) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject().put("idToken", idToken)
            val respuesta = post("conductor/iniciarSesion", contenido)
            // isNull is true both for an absent key and for JSON null, and ifBlank turns an empty
            // or whitespace string into null too. So a name sent as "" or "  " reaches
            // SesionConductor as null, not as text.
            SesionConductor(
                datosBasicosCompletos = respuesta.getBoolean("datosBasicosCompletos"),
                nombres = if (respuesta.isNull("nombres")) null else respuesta.optString("nombres").ifBlank { null },
                apellido = if (respuesta.isNull("apellido")) null else respuesta.optString("apellido").ifBlank { null },
                jornadaActual = respuesta.optJSONObject("jornadaActual")?.jornadaDesdeJson(),
                viajeActual = respuesta.optJSONObject("viajeActual")?.let {
                    // The active trip is carried in the offer type. The response has no offer data
                    // here, so ofertaId and venceEnUtc are fixed values rather than read from
                    // JSON. A missing importeEstimado becomes NaN through optDouble.
                    OfertaViajeConductor(
                        ofertaId = 0,
                        viajeId = it.getLong("viajeId"),
                        venceEnUtc = "",
                        origenDireccion = it.optString("origenDireccion"),
                        destinoDireccion = if (it.isNull("destinoDireccion")) null else it.optString("destinoDireccion").ifBlank { null },
                        importeEstimado = it.optDouble("importeEstimado"),
                        estado = it.optString("estado")
                    )
                }
            )
        }
    }

    fun obtenerRequisitosDocumentales(
        idToken: String,
        alExito: (List<RequisitoDocumentalConductor>) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject().put("idToken", idToken)
            val respuesta = postArray("conductor/obtenerRequisitosDocumentales", contenido)
            // getLong, getString, getBoolean and getInt throw on a missing or mistyped field. One
            // bad element fails the whole list through alError instead of being skipped.
            buildList {
                for (posicion in 0 until respuesta.length()) {
                    val elemento = respuesta.getJSONObject(posicion)
                    add(
                        RequisitoDocumentalConductor(
                            tipoDocumentoId = elemento.getLong("tipoDocumentoId"),
                            nombre = elemento.getString("nombre"),
                            permiteFoto = elemento.getBoolean("permiteFoto"),
                            permiteArchivo = elemento.getBoolean("permiteArchivo"),
                            maximaCantidadArchivos = elemento.getInt("maximaCantidadArchivos"),
                            tieneVencimiento = elemento.getBoolean("tieneVencimiento"),
                            estado = elemento.getString("estado")
                        )
                    )
                }
            }
        }
    }

    /**
     * Same mapping as obtenerRequisitosDocumentales, but scoped to one vehicle by sending
     * vehiculoId with the token.
     */
    fun obtenerRequisitosDocumentalesVehiculo(
        idToken: String,
        vehiculoId: Long,
        alExito: (List<RequisitoDocumentalConductor>) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("vehiculoId", vehiculoId)
            val respuesta = postArray("conductor/obtenerRequisitosDocumentalesVehiculo", contenido)
            buildList {
                for (posicion in 0 until respuesta.length()) {
                    val elemento = respuesta.getJSONObject(posicion)
                    add(
                        RequisitoDocumentalConductor(
                            tipoDocumentoId = elemento.getLong("tipoDocumentoId"),
                            nombre = elemento.getString("nombre"),
                            permiteFoto = elemento.getBoolean("permiteFoto"),
                            permiteArchivo = elemento.getBoolean("permiteArchivo"),
                            maximaCantidadArchivos = elemento.getInt("maximaCantidadArchivos"),
                            tieneVencimiento = elemento.getBoolean("tieneVencimiento"),
                            estado = elemento.getString("estado")
                        )
                    )
                }
            }
        }
    }

    fun obtenerAreasOperativas(
        alExito: (List<AreaOperativaConductor>) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            // The only GET and the only call with no idToken. The reply must be a top-level JSON
            // array.
            val respuesta = get("conductor/obtenerAreasOperativas")
            buildList {
                for (posicion in 0 until respuesta.length()) {
                    val elemento = respuesta.getJSONObject(posicion)
                    add(
                        AreaOperativaConductor(
                            id = elemento.getLong("id"),
                            nombre = elemento.getString("nombre")
                        )
                    )
                }
            }
        }
    }

    fun obtenerVehiculos(
        idToken: String,
        alExito: (List<VehiculoConductor>) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject().put("idToken", idToken)
            val respuesta = postArray("conductor/obtenerVehiculos", contenido)
            // anio uses optInt only after the isNull check, so a null year stays null rather than
            // becoming 0. color is read the same way, with blank text becoming null.
            buildList {
                for (posicion in 0 until respuesta.length()) {
                    val elemento = respuesta.getJSONObject(posicion)
                    add(
                        VehiculoConductor(
                            id = elemento.getLong("id"),
                            dominio = elemento.getString("dominio"),
                            marca = elemento.getString("marca"),
                            modelo = elemento.getString("modelo"),
                            anio = if (elemento.isNull("anio")) null else elemento.optInt("anio"),
                            color = if (elemento.isNull("color")) null else elemento.optString("color").ifBlank { null },
                            tieneGnc = elemento.getBoolean("tieneGnc"),
                            habilitado = elemento.getBoolean("habilitado")
                        )
                    )
                }
            }
        }
    }

    fun obtenerJornadaActual(
        idToken: String,
        alExito: (JornadaConductor?) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject().put("idToken", idToken)
            val respuesta = post("conductor/obtenerJornadaActual", contenido)
            // A missing or null "jornada" gives null to alExito, meaning no open workday, not an
            // error.
            respuesta.optJSONObject("jornada")?.jornadaDesdeJson()
        }
    }

    fun iniciarJornada(
        idToken: String,
        vehiculoId: Long,
        alExito: (JornadaConductor) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("vehiculoId", vehiculoId)
            // The reply object itself is the workday, so every field jornadaDesdeJson reads must
            // sit at its top level.
            post("conductor/iniciarJornada", contenido).jornadaDesdeJson()
        }
    }

    fun finalizarJornada(
        idToken: String,
        alExito: () -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar({ alExito() }, alError) {
            val contenido = JSONObject().put("idToken", idToken)
            // The result is discarded, but post still parses the body as a JSON object. An empty
            // or non-object 2xx body therefore reaches alError.
            post("conductor/finalizarJornada", contenido)
            Unit
        }
    }

    /**
     * There is no success callback, and by default errors are dropped silently. Callers that need
     * to know about failures must pass alError.
     */
    fun registrarDispositivo(
        idToken: String,
        tokenFcm: String,
        alError: (String) -> Unit = { }
    ) {
        ejecutar({ }, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("tokenFcm", tokenFcm)
            post("conductor/registrarDispositivo", contenido)
            Unit
        }
    }

    fun responderOfertaViaje(
        idToken: String,
        ofertaId: Long,
        aceptar: Boolean,
        alExito: () -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar({ alExito() }, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("ofertaId", ofertaId)
                .put("aceptar", aceptar)
            // One endpoint handles both answers. The aceptar flag chooses acceptance or rejection.
            post("conductor/responderOfertaViaje", contenido)
            Unit
        }
    }

    fun obtenerOfertaViaje(
        idToken: String,
        ofertaId: Long,
        alExito: (OfertaViajeConductor) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("ofertaId", ofertaId)
            val respuesta = post("conductor/obtenerOfertaViaje", contenido)
            // estado is always set to "ofertado" rather than read from the reply, since this call
            // only loads a pending offer.
            OfertaViajeConductor(
                ofertaId = respuesta.getLong("ofertaId"),
                viajeId = respuesta.getLong("viajeId"),
                venceEnUtc = respuesta.getString("venceEnUtc"),
                origenDireccion = respuesta.optString("origenDireccion"),
                destinoDireccion = if (respuesta.isNull("destinoDireccion")) null else respuesta.optString("destinoDireccion").ifBlank { null },
                importeEstimado = respuesta.optDouble("importeEstimado"),
                estado = "ofertado"
            )
        }
    }

    fun obtenerViajeActual(
        idToken: String,
        alExito: (OfertaViajeConductor?) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            val contenido = JSONObject().put("idToken", idToken)
            val respuesta = post("conductor/obtenerViajeActual", contenido)
            // Both an absent "viaje" key and an explicit null give null to alExito. getJSONObject
            // then throws only if "viaje" holds something other than an object.
            if (respuesta.isNull("viaje")) {
                null
            } else {
                val viaje = respuesta.getJSONObject("viaje")
                OfertaViajeConductor(
                    ofertaId = 0,
                    viajeId = viaje.getLong("viajeId"),
                    venceEnUtc = "",
                    origenDireccion = viaje.optString("origenDireccion"),
                    destinoDireccion = if (viaje.isNull("destinoDireccion")) null else viaje.optString("destinoDireccion").ifBlank { null },
                    importeEstimado = viaje.optDouble("importeEstimado"),
                    estado = viaje.optString("estado")
                )
            }
        }
    }

    fun comenzarViaje(
        idToken: String,
        viajeId: Long,
        alExito: () -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar({ alExito() }, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("viajeId", viajeId)
            // As with the other write calls, the reply body is parsed and dropped. Only the HTTP
            // status and the body's JSON shape decide success.
            post("conductor/comenzarViaje", contenido)
            Unit
        }
    }

    fun finalizarViaje(
        idToken: String,
        viajeId: Long,
        alExito: () -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar({ alExito() }, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("viajeId", viajeId)
            post("conductor/finalizarViaje", contenido)
            Unit
        }
    }

    /**
     * Meant for frequent fire-and-forget position updates. Each call starts its own thread, and
     * failures are ignored unless alError is given.
     */
    fun actualizarUbicacionJornada(
        idToken: String,
        jornadaId: Long,
        latitud: Double,
        longitud: Double,
        precisionMetros: Float,
        alError: (String) -> Unit = { }
    ) {
        ejecutar({ }, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("jornadaId", jornadaId)
                .put("latitud", latitud)
                .put("longitud", longitud)
                .put("precisionMetros", precisionMetros)
            post("conductor/actualizarUbicacionJornada", contenido)
            Unit
        }
    }

    fun guardarVehiculo(
        idToken: String,
        vehiculo: VehiculoConductor?,
        dominio: String,
        marca: String,
        modelo: String,
        anio: Int?,
        color: String,
        tieneGnc: Boolean,
        alExito: (VehiculoConductor) -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar(alExito, alError) {
            // org.json's put with a null value removes the key instead of writing null. For a new
            // vehicle (vehiculo == null) no "id" is sent, and a null anio omits "anio".
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("id", vehiculo?.id)
                .put("dominio", dominio)
                .put("marca", marca)
                .put("modelo", modelo)
                .put("anio", anio)
                .put("color", color)
                .put("tieneGnc", tieneGnc)
            val elemento = post("conductor/guardarVehiculo", contenido)
            // Builds the saved vehicle from the server's reply, not from the arguments, so
            // server-side values such as id and habilitado come back filled in.
            VehiculoConductor(
                id = elemento.getLong("id"),
                dominio = elemento.getString("dominio"),
                marca = elemento.getString("marca"),
                modelo = elemento.getString("modelo"),
                anio = if (elemento.isNull("anio")) null else elemento.optInt("anio"),
                color = if (elemento.isNull("color")) null else elemento.optString("color").ifBlank { null },
                tieneGnc = elemento.getBoolean("tieneGnc"),
                habilitado = elemento.getBoolean("habilitado")
            )
        }
    }

    fun cargarDocumento(
        idToken: String,
        tipoDocumentoId: Long,
        archivo: ArchivoDocumentoConductor,
        fechaVencimientoDeclarada: String?,
        vehiculoId: Long? = null,
        alExito: () -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar({ alExito() }, alError) {
            // Envío multipart/form-data armado a mano
            val boundary = "----Ralletec${System.currentTimeMillis()}"
            // abrirConexion sets a JSON Content-Type, and the next line overwrites it with the
            // multipart type and boundary.
            val conexion = abrirConexion("conductor/cargarDocumento", "POST").apply {
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            }
            // Each text part is written as a boundary line, a Content-Disposition header, a blank
            // line, then the value. Optional fields are left out entirely when null rather than
            // sent empty.
            conexion.outputStream.use { salida ->
                fun escribirCampoTexto(nombre: String, valor: String) {
                    val cabecera = "--$boundary\r\n" +
                        "Content-Disposition: form-data; name=\"$nombre\"\r\n\r\n" +
                        "$valor\r\n"
                    salida.write(cabecera.toByteArray(Charsets.UTF_8))
                }
                escribirCampoTexto("IdToken", idToken)
                escribirCampoTexto("TipoDocumentoId", tipoDocumentoId.toString())
                vehiculoId?.let { escribirCampoTexto("VehiculoId", it.toString()) }
                fechaVencimientoDeclarada?.let { escribirCampoTexto("FechaVencimientoDeclarada", it) }
                val cabeceraArchivo = "--$boundary\r\n" +
                    "Content-Disposition: form-data; name=\"Archivo\"; filename=\"${archivo.nombre}\"\r\n" +
                    "Content-Type: ${archivo.tipoMime}\r\n\r\n"
                salida.write(cabeceraArchivo.toByteArray(Charsets.UTF_8))
                salida.write(archivo.contenido)
                // The closing delimiter is the boundary with a trailing "--". It ends the body, so
                // it must come after the file bytes and their CRLF.
                salida.write("\r\n--$boundary--\r\n".toByteArray(Charsets.UTF_8))
            }
            // The response is read only after the output stream is closed by use. disconnect runs
            // even if leerRespuesta throws for a non-2xx status.
            try {
                leerRespuesta(conexion)
            } finally {
                conexion.disconnect()
            }
            Unit
        }
    }

    /**
     * Each file is a separate request through cargarDocumento, chained through the success
     * callback. Every next upload starts from the main thread after the previous one succeeds.
     */
    fun cargarDocumentos(
        idToken: String,
        tipoDocumentoId: Long,
        archivos: List<ArchivoDocumentoConductor>,
        fechaVencimientoDeclarada: String?,
        vehiculoId: Long? = null,
        alExito: () -> Unit,
        alError: (String) -> Unit
    ) {
        // Sube los archivos de a uno; el siguiente arranca cuando termina el anterior
        fun enviarSiguiente(posicion: Int) {
            // An empty list calls alExito at once, synchronously, on the caller's thread, with no
            // request sent. Otherwise it runs on the main thread after the last upload.
            if (posicion == archivos.size) {
                alExito()
                return
            }
            // On the first failure the chain stops and alError fires once. Files already uploaded
            // stay on the server. With three files and a failure on the second, the first is kept,
            // the third is never sent, and alExito never runs.
            cargarDocumento(
                idToken = idToken,
                tipoDocumentoId = tipoDocumentoId,
                archivo = archivos[posicion],
                fechaVencimientoDeclarada = fechaVencimientoDeclarada,
                vehiculoId = vehiculoId,
                alExito = { enviarSiguiente(posicion + 1) },
                alError = alError
            )
        }
        enviarSiguiente(0)
    }

    /**
     * fechaNacimiento and correoElectronico are sent as given, with no formatting or checks here.
     */
    fun completarDatosBasicos(
        idToken: String,
        nombres: String,
        apellido: String,
        correoElectronico: String,
        fechaNacimiento: String,
        areaOperativaId: Long,
        alExito: () -> Unit,
        alError: (String) -> Unit
    ) {
        ejecutar({ alExito() }, alError) {
            val contenido = JSONObject()
                .put("idToken", idToken)
                .put("nombres", nombres)
                .put("apellido", apellido)
                .put("correoElectronico", correoElectronico)
                .put("fechaNacimiento", fechaNacimiento)
                .put("areaOperativaId", areaOperativaId)
            post("conductor/completarDatosBasicos", contenido)
            Unit
        }
    }

    // Corre la operación en un hilo aparte y entrega el resultado en el hilo principal
    private fun <T> ejecutar(
        alExito: (T) -> Unit,
        alError: (String) -> Unit,
        operacion: () -> T
    ) {
        // A new thread is started for every call with no pooling, so parallel calls run at the
        // same time and can finish in any order.
        thread {
            try {
                // Mapping errors from org.json happen inside operacion, so they are caught here
                // along with network and HTTP failures.
                val resultado = operacion()
                mainHandler.post { alExito(resultado) }
            } catch (exception: Exception) {
                // An exception with a null message, such as some I/O failures, falls back to a
                // generic connection text.
                mainHandler.post {
                    alError(exception.message ?: "No se pudo conectar con Ralletec.")
                }
            }
        }
    }

    /**
     * Used only for the one GET route. The body must parse as a JSONArray, or JSONException
     * reaches alError through ejecutar.
     */
    private fun get(ruta: String): JSONArray {
        val conexion = abrirConexion(ruta, "GET")
        return try {
            JSONArray(leerRespuesta(conexion))
        } finally {
            conexion.disconnect()
        }
    }

    /**
     * The JSON body is written and its stream closed before responseCode is read, since reading
     * the status completes the request.
     */
    private fun post(ruta: String, cuerpo: JSONObject): JSONObject {
        val conexion = abrirConexion(ruta, "POST").apply {
            doOutput = true
        }
        conexion.outputStream.use { salida ->
            salida.write(cuerpo.toString().toByteArray(Charsets.UTF_8))
        }
        return try {
            JSONObject(leerRespuesta(conexion))
        } finally {
            conexion.disconnect()
        }
    }

    /**
     * Same as post, but the reply must be a top-level JSON array.
     */
    private fun postArray(ruta: String, cuerpo: JSONObject): JSONArray {
        val conexion = abrirConexion(ruta, "POST").apply {
            doOutput = true
        }
        conexion.outputStream.use { salida ->
            salida.write(cuerpo.toString().toByteArray(Charsets.UTF_8))
        }
        return try {
            JSONArray(leerRespuesta(conexion))
        } finally {
            conexion.disconnect()
        }
    }

    /**
     * Maps the wire field "jornadaId" to id. Every field is required, so a workday missing any
     * vehicle detail fails the whole call.
     */
    private fun JSONObject.jornadaDesdeJson(): JornadaConductor {
        return JornadaConductor(
            id = getLong("jornadaId"),
            estado = getString("estado"),
            iniciadaEnUtc = getString("iniciadaEnUtc"),
            vehiculoId = getLong("vehiculoId"),
            vehiculoDominio = getString("vehiculoDominio"),
            vehiculoMarca = getString("vehiculoMarca"),
            vehiculoModelo = getString("vehiculoModelo")
        )
    }

    private fun abrirConexion(ruta: String, metodo: String): HttpURLConnection {
        // baseUrl and ruta are joined as strings, so baseUrl must already end with "/". A
        // malformed result throws MalformedURLException inside the worker thread and reaches
        // alError.
        return (URL(baseUrl + ruta).openConnection() as HttpURLConnection).apply {
            requestMethod = metodo
            connectTimeout = TIEMPO_ESPERA_MILISEGUNDOS
            readTimeout = TIEMPO_ESPERA_MILISEGUNDOS
            setRequestProperty("Accept", "application/json")
            // Set for every request, including GET. cargarDocumento overwrites it with its
            // multipart type.
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
    }

    // Devuelve el cuerpo si la respuesta es 2xx; si no, lanza con el mensaje del servidor
    private fun leerRespuesta(conexion: HttpURLConnection): String {
        // Reading responseCode sends the request if needed and blocks until the status arrives or
        // the read timeout expires.
        val codigo = conexion.responseCode
        // HttpURLConnection throws from inputStream on error statuses, so the body of a failed
        // reply has to come from errorStream.
        val flujo = if (codigo in 200..299) {
            conexion.inputStream
        } else {
            conexion.errorStream
        }
        // errorStream can be null when the server sends no body. The null chain plus orEmpty turns
        // that into "" so the error path still runs.
        val respuesta = flujo?.bufferedReader()?.use { it.readText() }.orEmpty()
        if (codigo !in 200..299) {
            // A body that is not a JSON object, such as plain text or an HTML error page, gives
            // null here instead of throwing, so the status-based fallback message is used.
            val error = runCatching { JSONObject(respuesta) }.getOrNull()
            // Fields are tried in the order error, detail, title. optString returns "" for a
            // missing key, which the blank check skips. For example, a 404 with body {"title":"No
            // encontrado"} yields "No encontrado". A 401 with no body yields the session message.
            // A 500 with no body yields the HTTP 500 text.
            val mensaje = listOf(
                error?.optString("error"),
                error?.optString("detail"),
                error?.optString("title")
            ).firstOrNull { !it.isNullOrBlank() }
                ?: if (codigo == 401) {
                    "No pudimos validar tu sesión en el servidor. Volvé a solicitar el código."
                } else {
                    "El servidor no pudo completar la operación (HTTP $codigo)."
                }
            // ejecutar passes this message to alError word for word.
            throw IllegalStateException(mensaje)
        }
        return respuesta
    }

    private companion object {
        /**
         * Applies separately to connecting and to each read, so one slow request can take longer
         * than 15 seconds in total.
         */
        const val TIEMPO_ESPERA_MILISEGUNDOS = 15_000
    }
}
