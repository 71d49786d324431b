/*
 * Hosts the suite's web workspace in one WebView under a toolbar built in code, and links that
 * page to native update checks, sign-in returns, audio recording, package installs and file
 * exports. onCreate builds the views, configures the WebView and loads the launcher page, adding
 * an open_app parameter when the launch intent names an app. The lifecycle callbacks pause, resume
 * and tear down the bridge's recorders, message ports and bound audio service. Leaving a page or
 * going back first runs a script that asks the page for permission, and the leaving flag blocks
 * overlapping requests. Exports pass through a save picker and a server authorization call, and
 * the saveGeneration counter makes in-flight work fail once it changes.
 */
package com.calrinor.suite;

import app.audio.PendingDownload;
import app.audio.PendingRecording;
import app.audio.Recorder;
import app.audio.RecordingTask;
import auth.NativeAuthManager;
import auth.PermissionHandler;
import auth.ReturnClearCallback;
import app.links.AppLinkUtils;
import app.links.RecordingSession;
import app.nativebridge.ArabicFlagSupplier;
import app.nativebridge.AudioBridge;
import app.nativebridge.BackInvokeHelper;
import app.nativebridge.BackPressCallback;
import app.nativebridge.BackResultHandler;
import app.nativebridge.DeferredAction;
import app.nativebridge.DownloadStartListener;
import app.nativebridge.FileDownloadTask;
import app.nativebridge.LauncherBridge;
import app.nativebridge.MainChromeClient;
import app.nativebridge.MessageForwarder;
import app.nativebridge.NavigationAction;
import app.nativebridge.ForwardResultListener;
import app.nativebridge.UrlLoadTask;
import app.nativebridge.ScriptResultCallback;
import app.nativebridge.SuiteApps;
import app.nativebridge.SuiteWebViewClient;
import app.nativebridge.TabIdSupplier;
import app.nativebridge.TempExportHandle;
import app.nativebridge.ToolbarClickListener;
import app.nativebridge.WindowInsetsListener;
import app.update.UpdateManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Typeface;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calrinor.englishmaster.AudioService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Starting value of saveGeneration; it is also a static constant that other classes can read.
     */
    public static final int defaultGeneration = 0;

    public final String launcherUrl = "https://vendor.example/BuildYourBusiness/launcher.php";
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Runs export downloads one at a time off the main thread; onDestroy stops it with
     * shutdownNow.
     */
    public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bumped in onDestroy and captured as pendingSaveGeneration when a save starts;
     * onActivityResult and authorizeExport compare it and reject with "save_context_changed" on
     * mismatch. It is volatile so the export worker sees the bump.
     */
    public volatile int saveGeneration = defaultGeneration;
    public UpdateManager updateManager;
    public NativeAuthManager authManager;
    public WebView webView;
    /**
     * File chooser callback answered in onActivityResult for request 40, or with null in
     * onDestroy, then cleared.
     */
    public ValueCallback filePathCallback;
    public ProgressBar progressBar;
    public LinearLayout rootLayout;
    public FrameLayout contentFrame;
    public TextView titleView;
    public Button backButton;
    public Button appsButton;
    public Button menuButton;
    public boolean arabic = false;
    /**
     * Set by onBackPressed and confirmLeave while a page script decides; both return at once while
     * it is set, so a second back or leave request is dropped.
     */
    public boolean leaving = false;
    public volatile boolean loading = true;
    public volatile boolean workspaceReady = false;
    public volatile boolean offline = false;
    /**
     * Compared with the expected app in authorizeExport, so an export is refused if the active app
     * changed since the download started.
     */
    public volatile String sessionKey = "";
    public PermissionHandler mediaPermissions;
    public AudioBridge suiteBridge;
    /**
     * Channel for replies to the page; postReply drops replies while it is null, and isBridgeReady
     * requires it.
     */
    public WebMessagePort bridgePort;
    public String bridgeScript = "";
    public LauncherBridge launcherBridge;
    /**
     * Open save targets keyed by a random ticket; startSaveExport refuses new saves once two are
     * held, and closePendingFiles closes and empties them.
     */
    public final HashMap<String, TempExportHandle> pendingFiles = new HashMap<>();
    /**
     * This field and the five below hold one save-picker request from startSaveExport until
     * onActivityResult consumes it; a non-null pendingSaveName means a picker is open.
     */
    public String pendingSaveId;
    public String pendingSaveName;
    public String pendingSaveMime;
    public String pendingSaveUrl;
    public JSONObject pendingSaveContext;
    public int pendingSaveGeneration;
    public Dialog dialog;

/**
 * Switches to offline mode: clears loading readiness, hides the progress bar and replaces the
 * content frame, WebView included, with a message and Retry and Home buttons. Those buttons use
 * ToolbarClickListener actions 3 and 4, and onBackPressed puts the WebView back while offline is
 * set.
 */
