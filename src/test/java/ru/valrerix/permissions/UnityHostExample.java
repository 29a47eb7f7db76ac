/*
 * Walks through the app as its hosts would drive it and prints each step instead of asserting. The
 * launcher intent starts the activity, the startup dialog is accepted and its storage request
 * granted. Then each UnityInterface entry point is called in turn with values taken from system
 * properties. The order matters: the storage grant must be in place before the later calls, and
 * the alert check compares against the startup dialog.
 */
package ru.valrerix.permissions;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the hosts: Android's launcher starts the app, then the game's Unity scripts call
 * UnityInterface. Run with mvn -q test -Dtest=UnityHostExample [-Dlocale=de]
 * [-Dpermissions=android.permission.CAMERA,android.permission.RECORD_AUDIO] [-Dalert=JSON].
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        // Sends log lines, including the stub's Unity messages, to standard output.
        ShadowLog.stream = System.out;
        // Without -Dlocale the JVM's own language decides which dialog text is shown.
        Locale.setDefault(new Locale(System.getProperty("locale", System.getProperty("user.language"))));
        // Names are split on commas only, so spaces around them stay part of each name.
        String[] permissions = System.getProperty("permissions",
                "android.permission.CAMERA,android.permission.RECORD_AUDIO").split(",");
        String json = System.getProperty("alert", "{\"title\":\"Enjoying the game?\",\"message\":\"Rate it!\","
                + "\"pos_btn_label\":\"Rate\",\"neg_btn_label\":\"Later\"}");

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("norules.survival.battlegrounds");
        System.out.println("Launcher starts " + launch.getComponent().getClassName() + " in " + Locale.getDefault());
        // The activity class is looked up from the launch intent's component, so this follows
        // whatever the manifest names as the launcher.
        Activity activity = Robolectric.buildActivity((Class<Activity>) Class.forName(
                launch.getComponent().getClassName()), launch).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n  " + shadowOf(dialog).getMessage()
                + "\n  [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] pressed");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String storage = shadowOf(activity).getLastRequestedPermission().requestedPermissions[0];
        MainActivityTest.answer(activity, new String[]{storage}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Answering only delivers the result callback; granting also marks storage as held so the
        // status checks below see it.
        MainActivityTest.grant(storage);
        System.out.println("User allows " + storage);

        for (String permission : permissions) {
            System.out.println("getPermissionStatus(" + permission + ") = "
                    + UnityInterface.getPermissionStatus(activity, permission));
        }
        System.out.println("requestPermission(" + Arrays.toString(permissions) + "), first allowed, rest denied");
        UnityInterface.requestPermission(activity, permissions);
        // The first permission is granted and all others denied, matching the message printed
        // above.
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        results[0] = PackageManager.PERMISSION_GRANTED;
        MainActivityTest.answer(activity, permissions, results);

        UnityInterface.showToast(activity, "Progress saved", Toast.LENGTH_SHORT);
        idle();
        System.out.println("showToast: " + ShadowToast.getTextOfLatestToast());

        System.out.println("showAlert(" + json + ")");
        UnityInterface.showAlert(activity, json);
        idle();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // When showAlert shows nothing, the latest dialog is still the startup one, which is how a
        // rejected JSON is detected.
        if (alert == dialog) {
            System.out.println("  no dialog shown");
        } else {
            System.out.println("  " + shadowOf(alert).getTitle() + ": " + shadowOf(alert).getMessage() + " ["
                    + alert.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "] pressed");
            alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }

        UnityInterface.gotoAppSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // Flags are printed in hex so the individual intent flag bits can be read off.
        System.out.println("gotoAppSettings started " + settings.getAction() + " " + settings.getDataString()
                + " flags 0x" + Integer.toHexString(settings.getFlags()));
    }

    static void idle() {
        // Runs every task already posted to the main looper, as the real loop would between
        // events.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
