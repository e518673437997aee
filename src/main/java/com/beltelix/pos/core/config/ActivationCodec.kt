/*
 * Turns a pasted activation code into CO, host and branch ID, or into an Error that carries a
 * reason. Decoding goes in order: trim, Base64 to UTF-8 text, split on the delimiter, then
 * validate each field. The first failed check returns at once.
 */
package com.beltelix.pos.core.config

import android.util.Base64

/**
 * Parses activation codes into app config values.
 *
 * Format: base64 of `CO` + delimiter + `host` + delimiter + `branchId`.
 * The branch ID field must be a bare integer.
 */
object ActivationCodec {

    const val DELIMITER = "{<|>}"

    sealed interface Result {
        data class Ok(val co: String, val host: String, val branchId: Int) : Result
        data class Error(val reason: String) : Result
    }

    fun decode(rawCode: String): Result {
        val trimmed = rawCode.trim()
        if (trimmed.isEmpty()) return Result.Error("empty code")

        val decoded = try {
            String(Base64.decode(trimmed, Base64.DEFAULT), Charsets.UTF_8)
        } catch (exception: IllegalArgumentException) {
            return Result.Error("not valid base64")
        }

        if (!decoded.contains(DELIMITER)) return Result.Error("delimiter not found")
        // Empty pieces are dropped before indexing, and any fields after the third are ignored.
        val fields = decoded.split(DELIMITER).filter { it.isNotEmpty() }
        if (fields.size < 2) return Result.Error("expected at least CO and host")

        val co = fields[0].trim()
        val host = normalizeHost(fields[1].trim())
        // This runs before the CO and host emptiness checks, so when several fields are bad, this
        // error wins.
        val branchId = fields.getOrNull(2)?.trim()?.toIntOrNull()
            ?: return Result.Error("missing or invalid branch ID")

        if (co.isEmpty()) return Result.Error("missing CO")
        if (host.isEmpty()) return Result.Error("missing host")

        return Result.Ok(co, host, branchId)
    }

    private fun normalizeHost(value: String): String {
        return value
            .removePrefix("https://")
            .removePrefix("http://")
            .substringBefore('/')
            .trim()
    }
}
