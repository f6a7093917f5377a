/*
 * Handles Firebase Cloud Messaging data messages and token refreshes. An "isAds" key toggles an
 * ads flag, and an "isLogout" key clears the login flag. Any other payload goes to
 * showNotification, which adds the message to a JSON history in default shared preferences, picks
 * text by the "culan" language preference, and posts a notification that opens SplashActivity.
 * onNewToken only stores the new token under "ftoken".
 */
package com.landatia.bcvegcart.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.models.Coupon;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.landatia.bcvegcart.R;
import com.landatia.bcvegcart.activity.SplashActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessaging extends FirebaseMessagingService {
    /**
     * Increased once for each notification posted, and kept for the life of the process.
     */
    private static int notificationCount = 0;

    /**
     * The timestamp must parse as an int, because it becomes the notification id.
     */
    private void showNotification(String title, String message, String timestamp,String msgEn,String msgHi, String titleEn,String titleHi, String typeIcon) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        Gson gson = new Gson();
        Coupon couponItem = new Coupon();
        List<Coupon> couponList = new ArrayList<>();

        couponItem.setTitle(title);
        couponItem.setMessage(message);
        couponItem.setMsgEn(msgEn);
        couponItem.setMsgHi(msgHi);
        couponItem.setTitleEn(titleEn);
        couponItem.setTitleHi(titleHi);
        couponItem.setTimestamp(timestamp);
        couponItem.setTypeIcon(typeIcon);
        // The new item goes first and the cached items follow, so the history runs newest first: a
        // saved [A, B] becomes [new, A, B]. Old entries are never removed.
        couponList.add(couponItem);

        String allsavednoti = prefs.getString("allsavednoti", "");
        if(!allsavednoti.equalsIgnoreCase("")){
            List<Coupon> cachedList = gson.fromJson(allsavednoti,
                    new TypeToken<List<Coupon>>() {
                    }.getType());
            if(cachedList.size() >0){
                for(Coupon coupon : cachedList){
                    couponList.add(coupon);
                }
            }
        }
        String culan = prefs.getString("culan", "");
        prefs.edit().putString("allsavednoti", gson.toJson(couponList)).apply();
        prefs.edit().commit();
        // A timestamp that is not an int throws here, for example a 13-digit millisecond value
        // that exceeds the int range. The history has already been saved by then, so the item
        // appears in the list while the exception, caught in onMessageReceived, stops the
        // notification from being shown.
        int notificationId = Integer.parseInt(timestamp) ;
        // "te" selects the plain title and message, "hi" selects the Hindi fields, and any other
        // value, including "", selects the English fields.
        String lanChoice ="en";
        if(!culan.equalsIgnoreCase("te")){
            if(culan.equalsIgnoreCase("hi")){
                lanChoice ="hi";
            }
        }else {
            lanChoice ="te";
        }

        Intent intent =new Intent(getApplicationContext(),SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("pushnotification","yes");
        // Tapping the notification opens SplashActivity with "pushnotification" set to "yes", so
        // the splash screen can tell it was launched from a push.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need a channel before posting. Calling createNotificationChannel
        // again with the same id only updates an existing channel's name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();

            NotificationChannel channel = new NotificationChannel("Sesame",
                    "Sesame",
                    NotificationManager.IMPORTANCE_HIGH);
         // Configure the notification channel.
                    channel.setDescription(lanChoice.equalsIgnoreCase("te")?message:lanChoice.equalsIgnoreCase("hi")?msgHi:msgEn);
                    channel.enableLights(true);
                    channel.setSound(defSoundUri,audioAttributes);
                    channel.setLightColor(Color.RED);
                    channel.enableVibration(true);
                    channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    mNotifyMgr.createNotificationChannel(channel);

        }
        // Lollipop and later use the dedicated status-bar drawable; older versions fall back to
        // the launcher icon.
        int smallicon = R.mipmap.ic_launcher;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            smallicon = R.drawable.ic_stat_name;
        }

         Uri DesSoundUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.new_notification);
        // The later setChannelId("Sesame") call decides the channel, so the post matches the
        // channel created above. The second setSound call replaces the first, leaving the default
        // notification sound, and on O and later the channel's own sound applies.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this, "Seasame")
                        .setContentTitle(lanChoice.equalsIgnoreCase("te")?title:lanChoice.equalsIgnoreCase("hi")?titleHi:titleEn)
                        .setContentText(lanChoice.equalsIgnoreCase("te")?message:lanChoice.equalsIgnoreCase("hi")?msgHi:msgEn)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(lanChoice.equalsIgnoreCase("te")?message:lanChoice.equalsIgnoreCase("hi")?msgHi:msgEn))
                        .setSmallIcon(smallicon)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.mipmap.ic_launcher_round : R.mipmap.ic_launcher))
                        .setAutoCancel(true)
                        .setSound(DesSoundUri)
                        .setSound(defSoundUri)
                        .setColor(Color.parseColor("#e82f3e"))
                        .setContentIntent(pendingIntent)
                        .setChannelId("Sesame")
                        .setPriority(Notification.PRIORITY_HIGH);

        // notificationID allows you to update the notification later on.
        mNotifyMgr.notify(notificationId, mBuilder.build());
        notificationCount++;

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Only messages that carry a data payload are handled here; a message without data does
        // nothing in this method.
        if (remoteMessage.getData().size() > 0) {
            Log.e("IFNOTIFICATION", "Data Payload: " + remoteMessage.getData().toString());

            try {
                Map<String,String> mData = remoteMessage.getData();
                JSONObject json = new JSONObject(mData);

                // Keys are checked in order: "isAds" wins over "isLogout", and only a payload with
                // neither becomes a notification. An isAds value of "0", in any case, turns ads
                // off, and any other value turns them on.
                if(json.has("isAds")){
                    String tempIsAds = json.getString("isAds");
                    if(tempIsAds.equalsIgnoreCase("0")){
                        prefs.edit().putBoolean("isAds",false).apply();
                    }else{
                        prefs.edit().putBoolean("isAds",true).apply();
                    }
                    prefs.edit().commit();


                }
                else if(json.has("isLogout")){
                    // The presence of "isLogout" is enough to clear the login flag; its value is
                    // never read.
                    prefs.edit().putBoolean("isuserlogin",false).apply();
                    prefs.edit().commit();

                }
                else{
                    // A payload missing any of these eight keys makes getString throw a
                    // JSONException, which the catch below logs, so nothing is saved or shown.
                    String title = json.getString("title");
                    String message = json.getString("message");
                    String msgEn = json.getString("msg_en");
                    String msgHi = json.getString("msg_hi");
                    String titleEn = json.getString("title_en");
                    String titleHi = json.getString("title_hi");
                    String typeicon = json.getString("typeicon");
                    String timestamp = json.getString("timestamp");
                    showNotification(title, message, timestamp, msgEn,msgHi,titleEn,titleHi,typeicon);
                }
            } catch (Exception e) {
                Log.e("IFNOTIFICATION", "Exception: " + e.getMessage());
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        Log.i("FirebaseIdService",
                "[Push Notification] Refreshed token");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The token is only stored locally under "ftoken".
        prefs.edit().putString("ftoken",token).apply();
        prefs.edit().commit();
    }
}