public static void showConnectionError(MainActivity activity){
 activity.offline=true;
 activity.loading=true;
 activity.workspaceReady=false;
 activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
 activity.progressBar.setVisibility(View.GONE);
 LinearLayout panel=new LinearLayout(activity);
 panel.setOrientation(LinearLayout.VERTICAL);
 panel.setPadding(36,64,36,36);
 panel.setBackgroundColor(0xffffffff);
 TextView message=new TextView(activity);
 // The workspace name, then Arabic or English text chosen by the arabic flag.
 message.setText("Workhub\n".concat(activity.arabic?"تعذر تحميل مساحة العمل. تحقق من الإنترنت ثم أعد المحاولة. تسجيل الدخول والأدوات المتصلة تحتاج الخادم.":"Connection unavailable. Check your internet connection and retry. Connected workspaces require the server."));
 message.setTextSize(19);
 message.setTextColor(0xff173563);
 panel.addView(message);
 Button retry=new Button(activity);
 retry.setText(activity.arabic?"إعادة المحاولة":"Retry");
 retry.setOnClickListener(new ToolbarClickListener(activity,3));
 panel.addView(retry);
 Button home=new Button(activity);
 home.setText(activity.arabic?"الرئيسية":"Home");
 home.setOnClickListener(new ToolbarClickListener(activity,4));
 panel.addView(home);
 activity.contentFrame.removeAllViews();
 activity.contentFrame.addView(panel);
}

