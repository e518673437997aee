package com.beltelix.pos.core.config

/**
 * Modo de envio de WhatsApp:
 * - LOCAL: envio pelo próprio app.
 * - REMOTE: envio via servidor remoto.
 */
enum class WhatsappMode { LOCAL, REMOTE }
