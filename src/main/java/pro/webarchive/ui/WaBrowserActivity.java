/*
 * Hosts the browser screen. A WaBrowserFragment, added on resume, renders pages through the
 * WaBrowser created here, and a side drawer opens the saved pages, favorites and settings screens.
 * URLs arrive from intents and from the results of the two list screens. Until the browser is
 * ready, an intent URL is parked in urlFromIntent for the fragment to open. The activity also
 * forwards the file chooser result, the menu key and back presses to the browser.
 */
package pro.webarchive.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pro.webarchive.R;
import pro.webarchive.adapters.DrawerLayoutAdapter;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.misc.OtherUtils;
import pro.webarchive.services.BgService;

public class WaBrowserActivity extends FragmentActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private DrawerLayout drawerLayout;
    /**
     * URL waiting for the browser to become ready; WaBrowserFragment.initViews opens it and sets
     * it back to null.
     */
    String urlFromIntent;
    /**
     * Request code under which onActivityResult passes the file chooser's answer to the browser.
     */
    public static final int FILECHOOSER_RESULTCODE = 999;
    /**
     * Browser shared with WaBrowserFragment, which reads this field in initViews. It is assigned
     * before super.onCreate, so it exists before any restored fragment is attached.
     */
    WaBrowser waBrowser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        OtherUtils.getInstance().resolveLocale(this, false);
        waBrowser = new WaBrowser(this);
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            setTheme(android.R.style.Theme_Holo_NoActionBar);
        else
            setTheme(android.R.style.Theme_Black_NoTitleBar);
        setContentView(R.layout.wa_browser_activity);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ListView drawerList = (ListView) findViewById(R.id.left_drawer_list);

        // Row order matters: onItemClick maps positions 0, 1 and 2 to these three entries.
        List<String> items = new ArrayList<>();
        items.add(getResources().getString(R.string.my_saved_pages));
        items.add(getResources().getString(R.string.my_favorites_pages));
        items.add(getResources().getString(R.string.settings));

        drawerList.setAdapter(new DrawerLayoutAdapter(this, R.layout.wa_list_view_item, items));
        drawerLayout.bringToFront();
        drawerList.setClickable(true);
        drawerLayout.setClickable(true);
        drawerList.setOnItemClickListener(this);
        BgService.start(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        resolveIntent(intent);
    }

    /**
     * Fragment in content_frame; resolveResume fills it and onBackPressed reads its drawer.
     */
    private WaBrowserFragment waSearchFragment;

    /**
     * Adds the browser fragment once per activity instance. The null check keeps repeated onResume
     * calls from stacking fragments; a recreated activity takes the fragment its manager restored.
     */
    private void resolveResume() {
        if (waSearchFragment == null)
            waSearchFragment = (WaBrowserFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (waSearchFragment == null) {
            waSearchFragment = new WaBrowserFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.content_frame, waSearchFragment).
                    commit();
            if (waBrowser == null)
                waBrowser = new WaBrowser(this);
        }
    }

    /**
     * An intent without a data URI is ignored. When the browser is ready, the URL opens as a new
     * page unless a page already shows it; otherwise it waits in urlFromIntent.
     */
    public void resolveIntent(Intent intent) {
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String url = uri.toString();
                if (url.startsWith("webarchive://"))
                    url = url.replace("webarchive://", "http://");
                Log.i("log", "resolved intent " + intent);
                if (waBrowser != null && waBrowser.isReady()) {
                    // Clearing the stored intent keeps onResume, which passes getIntent() here
                    // again, from opening the same URL twice.
                    setIntent(null);
                    if (!waBrowser.hasPage(url)) {
                        waBrowser.addPage(url);
                    }
                } else {
                    setIntent(null);
                    urlFromIntent = url;
                }
            }
        }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Saved pages and favorites are started for a result that onActivityResult turns into a
        // page; settings is started without one.
        switch (position) {
            case 0: {
                Intent intent = new Intent(this, WaMyPagesActivity.class);
                startActivityForResult(intent, WaMyPagesActivity.MY_PAGES_REQUEST_RESULT_CODE);
                break;
            }
            case 1: {
                Intent intent = new Intent(this, WaMyFavoritesActivity.class);
                startActivityForResult(intent, WaMyFavoritesActivity.MY_FAVORITES_REQUEST_RESULT_CODE);
                break;
            }
            case 2: {
                Intent intent = new Intent(this, WaPreferenceActivity.class);
                startActivity(intent);
                break;
            }
        }
        // Runs after every row, known or not.
        drawerLayout.closeDrawers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        resolveResume();
        // Let the window show over the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        // Until the fragment's initViews marks the browser ready, a URL from the launch intent is
        // parked rather than opened.
        resolveIntent(getIntent());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("log", "invoked onActivityResult " + requestCode + " " + resultCode + " " + data);
        switch (requestCode) {
            case FILECHOOSER_RESULTCODE:
                Log.i("log", "on file upload");
                // A cancelled or empty pick sends null to the pending upload callback; with no
                // callback waiting, nothing is sent.
                ValueCallback<Uri> uploadMessage = waBrowser.getUploadMessage();
                if (uploadMessage != null) {
                    uploadMessage.onReceiveValue(
                            (data == null || resultCode != RESULT_OK) ? null : data.getData());
                }
                break;

            case WaMyFavoritesActivity.MY_FAVORITES_REQUEST_RESULT_CODE:
                // The list screens signal a pick by returning their request code as the result
                // code, so backing out of them, which yields RESULT_CANCELED, opens nothing.
                if (resultCode == WaMyFavoritesActivity.MY_FAVORITES_REQUEST_RESULT_CODE)
                    if (data != null) {
                        String url = data.getStringExtra("url");
                        if (url != null && url.length() > 0) {
                            waBrowser.addPage(url);
                        }
                    }
                break;
            case WaMyPagesActivity.MY_PAGES_REQUEST_RESULT_CODE:
                if (resultCode == WaMyPagesActivity.MY_PAGES_REQUEST_RESULT_CODE)
                    if (data != null) {
                        String url = data.getStringExtra("url");
                        String origUrl = data.getStringExtra("origUrl");
                        Map<String, Object> extra = new HashMap<>();
                        extra.put("origUrl", origUrl);
                        if (url != null && url.length() > 0)
                            waBrowser.addPage(url, extra);
                    }
                break;
            default:
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        // The menu key toggles the browser drawer and is consumed; other keys get default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            waBrowser.toggleDrawer();
            ret = true;
        } else
            ret = super.onKeyDown(keyCode, event);
        return ret;
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the fragment's open left drawer and stops there.
        if (waSearchFragment != null && waSearchFragment.getDrawer() != null) {
            DrawerLayout drawerLayout = waSearchFragment.getDrawer();
            if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawers();
                Log.i("log", "closed drawer");
                return;
            }
        }
        // Default back handling runs only when resolveOnBackPressed returns true; otherwise the
        // press ends here.
        boolean ret = waBrowser.resolveOnBackPressed();
        if (ret) super.onBackPressed();
    }
}
