/*
 * Broadcast receiver that builds and posts a notification from the id, title and text extras of
 * the incoming intent. Tapping the notification opens MainActivity in a new task and dismisses the
 * notification.
 */
package com.brinovan.popbugs;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public class NotificationPublisher extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {

		// A missing id defaults to 0, which fails the check below, so nothing is shown.
		int id = intent.getIntExtra("notification-id", 0);
		String title = intent.getStringExtra("notification-title");
		String text = intent.getStringExtra("notification-text");

		// Empty strings are rejected, but a null title or text passes because "".equals(null) is
		// false.
		if (id > 0 && !"".equals(title) && !"".equals(text)){
			Intent notificationIntent = new Intent(context, MainActivity.class);

			// Using the id as request code keeps PendingIntents for different ids apart.
			PendingIntent contentIntent = PendingIntent.getActivity(context, id, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentIntent(contentIntent)
			.setSmallIcon(R.drawable.notif)
			.setWhen(System.currentTimeMillis())
			.setAutoCancel(true)
			.setContentTitle(title)
			.setContentText(text);

			Notification notification = builder.build();

			// DEFAULT_ALL adds the default sound, vibration and lights.
			notification.defaults |= Notification.DEFAULT_ALL;

			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

			// Posting again with the same id replaces the earlier notification.
			nm.notify(id, notification);
		}
	}
}
