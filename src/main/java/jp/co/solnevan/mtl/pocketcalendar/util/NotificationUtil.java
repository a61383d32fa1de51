/*
 * Schedules calendar notifications with AlarmManager and posts them. Every alarm is a broadcast to
 * this receiver. Its onReceive copies the extras into a START intent for NotificationUtilService,
 * and the service branches on the event id extra. An id of -1 posts the daily count of app and
 * Google Calendar events and re-arms that alarm, -2 runs the ten-minute interval timer, and any
 * other id posts the reminder for that event. Alarm request codes are the id times 100, so
 * removeAlarm can cancel any alarm from its id alone.
 */
package jp.co.solnevan.mtl.pocketcalendar.util;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.util.Calendar;

import jp.co.solnevan.mtl.pocketcalendar.R;
import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.CalendarListData;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.RecurrenceEntity;
import jp.co.solnevan.mtl.pocketcalendar.service.OnBootService;

public class NotificationUtil extends BroadcastReceiver {
    private static final String TAG = NotificationUtil.class.getSimpleName();
    /**
     * Negative ids that mark the daily summary alarm and the interval timer in the event id extra;
     * their request codes become -100 and -200.
     */
    public static int ONE_DAY_NOTIFICATION_ALARM_ID = -1;
    public static int NOTIFICATION_INTERVAL_TIMER_ID = -2;
    /**
     * Minutes between interval timer runs; twice this value, 20 minutes, is the gap after which
     * setNotificationIntervalTimer treats the timer as lapsed.
     */
    public static int INTERVAL_TIME_MINUTE = 10;

    private static final String ACTION_ALARM_SERVICE_START = "jp.co.solnevan.mtl.pocketcalendar.ALARM_SERVICE_START";
    private static final String ACTION_ALARM_SERVICE_STOP = "jp.co.solnevan.mtl.pocketcalendar.ALARM_SERVICE_STOP";
    /**
     * Set to true only by setAlarm; the service posts an event reminder only when this flag is
     * present, so an event-id broadcast without it posts nothing.
     */
    private static final String EXTRA_FROM_112 = "from1.1.2";
    private static final String EXTRA_EVENT_ID = "event_id";
    private static final String EXTRA_START_DATE = "start_date";
    private static final String EXTRA_END_DATE = "end_date";

    /**
     * Does the work for each alarm broadcast and then stops itself with the start id;
     * onStartCommand is synchronized, so two deliveries to the same instance are handled one at a
     * time.
     */
    public static class NotificationUtilService extends Service {
        public static final String TAG = NotificationUtilService.class.getSimpleName();

        @Override
        public IBinder onBind(Intent intent) {
            // Used only as a started service, never bound.
            return null;
        }

