/*
 * Keeps the activation screen's state in a StateFlow. onCodeChange stores the typed code, and
 * activate decodes it with ActivationCodec: on success it saves the decoded values to ConfigStore
 * and marks the state activated, otherwise it exposes the decoder's reason as the error.
 */
package com.beltelix.pos.ui.activation

import androidx.lifecycle.ViewModel
import com.beltelix.pos.core.config.ActivationCodec
import com.beltelix.pos.core.config.ConfigStore
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

@HiltViewModel
class ActivationViewModel @Inject constructor(
    private val configStore: ConfigStore,
) : ViewModel() {

    data class UiState(
        val code: String = "",
        val error: String? = null,
        val activated: Boolean = false,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun onCodeChange(value: String) {
        /**
         * Each edit clears the error, so an old failure message goes away once the user changes
         * the code.
         */
        _state.value = _state.value.copy(code = value, error = null)
    }

    fun activate() {
        when (val result = ActivationCodec.decode(_state.value.code)) {
            is ActivationCodec.Result.Ok -> {
                // Saving comes before the activated flag is set, so observers who react to
                // activated find the configuration already stored.
                configStore.saveActivation(result.co, result.host, result.branchId)
                _state.value = _state.value.copy(activated = true, error = null)
            }
            is ActivationCodec.Result.Error -> {
                // Only the error changes here, and the typed code is kept so the user can correct
                // it.
                _state.value = _state.value.copy(error = result.reason)
            }
        }
    }
}
