/*
 * Replaces OneSignal's display of incoming remote notifications with a notification built by the
 * app. remoteNotificationReceived reads title, body, launch URL, big picture URL and an optional
 * report number from the notification JSON and hands them to showNotification. showNotification
 * builds the notification and chooses the tap target, and when a picture URL is given it downloads
 * it with downloadBitmap before posting. If a JSON read fails, the stack trace is printed and no
 * notification is built.
 */
package com.torlevia.pay.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torlevia.pay.HistoryReportsActivity;
import com.torlevia.pay.R;
import com.onesignal.OSNotificationReceivedEvent;
import com.onesignal.OneSignal;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignalServiceClass implements OneSignal.OSRemoteNotificationReceivedHandler {
  @Override
  public void remoteNotificationReceived(Context context, OSNotificationReceivedEvent event) {

    JSONObject data = event.getNotification().toJSONObject();

    Log.e("oneSignalData", data.toString());

    try {
      // Missing URLs become null and a missing title or body becomes empty, so the checks in
      // showNotification depend on these defaults.
      String launchURL = data.has("launchURL") ? data.getString("launchURL") : null;
      String bigPicture = data.has("bigPicture") ? data.getString("bigPicture") : null;
      String title = data.has("title") ? data.getString("title") : "";
      String body = data.has("body") ? data.getString("body") : "";
      // Without additionalData there is no report number either.
      String reportNumber = data.has("additionalData") && data.getJSONObject("additionalData").has("report_number") ? data.getJSONObject("additionalData").getString("report_number") : null;
      showNotification(title, body, launchURL, bigPicture, context, reportNumber);
      // This notification stands for OneSignal's own, which is then not shown.
      event.complete(null);
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * On O and later, a channel is created on every call; reusing the same id does not add a second
   * channel.
   */
  private void showNotification(String title, String description, String url, String bigPictureURL, Context context, String reportNumber) {
    NotificationManager notificationManager
        = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel notificationChannel
          = new NotificationChannel("my_channel_01",
          "Channel human readable title",
          NotificationManager.IMPORTANCE_DEFAULT);
      notificationManager.createNotificationChannel(notificationChannel);
    }

    Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    //Set notification information:
    Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.bushraa);
    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context,"my_channel_01")
        .setSmallIcon(R.drawable.bushraa)
        .setAutoCancel(true)
        .setSound(alarmSound)
        .setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});

    // An empty title leaves the notification without a content title.
    if (!title.isEmpty())
      mBuilder.setContentTitle(title);
    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(description))
        .setLargeIcon(icon);

    Intent mainIntent;
    // The tap target is chosen in order: a launch URL opens a viewer, otherwise a report number
    // opens HistoryReportsActivity, and otherwise an empty intent is used.
    if (url != null) {
      mainIntent = new Intent(Intent.ACTION_VIEW);
      mainIntent.setData(Uri.parse(url));

    } else if (reportNumber != null) {
      mainIntent = new Intent(context, HistoryReportsActivity.class);
      mainIntent.putExtra("report_number", reportNumber);
    } else
      mainIntent = new Intent();
    // Request code 0 with FLAG_UPDATE_CURRENT makes each new pending intent overwrite the previous
    // extras. Immutable, so no other app can fill in or redirect the intent.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, mainIntent,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

    // The download runs on the calling thread and must finish before the notification is posted.
    // This style replaces the BigTextStyle set above, so the body is set as content text instead.
    if (bigPictureURL != null) {
      Bitmap bitmap = downloadBitmap(bigPictureURL);
      mBuilder.setStyle(new NotificationCompat.BigPictureStyle()
          .bigPicture(bitmap)).setContentText(description);
    }
    mBuilder.setContentIntent(pendingIntent);

    // Every notification uses id 1, so each new one replaces the one still shown.
    notificationManager.notify(1, mBuilder.build());
  }

  /**
   * Returns null on IOException; decodeStream also returns null when the response is not an image.
   * The connection is closed in finally on both routes.
   */
  public Bitmap downloadBitmap(String url) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setDoInput(true);
      connection.connect();
      try (InputStream input = connection.getInputStream()) {
        return BitmapFactory.decodeStream(input);
      }
    } catch (IOException e) {
      e.printStackTrace();
      return null;
    } finally {
      if (connection != null)
        connection.disconnect();
    }
  }

}