        @Override
        public synchronized int onStartCommand(Intent intent, int flags, int startId) {
            // A null intent or one without an action carries nothing to act on, so this start is
            // stopped at once.
            if(intent == null || intent.getAction() == null){
                stopSelf(startId);
                return START_NOT_STICKY;
            }

            String action = intent.getAction();
            // Missing extras default to 0 and false; an id of 0 reaches the event branch, which
            // posts nothing unless the FROM_112 flag is true.
            int eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
            int startDate = intent.getIntExtra(EXTRA_START_DATE, 0);
            int endDate = intent.getIntExtra(EXTRA_END_DATE, 0);
            boolean newAlarm = intent.getBooleanExtra(EXTRA_FROM_112, false);
            Context context = getApplicationContext();

            if(action.equals(ACTION_ALARM_SERVICE_START)){
                if(eventId == NotificationUtil.ONE_DAY_NOTIFICATION_ALARM_ID){
                    boolean debug = false;
                    // Hour of day for the summary; the next day's alarm is re-armed before
                    // counting, so the daily chain continues whatever the count turns out to be.
                    int setTime = UserInfoManager.getInstance(context).getSettingOneDayNotificationTime();
                    if(!debug) {
                        setOneDayNotification(context, setTime);

                    }

                    Calendar startDateCalendar = getTodayCalendar();

                    int message = R.string.msg_one_day_notification_before_day;

                    // Settings of 5 to 10 o'clock report today's events; any other hour reports
                    // tomorrow's. For example, a setting of 21 moves the start to tomorrow 00:00
                    // and keeps the before-day message.
                    switch (setTime) {
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 10:
                            message = R.string.msg_one_day_notification_the_day;
                            break;

                        default:
                            startDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
                            break;
                    }
                    EventData eventData = new EventData(context);

                    //アプリ内の一日分の予定数を取得します。
                    long endTimeInMillis = startDateCalendar.getTimeInMillis() + (24 * 60 * 60 * 1000);
                    // The window runs from start to start + 24 h − 1 s. For example, a start of
                    // 00:00:00 gives an end of 23:59:59, so an event beginning exactly at the next
                    // midnight is not counted.
                    int cnt = eventData.getOneDayAppEventCount(startDateCalendar.getTimeInMillis(),
                            endTimeInMillis - 1000);
                    //Googleカレンダの一日分の予定数を加算する
                    cnt += GoogleCalendarManager.getOneDayEventCnt(context, startDateCalendar.getTimeInMillis());

                    // Nothing is posted when there are no events; the fixed id -1 makes each new
                    // summary replace the previous one.
                    if( cnt > 0 ){
                        setNotification(context, eventId, context.getString(R.string.app_name) , context.getString(message, cnt));
                    }

                }else if(eventId == NotificationUtil.NOTIFICATION_INTERVAL_TIMER_ID){
                    // The interval timer re-arms itself here, forming a chain of one-shot alarms.
                    setNotificationIntervalTimer(context);
                }else{
                    if(newAlarm) {
                        EventEntity eventEntity = EventData.getEventEntity(context, eventId);
                        if (eventEntity != null) {
                            // The alarm carries the dates of the occurrence it was set for, and
                            // these replace the stored ones so the message shows that occurrence;
                            // dates are in seconds, hence the * 1000L below.
                            eventEntity.startDate = startDate;
                            eventEntity.endDate = endDate;

                            Calendar cal = Calendar.getInstance();
                            cal.setTimeInMillis(eventEntity.startDate * 1000L);
                            NotificationUtil.setNotification(context, eventEntity.id,
                                    eventEntity.title, eventEntity.getNotificationMessage(context, cal));
                        } else {
                            return START_NOT_STICKY;
                        }
                    }else{
                        return START_NOT_STICKY;
                    }
                }

            }else if(action.equals(ACTION_ALARM_SERVICE_STOP)){

            }
            stopSelf(startId);
            return START_NOT_STICKY;
        }
    }

