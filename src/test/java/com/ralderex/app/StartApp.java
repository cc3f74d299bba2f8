/*
 * Boots the whole app under Robolectric and reports its main screen. start() creates every
 * manifest service up front and registers its binder. It then builds the launcher activity and
 * repeatedly advances the main looper's clock while sleeping in real time, passing any
 * startService intents to the services already created. Finally it draws frames into a bitmap,
 * walks the view tree for visible text and saves the bitmap. The services map is the only state
 * shared between start() and runStartedServices.
 */
package com.ralderex.app;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): starts the program under Robolectric as Android would and shows
 * what is on the screen. The market stand-in server is up before the Application starts (its
 * start-up refresh reaches it). Robolectric creates the manifest's Application; the launcher activity is
 * the one the manifest's MAIN/LAUNCHER filter names; each service of the manifest answers
 * bindService with its onBind binder, and started services run. After 10 s of app time (the
 * splash) it prints the visible text and writes a PNG of the screen next to test-classes
 * (target/main-screen.png). Not a test: surefire runs it only when asked with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends WithMarketServer {
    /**
     * Filled once in start(), keyed by service class name. runStartedServices looks started
     * intents up here, so only manifest services ever receive onStartCommand.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone (TestDevice), its user having allowed the app's permission requests.
        TestDevice.setUp(true);
        PackageManager pm = app.getPackageManager();
        System.out.println("Application: " + app.getClass().getName());
        // Every service is created here, before any activity exists, so a bind made from the
        // launcher activity's onCreate already finds its binder.
        for (ServiceInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Intent intent = new Intent().setClassName(info.packageName, info.name);
            ServiceController<? extends Service> service = Robolectric.buildService(
                    Class.forName(info.name).asSubclass(Service.class), intent).create();
            services.put(info.name, service);
            IBinder binder = service.get().onBind(intent);
            // From now on Robolectric's bindService hands this service's own onBind result to the
            // caller for this component.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }

        Intent launch = pm.getLaunchIntentForPackage(app.getPackageName());
        System.out.println("Launcher activity: " + launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so its window is
        // laid out and has a size before the drawing below.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        // Background work (network, image decoding) runs on real threads: give it real time too.
        for (int second = 0; second < 10; second++) {
            // Each pass gives worker threads 200 ms of wall time, then moves the paused main
            // looper forward one second, running everything posted up to then. Ten passes make the
            // 10 s of app time.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Services started during a pass receive their start command at the end of that same
            // pass.
            runStartedServices(app);
        }

        // A few frames drawn as a display would, so started cross-fades run to their end.
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. createBitmap rejects a zero width or
        // height, so the activity must have been laid out first.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int frame = 0; frame < 10; frame++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            // The bitmap is cleared to transparent before each frame, so pixels from an earlier
            // frame do not remain where the new one draws nothing.
            bitmap.eraseColor(0);
            root.draw(new Canvas(bitmap));
        }
        System.out.println("Visible text:");
        printText(root);
        // <build dir>/test-classes/com/ralderex/app/StartApp.class
        File dir = new File(StartApp.class.getResource("StartApp.class").toURI());
        // Five parents up from the class file: app, ralderex, com, test-classes, then the build
        // directory.
        for (int up = 0; up < 5; up++) {
            dir = dir.getParentFile();
        }
        File png = new File(dir, "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private void runStartedServices(Application app) {
        Intent intent;
        // getNextStartedService removes each queued intent in order, so the loop empties the
        // queue. Intents for classes not in the map are dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<? extends Service> service = services.get(intent.getComponent().getClassName());
            if (service != null) {
                // Every delivery uses flags 0 and start id 1.
                service.withIntent(intent).startCommand(0, 1);
            }
        }
    }

    private static void printText(View view) {
        // A view that is not shown or has no size is skipped together with all its children, since
        // none of them can be visible.
        if (!view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printText(group.getChildAt(i));
            }
        }
    }
}
