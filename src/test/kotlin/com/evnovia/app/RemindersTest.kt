/*
 * Exercises reminders through the UI and the view model. Adding one asks for the notification
 * permission, and the list is ordered by due time. Each reminder's WorkManager job posts a
 * notification with its title, and deletions persist across restarts. Blank, past or over-limit
 * reminders are refused with a notice. Robolectric plays the permission dialog and the
 * notification manager, and WorkManager's test driver fires jobs on demand.
 */
package com.evnovia.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evnovia.app.data.ReminderRepository
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    @get:Rule
    val app = AppDriver()
    private val compose get() = app.compose

    /**
     * Types into the screen's single text field, picks a time preset by its label, saves and waits
     * for the UI to settle.
     */
    private fun add(title: String, whenLabel: Int) {
        compose.onNode(hasSetTextAction()).performTextInput(title)
        compose.onNodeWithText(app.string(whenLabel)).performClick()
        compose.onNodeWithText(app.string(R.string.save_reminder)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun remindersAreListedSoonestFirstAndNotifyAtTheirTime() {
        app.launch().open(R.string.reminders)
        compose.onNodeWithText(app.string(R.string.no_reminders)).assertExists()
        add("לשלם חשבון", R.string.tomorrow_morning)
        // Saving a reminder asks for the notification permission, which the user grants.
        app.scenario.onActivity { assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(it).lastRequestedPermission?.requestedPermissions?.single()) }
        shadowOf(app.context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.restart().open(R.string.reminders)
        // The one-hour reminder is added second yet listed first, since it is due before tomorrow
        // morning.
        add("לקנות חלב", R.string.in_one_hour)
        app.waitFor { it.reminders.size == 2 }
        assertEquals(listOf("לקנות חלב", "לשלם חשבון"), app.state.reminders.map { it.title })

        val milk = app.state.reminders.first()
        // Each reminder has unique work named after its id, and setInitialDelayMet below runs it
        // at once instead of waiting an hour.
        val work = WorkManager.getInstance(app.context).getWorkInfosForUniqueWork("evnovia-reminder-${milk.id}").get().single()
        WorkManagerTestInitHelper.getTestDriver(app.context)!!.setInitialDelayMet(work.id)
        // The worker runs on a background dispatcher: wait for it to end.
        val workManager = WorkManager.getInstance(app.context)
        app.waitFor { workManager.getWorkInfoById(work.id).get()!!.state.isFinished }
        val notifications = shadowOf(app.context.getSystemService(NotificationManager::class.java)).allNotifications
        // The notification's text is the reminder title, and its title is the fixed reminder
        // string.
        assertEquals(listOf("לקנות חלב"), notifications.map { it.extras.getString("android.text") })
        assertEquals(app.string(R.string.reminder_notification_title), notifications.single().extras.getString("android.title"))

        // The first delete button belongs to the soonest reminder, so milk goes and only the other
        // reminder survives the restart.
        compose.onAllNodesWithText(app.string(R.string.delete)).onFirst().performClick()
        app.waitFor { it.reminders.size == 1 }
        app.restart()
        assertEquals(listOf("לשלם חשבון"), app.state.reminders.map { it.title })
    }

    @Test
    fun blankTextPastTimeAndThePlanLimitAreRefused() {
        app.launch()
        // A whitespace-only title and a time one millisecond in the past each leave their own
        // notice.
        app.viewModel.addReminder("  \n ", System.currentTimeMillis() + 60_000)
        assertEquals(app.string(R.string.reminder_invalid), app.state.noticeMessage)
        app.viewModel.addReminder("מאוחר מדי", System.currentTimeMillis() - 1)
        assertEquals(app.string(R.string.reminder_future_error), app.state.noticeMessage)
        val repository = ReminderRepository(app.context)
        // Three reminders are written straight to storage, and the restart makes the view model
        // load them, so the fourth hits the plan limit of 3.
        repeat(3) { repository.add("תזכורת $it", System.currentTimeMillis() + 3_600_000L * (it + 1)) }
        app.restart().viewModel.addReminder("רביעית", System.currentTimeMillis() + 60_000)
        assertEquals(app.string(R.string.reminder_plan_limit, 3), app.state.noticeMessage)
        compose.onNodeWithText(app.string(R.string.plans_and_subscription)).performClick()
        compose.onNodeWithText("pro-yearly").assertExists()
        // The refused reminder was not stored.
        assertEquals(3, ReminderRepository(app.context).reminders().size)
    }
}
