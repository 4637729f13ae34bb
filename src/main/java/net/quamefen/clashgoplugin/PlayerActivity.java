/*
 * Android activity that keeps the system status and navigation bars in one of two layouts,
 * depending on whether the map scene is showing, and bridges sign-in and error-reporting calls to
 * helper classes. Window flags and UI-visibility flags are built from two fields:
 * hasHardNavigationKeys, measured once at creation, and goMapScene, set by the caller.
 * adjustStatusAndNavigationBars reapplies both flag sets on resume, on configuration change and
 * whenever system UI visibility changes, so the chosen layout is restored after the system alters
 * it. Google sign-in calls are delegated to a GoogleAuthManager created in onCreate, and error
 * reports are passed to ErrorReporter.
 */
package net.quamefen.clashgoplugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

public class PlayerActivity extends LocationAwareActivity {

  
  public static final String TAG = "clashgo";
  /**
   * Only activity results carrying this request code are turned into a GoogleSignInResult and
   * passed to the auth manager.
   */
  public static final int RC_SIGN_IN = 3; 

  /**
   * Measured once in onCreate; it picks between opaque system bar backgrounds and translucent bars
   * in the window flags.
   */
  private boolean hasHardNavigationKeys;
  /**
   * Starts false because onCreate passes false; later reapplications read it so they keep
   * whichever mode was last chosen.
   */
  private boolean goMapScene;
  
  private GoogleAuthManager googleAuthManager;

  
  public PlayerActivity() {
    super(TAG);
  }
  
  protected void onCreate(Bundle savedInstanceState) {
    Log.i(TAG, "PlayerActivity:onCreate");
    super.onCreate(savedInstanceState);
    
    // Must run before setupStatusAndNavigationBars, because the window flags it builds read this
    // field.
    hasHardNavigationKeys = hasHardNavigationKeys(getWindowManager());
    Log.i(TAG, "PlayerActivity:hasHardNavigationKeys: " + hasHardNavigationKeys);
    
    getResources();
    ErrorReporter.init();

    setupStatusAndNavigationBars(false);
    
    googleAuthManager = new GoogleAuthManager(this);
  }
  
  /**
   * Posts the change to the UI thread, so it can be called from any thread even though it touches
   * the window and views.
   */
  public void setupStatusAndNavigationBarsSafe(final boolean goMapScene) {
		runOnUiThread(new Runnable() {
			public void run() {
				setupStatusAndNavigationBars(goMapScene);
			}
		});
  }

  // Sets up status & navigation bars visibility and transparency
  private void setupStatusAndNavigationBars(boolean goMapScene) {
	this.goMapScene = goMapScene;
    adjustStatusAndNavigationBars();
    // Each call sets a new listener, replacing the previous one rather than adding another.
    addUiVisibilityChangeListener();
  }
  
  /**
   * The map scene differs only by adding LAYOUT_FULLSCREEN, so content extends behind the status
   * bar there.
   */
  private int getSystemUiVisibilityFlags() {
    if (goMapScene) {
      return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // keep bars hidden, show them only transiently
             View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | // lay out content behind the status bar
             View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar
    } else {
      return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | // keep bars hidden, show them only transiently
             View.SYSTEM_UI_FLAG_FULLSCREEN | // hide status bar
             View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide navigation bar
    }
  }
  
  /**
   * Example: with hard keys on the map scene the result is DRAWS_SYSTEM_BAR_BACKGROUNDS,
   * LAYOUT_IN_SCREEN, FORCE_NOT_FULLSCREEN and KEEP_SCREEN_ON, so the screen is kept awake only in
   * the map scene.
   */
  private int getStatusAndNavigationBarsWindowFlags() {
    // devices with hard navigation keys draw system bar backgrounds,
    // others get translucent status and navigation bars
    int nativeAppearanceFlags = hasHardNavigationKeys
        ? (WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
           WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
        : (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS |
           WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION |
           WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
    if (goMapScene) {
      return nativeAppearanceFlags |
    		 WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN |
    		 WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    } else {
      return nativeAppearanceFlags |
    		 WindowManager.LayoutParams.FLAG_FULLSCREEN |
    		 WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
    }
  }
  
  private void adjustStatusAndNavigationBars(){
    // setStatusBarColor exists only from API 21, hence the version check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // make status bar transparent
      getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
    mUnityPlayer.setSystemUiVisibility(getSystemUiVisibilityFlags());
    // The all-ones mask clears every window flag missing from the new set, so switching scenes
    // drops flags such as KEEP_SCREEN_ON instead of accumulating them.
    getWindow().setFlags(getStatusAndNavigationBarsWindowFlags(), 0xFFFFFFFF);
  }

  // Re-apply status & navigation bars flags whenever system UI visibility changes
  private void addUiVisibilityChangeListener() {
    mUnityPlayer.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        public void onSystemUiVisibilityChange(int newVisibility) {
        	// Showing the bars transiently changes visibility, and this callback puts the chosen
        	// flags back.
        	adjustStatusAndNavigationBars();
        }
    });
  }

