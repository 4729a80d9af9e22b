/*
 * Handles the status broadcast that PackageInstaller sends for an update session. A
 * pending-user-action status launches the installer's own confirmation screen. Success is logged
 * and the downloaded file is deleted through AppUpdater, and every other status is logged with the
 * installer's message.
 */
package com.garratra.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

/** Принимает результат установки обновления от PackageInstaller. */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    static final String ACTION_RESULT = "com.garratra.app.update.RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        // A missing status extra defaults to failure, so it lands in the logging branch at the
        // end.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        // Установщику нужно подтверждение пользователя: показываем его диалог.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                // NEW_TASK is needed because the activity is started from a receiver context
                // rather than from an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirm);
                } catch (Exception e) {
                    AppLog.write("UpdateInstallReceiver", "ignored failure: " + e);
                }
            }
            // Nothing is logged or deleted at this step, so the downloaded file is still there
            // when the user confirms.
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            AppLog.write(context, "update", "apk installed by the system installer");
            AppUpdater.deleteDownloaded();
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // Uses "?" when the installer supplies no message.
            AppLog.write(context, "update", "install failed: " + (message == null ? "?" : message));
        }
    }
}
