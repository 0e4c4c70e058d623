/*
 * Runs MainActivity in Robolectric's simulated Android and checks its WebView shell: start page
 * and language, link and popup rules, the load-error overlay, the menu, back handling, fullscreen,
 * media permissions, uploads, downloads, data exports and lifecycle cleanup. Each test calls
 * launch first, because it fills controller, activity and web, which the other helpers read. Views
 * are found by walking the decor view tree, WebView callbacks are invoked directly on the clients
 * the activity installed, and idle drains the main looper so that posted work has run before each
 * assertion.
 */
package com.bravaza.engineering;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * From the tests: HOME is the start page, QUEST is a page where leaving asks for confirmation,
   * and PAGE is an ordinary internal page.
   */
  static final String HOME = "https://engineering-portal.example/en", QUEST = "https://primary.example/en/engineering-quest", PAGE = "https://primary.example/en/plant";
  /**
   * Set by launch; a test that recreates the activity must fetch web again, because the new
   * activity builds a new view tree.
   */
  ActivityController<MainActivity> controller; MainActivity activity; WebView web;

  /**
   * setup takes the activity through create, start and resume; the start URL is then pushed into
   * the shadow history so that it counts as a back entry, just like pages opened through at.
   */
  MainActivity launch() {controller = Robolectric.buildActivity(MainActivity.class).setup(); activity = controller.get(); web = find(WebView.class, null); shadowOf(web).pushEntryToHistory(web.getUrl()); return activity;}
  <T extends View> T find(Class<T> type, String text) {return find(activity.getWindow().getDecorView(), type, text);}
  /**
   * Depth-first, pre-order search that returns the first match or null. When text is given the
   * matched view is cast to TextView, so text may only be passed with a TextView type such as
   * Button.
   */
  static <T extends View> T find(View view, Class<T> type, String text) {
    if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) return type.cast(view);
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {T found = find(((ViewGroup) view).getChildAt(i), type, text); if (found != null) return found;}
    return null;
  }
  /**
   * Reads back the client the activity set on the WebView, so tests can invoke its callbacks
   * directly.
   */
  WebViewClient client() {return shadowOf(web).getWebViewClient();}
  WebChromeClient chrome() {return shadowOf(web).getWebChromeClient();}
  /** A page that the WebView opened and committed to its history. */
  void at(String url) {web.loadUrl(url); shadowOf(web).pushEntryToHistory(url); idle();}
  /**
   * Runs every task queued on the paused main looper, including work that background threads
   * posted back.
   */
  static void idle() {shadowOf(Looper.getMainLooper()).idle();}
  /**
   * Polls up to 500 times with 10 ms sleeps, about five seconds, idling the looper between checks
   * so that posted results arrive, and then asserts the condition once more.
   */
  static void await(BooleanSupplier done) throws InterruptedException {for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {Thread.sleep(10); idle();} assertTrue(done.getAsBoolean());}
  /**
   * A GET request with a user gesture and no headers; only the URL and the main-frame flag vary
   * between calls.
   */
  static WebResourceRequest request(String url, boolean mainFrame) {return new WebResourceRequest() {
    public Uri getUrl() {return Uri.parse(url);} public boolean isForMainFrame() {return mainFrame;} public boolean isRedirect() {return false;}
    public boolean hasGesture() {return true;} public String getMethod() {return "GET";} public Map<String, String> getRequestHeaders() {return Map.of();}};}
  /** Opens the menu through its control and picks the item with this title, in any submenu. */
  MenuItem choose(String title) {
    // Opens the menu the way a user does, by clicking the Menu button, and picks up the popup that
    // this click created.
    find(Button.class, "Menu").performClick(); PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    // A disabled item is returned without being clicked, so a test can inspect its state; idle
    // lets the effects of the click run.
    MenuItem item = item(popup.getMenu(), title); if (item.isEnabled()) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item); idle(); return item;
  }
  static MenuItem item(Menu menu, String title) {
    // Searches submenus depth-first; with no matching title it returns null, so a caller that uses
    // the result fails with a NullPointerException.
    for (int i = 0; i < menu.size(); i++) {MenuItem item = menu.getItem(i); if (title.equals(item.getTitle().toString())) return item; MenuItem found = item.hasSubMenu() ? item(item.getSubMenu(), title) : null; if (found != null) return found;}
    return null;
  }
  static Intent clipped(ClipData clip) {Intent data = new Intent(); data.setClipData(clip); return data;}
  /**
   * Expects the overlay's first child to be the TextView that holds the error text.
   */
  static String message(View overlay) {return ((TextView) ((ViewGroup) overlay).getChildAt(0)).getText().toString();}
  Intent started() {return shadowOf(activity).getNextStartedActivity();}
  static AlertDialog dialog() {return (AlertDialog) ShadowDialog.getLatestDialog();}
  /**
   * Clicks a button (positive or negative) on the most recent dialog and then runs whatever that
   * click posted.
   */
  static void press(int which) {dialog().getButton(which).performClick(); idle();}
  /**
   * Records the outcome instead of acting on it: granted stays null until grant is called, and
   * denied becomes true on deny.
   */
  static class Media extends PermissionRequest {
    final String origin; final String[] resources; String[] granted; boolean denied;
    Media(String origin, String... resources) {this.origin = origin; this.resources = resources;}
    public Uri getOrigin() {return Uri.parse(origin);} public String[] getResources() {return resources;} public void grant(String[] resources) {granted = resources;} public void deny() {denied = true;}
  }
  /**
   * createIntent returns null, so the picker intent checked in the upload test is one the activity
   * builds itself.
   */
  static WebChromeClient.FileChooserParams chooser(int mode, String... types) {return new WebChromeClient.FileChooserParams() {
    public int getMode() {return mode;} public String[] getAcceptTypes() {return types;} public boolean isCaptureEnabled() {return false;}
    public CharSequence getTitle() {return null;} public String getFilenameHint() {return null;} public Intent createIntent() {return null;}};}

  @Test public void startLoadsHomeInNarrowedLanguageAndBuildsScreen() {
    launch(); assertEquals(HOME, web.getUrl()); ProgressBar progress = find(ProgressBar.class, null);
    // The progress bar is 3 dp tall, converted with the display density and rounded to whole
    // pixels.
    assertEquals(Math.round(3 * activity.getResources().getDisplayMetrics().density), progress.getLayoutParams().height);
    assertEquals(View.GONE, ((View) find(Button.class, "Retry").getParent()).getVisibility()); assertTrue(find(Button.class, "Menu").isShown());
    Locale device = Locale.getDefault(); Locale.setDefault(Locale.GERMANY);
    // With a device locale that is not offered, the start page stays the English HOME; the default
    // locale is restored even if this check fails.
    try {launch(); assertEquals(HOME, web.getUrl());} finally {Locale.setDefault(device);}
    // A stored language overrides the device locale: ar loads the Arabic start page and turns the
    // layout right-to-left.
    activity.getPreferences(Context.MODE_PRIVATE).edit().putString("language", "ar").commit(); launch();
    assertEquals("https://engineering-portal.example/ar", web.getUrl()); assertEquals(View.LAYOUT_DIRECTION_RTL, find(ProgressBar.class, null).getLayoutDirection());
  }

  @Test public void startAppliesStoredOrientation() {
    // Preferences are written through an activity that has not been set up; getPreferences is
    // keyed by the activity class, so the launched activity reads the same value, and 1 maps to
    // sensor portrait.
    Robolectric.buildActivity(MainActivity.class).get().getPreferences(Context.MODE_PRIVATE).edit().putInt("orientation", 1).commit();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, launch().getRequestedOrientation());
  }

  @Test public void recreationRestoresHistoryAndFullscreen() {
    launch(); at(PAGE); choose("Fullscreen");
    // recreate goes through saved instance state, which restores the page, its back history and
    // fullscreen.
    activity = controller.recreate().get(); web = find(WebView.class, null);
    assertEquals(PAGE, web.getUrl()); assertTrue(web.canGoBack()); assertTrue(((View) web.getParent()).getKeepScreenOn());
  }

  @Test public void linksStayInternalOrOpenElsewhere() {
    launch();
    // An internal main-frame URL is left to the WebView, since false means no override.
    assertFalse(client().shouldOverrideUrlLoading(web, request(PAGE, true)));
    // An outside URL in a subframe is blocked and no app is started, and an ftp link in the main
    // frame is treated the same way.
    assertTrue(client().shouldOverrideUrlLoading(web, request("https://elsewhere.example/a", false))); assertNull(started());
    assertTrue(client().shouldOverrideUrlLoading(web, request("ftp://elsewhere.example/a", true))); assertNull(started());
    // A mailto link is handed to another app through a browsable VIEW intent.
    assertTrue(client().shouldOverrideUrlLoading(web, request("mailto:team@elsewhere.example", true)));
    Intent view = started(); assertEquals(Intent.ACTION_VIEW, view.getAction()); assertTrue(view.hasCategory(Intent.CATEGORY_BROWSABLE)); assertEquals("mailto:team@elsewhere.example", view.getDataString());
    // checkActivities(true) makes startActivity fail when no app can handle the intent, so the tel
    // link leads to the bilingual toast.
    shadowOf(activity.getApplication()).checkActivities(true);
    client().shouldOverrideUrlLoading(web, request("tel:123", true)); assertEquals("No compatible application / لا يوجد تطبيق مناسب", ShadowToast.getTextOfLatestToast());
  }

  @Test public void popupWindowsFollowTheLinkPolicy() {
    // The message carries a WebViewTransport, which the activity fills with the popup WebView it
    // creates.
    launch(); Message message = Message.obtain(new Handler(Looper.getMainLooper())); message.obj = web.new WebViewTransport();
    // Without a user gesture the popup is refused; with one it is accepted and the transport holds
    // the new WebView.
    assertFalse(chrome().onCreateWindow(web, false, false, message));
    assertTrue(chrome().onCreateWindow(web, false, true, message)); WebView popup = ((WebView.WebViewTransport) message.obj).getWebView();
    // The popup's first navigation is loaded in the main WebView instead, and the popup is then
    // destroyed.
    shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, request(PAGE, true)); assertEquals(PAGE, web.getUrl()); assertTrue(shadowOf(popup).wasDestroyCalled());
  }

  @Test public void loadFailuresShowOverlayAndRetry() {
    launch(); ProgressBar progress = find(ProgressBar.class, null); Button retry = find(Button.class, "Retry"); View overlay = (View) retry.getParent();
    chrome().onProgressChanged(web, 40); assertEquals(40, progress.getProgress());
    // An error in a subresource leaves the overlay hidden; only main-frame failures show it.
    client().onReceivedError(web, request("https://primary.example/img.png", false), null); assertEquals(View.GONE, overlay.getVisibility());
    client().onReceivedHttpError(web, request(PAGE, true), new WebResourceResponse("text/html", "utf-8", 404, "Not Found", Map.of(), null));
    // The overlay text ends with the HTTP status, here HTTP 404.
    assertEquals(View.VISIBLE, overlay.getVisibility()); assertTrue(message(overlay).endsWith("HTTP 404"));
    // Retry reloads the failed internal page, and the next page start hides the overlay again.
    retry.performClick(); assertEquals(PAGE, web.getUrl());
    client().onPageStarted(web, PAGE, null); assertEquals(View.GONE, overlay.getVisibility());
    // When the failed main-frame URL is not internal, Retry goes to HOME instead of that URL.
    client().onReceivedError(web, request("https://elsewhere.example/", true), null); assertEquals(View.VISIBLE, overlay.getVisibility());
    retry.performClick(); assertEquals(HOME, web.getUrl());
    // The SSL handler must be cancelled rather than proceeded, and the overlay reports a
    // secure-connection failure; a null SslError is accepted.
    boolean[] cancelled = {false}; client().onReceivedSslError(web, new SslErrorHandler() {public void cancel() {cancelled[0] = true;}}, null);
    assertTrue(cancelled[0]); assertTrue(message(overlay).startsWith("Secure connection failed"));
  }

  @Test public void menuControlOpensGroupedMenuAndAbout() {
    launch(); find(Button.class, "Menu").performClick(); PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu(); assertTrue(shadowOf(popup).isShowing()); Menu menu = popup.getMenu();
    // Five top-level entries; Forward is disabled because nothing lies ahead in the history.
    assertEquals(5, menu.size()); assertNotNull(item(menu, "Open browser")); assertFalse(item(menu, "Forward").isEnabled());
    assertEquals("Plant Studio", menu.getItem(0).getSubMenu().getItem(2).getTitle().toString()); assertEquals(3, menu.getItem(1).getSubMenu().size()); assertEquals(4, menu.getItem(2).getSubMenu().size());
    choose("About"); assertEquals("CATAL 1.5.0", shadowOf(dialog()).getTitle());
  }

  @Test public void navigationAsksOnQuestPagesAndWaitsForExport() {
    // The Engineering Quest item builds its URL from HOME, not from QUEST.
    launch(); choose("Engineering Quest"); assertEquals(HOME + "/engineering-quest", web.getUrl());
    // On a quest page, Home first asks for confirmation; the negative button keeps the page, and a
    // second try confirmed with the positive button loads HOME.
    at(QUEST); choose("Home"); assertEquals(QUEST, web.getUrl()); press(AlertDialog.BUTTON_NEGATIVE); assertEquals(QUEST, web.getUrl());
    choose("Home"); press(AlertDialog.BUTTON_POSITIVE); assertEquals(HOME, web.getUrl());
    // A data download starts an export, and while it is pending Reload is refused with a toast and
    // never reaches the WebView.
    at(PAGE); shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain,hi", "UA", null, "text/plain", 2); choose("Reload");
    assertEquals("Finish or cancel the current export first", ShadowToast.getTextOfLatestToast()); assertEquals(0, shadowOf(web).getReloadInvocations());
  }

  @Test public void languageChoiceStoresReloadsAndTurnsLayout() {
    // The third entry of the language list is Arabic; choosing it stores ar, reloads the Arabic
    // start page and relabels the menu, so the About item is then found by its Arabic title.
    launch(); choose("Language"); shadowOf(dialog()).clickOnItem(2); idle();
    assertEquals("ar", activity.getPreferences(Context.MODE_PRIVATE).getString("language", null)); assertEquals("https://engineering-portal.example/ar", web.getUrl());
    assertEquals(View.LAYOUT_DIRECTION_RTL, find(ProgressBar.class, null).getLayoutDirection()); assertNotNull(choose("حول التطبيق"));
  }

  @Test public void fullscreenOrientationAndBackUnwind() {
    // The WebView's parent carries the keep-screen-on flag that fullscreen mode sets and clears.
    launch(); View area = (View) web.getParent(); at(QUEST);
    // The third orientation choice stores 2 and requests sensor landscape.
    choose("Fullscreen"); assertTrue(area.getKeepScreenOn()); choose("Screen orientation"); shadowOf(dialog()).clickOnItem(2);
    assertEquals(2, activity.getPreferences(Context.MODE_PRIVATE).getInt("orientation", 0)); assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    choose("Exit fullscreen"); assertFalse(area.getKeepScreenOn()); chrome().onShowCustomView(new View(activity), () -> {});
    // Back unwinds one layer at a time: first the custom view, then fullscreen, and only then page
    // history, which on a quest page needs confirmation before goBack runs.
    activity.onBackPressed(); assertEquals(View.VISIBLE, web.getVisibility()); choose("Fullscreen");
    activity.onBackPressed(); assertFalse(area.getKeepScreenOn()); assertEquals(0, shadowOf(web).getGoBackInvocations());
    activity.onBackPressed(); press(AlertDialog.BUTTON_POSITIVE); assertEquals(1, shadowOf(web).getGoBackInvocations());
    // A further back press asks to close the app in three languages, and confirming finishes the
    // activity.
    activity.onBackPressed(); assertEquals("Close CATAL? / Fermer CATAL ? / إغلاق CATAL؟", shadowOf(dialog()).getMessage().toString());
    press(AlertDialog.BUTTON_POSITIVE); assertTrue(activity.isFinishing());
  }

  @Test public void sharingUsesInternalPageElseHome() {
    // Share starts a chooser; the send intent it wraps is in EXTRA_INTENT and carries the page URL
    // as text.
    launch(); choose("Share"); assertEquals(HOME, started().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    at(PAGE); choose("Copy link"); assertEquals(PAGE, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
    choose("Open browser"); assertEquals(PAGE, started().getDataString());
    choose("Downloads"); assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, started().getAction());
    // Under Robolectric, printing can only be observed through output logged under the
    // PrintManager tag.
    choose("Print / PDF"); assertFalse(ShadowLog.getLogsForTag("PrintManager").isEmpty());
  }

  @Test public void customViewCoversPageAndRefusesSecond() {
    launch(); View video = new View(activity); boolean[] hidden = {false, false};
    // While one custom view is shown a second one is refused, and its hide callback is called at
    // once.
    chrome().onShowCustomView(video, () -> hidden[0] = true); chrome().onShowCustomView(new View(activity), () -> hidden[1] = true);
    // The video is placed in the WebView's parent, and the WebView becomes invisible rather than
    // gone.
    assertSame(web.getParent(), video.getParent()); assertEquals(View.INVISIBLE, web.getVisibility()); assertTrue(((View) web.getParent()).getKeepScreenOn());
    assertTrue(hidden[1]); assertFalse(hidden[0]);
    chrome().onHideCustomView(); assertTrue(hidden[0]); assertNull(video.getParent()); assertEquals(View.VISIBLE, web.getVisibility());
  }

  @Test public void mediaRequestAsksAndGrantsOnlyHeld() {
    // preview.example passes UrlPolicy.internal but is not the current page's origin, so its
    // request is denied without asking.
    launch(); at(PAGE); Media other = new Media("https://preview.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE); chrome().onPermissionRequest(other); assertTrue(other.denied);
    Media media = new Media("https://primary.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome().onPermissionRequest(media);
    // Accepting the prompt requests both runtime permissions under request code 402.
    press(AlertDialog.BUTTON_POSITIVE); ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
    assertEquals(402, asked.requestCode); assertEquals(2, asked.requestedPermissions.length);
    // Camera is granted and audio denied (0 and -1), so only the video resource is passed to
    // grant.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA); activity.onRequestPermissionsResult(402, asked.requestedPermissions, new int[]{0, -1});
    assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, media.granted);
    // A request still waiting for an answer is denied once a new page starts.
    Media pending = new Media("https://primary.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome().onPermissionRequest(pending); client().onPageStarted(web, QUEST, null); assertTrue(pending.denied);
  }

  @Test public void uploadKeepsContentUrisFromTheAskingPage() {
    // On the start page the chooser is refused; returning false tells the WebView that the
    // callback will not be used.
    launch(); Uri[][] answer = {null}; assertFalse(chrome().onShowFileChooser(web, files -> answer[0] = files, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE)));
    at(PAGE); assertTrue(chrome().onShowFileChooser(web, files -> answer[0] = files, chooser(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE, "image/*")));
    ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction()); assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)); assertArrayEquals(new String[]{"image/*"}, pick.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    // The result holds one content URI and one file URI; only the content URI reaches the page.
    Uri photo = Uri.parse("content://media/1"); ClipData clip = ClipData.newRawUri("", photo); clip.addItem(new ClipData.Item(Uri.parse("file:///sdcard/2")));
    shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, clipped(clip)); assertArrayEquals(new Uri[]{photo}, answer[0]);
    chrome().onShowFileChooser(web, files -> answer[0] = files, chooser(WebChromeClient.FileChooserParams.MODE_OPEN)); pick = shadowOf(activity).getNextStartedActivityForResult();
    // The page changes before the picker returns, so the callback receives null instead of the
    // picked file.
    web.loadUrl(QUEST); shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo)); assertNull(answer[0]);
  }

  @Test public void downloadsGoToDownloadManagerOrOutside() {
    // The cookie stored for the page's origin must be forwarded with the download request.
    launch(); at(PAGE); CookieManager.getInstance().setCookie("https://primary.example", "session=42");
    shadowOf(web).getDownloadListener().onDownloadStart("https://primary.example/files/report.pdf", "UA", "attachment; filename=\"report (1).pdf\"", "application/pdf", 10);
    ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
    assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("User-Agent", "UA"))); assertTrue(request.getRequestHeaders().contains(android.util.Pair.create("Cookie", "session=42")));
    // The Content-Disposition name report (1).pdf becomes report__1_.pdf, with the space and both
    // parentheses replaced by underscores, behind a numeric prefix and a hyphen.
    assertTrue(request.getDestination().getLastPathSegment().matches("\\d+-report__1_\\.pdf"));
    // A download from a non-internal host opens outside the app; a blob URL asks first and then
    // opens the current page outside instead.
    shadowOf(web).getDownloadListener().onDownloadStart("https://elsewhere.example/a.pdf", "UA", null, null, 1); assertEquals("https://elsewhere.example/a.pdf", started().getDataString());
    shadowOf(web).getDownloadListener().onDownloadStart("blob:https://elsewhere.example/1", "UA", null, null, 1); press(AlertDialog.BUTTON_POSITIVE); assertEquals(PAGE, started().getDataString());
  }

  @Test public void dataExportIsSavedOnceToChosenDocument() throws Exception {
    // The data export is prepared off the main thread, so await polls until the save-document
    // picker is started.
    launch(); at(PAGE); shadowOf(web).getDownloadListener().onDownloadStart("data:text/csv;base64,YSxi", "UA", null, "text/csv", 3);
    await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null); ShadowActivity.IntentForResult save = shadowOf(activity).getNextStartedActivityForResult();
    // The suggested name is a fixed prefix, digits and the extension that DataExport derives from
    // text/csv.
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.intent.getAction()); assertEquals("text/csv", save.intent.getType()); assertTrue(save.intent.getStringExtra(Intent.EXTRA_TITLE).matches("CATAL-\\d+\\.csv"));
    // A second export is refused while the first is still waiting for its save target.
    shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain,x", "UA", null, null, 1); assertEquals("Finish the current file export first", ShadowToast.getTextOfLatestToast());
    // Registering the stream makes the content resolver write the document for this URI into
    // written, so the saved bytes can be compared.
    Uri target = Uri.parse("content://documents/1"); ByteArrayOutputStream written = new ByteArrayOutputStream(); shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
    shadowOf(activity).receiveResult(save.intent, Activity.RESULT_OK, new Intent().setData(target)); await(() -> "File saved".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("a,b", written.toString());
    // An empty data body fails to parse and produces an error dialog titled File export.
    shadowOf(web).getDownloadListener().onDownloadStart("data:text/plain,", "UA", null, null, 0); await(() -> dialog() != null && "File export".equals(shadowOf(dialog()).getTitle().toString()));
  }

  @Test public void lifecycleKeepsScreenStateAndSettlesPending() {
    launch(); View area = (View) web.getParent(); at(PAGE); choose("Fullscreen");
    // Pause clears keep-screen-on and pauses the WebView; resume turns keep-screen-on back on.
    controller.pause(); assertFalse(area.getKeepScreenOn()); assertTrue(shadowOf(web).wasOnPauseCalled());
    controller.resume(); assertTrue(area.getKeepScreenOn());
    // answer starts out non-null, so a null after destroy proves that the chooser callback was
    // settled.
    Uri[][] answer = {new Uri[0]}; chrome().onShowFileChooser(web, files -> answer[0] = files, chooser(WebChromeClient.FileChooserParams.MODE_OPEN));
    Media media = new Media("https://primary.example/", PermissionRequest.RESOURCE_AUDIO_CAPTURE); chrome().onPermissionRequest(media);
    boolean[] hidden = {false}; chrome().onShowCustomView(new View(activity), () -> hidden[0] = true);
    // Destroy settles everything still pending: the chooser receives null, the media request is
    // denied, the custom view is hidden and the WebView is destroyed.
    controller.pause().stop().destroy(); assertNull(answer[0]); assertTrue(media.denied); assertTrue(hidden[0]); assertTrue(shadowOf(web).wasDestroyCalled());
  }
}