  protected void onResume() {
    Log.i(TAG, "PlayerActivity:onResume");
    super.onResume();
    // Bars may have been changed while paused, so the flags are reapplied each time the activity
    // resumes.
    adjustStatusAndNavigationBars();
  }
  
  protected void onPause() {
    Log.i(TAG, "PlayerActivity:onPause");
    super.onPause();
  }

  protected void onDestroy() {
    Log.i(TAG, "PlayerActivity:onDestroy");
    // The auth manager is released before the superclass tears the activity down.
    googleAuthManager.destroy();
    super.onDestroy();
  }

  public void onConfigurationChanged(Configuration newConfig) {
    Log.i(TAG, "PlayerActivity:onConfigurationChanged");
    super.onConfigurationChanged(newConfig);
    adjustStatusAndNavigationBars();  
  }


  // ----------------------------------------------------------------------------
  // Google Auth support
  // ----------------------------------------------------------------------------
  
  public void initGoogleAuth(String callbackGameObject, String method) {
	  googleAuthManager.init(callbackGameObject, method);
  }
  
  public void startGoogleAuth()
  {
	  googleAuthManager.startSignIn();
  }
  
  public String getGoogleAuthToken()
  {
	  return googleAuthManager.getAuthToken();
  }
  public String getGoogleAuthEmail()
  {
	  return googleAuthManager.getEmail();
  }
  
  public void googleSignOut() {
	  googleAuthManager.startSignOut();
  }
  

  public void refreshAuthToken() {
	  googleAuthManager.refreshAuthToken();
  }
 
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // The superclass sees every result first; only the sign-in code is handled here.
      super.onActivityResult(requestCode, resultCode, data);
      
      // Result of the Google sign-in flow
      if (requestCode == RC_SIGN_IN) {
    	  Log.i(TAG, "PlayerActivity.onActivityResult: RC_SIGN_IN");
          GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
          googleAuthManager.handleSignInResult(result);
      }
  }
  
  
  // ----------------------------------------------------------------------------
  // Error reporting support
  // ----------------------------------------------------------------------------  

  public void setupErrorReporter(String url, String portalId, String userId) {
    ErrorReporter.setup(url, portalId, userId);
  }

  public void reportError(String logString, String stackTrace) {
    // The prefix marks reports that arrive through this bridge method.
    ErrorReporter.sendError("UNITY: " + logString, stackTrace);
  }

  
  // ----------------------------------------------------------------------------
  // Hard-keys detection support
  // ----------------------------------------------------------------------------  

  public static boolean hasHardNavigationKeys(WindowManager w){
    Display d = w.getDefaultDisplay();
    
    DisplayMetrics realDisplayMetrics = new DisplayMetrics();
    DisplayMetrics appUsableDisplayMetrics = new DisplayMetrics();
    
    // getRealMetrics covers the whole display including system decorations, while getMetrics
    // leaves out the area they use.
    d.getRealMetrics(realDisplayMetrics);
    d.getMetrics(appUsableDisplayMetrics);
    
    int realHeight = realDisplayMetrics.heightPixels;
    int realWidth = realDisplayMetrics.widthPixels;
  
    int appUsableHeight = appUsableDisplayMetrics.heightPixels;
    int appUsableWidth = appUsableDisplayMetrics.widthPixels;
  
    return (realWidth == appUsableWidth && realHeight == appUsableHeight);
  }

}
