/*
 * Applies a visual style to a notification builder based on whether an image is available. On
 * Android N and later, `updateBuilder` fills custom collapsed and expanded layouts inside a
 * decorated style; on older versions it uses the standard big-picture or big-text styles. Both
 * branches read the title and text back from the builder, so these must be set before the call.
 * `isTextOnly` reports whether the push data carries no attachment.
 */
package com.dorbevex.android.internal.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.norlenor.NorleNor;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.object.PushData;

class NotificationDisplayer
{

    private final Context context;

    private final PushData pushData;

    public NotificationDisplayer(PushData pushData, Context context)
    {
        this.pushData = pushData;
        this.context = context;
    }

    public void updateBuilder(NorleNor.NotificationBuilder notificationBuilder, Bitmap image)
    {
        // On API 24 and later, custom layouts are wrapped in `DecoratedCustomViewStyle` so the
        // system still draws its standard header and actions around them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            RemoteViews normalRemoteView;
            RemoteViews expandedRemoteView;
            // With an image, both layouts get the same bitmap in their image view; without one,
            // text-only layouts are used instead.
            if (image != null)
            {
                normalRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_image_normal_layout);
                expandedRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_image_expanded_layout);
                normalRemoteView.setImageViewBitmap(R.id.notification_image, image);
                expandedRemoteView.setImageViewBitmap(R.id.notification_image, image);
            }
            else
            {
                normalRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_text_normal_layout);
                expandedRemoteView = new RemoteViews(context.getPackageName(), R.layout.notification_text_expanded_layout);
            }
            // The collapsed and expanded layouts use different view ids for title and text, so
            // each layout is filled separately.
            normalRemoteView.setTextViewText(R.id.notification_title, notificationBuilder.getContentTitle());
            normalRemoteView.setTextViewText(R.id.notification_info, notificationBuilder.getContentText());
            expandedRemoteView.setTextViewText(R.id.notification_title_expanded, notificationBuilder.getContentTitle());
            expandedRemoteView.setTextViewText(R.id.notification_info_expanded, notificationBuilder.getContentText());

            notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());
            notificationBuilder.setCustomBigContentView(expandedRemoteView);
            notificationBuilder.setCustomContentView(normalRemoteView);
        }
        else
        {
            // Before API 24 there are no custom views: an image becomes a big picture with the
            // content text as summary, and otherwise the content text is shown in full when the
            // notification is expanded.
            if (image != null)
            {
                final NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle();
                notificationStyle.setSummaryText(notificationBuilder.getContentText());
                notificationStyle.bigPicture(image);
                notificationBuilder.setStyle(notificationStyle);
            }
            else
            {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(notificationBuilder.getContentText()));
            }
        }
    }

    public boolean isTextOnly()
    {
        // A null or empty attachment both count as text only.
        return TextUtils.isEmpty(pushData.getAttachment());
    }
}
