/*
 * Drives SimpleCameraActivity under Robolectric through its exits. A shot taken after granting the
 * camera permission leads to the PIP editor, a photo picked from the gallery leads to the magic
 * screen, and the switch-camera button is refused during a capture and for three seconds after a
 * switch. setUp records the album so removeNewPhotos can delete only the photos a test added. Each
 * test calls CameraTestDevice.setUp itself, because the first test needs the permission withheld.
 */
package com.ralderex.app.camera.activity;

import static com.ralderex.app.camera.CameraTestDevice.idle;
import static com.ralderex.app.camera.CameraTestDevice.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.view.View;

import com.lionmobi.cfilter.camera.CameraHelper;
import com.ralderex.app.R;
import com.ralderex.app.TestDevice;
import com.ralderex.app.camera.CameraTestDevice;
import com.ralderex.app.common.activity.RuntimePermissionActivity;
import com.ralderex.app.magic.activity.MagicLocalActivity;
import com.ralderex.app.magic.model.style.MagicStyleInfo;
import com.ralderex.app.main.activity.GalleryMainActivity;
import com.ralderex.app.market.activity.EffectPIPActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The simple camera that the PIP frame and art style screens open. */
@RunWith(RobolectricTestRunner.class)
public class SimpleCameraActivityTest extends TestDevice {
    /**
     * Album contents before the test, compared by file equality when the test's own photos are
     * removed.
     */
    private List<File> photosBefore;

    @Before
    public void setUp() {
        photosBefore = CameraTestDevice.photos();
    }

    @After
    public void removeNewPhotos() {
        for (File photo : CameraTestDevice.newPhotos(photosBefore)) {
            photo.delete();
        }
    }

