/*
 * Drives the vault screen through its PIN pad and its grid of hidden photos. Helpers press pad
 * keys by their label text, read the notice and the four PIN dots, and step the wrong-PIN shake
 * animation through a hand-driven clock, so the states at its start and end can be checked. The
 * stored PIN and recovery email live in the settings preferences, and hidden photos are VaultFile
 * rows in the ActiveAndroid database. The controller is set by open() and read by tearDown, so
 * every test opens the screen before doing anything else.
 */
package com.ralderex.app.album.activity;

import static com.ralderex.app.main.GalleryTestDevice.camera;
import static com.ralderex.app.main.GalleryTestDevice.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.lionmobi.activeandroid.query.Select;
import com.ralderex.app.R;
import com.ralderex.app.album.vault.VaultDataManager;
import com.ralderex.app.album.vault.model.pojo.VaultFile;
import com.ralderex.app.common.utils.PreferenceUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VaultActivityTest {
    private ActivityController<VaultActivity> controller;

    @After
    public void tearDown() {
        // A test that has already destroyed the activity must not take it through destroy a second
        // time.
        if (!controller.get().isDestroyed()) {
            controller.pause().stop().destroy(); // the vault page leaves the shared EventBus
        }
    }

    /** As the gallery's menu opens it. */
    private VaultActivity open() {
        controller = Robolectric.buildActivity(VaultActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VaultActivity.class)).setup();
        return controller.get();
    }

    private static SharedPreferences settings() {
        return PreferenceUtils.getLocalSettingShared(RuntimeEnvironment.getApplication());
    }

    private static void type(VaultActivity a, String digits) {
        ViewGroup pad = (ViewGroup) a.findViewById(R.id.pin_lock_view);
        for (char c : digits.toCharArray()) {
            key(pad, String.valueOf(c)).performClick();
        }
        // Idling runs the work the pad posted, so its effect (new notice, stored PIN, next screen)
        // is in place before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View key(ViewGroup pad, String label) {
        // The pad is searched as rows of keys, two levels deep; a key label that is missing fails
        // the test with an AssertionError.
        for (int r = 0; r < pad.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) pad.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) {
                View v = row.getChildAt(k);
                if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
                    return v;
                }
            }
        }
        throw new AssertionError("no key " + label);
    }

    private static String notice(VaultActivity a) {
        TextView notice = (TextView) a.findViewById(R.id.tv_update_pin_notice);
        // Returns null while the notice is hidden, as on the unlock screen.
        return notice.getVisibility() == View.VISIBLE ? notice.getText().toString() : null;
    }

    private static boolean[] dots(VaultActivity a) {
        // The visible dots count the digits typed so far. For example, "12" gives true, true,
        // false, false.
        int[] ids = {R.id.pin_dot_1, R.id.pin_dot_2, R.id.pin_dot_3, R.id.pin_dot_4};
        boolean[] shown = new boolean[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = a.findViewById(ids[i]).getVisibility() == View.VISIBLE;
        }
        return shown;
    }

    /** A wrong PIN shakes the dots, played here frame by frame: red points and a locked pad, then back. */
    private static void typeWrong(VaultActivity a, String digits) {
        ViewGroup pad = (ViewGroup) a.findViewById(R.id.pin_lock_view);
        for (char c : digits.toCharArray()) {
            key(pad, String.valueOf(c)).performClick();
        }
        Animation shake = a.findViewById(R.id.pin_points_ly).getAnimation();
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The last digit starts the shake on the points layout. This first step at the current
        // time begins it, so the red points show and the pad is locked.
        shake.getTransformation(now, new Transformation());
        assertEquals(View.VISIBLE, a.findViewById(R.id.failed_red_points_ly).getVisibility());
        assertFalse(pad.isEnabled());
        // The animation advances in 20 ms steps until getTransformation returns false, which means
        // every repeat has ended. Only then are the red points hidden and the pad enabled again.
        while (shake.getTransformation(now += 20, new Transformation())) {
            continue; // the later frames, to the end of the repeats
        }
        assertEquals(View.GONE, a.findViewById(R.id.failed_red_points_ly).getVisibility());
        assertTrue(pad.isEnabled());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirmEmail(VaultActivity a, String email) {
        ((EditText) a.findViewById(R.id.et_email)).setText(email);
        a.findViewById(R.id.btn_confirm_email).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean vaultShown(VaultActivity a) {
        // The vault counts as shown only when the pad has left the layout, the grid exists and the
        // title is the privacy gallery title.
        return a.findViewById(R.id.pin_lock_view) == null && a.findViewById(R.id.vault_image_recycler) != null
                && a.getString(R.string.title_privacy_gallery).equals(a.getTitle().toString());
    }

    @Test
    public void aNewPinIsAskedTwiceAndAMismatchStartsOver() {
        VaultActivity a = open();
        assertEquals(a.getString(R.string.vault_set_pin_title), a.getTitle().toString());
        assertEquals(a.getString(R.string.unlock_view_set_pwd_notice), notice(a));
        type(a, "1111");
        // Four digits end the first entry, and the notice switches to asking for confirmation.
        assertEquals(a.getString(R.string.unlock_view_confirm_pwd_notice), notice(a));

        // A mismatched confirmation shakes like a wrong PIN and throws away the first entry, so
        // nothing is stored.
        typeWrong(a, "2222");
        assertEquals(a.getString(R.string.unlock_view_set_pwd_notice), notice(a));
        assertFalse(settings().contains("password"));

        type(a, "2222"); // a first entry again, not compared with 1111
        assertEquals(a.getString(R.string.unlock_view_confirm_pwd_notice), notice(a));
        type(a, "2222");
        // The PIN is stored only after two matching entries, and the screen then moves on to
        // asking for an email.
        assertEquals("2222", settings().getString("password", null));
        assertTrue(a.findViewById(R.id.et_email).isShown());
        assertEquals(a.getString(R.string.vault_set_email_title), a.getTitle().toString());
    }

    @Test
    public void aPinBeingSetIsStillSetWhenTheScreenIsMadeAgain() {
        open();
        controller.recreate(); // as on turning the phone
        VaultActivity a = controller.get();
        // After recreation the setting step starts over from the first-entry notice.
        assertEquals(a.getString(R.string.unlock_view_set_pwd_notice), notice(a));
        type(a, "1111");
        type(a, "1111");
        assertEquals("1111", settings().getString("password", null));
        assertTrue(a.findViewById(R.id.et_email).isShown());
    }

    @Test
    public void theRightPinOpensTheVaultAndAWrongOneIsRefused() {
        settings().edit().putString("password", "1234").commit();
        VaultActivity a = open();
        // With a stored PIN the screen opens in unlock mode and shows no notice.
        assertEquals(a.getString(R.string.vault_unlock_pin), a.getTitle().toString());
        assertNull(notice(a));
        type(a, "12");
        assertArrayEquals(new boolean[]{true, true, false, false}, dots(a));

        // "99" completes the four digits 1299, which are wrong, and afterwards all dots are
        // cleared.
        typeWrong(a, "99");
        assertArrayEquals(new boolean[4], dots(a));
        assertFalse(vaultShown(a));

        type(a, "1234"); // the pad took a whole new PIN
        assertTrue(vaultShown(a));
        assertTrue(a.findViewById(R.id.empty_layout).isShown());
        // Unlocking leaves the stored PIN unchanged.
        assertEquals("1234", settings().getString("password", null));
    }

    @Test
    public void theRecoveryEmailMustBeWellFormedAndThePinCanBeReset() {
        VaultActivity a = open();
        type(a, "1111");
        type(a, "1111");
        // An empty email and one whose domain has no dot are each refused with their own toast.
        // Nothing is stored, and the vault stays closed.
        confirmEmail(a, "");
        assertEquals(a.getString(R.string.vault_set_email_empty_input), ShadowToast.getTextOfLatestToast());
        confirmEmail(a, "me@example");
        assertEquals(a.getString(R.string.vault_set_email_bad_format), ShadowToast.getTextOfLatestToast());
        assertFalse(settings().contains("retrive_email"));
        assertFalse(vaultShown(a));
        confirmEmail(a, "me@example.com");
        assertEquals("me@example.com", settings().getString("retrive_email", null));
        assertTrue(vaultShown(a));

        // The first menu item resets the PIN, and the screen asks for a new one twice as on first
        // setup.
        shadowOf(a).clickMenuItem(Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.vault_set_pin_title), a.getTitle().toString());
        type(a, "5678");
        typeWrong(a, "8765");
        // After the mismatch the old PIN 1111 is still stored; only two matching entries replace
        // it.
        assertEquals("1111", settings().getString("password", null));
        type(a, "5678");
        type(a, "5678");
        assertEquals("5678", settings().getString("password", null));
        assertTrue(vaultShown(a));
    }

    private static File photo(String name, int color) throws Exception {
        camera().mkdirs();
        File file = new File(camera(), name);
        // A 16x12 picture of a single colour, so its centre pixel identifies the photo after it
        // has been hidden and decoded again.
        Bitmap bitmap = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    /** Moves a photo into the vault as the galleries do. */
    private static void hide(File photo) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); // vault files are named by the clock
        // The path is handed over as a file Uri string, and the call must report success.
        assertTrue(VaultDataManager.getInstance().imageToPrivacy(Uri.fromFile(photo).toString(), 1));
    }

    private static View cell(RecyclerView grid, int position) {
        // Idling lets the grid bind first; a position that is not laid out has no holder, and
        // reading itemView then fails.
        shadowOf(Looper.getMainLooper()).idle();
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The centre colour of the cell's picture, 0 while none is shown. */
    private static int shown(RecyclerView grid, int position) {
        Drawable d = ((ImageView) cell(grid, position).findViewById(R.id.vault_thumbnail)).getDrawable();
        if (d instanceof TransitionDrawable) {
            d = ((TransitionDrawable) d).getDrawable(1); // the picture faded in
        }
        // A placeholder or any other drawable counts as 0.
        if (!(d instanceof GlideBitmapDrawable)) {
            return 0;
        }
        Bitmap b = ((GlideBitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private static List<VaultFile> rows() {
        // Every hidden file is one VaultFile row, so the row count is the number of photos still
        // in the vault.
        return new Select().from(VaultFile.class).execute();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels
    public void theVaultShowsTheHiddenPhotosDecodedAndRestoresThem() throws Exception {
        File a = photo("a.png", Color.RED);
        File b = photo("b.png", Color.BLUE);
        byte[] aBytes = Files.readAllBytes(a.toPath());
        byte[] bBytes = Files.readAllBytes(b.toPath());
        hide(a);
        hide(b);
        // Hiding moves the files, so nothing remains at the original paths.
        assertFalse(a.exists() || b.exists());
        settings().edit().putString("password", "1234").commit();
        VaultActivity activity = open();
        type(activity, "1234");
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.vault_image_recycler);
        assertEquals(2, grid.getAdapter().getItemCount());
        // Glide decodes on its own threads, so the test waits until both cells show the original
        // colours read back from the vault's copies.
        waitFor(() -> shown(grid, 0) == Color.RED && shown(grid, 1) == Color.BLUE);

        File c = photo("c.png", Color.GREEN); // hidden while the vault is open: the grid reloads
        // The clock is moved on for the same reason as in hide().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
        // The callback does nothing; the grid grows to three only because the open vault reloads
        // on its own.
        VaultDataManager.getInstance().registerVaultCallback(uris -> { }).itemsToPrivacy(Arrays.asList(Uri.fromFile(c)), 1);
        waitFor(() -> grid.getAdapter().getItemCount() == 3);

        // The long click starts selection on the first cell and the click adds the second, so the
        // button reads a count of 2 and the title "selected/total" reads 2/3.
        cell(grid, 0).performLongClick();
        cell(grid, 1).performClick();
        TextView restore = (TextView) activity.findViewById(R.id.decode_btn);
        assertEquals(activity.getString(R.string.vault_space_decode_txt, 2), restore.getText().toString());
        assertEquals("2/3", activity.getTitle().toString());
        Files.write(b.toPath(), "taken".getBytes()); // b's first path is taken meanwhile
        restore.performClick();

        // The restore runs in the background; it is finished when only c's row is left.
        waitFor(() -> rows().size() == 1);
        // a is restored byte for byte to its original path.
        assertArrayEquals(aBytes, Files.readAllBytes(a.toPath()));
        assertEquals("taken", new String(Files.readAllBytes(b.toPath())));
        // The pattern matches digits followed by b.png. Exactly one such file holds b's original
        // bytes, while the file written at b's old path is left untouched.
        File[] others = camera().listFiles((dir, name) -> name.matches("\\d+b\\.png"));
        assertEquals(1, others.length); // beside it under a number
        assertArrayEquals(bBytes, Files.readAllBytes(others[0].toPath()));
        assertEquals("c.png", rows().get(0).displayName);
        assertEquals(1, grid.getAdapter().getItemCount());
        // Once the restore ends, selection ends too and the title returns to the gallery title.
        assertEquals(activity.getString(R.string.title_privacy_gallery), activity.getTitle().toString());
    }

    @Test
    public void theOpenVaultKeepsItsPhotosWhenTheScreenIsMadeAgain() throws Exception {
        hide(photo("a.png", Color.RED));
        settings().edit().putString("password", "1234").commit();
        type(open(), "1234");
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated screen still shows the unlocked grid with its one photo, with no PIN typed
        // again.
        assertEquals(1, ((RecyclerView) controller.get().findViewById(R.id.vault_image_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void leavingTheVaultWhileARestoreShowsItsProgressIsNoCrash() throws Exception {
        File a = photo("a.png", Color.RED);
        hide(a);
        settings().edit().putString("password", "1234").commit();
        VaultActivity activity = open();
        type(activity, "1234");
        cell((RecyclerView) activity.findViewById(R.id.vault_image_recycler), 0).performLongClick();
        activity.findViewById(R.id.decode_btn).performClick();
        // The screen is left right after the restore starts, while its progress is still pending.
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // Real time passes so the restore's delayed progress step arrives after the activity is
        // destroyed. Idling then runs it, and the test passes only if that causes no crash and a
        // is back in place.
        Thread.sleep(1500); // the restore's progress step comes after a second
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.exists());
    }
}
