package com.beltelix.pos.core.config

/** Impressora referenciada pela configuração. */
data class PrinterRef(
    val transport: PrinterTransport,
    val name: String,
    val address: String,
)
