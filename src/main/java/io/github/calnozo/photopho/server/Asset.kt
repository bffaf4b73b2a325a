/*
 * Holds one asset's metadata and its resources, and turns them into nested insertion-ordered maps
 * ready for JSON output.
 */
package io.github.calnozo.photopho.server

/**
 * An asset and its resources, with the wire shape in [toJson].
 */
data class Asset(
    val id: String,
    val kind: String,
    val created: String,
    val modified: String,
    val width: Int,
    val height: Int,
    val duration: Double?,
    val resources: List<Resource>,
) {
    /**
     * Linked maps keep each key in the order written here. A null duration stays as a key with a
     * null value. Each resource is cut down to its rid, name, mime and size.
     */
    fun toJson(): MutableMap<String, Any?> = linkedMapOf(
        "id" to id,
        "kind" to kind,
        "created" to created,
        "modified" to modified,
        "width" to width,
        "height" to height,
        "duration" to duration,
        "resources" to resources.map { resource ->
            linkedMapOf<String, Any?>(
                "rid" to resource.rid,
                "name" to resource.name,
                "mime" to resource.mime,
                "size" to resource.size,
            )
        },
    )
}