    @Test
    public void shotAfterPermissionGoesToPipEditorWithTheFrame() throws Exception {
        // Passing false leaves the permissions ungranted, so the camera has to send the user to
        // the permission screen first.
        CameraTestDevice.setUp(false);
        // As the PIP frame detail screen opens it.
        Intent intent = new Intent(app(), SimpleCameraActivity.class).putExtra("beauty_type", "pip").putExtra("zipFileName", "frame3");
        // setup() runs create, start and resume, so the permission request has already been
        // started when it returns.
        SimpleCameraActivity camera = Robolectric.buildActivity(SimpleCameraActivity.class, intent).setup().get();

        // The permission screen asks; the user allows.
        ShadowActivity.IntentForResult ask = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(RuntimePermissionActivity.class.getName(), ask.intent.getComponent().getClassName());
        // The recorded request intent is replayed into a real RuntimePermissionActivity, so that
        // screen's own request and result handling runs.
        RuntimePermissionActivity permissions = Robolectric.buildActivity(RuntimePermissionActivity.class, ask.intent).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(permissions).getNextStartedActivity().getAction());
        String[] asked = shadowOf(permissions).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.CAMERA));
        // Granting on the shadow application first makes later permission checks pass; the
        // callback then gets the same names, all granted, and the request code the activity itself
        // used.
        shadowOf(app()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        permissions.onRequestPermissionsResult(shadowOf(permissions).getLastRequestedPermission().requestCode, asked, granted);
        assertTrue(permissions.isFinishing());
        // Robolectric does not pass results between activities on its own, so the permission
        // screen's result code and intent are handed to the camera here.
        shadowOf(camera).receiveResult(ask.intent, shadowOf(permissions).getResultCode(), shadowOf(permissions).getResultIntent());
        assertTrue(!camera.isFinishing());
        // Drops the recorded permission start, so the next started activity read is the editor.
        shadowOf(camera).clearNextStartedActivities();

        // The shutter is found by its content description, not by id.
        clickByDescription(camera, R.string.label_shoot);
        // The picture is taken and saved off the main thread, so the test polls until the editor
        // start shows up.
        until(() -> shadowOf(camera).peekNextStartedActivity() != null);
        Intent editor = shadowOf(camera).getNextStartedActivity();
        assertEquals(EffectPIPActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("simple_camera", editor.getStringExtra("from"));
        assertEquals("frame3", editor.getStringExtra("zipFileName"));
        // imgUri travels as a string extra and is parsed back into a file path.
        File photo = new File(Uri.parse(editor.getStringExtra("imgUri")).getPath());
        assertEquals(CameraTestDevice.CAMERA_DIR, photo.getParentFile());
        // Upright, as the phone was held.
        Bitmap shot = BitmapFactory.decodeFile(photo.getPath());
        // Taller than wide means the saved picture was turned to portrait.
        assertTrue(shot.getHeight() > shot.getWidth());
    }

    @Test
    public void pickedRecentPhotoGoesToMagicScreenWithTheStyle() throws Exception {
        // Permissions are granted up front, so no permission screen comes between the start and
        // the clicks.
        CameraTestDevice.setUp(true);
        // Written before the camera opens; the gallery result below returns this file's Uri.
        File latest = new File(CameraTestDevice.CAMERA_DIR, "IMG_h11_simple.jpg");
        writePhoto(latest);
        // Only the name is checked at the far end, after the style has travelled as a Serializable
        // extra.
        MagicStyleInfo style = new MagicStyleInfo(3);
        style.name = "style3";
        // As the art style detail screen opens it.
        Activity artDetail = Robolectric.buildActivity(Activity.class).setup().get();
        // start is called from a plain Activity; it returns true and records the camera intent on
        // that activity's shadow, which the next line builds the camera from.
        assertTrue(SimpleCameraActivity.start(artDetail, style, "art"));
        SimpleCameraActivity camera = Robolectric.buildActivity(SimpleCameraActivity.class,
                shadowOf(artDetail).getNextStartedActivity()).setup().get();
        // Runs main-thread work that was posted during setup, before the recent-photo button is
        // clicked.
        idle(0);

        camera.findViewById(R.id.simple_recent_photo).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(GalleryMainActivity.class.getName(), gallery.intent.getComponent().getClassName());
        assertEquals("SimpleCameraActivity", gallery.intent.getStringExtra("gallery_from"));

        // The gallery returns the picked picture.
        shadowOf(camera).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(latest)));
        Intent magic = shadowOf(camera).getNextStartedActivity();
        assertEquals(MagicLocalActivity.class.getName(), magic.getComponent().getClassName());
        assertEquals("simple_camera", magic.getStringExtra("from"));
        assertEquals(Uri.fromFile(latest), magic.getParcelableExtra("uri"));
        assertEquals("style3", ((MagicStyleInfo) magic.getSerializableExtra("data")).name);
    }

    @Test
    public void switchCameraIsRefusedWhileCapturingAndWithinThreeSeconds() throws Exception {
        CameraTestDevice.setUp(true);
        // No zipFileName extra: only capture and the switch guard matter here.
        Intent intent = new Intent(app(), SimpleCameraActivity.class).putExtra("beauty_type", "pip");
        ActivityController<SimpleCameraActivity> controller = Robolectric.buildActivity(SimpleCameraActivity.class, intent).setup();
        View switchCam = controller.get().findViewById(R.id.btn_switch_cam);

        clickByDescription(controller.get(), R.string.label_shoot);
        // Pressed while the capture started by the shutter is still running: the id must stay on
        // the back camera, the one setUp selected.
        switchCam.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraHelper.getmCameraID());
        // The end of the capture shows up as the editor start.
        until(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        // Back from the PIP editor.
        controller.pause().resume();

        switchCam.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraHelper.getmCameraID());
        // Even after pending main-thread work has run, a second press inside the window is
        // refused.
        idle(0);
        switchCam.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, CameraHelper.getmCameraID());
        // The rule reads the wall clock.
        Thread.sleep(3050);
        switchCam.performClick();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, CameraHelper.getmCameraID());
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Searches the whole window by content description; requiring exactly one match means a layout
     * change fails the test instead of clicking another view.
     */
    private static void clickByDescription(Activity activity, int description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(description),
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    private static void writePhoto(File file) throws Exception {
        // The album folder may not exist yet on a fresh device, so its parents are created first.
        file.getParentFile().mkdirs();
        // 48 by 64, a small portrait picture, filled with solid blue and stored as JPEG.
        Bitmap bitmap = Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
