/*
 * Schedules study-reminder alarms and posts notifications for page script running in a WebView,
 * and keeps the reminder on/off flag and HH:mm time in SharedPreferences so the reminder can be
 * rebuilt later. Construction creates the notification channel, and register() then exposes the
 * private NotificationJsBridge, whose methods answer with JSON strings carrying success or error
 * instead of throwing. Each alarm is a broadcast PendingIntent to ReminderReceiver with one fixed
 * action. Alarms differ only by a request code of 20000 plus the id modulo 1000, and scheduling,
 * single cancel and the two 1000-slot cancel sweeps all rely on that mapping.
 * restoreRemindersOnAppStart reads the saved settings, clears every slot and sets the next
 * occurrence of the saved time.
 */
package com.dalbenix.jinnianenglish

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.text.format.DateFormat
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import java.util.Calendar

/**
 * 学习提醒桥接 (Android)
 * - 负责调度/取消闹钟与顶部通知
 * - 通过 @JavascriptInterface 暴露给前端 JS 使用
 */
class StudyReminderBridge(
    private val context: Context,
    private val webView: WebView?
) {

    /**
     * Request codes run from REQUEST_CODE_BASE to REQUEST_CODE_BASE + 999, which is exactly the
     * range both cancel loops walk.
     */
    companion object {
        /**
         * Channel id used both by the channel created at construction and by notifications built
         * in showNotification; a different id would create a separate channel rather than rename
         * this one.
         */
        const val CHANNEL_ID = "study_reminder_channel"
        private const val CHANNEL_NAME = "学习提醒"
        // Request code 的基数
        private const val REQUEST_CODE_BASE = 20000
        // 通知 ID 基数
        private const val NOTIFICATION_ID_BASE = 10000
    }

    // 通知管理器与闹钟管理器（系统级调度）
    private val notificationManager: NotificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Alarms set through this manager use RTC_WAKEUP, so trigger times are
     * System.currentTimeMillis-style instants and the device wakes when they fall due.
     */
    private val alarmManager: AlarmManager =
        context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

    // 持久化存储，用于存储提醒设置
    private val reminderPrefs: SharedPreferences =
        context.getSharedPreferences("study_reminder_prefs", Context.MODE_PRIVATE)

    /**
     * On Android 8.0+ a notification needs an existing channel, so the channel is created before
     * any method of this object can post one.
     */
    init {
        // 初始化时创建通知渠道
        createNotificationChannel()
    }

    /**
     * 检查通知权限（Android 13+ 需要动态权限）
     * 注意：此方法只检查权限，不负责请求权限（需要在Activity中请求）
     */
    fun checkAndRequestNotificationPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); below that
        // posting needs no grant, so the method falls through to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val permission = ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.POST_NOTIFICATIONS
            )
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 权限未授予，返回 false（前端应该提示用户授予权限）
                android.util.Log.w("StudyReminder", "通知权限未授予，需要在Activity中请求")
                return false
            }
        }
        return true
    }

    /**
     * 检查通知权限状态（JavaScript 接口）
     * @return JSON 字符串 {"hasPermission": true/false, "sdkVersion": 33, "message": "..."}
     */
    @JavascriptInterface
    fun checkNotificationPermission(): String {
        return try {
            val hasPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val permission = ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.POST_NOTIFICATIONS
                )
                permission == PackageManager.PERMISSION_GRANTED
            } else {
                true // 低版本默认有权限
            }
            
            val result = JSONObject().apply {
                put("hasPermission", hasPermission)
                put("sdkVersion", Build.VERSION.SDK_INT)
                put("message", if (hasPermission) "通知权限已授予" else "通知权限未授予")
            }
            result.toString()
        } catch (e: Exception) {
            android.util.Log.e("StudyReminder", "检查通知权限失败", e)
            // On any exception the reply carries hasPermission false and an error field but no
            // sdkVersion, so callers cannot assume sdkVersion is present.
            val result = JSONObject().apply {
                put("hasPermission", false)
                put("error", e.message ?: "未知错误")
            }
            result.toString()
        }
    }

    /**
     * 创建通知渠道（Android 8.0+）
     */
    private fun createNotificationChannel() {
        // Channels exist only from API 26; below that, the priority and defaults set on each
        // notification decide how it alerts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_HIGH // 高重要性，通知横幅显示
            // With the channel sound cleared, notifications on this channel stay silent on Android
            // 8.0+ even though showNotification asks for DEFAULT_ALL, because the channel settings
            // take precedence there.
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                description = "每日学习提醒通知"
                enableVibration(true)
                enableLights(true)
                setShowBadge(true)
                // 渠道不设置声音
                setSound(null, null)
            }
            // Creating a channel whose id already exists only updates its name and description;
            // importance, vibration, lights and sound keep what was first created or what the user
            // changed.
            notificationManager.createNotificationChannel(channel)
            
            android.util.Log.d("StudyReminder", "通知渠道已创建: ${CHANNEL_ID}, 重要性: HIGH")
        }
    }

    /**
     * 注册到 WebView 的 JS 接口对象
     */
    fun register() {
        // Script can call only methods marked @JavascriptInterface on the bridge object, reaching
        // it as window.AndroidNotificationBridge; with a null WebView nothing is registered.
        webView?.addJavascriptInterface(
            NotificationJsBridge(),
            "AndroidNotificationBridge"
        )
    }

    /**
     * 在应用启动时恢复提醒设置
     */
    fun restoreRemindersOnAppStart() {
        // Every failure ends in the catch below and is only logged; a malformed saved time such as
        // "7" (index error) or "ab:cd" (NumberFormatException) fails during parsing, before the
        // clean-up, so existing alarms stay as they were.
        try {
            android.util.Log.d("StudyReminder", "🔄 应用启动时恢复提醒设置")
            
            // 首先从持久化存储中读取提醒设置
            val enabled = reminderPrefs.getBoolean("studyReminderEnabled", false)
            // Nothing saved yet means disabled, with 19:00 as the default time.
            val reminderTime = reminderPrefs.getString("reminderTime", "19:00") ?: "19:00"
            
            android.util.Log.d("StudyReminder", "恢复的提醒设置: enabled=$enabled, time=$reminderTime")
            
            // The disabled path does not cancel anything; only the enabled path clears slots.
            if (enabled) {
                // 重新设置提醒
                val timeParts = reminderTime.split(":").map { it.toInt() }
                // For "7:05" the parts are [7, 5]; any part after the minute, as in "19:00:30", is
                // ignored.
                val hour = timeParts[0]
                val minute = timeParts[1]
                
                // Example: saved 19:00 and now 20:30 gives today 19:00, which is not in the
                // future, so a day is added and the alarm is set for 19:00 tomorrow. At 18:00 it
                // stays today, and a time exactly equal to now also rolls over.
                val notificationTime = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, hour)
                    set(Calendar.MINUTE, minute)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                    // 如果时间已过，设置为明天
                    if (timeInMillis <= System.currentTimeMillis()) {
                        add(Calendar.DAY_OF_MONTH, 1)
                    }
                }
                
                val triggerTime = notificationTime.timeInMillis
                // The current millisecond clock doubles as the notification id, so the slot
                // becomes 20000 + (currentTime % 1000) and differs between calls; because the
                // sweep runs first, this alarm is the only one left in the 1000 slots.
                val currentTime = System.currentTimeMillis()
                
                // 清理旧的提醒
                cancelAllRemindersInternal()
                
                // 重新设置（以当前时间作为通知ID）
                setExactAlarm(currentTime, triggerTime, "开始今天的学习吧！", "学习提醒", "近念英语")
                
                android.util.Log.d("StudyReminder", "✅ 应用启动时提醒已恢复: ${android.text.format.DateFormat.format("yyyy-MM-dd HH:mm:ss", notificationTime)}")
            } else {
                android.util.Log.d("StudyReminder", "提醒功能未启用，跳过恢复")
            }
            
        } catch (e: Exception) {
            android.util.Log.e("StudyReminder", "恢复提醒设置失败", e)
        }
    }
    
    /**
     * 内部方法：取消所有提醒（不触发JS回调）
     */
    private fun cancelAllRemindersInternal() {
        try {
            // Slots are found by lookup alone: FLAG_NO_CREATE returns null for an empty request
            // code, so these 1000 lookups create nothing. An Intent with only the action still
            // matches, because PendingIntent matching ignores extras.
            val maxReminders = 1000
            
            for (i in 0 until maxReminders) {
                val requestCode = REQUEST_CODE_BASE + i
                val intent = Intent(context, ReminderReceiver::class.java).apply {
                    action = "com.dalbenix.jinnianenglish.STUDY_REMINDER"
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
                
                if (pendingIntent != null) {
                    // Cancelling the alarm stops its delivery, and cancelling the PendingIntent as
                    // well removes it, so a later FLAG_NO_CREATE lookup returns null for this
                    // slot.
                    alarmManager.cancel(pendingIntent)
                    pendingIntent.cancel()
                }
            }
            
            android.util.Log.d("StudyReminder", "已清理所有旧提醒")
        } catch (e: Exception) {
            // A failure part-way through leaves the remaining slots untouched.
            android.util.Log.e("StudyReminder", "清理提醒失败", e)
        }
    }
    
    /**
     * 内部方法：使用 setExactAndAllowWhileIdle 设置精确闹钟
     */
    private fun setExactAlarm(notificationId: Long, timeInMillis: Long, message: String, title: String, appName: String) {
        // Called only by restoreRemindersOnAppStart. Unlike scheduleDailyReminder it uses
        // setExactAndAllowWhileIdle or setExact, never setAlarmClock, and it neither saves
        // settings nor reports back to script.
        try {
            val intent = Intent(context, ReminderReceiver::class.java).apply {
                action = "com.dalbenix.jinnianenglish.STUDY_REMINDER"
                // The extra holds notificationId.toInt(), the low 32 bits of the Long, while the
                // request code below uses the Long's last three decimal digits.
                putExtra("notificationId", notificationId.toInt())
                putExtra("title", title)
                putExtra("message", message)
                putExtra("appName", appName)
            }

            // Example: id 1700000123456 gives 456, so request code 20456.
            val requestCodeInt = REQUEST_CODE_BASE + (notificationId % 1000).toInt()
            
            // 先取消旧的闹钟
            val oldIntent = Intent(context, ReminderReceiver::class.java).apply {
                action = "com.dalbenix.jinnianenglish.STUDY_REMINDER"
            }
            val oldPendingIntent = PendingIntent.getBroadcast(
                context, requestCodeInt, oldIntent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
            )
            // Only the alarm is cancelled here, not the PendingIntent; getBroadcast below reuses
            // the same slot, and FLAG_UPDATE_CURRENT swaps in the new extras.
            if (oldPendingIntent != null) {
                alarmManager.cancel(oldPendingIntent)
            }

            val pendingIntent = PendingIntent.getBroadcast(
                context, requestCodeInt, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // 使用 setExactAndAllowWhileIdle 确保准点触发（即使在 Doze 模式下）
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android 12+ exact alarms need the exact-alarm permission, otherwise the call
                // throws SecurityException, which the catch below only logs.
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis,
                    pendingIntent
                )
                android.util.Log.d("StudyReminder", "使用 setExactAndAllowWhileIdle 设置闹钟")
            } else {
                alarmManager.setExact(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis,
                    pendingIntent
                )
                android.util.Log.d("StudyReminder", "使用 setExact 设置闹钟")
            }
            
            val alarmTime = Calendar.getInstance().apply { this.timeInMillis = timeInMillis }
            android.util.Log.d("StudyReminder", "闹钟设置成功: $timeInMillis (${DateFormat.format("yyyy-MM-dd HH:mm:ss", alarmTime)})")
        } catch (e: Exception) {
            android.util.Log.e("StudyReminder", "设置闹钟失败", e)
        }
    }

    /**
     * 销毁时的清理方法
     */
    fun destroy() {
        // 可以在这里清理资源
    }

    /**
     * 暴露给 JS 调用的能力
     */
    private inner class NotificationJsBridge {

        /** 检查通知权限状态（页面脚本经 AndroidNotificationBridge 调用） */
        @JavascriptInterface
        fun checkNotificationPermission(): String = this@StudyReminderBridge.checkNotificationPermission()

        /**
         * 保存提醒设置
         * @param enabled 是否启用提醒
         * @param reminderTime 提醒时间 (HH:mm格式)
         */
        @JavascriptInterface
        fun saveReminderSettings(enabled: Boolean, reminderTime: String): String {
            // Only stores the values; no alarm is set or cancelled here, so a change needs a
            // separate call such as rescheduleFromSettings. apply() writes to disk asynchronously
            // but updates the in-memory values at once, so an immediate restore reads them.
            // reminderTime is not validated, and a value that cannot split into hour and minute
            // makes a later restore fail.
            return try {
                reminderPrefs.edit()
                    .putBoolean("studyReminderEnabled", enabled)
                    .putString("reminderTime", reminderTime)
                    .apply()
                
                android.util.Log.d("StudyReminder", "保存提醒设置成功: enabled=$enabled, time=$reminderTime")
                
                val result = JSONObject().apply {
                    put("success", true)
                    put("enabled", enabled)
                    put("reminderTime", reminderTime)
                }
                result.toString()
            } catch (e: Exception) {
                android.util.Log.e("StudyReminder", "保存提醒设置失败", e)
                val result = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "未知错误")
                }
                result.toString()
            }
        }

        /**
         * 根据已保存的设置重新安排通知
         */
        @JavascriptInterface
        fun rescheduleFromSettings(): String {
            // restoreRemindersOnAppStart catches its own exceptions, so this catch sees only JSON
            // failures. The reply reports success whether restore set an alarm or skipped because
            // reminders are disabled.
            return try {
                // 调用统一的恢复逻辑
                restoreRemindersOnAppStart()
                
                val result = JSONObject().apply {
                    put("success", true)
                    put("message", "已根据当前设置重新安排提醒")
                }
                result.toString()
            } catch (e: Exception) {
                android.util.Log.e("StudyReminder", "根据设置重新安排提醒失败", e)
                val result = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "未知错误")
                }
                result.toString()
            }
        }

        /**
         * 安排每日学习提醒
         * @param notificationId 提醒ID
         * @param timeInMillis 提醒时间（毫秒时间戳）
         * @param message 提醒消息
         * @param title 标题
         * @param appName 应用名称
         */
        @JavascriptInterface
        fun scheduleDailyReminder(notificationId: Long, timeInMillis: Long, message: String, title: String, appName: String): String {
            // Sets a single alarm at the exact instant given, with no repeat interval passed to
            // AlarmManager; an instant already in the past is delivered right away.
            return try {
                val calendar = Calendar.getInstance().apply {
                    this.timeInMillis = timeInMillis
                }

                val intent = Intent(context, ReminderReceiver::class.java).apply {
                    action = "com.dalbenix.jinnianenglish.STUDY_REMINDER"
                    putExtra("notificationId", notificationId.toInt())
                    putExtra("title", title)
                    putExtra("message", message)
                    putExtra("appName", appName)
                }

                android.util.Log.d("StudyReminder", "设置提醒: notificationId=$notificationId, timeInMillis=$timeInMillis, message=$message")

                // 使用 notificationId 的后3位作为 requestCode（范围：20000-20999）
                val requestCode = REQUEST_CODE_BASE + (notificationId % 1000).toInt()
                
                // 先取消旧的闹钟（如果存在）
                val oldIntent = Intent(context, ReminderReceiver::class.java).apply {
                    action = "com.dalbenix.jinnianenglish.STUDY_REMINDER"
                }
                // The lookup Intent has no extras, yet it matches the scheduled one, because
                // PendingIntent equality compares action, component and data but not extras.
                val oldPendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    oldIntent,
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                )
                if (oldPendingIntent != null) {
                    alarmManager.cancel(oldPendingIntent)
                    android.util.Log.d("StudyReminder", "已取消旧的提醒: requestCode=$requestCode")
                }

                // FLAG_UPDATE_CURRENT keeps one PendingIntent for this slot but replaces its
                // extras with the new id, title and message.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                // Android 7.0+：使用 setAlarmClock 确保准点响起（最高可靠性）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // AlarmClockInfo takes the trigger time and a show intent, which the system
                    // uses when the user taps the alarm in its UI; here the same broadcast serves
                    // both roles, and the system lists it as the next alarm clock.
                    val alarmClockInfo = AlarmManager.AlarmClockInfo(
                        calendar.timeInMillis,
                        pendingIntent
                    )
                    alarmManager.setAlarmClock(alarmClockInfo, pendingIntent)
                    android.util.Log.d("StudyReminder", "✅ 使用 setAlarmClock 设置提醒（最高可靠性）")
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Android 6.0：使用 setExactAndAllowWhileIdle（在Doze模式下也能准点响起）
                    try {
                        // Reached only on API 23, since API 24 and above take the setAlarmClock
                        // branch.
                        alarmManager.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )
                        android.util.Log.d("StudyReminder", "✅ 使用 setExactAndAllowWhileIdle 设置提醒（支持后台）")
                    } catch (e: SecurityException) {
                        // 如果后台精确闹钟权限被拒绝，降级使用 setExact
                        android.util.Log.w("StudyReminder", "setExactAndAllowWhileIdle 被拒绝，使用 setExact 作为降级方案")
                        alarmManager.setExact(
                            AlarmManager.RTC_WAKEUP,
                            calendar.timeInMillis,
                            pendingIntent
                        )
                        android.util.Log.d("StudyReminder", "✅ 使用 setExact 设置提醒（降级方案）")
                    }
                } else {
                    // Android 6.0 以下：使用 setExact
                    alarmManager.setExact(
                        AlarmManager.RTC_WAKEUP,
                        calendar.timeInMillis,
                        pendingIntent
                    )
                    android.util.Log.d("StudyReminder", "✅ 使用 setExact 设置提醒")
                }
                
                // 同步保存提醒设置
                try {
                    // Stores the local HH:mm of the instant so a later restore rebuilds the same
                    // time of day; for example, an instant at 07:05 local stores "07:05". Enabled
                    // is forced to true, and a failure here is logged while the reply still
                    // reports success.
                    val reminderTime = DateFormat.format("HH:mm", calendar).toString()
                    reminderPrefs.edit()
                        .putBoolean("studyReminderEnabled", true)
                        .putString("reminderTime", reminderTime)
                        .apply()
                    android.util.Log.d("StudyReminder", "已在scheduleDailyReminder中同步保存设置: enabled=true, time=$reminderTime")
                } catch (e: Exception) {
                    android.util.Log.e("StudyReminder", "同步保存提醒设置失败（scheduleDailyReminder）", e)
                }
                
                // 打印调试信息
                val delayMs = calendar.timeInMillis - System.currentTimeMillis()
                // Example: a delay of 5,430,000 ms is 90 whole minutes, logged as 1 hour 30
                // minutes. For a past instant the values are negative, because Long division
                // truncates toward zero.
                val delayMinutes = delayMs / 1000 / 60
                val delayHours = delayMinutes / 60
                val remainingMinutes = delayMinutes % 60
                val formattedTime = DateFormat.format("yyyy-MM-dd HH:mm:ss", calendar)
                
                android.util.Log.d("StudyReminder", "========== 提醒设置成功 ==========")
                android.util.Log.d("StudyReminder", "提醒时间: ${calendar.timeInMillis} ($formattedTime)")
                android.util.Log.d("StudyReminder", "当前时间: ${System.currentTimeMillis()}")
                android.util.Log.d("StudyReminder", "延迟时间: ${delayMs}ms (${delayHours}小时${remainingMinutes}分钟)")
                android.util.Log.d("StudyReminder", "RequestCode: $requestCode")
                android.util.Log.d("StudyReminder", "PendingIntent已创建: ${pendingIntent != null}")
                android.util.Log.d("StudyReminder", "========== ==========")

                val result = JSONObject().apply {
                    put("success", true)
                    put("notificationId", notificationId)
                    put("scheduledTime", timeInMillis)
                    put("message", "提醒已设置")
                }
                result.toString()
            } catch (e: Exception) {
                android.util.Log.e("StudyReminder", "设置提醒失败", e)
                val result = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "未知错误")
                }
                result.toString()
            }
        }

        /**
         * 立即显示通知
         */
        @JavascriptInterface
        fun showNotification(title: String, message: String, appName: String): String {
            // Missing permission returns early from inside the try.
            // checkAndRequestNotificationPermission only checks, so no permission dialog appears
            // from here.
            return try {
                // 检查权限
                if (!checkAndRequestNotificationPermission()) {
                    android.util.Log.w("StudyReminder", "通知权限未授予")
                    val result = JSONObject().apply {
                        put("success", false)
                        put("error", "通知权限未授予，请在设置中开启")
                    }
                    return result.toString()
                }
                
                // Taking the clock modulo Int.MAX_VALUE keeps the id non-negative and within Int,
                // so successive calls get different ids and do not replace each other's
                // notification. The id returned in the JSON is the one cancelNotification needs to
                // remove it.
                val notificationId = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()

                // PRIORITY_HIGH and DEFAULT_ALL govern alerting only below Android 8.0; from 8.0
                // the channel's high importance and silent sound apply instead.
                val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setPriority(NotificationCompat.PRIORITY_HIGH) // 高优先级，通知横幅显示
                    .setAutoCancel(false) // 点击后不自动取消
                    .setCategory(NotificationCompat.CATEGORY_REMINDER) // 设置为提醒类别
                    .setStyle(NotificationCompat.BigTextStyle().bigText(message)) // 使用BigText样式
                    .setDefaults(NotificationCompat.DEFAULT_ALL) // 使用默认的声音、震动、灯光
                    .build()

                notificationManager.notify(notificationId, notification)

                android.util.Log.d("StudyReminder", "通知已显示: id=$notificationId")
                
                val result = JSONObject().apply {
                    put("success", true)
                    put("notificationId", notificationId)
                    put("message", "通知已显示")
                }
                result.toString()
            } catch (e: Exception) {
                android.util.Log.e("StudyReminder", "显示通知失败", e)
                val result = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "未知错误")
                }
                result.toString()
            }
        }

        /**
         * 取消特定提醒
         */
        @JavascriptInterface
        fun cancelNotification(notificationId: Long): String {
            return try {
                // 与 scheduleDailyReminder 使用相同的 requestCode 和 action，才能匹配到已设置的闹钟
                val requestCode = REQUEST_CODE_BASE + (notificationId % 1000).toInt()
                // Ids that share their last three digits share a slot: 123 and 5123 both map to
                // 20123, so cancelling one also cancels the other's alarm.
                val intent = Intent(context, ReminderReceiver::class.java).apply {
                    action = "com.dalbenix.jinnianenglish.STUDY_REMINDER"
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    requestCode,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )

                alarmManager.cancel(pendingIntent)
                // The lookup above creates the PendingIntent when the slot is empty; cancelling it
                // keeps later FLAG_NO_CREATE lookups from seeing the slot as taken.
                pendingIntent.cancel()
                // The Long's low 32 bits match the notificationId extra that scheduleDailyReminder
                // stores and the Int id returned by showNotification.
                notificationManager.cancel(notificationId.toInt())

                val result = JSONObject().apply {
                    put("success", true)
                    put("message", "提醒已取消")
                }
                result.toString()
            } catch (e: Exception) {
                android.util.Log.e("StudyReminder", "取消通知失败", e)
                val result = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "未知错误")
                }
                result.toString()
            }
        }

        /**
         * 取消所有提醒
         */
        @JavascriptInterface
        fun cancelAllReminders(): String {
            return try {
                // 取消所有可能的 requestCode（最多1000个）
                val maxReminders = 1000
                // cancelledCount counts slots that still held a PendingIntent. Saved settings are
                // left as they are, so a later restore or reschedule re-arms the reminder while
                // enabled is still true.
                var cancelledCount = 0
                
                for (i in 0 until maxReminders) {
                    val requestCode = REQUEST_CODE_BASE + i
                    val intent = Intent(context, ReminderReceiver::class.java).apply {
                        action = "com.dalbenix.jinnianenglish.STUDY_REMINDER"
                    }
                    val pendingIntent = PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        intent,
                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
                    )
                    
                    if (pendingIntent != null) {
                        alarmManager.cancel(pendingIntent)
                        pendingIntent.cancel()
                        cancelledCount++
                    }
                }
                    
                android.util.Log.d("StudyReminder", "已取消 $cancelledCount 个提醒")

                val result = JSONObject().apply {
                    put("success", true)
                    put("cancelledCount", cancelledCount)
                    put("message", "所有提醒已取消")
                }
                result.toString()
            } catch (e: Exception) {
                android.util.Log.e("StudyReminder", "取消所有提醒失败", e)
                val result = JSONObject().apply {
                    put("success", false)
                    put("error", e.message ?: "未知错误")
                }
                result.toString()
            }
        }
    }
}
