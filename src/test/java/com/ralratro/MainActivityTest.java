/*
 * Robolectric tests that drive MainActivity. Before each test a back-facing camera with camcorder
 * profiles and a recording folder in external storage are set up. Each test then launches the
 * activity and clicks buttons, picks dialog list items or presses alert buttons, flushing the main
 * looper after each step. The activity's timer is cancelled at launch, and its task is run by hand
 * on a separate thread, so every tick happens exactly when a test asks. The tests check the
 * storage label, button states, recorder settings, started intents, broadcasts, toasts and
 * dialogs.
 */
package com.ralratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.util.ReflectionHelpers;

/** MainActivity as Robolectric launches it; onDestroy and surfaceDestroyed call System.exit and are never reached. */
@RunWith(org.robolectric.RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Recording folder that the activity measures, lists and empties; files written here before
     * launch feed the size label.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "Camera_Record");
    private MainActivity activity;

    /**
     * Runs before every test, and is called again by hand after ShadowCamcorderProfile.reset to
     * restore the profiles. Camera 0 is registered as back-facing and given one profile for each
     * of four quality levels, all with the same values. recording is static, so it is cleared here
     * or a previous test's state would carry over.
     */
    @Before
    public void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        for (int quality : new int[] {CamcorderProfile.QUALITY_HIGH, CamcorderProfile.QUALITY_1080P,
                CamcorderProfile.QUALITY_720P, CamcorderProfile.QUALITY_480P}) {
            ShadowCamcorderProfile.addProfile(0, quality, ShadowCamcorderProfile.createProfile(
                    0, quality, 2, 2, 1000000, 30, 640, 480, 3, 96000, 48000, 2));
        }
        MainActivity.recording = false;
        // mkdirs does nothing when the folder already exists, so write can always create files in
        // it.
        folder.mkdirs();
    }

    private void launch() {
        // setup runs create, start, postCreate, resume and visible in order, so the dialogs,
        // broadcasts and permission request from startup have all happened when it returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity._tmrSendData.cancel(); // the tests tick the timer's task themselves
        shadowOf(activity).clearNextStartedActivities(); // the permission request
    }

    /**
     * The contents are zeros; the tests rely only on each file's name and length.
     */
    private void write(String name, int bytes) throws Exception {
        Files.write(new File(folder, name).toPath(), new byte[bytes]);
    }

    private Button button(int id) {
        return activity.findViewById(id);
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.textView_byte)).getText().toString();
    }

    /**
     * Main-looper work posted by the click runs before the next started activity is read; the
     * result is null when the click started nothing.
     */
    private Intent click(int id) {
        button(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Acts only on the most recent AlertDialog, so the dialog being answered must be the last one
     * opened.
     */
    private void press(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Simulates one timer period: it advances main-looper time by a second, runs the task on a
     * fresh thread and waits for it, then idles again so label and colour updates the task posted
     * to the UI thread are applied before the test asserts.
     */
    private void tick() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread timer = new Thread(activity._sdtSendDataTimer); // the Timer runs it on its own thread
        timer.start();
        timer.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finds the list in the latest dialog; both the resolution picker and the file list use it.
     */
    private ListView dialogList() {
        return ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    /**
     * Opens the resolution picker, clicks the row at position and returns the activity's recorder,
     * which is null when the start failed or nothing was picked.
     */
    private MediaRecorder record(int position) {
        click(R.id.recordBtn);
        dialogList().performItemClick(null, position, position);
        return activity.mMediaRecorder;
    }

    @Test
    public void launchShowsFolderSizeAndSizesThePreview() throws Exception {
        write("one.mp4", 1000000);
        write("two.mp4", 500000);
        launch();

        // Files of 1000000 and 500000 bytes, 1500000 in total, are shown as 2Mbyte; free space is
        // shown in Gbyte with a .0 decimal.
        assertTrue(label(), label().matches("사용량:2Mbyte/남은용량:\\d+\\.0Gbyte"));
        assertFalse(button(R.id.recordStopBtn).isEnabled());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // The surface view is sized in pixels to the preview size chosen on the camera.
        Camera.Size preview = MainActivity.mCamera.getParameters().getPreviewSize();
        assertEquals(preview.width, activity.surfaceView.getLayoutParams().width);
        assertEquals(preview.height, activity.surfaceView.getLayoutParams().height);
    }

    @Test
    public void permissionsAreAskedUnlessStoredOk() {
        launch();
        // A fresh install requests four permissions.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(4, asked.length);
        // Request code 1 with one denial (-1) among four results leaves the count at 3, so only
        // granted entries are counted.
        activity.onRequestPermissionsResult(1, asked, new int[] {0, -1, 0, 0});
        assertEquals(3, activity.MULTIPLE_PERMISSIONS_count);

        // The stored value ok under MULTIPLE_PERMISSIONS skips the request on the next launch.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putString("MULTIPLE_PERMISSIONS", "ok").commit();
        launch();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // With preferences cleared and SDK_INT forced to M, all four permissions are requested
        // again.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        launch();
        assertEquals(4, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void shortcutIsBroadcastOnFirstLaunchOnly() {
        launch();
        // The first broadcast carries the launcher's install-shortcut action, the app name and the
        // app's drawable icon.
        Intent shortcut = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
        assertEquals(activity.getString(R.string.app_name), shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals("com.ralratro:drawable/web_camera", icon.resourceName);

        // A second launch in the same test adds no broadcast.
        launch();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
    }

    @Test
    public void promotionOpensTheStoreUnlessAWalkieTalkieIsInstalled() {
        launch();
        // The promotion dialog cannot be cancelled; its positive button opens a market URI for the
        // promoted app.
        AlertDialog promotion = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(shadowOf(promotion).isCancelable());
        press(AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=com.walkie_talkie_lte_free"), store.getData());

        // reset clears the remembered dialog, so the null check below reflects only the second
        // launch. Making a launcher intent for the promoted package resolvable is what suppresses
        // the dialog.
        ShadowAlertDialog.reset();
        ResolveInfo installed = new ResolveInfo();
        installed.activityInfo = new ActivityInfo();
        installed.activityInfo.packageName = "com.walkie_talkie_lte";
        installed.activityInfo.name = "com.walkie_talkie_lte.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.walkie_talkie_lte"),
                installed);
        launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void previewFollowsRotation() {
        launch();
        // Rotation 270 gives a display orientation of 180 and rotation 90 gives 0. surfaceCreated
        // is called directly to recompute the orientation and restart the preview on the holder.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        activity.surfaceCreated(activity.surfaceHolder);
        assertEquals(180, shadowOf(MainActivity.mCamera).getDisplayOrientation());
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        activity.surfaceCreated(activity.surfaceHolder);
        assertEquals(0, shadowOf(MainActivity.mCamera).getDisplayOrientation());
        assertTrue(shadowOf(MainActivity.mCamera).isPreviewing());
        assertEquals(activity.surfaceHolder, shadowOf(MainActivity.mCamera).getPreviewDisplay());
    }

    /** Camera.open throws while another app holds the camera. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        /**
         * Replaces Camera.open with a version that always throws, the way a refused camera-service
         * connection does.
         */
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void heldCameraToastsAndFinishes() {
        // When open fails, surfaceCreated shows a fixed toast and finishes the activity, so the
        // exception does not escape.
        launch();
        activity.surfaceCreated(activity.surfaceHolder);
        assertEquals("Camera not available!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachResolutionLineRecordsItsSize() {
        launch();
        ShadowCamcorderProfile.reset(); // no profile for the picked line: the start fails
        // After a failed start the record button stays enabled, so the user can pick again.
        assertNull(record(4));
        assertTrue(button(R.id.recordBtn).isEnabled());
        // Calling the setup method again restores the profiles before the loop.
        backCamera();
        // Expected width, height and frame rate for list positions 0 to 5; positions 2 and 3 both
        // record at 1920x1080, but at 60 and 30 fps.
        int[][] lines = {{3840, 2160, 30}, {2560, 1440, 30}, {1920, 1080, 60}, {1920, 1080, 30}, {1280, 720, 30}, {720, 480, 30}};
        for (int position = 0; position < lines.length; position++) {
            ShadowMediaRecorder recorder = shadowOf(record(position));
            assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
            // Output files go into the recording folder and are named with digit groups of 4, 4, 4
            // and 2 characters, followed by .mp4.
            assertTrue(recorder.getOutputPath(), recorder.getOutputPath().matches(
                    folder.getPath() + "/\\d{4}_\\d{4}_\\d{4}_\\d{2}\\.mp4"));
            assertEquals("line " + position, lines[position][0], recorder.getVideoWidth());
            assertEquals("line " + position, lines[position][1], recorder.getVideoHeight());
            assertEquals("line " + position, lines[position][2], recorder.getVideoFrameRate());
            // While recording, the record button and both file buttons are disabled and only stop
            // is enabled; the stop click at the end of each pass re-enables record for the next
            // pick.
            assertFalse(button(R.id.recordBtn).isEnabled());
            assertFalse(button(R.id.Btn_file_list).isEnabled());
            assertFalse(button(R.id.Btn_file_list_del).isEnabled());
            assertTrue(button(R.id.recordStopBtn).isEnabled());
            click(R.id.recordStopBtn);
        }
    }

    @Test
    public void recordingShowsTheGrowingSizeAndBlinks() throws Exception {
        launch();
        record(3);
        // file_name holds the path being recorded, so the test can resize that file to drive the
        // label.
        File file = new File(activity.file_name);

        // At 1500000 bytes the label shows 2Mbyte, and the record button turns red on this tick.
        Files.write(file.toPath(), new byte[1500000]);
        tick();
        assertTrue(label(), label().startsWith("사용량:2Mbyte/남은용량:"));
        assertEquals(Color.RED, button(R.id.recordBtn).getCurrentTextColor());

        // After a second size change the label shows 0byte and the button turns black, so the
        // colour alternates on each tick where the size changed.
        Files.write(file.toPath(), new byte[1000]);
        tick();
        assertTrue(label(), label().startsWith("사용량:0byte/"));
        assertEquals(Color.BLACK, button(R.id.recordBtn).getCurrentTextColor());

        // A tick with no size change leaves both the label and the colour as they were.
        tick();
        assertTrue(label(), label().startsWith("사용량:0byte/"));
        assertEquals(Color.BLACK, button(R.id.recordBtn).getCurrentTextColor());

        for (int bytes = 1; bytes <= 9; bytes++) { // the eleventh change beeps
            Files.write(file.toPath(), new byte[bytes]);
            tick();
        }
        // The two earlier changes plus the nine in the loop make eleven, and exactly one tone has
        // played.
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void stopReleasesTheRecorderAndCancelledPickRecordsNothing() {
        launch();
        // Cancelling the picker starts no recorder and leaves the buttons as they were at launch.
        click(R.id.recordBtn);
        ShadowDialog.getLatestDialog().cancel();
        assertNull(activity.mMediaRecorder);
        assertTrue(button(R.id.recordBtn).isEnabled());
        assertFalse(button(R.id.recordStopBtn).isEnabled());

        ShadowMediaRecorder recorder = shadowOf(record(0));
        // Stop releases the recorder, clears the static recording flag and re-enables every button
        // except stop.
        click(R.id.recordStopBtn);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(MainActivity.recording);
        assertTrue(button(R.id.recordBtn).isEnabled());
        assertTrue(button(R.id.Btn_file_list).isEnabled());
        assertTrue(button(R.id.Btn_file_list_del).isEnabled());
        assertFalse(button(R.id.recordStopBtn).isEnabled());
    }

    @Test
    public void listShowsMp4FilesAndPlaysThePickedOne() throws Exception {
        // notes.txt is filtered out, so only the two mp4 names reach the adapter.
        write("a.mp4", 10);
        write("b.mp4", 10);
        write("notes.txt", 10);
        launch();
        click(R.id.Btn_file_list);
        ListView list = dialogList();
        assertEquals(2, list.getAdapter().getCount());
        // The list's order is not asserted, so the index of b.mp4 is found first.
        int b = "b.mp4".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        assertEquals("b.mp4", list.getAdapter().getItem(b));

        list.performItemClick(null, b, b);
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The play intent grants read permission on a URI whose stream returns the file's 10
        // bytes, and it carries the type video/mp4.
        assertTrue((play.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(10, activity.getContentResolver().openInputStream(play.getData()).read(new byte[20]));
        assertEquals("video/mp4", play.getType());
    }

    @Test
    public void emptyFolderDeletesOnlyOnYes() throws Exception {
        write("a.mp4", 10);
        launch();
        click(R.id.Btn_file_list_del);
        // The neutral button leaves the file in place.
        press(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1, folder.list().length);

        click(R.id.Btn_file_list_del);
        // The positive button deletes every file in the folder and shows a confirmation toast.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, folder.list().length);
        assertEquals("폴더를 모두 비웠습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void privacyButtonOpensThePage() {
        launch();
        // The button starts a view intent for a fixed web page.
        Intent page = click(R.id.Btn_w_t);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(Uri.parse("http://app-vendor.example/privacy/camera_record.php"), page.getData());
    }
}
