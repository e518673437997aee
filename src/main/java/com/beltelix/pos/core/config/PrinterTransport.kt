package com.beltelix.pos.core.config

/** Transporte de conexão com a impressora. */
enum class PrinterTransport { BLUETOOTH, USB, NETWORK }
