package com.beltelix.pos.core.config

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persistência da configuração do app em EncryptedSharedPreferences
 * (backend Jetpack Security / Android KeyStore).
 * Expõe [config] como StateFlow reativo.
 */
@Singleton
class ConfigStore @Inject constructor(
    @ApplicationContext context: Context,
) {
    // Armazenamento criptografado: ativação, preferências e credenciais do usuário.
    private val prefs: SharedPreferences = run {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        EncryptedSharedPreferences.create(
            context,
            "beltelix_secure_config",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * Must stay below prefs: read() runs during construction and needs prefs already built, so
     * moving this line up would read from an uninitialized field.
     */
    private val _config = MutableStateFlow(read())
    val config: StateFlow<AppConfig> = _config.asStateFlow()

    /** Configuração atual (leitura síncrona). */
    val current: AppConfig
        get() = _config.value

    /** Salva a ativação (co, host, branchId) e atualiza o estado. */
    fun saveActivation(co: String, host: String, branchId: Int) {
        update { it.copy(co = co, host = host, branchId = branchId) }
    }

    /** Grava só a filial, mantendo o restante da ativação. */
    fun saveBranchId(branchId: Int) {
        // Negative ids become 0, the same value read() uses when unset.
        update { it.copy(branchId = branchId.coerceAtLeast(0)) }
    }

    /** Grava o modo do WhatsApp e a URL do servidor remoto (em branco vira null). */
    fun saveWhatsappMode(mode: WhatsappMode, remoteBaseUrl: String?) {
        update {
            it.copy(
                whatsappMode = mode,
                remoteApiBaseUrl = remoteBaseUrl?.trim()?.takeIf { url -> url.isNotBlank() },
            )
        }
    }

    /** Grava a impressora padrão (ou limpa, com null). */
    fun saveDefaultPrinter(printer: PrinterRef?) {
        update { it.copy(defaultPrinter = printer) }
    }

    /** Grava a escala de impressão (50..800, 100 = padrão). */
    fun savePrintScale(scale: Int) {
        // Out-of-range values are clamped, e.g. 30 becomes 50 and 1000 becomes 800.
        update { it.copy(printScale = scale.coerceIn(AppConfig.MIN_PRINT_SCALE, AppConfig.MAX_PRINT_SCALE)) }
    }

    /**
     * Guarda as últimas credenciais usadas para um host no armazenamento criptografado.
     * A senha nunca fica em SharedPreferences comum.
     */
    fun saveLoginCredentials(host: String, username: String, password: String) {
        val prefix = credentialKey(host)
        prefs.edit()
            .putString("${prefix}_username", username)
            .putString("${prefix}_password", password)
            .apply()
    }

    /** Recupera as últimas credenciais locais para o host informado. */
    fun loadLoginCredentials(host: String): Pair<String, String>? {
        val prefix = credentialKey(host)
        // Both values are required; if either is missing, the result is null.
        val user = prefs.getString("${prefix}_username", null) ?: return null
        val password = prefs.getString("${prefix}_password", null) ?: return null
        return user to password
    }

    /** Grava a preferência de zoom visual das telas de venda em percentual (50..150). */
    fun savePosZoom(zoom: Int) {
        update { it.copy(posZoom = zoom.coerceIn(AppConfig.MIN_POS_ZOOM, AppConfig.MAX_POS_ZOOM)) }
    }

    /** Apaga todas as preferências e volta à configuração vazia. */
    fun clear() {
        // This also wipes the stored credentials of every host.
        prefs.edit().clear().apply()
        _config.value = AppConfig.EMPTY
    }

    /**
     * Remove a ativação (empresa, host, filial, URL remota) e as credenciais do host atual,
     * preservando as demais preferências.
     */
    fun clearActivation() {
        // The host is captured before the state is reset below; a blank host has no credential
        // key, so no credential removal is attempted.
        val prefix = _config.value.host.takeIf { it.isNotBlank() }?.let(::credentialKey)
        prefs.edit()
            .remove(K_CO)
            .remove(K_HOST)
            .remove(K_BRANCH_ID)
            .remove(K_REMOTE_URL)
            .also { editor ->
                prefix?.let {
                    editor.remove("${it}_username")
                        .remove("${it}_password")
                }
            }
            .apply()
        // Keeps WhatsApp mode, printer, print scale and zoom; the values match the defaults read()
        // returns for the removed keys.
        _config.value = _config.value.copy(co = "", host = "", branchId = 0, remoteApiBaseUrl = null)
    }

    /**
     * Persists first, then publishes. apply() writes to disk asynchronously, so collectors may see
     * a value not yet on disk.
     */
    private fun update(transform: (AppConfig) -> AppConfig) {
        val next = transform(_config.value)
        write(next)
        _config.value = next
    }

    /**
     * Credential keys are normalized, e.g. " Shop.Example:8080 " becomes
     * "login_shop.example_8080". Hosts differing only in case, surrounding spaces or replaced
     * characters share the same credentials.
     */
    private fun credentialKey(host: String): String =
        "login_${host.trim().lowercase().replace(Regex("[^a-z0-9.-]"), "_")}"

    private fun read(): AppConfig = AppConfig(
        co = prefs.getString(K_CO, "") ?: "",
        host = prefs.getString(K_HOST, "") ?: "",
        branchId = prefs.getInt(K_BRANCH_ID, 0),
        whatsappMode = runCatching {
            WhatsappMode.valueOf(prefs.getString(K_WA_MODE, WhatsappMode.LOCAL.name)!!)
        }.getOrDefault(WhatsappMode.LOCAL),
        remoteApiBaseUrl = prefs.getString(K_REMOTE_URL, null),
        defaultPrinter = readPrinter(),
        printScale = prefs.getInt(K_PRINT_SCALE, AppConfig.DEFAULT_PRINT_SCALE),
        posZoom = prefs.getInt(K_POS_ZOOM, AppConfig.DEFAULT_POS_ZOOM),
    )

    private fun readPrinter(): PrinterRef? {
        // A printer needs both transport and address; the name falls back to the address.
        val transportName = prefs.getString(K_PR_TRANSPORT, null) ?: return null
        val address = prefs.getString(K_PR_ADDR, null) ?: return null
        val name = prefs.getString(K_PR_NAME, address) ?: address
        // An unknown stored transport name yields null instead of throwing.
        return runCatching {
            PrinterRef(PrinterTransport.valueOf(transportName), name, address)
        }.getOrNull()
    }

    private fun write(cfg: AppConfig) {
        prefs.edit().apply {
            putString(K_CO, cfg.co)
            putString(K_HOST, cfg.host)
            putInt(K_BRANCH_ID, cfg.branchId)
            putString(K_WA_MODE, cfg.whatsappMode.name)
            // A null URL removes the key, so read() gets null again.
            putString(K_REMOTE_URL, cfg.remoteApiBaseUrl)
            putInt(K_POS_ZOOM, cfg.posZoom)
            putInt(K_PRINT_SCALE, cfg.printScale)
            // A null printer removes all three keys, so readPrinter() returns null.
            cfg.defaultPrinter?.let { pr ->
                putString(K_PR_TRANSPORT, pr.transport.name)
                putString(K_PR_ADDR, pr.address)
                putString(K_PR_NAME, pr.name)
            } ?: run {
                remove(K_PR_TRANSPORT)
                remove(K_PR_ADDR)
                remove(K_PR_NAME)
            }
            apply()
        }
    }

    private companion object {
        const val K_CO = "co"
        const val K_HOST = "host"
        const val K_BRANCH_ID = "branch_id"
        const val K_WA_MODE = "wa_mode"
        const val K_REMOTE_URL = "remote_api_base_url"
        const val K_PR_TRANSPORT = "printer_transport"
        const val K_PR_ADDR = "printer_address"
        const val K_PR_NAME = "printer_name"
        const val K_PRINT_SCALE = "print_scale"
        const val K_POS_ZOOM = "pos_zoom"
    }
}
