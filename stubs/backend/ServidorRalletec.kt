// Stand-in for the Ralletec backend: a small HTTP/JSON server on 127.0.0.1 that answers the routes
// ConductorApiService calls, with its state in memory, loaded from a JSON data file. A driver is
// known by the phone number that the Firebase Authentication stand-in's ID token names.
package stubs

import com.google.firebase.auth.FirebaseAuth
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves a JSON-over-HTTP backend on a loopback port chosen at bind time, and iniciar must run
 * before the app makes requests, since only then is the port known and written to
 * conductor.baseUrl. All state lives in the datos object read from the data file, and routes
 * change it in place: drivers, vehicles, shifts, trips and document states under "estados". One
 * counter, siguienteId, numbers new drivers, vehicles and shifts, and archivos collects each
 * uploaded file. Each request under /conductor/ goes through atender into responder, which sends
 * an ErrorBackend's code, or 400 for any other exception, as {"error": message}. Apart from
 * obtenerAreasOperativas and the multipart cargarDocumento, each route reads a JSON body and finds
 * the driver from its idToken, creating one for an unseen phone number.
 */
class ServidorRalletec(archivoDatos: File = File("stubs/datos-backend.json")) {
    val datos = JSONObject(archivoDatos.readText())
    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private var siguienteId = 1000L

    /** The files received, each with its key: "c" and the driver id, or "v" and the vehicle id, "-" and the type. */
    val archivos = mutableListOf<Pair<String, ByteArray>>()

    private class ErrorBackend(val codigo: Int, mensaje: String) : Exception(mensaje)

    init {
        servidor.createContext("/conductor/", ::atender)
    }

    /** Starts listening and points the app at this server through conductor.baseUrl. */
    fun iniciar() = apply {
        servidor.start()
        System.setProperty("conductor.baseUrl", "http://127.0.0.1:${servidor.address.port}/")
    }

    fun detener() = servidor.stop(0)

    /** The driver with that phone number, or null. */
    fun conductor(telefono: String) = lista("conductores").find { it.getString("telefono") == telefono }

    fun lista(nombre: String) = datos.getJSONArray(nombre).let { arreglo -> List(arreglo.length(), arreglo::getJSONObject) }

    private fun atender(intercambio: HttpExchange) {
        val (codigo, respuesta) = try {
            200 to responder(intercambio.requestURI.path.removePrefix("/conductor/"), intercambio)
        } catch (error: ErrorBackend) {
            error.codigo to JSONObject().put("error", error.message)
        } catch (error: Exception) {
            400 to JSONObject().put("error", error.message)
        }
        val bytes = respuesta.toString().toByteArray()
        intercambio.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        intercambio.sendResponseHeaders(codigo, bytes.size.toLong())
        intercambio.responseBody.use { it.write(bytes) }
    }

    private fun responder(ruta: String, intercambio: HttpExchange): Any {
        if (ruta == "obtenerAreasOperativas") return datos.getJSONArray("areas")
        val bytes = intercambio.requestBody.readBytes()
        if (ruta == "cargarDocumento") return cargarDocumento(intercambio.requestHeaders.getFirst("Content-Type"), bytes)
        val cuerpo = JSONObject(bytes.toString(Charsets.UTF_8))
        val conductor = conductorDelToken(cuerpo.getString("idToken"))
        return when (ruta) {
            "iniciarSesion" -> JSONObject()
                .put("datosBasicosCompletos", conductor.has("nombres"))
                .put("nombres", conductor.opt("nombres"))
                .put("apellido", conductor.opt("apellido"))
                .put("jornadaActual", conductor.opt("jornadaActual"))
                .put("viajeActual", conductor.opt("viajeActual"))
            "registrarDispositivo" -> JSONObject().also { conductor.put("tokenFcm", cuerpo.getString("tokenFcm")) }
            "completarDatosBasicos" -> {
                lista("areas").find { it.getLong("id") == cuerpo.getLong("areaOperativaId") }
                    ?: throw ErrorBackend(400, "El área operativa no existe.")
                for (campo in listOf("nombres", "apellido", "correoElectronico", "fechaNacimiento", "areaOperativaId")) {
                    conductor.put(campo, cuerpo.get(campo))
                }
                JSONObject()
            }
            "obtenerVehiculos" -> JSONArray(lista("vehiculos").filter { it.getLong("conductorId") == conductor.getLong("id") })
            "obtenerJornadaActual" -> JSONObject().put("jornada", conductor.opt("jornadaActual"))
            "iniciarJornada" -> {
                val vehiculo = vehiculoDe(conductor, cuerpo.getLong("vehiculoId"))
                if (!vehiculo.getBoolean("habilitado")) throw ErrorBackend(400, "El vehículo no está habilitado.")
                if (conductor.has("jornadaActual")) throw ErrorBackend(400, "Ya tenés una jornada abierta.")
                JSONObject().put("jornadaId", siguienteId++).put("estado", "abierta")
                    .put("iniciadaEnUtc", Instant.now().toString()).put("vehiculoId", vehiculo.getLong("id"))
                    .put("vehiculoDominio", vehiculo.getString("dominio")).put("vehiculoMarca", vehiculo.getString("marca"))
                    .put("vehiculoModelo", vehiculo.getString("modelo"))
                    .also { conductor.put("jornadaActual", it) }
            }
            "finalizarJornada" -> JSONObject().also {
                jornadaAbierta(conductor, null).put("estado", "cerrada")
                conductor.remove("jornadaActual")
            }
            "actualizarUbicacionJornada" -> JSONObject().also {
                val jornada = jornadaAbierta(conductor, cuerpo.getLong("jornadaId"))
                for (campo in listOf("latitud", "longitud", "precisionMetros")) jornada.put(campo, cuerpo.getDouble(campo))
            }
            "obtenerOfertaViaje" -> ofertaDe(conductor, cuerpo.getLong("ofertaId"))
            "responderOfertaViaje" -> JSONObject().also {
                val oferta = ofertaDe(conductor, cuerpo.getLong("ofertaId"))
                if (oferta.has("aceptada") || Instant.parse(oferta.getString("venceEnUtc")) < Instant.now()) {
                    throw ErrorBackend(400, "La oferta ya no está disponible.")
                }
                oferta.put("aceptada", cuerpo.getBoolean("aceptar"))
                if (cuerpo.getBoolean("aceptar")) {
                    val campos = arrayOf("viajeId", "origenDireccion", "destinoDireccion", "importeEstimado")
                    conductor.put("viajeActual", JSONObject(oferta, campos).put("estado", "asignado"))
                }
            }
            "obtenerViajeActual" -> JSONObject().put("viaje", conductor.opt("viajeActual") ?: JSONObject.NULL)
            "comenzarViaje" -> JSONObject().also { viajeDe(conductor, cuerpo.getLong("viajeId")).put("estado", "en_curso") }
            "finalizarViaje" -> JSONObject().also {
                viajeDe(conductor, cuerpo.getLong("viajeId"))
                conductor.remove("viajeActual")
            }
            "guardarVehiculo" -> {
                val vehiculo = if (cuerpo.has("id")) {
                    vehiculoDe(conductor, cuerpo.getLong("id"))
                } else {
                    // A new vehicle is enabled only once its documents are approved.
                    JSONObject().put("id", siguienteId++).put("conductorId", conductor.getLong("id")).put("habilitado", false)
                        .also { datos.getJSONArray("vehiculos").put(it) }
                }
                for (campo in listOf("dominio", "marca", "modelo", "anio", "color", "tieneGnc")) vehiculo.put(campo, cuerpo.opt(campo))
                vehiculo
            }
            "obtenerRequisitosDocumentales" -> requisitos("conductor", "c" + conductor.getLong("id"))
            "obtenerRequisitosDocumentalesVehiculo" ->
                requisitos("vehiculo", "v" + vehiculoDe(conductor, cuerpo.getLong("vehiculoId")).getLong("id"))
            else -> throw ErrorBackend(404, "Ruta desconocida: $ruta")
        }
    }

