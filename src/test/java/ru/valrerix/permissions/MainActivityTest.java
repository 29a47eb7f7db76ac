/*
 * Robolectric tests of MainActivity's startup storage prompt and of how permission results reach
 * Unity. The helpers are shared with the other test classes. start builds and resumes an activity
 * and drains the main looper, and grant marks a permission as held by the app. answer replies to
 * the activity's pending permission request, and unityMessages reads back what the UnityPlayer
 * stub logged. A test must grant what it needs before start, because whether the storage dialog
 * appears is settled while the activity starts.
 */
package ru.valrerix.permissions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The permission the startup dialog asks for; UnityInterfaceTest grants it first so that
     * dialog never opens.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains tasks posted to the main looper during setup, so a dialog shown from there exists
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // The stub logs each message under this tag as gameObject.method: message, so the list
        // holds those lines in send order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Answers the activity's pending permission request as the system does. */
    static void answer(Activity activity, String[] permissions, int[] results) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ShadowActivity shadow = shadowOf(activity);
        // Takes the oldest intent started for a result, which a permission request leaves behind,
        // so each call needs one unanswered request; names and results are matched by index.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, data);
    }

    static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    @Test
    public void startupDialogSpeaksThePhonesLanguage() {
        // Each row is locale, title, start of message and positive button label; French has no
        // text of its own and gets the English one.
        String[][] cases = {
                {"en", "Permission required", "Dear users", "OK"},
                {"es", "Se necesita des permiso", "Estimado/a", "VALE"},
                {"de", "Zugriff auf Spieldateien", "Liebe Nutzer", "OK"},
                {"ru", "Необходимо разрешение доступа", "Уважаемые игроки", "OK"},
                {"fr", "Permission required", "Dear users", "OK"},
        };
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0]));
            start();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(c[1], shadowOf(dialog).getTitle().toString());
            assertEquals(c[2], shadowOf(dialog).getMessage().toString().substring(0, c[2].length()));
            assertEquals(c[3], dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        }
    }

    @Test
    public void dialogButtonAndCancelBothRequestStorageWithCode1AndTellUnityNothing() {
        MainActivity clicked = start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Draining lets any work the click posted run before the request is read.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity cancelled = start();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        for (MainActivity activity : new MainActivity[]{clicked, cancelled}) {
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertEquals(1, request.requestCode);
            assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
            // Answering the code 1 request with a grant must send nothing to Unity, which the size
            // check below confirms.
            answer(activity, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        }
        assertEquals(0, unityMessages().size());
    }

    @Test
    public void noDialogOnceStorageIsGranted() {
        grant(STORAGE);
        start();
        // Robolectric resets shadow state between tests, so null means this activity showed no
        // dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void resultsOfCode999ReachUnityJoined() {
        grant(STORAGE);
        MainActivity activity = start();
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        UnityInterface.requestPermission(activity, asked);
        // CAMERA granted and RECORD_AUDIO denied come out as one line of JSON objects joined by |,
        // with RawStatus holding the raw results 0 and -1.
        answer(activity, asked, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // A second request while one is unanswered gets empty arrays at once.
        UnityInterface.requestPermission(activity, asked);
        // The previous request is still pending, so this one is answered at once with empty arrays
        // and sends only the bare prefix.
        UnityInterface.requestPermission(activity, asked);
        assertEquals(List.of(
                "AndroidBuddy.AndroidPermissionCallback: {\"Permission\":\"android.permission.CAMERA\",\"RawStatus\":0}"
                        + "|{\"Permission\":\"android.permission.RECORD_AUDIO\",\"RawStatus\":-1}",
                "AndroidBuddy.AndroidPermissionCallback: "), unityMessages());
    }

    @Test
    public void manifestLaunchesMainActivityAndDeclaresC2dMessage() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent launch = pm.getLaunchIntentForPackage("norules.survival.battlegrounds");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        String declared = pm.getPackageInfo("norules.survival.battlegrounds", PackageManager.GET_PERMISSIONS)
                .permissions[0].name;
        // The app's first declared permission must equal the C2D_MESSAGE constant of both Manifest
        // classes, so the two constants must hold the same name.
        assertEquals(norules.survival.battlegrounds.Manifest.permission.C2D_MESSAGE, declared);
        assertEquals(com.eltenix.android.Manifest.permission.C2D_MESSAGE, declared);
    }
}
