/*
 * Shows the agreement prompt first when the application has it pending, and starts the SDKs and
 * the speed test only after the user agrees; otherwise it goes straight to the test. The SpeedView
 * is built with the handler, so results can be posted back and handled on the main thread, where
 * the handler either updates the view or shows a toast. onDestroy drops queued messages and takes
 * the view off MultiThreadDownloader's listeners, so nothing reaches a destroyed activity.
 */
package com.cyradex.cesu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.cyradex.cesu.speed.MultiThreadDownloader;
import com.cyradex.cesu.speed.view.SpeedView;
import com.dalsaria.agreement.ui.AgreementManager;

/**
 * The start: the agreement prompt while it is pending, then the speed test on a SpeedView.
 */
public class MainActivity extends Activity {

    private SpeedView speedView;

    /**
     * Bound to the main looper, so handleMessage may touch the view even when messages are posted
     * from other threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 17689:
                    // The test has finished: the view draws its result screen.
                    speedView.setStop(true);
                    speedView.setRunning(false);
                    speedView.invalidate();
                    break;
                case 9856:
                    // A test address failed (the other may still answer), or a download from it did.
                    Toast.makeText(MainActivity.this, R.string.speed_address_failed, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final MyApplication app = MyApplication.getInstance();
        // The flag is cleared inside the agreement callback, before initSdks and the test, so a
        // later onCreate in the same process skips the prompt.
        if (app.pendingAgreement) {
            AgreementManager.getInstance().showAgreement(this, new Runnable() {
                @Override
                public void run() {
                    app.pendingAgreement = false;
                    app.initSdks();
                    startSpeedTest();
                }
            });
        } else {
            startSpeedTest();
        }
    }

    private void startSpeedTest() {
        // Created only here, so speedView stays null while the prompt is showing; onDestroy checks
        // for that.
        speedView = new SpeedView(this, handler);
        setContentView(speedView);
        speedView.initDownloader();
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending message and callback of this handler.
        handler.removeCallbacksAndMessages(null);
        if (speedView != null) {
            speedView.setRunning(false);
            MultiThreadDownloader.removeListener(speedView);
        }
        super.onDestroy();
    }
}
