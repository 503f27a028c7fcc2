/*
 * Runs when the study-reminder alarm fires. It reads the notification id and texts from the intent
 * extras, posts a high-priority reminder if the permission check passes, and then asks
 * StudyReminderBridge to schedule the next alarm. Both this handler and the companion helper build
 * the bridge with a null second argument, so they share the same scheduling call.
 */
package com.dalbenix.jinnianenglish

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

/**
 * 学习提醒闹钟到点：发出提醒通知，并按已保存的设置安排下一次提醒
 */
class ReminderReceiver : BroadcastReceiver() {

    companion object {
        /** 按 study_reminder_prefs 中的设置安排下一次提醒（与 StudyReminderBridge 共用同一套调度） */
        fun scheduleNextReminderFromSettings(context: Context) {
            StudyReminderBridge(context, null).restoreRemindersOnAppStart()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast with any other action is ignored, so no notification is posted and nothing
        // is rescheduled.
        if (intent.action != "com.dalbenix.jinnianenglish.STUDY_REMINDER") return

        // 创建桥接时会创建通知渠道（若缺失）
        val bridge = StudyReminderBridge(context, null)
        // Missing extras fall back to defaults. A missing id gives 0, so all such notifications
        // share one id and each one replaces the last.
        val notificationId = intent.getIntExtra("notificationId", 0)
        val title = intent.getStringExtra("title") ?: "学习提醒"
        val message = intent.getStringExtra("message") ?: "开始今天的学习吧！"
        val appName = intent.getStringExtra("appName") ?: "近念英语"

        if (bridge.checkAndRequestNotificationPermission()) {
            val notification = NotificationCompat.Builder(context, StudyReminderBridge.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setSubText(appName)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setStyle(NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .build()
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(notificationId, notification)
            android.util.Log.d("StudyReminder", "提醒通知已发出: id=$notificationId")
        } else {
            // Even on this path the next reminder is still scheduled below, so a denied permission
            // does not break the chain of daily alarms.
            android.util.Log.w("StudyReminder", "通知权限未授予，跳过本次提醒通知")
        }

        // 安排下一天的提醒
        bridge.restoreRemindersOnAppStart()
    }
}
