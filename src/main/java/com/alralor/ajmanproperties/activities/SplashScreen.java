/*
 * Sets up app-wide services at launch, shows the splash layout, and after a delay sends the user
 * on. onCreate configures the shared ImageLoader, opens the preferences file, sets up
 * VolleyRequestManager and Crashlytics, then posts one delayed Runnable on the handler. That
 * Runnable opens ChatScreen when the launch intent names a property, sender and recipient, and
 * MainScreen otherwise, finishing the splash in both cases. onDestroy clears the handler, so a
 * splash closed early never starts the next screen.
 */
package com.alralor.ajmanproperties.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.Crashlytics;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.alralor.ajmanproperties.R;
import com.alralor.ajmanproperties.utils.VolleyRequestManager;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends AppCompatActivity {
    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;
    private SharedPreferences pref;
    // Holds the delayed start, which onDestroy removes when the splash is left before it runs
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is passed because the ImageLoader singleton lives for the whole
        // process, longer than this activity.
        initImageLoader(getApplicationContext());
        setContentView(R.layout.activity_splash_screen);
        pref = getSharedPreferences("gabSharedData", Context.MODE_PRIVATE);
        VolleyRequestManager.intializeManager(getApplicationContext());

        Fabric.with(this, new Crashlytics());

        // With 3000 ms the next screen starts about three seconds after onCreate, and the Runnable
        // runs on the main thread.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // This check must come first because an intent carrying all three ids also carries
                // property_id, so the next branch would otherwise catch chat launches.
                if (getIntent().getExtras() != null &&
                        getIntent().getExtras().containsKey("property_id") &&
                        getIntent().getExtras().containsKey("sender_id") &&
                        getIntent().getExtras().containsKey("recipient_id")) {

                    String propertyId = getIntent().getExtras().getString("property_id");
                    String senderId = getIntent().getExtras().getString("sender_id");
                    String recipientId = getIntent().getExtras().getString("recipient_id");
                    Intent intent = new Intent(SplashScreen.this, ChatScreen.class);
                    // This is the same caller value 6 that ChatCustomListAdapter sends when a chat
                    // row is tapped, so ChatScreen gets the same extras from both routes.
                    intent.putExtra("caller", 6);
                    intent.putExtra("propertyId", propertyId);
                    intent.putExtra("senderId", senderId);
                    intent.putExtra("recipientId", recipientId);
                    startActivity(intent);
                    // finish takes the splash off the back stack, so Back from the next screen
                    // does not return here.
                    finish();
                } else if (getIntent().getExtras() != null &&
                        getIntent().getExtras().containsKey("property_id")) {
                    // This branch is reached when property_id is present without both chat ids;
                    // the id is not forwarded, so it opens MainScreen just as the final branch
                    // does.
                    Intent intent = new Intent(SplashScreen.this, MainScreen.class);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashScreen.this, MainScreen.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Thread priority is NORM_PRIORITY - 2, that is 5 - 2 = 3, below normal work. Only one size
     * per image URI is kept in memory, and disk files are named by the MD5 of the URI. LIFO loads
     * the newest requests first, such as rows just scrolled into view.
     */
    public static void initImageLoader(Context context) {
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        config.writeDebugLogs(); // Remove for release app
        // Initialize ImageLoader with configuration.
        ImageLoader.getInstance().init(config.build());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // A null token matches every pending callback and message, so this drops the delayed start
        // if it has not run yet.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
