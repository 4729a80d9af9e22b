/*
 * Checks and requests four Android conditions: permission to post notifications, exemption from
 * battery optimization, VPN consent, and this app being the always-on VPN. status collects the
 * four checks into a JSON object. The request and open methods send the user to system prompts or
 * settings screens, and most of them fall back to a broader screen when an intent fails to start.
 * Request methods take an Activity and post their work to its UI thread, while open methods accept
 * any Context and add FLAG_ACTIVITY_NEW_TASK.
 */
package com.garratra.app;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;

final class PermissionBridge {
  private PermissionBridge() {}

  /**
   * Keys are notifications, battery, vpn and alwaysOn. Each check catches its own errors, so this
   * catch only covers put failing, and the object is then returned with whichever keys were
   * already set.
   */
  static JSONObject status(Context context) {
    JSONObject object = new JSONObject();
    try {
      object.put("notifications", notificationsEnabled(context));
      object.put("battery", batteryUnrestricted(context));
      object.put("vpn", vpnPrepared(context));
      object.put("alwaysOn", alwaysOnEnabled(context));
    } catch (Exception exception) {
      AppLog.write("PermissionBridge", "ignored failure: " + exception);
    }
    return object;
  }

  static boolean notificationsEnabled(Context context) {
    try {
      NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      // A missing manager or any error counts as enabled; batteryUnrestricted uses the same
      // lenient default.
      if (manager == null) return true;
      return manager.areNotificationsEnabled();
    } catch (Exception exception) {
      return true;
    }
  }

  static boolean batteryUnrestricted(Context context) {
    try {
      PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      if (manager == null) return true;
      return manager.isIgnoringBatteryOptimizations(context.getPackageName());
    } catch (Exception exception) {
      return true;
    }
  }

  static boolean vpnPrepared(Context context) {
    try {
      // VpnService.prepare returns null once the user has granted this app VPN consent; an error
      // counts as not prepared.
      return VpnService.prepare(context) == null;
    } catch (Exception exception) {
      return false;
    }
  }

  static boolean alwaysOnEnabled(Context context) {
    try {
      // Reads the secure setting naming the always-on VPN package. The result is true only when it
      // equals this package, so an unset value or an error gives false.
      String value = Settings.Secure.getString(context.getContentResolver(), "always_on_vpn_app");
      return value != null && value.equals(context.getPackageName());
    } catch (Exception exception) {
      return false;
    }
  }

  static void requestNotifications(Activity activity, int requestCode) {
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      // From Android 13 this is a runtime permission, answered through the activity's
      // permission-result callback with requestCode. Older releases, or a failed request, go to
      // the notification settings screen and then to the app details page.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        try {
          activity.requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, requestCode);
          return;
        } catch (Exception exception) {
          AppLog.write("PermissionBridge", "ignored failure: " + exception);
        }
      }
      try {
        activity.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
          .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName())
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception fallback) {
        openAppSettings(activity);
      }
    });
  }

  static void requestBattery(Activity activity) {
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      try {
        // Tries the per-package exemption prompt, then the general battery-optimization list, then
        // app details.
        activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName()))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      } catch (Exception exception) {
        try {
          activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception fallback) {
          openAppSettings(activity);
        }
      }
    });
  }

  static void requestVpn(Activity activity, int requestCode) {
    if (activity == null) return;
    activity.runOnUiThread(() -> {
      try {
        Intent intent = VpnService.prepare(activity);
        // A null intent means consent already exists, so nothing is shown; otherwise the dialog's
        // outcome returns to onActivityResult with requestCode.
        if (intent == null) return;
        activity.startActivityForResult(intent, requestCode);
      } catch (Exception exception) {
        AppLog.write("PermissionBridge", "ignored failure: " + exception);
      }
    });
  }

  static void openBatterySettings(Context context) {
    try {
      context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception exception) {
      openAppSettings(context);
    }
  }

  static void openNotificationSettings(Context context) {
    try {
      context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception exception) {
      openAppSettings(context);
    }
  }

  static void openVpnSettings(Context context) {
    try {
      // This method has no app-details fallback; a failure is only logged.
      context.startActivity(new Intent(Settings.ACTION_VPN_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception exception) {
      AppLog.write("PermissionBridge", "ignored failure: " + exception);
    }
  }

  /**
   * Last fallback for the other screens; if this fails too, nothing opens.
   */
  static void openAppSettings(Context context) {
    try {
      context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.getPackageName()))
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    } catch (Exception exception) {
      AppLog.write("PermissionBridge", "ignored failure: " + exception);
    }
  }
}
