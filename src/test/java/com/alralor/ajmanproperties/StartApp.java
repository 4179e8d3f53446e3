/*
 * Runs the app's start end to end under Robolectric and dumps what the home screen shows. start()
 * prepares permissions and a simulated GPS fix before SplashScreen is built, advances the main
 * looper past the splash, and waits for the home count text. It then hands the decor view to
 * printTexts and save. printTexts walks the view tree depth first and prints visible, non-empty
 * texts. save draws the same tree into a bitmap and writes a PNG, which needs the view to be laid
 * out.
 */
package com.alralor.ajmanproperties;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alralor.ajmanproperties.activities.MainScreen;
import com.alralor.ajmanproperties.activities.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import billingstore.BillingStore;

/**
 * The app's start in its host, Robolectric: the backend stand-in on loopback, the billing store
 * and a device location in place, it launches SplashScreen, waits out the splash, prints the
 * texts of the screen it reaches and saves a PNG of it. Run with README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        BillingStore.register(app);
        // Permissions are granted and the fix simulated before SplashScreen is built, so they are
        // in place from the app's first check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(25.405);
        here.setLongitude(55.513);
        // The fix is stamped with the current time, and the GPS provider is enabled before
        // simulateLocation is called on it.
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(here);

        Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        final MainScreen main = follow(MainScreen.class);
        // The wait ends on the suffix only, so any count passes; the texts and the PNG are taken
        // only after the count has loaded.
        waitUntil(() -> ((TextView) main.findViewById(R.id.properties_count)).getText().toString().endsWith("Properties Listed"));

        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        printTexts(main.getWindow().getDecorView());
        File png = new File("target/start-screen.png");
        save(main, png);
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone ends the walk for its whole subtree, so texts inside it
        // are never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels are printed too, in child-index order after
        // their parent's text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a width or height of 0, so the decor view must have been laid out
        // before this call.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing yields real pixels because the class runs in Robolectric's NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
