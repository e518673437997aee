/*
 * Polls the repository's recent orders every 15 seconds on an IO coroutine and posts a single
 * notification for each poll that finds orders newer than the highest id seen. start launches the
 * loop and stop cancels it. lastOrderId carries state between polls: while it is still 0, the
 * first poll that returns orders only records a baseline and does not notify. notify builds the
 * notification that opens LauncherActivity when tapped.
 */
package com.beltelix.pos.orders

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.beltelix.pos.R
import com.beltelix.pos.core.net.BotApiRepository
import com.beltelix.pos.core.net.dto.OrderDto
import com.beltelix.pos.ui.launcher.LauncherActivity
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Periodically polls recent orders and posts a system notification when new ones arrive.
 */
@Singleton
class OrderPoller @Inject constructor(
    @ApplicationContext private val context: Context,
    private val api: BotApiRepository,
) {
    /**
     * stop cancels only the launched job and leaves this scope usable, so start can launch a new
     * loop later.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null
    /**
     * Highest order id seen so far; 0 means no baseline yet.
     */
    private var lastOrderId: Long = 0L

    fun start() {
        // Repeated start calls while a loop is running do not create a second loop.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // A failed poll does not end the loop, and the delay still runs before the next
                // attempt.
                runCatching { pollOnce() }
                delay(POLL_MS)
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private suspend fun pollOnce() {
        val orders = api.recentOrders()
        if (orders.isEmpty()) return
        // Example: with lastOrderId 120 and ids [118, 121, 122], fresh is [121, 122].
        val fresh = orders.filter { it.id > lastOrderId }
        if (fresh.isNotEmpty() && lastOrderId > 0) {
            // First successful poll just establishes the baseline — no spam on launch.
            notify(fresh)
        }
        // maxOf keeps the baseline from moving back when the server returns only older orders.
        lastOrderId = maxOf(lastOrderId, orders.maxOf { it.id })
    }

    private fun notify(orders: List<OrderDto>) {
        val nm = NotificationManagerCompat.from(context)
        if (!nm.areNotificationsEnabled()) return

        val openAppIntent = Intent(context, LauncherActivity::class.java)
        val pending = PendingIntent.getActivity(
            context, 0, openAppIntent, PendingIntent.FLAG_IMMUTABLE,
        )

        // One order shows its source (or "order"), name and total, leaving out null values and
        // joining the rest with " · ". Several orders show only their count.
        val (title, text) = if (orders.size == 1) {
            val o = orders.first()
            "طلب جديد" to listOfNotNull(o.source ?: "order", o.name, o.total).joinToString(" · ")
        } else {
            "${orders.size} طلبات جديدة" to "افتح اللوحة لعرض التفاصيل"
        }

        val n = NotificationCompat.Builder(context, "new_orders")
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
            .setContentIntent(pending)
            .build()
        // Example: id 121 gives 121 % 1000 + 5000 = 5121. Ids that differ by 1000 share a slot and
        // replace each other.
        runCatching { nm.notify((orders.first().id % 1000).toInt() + NOTIF_BASE, n) }
    }

    companion object {
        private const val POLL_MS = 15_000L
        private const val NOTIF_BASE = 5_000
    }
}