    /**
     * 次のインターバルタイマーをセットします。
     */
    public static void setNotificationIntervalTimer(Context context){
        // Cancels any pending timer first, so only one chain of interval alarms is pending.
        removeAlarm(context, NOTIFICATION_INTERVAL_TIMER_ID);
        boolean isRegisterAllEventNotif = false;
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(System.currentTimeMillis());
        // Wall-clock time saved by the previous run, or 0 when that run fell between 20:45 and
        // 20:58.
        long beforeTime = UserInfoManager.getInstance(context).getNotificationIntervalTimer();

        // More than 20 minutes since the last run triggers a full re-registration; a saved 0
        // always passes this test.
        if(System.currentTimeMillis() - beforeTime > (NotificationUtil.INTERVAL_TIME_MINUTE * 2 ) * 60 * 1000){
            //前回のタイマーからインターバルの2倍以上経過している場合は全イベントの通知を再登録します。
            isRegisterAllEventNotif = true;
        }else if(NotificationUtil.isNext0700From2059(currentCal)){
            //20:59から翌7:00までの間は、前回の全体登録が別の日付の場合に再登録します。
            long registerAllEventNotifTime = UserInfoManager.getInstance(context).getRegisterAllEventNotification();
            Calendar registerCal = Calendar.getInstance();
            registerCal.setTimeInMillis(registerAllEventNotifTime);

            // Compares day of month only. A registration at 20:59 on the 5th triggers another on
            // the first run after midnight on the 6th, then none until the next evening.
            if(beforeTime <= 0 || registerCal.get(Calendar.DAY_OF_MONTH) != currentCal.get(Calendar.DAY_OF_MONTH)){
                isRegisterAllEventNotif = true;
            }
        }

        if(isRegisterAllEventNotif){
            // Starting OnBootService is the full re-registration; its time is saved for the day
            // check above.
            Intent intent = new Intent(context,OnBootService.class);
            context.startService(intent);
            UserInfoManager.getInstance(context).setRegisterAllEventNotification(System.currentTimeMillis());
        }

        // From 20:45 to 20:58 the next run is pinned to 20:59:10 and 0 is saved. At that run now −
        // 0 exceeds 20 minutes, so a full re-registration happens just as the night window opens.
        if(currentCal.get(Calendar.HOUR_OF_DAY) == 20 && currentCal.get(Calendar.MINUTE) >= 45 && currentCal.get(Calendar.MINUTE) <= 58){
            //20:45〜20:58の間は、次のタイマーを20:59:10にセットします。
            UserInfoManager.getInstance(context).setNotificationIntervalTimer(0);
            currentCal.set(Calendar.HOUR_OF_DAY,20);
            currentCal.set(Calendar.MINUTE,59);
            currentCal.set(Calendar.SECOND,10);
        }else{
            UserInfoManager.getInstance(context).setNotificationIntervalTimer(System.currentTimeMillis());
            // Otherwise the next run is ten minutes from now, e.g. 13:07 becomes 13:17.
            currentCal.add(Calendar.MINUTE, INTERVAL_TIME_MINUTE);
        }

        long nextTime = currentCal.getTimeInMillis();
        Intent intent = new Intent(context, NotificationUtil.class);
        intent.putExtra(EXTRA_EVENT_ID, NOTIFICATION_INTERVAL_TIMER_ID);
        // Request code -200; the extra routes the broadcast to the interval branch of the service.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context
                , NOTIFICATION_INTERVAL_TIMER_ID * 100
                , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // RTC rather than RTC_WAKEUP: this timer does not wake a sleeping device and is delivered
        // when the device next wakes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23以上
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC, nextTime, pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19以上
            alarmManager.setExact(AlarmManager.RTC, nextTime, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC, nextTime, pendingIntent);
        }

    }



    /**
     * Posts or replaces the notification with this id, so a repeated reminder for the same event
     * replaces the earlier one. Tapping it sends the NOTIF_CLICK broadcast and dismisses it; every
     * notification shares request code 0 for that click intent.
     */
    public static void setNotification(Context context, int id, String title, String message) {
        Intent notifIntent = new Intent("jp.co.solnevan.mtl.pocketcalendar.NOTIF_CLICK");
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);



        NotificationCompat.Builder notification = new NotificationCompat.Builder(context);
        notification.setDefaults(Notification.DEFAULT_SOUND);
        notification.setContentTitle(title);
        notification.setContentText(message);
        notification.setContentIntent(contentIntent);
        notification.setWhen(System.currentTimeMillis());
        notification.setSmallIcon(R.drawable.icon_notification);
        notification.setColor(ContextCompat.getColor(context, R.color.actionbar_bg_color));
        notification.setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, notification.build());
    }

    /**
     * Schedules one event reminder one second after notifyTimeInMillis and skips times already
     * past. alarmId sets the request code, so a later call with the same alarmId replaces the
     * earlier alarm.
     */
    public static void setAlarm(Context context, int alarmId, int eventId, int startDate, int endDate, long notifyTimeInMillis) {

        if(notifyTimeInMillis >= System.currentTimeMillis()) {
            Intent intent = new Intent(context, NotificationUtil.class);
            intent.putExtra(EXTRA_EVENT_ID, eventId);
            intent.putExtra(EXTRA_START_DATE, startDate);
            intent.putExtra(EXTRA_END_DATE, endDate);
            intent.putExtra(EXTRA_FROM_112, true);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context
                    , alarmId * 100
                    , intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23以上
                    Calendar notifiCal = Calendar.getInstance();
                    notifiCal.setTimeInMillis(notifyTimeInMillis);
                    Calendar currentCal = Calendar.getInstance();
                    currentCal.setTimeInMillis(System.currentTimeMillis());

                    // On API 23 and above, a reminder due between 21:00 and 06:59 that is being
                    // scheduled between 20:59 and 06:59 uses setAlarmClock. Every other case uses
                    // setExactAndAllowWhileIdle.
                    if (NotificationUtil.isNext0700From2100(notifiCal)
                            && NotificationUtil.isNext0700From2059(currentCal)) {
                        long wakeTime = notifyTimeInMillis + 1 * 1000;
                        alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(wakeTime, pendingIntent), pendingIntent);
                        // Wakes up the device to fire the alarm at the specified time even in battery saving mode.
                    } else {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, notifyTimeInMillis + 1 * 1000, pendingIntent);
                    }

                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19以上
                    // Fires an alarm at the specified time
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, notifyTimeInMillis + 1 * 1000, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, notifyTimeInMillis + 1 * 1000, pendingIntent);
                }
            } catch (SecurityException e) {

            }

            LogUtil.d(NotificationUtil.class.getSimpleName(), "set alarm for event id: " + eventId);
        }
    }

    /**
     * 21:00から翌7:00までの間かどうか
     */
    private static boolean isNext0700From2100(Calendar nextCal) {

        // True for hours 21–23 and 0–6, that is 21:00:00 through 06:59:59.
        if(nextCal.get(Calendar.HOUR_OF_DAY) >= 21 && nextCal.get(Calendar.HOUR_OF_DAY) <= 24
                || (nextCal.get(Calendar.HOUR_OF_DAY) >= 0 && nextCal.get(Calendar.HOUR_OF_DAY) < 7)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * 20:59から翌7:00までの間かどうか
     */
    private static boolean isNext0700From2059(Calendar nextCal) {
        // The same window widened by one minute: true at 20:59 and from 21:00 through 06:59. The
        // first clause also matches minute 59 of later hours, which the other clauses already
        // cover.
        if(nextCal.get(Calendar.HOUR_OF_DAY) >= 20 && nextCal.get(Calendar.MINUTE) >= 59
            || nextCal.get(Calendar.HOUR_OF_DAY) >= 21 && nextCal.get(Calendar.HOUR_OF_DAY) <= 24
            || (nextCal.get(Calendar.HOUR_OF_DAY) >= 0 && nextCal.get(Calendar.HOUR_OF_DAY) < 7) ){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Arms the daily summary alarm for the next time the clock reads time:00, and time 0 turns the
     * summary off by cancelling it. The service calls this on every firing, so the alarm repeats
     * daily.
     */
    public static void setOneDayNotification(Context context, int time) {
        boolean debug = false;
        if(time == 0){
            removeAlarm(context, ONE_DAY_NOTIFICATION_ALARM_ID);
        }else{
            long triggerAtTime = getFirstOneDayAlarmTime(time);

            if(debug) {
                triggerAtTime = System.currentTimeMillis() + 5 * 1000;
            }

            Intent intent = new Intent(context, NotificationUtil.class);
            intent.putExtra(EXTRA_EVENT_ID, ONE_DAY_NOTIFICATION_ALARM_ID);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context
                    , ONE_DAY_NOTIFICATION_ALARM_ID * 100
                    , intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // API 23以上
                // Wakes up the device to fire the alarm at the specified time even in battery saving mode.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // API 19以上
                // Fires an alarm at the specified time
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtTime, pendingIntent);
            }
        }
    }

    /**
     * Clears every notification this app has posted; scheduled alarms stay in place.
     */
    public static void cancelAllNotification(Context context){
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    /**
     * Cancels the alarm with request code id * 100. The intent has no extras, but PendingIntent
     * matching ignores extras, so it matches the alarm set for the same id by setAlarm,
     * setOneDayNotification or setNotificationIntervalTimer.
     */
    public static void removeAlarm(Context context, int id){
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, NotificationUtil.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context
                , id * 100
                , intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public static void removeEventNotification(Context context, EventEntity eventEntity){
        removeAlarm(context, eventEntity.id);
    }

    /**
     * Schedules the next reminder for an event, where alarmType 0 means no reminder. A one-off
     * event is scheduled only if its reminder time is still ahead. A recurring event asks for its
     * next occurrence with a reminder still ahead and stops if there is none.
     */
    public static void setEventNotification(Context context, EventEntity eventEntity){
        if(eventEntity.alarmType != 0){
            long currentTimeInMillis = Calendar.getInstance().getTimeInMillis();

            EventEntity tempEventEntity;

            if(eventEntity.recurrenceType == RecurrenceEntity.RECURRENCE_TYPE_NOTHING){

                if(eventEntity.getNotificationTimeInMillis() > currentTimeInMillis) {
                    tempEventEntity = eventEntity;
                }else{
                    return;
                }

            }else{
                //繰り返しイベントの場合は次に通知するイベントを取得します。
                tempEventEntity = eventEntity.getNextNotificationRecurrenceEventEntity(context, currentTimeInMillis);
                if(tempEventEntity == null){
                    return;
                }
            }

            // Runs only after a future reminder has been found. It cancels by the source event's
            // id, then sets the alarm by the occurrence's id.
            NotificationUtil.removeEventNotification(context, eventEntity);
            NotificationUtil.setAlarm(context, tempEventEntity.id, tempEventEntity.id
                    , tempEventEntity.startDate, tempEventEntity.endDate
                    ,tempEventEntity.getNotificationTimeInMillis());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            int eventId = intent.getIntExtra(EXTRA_EVENT_ID, 0);
            int startDate = intent.getIntExtra(EXTRA_START_DATE, 0);
            int endDate = intent.getIntExtra(EXTRA_END_DATE, 0);
            boolean newAlarm = intent.getBooleanExtra(EXTRA_FROM_112, false);

            startService(context, eventId, startDate, endDate, newAlarm);
        }
    }

    private String[] getSyncCalendarIds(Context context){
        CalendarListData data = new CalendarListData(context);
        return data.getCalendarArray(true);
    }

    /**
     * Today at 00:00:00 in the default time zone.
     */
    private static Calendar getTodayCalendar(){
        Calendar cal = Calendar.getInstance();
        final int y = cal.get(Calendar.YEAR);
        final int m = cal.get(Calendar.MONTH);
        final int d = cal.get(Calendar.DAY_OF_MONTH);
        cal.set(y, m, d, 0, 0, 0);
        return cal;

    }

    /**
     * Next time the clock reads setTime:00:00. At 22:30 with setTime 21 the current hour is not
     * below setTime, so it returns tomorrow 21:00; at 08:15 it returns today 21:00.
     */
    private static long getFirstOneDayAlarmTime(int setTime){
        Calendar cal = Calendar.getInstance();
        final int y = cal.get(Calendar.YEAR);
        final int m = cal.get(Calendar.MONTH);
        final int d = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        cal.set(y, m, d, setTime, 0, 0);
        return hour >= setTime ? cal.getTimeInMillis() + 24 * 60 * 60 * 1000 : cal.getTimeInMillis();
    }

    /**
     * Builds the START intent that onStartCommand reads, carrying every extra from the alarm.
     */
    private static void startService(Context context, int eventId, int startDate, int endDate, boolean newAlarm){

        Intent serviceIntent = new Intent(context, NotificationUtil.NotificationUtilService.class);
        serviceIntent.setAction(ACTION_ALARM_SERVICE_START);
        serviceIntent.putExtra(EXTRA_EVENT_ID, eventId);
        serviceIntent.putExtra(EXTRA_START_DATE, startDate);
        serviceIntent.putExtra(EXTRA_END_DATE, endDate);
        serviceIntent.putExtra(EXTRA_FROM_112, newAlarm);

        try {
            context.startService(serviceIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private static void stopService(Context context){
        Intent serviceIntent = new Intent(context, NotificationUtil.NotificationUtilService.class);
        serviceIntent.setAction(ACTION_ALARM_SERVICE_STOP);
        try {
            context.startService(serviceIntent);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

}