@Override public final void onCreate(Bundle bundle){
 super.onCreate(bundle);
 // The update check starts only once per manager; autoCheckStarted is set before
 // checkForUpdates(false) runs.
 UpdateManager manager = new UpdateManager(this, new ArabicFlagSupplier(this));
 updateManager = manager;
 if(!manager.autoCheckStarted){manager.autoCheckStarted=true;manager.checkForUpdates(false);}
 authManager = new NativeAuthManager(this);
 // A consumed sign-in return is swapped for a plain intent, so later reads of getIntent, as in
 // onBackPressed, do not treat it as a launch link.
 if(authManager.handleAuthReturn(getIntent())) setIntent(new Intent(this,MainActivity.class));
 launcherBridge=new LauncherBridge(this,new MessageForwarder(this));
 // The language flag comes from the private "launcher" preferences and defaults to English; the
 // labels below depend on it.
 arabic=getSharedPreferences("launcher",MODE_PRIVATE).getBoolean("arabic",false);
 // FLAG_SECURE blocks screenshots and display on non-secure screens.
 getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
 rootLayout=new LinearLayout(this);
 rootLayout.setOrientation(LinearLayout.VERTICAL);
 rootLayout.setBackgroundColor(0xffffffff);
 setContentView(rootLayout);
 rootLayout.setOnApplyWindowInsetsListener(new WindowInsetsListener());
 getWindow().setStatusBarColor(0xff173563);
 getWindow().setNavigationBarColor(0xffffffff);

 LinearLayout toolbar=new LinearLayout(this);
 toolbar.setOrientation(LinearLayout.HORIZONTAL);
 toolbar.setGravity(Gravity.CENTER_VERTICAL);
 // The toolbar is forced left-to-right so button order stays fixed when the labels are Arabic.
 toolbar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
 toolbar.setPadding(dp(4),0,dp(4),0);
 toolbar.setBackgroundColor(0xff173563);
 toolbar.setElevation(dp(3));
 // Toolbar actions 0, 1 and 2 are back, apps and menu. The glyph is the visible text, and the
 // localized label is the content description and tooltip.
 backButton=createToolbarButton("‹", arabic ? "رجوع" : "Back"); backButton.setOnClickListener(new ToolbarClickListener(this, 0));
 toolbar.addView(backButton, new LinearLayout.LayoutParams(dp(48),dp(48)));
 appsButton=createToolbarButton("⌂", arabic ? "تطبيقاتي" : "My applications"); appsButton.setOnClickListener(new ToolbarClickListener(this, 1));
 toolbar.addView(appsButton, new LinearLayout.LayoutParams(dp(48),dp(48)));
 titleView=new TextView(this); titleView.setText("Workhub"); titleView.setTextColor(0xffffffff); titleView.setTextSize(15); titleView.setTypeface(null,Typeface.BOLD); titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END); titleView.setGravity(Gravity.CENTER_VERTICAL); titleView.setPadding(dp(8),0,dp(8),0);
 toolbar.addView(titleView,new LinearLayout.LayoutParams(0,dp(48),1));
 menuButton=createToolbarButton("⋮", arabic ? "الحساب والخيارات" : "Account and options"); menuButton.setOnClickListener(new ToolbarClickListener(this, 2));
 toolbar.addView(menuButton,new LinearLayout.LayoutParams(dp(48),dp(48)));
 rootLayout.addView(toolbar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,dp(48)));
 // The progress bar is 3 raw pixels high, not converted with dp.
 progressBar=new ProgressBar(this,null,android.R.attr.progressBarStyleHorizontal); rootLayout.addView(progressBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,3));
 // Zero height with weight 1 makes the content frame fill whatever the toolbar and progress bar
 // leave.
 contentFrame=new FrameLayout(this); rootLayout.addView(contentFrame,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));

 // The bundled bridge script is required; failing to read it aborts creation.
 try{bridgeScript=readBridgeScript();}catch(Exception e){throw new IllegalStateException("Bundled Suite bridge missing",e);}
 webView=new WebView(this);
 suiteBridge=new AudioBridge(this,webView);
 mediaPermissions=new PermissionHandler(this,new MessageForwarder(this));
 WebSettings s=webView.getSettings();
 // File access is off, content access on and mixed content refused. Pages may request new windows
 // but not open them without a gesture. An identifying token is appended to the default user
 // agent.
 s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setTextZoom(100); s.setSupportZoom(true); s.setBuiltInZoomControls(true); s.setDisplayZoomControls(false); s.setAllowFileAccess(false); s.setAllowContentAccess(true); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setMediaPlaybackRequiresUserGesture(true); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setUserAgentString(s.getUserAgentString()+" MrTechLauncherAndroid/1.4.3");
 // Third-party cookies are refused and remote WebView debugging stays disabled.
 CookieManager.getInstance().setAcceptCookie(true); CookieManager.getInstance().setAcceptThirdPartyCookies(webView,false); WebView.setWebContentsDebuggingEnabled(false);
 webView.setWebViewClient(new SuiteWebViewClient(this));
 webView.setWebChromeClient(new MainChromeClient(this));
 webView.setDownloadListener(new DownloadStartListener(this));
 // Refreshes the icons of pinned web shortcuts. For each pinned id beginning "web-", the app id is
 // the rest of the id, so "web-notes" loads the icon for "notes". Shortcuts without an icon are
 // skipped, and one id also gets a fixed Arabic label. An IllegalStateException from the shortcut
 // service is swallowed so startup continues.
 ShortcutManager shortcuts=getSystemService(ShortcutManager.class); if(shortcuts!=null){try{ArrayList<ShortcutInfo> dynamic=new ArrayList<>(); for(ShortcutInfo shortcut:shortcuts.getPinnedShortcuts()){String id=shortcut.getId(); if(!id.startsWith("web-"))continue; Icon icon=AppLinkUtils.loadAppIcon(this,id.substring(4)); if(icon==null)continue; ShortcutInfo.Builder builder=new ShortcutInfo.Builder(this,id).setIcon(icon); if("web-mustamsakati".equals(id)) builder.setShortLabel("مستمسكاتي").setLongLabel("مستمسكاتي"); dynamic.add(builder.build());} if(!dynamic.isEmpty()) shortcuts.updateShortcuts(dynamic);}catch(IllegalStateException ignored){}}
 contentFrame.addView(webView);
 String initialApp=AppLinkUtils.appIdFromIntent(getIntent());
 // An app id from the intent is URI-encoded into open_app, e.g. "my app" becomes
 // "?open_app=my%20app".
 webView.loadUrl(initialApp == null ? launcherUrl : launcherUrl + "?open_app=" + Uri.encode(initialApp));
 // On Android 13 and later, back gestures go through the OnBackInvokedDispatcher callback; older
 // versions reach onBackPressed.
 if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) BackInvokeHelper.registerBackCallback(getOnBackInvokedDispatcher(), new BackPressCallback(this));
}
@Override public final void onDestroy(){
 if(updateManager!=null)updateManager.close();
 if(dialog!=null)dialog.dismiss();
 // Bumping the generation makes any export still in flight fail its next generation check.
 saveGeneration++;
 // Marks the installer stopped and cancelled, cuts its active connection and interrupts its
 // executor.
 if(launcherBridge!=null){launcherBridge.stopped=true;launcherBridge.cancelled=true;HttpURLConnection active=launcherBridge.activeConnection;if(active!=null)active.disconnect();launcherBridge.executor.shutdownNow();
  // A downloaded package file loses the read grant on its content URI and is deleted.
  if(launcherBridge.apkFile!=null){Uri owned=Uri.parse("content://com.calrinor.suite.packages/"+launcherBridge.apkFile.getName());launcherBridge.activity.revokeUriPermission(owned,Intent.FLAG_GRANT_READ_URI_PERMISSION);launcherBridge.apkFile.delete();}}
 closePendingFiles();
 if(bridgePort!=null)bridgePort.close();
 // A pending web permission request is denied so the page is not left waiting.
 if(mediaPermissions!=null){PermissionRequest request=mediaPermissions.pendingRequest;if(request!=null){request.deny();mediaPermissions.pendingRequest=null;}}
 if(suiteBridge!=null){
  // The bridge generation bump and the executor shutdowns below end recording work tied to this
  // activity.
  suiteBridge.generation+=1L;
  RecordingSession session=suiteBridge.mediaController;
  session.reset();
  session.cancelled=true;
  session.handler.removeCallbacksAndMessages(null);
  session.executor.shutdown();
  Recorder recorder=suiteBridge.speechController;
  recorder.abortRecording();
  recorder.stopped=true;
  recorder.mainHandler.removeCallbacksAndMessages(null);
  recorder.executor.shutdown();
  AudioService service=suiteBridge.audioService;
  if(service!=null){
   PendingRecording current=service.pendingRecording;
   // A recording request is cancelled only when it has no current recording, and a download only
   // when it is not the service's waiting download.
   if(current!=null&&current.current==null)service.cancelRecordingRequest();
   PendingDownload download=service.download;
   if(download!=null&&download!=service.waitingDownload)service.cancelDownload();
  }
  WebMessagePort port=suiteBridge.messagePort;
  if(port!=null){port.close();suiteBridge.messagePort=null;}
  AudioService boundService=suiteBridge.audioService;
  if(boundService!=null)boundService.cancelSender=null;
  // Unbinds only if bound, then clears every connection flag and the service reference.
  if(suiteBridge.serviceBound)suiteBridge.activity.unbindService(suiteBridge.serviceConnection);
  suiteBridge.serviceConnected=false;
  suiteBridge.serviceBound=false;
  suiteBridge.audioService=null;
 }
 // A pending file chooser gets null, as a cancel.
 if(filePathCallback!=null) filePathCallback.onReceiveValue(null);
 backgroundExecutor.shutdownNow();
 // The WebView is destroyed last, after every bridge that posts into it has been shut down.
 webView.destroy();
 super.onDestroy();
}

