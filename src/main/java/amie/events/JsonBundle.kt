/*
 * Wraps a JSONObject with chainable setters that return the same bundle; size counts its keys and
 * toString gives its JSON text.
 */
package amie.events

import org.json.JSONObject

class JsonBundle {
    private val jsonBody: JSONObject = JSONObject()

    fun addLong(key: String, value: Long): JsonBundle {
        jsonBody.put(key, value)
        return this
    }

    fun addString(key: String, value: String): JsonBundle {
        jsonBody.put(key, value)
        return this
    }

    fun size(): Int {
        return jsonBody.length()
    }

    override fun toString(): String {
        return jsonBody.toString()
    }
}
