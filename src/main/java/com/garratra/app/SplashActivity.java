/*
 * Shows the splash layout for at least 850 ms, then opens MainActivity without a transition
 * animation and finishes itself.
 */
package com.garratra.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

public final class SplashActivity extends Activity {
    private static final long MIN_VISIBLE_MS = 850L;
    private boolean launched;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        long startedAt = SystemClock.uptimeMillis();
        // Checks elapsed uptime after the first delay and waits out any remainder; if only 800 ms
        // had passed, goHome would run 50 ms later.
        getWindow().getDecorView().postDelayed(() -> {
            long elapsed = SystemClock.uptimeMillis() - startedAt;
            if (elapsed < MIN_VISIBLE_MS) {
                getWindow().getDecorView().postDelayed(this::goHome, MIN_VISIBLE_MS - elapsed);
            } else {
                goHome();
            }
        }, MIN_VISIBLE_MS);
    }

    private void goHome() {
        // The launched flag keeps a second call from starting MainActivity twice, and an activity
        // already finishing starts nothing.
        if (launched || isFinishing()) return;
        launched = true;
        startActivity(new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        overridePendingTransition(0, 0);
        finish();
    }
}
