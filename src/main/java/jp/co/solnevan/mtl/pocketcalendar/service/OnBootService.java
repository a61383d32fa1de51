/*
 * Re-arms the app's alarms from stored data each time an intent reaches this IntentService's
 * worker thread. It first cancels and reschedules the daily notification, using the time saved in
 * the user settings. It then walks every stored event whose reminder is enabled and registers that
 * event's notification again.
 */
package jp.co.solnevan.mtl.pocketcalendar.service;

import android.app.IntentService;
import android.content.Intent;

import java.util.List;

import jp.co.solnevan.mtl.pocketcalendar.manager.GoogleCalendarManager;
import jp.co.solnevan.mtl.pocketcalendar.manager.UserInfoManager;
import jp.co.solnevan.mtl.pocketcalendar.model.api.EventData;
import jp.co.solnevan.mtl.pocketcalendar.model.entity.EventEntity;
import jp.co.solnevan.mtl.pocketcalendar.util.LogUtil;
import jp.co.solnevan.mtl.pocketcalendar.util.NotificationUtil;

/**
 * The type On boot service.
 */
public class OnBootService extends IntentService {

	/**
	 * Instantiates a new On boot service.
	 */
	public OnBootService() {
		super("OnBootService");
	}

	/**
	 * Instantiates a new On boot service.
	 *
	 * @param name the name
	 */
	public OnBootService(final String name) {
		super(name);
	}

	/*
	 * (非 Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		LogUtil.i(OnBootService.class.getSimpleName(), "onHandleIntent");
		// Cancels the alarm under ONE_DAY_NOTIFICATION_ALARM_ID first, so the following call
		// schedules it afresh from the currently stored time.
		NotificationUtil.removeAlarm(this,
				NotificationUtil.ONE_DAY_NOTIFICATION_ALARM_ID);
		NotificationUtil.setOneDayNotification(this,
				UserInfoManager.getInstance(this)
				.getSettingOneDayNotificationTime());
		registerAllEventNotification();
	}

	/**
	 * 同期の有無に関わらず、DB上リマインドが有効になっている全予定を
	 * 再度通知登録する.
	 */
	private void registerAllEventNotification() {
		final List<EventEntity> eventEntities =
				new EventData(this).getEventEntitiesWithNotification();

		for (EventEntity entity: eventEntities) {
			// Events from a synced calendar have their reminder set through GoogleCalendarManager,
			// and all other events get a local notification from NotificationUtil.
			if (entity.isSyncEvent()) {
			    //同期有効カレンダーの場合
			    GoogleCalendarManager.updateReminder(this, entity);
			} else {
				NotificationUtil.setEventNotification(this, entity);
			}
		}
		eventEntities.clear();
	}

}
