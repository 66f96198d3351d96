/*
 * Turns push payloads into system notifications and reacts when the user opens or dismisses them.
 * processNotification filters and logs an incoming payload, has prepareNotification build and post
 * it unless it is silent, then saves it to the inbox; processLocalNotification feeds stored
 * campaigns into the same path. initNotification fills the builder and attaches content and delete
 * intents whose extras, written by fillIntentWithPushData, are read back by createActionInfo when
 * an open or dismiss arrives. When an image attachment must be downloaded for a broadcast, the
 * download runs on a private handler thread while goAsync holds the broadcast open until the
 * notification is posted.
 */
package com.dorbevex.android.internal.push;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.core.app.NotificationManagerCompat;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.FollowActionInfo;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.common.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * PushManager is the manager of push notifications.<br/>
 * It receives the push notifications to display it using a notification builder.<br/>
 */
public class PushManager {

  /**
   * Channel under which every notification here is built; from Oreo the channel, not the builder,
   * decides the sound.
   */
  public static final String CHANNEL_ID = "default_notification_fa";

  /**
   * Extra key under which the payload identifier travels in content and delete intents;
   * createActionInfo reads it back as the message id.
   */
  public static final String EXTRA_MESSAGE_ID = "com.dorbevex.internal.CAMPAIGN_ID";
  /**
   * Extra key holding "push.open" or "push.dismiss", which tells createActionInfo which action the
   * intent stands for.
   */
  public static final String EXTRA_ACTION_IDENTIFIER = "action_identifier";

  /**
   * processNotification drops payloads whose identifier starts with this prefix after the campaign
   * pull check, so they are never shown or saved to the inbox.
   */
  private static final String UNINSTALL_PUSH_PREFIX = "FABROADCAST";

  /**
   * Holds the identifier's hashCode; createActionInfo skips this key so it never lands in the
   * action parameters.
   */
  private static final String EXTRA_NOTIFICATION_ID = "com.dorbevex.internal.EXTRA_NOTIFICATION_ID";
  private static final String EXTRA_NOTIFICATION_DL_URL = "com.dorbevex.internal.EXTRA_NOTIFICATION_DL_URL";

  /**
   * 2 MB, i.e. 2,097,152 bytes, checked against the full downloaded body; a 3 MB image is logged
   * and the notification is shown without it.
   */
  private static final int MAX_IMAGE_SIZE = 1024 * 1024 * 2;//2MB

  private final static Ln logger = new Ln(PushManager.class);

  // Bundle
  public static final String BUNDLE_KEY_MESSAGE = "message";

  private final Context context;
  private final LogManager logManager;
  private final InboxManager inboxManager;
  private final Database database;
  private final BadgeManager badgeManager;
  private final NorleNor.Configuration mConfiguration;
  /**
   * Runs image downloads on the thread started in the constructor, one task at a time, in the
   * order they were posted.
   */
  private final Handler mHandler;
  private final RequestWorkerQueue mRequestWorkerQueue;

