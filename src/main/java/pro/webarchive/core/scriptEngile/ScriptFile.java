/*
 * Builds a Script from a bundled asset by passing the asset name up and reading the asset's text.
 */
package pro.webarchive.core.scriptEngile;

import android.content.Context;

import pro.webarchive.misc.OtherUtils;

/**
 * A script whose code is the asset of the given name.
 */
public class ScriptFile extends Script {

    public ScriptFile(Context context, String assetFileName) {
        super(context, assetFileName);
        // Set only after the Script constructor returns, so that constructor sees resultCode
        // unset.
        resultCode = OtherUtils.getInstance().readAssetAsString(context, assetFileName);
    }
}
