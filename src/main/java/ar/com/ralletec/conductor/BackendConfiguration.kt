package ar.com.ralletec.conductor

/**
 * The trailing slash lets relative paths resolve beneath this base.
 */
object BackendConfiguration {
    /** Dirección base del backend. */
    val baseUrl: String = "https://server.conductor.example/"
}
