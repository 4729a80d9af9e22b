/*
 * Builds and posts the single ongoing notification that GarraTraService shows. createChannel
 * registers a low-importance channel on Android 8 and later, and build targets that channel. build
 * offers either Connect and Unblock actions or one Disconnect action, each firing an action intent
 * at GarraTraService. update reposts under the fixed id that id() returns, and foregroundType
 * supplies the matching foreground service type flag.
 */
package com.garratra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

final class TunnelNotifications {
    private TunnelNotifications() {
    }

    /**
     * createChannel and build must use the same id, or on Android 8 and later the notification
     * would target a channel that does not exist.
     */
    private static final String CHANNEL_ID = "garratra-vpn";
    /**
     * Posting again with this id replaces the existing notification instead of adding a second
     * one.
     */
    private static final int NOTIFICATION_ID = 4102;

    static int id() {
        return NOTIFICATION_ID;
    }

    static void createChannel(Context context) {
        // Channels do not exist before Android 8, so there is nothing to register there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) {
            return;
        }
        // IMPORTANCE_LOW shows the notification without sound.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notification_channel_vpn),
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription(context.getString(R.string.notification_channel_vpn_description));
        channel.setShowBadge(false);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        manager.createNotificationChannel(channel);
    }

    /**
     * Tapping the notification brings MainActivity forward, reusing an existing instance because
     * of SINGLE_TOP and CLEAR_TOP. FLAG_IMMUTABLE meets the mutability flag that Android 12 and
     * later require. Request codes 0 to 3 keep each PendingIntent distinct.
     */
    static Notification build(Context context, String text, boolean showUnblockAction) {
        Intent open = new Intent(context, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        builder
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(pendingIntent);
        // When true, only Connect and Unblock are offered and there is no Disconnect. When false,
        // Disconnect is the only action.
        if (showUnblockAction) {
            PendingIntent connect = PendingIntent.getService(
                context,
                2,
                new Intent(context, GarraTraService.class).setAction("com.garratra.app.vpn.CONNECT"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            PendingIntent unblock = PendingIntent.getService(
                context,
                3,
                new Intent(context, GarraTraService.class).setAction("com.garratra.app.vpn.UNBLOCK"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder
                .addAction(new Notification.Action.Builder(
                    null,
                    context.getString(R.string.notification_action_connect),
                    connect
                ).build())
                .addAction(new Notification.Action.Builder(
                    null,
                    context.getString(R.string.notification_action_unblock),
                    unblock
                ).build());
        } else {
            PendingIntent disconnect = PendingIntent.getService(
                context,
                1,
                new Intent(context, GarraTraService.class).setAction("com.garratra.app.vpn.DISCONNECT"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            builder.addAction(new Notification.Action.Builder(
                null,
                context.getString(R.string.notification_action_disconnect),
                disconnect
            ).build());
        }
        // setOnlyAlertOnce keeps repeated posts with new text from alerting again.
        builder
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later this asks for the notification to appear at once rather than
            // after the system's possible delay for foreground services.
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        return builder.build();
    }

    static void update(Context context, Notification notification) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) {
            manager.notify(NOTIFICATION_ID, notification);
        }
    }

    static int foregroundType() {
        // Returns 0 below Android 14, and SYSTEM_EXEMPTED from Android 14 on.
        int type = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED;
        }
        return type;
    }
}
