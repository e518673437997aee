package com.beltelix.pos.ui.launcher

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.beltelix.pos.core.config.ConfigStore
import com.beltelix.pos.core.net.ConnectivityObserver
import com.beltelix.pos.core.net.HealthRepository
import com.beltelix.pos.core.net.HealthResult
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * App-open entry gate.
 *
 *  - Not activated → [Nav.ACTIVATION] to enter the terminal credentials.
 *  - Activated → [Nav.DASHBOARD].
 *
 * When the health check fails, the UnavailableScreen is shown AND the health
 * check retries itself on a fixed interval until the POS comes back, then
 * navigates to [Nav.KIOSK].
 */
@HiltViewModel
class LauncherViewModel @Inject constructor(
    private val configStore: ConfigStore,
    private val healthRepository: HealthRepository,
    private val connectivity: ConnectivityObserver,
) : ViewModel() {

    enum class Step {
        /** Initial state; the loading screen is shown. */
        LOADING,
        /** Nothing is running; the user presses "start POS" to begin checks. */
        IDLE,
        /** Health is being verified. */
        CHECKING,
        /**
         * The health check failed; the UnavailableScreen shows AND a quiet background
         * retry loop re-runs the check on a fixed interval until the POS is
         * reachable again.
         */
        UNAVAILABLE,
    }

    data class UiState(
        val step: Step = Step.LOADING,
        val reason: String? = null,
    )

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    enum class Nav { ACTIVATION, PRINTER, KIOSK, DASHBOARD }
    /**
     * Buffered so that navigation events sent before the screen starts collecting are held, not
     * dropped. As a Channel flow, each event goes to only one collector.
     */
    private val _nav = Channel<Nav>(Channel.BUFFERED)
    val nav: Flow<Nav> = _nav.receiveAsFlow()

    /** Pending auto-retry loop, cancelled when the user navigates away or retries manually. */
    private var retryJob: Job? = null

    init {
        // Runs at construction, so the first navigation event is usually queued before any
        // collector exists.
        evaluateEntry()
    }

    /**
     * (Re-)evaluate the entry conditions and move to the first screen that
     * needs the user. Does NOT probe the backend; the health gate runs only
     * when the user presses "start POS".
     */
    fun evaluateEntry() {
        // Cancel any auto-retry in flight from a previous probe.
        retryJob?.cancel()

        val cfg = configStore.current
        if (!cfg.isActivated) {
            // Both branches stay in LOADING, so the launcher shows only its loading screen while
            // navigating.
            _state.value = UiState(step = Step.LOADING)
            emit(Nav.ACTIVATION)
            return
        }
        // Activated → go to the dashboard.
        _state.value = UiState(step = Step.LOADING)
        emit(Nav.DASHBOARD)
    }

    fun startPos() {
        // Only one health gate or retry loop runs at a time; a new start replaces the old one.
        retryJob?.cancel()
        retryJob = viewModelScope.launch {
            _state.value = UiState(step = Step.CHECKING)
            when (val r = runHealthGate()) {
                HealthResult.Reachable -> {
                    // Don't reset UiState to IDLE here — that would reveal the launcher
                    // screen in the brief window before navigating to Kiosk.
                    emit(Nav.KIOSK)
                }
                is HealthResult.Unreachable -> enterUnavailableWithAutoRetry(r.reason)
            }
        }
    }

    fun retry() {
        startPos()
    }

    /**
     * The user closed a destination screen (Kiosk). Stop any auto-retry and
     * reset to IDLE.
     */
    fun onReturnedFromKiosk() {
        retryJob?.cancel()
        _state.value = UiState(step = Step.IDLE)
    }

    private fun emit(nav: Nav) {
        // Sending happens in a coroutine, so emit can be called from init and other non-suspending
        // code.
        viewModelScope.launch { _nav.send(nav) }
    }

    private suspend fun runHealthGate(): HealthResult {
        // Internet presence comes from the connectivity observer's current state;
        // no reachability ping is done here.
        if (!connectivity.isOnline) {
            // Offline short-circuits the check, so the repository is never called without a
            // connection.
            return HealthResult.Unreachable("No internet connection")
        }
        return healthRepository.check()
    }

    /**
     * Show the UnavailableScreen and quietly poll the health endpoint until the
     * POS server comes back, then carry on into the POS screen.
     */
    private suspend fun enterUnavailableWithAutoRetry(reason: String?) {
        _state.value = UiState(step = Step.UNAVAILABLE, reason = reason)
        // Fixed interval; the user never has to press anything to recover.
        while (true) {
            // The wait comes first because the check has just failed. Cancelling retryJob ends the
            // loop at this suspension point.
            delay(AUTO_RETRY_MS)
            // The state moved on (e.g. a manual retry or navigation); stop polling.
            if (_state.value.step != Step.UNAVAILABLE) return
            // An Unreachable result keeps polling, but the shown reason stays the first failure's.
            if (runHealthGate() == HealthResult.Reachable) break
        }
        emit(Nav.KIOSK)
        // Leave the UI in LOADING so the launcher shows its loading screen when
        // the user lands back here.
        _state.value = UiState(step = Step.LOADING)
    }

    private companion object {
        /** How often the UnavailableScreen retries the health check. */
        const val AUTO_RETRY_MS = 5_000L
    }
}
