/*
 * Checks the study-reminder side of AndroidNotificationBridge under Robolectric. Each test starts
 * MainActivity and calls the bridge by reflection, as the page would. It then inspects the
 * shadowed AlarmManager, the NotificationManager and the reminder preferences. Scheduling leaves
 * one alarm whose PendingIntent targets ReminderReceiver, and firing that alarm posts the
 * notification and sets the next day's alarm. Saved settings become an alarm through
 * rescheduleFromSettings, or on resume once privacy consent is given.
 */
package com.dalbenix.jinnianenglish

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.text.format.DateFormat
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class StudyReminderTest {

    /**
     * These are getters, not stored values: each read asks the current application, which
     * Robolectric replaces for every test, so no shadow outlives its test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private fun settings() = app.getSharedPreferences("study_reminder_prefs", Context.MODE_PRIVATE)

    /**
     * Truncates to the whole minute so times compare exactly with alarm trigger times and with the
     * saved HH:mm; at 10:15:42.300, minuteFromNow(90) gives 11:45:00.000.
     */
    private fun minuteFromNow(minutes: Int) = Calendar.getInstance().apply {
        add(Calendar.MINUTE, minutes)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Bridge methods return a JSON string; any other return type fails the cast and so the test.
     */
    private fun result(json: Any?) = JSONObject(json as String)

    @Test
    fun studyReminders() {
        val bridge = bridgeOf(startMainActivity(), "AndroidNotificationBridge")
        val at = minuteFromNow(90)

        // Ninety minutes ahead keeps the time in the future, and the checks below expect the alarm
        // at exactly that instant.
        assertTrue(result(callJs(bridge, "scheduleDailyReminder", 1700000123456L, at, "背单词", "学习提醒", "近念英语")).getBoolean("success"))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)
        val pending = shadowOf(alarm.operation)
        // Pins the request code the bridge uses for this reminder id.
        assertEquals(20456, pending.requestCode)
        assertEquals(ReminderReceiver::class.java.name, pending.savedIntent.component!!.className)
        assertEquals("背单词", pending.savedIntent.getStringExtra("message"))
        // The settings keep the reminder as the HH:mm of the scheduled time and mark reminders as
        // enabled.
        assertEquals(DateFormat.format("HH:mm", at).toString(), settings().getString("reminderTime", null))
        assertTrue(settings().getBoolean("studyReminderEnabled", false))

        assertTrue(result(callJs(bridge, "cancelNotification", 1700000123456L)).getBoolean("success"))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun showNotificationNeedsPermission() {
        val bridge = bridgeOf(startMainActivity(), "AndroidNotificationBridge")
        // No POST_NOTIFICATIONS grant yet: both the check and showNotification report failure, and
        // nothing is posted.
        assertFalse(result(callJs(bridge, "checkNotificationPermission")).getBoolean("hasPermission"))
        assertFalse(result(callJs(bridge, "showNotification", "学习提醒", "该背单词了", "近念英语")).getBoolean("success"))
        assertTrue(notifications.allNotifications.isEmpty())

        // After the grant, the same call posts one notification with the given text on the study
        // reminder channel.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(result(callJs(bridge, "showNotification", "学习提醒", "该背单词了", "近念英语")).getBoolean("success"))
        val posted = notifications.allNotifications.single()
        assertEquals("该背单词了", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("study_reminder_channel", posted.channelId)
    }

    @Test
    fun cancelAllThenRescheduleFromSettings() {
        val bridge = bridgeOf(startMainActivity(), "AndroidNotificationBridge")
        // Two different ids give two separate alarms, which cancelAllReminders counts and removes.
        callJs(bridge, "scheduleDailyReminder", 1L, minuteFromNow(60), "a", "t", "n")
        callJs(bridge, "scheduleDailyReminder", 2L, minuteFromNow(120), "b", "t", "n")
        assertEquals(2, alarms.scheduledAlarms.size)

        assertEquals(2, result(callJs(bridge, "cancelAllReminders")).getInt("cancelledCount"))
        assertTrue(alarms.scheduledAlarms.isEmpty())

        // After 07:30 is saved and rescheduled, the next alarm lands at 07:30 strictly after now
        // and within one day: today if that time is still ahead, otherwise tomorrow.
        assertTrue(result(callJs(bridge, "saveReminderSettings", true, "07:30")).getBoolean("success"))
        assertTrue(result(callJs(bridge, "rescheduleFromSettings")).getBoolean("success"))
        val next = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = next.triggerAtTime }
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY))
        assertEquals(30, at.get(Calendar.MINUTE))
        assertTrue(next.triggerAtTime > System.currentTimeMillis())
        assertTrue(next.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(next.operation).savedIntent.component!!.className)
    }

    @Test
    fun alarmPostsReminderAndSetsNextDay() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val bridge = bridgeOf(startMainActivity(), "AndroidNotificationBridge")
        // The reminder's minute has just begun: when its alarm fires, the next one is tomorrow.
        val at = minuteFromNow(0)
        callJs(bridge, "scheduleDailyReminder", 7L, at, "该背单词了", "学习提醒", "近念英语")

        // Firing runs the alarm's PendingIntent; idleMain then runs whatever that left on the main
        // looper before the checks.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        idleMain()

        // The notification id is the reminder id, 7, and the one remaining alarm is exactly one
        // day after the fired one.
        val posted = notifications.getNotification(7)
        assertEquals("学习提醒", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("该背单词了", posted.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("study_reminder_channel", posted.channelId)
        val next = alarms.scheduledAlarms.single()
        assertEquals(at + AlarmManager.INTERVAL_DAY, next.triggerAtTime)
    }

    @Test
    fun onResumeSchedulesFromSettingsOnlyAfterConsent() {
        // commit writes synchronously, so the enabled 08:00 setting is in place before the
        // activity starts; without privacy consent, setup schedules nothing.
        settings().edit().putBoolean("studyReminderEnabled", true).putString("reminderTime", "08:00").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idleMain()
        assertTrue(alarms.scheduledAlarms.isEmpty())

        (bridgeOf(controller.get(), "Android") as AndroidInterface).setPrivacyConsentAccepted()
        // With consent given through the Android bridge, a pause and resume make the activity
        // schedule the saved 08:00 as one alarm.
        controller.pause().resume()
        val next = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtTime }
        assertEquals(8, next.get(Calendar.HOUR_OF_DAY))
        assertEquals(0, next.get(Calendar.MINUTE))
    }
}