@Override public final void onResume(){
 super.onResume();
 if(webView!=null) webView.onResume();
 // Replays a stored sign-in return now that the page may be visible again.
 dispatchExternalAuthReturn();
 if(suiteBridge!=null){
  suiteBridge.appVisible=true;
  RecordingSession session=suiteBridge.mediaController;
  // Start a capture that was waiting for the activity to come back.
  if(session.finishing&&session.started&&!session.cancelled&&session.stateListener.isReady()){session.finishing=false;session.executor.execute(new app.links.RecordingTask(session,session.generation,0));}
  Recorder recorder=suiteBridge.speechController;
  // Same resume for the speech recorder: finishing is set when permission arrived while the bridge
  // was not ready, and the task reuses the recorder's saved generation, session token and device
  // id.
  if(recorder.finishing&&recorder.recording&&!recorder.stopped&&recorder.bridge.isReady()){recorder.finishing=false;long generation=recorder.generation;String sessionToken=recorder.sessionToken;String deviceId=recorder.deviceId;recorder.executor.execute(new RecordingTask(recorder,deviceId,generation,sessionToken));}
  AudioService service=suiteBridge.audioService;
  // The page receives the current playback state after returning; a channel closed by onStop is
  // offered again.
  if(service!=null){suiteBridge.injectBridge();suiteBridge.publishState(service.statusJson(),AudioService.voiceList(),service.queueJson());}
 }
}
/**
 * Code 42 is the web media permission flow. Any other code goes to the recording session when it
 * matches session.requestCode, otherwise to the speech recorder when it matches its
 * permissionRequestCode.
 */
@Override public final void onRequestPermissionsResult(int code,String[] permissions,int[] results){
 super.onRequestPermissionsResult(code,permissions,results);
 if(code==42) mediaPermissions.resolvePermission();
 if(suiteBridge==null)return;
 RecordingSession session=suiteBridge.mediaController;
 if(code!=session.requestCode){
  Recorder recorder=suiteBridge.speechController;
  // Acts only while the recorder is waiting for this result, so a stale or repeated result does
  // nothing.
  if(code==recorder.permissionRequestCode&&recorder.busy){
   recorder.busy=false;
   if(recorder.recording&&!recorder.stopped){
    if(recorder.activity.checkSelfPermission("android.permission.RECORD_AUDIO")==PackageManager.PERMISSION_GRANTED){
     // Permission was granted but the bridge is not ready, so finishing defers the start to
     // onResume.
     if(!recorder.bridge.isReady()){recorder.finishing=true;return;}
     long generation=recorder.generation;String sessionToken=recorder.sessionToken;String deviceId=recorder.deviceId;
     recorder.executor.execute(new RecordingTask(recorder,deviceId,generation,sessionToken));
     return;
    }
    // Permission denied: recording state is cleared and the start callback is taken and nulled
    // before being told "microphone_denied", so it fires once.
    recorder.recording=false;
    recorder.finishing=false;
    recorder.busy=false;
    ForwardResultListener callback=recorder.startCallback;
    recorder.startCallback=null;
    if(callback!=null){callback.onResult("microphone_denied",null);return;}
   }
  }
 }else if(session.paused){
  session.paused=false;
  if(session.started&&!session.cancelled){
   if(session.activity.checkSelfPermission("android.permission.RECORD_AUDIO")!=PackageManager.PERMISSION_GRANTED){session.abort("microphone_denied");return;}
   if(!session.stateListener.isReady()){session.finishing=true;return;}
   session.executor.execute(new app.links.RecordingTask(session,session.generation,0));
   return;
  }
  // A session that was not started or was cancelled meanwhile is reset, not started.
  session.reset();
 }
}
@Override public final void onPause(){
 // Marks the page hidden for the bridge and flushes cookies to storage before the app may be
 // killed.
 super.onPause(); suiteBridge.appVisible=false; webView.onPause(); CookieManager.getInstance().flush();
}

/**
 * Bumping the bridge generation, resetting capture and closing the message port stops recording
 * while in the background; onResume injects the bridge again.
 */
@Override public final void onStop(){if(suiteBridge!=null){suiteBridge.generation+=1L;suiteBridge.mediaController.reset();suiteBridge.speechController.abortRecording();if(suiteBridge.messagePort!=null){suiteBridge.messagePort.close();suiteBridge.messagePort=null;}}super.onStop();}

@Override public final void onNewIntent(Intent intent) {
 super.onNewIntent(intent);
 setIntent(intent);
 // A sign-in return is handled at once, replacing the intent so it is not processed twice;
 // otherwise an app link loads only after the current page agrees to be left.
 if(authManager.handleAuthReturn(intent)){setIntent(new Intent(this,MainActivity.class));dispatchExternalAuthReturn();return;}
 String appId=AppLinkUtils.appIdFromIntent(intent);
 if(appId != null) confirmLeave(new UrlLoadTask(this, appId, 0));
}

/**
 * Replays a stored sign-in return code to the page. While offline or not on an app path it returns
 * early and keeps the stored value, so a later onResume can deliver it.
 */
