/*
 * Routes a tab's WebView browser-chrome events into the app's own UI through the shared
 * WaPageEngine and its view holder. Full-screen video is shown by laying the page's custom view
 * over the activity's decor view. The previous system UI flags and orientation are saved in fields
 * on show and restored on hide. JavaScript alerts and confirms go into the in-app popup layout,
 * and file chooser requests go to the activity as a result request. New-window requests get a
 * fresh WebView that shares this client, and titles and load progress reach the page model only
 * for the tab they belong to.
 */
package pro.webarchive.core.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import pro.webarchive.R;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.ui.WaBrowserActivity;

public class WaChromeClient extends WebChromeClient {

    /**
     * Callback from the last file chooser request. It is kept until the chooser result comes back
     * and is exposed through getUploadMessage so the code handling that result can deliver the
     * picked file.
     */
    private ValueCallback<Uri> mUploadMessage;

    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;
    /**
     * Captured in onShowCustomView and written back by onHideCustomView, so the activity returns
     * to its state before full-screen playback.
     */
    private int mOriginalOrientation;
    private int mOriginalSystemUiVisibility;

    private WaPageEngine waPageEngine;
    private Activity activity;

    /**
     * True between onShowCustomView and onHideCustomView; read through isFullScreenVideo.
     */
    private boolean fullScreenVideo = false;

    public boolean isFullScreenVideo() {
        return fullScreenVideo;
    }

    public WaChromeClient(WaPageEngine waPageEngine) {
        super();
        this.waPageEngine = waPageEngine;
        // The activity is read from the engine's view holder once, so that holder must already be
        // filled when this client is built.
        this.activity = waPageEngine.waViewHolder.activity;
    }


    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        Log.i("log", "onShowCustomView");
        // if a custom view is already shown, hide it instead of showing the new one
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }

        // The flags and orientation are saved before the steps below change them, which is what
        // lets onHideCustomView restore them.
        mCustomView = view;
        mOriginalSystemUiVisibility = waPageEngine.waViewHolder.activity.getWindow().getDecorView().getSystemUiVisibility();
        mOriginalOrientation = waPageEngine.waViewHolder.activity.getRequestedOrientation();
        mCustomViewCallback = callback;

        FrameLayout decor = (FrameLayout) waPageEngine.waViewHolder.activity.getWindow().getDecorView();
        decor.addView(mCustomView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // Flags are added by API level: on API 16 to 18 only the five full-screen and layout flags
        // are set, and from API 19 immersive mode is added. Below API 16 the value stays 0 and
        // setSystemUiVisibility is skipped.
        int uiOptions = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && uiOptions != 0) {
            waPageEngine.waViewHolder.activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
        }

        waPageEngine.waViewHolder.activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // Hiding the root frame keeps the page controls out of view while the video fills the
        // window.
        waPageEngine.waViewHolder.vRootFrame.setVisibility(View.INVISIBLE);
        fullScreenVideo = true;
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();

        // The custom view is taken off the decor view before the field is cleared, and then the
        // saved flags and orientation go back to the window.
        FrameLayout decor = (FrameLayout) waPageEngine.waViewHolder.activity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        mCustomView = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            waPageEngine.waViewHolder.activity.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        }

        waPageEngine.waViewHolder.activity.setRequestedOrientation(mOriginalOrientation);

        // Tells WebView through its callback that the custom view was hidden; the reference is
        // dropped afterwards so it fires only once.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
        }

        mCustomViewCallback = null;

        waPageEngine.waViewHolder.vRootFrame.setVisibility(View.VISIBLE);
        fullScreenVideo = false;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return mUploadMessage;
    }

    /**
     * The three openFileChooser overloads differ only in the MIME filter: this one and the capture
     * form ask for images, the acceptType form for any type. acceptType and capture are ignored.
     * The picked file arrives in the activity's onActivityResult under request code
     * FILECHOOSER_RESULTCODE.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), WaBrowserActivity.FILECHOOSER_RESULTCODE);
    }


    public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        activity.startActivityForResult(Intent.createChooser(i, "File Browser"), WaBrowserActivity.FILECHOOSER_RESULTCODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(i, "File Chooser"), WaBrowserActivity.FILECHOOSER_RESULTCODE);
    }


    /**
     * Shows a JavaScript alert or confirm in the in-app popup, titled with the page's domain
     * followed by a colon. The close image is hidden so the popup can be left only through OK,
     * which confirms the result, or Cancel, which cancels it; either button hides the popup
     * layout.
     */
    public void resolveCustomAlert(String url, String message, final JsResult result) {
        waPageEngine.waViewHolder.imgClosePopup.setVisibility(View.INVISIBLE);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View alertView = inflater.inflate(R.layout.wa_js_alert, waPageEngine.waViewHolder.layoutPopup, false);
        TextView title = (TextView) alertView.findViewById(R.id.txtAlertTitle);
        title.setText(OtherUtils.getInstance().getDomainName(url) + ":");

        TextView text = (TextView) alertView.findViewById(R.id.txtAlertText);
        text.setText(message);

        Button btnAlertOk = (Button) alertView.findViewById(R.id.btnAlertOk);
        btnAlertOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.confirm();
                waPageEngine.waViewHolder.layoutPopup.setVisibility(View.GONE);
            }
        });

        Button btnAlertCancel = (Button) alertView.findViewById(R.id.btnAlertCancel);
        btnAlertCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.cancel();
                waPageEngine.waViewHolder.layoutPopup.setVisibility(View.GONE);
            }
        });

        // Clearing the container first means only this alert's view is in the popup.
        waPageEngine.waViewHolder.wvPopupContainer.removeAllViews();
        waPageEngine.waViewHolder.wvPopupContainer.addView(alertView);
        waPageEngine.waViewHolder.layoutPopup.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        resolveCustomAlert(url, message, result);
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        resolveCustomAlert(url, message, result);
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (title != null) {
            String trimmedTitle = title.trim();
            if (trimmedTitle.length() != 0) {
                if (waPageEngine.wvPopup != view) {
                    waPageEngine.waPage.setTitle(trimmedTitle);
                }
                super.onReceivedTitle(view, trimmedTitle);
            }
        }
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        Log.i("log", "javascript log:>>>>>>" + "source: " + consoleMessage.sourceId() + "; line: " + consoleMessage.lineNumber() + "; message: " + consoleMessage.message());
        return super.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onProgressChanged(WebView view, int progress) {
        if (view.getUrl() != null && view.getUrl().equals("file:///android_asset/about_blank.html")) {
            return;
        }

        if (waPageEngine.waPage.isActive()) {
            waPageEngine.waPageState.applyPageProgress(progress);
        }
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        WebView childView = new WebView(activity);

        waPageEngine.waPageState.gestured = isUserGesture;
        waPageEngine.setup(view);
        childView.setWebChromeClient(this);
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(childView);
        resultMsg.sendToTarget();

        waPageEngine.waViewHolder.imgStop.setVisibility(View.VISIBLE);
        waPageEngine.waViewHolder.imgReload.setVisibility(View.GONE);

        return true;
    }

    @Override
    public void onCloseWindow(WebView window) {

        if (WaBrowser.isPopupOpened()) {
            waPageEngine.closePopup();
        } else {
            super.onCloseWindow(window);
        }
    }
}
