/*
 * Holds the settings screen state in a StateFlow, filled once from ConfigStore and the device's
 * total RAM when the view model is created. setMode and setRemoteUrl only copy new values into the
 * state. save writes them to ConfigStore, starts or stops NodeRuntimeService to match the mode,
 * and increments savedTick.
 */
package com.beltelix.pos.ui.settings

import android.app.ActivityManager
import android.content.Context
import androidx.lifecycle.ViewModel
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.config.WhatsappMode
import com.beltelix.pos.node.NodeRuntimeService
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Logic for [SettingsActivity]: edits the WhatsApp mode + remote URL, persists them,
 * and starts/stops the local Node engine to match; also surfaces the RAM-based
 * recommendation.
 */
@HiltViewModel
class SettingsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
    private val configStore: ConfigStore,
) : ViewModel() {

    data class UiState(
        val mode: WhatsappMode,
        val remoteUrl: String,
        val ramMb: Long,
        val recommendation: String,
        /** Bumped on every save(). */
        val savedTick: Int = 0,
    )

    private val _state = MutableStateFlow(initial())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private fun initial(): UiState {
        val cfg = configStore.current
        val ram = deviceRamMb()
        val advice = when {
            // The range starts at 1, so 0 MB gets the Local advice. For example, 2048 MB is below
            // 3072 and gets Remote, while 4096 MB gets Local.
            ram in 1 until 3 * 1024L ->
                "Your device has ${ram}MB RAM — Remote mode is recommended."
            else -> "Your device has ${ram}MB RAM — Local mode (on-device WhatsApp) is fine."
        }
        /**
         * A null stored URL becomes an empty string, so the text field always has a value.
         */
        return UiState(cfg.whatsappMode, cfg.remoteApiBaseUrl ?: "", ramMb = ram, recommendation = advice)
    }

    fun setMode(mode: WhatsappMode) {
        _state.value = _state.value.copy(mode = mode)
    }

    fun setRemoteUrl(url: String) {
        _state.value = _state.value.copy(remoteUrl = url)
    }

    /** Persists the choice and reconciles the local Node engine with it. */
    fun save() {
        val s = _state.value
        // The URL is persisted only in Remote mode. In Local mode null is passed, whatever the
        // field holds.
        configStore.saveWhatsappMode(s.mode, s.remoteUrl.takeIf { s.mode == WhatsappMode.REMOTE })
        when (s.mode) {
            WhatsappMode.LOCAL -> NodeRuntimeService.start(context)
            WhatsappMode.REMOTE -> NodeRuntimeService.stop(context)
        }
        _state.value = s.copy(savedTick = s.savedTick + 1)
    }

    private fun deviceRamMb(): Long {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val info = ActivityManager.MemoryInfo().also { am.getMemoryInfo(it) }
        // totalMem is in bytes, and the integer division truncates. For example, 3,900,000,000
        // bytes gives 3719 MB.
        return info.totalMem / (1024 * 1024)
    }
}