public final void dispatchExternalAuthReturn(){
 if(authManager==null) return;
 boolean canDispatch=!offline&&webView!=null&&AppLinkUtils.isAppPath(webView.getUrl());
 SharedPreferences prefs=authManager.prefs;
 if(webView==null||!canDispatch) return;
 String code=prefs.getString("returned","");
 // The stored code must be SHA-256 hex; anything else is left untouched and not sent.
 if(!AppLinkUtils.isSha256Hex(code)) return;
 // For example, returnedAt 1,000,000 and now 1,400,000 differ by 400,000 ms, within the 600,000 ms
 // limit, so the code is sent.
 long returnedAt=prefs.getLong("returnedAt",0L);
 long now=System.currentTimeMillis();
 // A stored sign-in return is only replayed within ten minutes.
 if(returnedAt>0L&&now>=returnedAt&&now-returnedAt<=600000L){
  // The script fires the return event only if the page advertises the app-link-v1 return mode, and
  // yields true or false; ReturnClearCallback gets that result with the code.
  webView.evaluateJavascript("(()=>{if(!window.MrTechSocialAuth||window.MrTechExternalAuth?.returnMode!=='app-link-v1')return false;window.dispatchEvent(new CustomEvent('mrtech-external-auth-return',{detail:{requestCode:"+JSONObject.quote(code)+"}}));return true;})()",new ReturnClearCallback(authManager,code));
  return;
 }
 // A return that is expired, dated in the future or missing its timestamp is erased so it is never
 // replayed.
 prefs.edit().remove("returned").remove("returnedAt").apply();
}

/**
 * Opens the system save picker for a page export. Refusals are reported through postReply as error
 * codes: not in an active workspace, a picker already open or two tickets held, or a download URL
 * that is not an exact suite URL.
 */
public final void startSaveExport(String id,String fileName,String mime,String url,JSONObject initialContext){
 if(!isWorkspaceActive()){postReply(id,null,"demo_export_blocked");return;}
 if(pendingSaveName!=null||pendingFiles.size()>=2){postReply(id,null,"save_picker_busy");return;}
 if(url!=null&&!AppLinkUtils.isExactSuiteUrl(url)){postReply(id,null,"download_url_blocked");return;}
 pendingSaveId=id;
 // Control characters and \ / : * ? " < > | become "_", then leading dots are stripped and the
 // name is capped at 140 chars. E.g. "../a:b.pdf" becomes ".._a_b.pdf" and then "_a_b.pdf"; an
 // empty result falls back to "export".
 String name=fileName==null?"export":fileName.replaceAll("[\\p{Cntrl}\\\\/:*?\"<>|]","_").trim();
 while(name.startsWith(".")) name=name.substring(1);
 if(name.length()>140) name=name.substring(0,140);
 pendingSaveName=name.isEmpty()?"export":name;
 // Only a bare type/subtype of token characters is kept; "text/plain; charset=utf-8" fails on the
 // space and ";" and becomes application/octet-stream.
 pendingSaveMime=mime!=null&&mime.matches("[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+")?mime:"application/octet-stream";
 pendingSaveUrl=url;
 pendingSaveContext=initialContext;
 pendingSaveGeneration=saveGeneration;
 // Request code 41 is matched in onActivityResult. If no picker can start, all pending save fields
 // are cleared so later saves are not blocked as busy.
 try{startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(pendingSaveMime).putExtra(Intent.EXTRA_TITLE,pendingSaveName),41);}
 catch(Exception e){postReply(id,null,"file_picker_unavailable");pendingSaveId=null;pendingSaveName=null;pendingSaveMime=null;pendingSaveUrl=null;pendingSaveContext=null;}
}

