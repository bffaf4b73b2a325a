package io.github.calnozo.photopho.server

/**
 * One parsed request: [path] as sent (without the query), [query] with its values decoded,
 * [headers] with lower-case names, and the Content-Length [body] (empty without one).
 */
class HttpRequest(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val body: ByteArray,
)
