package ar.com.ralletec.conductor

/**
 * The trailing slash lets relative paths resolve beneath this base. The system property
 * conductor.baseUrl, when set, overrides it (runs and tests point it at the local stand-in).
 */
object BackendConfiguration {
    /** Dirección base del backend. */
    val baseUrl: String
        get() = System.getProperty("conductor.baseUrl") ?: "https://server.conductor.example/"
}