@Override public final void onActivityResult(int request,int result,Intent data){
 super.onActivityResult(request,result,data);
 LauncherBridge installer=launcherBridge;
 // Requests 80 to 82 belong to the package installer flow.
 if(request==80||request==81||request==82){
  // Results are ignored unless the installer is busy and the code matches the one it stored.
  // Resetting requestCode to 0 makes a repeat delivery a no-op.
  if(!installer.busy||request!=installer.requestCode)return;
  installer.requestCode=0;
  if(installer.stopped||(request==80&&installer.cancelled)){installer.finishInstall(false,true,null);return;}
  // Request 80 returns from the install-permission screen; the install continues only if the app
  // may now request installs.
  if(request==80){if(installer.activity.getPackageManager().canRequestPackageInstalls()){installer.continueInstall();return;}installer.finishInstall(false,true,null);return;}
  // For 82, success means findTrustedPackage finds nothing; otherwise the package must be found
  // with versionCode at least the pending release's, e.g. 12 against 12 succeeds. Failure is
  // reported as cancelled with no error code.
  try{PackageInfo info=installer.findTrustedPackage(installer.packageId);boolean succeeded=request==82?info==null:info!=null&&LauncherBridge.versionCodeOf(info)>=installer.pendingRelease.getLong("versionCode");installer.finishInstall(succeeded,!succeeded,null);}
  catch(Exception e){installer.finishInstall(false,false,"package_verification_failed");}
  return;
 }
 // File chooser result: multiple picks come through ClipData, one pick through getData, and a
 // cancel leaves null.
 if(request==40&&filePathCallback!=null){
  Uri[] uris=null;
  if(result==RESULT_OK&&data!=null){
   if(data.getClipData()!=null){ClipData clip=data.getClipData();uris=new Uri[clip.getItemCount()];for(int i=0;i<uris.length;i++) uris[i]=clip.getItemAt(i).getUri();}
   else if(data.getData()!=null) uris=new Uri[]{data.getData()};
  }
  filePathCallback.onReceiveValue(uris); filePathCallback=null; return;
 }
 // Only the save picker remains; a result with no open save request is ignored.
 if(request!=41||pendingSaveName==null)return;
 // The request is copied out and cleared first, so every exit below leaves the picker free.
 String replyId=pendingSaveId; String url=pendingSaveUrl; JSONObject context=pendingSaveContext; int generation=pendingSaveGeneration; pendingSaveId=null;pendingSaveName=null;pendingSaveMime=null;pendingSaveUrl=null;pendingSaveContext=null;
 // A save is refused if the activity generation changed or the workspace is no longer active.
 if(generation!=saveGeneration||!isWorkspaceActive()){postReply(replyId,null,"save_context_changed");return;}
 try{
  // With a source URL the download is written into the chosen document. Without one, a random
  // ticket maps to a TempExportHandle and the page gets {ok:true,cancelled:false,ticket}. A cancel
  // answers {ok:false,cancelled:true}.
  if(result==RESULT_OK&&data!=null&&data.getData()!=null){ Uri uri=data.getData(); if(url!=null){runSaveExport(url,uri,replyId,generation,context); return;} String ticket=UUID.randomUUID().toString(); pendingFiles.put(ticket,new TempExportHandle(uri,saveGeneration)); postReply(replyId,resultJson(true,false).put("ticket",ticket),null);} else postReply(replyId,resultJson(false,true),null);
 }catch(Exception e){postReply(replyId,null,"save_failed");}
}

/**
 * Closes every held save target and empties the ticket map.
 */
public final void closePendingFiles(){for(TempExportHandle handle:pendingFiles.values())handle.close();pendingFiles.clear();}

@Override public final void onBackPressed(){
 if(leaving)return;
 // Offline: the WebView replaces the error panel and reloads the launcher, with the same open_app
 // rule as onCreate.
 if(offline){contentFrame.removeAllViews();contentFrame.addView(webView);String app=AppLinkUtils.appIdFromIntent(getIntent());webView.loadUrl(app==null?launcherUrl:launcherUrl+"?open_app="+Uri.encode(app));return;}
 if(!workspaceReady){
  // The English Master tool handles back navigation in its own page script.
  String url=webView.getUrl();boolean englishMaster=false;
  // Any exception while reading the path counts as not being in that tool.
  try{englishMaster=AppLinkUtils.isAppPath(url)&&"/BuildYourBusiness/tools/english-master.php".equals(AppLinkUtils.normalizePath(url));}catch(Exception e){}
  // Outside a ready workspace, back goes through confirmLeave: action 0 when the WebView has
  // history, action 1 otherwise.
  if(!englishMaster){confirmLeave(webView.canGoBack() ? new NavigationAction(this, 0) : new NavigationAction(this, 1));return;}
 }
 leaving = true;
 // The page's navigation object gets first say: the script stores 'waiting' under a fresh random
 // window key, then 'handled' or 'root', and a script error counts as handled. The key,
 // generation, timeout handler and BackResultHandler are passed to ScriptResultCallback to act on
 // that outcome.
 TabIdSupplier tabId = new TabIdSupplier(this, 0); BackResultHandler reply = new BackResultHandler(this, 2); int generation = saveGeneration; String key = "__mrtechBack" + UUID.randomUUID().toString().replace("-", ""); Handler timeout = new Handler(Looper.getMainLooper()); webView.evaluateJavascript("(()=>{const k='"+key+"';window[k]='waiting';Promise.resolve().then(async()=>{const a=window.MrTechNavigation||window.EnglishMasterNavigation||window.MSKLifecycle||window.MrTechWorkspaceLifecycle;return a?.back?await a.back():{handled:!!window.EnglishMasterConfig};}).then(r=>window[k]=r?.handled?'handled':'root').catch(()=>window[k]='handled');})()", new ScriptResultCallback(generation, tabId, reply, webView, key, timeout, 0));
}
/**
 * Native replies can reach the page only over an open port while the launcher page itself is
 * shown.
 */
public final boolean isBridgeReady(){return bridgePort!=null&&isLauncherPage();}
/**
 * True only for the launcher path on an app URL; parse errors give false.
 */
public final boolean isLauncherPage(){if(webView!=null){String u=webView.getUrl();try{if(AppLinkUtils.isAppPath(u)&&"/BuildYourBusiness/launcher.php".equals(AppLinkUtils.normalizePath(u)))return true;}catch(Exception e){}}return false;}

/**
 * True only for https on the bare or www launcher host with no user info, no explicit port and an
 * empty or "/" path. A query does not matter, but an explicit ":443" fails.
 */
public static boolean isSiteRoot(String raw){try{Uri u=Uri.parse(raw);if("https".equals(u.getScheme())&&("vendor.example".equals(u.getHost())||"www.vendor.example".equals(u.getHost()))&&u.getUserInfo()==null&&u.getPort()==-1)return u.getPath()==null||u.getPath().isEmpty()||"/".equals(u.getPath());}catch(Exception e){}return false;}
/**
 * While offline there is no page to consult, so the route loads at once; otherwise the page must
 * agree to be left first.
 */
