/*
 * One terminal's probe result, as produced by EcrManager.refresh.
 */
package com.beltelix.pos.ecr

data class EcrStatus(
    val id: Long,
    val payMethod: String,
    val address: String,
    val ok: Boolean,
    val detail: String,
)
