/*
 * Tests what PlayerActivity sets up on start and keeps up afterwards. This covers the crash
 * handler, the window flags and system UI visibility of the view Unity draws in, and the
 * reapplying of bars after resume, rotation or a visibility change. It also covers translucent
 * bars when the display shows on-screen navigation keys, Google sign-in through the
 * GoogleSignInApi in this program, and the C2D permission in the manifest. Messages for Unity are
 * read back from the log tag "Unity" as strings such as "Auth.OnSignIn(false:42,token)".
 */
package net.quamefen.clashgoplugin;

import static android.view.WindowManager.LayoutParams.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Looper;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;

import net.quamefen.clashgo.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    /**
     * The system UI visibility expected on the Unity view whenever bars are hidden.
     */
    static final int STICKY_HIDDEN = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    /**
     * Window flags shared by every layout on a display with hard navigation keys.
     */
    static final int HARD_KEYS = FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | FLAG_LAYOUT_IN_SCREEN;
    /**
     * The flags expected after setupStatusAndNavigationBarsSafe(true), the map scene.
     */
    static final int MAP_SCENE = HARD_KEYS | FLAG_FORCE_NOT_FULLSCREEN | FLAG_KEEP_SCREEN_ON;

    private final Thread.UncaughtExceptionHandler handlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    /**
     * JUnit builds a new test object for each test, so each test drives a fresh activity through
     * this controller.
     */
    private final ActivityController<PlayerActivity> controller = Robolectric.buildActivity(PlayerActivity.class);

    @After
    public void restoreCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler(handlerBefore);
    }

    static int windowFlags(Activity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    /**
     * The view Unity draws in is taken as the first child of the content frame; that view carries
     * the system UI visibility.
     */
    static View unityView(Activity activity) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Returns the newest message logged under the tag Unity, or null when there is none;
     * "Object.Method(argument)" strings are compared against it.
     */
    static String lastUnityMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Flips the current orientation, so controller.configurationChange sees a real change:
     * portrait becomes landscape and anything else becomes portrait.
     */
    private Configuration rotated(Activity activity) {
        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_PORTRAIT
                ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
        return config;
    }

    @Test
    public void startSetsUpCrashHandlerBarsAndClients() {
        PlayerActivity activity = controller.setup().get();
        assertNotSame(handlerBefore, Thread.getDefaultUncaughtExceptionHandler());
        // With the display left as Robolectric gives it, the hard-key flags apply, plus fullscreen
        // and translucent navigation, before any scene is chosen.
        assertEquals(HARD_KEYS | FLAG_FULLSCREEN | FLAG_TRANSLUCENT_NAVIGATION, windowFlags(activity));
        assertEquals(STICKY_HIDDEN, unityView(activity).getSystemUiVisibility());
        // Setup alone sends nothing to Unity.
        assertNull(lastUnityMessage());
        String[] status = new String[1];
        activity.startFineLocationService(new LocationCallback() {
            public void onPermissionChanged() {
            }

            public void onLocationUpdate(double lat, double lon, double alt, float accuracy, long time, String s) {
                status[0] = s;
            }
        }, "");
        activity.onLocationChanged(new Location("gps"));
        // With no permission asked for and no flag set, a fix is reported as CONNECTED, not
        // STARTED as after a grant in LocationAwareActivityTest.
        assertEquals("CONNECTED", status[0]);
        // Runs the whole lifecycle, including a rotation, to show that no step throws.
        controller.pause().resume().configurationChange(rotated(activity)).pause().stop().destroy();
    }

    @Test
    public void barsFollowTheSceneFromAnyThreadAndAreReapplied() throws Exception {
        PlayerActivity activity = controller.setup().get();
        // Called off the main thread, the change shows only after the main looper idles, so the
        // activity must post it there.
        Thread worker = new Thread(() -> activity.setupStatusAndNavigationBarsSafe(true));
        worker.start();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MAP_SCENE, windowFlags(activity));
        // The map scene adds LAYOUT_FULLSCREEN to the hidden bars.
        assertEquals(STICKY_HIDDEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN, unityView(activity).getSystemUiVisibility());

        // Clearing every flag, with mask 0xFFFFFFFF, makes the next assert prove that the flags
        // were applied again.
        activity.getWindow().setFlags(0, 0xFFFFFFFF);
        controller.pause().resume();
        assertEquals(MAP_SCENE, windowFlags(activity));
        activity.getWindow().setFlags(0, 0xFFFFFFFF);
        controller.configurationChange(rotated(activity));
        // Read through controller.get(), which holds the instance after the configuration change.
        assertEquals(MAP_SCENE, windowFlags(controller.get()));
        activity.getWindow().setFlags(0, 0xFFFFFFFF);
        // A visibility change reported by the view, such as bars shown again by a swipe, must also
        // bring the map flags back.
        unityView(activity).dispatchSystemUiVisibilityChanged(0);
        assertEquals(MAP_SCENE, windowFlags(activity));
    }

    @Test
    public void onScreenNavigationKeysGetTranslucentBars() {
        Display display = RuntimeEnvironment.getApplication().getSystemService(WindowManager.class).getDefaultDisplay();
        // A real height 100 pixels above the usable height means the display has on-screen
        // navigation keys.
        shadowOf(display).setRealHeight(display.getHeight() + 100);
        PlayerActivity activity = controller.setup().get();
        assertFalse(PlayerActivity.hasHardNavigationKeys(activity.getWindowManager()));
        // Without hard keys, status and navigation become translucent and
        // DRAWS_SYSTEM_BAR_BACKGROUNDS is dropped.
        assertEquals(FLAG_TRANSLUCENT_STATUS | FLAG_TRANSLUCENT_NAVIGATION | FLAG_LAYOUT_IN_SCREEN | FLAG_FULLSCREEN,
                windowFlags(activity));
    }

    private ShadowActivity.IntentForResult signInScreen(PlayerActivity activity) {
        activity.initGoogleAuth("Auth", "OnSignIn");
        activity.startGoogleAuth();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 3 is the sign-in screen.
        assertEquals(3, screen.requestCode);
        return screen;
    }

    private void signIn(PlayerActivity activity) {
        shadowOf(activity).receiveResult(signInScreen(activity).intent, Activity.RESULT_OK, new Intent()
                .putExtra(GoogleSignInApi.EXTRA_ID, "42")
                .putExtra(GoogleSignInApi.EXTRA_ID_TOKEN, "token")
                .putExtra(GoogleSignInApi.EXTRA_EMAIL, "ann@example.com"));
    }

    @Test
    public void signInTellsUnityAndKeepsTheAccountUntilCancelled() {
        PlayerActivity activity = controller.setup().get();
        signIn(activity);
        // The argument is "cancelled:id,token"; here false because the answer carried an account,
        // and the token is the id and id token joined by a comma.
        assertEquals("Auth.OnSignIn(false:42,token)", lastUnityMessage());
        assertEquals("42,token", activity.getGoogleAuthToken());
        assertEquals("ann@example.com", activity.getGoogleAuthEmail());

        Intent cancel = new Intent().putExtra(GoogleSignInApi.EXTRA_STATUS_CODE, GoogleSignInStatusCodes.SIGN_IN_CANCELLED);
        shadowOf(activity).receiveResult(signInScreen(activity).intent, Activity.RESULT_CANCELED, cancel);
        // A cancel status gives true with no token and clears the stored token and e-mail.
        assertEquals("Auth.OnSignIn(true:)", lastUnityMessage());
        assertEquals("", activity.getGoogleAuthToken());
        assertEquals("", activity.getGoogleAuthEmail());
    }

    @Test
    public void aMissingSignInAnswerIsNoCancelAndKeepsNoAccount() {
        PlayerActivity activity = controller.setup().get();
        signIn(activity);
        shadowOf(activity).receiveResult(signInScreen(activity).intent, Activity.RESULT_CANCELED, null);
        // A null answer counts as no cancel but still clears the account kept from the earlier
        // sign-in.
        assertEquals("Auth.OnSignIn(false:)", lastUnityMessage());
        assertEquals("", activity.getGoogleAuthToken());
    }

    @Test
    public void silentSignInBringsBackTheLastAccount() {
        signIn(controller.setup().get());
        controller.pause().stop().destroy();
        // The account outlives the destroyed activity because GoogleSignInApi keeps it in a static
        // field until signOut; the log is cleared so only the new activity's messages count.
        ShadowLog.clear();
        PlayerActivity activity = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        activity.initGoogleAuth("Auth", "OnSignIn");
        // refreshAuthToken signs in silently and sends the same message as an interactive sign-in.
        activity.refreshAuthToken();
        assertEquals("Auth.OnSignIn(false:42,token)", lastUnityMessage());
        assertEquals("42,token", activity.getGoogleAuthToken());
    }

    @Test
    public void signOutForgetsTheAccount() {
        PlayerActivity activity = controller.setup().get();
        signIn(activity);
        activity.googleSignOut();
        assertEquals("", activity.getGoogleAuthToken());
        assertEquals("", activity.getGoogleAuthEmail());
        activity.refreshAuthToken();
        // After signOut, silent sign-in finds no account and reports false with an empty token.
        assertEquals("Auth.OnSignIn(false:)", lastUnityMessage());
        assertEquals("", activity.getGoogleAuthToken());
    }

    @Test
    public void manifestDeclaresAndUsesTheC2dPermission() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();
        PermissionInfo permission = packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0);
        // The permission must be signature-level and also requested by the app's own package.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE, permission.getProtection());
        String[] used = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(used).contains(Manifest.permission.C2D_MESSAGE));
    }
}