public final void dispatchRoute(String route){if(webView==null)return;UrlLoadTask action=new UrlLoadTask(this,route,1);if(offline){action.run();return;}confirmLeave(action);}
/**
 * Asks the page whether it may be left, then hands the outcome to DeferredAction, which wraps
 * onReady. With no URL loaded it completes with false at once. The script stores 'ready',
 * 'cancelled' or 'failed' under a random window key. A workspace prepareLeave result must be true,
 * the other lifecycle only needs to not return false, and otherwise a cancelable beforeunload that
 * is prevented triggers a confirm in the page's language.
 */
public final void confirmLeave(Runnable onReady){if(leaving)return;leaving=true;TabIdSupplier tabId=new TabIdSupplier(this,1);DeferredAction afterLeave=new DeferredAction(this,onReady,2);if(webView.getUrl()==null){afterLeave.complete(false);return;}int generation=saveGeneration;String key="__mrtechLeave"+UUID.randomUUID().toString().replace("-","");Handler timeout=new Handler(Looper.getMainLooper());webView.evaluateJavascript("(()=>{const key='"+key+"';window[key]='waiting';Promise.resolve().then(async()=>{if(window.MrTechWorkspaceLifecycle?.prepareLeave)return await MrTechWorkspaceLifecycle.prepareLeave();if(window.MSKLifecycle?.prepareLeave){const result=await MSKLifecycle.prepareLeave();return result!==false;}const event=new Event('beforeunload',{cancelable:true});window.dispatchEvent(event);if(event.defaultPrevented)return confirm(document.documentElement.lang.startsWith('ar')?'توجد تغييرات غير محفوظة. هل تريد الخروج دون حفظ؟ اختر إلغاء للعودة وحفظ العمل.':'Unsaved changes remain. Leave without saving? Cancel to return and save your work.');return true;}).then(ok=>window[key]=ok===true?'ready':'cancelled').catch(()=>window[key]='failed');})()",new ScriptResultCallback(generation,tabId,afterLeave,webView,key,timeout,1));}

public static JSONObject resultJson(boolean ok,boolean cancelled)throws JSONException{return new JSONObject().put("ok",ok).put("cancelled",cancelled);}
/**
 * Only https links with a host and no user info, tel and mailto are opened; anything else, or an
 * unparsable link, is dropped silently.
 */
public final void openExternalLink(String raw){
 try{URI uri=new URI(raw);String scheme=uri.getScheme();boolean https="https".equalsIgnoreCase(scheme)&&uri.getHost()!=null&&uri.getRawUserInfo()==null;boolean phone="tel".equalsIgnoreCase(scheme);boolean mail="mailto".equalsIgnoreCase(scheme);if(!https&&!phone&&!mail)return;}catch(Exception e){return;}
 // tel: links open the dialer instead of placing a call; if no app can handle the link, a
 // localized toast appears.
 try{startActivity(new Intent(raw.startsWith("tel:")?Intent.ACTION_DIAL:Intent.ACTION_VIEW,Uri.parse(raw)));}catch(Exception e){Toast.makeText(this,arabic?"لا يوجد تطبيق لفتح الرابط":"No application can open this link.",Toast.LENGTH_SHORT).show();}
}

/**
 * Cookies, user agent, origin and session key are read here on the main thread, since WebView
 * calls must run there. FileDownloadTask then runs on the background executor with that snapshot
 * and the generation taken when the save began.
 */
public final void runSaveExport(String url,Uri target,String replyId,int generation,JSONObject context){
 String cookies=CookieManager.getInstance().getCookie(url); String transportUserAgent=webView.getSettings().getUserAgentString(); String origin=currentOrigin(); String app=sessionKey; String workspaceCookies=CookieManager.getInstance().getCookie(origin+"/BuildYourBusiness/");backgroundExecutor.execute(new FileDownloadTask(this, context, generation, app, origin, workspaceCookies, url,transportUserAgent,cookies,target,replyId));
}

public final String currentOrigin(){Uri uri=Uri.parse(webView.getUrl());return uri.getScheme()+"://"+uri.getAuthority();}

public final boolean isWorkspaceActive(){return !loading&&workspaceReady&&!offline&&AppLinkUtils.isAppPath(webView.getUrl());}

/**
 * Confirms with the server that an export may be delivered, throwing a SecurityException whose
 * message is the error code. A null context or any failed field check ends with
 * "output_authorization_required".
 */
