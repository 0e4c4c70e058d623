/*
 * Hosts one portal page in a WebView inside an activity built entirely in code, with a thin
 * progress bar, an error overlay with retry, and a popup menu of navigation, display, sharing and
 * file actions, all labelled through t() in English, French or Arabic. UrlPolicy decides where
 * each URL goes: internal URLs stay in the WebView and others are handed to an external app. Media
 * prompts, file choosers and data-URL exports each keep pending state in fields, and starting a
 * new page clears that state. pageEpoch lets background export work notice the page changed, and
 * onActivityResult routes picker and save results back by request code.
 */
package com.bravaza.engineering;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public final class MainActivity extends Activity {
  /**
   * Request codes that onActivityResult uses to tell the file-chooser result from the
   * save-document result; the media permission request uses the literal 402 on its own.
   */
  private static final int PICK = 401, SAVE_EXPORT = 403;
  private String home, language; private WebView web; private ProgressBar progress; private LinearLayout nativeRoot;
  /**
   * files and filePage hold the pending chooser callback and the URL of the page that asked, so a
   * result is delivered only if the WebView is still on that same URL.
   */
  private View customView; private WebChromeClient.CustomViewCallback customCallback; private ValueCallback<Uri[]> files; private String filePage;
  /**
   * immersive is the fullscreen flag and is saved across recreation; pageEpoch is bumped on every
   * page start; mediaRequest and mediaDialog hold at most one pending camera or microphone prompt.
   */
  private boolean immersive; private int pageEpoch; private PermissionRequest mediaRequest; private AlertDialog mediaDialog;
  /**
   * failedUrl is what the retry button reloads, but only when UrlPolicy calls it internal;
   * otherwise retry goes home.
   */
  private LinearLayout error; private TextView errorMessage; private Button retryButton; private String failedUrl;
  /**
   * exportBusy allows only one data-URL export at a time, from decoding through the save picker to
   * the background write; pendingExport carries the decoded payload between the save intent and
   * its result.
   */
  private FrameLayout area; private DataExport pendingExport; private boolean exportBusy;

  /**
   * Returns the label for the current language, with English for any code other than ar or fr; for
   * example a language of de returns the en argument.
   */
  private String t(String en, String fr, String ar) { return "ar".equals(language) ? ar : "fr".equals(language) ? fr : en; }
  /**
   * home is rebuilt from the language, so this must run before home is loaded. Layout direction
   * changes only once the root exists, because onCreate calls this before any view is built.
   */
  private void setLanguage(String value) { language = value; home = "https://engineering-portal.example/" + language; if (nativeRoot != null) nativeRoot.setLayoutDirection("ar".equals(language) ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR); }
  @Override public void onCreate(Bundle saved) {
    // The stored language defaults to the device locale and is narrowed to ar, fr or en, so a
    // device set to German starts in English.
    super.onCreate(saved); String savedLanguage=getPreferences(MODE_PRIVATE).getString("language",Locale.getDefault().getLanguage()); setLanguage(savedLanguage.equals("ar")?"ar":savedLanguage.equals("fr")?"fr":"en");
    // Applies the stored orientation; the default 0 maps to unspecified, leaving rotation to the device.
    applyOrientation(getPreferences(MODE_PRIVATE).getInt("orientation",0));
    nativeRoot=new LinearLayout(this); nativeRoot.setOrientation(LinearLayout.VERTICAL); nativeRoot.setLayoutDirection("ar".equals(language)?View.LAYOUT_DIRECTION_RTL:View.LAYOUT_DIRECTION_LTR); nativeRoot.setBackgroundColor(Color.rgb(7,27,38));
    // Pads by system bars and cutout, and at the bottom by the larger of the bottom bar and the
    // keyboard, so the page shrinks above the keyboard instead of hiding under it; with a bottom
    // bar of 48 px and a keyboard of 800 px the bottom padding is 800.
    nativeRoot.setOnApplyWindowInsetsListener((view,windowInsets)->{ Insets systemInsets=windowInsets.getInsets(WindowInsets.Type.systemBars()|WindowInsets.Type.displayCutout()); Insets keyboardInsets=windowInsets.getInsets(WindowInsets.Type.ime()); view.setPadding(systemInsets.left,systemInsets.top,systemInsets.right,Math.max(systemInsets.bottom,keyboardInsets.bottom)); return windowInsets; });
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); nativeRoot.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));
    // The frame stacks the WebView, the error overlay and any fullscreen custom view; height 0
    // with weight 1 gives it all the height left under the 3 dp bar.
    area=new FrameLayout(this); nativeRoot.addView(area,new LinearLayout.LayoutParams(-1,0,1)); web = new WebView(this); area.addView(web,new FrameLayout.LayoutParams(-1,-1));
    error=new LinearLayout(this); error.setOrientation(LinearLayout.VERTICAL); error.setGravity(Gravity.CENTER); error.setPadding(dp(24),dp(24),dp(24),dp(24)); error.setBackgroundColor(Color.WHITE);
    errorMessage=new TextView(this); errorMessage.setText(t("Connection unavailable. Check your internet connection.","Connexion indisponible. Vérifiez votre connexion Internet.","تعذر الاتصال. تحقق من اتصال الإنترنت.")); errorMessage.setTextSize(20); errorMessage.setGravity(Gravity.CENTER); error.addView(errorMessage);
    // Retry falls back to home when failedUrl is null or not internal. The overlay starts hidden
    // and is added after the WebView, so when shown it covers the page.
    retryButton=new Button(this); retryButton.setText(t("Retry","Réessayer","إعادة المحاولة")); retryButton.setOnClickListener(v->web.loadUrl(UrlPolicy.internal(failedUrl)?failedUrl:home)); error.addView(retryButton); error.setVisibility(LinearLayout.GONE); area.addView(error,new FrameLayout.LayoutParams(-1,-1));
    // The menu control is added after the overlay, so it shows over it at the top end corner.
    Button menuButton=new Button(this); menuButton.setText(t("Menu","Menu","القائمة")); menuButton.setOnClickListener(v->menu(v)); area.addView(menuButton,new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.END));
    setContentView(nativeRoot); WebSettings s = web.getSettings();
    // JavaScript and DOM storage are on for the portal, while file and content URL access and
    // mixed content are off. Multiple windows are enabled so that onCreateWindow sees popups, but
    // scripts cannot open them automatically.
    s.setUseWideViewPort(true); s.setLoadWithOverviewMode(true); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSafeBrowsingEnabled(true); s.setSupportMultipleWindows(true); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setMediaPlaybackRequiresUserGesture(true); CookieManager.getInstance().setAcceptCookie(true);
    // Third-party cookies are refused for this WebView while first-party cookies are kept.
    CookieManager.getInstance().setAcceptThirdPartyCookies(web,false); web.setWebViewClient(new WebViewClient(){
      // Returning false lets internal URLs load in place. Any other target is consumed, and only a
      // main-frame navigation is passed to openExternal, so an outside navigation in a subframe
      // simply does not happen.
      @Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){ String target=request.getUrl().toString(); if(UrlPolicy.internal(target)) return false; if(request.isForMainFrame()) openExternal(target); return true; }
      // A new page voids whatever belonged to the old one: a pending media prompt is denied, a
      // pending chooser gets null, and the epoch moves on so an export still decoding is dropped.
      @Override public void onPageStarted(WebView view,String url,Bitmap icon){ cancelMedia(); cancelFiles(); pageEpoch++; error.setVisibility(LinearLayout.GONE); progress.setVisibility(ProgressBar.VISIBLE); }
      // Flushing after each page writes the cookies to storage.
      @Override public void onPageFinished(WebView view,String url){ progress.setVisibility(ProgressBar.GONE); CookieManager.getInstance().flush(); }
      // Only main-frame failures show the overlay; a failed image or script leaves the page as it
      // is.
      @Override public void onReceivedError(WebView view,WebResourceRequest request,WebResourceError platformError){ if(request.isForMainFrame())showFailure(request.getUrl().toString(),t("Unable to load this page. Check your connection and retry.","Impossible de charger cette page. Vérifiez votre connexion puis réessayez.","تعذر تحميل الصفحة. تحقق من الاتصال ثم أعد المحاولة.")); }
      // A main-frame status of 400 or more shows the overlay with the code appended, so a 404
      // gives a message ending in HTTP 404.
      @Override public void onReceivedHttpError(WebView view,WebResourceRequest request,WebResourceResponse response){ if(request.isForMainFrame()&&response.getStatusCode()>=400)showFailure(request.getUrl().toString(),t("The server could not open this page. HTTP ","Le serveur ne peut pas ouvrir cette page. HTTP ","تعذر فتح الصفحة من الخادم. HTTP ")+response.getStatusCode()); }
      // The SSL error is always cancelled and never proceeded. Retry then targets the current URL
      // if it is internal, else home.
      @Override public void onReceivedSslError(WebView view,SslErrorHandler handler,SslError error){handler.cancel(); showFailure(UrlPolicy.internal(view.getUrl())?view.getUrl():home,t("Secure connection failed. Check the device date or try again later.","Échec de la connexion sécurisée. Vérifiez la date de l’appareil ou réessayez plus tard.","تعذر إنشاء اتصال آمن. تحقق من تاريخ الجهاز أو حاول لاحقًا."));}
    });
    web.setWebChromeClient(new WebChromeClient(){
      // Moves the horizontal bar between 0 and 100.
      @Override public void onProgressChanged(WebView view,int newProgress){ progress.setProgress(newProgress); }
      // Only one custom view is shown at a time, and a second one is refused by calling its
      // callback at once. The WebView is made invisible rather than removed, so the page
      // underneath is kept.
      @Override public void onShowCustomView(View view,CustomViewCallback callback){ if(customView!=null){callback.onCustomViewHidden();return;} customView=view; customCallback=callback; area.addView(customView,new FrameLayout.LayoutParams(-1,-1)); web.setVisibility(WebView.INVISIBLE); setFullscreen(true); }
      @Override public void onHideCustomView(){ hideCustomView(); }
      @Override public void onPermissionRequest(PermissionRequest request){ askMedia(request); }
      // Clears state only if the cancelled request is the one being prompted, so a late cancel
      // does not dismiss a newer prompt.
      @Override public void onPermissionRequestCanceled(PermissionRequest request){ if(mediaRequest==request)cancelMedia(); }
      // On a non-internal page, returning false declines the chooser. Otherwise any earlier
      // chooser is answered with null first, because each callback must be answered exactly once.
      // MIME filters are added only when the first accept type is non-empty; if no picker app
      // exists, the callback still gets null so the page is not left waiting.
      @Override public boolean onShowFileChooser(WebView view,ValueCallback<Uri[]> callback,FileChooserParams params){ if(!UrlPolicy.internal(view.getUrl()))return false; cancelFiles(); files=callback; filePage=view.getUrl(); Intent i=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE,params.getMode()==FileChooserParams.MODE_OPEN_MULTIPLE); String[] accepted=params.getAcceptTypes(); if(accepted!=null&&accepted.length>0&&!accepted[0].isEmpty())i.putExtra(Intent.EXTRA_MIME_TYPES,accepted); try{startActivityForResult(i,PICK);}catch(ActivityNotFoundException error){cancelFiles();} return true; }
      // A popup opened with a user gesture gets a throwaway WebView whose first navigation is
      // intercepted. An internal target loads in the main WebView, anything else goes to
      // openExternal, and the temporary view is then destroyed. Without a gesture, returning false
      // refuses the window.
      @Override public boolean onCreateWindow(WebView source,boolean dialog,boolean userGesture,Message result){ if(!userGesture)return false; WebView temporary=new WebView(MainActivity.this); temporary.setWebViewClient(new WebViewClient(){@Override public boolean shouldOverrideUrlLoading(WebView view,WebResourceRequest request){String target=request.getUrl().toString(); if(UrlPolicy.internal(target))web.loadUrl(target);else openExternal(target); view.destroy(); return true;}}); ((WebView.WebViewTransport)result.obj).setWebView(temporary); result.sendToTarget(); return true; }
    });
    // Every download goes through download(), which chooses between data-URL export, an external
    // app and DownloadManager.
    web.setDownloadListener((url,agent,disposition,mime,length)->download(url,agent,disposition,mime));
    // Restores back and forward history after recreation; with no saved state, or when restore
    // returns null, home is loaded fresh.
    if(saved==null || web.restoreState(saved)==null)web.loadUrl(home);
    // Only the flag is saved, so the system bars are hidden again here on recreation.
    if(saved!=null&&saved.getBoolean("immersive",false))setFullscreen(true);
  }

  /**
   * goBack unwinds a custom view first, then fullscreen, then history, and only after that offers
   * to close.
   */
  @Override public void onBackPressed(){goBack();}

  /**
   * Converts dp to pixels with rounding; at density 2.75, dp(3) gives 3 × 2.75 + 0.5 = 8.75, so 8
   * px.
   */
  private int dp(int value){return (int)(value*getResources().getDisplayMetrics().density+.5f);}

  /**
   * Each index of the label array is also the item id and order, so the switch below depends on
   * the order of that array.
   */
  private void menu(View anchor){
    PopupMenu popup = new PopupMenu(this, anchor);
    String[] labels={t("Home","Accueil","الرئيسية"),"Engineering Quest","Plant Studio",t("Forward","Suivant","التالي"),t("Reload","Actualiser","تحديث"),
      t(immersive?"Exit fullscreen":"Fullscreen",immersive?"Quitter le plein écran":"Plein écran",immersive?"الخروج من ملء الشاشة":"ملء الشاشة"),t("Open browser","Ouvrir le navigateur","فتح في المتصفح"),t("Share","Partager","مشاركة"),t("Print / PDF","Imprimer / PDF","طباعة / PDF"),
      t("Language","Langue","اللغة"),t("About","À propos","حول التطبيق"),t("Downloads","Téléchargements","التنزيلات"),t("Copy link","Copier le lien","نسخ الرابط"),t("Screen orientation","Orientation de l’écran","اتجاه الشاشة")};
    Menu navigateMenu=popup.getMenu().addSubMenu(t("Navigate","Navigation","التنقل"));
    Menu displayMenu=popup.getMenu().addSubMenu(t("Display & language","Affichage et langue","العرض واللغة"));
    Menu actionsMenu=popup.getMenu().addSubMenu(t("Share & files","Partage et fichiers","المشاركة والملفات"));
    // Sends indices 0 to 4 to Navigate, 5, 9 and 13 to Display, and 7, 8, 11 and 12 to Share and
    // files; only 6 and 10 stay at the top level. For example index 8, Print, lands in Share and
    // files.
    for(int i=0;i<labels.length;i++) (i<=4?navigateMenu:i==5||i==9||i==13?displayMenu:i==7||i==8||i==11||i==12?actionsMenu:popup.getMenu()).add(Menu.NONE,i,i,labels[i]);
    // findItem also searches submenus, so Forward is found under Navigate and greyed out when
    // there is no forward history.
    popup.getMenu().findItem(3).setEnabled(web.canGoForward());
    popup.setOnMenuItemClickListener(item->{
      switch(item.getItemId()){
        case 0:navigate(home);break;
        case 1:navigate(home+"/engineering-quest");break;
        case 2:navigate(home+"/plant-studio");break;
        // Forward history is checked again because it can change while the menu is open.
        case 3:if(web.canGoForward())web.goForward();break;
        // Reload goes through confirmNavigation, so the unsaved-work prompt and the export lock
        // apply to it too.
        case 4:confirmNavigation(()->web.reload());break;
        case 5:setFullscreen(!immersive);break;
        case 6:openExternal(web.getUrl());break;
        // The current URL is shared only if it is internal; otherwise home is shared instead.
        case 7:Intent share=new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,UrlPolicy.internal(web.getUrl())?web.getUrl():home);startActivity(Intent.createChooser(share,"CATAL"));break;
        case 8:((PrintManager)getSystemService(Context.PRINT_SERVICE)).print("CATAL",web.createPrintDocumentAdapter("CATAL"),new PrintAttributes.Builder().build());break;
        case 9:languageMenu();break;
        case 10:new AlertDialog.Builder(this).setTitle("CATAL 1.5.0").setMessage(t("Connected to engineering-portal.example. Internet required. Camera and microphone are requested only when a CATAL page asks to use them. Development-signed Android edition.","Connecté à engineering-portal.example. Internet requis. La caméra et le microphone sont demandés uniquement quand une page CATAL en a besoin. Édition Android signée pour développement.","متصل بموقع engineering-portal.example. يتطلب الإنترنت. تُطلب صلاحية الكاميرا والميكروفون فقط عندما تطلب صفحة CATAL استخدامهما. نسخة Android موقعة للتطوير.")).setPositiveButton(android.R.string.ok,null).show();break;
        case 11:try{startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));}catch(ActivityNotFoundException e){Toast.makeText(this,t("No download application available","Aucune application de téléchargement disponible","لا يوجد تطبيق متاح لعرض التنزيلات"),Toast.LENGTH_LONG).show();}break;
        // The copied link follows the same rule as sharing: the current URL if internal, else
        // home.
        case 12:((ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("CATAL",UrlPolicy.internal(web.getUrl())?web.getUrl():home));Toast.makeText(this,t("Link copied","Lien copié","تم نسخ الرابط"),Toast.LENGTH_SHORT).show();break;
        case 13:orientationMenu();break;
      }
      return true;});
    popup.show();
  }

  /**
   * Maps 1 to sensor portrait, 2 to sensor landscape, and anything else, including 0, to
   * unspecified.
   */
  private void applyOrientation(int orientation){setRequestedOrientation(orientation==1?ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:orientation==2?ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);}
  /**
   * The checked row comes from the stored orientation, and a choice is saved and applied at once;
   * row indices match the codes applyOrientation expects.
   */
  private void orientationMenu(){String[] labels={t("Device setting","Réglage de l’appareil","حسب إعداد الهاتف"),t("Portrait","Portrait","عمودي"),t("Landscape · game / Studio","Paysage · jeu / Studio","أفقي · اللعبة / Studio")};new AlertDialog.Builder(this).setTitle(t("Screen orientation","Orientation de l’écran","اتجاه الشاشة")).setSingleChoiceItems(labels,getPreferences(MODE_PRIVATE).getInt("orientation",0),(dialog,index)->{getPreferences(MODE_PRIVATE).edit().putInt("orientation",index).apply();applyOrientation(index);dialog.dismiss();}).setNegativeButton(t("Cancel","Annuler","إلغاء"),null).show();}

  /**
   * Runs a navigation unless an export is busy, in which case a toast refuses it, since a page
   * change drops an export that is still decoding. On internal pages whose path contains the quest
   * or studio segment it asks first; everywhere else it runs at once.
   */
  private void confirmNavigation(Runnable action){
    if(exportBusy){Toast.makeText(this,t("Finish or cancel the current export first","Terminez ou annulez d’abord l’export en cours","أكمل حفظ الملف الحالي أو ألغِه أولًا"),Toast.LENGTH_SHORT).show();return;}
    // A null URL gives a null path, which skips the prompt.
    String current=web.getUrl(); String path=current==null?null:Uri.parse(current).getPath();
    // The check is a substring test on the path, so any internal path containing either segment
    // triggers the prompt.
    if(UrlPolicy.internal(current)&&path!=null&&(path.contains("engineering-quest")||path.contains("plant-studio")))new AlertDialog.Builder(this).setMessage(t("Leave or reload this page? Save your work on the site first.","Quitter ou recharger cette page ? Enregistrez votre travail sur le site d’abord.","مغادرة الصفحة أو تحديثها؟ احفظ عملك داخل الموقع أولًا.")).setPositiveButton(t("Continue","Continuer","متابعة"),(d,w)->action.run()).setNegativeButton(t("Cancel","Annuler","إلغاء"),null).show();
    else action.run();
  }

  /**
   * Every menu jump passes through the same confirmation and export lock.
   */
  private void navigate(String target){confirmNavigation(()->web.loadUrl(target));}

  /**
   * On confirm, the code is saved, home is rebuilt and loaded. Labels already built keep their old
   * language; menus and dialogs built later use the new one.
   */
  private void languageMenu(){final String[]labels={"English","Français","العربية"};final String[]codes={"en","fr","ar"};new AlertDialog.Builder(this).setTitle(t("Language","Langue","اللغة")).setItems(labels,(d,i)->confirmNavigation(()->{getPreferences(MODE_PRIVATE).edit().putString("language",codes[i]).apply();setLanguage(codes[i]);web.loadUrl(home);}) ).show();}
  private void setFullscreen(boolean enabled){
    // Keeps the screen on while in fullscreen. On leaving it, the progress bar comes back only if
    // a load is still below 100.
    immersive=enabled; area.setKeepScreenOn(enabled); progress.setVisibility(!enabled&&web.getProgress()<100?ProgressBar.VISIBLE:ProgressBar.GONE);
    // Hidden bars can be swiped back briefly; if there is no insets controller, only the flag,
    // screen-on state and bar visibility change.
    WindowInsetsController c=getWindow().getInsetsController(); if(c!=null){c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE); if(enabled)c.hide(WindowInsets.Type.systemBars()); else c.show(WindowInsets.Type.systemBars());}
  }

  /**
   * Fields are cleared before the callback is called, so if that call leads back into
   * onHideCustomView, the null check returns early.
   */
  private void hideCustomView(){ if(customView==null)return; area.removeView(customView); customView=null; web.setVisibility(WebView.VISIBLE); WebChromeClient.CustomViewCallback callback=customCallback; customCallback=null; setFullscreen(false); if(callback!=null)callback.onCustomViewHidden(); }
  /**
   * Takes and clears mediaRequest before denying it, so each request is denied at most once even
   * when this runs several times.
   */
  private void cancelMedia(){PermissionRequest request=mediaRequest;mediaRequest=null;if(mediaDialog!=null){mediaDialog.dismiss();mediaDialog=null;}if(request!=null)request.deny();}
  private void askMedia(PermissionRequest request){
    cancelMedia();
    // Any earlier prompt is denied first; a request whose origin differs from the current page's
    // is denied outright.
    if(!UrlPolicy.sameOrigin(request.getOrigin().toString(),web.getUrl())){request.deny();return;}
    // A request that includes anything other than video or audio capture is denied as a whole, not
    // in part.
    for(String resource:request.getResources()){if(!PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)&&!PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)){request.deny();return;}}
    mediaRequest=request;
    // Allow first checks that the request is still the current one. It then maps video to CAMERA
    // and every other resource, which can only be audio here, to RECORD_AUDIO. Missing permissions
    // are requested with code 402 and finished in completeMedia; if all are already held, it
    // completes at once.
    mediaDialog=new AlertDialog.Builder(this).setTitle(t("CATAL media access","Accès multimédia CATAL","الوصول للكاميرا والميكروفون")).setMessage(request.getOrigin()+"\n\n"+t("Allow the requested camera/microphone access for this page?","Autoriser la caméra ou le microphone demandés par cette page ?","هل تسمح لهذه الصفحة باستخدام الكاميرا أو الميكروفون المطلوب؟")).setPositiveButton(t("Allow","Autoriser","السماح"),(d,w)->{if(mediaRequest!=request)return;ArrayList<String>required=new ArrayList<>();for(String resource:request.getResources()){String permission=PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)?Manifest.permission.CAMERA:Manifest.permission.RECORD_AUDIO;if(checkSelfPermission(permission)!=PackageManager.PERMISSION_GRANTED)required.add(permission);}if(required.isEmpty())completeMedia();else requestPermissions(required.toArray(new String[0]),402);}).setNegativeButton(t("Cancel","Annuler","إلغاء"),(d,w)->cancelMedia()).setOnCancelListener(d->cancelMedia()).create();
    mediaDialog.show();
  }
  /**
   * Grants only the resources whose permission is now held, and checks the origin again in case
   * the page moved during the system prompt. For example, camera allowed but microphone refused
   * grants video alone, and nothing held means deny.
   */
  private void completeMedia(){PermissionRequest request=mediaRequest;mediaRequest=null;if(request==null)return;ArrayList<String>granted=new ArrayList<>();if(UrlPolicy.sameOrigin(request.getOrigin().toString(),web.getUrl()))for(String resource:request.getResources()){String permission=PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)?Manifest.permission.CAMERA:Manifest.permission.RECORD_AUDIO;if(checkSelfPermission(permission)==PackageManager.PERMISSION_GRANTED)granted.add(resource);}if(granted.isEmpty())request.deny();else request.grant(granted.toArray(new String[0]));}
  /**
   * Any result for 402, granted or not, ends in completeMedia, which checks permissions itself.
   */
  @Override public void onRequestPermissionsResult(int requestCode,String[]permissions,int[]results){super.onRequestPermissionsResult(requestCode,permissions,results);if(requestCode==402)completeMedia();}
  /**
   * Only URLs that UrlPolicy accepts as external leave the app, and only through a browsable
   * ACTION_VIEW; anything else is ignored.
   */
  private void openExternal(String url){ if(!UrlPolicy.external(url))return; try{startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));}catch(ActivityNotFoundException e){Toast.makeText(this,"No compatible application / لا يوجد تطبيق مناسب",Toast.LENGTH_LONG).show();}}
  private void download(String url,String agent,String disposition,String mime){
    // A data URL on an internal page is decoded and saved locally instead of downloaded.
    if(url!=null&&url.startsWith("data:")&&UrlPolicy.internal(web.getUrl())){saveDataExport(url);return;}
    // Non-internal URLs open externally when UrlPolicy allows it; otherwise a dialog offers to
    // open the current page in a browser.
    if(!UrlPolicy.internal(url)){if(UrlPolicy.external(url))openExternal(url);else new AlertDialog.Builder(this).setTitle("CATAL").setMessage("For this generated file, open the page in your browser.\nPour ce fichier généré, ouvrez la page dans le navigateur.\nلتنزيل هذا الملف المُنشأ افتح الصفحة في المتصفح.").setPositiveButton("Browser / المتصفح",(d,w)->openExternal(web.getUrl())).setNegativeButton(t("Cancel","Annuler","إلغاء"),null).show();return;}
    // The request carries the WebView's user agent and the site's cookies, so the server sees the
    // same session. The name keeps only letters, digits, dot, underscore and dash, and gets a
    // millisecond-count prefix so repeats do not clash; report (1).pdf becomes report__1_.pdf
    // after the prefix. Any exception shows a failure toast.
    try{DownloadManager.Request request=new DownloadManager.Request(Uri.parse(url));request.addRequestHeader("User-Agent",agent);String cookies=CookieManager.getInstance().getCookie(url);if(cookies!=null)request.addRequestHeader("Cookie",cookies);if(mime!=null)request.setMimeType(mime);String name=URLUtil.guessFileName(url,disposition,mime).replaceAll("[^a-zA-Z0-9._-]","_");request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,System.currentTimeMillis()+"-"+name);request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);((DownloadManager)getSystemService(DOWNLOAD_SERVICE)).enqueue(request);Toast.makeText(this,"Downloading / Téléchargement / جارٍ التنزيل",Toast.LENGTH_LONG).show();}catch(Exception error){Toast.makeText(this,"Download failed / تعذر التنزيل",Toast.LENGTH_LONG).show();}
  }

  /**
   * The order matters: custom view, then fullscreen, then history behind the leave prompt, and
   * only with no history left a close confirmation.
   */
  private void goBack(){ if(customView!=null)hideCustomView(); else if(immersive)setFullscreen(false); else if(web.canGoBack())confirmNavigation(()->web.goBack()); else new AlertDialog.Builder(this).setMessage("Close CATAL? / Fermer CATAL ? / إغلاق CATAL؟").setPositiveButton(android.R.string.ok,(d,w)->finish()).setNegativeButton(t("Cancel","Annuler","إلغاء"),null).show(); }
  /**
   * Save results go to finishExport. Picked files count only if the user confirmed and the WebView
   * is still on the page that asked; several picks are read from ClipData, a single one from
   * getData. At most 32 content-scheme URIs are kept, and if none remain the page gets null. The
   * callback is cleared before it is called, so it is answered once.
   */
  @Override protected void onActivityResult(int request,int result,Intent data){ super.onActivityResult(request,result,data); if(request==SAVE_EXPORT){finishExport(result,data);return;} if(request!=PICK||files==null)return; Uri[]chosen=null; if(result==RESULT_OK&&data!=null&&filePage!=null&&filePage.equals(web.getUrl())){ if(data.getClipData()!=null){int count=Math.min(32,data.getClipData().getItemCount());chosen=new Uri[count];for(int i=0;i<count;i++)chosen[i]=data.getClipData().getItemAt(i).getUri();}else if(data.getData()!=null)chosen=new Uri[]{data.getData()}; } if(chosen!=null){ArrayList<Uri>valid=new ArrayList<>();for(Uri file:chosen)if(file!=null&&ContentResolver.SCHEME_CONTENT.equals(file.getScheme())&&valid.size()<32)valid.add(file);chosen=valid.isEmpty()?null:valid.toArray(new Uri[0]);} ValueCallback<Uri[]>callback=files;files=null;filePage=null;callback.onReceiveValue(chosen); }
  /**
   * Answers a pending chooser with null, as if the user cancelled, and clears it.
   */
  private void cancelFiles(){ValueCallback<Uri[]>callback=files;files=null;filePage=null;if(callback!=null)callback.onReceiveValue(null);}
  /**
   * Also sets the retry label again in the current language, since the language may have changed
   * since onCreate.
   */
  private void showFailure(String url,String message){failedUrl=url;progress.setVisibility(ProgressBar.GONE);errorMessage.setText(message);retryButton.setText(t("Retry","Réessayer","إعادة المحاولة"));error.setVisibility(LinearLayout.VISIBLE);}
  /**
   * The busy flag is set before the worker thread starts, so a second export or a navigation is
   * refused until this one ends.
   */
  private void saveDataExport(final String encoded){
    if(exportBusy){Toast.makeText(this,t("Finish the current file export first","Terminez d’abord l’export en cours","أكمل حفظ الملف الحالي أولًا"),Toast.LENGTH_SHORT).show();return;}
    // Decodes on a worker thread and keeps the epoch from when it started. If the page changed or
    // the activity is finishing, the result is dropped. Otherwise the payload waits in
    // pendingExport while a save picker opens, using DataExport's mime and extension in a
    // time-based title. A parse failure, signalled by IllegalArgumentException, or a missing
    // picker clears the flag and shows the failure dialog.
    exportBusy=true; final int epoch=pageEpoch; new Thread(()->{try{final DataExport export=DataExport.parse(encoded); runOnUiThread(()->{if(isFinishing()||isDestroyed()||epoch!=pageEpoch)exportBusy=false;else{pendingExport=export;Intent save=new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(export.mime).putExtra(Intent.EXTRA_TITLE,"CATAL-"+System.currentTimeMillis()+"."+export.extension);try{startActivityForResult(save,SAVE_EXPORT);}catch(ActivityNotFoundException error){pendingExport=null;exportBusy=false;exportFailure();}}});}catch(IllegalArgumentException error){runOnUiThread(()->{exportBusy=false;if(!isFinishing()&&!isDestroyed())exportFailure();});}},"CATAL-export-decode").start(); }
  /**
   * A cancelled picker ends the export quietly, and a missing payload or non-content target shows
   * the failure dialog. The bytes are written on a worker thread with mode w, and the busy flag is
   * cleared on the UI thread only after the write ends, so no new export can start while writing.
   */
  private void finishExport(int result,Intent data){ final DataExport export=pendingExport; pendingExport=null; if(result!=RESULT_OK||data==null||data.getData()==null){exportBusy=false;return;} final Uri target=data.getData(); if(export==null||!ContentResolver.SCHEME_CONTENT.equals(target.getScheme())){exportBusy=false;exportFailure();return;} new Thread(()->{boolean saved=false; try(OutputStream stream=getContentResolver().openOutputStream(target,"w")){if(stream==null)throw new IOException();stream.write(export.bytes);stream.flush();saved=true;}catch(Exception ignored){} final boolean written=saved; runOnUiThread(()->{exportBusy=false;if(isFinishing()||isDestroyed())return;if(written)Toast.makeText(this,t("File saved","Fichier enregistré","تم حفظ الملف"),Toast.LENGTH_LONG).show();else exportFailure();});},"CATAL-export-write").start(); }
  /**
   * One dialog covers every failed export, whether decoding, opening the picker or writing.
   */
  private void exportFailure(){new AlertDialog.Builder(this).setTitle(t("File export","Export du fichier","حفظ الملف")).setMessage(t("Unable to save this export. Supported data files: PDF, CSV, JSON, TXT, PNG and JPEG, up to 8 MB. Try exporting again or use the browser.","Impossible d’enregistrer cet export. Fichiers data pris en charge : PDF, CSV, JSON, TXT, PNG et JPEG, jusqu’à 8 Mo. Réessayez ou utilisez le navigateur.","تعذر حفظ الملف. يدعم الحفظ المباشر ملفات data بصيغ PDF وCSV وJSON وTXT وPNG وJPEG حتى 8 ميغابايت. أعد التصدير أو استخدم المتصفح.")).setPositiveButton(android.R.string.ok,null).show();}
  /**
   * Saves the fullscreen flag and WebView history, which onCreate reads back.
   */
  @Override protected void onSaveInstanceState(Bundle out){ super.onSaveInstanceState(out); out.putBoolean("immersive",immersive); web.saveState(out); }
  /**
   * Keep-screen-on is dropped while paused, and cookies are flushed in case the process is killed.
   */
  @Override protected void onPause(){super.onPause();area.setKeepScreenOn(false);web.onPause();CookieManager.getInstance().flush();}
  /**
   * Restores keep-screen-on from immersive, matching what setFullscreen set.
   */
  @Override protected void onResume(){super.onResume();if(web!=null){web.onResume();area.setKeepScreenOn(immersive);}}
  /**
   * Settles every pending callback before the WebView goes: the media request is denied, the
   * custom view callback is told, the chooser gets null and the pending export is dropped.
   */
  @Override protected void onDestroy(){cancelMedia();hideCustomView();cancelFiles();pendingExport=null;web.destroy();super.onDestroy();}
}
