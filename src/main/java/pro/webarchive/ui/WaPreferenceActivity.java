/*
 * Shows the settings from the preferences resource and acts on three clickable entries by key,
 * each clearing one kind of stored browsing data.
 */
package pro.webarchive.ui;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import pro.webarchive.R;
import pro.webarchive.core.browser.WaBrowser;
import pro.webarchive.core.browser.WaCookieManager;
import pro.webarchive.dbHelpers.AutocompleteDbHelper;

/**
 * Settings: clearing form data, cookies and the search history.
 */
public class WaPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        String key = preference.getKey();
        // The literal comes first, so a preference without a key falls through to super instead of
        // throwing.
        if ("clear_form_data".equals(key)) {
            WaBrowser.clearFormData(this);
        } else if ("clear_cookies".equals(key)) {
            WaCookieManager.deleteAll(this);
        } else if ("clear_search_history".equals(key)) {
            AutocompleteDbHelper.getInstance().deleteAll(this);
        } else {
            // Any other key, such as a nested screen, keeps the framework's handling.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        // True tells the framework this click was handled here.
        return true;
    }
}