public final void authorizeExport(JSONObject context,String operation,int generation,String expectedApp,String origin,String cookies)throws IOException,JSONException{
 if(generation!=saveGeneration||loading||!workspaceReady||offline||!expectedApp.equals(sessionKey))throw new SecurityException("save_context_changed");
 if(context!=null){
  HashSet apps=SuiteApps.appIds;
  if(apps.contains(expectedApp)&&expectedApp.equals(context.optString("app"))&&Arrays.asList("save","print").contains(operation)){
   String receipt=context.optString("receipt");
   String csrf=context.optString("csrf");
   long accountId=context.optLong("account_id");
   // The receipt must be 64 lowercase hex chars, the CSRF token 16 to 256 URL-safe chars, the
   // account id at least 1, and cookies non-empty, at most 16384 chars and free of CR and LF,
   // since they go into a request header.
   if(receipt.matches("[a-f0-9]{64}")&&csrf.matches("[A-Za-z0-9_-]{16,256}")&&accountId>=1L&&cookies!=null&&!cookies.isEmpty()&&cookies.length()<=16384&&!cookies.contains("\r")&&!cookies.contains("\n")){
    // Only the two vendor.example https origins may receive the cookies and CSRF token; a port or
    // other host fails here.
    if(!origin.equals("https://www.vendor.example")&&!origin.equals("https://vendor.example"))throw new SecurityException("output_origin_invalid");
    String app=context.optString("app");
    if(!apps.contains(expectedApp)||!expectedApp.equals(app)||!Arrays.asList("save","print").contains(operation)||!receipt.matches("[a-f0-9]{64}")||!csrf.matches("[A-Za-z0-9_-]{16,256}")||accountId<1L||cookies.isEmpty()||cookies.length()>16384||cookies.contains("\r")||cookies.contains("\n"))throw new SecurityException("output_authorization_required");
    if(!origin.equals("https://www.vendor.example")&&!origin.equals("https://vendor.example"))throw new SecurityException("output_origin_invalid");
    // The server must confirm the export before the file is written.
    HttpURLConnection connection=(HttpURLConnection)new URL(origin.concat("/BuildYourBusiness/api/v1/index.php?route=exports/native-delivery")).openConnection();
    // Redirects are not followed, so the cookies and CSRF token are never sent on to another
    // location.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type","application/json");
    connection.setRequestProperty("Accept","application/json");
    connection.setRequestProperty("Cookie",cookies);
    connection.setRequestProperty("Origin",origin);
    connection.setRequestProperty("X-CSRF-Token",csrf);
    try{
     byte[] body=new JSONObject().put("receipt",receipt).put("app",expectedApp).put("operation",operation).put("account_id",accountId).toString().getBytes(StandardCharsets.UTF_8);
     try(OutputStream output=connection.getOutputStream()){output.write(body);}
     // A declared length over 64 KiB fails here; an unknown length reads as -1 and passes, leaving
     // the read loop to enforce the same cap.
     if(connection.getResponseCode()!=200||connection.getContentLengthLong()>65536L)throw new SecurityException("output_authorization_denied");
     ByteArrayOutputStream response=new ByteArrayOutputStream();
     try(InputStream input=connection.getInputStream()){byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1){if(response.size()+read>65536)throw new SecurityException("output_response_invalid");response.write(buffer,0,read);}}
     JSONObject verdict=new JSONObject(response.toString("UTF-8"));
     // The verdict must allow the request and echo the same account id, app and operation that
     // were sent.
     if(!verdict.optBoolean("allowed")||verdict.optLong("account_id")!=accountId||!verdict.optString("app").equals(expectedApp)||!verdict.optString("operation").equals(operation))throw new SecurityException("output_authorization_denied");
    }finally{connection.disconnect();}
    // The state is checked again after the network round trip, because the page or activity may
    // have changed while waiting.
    if(generation!=saveGeneration||loading||!workspaceReady||offline||!expectedApp.equals(sessionKey))throw new SecurityException("save_context_changed");
    return;
   }
  }
 }
 throw new SecurityException("output_authorization_required");
}

public final String readBridgeScript() throws IOException {
 // Reads the whole asset as UTF-8 in 4 KiB chunks; both streams are closed by try-with-resources.
 try(InputStream input=getAssets().open("suite-bridge.js");ByteArrayOutputStream output=new ByteArrayOutputStream()){byte[] buffer=new byte[4096];int read;while((read=input.read(buffer))!=-1)output.write(buffer,0,read);return output.toString(StandardCharsets.UTF_8.name());}
}
/**
 * Sends {"id":…,"value":…} or {"id":…,"error":…} over the bridge port. Replies without an id or an
 * open port are dropped, and posting errors are swallowed.
 */
public final void postReply(String id,Object value,String error){if(id==null||bridgePort==null)return;try{JSONObject reply=new JSONObject();reply.put("id",id);if(error==null)reply.put("value",value);else reply.put("error",error);bridgePort.postMessage(new WebMessage(reply.toString()));}catch(Exception ignored){}}
public final Button createToolbarButton(String glyph, String label){Button button=new Button(this);button.setText(glyph);button.setTextColor(0xffffffff);button.setTextSize(25);button.setAllCaps(false);button.setPadding(0,0,0,0);button.setMinWidth(0);button.setMinimumWidth(0);button.setBackgroundResource(android.R.drawable.list_selector_background);button.setContentDescription(label);button.setTooltipText(label);return button;}
/**
 * Refreshes accessibility labels and tooltips after a language change; the glyphs never change.
 */
public final void updateToolbarLabels(){if(backButton==null)return;backButton.setContentDescription(arabic?"رجوع":"Back");appsButton.setContentDescription(arabic?"تطبيقاتي":"My applications");menuButton.setContentDescription(arabic?"الحساب والخيارات":"Account and options");backButton.setTooltipText(backButton.getContentDescription());appsButton.setTooltipText(appsButton.getContentDescription());menuButton.setTooltipText(menuButton.getContentDescription());}
/**
 * Converts dp to pixels with rounding, e.g. 48 at density 2.75 gives 132.
 */
public final int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
}