    /** The document types for a driver or a vehicle, each with its state for that owner. */
    private fun requisitos(para: String, duenio: String) = JSONArray(
        lista("tiposDocumento").filter { it.getString("para") == para }.map { tipo ->
            JSONObject(tipo, arrayOf("nombre", "permiteFoto", "permiteArchivo", "maximaCantidadArchivos", "tieneVencimiento"))
                .put("tipoDocumentoId", tipo.getLong("id"))
                .put("estado", datos.getJSONObject("estados").optString("$duenio-${tipo.getLong("id")}", "pendiente"))
        }
    )

    /** Reads the multipart form, keeps the file and puts the requirement under review. */
    private fun cargarDocumento(tipoContenido: String, bytes: ByteArray): JSONObject {
        val campos = bytes.toString(Charsets.ISO_8859_1).split("--" + tipoContenido.substringAfter("boundary=")).associate { parte ->
            Regex("name=\"(\\w+)\"").find(parte.substringBefore("\r\n\r\n"))?.groupValues?.get(1) to
                parte.substringAfter("\r\n\r\n").removeSuffix("\r\n")
        }
        val conductor = conductorDelToken(campos.getValue("IdToken"))
        val tipoId = campos.getValue("TipoDocumentoId").toLong()
        val duenio = campos["VehiculoId"]?.let { "v" + vehiculoDe(conductor, it.toLong()).getLong("id") } ?: ("c" + conductor.getLong("id"))
        lista("tiposDocumento").find { it.getLong("id") == tipoId && it.getString("para").first() == duenio.first() }
            ?: throw ErrorBackend(400, "El tipo de documento no existe.")
        archivos += "$duenio-$tipoId" to campos.getValue("Archivo").toByteArray(Charsets.ISO_8859_1)
        datos.getJSONObject("estados").put("$duenio-$tipoId", "en_revision")
        return JSONObject()
    }

    private fun vehiculoDe(conductor: JSONObject, id: Long) =
        lista("vehiculos").find { it.getLong("id") == id && it.getLong("conductorId") == conductor.getLong("id") }
            ?: throw ErrorBackend(400, "El vehículo no existe.")

    /** The driver's open shift (the one with that id, when given). */
    private fun jornadaAbierta(conductor: JSONObject, id: Long?) =
        conductor.optJSONObject("jornadaActual")?.takeIf { id == null || it.getLong("jornadaId") == id }
            ?: throw ErrorBackend(400, "No tenés esa jornada abierta.")

    private fun ofertaDe(conductor: JSONObject, id: Long) =
        lista("ofertas").find { it.getLong("ofertaId") == id && it.getLong("conductorId") == conductor.getLong("id") }
            ?: throw ErrorBackend(400, "La oferta no existe.")

    private fun viajeDe(conductor: JSONObject, id: Long) =
        conductor.optJSONObject("viajeActual")?.takeIf { it.getLong("viajeId") == id }
            ?: throw ErrorBackend(400, "Ese viaje no es tu viaje actual.")

    /** The driver the token names; a phone number not seen before becomes a new driver. */
    private fun conductorDelToken(idToken: String): JSONObject {
        val telefono = FirebaseAuth.getInstance().verifyIdToken(idToken)
            ?: throw ErrorBackend(401, "Tu sesión no es válida. Volvé a ingresar.")
        return conductor(telefono) ?: JSONObject().put("id", siguienteId++).put("telefono", telefono)
            .also { datos.getJSONArray("conductores").put(it) }
    }
}