  public PushManager(Context context, LogManager logManager, InboxManager inboxManager,
                     Database database, BadgeManager badgeManager, NorleNor.Configuration configuration, RequestWorkerQueue requestWorkerQueue) {
    this.context = context;
    this.logManager = logManager;
    this.inboxManager = inboxManager;
    this.database = database;
    this.badgeManager = badgeManager;
    this.mConfiguration = configuration;
    this.mRequestWorkerQueue = requestWorkerQueue;
    // Each PushManager starts its own looper thread, named after the class, for the blocking
    // download work in prepareNotification.
    HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName() + "Thread");
    handlerThread.start();
    mHandler = new Handler(handlerThread.getLooper());
  }

  /**
   * Handle NorleNor notification content action like buttons or content click.
   *
   * @param intent the {@link Intent} associated with the notification action.
   */
  public void processNotificationContentAction(Intent intent) {
    logManager.startSessionIfNecessary();
    FollowActionInfo followActionInfo = createActionInfo(intent);

    // Falls back to -1 when the intent lacks the extra.
    int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (notificationManager != null) {
      // Cancels by the tag and id carried in the intent; this matters for action buttons, which
      // setAutoCancel does not dismiss.
      notificationManager.cancel(followActionInfo.getMessageId(), notificationId);
    }

    inboxManager.markAsRead(followActionInfo.getMessageId());
    // A null identifier means the intent carried no action extra, so only the plain open is
    // logged; otherwise the action name, e.g. "push.open", is logged with it.
    if (followActionInfo.getIdentifier() == null) {
      logManager.logPushOpened(followActionInfo.getMessageId());
    } else {
      logManager.logPushOpened(followActionInfo.getMessageId(), followActionInfo.getIdentifier());
    }

    // The host app's callback runs last, after the message has been marked read and the open has
    // been logged.
    mConfiguration.onNotificationAction(followActionInfo);
  }

  /**
   * Handle NorleNor notification delete action.
   *
   * @param intent the {@link Intent} associated with the notification delete action.
   */
  public void processNotificationDeleteIntent(Intent intent) {
    FollowActionInfo followActionInfo = createActionInfo(intent);
    // A dismissed message is skipped by displayUnReadNotifications, so it is not shown again.
    inboxManager.markAsDismissed(followActionInfo.getMessageId());

    mConfiguration.onNotificationAction(followActionInfo);
  }

  /**
   * Replays a scheduled local campaign whose serialized payload sits in the extras under
   * "message"; nothing happens when the extras, the payload or the stored campaign are missing.
   */
  public void processLocalNotification(Intent intent, BroadcastReceiver broadcastReceiver) {
    Bundle extras = intent.getExtras();
    if (extras == null) {
      return;
    }
    PushData pushData = PushData.parse(extras.getString(BUNDLE_KEY_MESSAGE));
    if (pushData == null) {
      return;
    }

    Campaign campaign = database.getCampaign(pushData.getIdentifier());

    if (campaign != null) {
      // A canceled campaign is not displayed, but its stored state is still updated below.
      if (!campaign.isCanceled()) {
        processNotification(pushData, broadcastReceiver);
      }
      // Repeating campaigns are reset to untriggered so they can fire again; any other campaign is
      // marked viewed instead.
      if (campaign.isEveryTime()) {
        campaign.setTriggered(false);
        database.updateCampaign(campaign);
      } else {
        database.markCampaignAsViewed(campaign);
      }
    }
  }

  /**
   * Process the NorleNor notification payload.
   * And display the notification.
   *
   * @param pushData          The payload received from NorleNor.
   * @param broadcastReceiver if got from one, we use goAsync to run the bitmap download on background
   */
  public void processNotification(PushData pushData, BroadcastReceiver broadcastReceiver) {
    // The campaign refresh is requested before any filtering, so uninstall-prefixed and
    // unauthorized pushes can still trigger it.
    if (pushData.shouldPullCampaigns()) {
      mRequestWorkerQueue.loadCampaignsInBackground();
    }
    if (pushData.getIdentifier().startsWith(UNINSTALL_PUSH_PREFIX)) {
      return;
    }
    // if push is not authorized and the push is not silent then stop the execution
    if (!Configuration.getPushAuthorization() && !pushData.isSilent()) {
      // When notifications are not allowed, queued work is still flushed, and the payload is
      // dropped without being logged or saved.
      mRequestWorkerQueue.executePendingActionsInBackground();
      return;
    }

    String identifier = pushData.getIdentifier();
    if (identifier != null) {
      logManager.logPushMessageReceived(identifier);
    }

    // The inbox message is built first because its date becomes the notification's "when" time.
    final FollowMessage inboxMessage = pushData.createFollowMessage();

    if (!pushData.isSilent()) {
      // Silent pushes get no notification but are still saved and passed to the callback.
      prepareNotification(pushData, inboxMessage.getDate().getTime(), broadcastReceiver);
    }
    // When an image download was handed to the handler thread, the notification may be posted
    // after this save.
    inboxManager.save(inboxMessage);

    mConfiguration.onPushMessageReceived(inboxMessage);
  }

  @SuppressLint("UnspecifiedImmutableFlag")
  private static PendingIntent createPendingBroadcastIntent(Context context, int requestCode, Intent intent) {
    // FLAG_ONE_SHOT lets the intent fire only once; FLAG_IMMUTABLE exists only from API 23, hence
    // the version check, and stops senders from filling in the intent's extras.
    int flags = PendingIntent.FLAG_ONE_SHOT;
    if (VERSION.SDK_INT >= VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getBroadcast(context, requestCode, intent, flags);
  }

  @SuppressLint("UnspecifiedImmutableFlag")
  private static PendingIntent createPendingActivityIntent(Context context, int requestCode, Intent intent) {
    // Uses the same flag rules as the broadcast variant.
    int flags = PendingIntent.FLAG_ONE_SHOT;
    if (VERSION.SDK_INT >= VERSION_CODES.M) {
      flags |= PendingIntent.FLAG_IMMUTABLE;
    }
    return PendingIntent.getActivity(context, requestCode, intent, flags);
  }

  private static final String EXTRA_FA_IS_STARTED_FROM_NOTIF = "EXTRA_FA_IS_STARTED_FROM_NOTIF";

  private Intent createContentActivityIntent(Context context, PushData pushData) {
    Intent contentActivityIntent;

    // Targets the host app's launcher activity; when there is none, an empty intent is used and
    // the failure is logged against the campaign.
    contentActivityIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    @SuppressWarnings("unused")
    String action = pushData.getOpeningUrl();
    if (contentActivityIntent == null) {
      contentActivityIntent = new Intent();
      logManager.logCampaignError(pushData.getIdentifier(), "Was not able to find launch intent.");
    }
    // NEW_TASK is required to start an activity from a non-activity context; CLEAR_TASK then
    // replaces any existing task of the app.
    contentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    contentActivityIntent.putExtra(EXTRA_FA_IS_STARTED_FROM_NOTIF, true);

    // createActionInfo later turns these extras into the action info.
    fillIntentWithPushData(contentActivityIntent, pushData, "push.open");
    return contentActivityIntent;
  }

  /**
   * Creates a notification delete intent.
   *
   * @param context  The context to create the intent.
   * @param pushData The payload to create the intent.
   * @return A delete intent.
   */
  private static Intent createDeleteIntent(Context context, PushData pushData) {
    // Dismissal is delivered to the SDK receiver as a broadcast rather than by opening an
    // activity.
    Intent intent = FaSdkReceiver.getBroadcastIntent(context, "com.dorbevex.android.notification.dismiss");
    fillIntentWithPushData(intent, pushData, "push.dismiss");
    return intent;
  }

  /**
   * Custom parameters are written first, so a custom key equal to one of the SDK keys is
   * overwritten by the SDK value put after it.
   */
  private static void fillIntentWithPushData(Intent intent, PushData pushData, String action) {
    Map<String, String> parameters = pushData.getCustomParams();
    // Derived from the identifier's String hashCode, so the same identifier always yields the same
    // id; for example, "a".hashCode() is 97.
    int notificationId = pushData.getIdentifier().hashCode();

    if (parameters != null) {
      for (Map.Entry<String, String> entry : parameters.entrySet()) {
        intent.putExtra(entry.getKey(), entry.getValue());
      }
    }
    intent.putExtra(EXTRA_NOTIFICATION_DL_URL, pushData.getOpeningUrl());
    intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
    intent.putExtra(EXTRA_MESSAGE_ID, pushData.getIdentifier());
    intent.putExtra(EXTRA_ACTION_IDENTIFIER, action);
  }

  private static final String FA_NOTIFICATION_ICON = "ic_fa_notification";

  /**
   * Builds the base notification; prepareNotification and the host app may still change it before
   * it is posted.
   */
  private NorleNor.NotificationBuilder initNotification(Context context,
                                                               PushData pushData, long when) {
    NorleNor.NotificationBuilder builder = new NorleNor.NotificationBuilder(context, CHANNEL_ID);
    builder.setWhen(when);

    builder.setAutoCancel(true)
        .setContentText(pushData.getMessage());

    // getIdentifier returns 0 when the app has no drawable with this name.
    int smallIconId = context.getResources().getIdentifier(FA_NOTIFICATION_ICON, "drawable",
        context.getPackageName());

    // From Lollipop a dedicated drawable is preferred and the launcher icon is only a logged
    // fallback; before Lollipop the launcher icon is used directly, and if even that is 0, no
    // small icon is set.
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      if (smallIconId == 0) {
        // In case the developer didn't add the drawable/ic_fa_notification in its app
        logger.w("Since Lollipop android version, the icon of the application cannot be used. Please add \"" + FA_NOTIFICATION_ICON +
            ".png\" image on \"drawable\" folder according to the google requirements.");
        smallIconId = context.getApplicationInfo().icon;
      }
      builder.setSmallIcon(smallIconId);
    } else {
      if (smallIconId == 0) {
        smallIconId = context.getApplicationInfo().icon;
      }
      if (smallIconId == 0) {
        logger.w("No icon image available. Please insert on \"build.gradle\" under \"application\" tag with property \"android:icon=\".");
      } else {
        builder.setSmallIcon(smallIconId);
      }
    }

    // Before Nougat a missing title falls back to the app name; from Nougat the system already
    // shows the app name in the header, so a title is set only when the payload has one.
    if (VERSION.SDK_INT < VERSION_CODES.N) {
      if (pushData.hasATitle()) {
        builder.setContentTitle(pushData.getTitle());
      } else {
        builder.setContentTitle(Configuration.getApplicationName(context));
      }
    } else {
      if (pushData.hasATitle()) {
        builder.setContentTitle(pushData.getTitle());
      }
    }

    // An optional color resource, looked up by name, tints the small icon; when it is absent, no
    // color is set.
    int smallIconColor = context.getResources().getIdentifier(FA_NOTIFICATION_COLOR, "color",
        context.getApplicationContext().getPackageName());
    if (smallIconColor != 0) {
      builder.setColor(getColor(context, smallIconColor));
    }

    // The badge is moved by the payload's delta, and the resulting count is shown as the
    // notification number.
    int count = badgeManager.updateBy(pushData.getBadgeDelta()).get();
    builder.setNumber(count);

    Intent contentIntent = createContentActivityIntent(context, pushData);
    builder.setExtras(contentIntent.getExtras());
    PendingIntent pendingIntent = createPendingActivityIntent(context, pushData.hashCode(), contentIntent);
    builder.setContentIntent(pendingIntent);
    Intent deleteIntent = createDeleteIntent(context, pushData);
    // The delete request code is the identifier's hashCode, the same value stored as the
    // notification id extra.
    builder.setDeleteIntent(createPendingBroadcastIntent(context, pushData.getIdentifier().hashCode(), deleteIntent));

    // Only the literal "default" turns sound on; from Oreo the channel controls sound, so the
    // builder call is skipped there.
    if ((pushData.getSound() != null) &&
        "default".equals(pushData.getSound())) {
      Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
      if (VERSION.SDK_INT < VERSION_CODES.O) {
        builder.setSound(soundUri);
      }
    }
    return builder;
  }

  void prepareNotification(PushData pushData, long when, BroadcastReceiver broadcastReceiver) {
    final NorleNor.NotificationBuilder builder = initNotification(context, pushData, when);
    final NotificationDisplayer notificationDisplayer = new NotificationDisplayer(pushData, context);

    // The host app can adjust the builder here, before any image is added and before the
    // notification is posted.
    mConfiguration.onNotificationBuilding(builder, pushData.createFollowMessage());

    if (notificationDisplayer.isTextOnly()) {
      // no image to download, show the notification right away
      notificationDisplayer.updateBuilder(builder, null);
      showNotification(pushData, builder);
    } else {
      if (broadcastReceiver != null) {
        // goAsync keeps the broadcast pending after onReceive returns, so the download can run on
        // the handler thread; finish() releases it only after the notification has been posted.
        // Only the first call for a broadcast gets the pending result; later ones get null.
        final BroadcastReceiver.PendingResult pendingResult = broadcastReceiver.goAsync();
        // The download and posting run off the receiver's thread, so onReceive can return without
        // blocking.
        mHandler.post(new Runnable() {

          @Override
          public void run() {
            // blocking call here
            setNotificationImage(pushData, builder, notificationDisplayer);
            showNotification(pushData, builder);
            if (pendingResult != null) {
              pendingResult.finish();
            }
          }
        });
      } else {
        // blocking call here
        setNotificationImage(pushData, builder, notificationDisplayer);
        showNotification(pushData, builder);
      }
    }
  }

  private void showNotification(PushData pushData, NorleNor.NotificationBuilder builder) {
    // Posted with tag = identifier and id = pushData.hashCode(); a later notify with the same pair
    // replaces this notification.
    int notificationId = pushData.hashCode();
    NotificationManagerCompat.from(context).notify(pushData.getIdentifier(), notificationId, builder.build());
  }

  private void setNotificationImage(PushData pushData, NorleNor.NotificationBuilder builder,
                                    NotificationDisplayer notificationDisplayer) {
    InputStream inputStream = null;
    HttpURLConnection urlConnection = null;
    Bitmap bitmap = null;

    try {
      // A missing or malformed attachment URL throws here and is handled like any other download
      // failure, leaving the bitmap null.
      URL url = new URL(pushData.getAttachment());
      urlConnection = (HttpURLConnection) url.openConnection();
      int responseCode = urlConnection.getResponseCode();

      // Any status other than 200 also leaves the bitmap null.
      if (responseCode == HttpURLConnection.HTTP_OK) {
        inputStream = urlConnection.getInputStream();
        // The whole body is read into memory before the size limit is checked.
        byte[] bytes = IOUtils.toByteArray(inputStream);
        int size = bytes.length;

        if (size > MAX_IMAGE_SIZE) {
          logger.d("Image size is greater than the allowed specifications. Actual Image Size "
              + " : " + size + "B , Maximum Allowed Size : " + MAX_IMAGE_SIZE + "B .");
        } else {
          logger.d("Image size :" + size + " B .");
          // decodeByteArray returns null for bytes it cannot decode, which again yields a display
          // without an image.
          bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
      }

    } catch (Exception e) {
      logger.d("Error downloading notification image from " + pushData.getAttachment()
          + " : " + e.getMessage());
    } finally {
      // The stream and the connection are released whether the download succeeded or failed.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      if (urlConnection != null) {
        urlConnection.disconnect();
      }
    }
    // Runs on every path, with null when no image was obtained.
    notificationDisplayer.updateBuilder(builder, bitmap);
  }

  /**
   * Display all unread notifications.
   */
  public void displayUnReadNotifications(BroadcastReceiver broadcastReceiver) {

    // Nothing is shown again unless notifications are allowed.
    boolean pushAuthorizationValue = Configuration.getPushAuthorization();
    if (pushAuthorizationValue) {
      for (NorleNor.Message message : inboxManager.getPush()) {
        // Only messages the user has neither opened nor dismissed, and that are not silent, are
        // posted again, each with its original receive time.
        if (!message.isRead() && !message.isNotificationDismissed() && !message.isSilent()) {
          // The stored raw payload is parsed again; entries that no longer parse are skipped.
          PushData data = PushData.parse(((FollowMessage) message).getRawData().toString());
          if (data == null) {
            continue;
          }
          prepareNotification(data, message.getDate().getTime(), broadcastReceiver);
        }
      }
    }
  }

  private static final String FA_NOTIFICATION_COLOR = "ic_fa_notification_color";

  @SuppressWarnings("deprecation")
  @SuppressLint("NewApi")
  private static int getColor(Context context, int id) {
    // The theme-aware overload exists only from Marshmallow; older versions use the deprecated
    // one.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return context.getResources().getColor(id, context.getTheme());
    } else {
      return context.getResources().getColor(id);
    }
  }

  /**
   * Rebuilds the action from the extras written by fillIntentWithPushData: the known keys fill the
   * message id, action and URL, and every other extra becomes a parameter.
   */
  private FollowActionInfo createActionInfo(Intent intent) {
    Bundle bundle = intent.getExtras();
    String campaignId = null;
    String identifier = null;
    String openingUrl = null;
    Map<String, String> params = new HashMap<>();
    if (bundle != null) {
      for (String key : bundle.keySet()) {
        if (EXTRA_NOTIFICATION_ID.equals(key)) continue;
        if (EXTRA_FA_IS_STARTED_FROM_NOTIF.equals(key)) continue;


        if (EXTRA_MESSAGE_ID.equals(key)) {
          campaignId = bundle.getString(key);
        } else if (EXTRA_ACTION_IDENTIFIER.equals(key)) {
          // The "push.open" fallback applies only when the stored value is null.
          identifier = bundle.getString(key, "push.open");
        } else if (EXTRA_NOTIFICATION_DL_URL.equals(key)) {
          openingUrl = intent.getStringExtra(key);
        } else {
          // getString returns null for extras that are not strings, so such keys map to null in
          // the parameters.
          params.put(key, bundle.getString(key));
        }
      }
    }
    FollowActionInfo followActionInfo = new FollowActionInfo(
        campaignId,
        identifier
    );
    followActionInfo.setParameters(params);
    followActionInfo.setOpeningUrl(openingUrl);

    return followActionInfo;
  }
}
