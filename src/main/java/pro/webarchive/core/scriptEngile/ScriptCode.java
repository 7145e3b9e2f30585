/*
 * A Script whose code is plain text, given to the constructor or later through setCode.
 */
package pro.webarchive.core.scriptEngile;

import android.content.Context;

public class ScriptCode extends Script {
    /**
     * resultCode stays null here until setCode is called.
     */
    public ScriptCode(Context context) {
        super(context, null);
    }

    public ScriptCode(Context context, String code) {
        super(context, code);
        resultCode = code;
    }

    public void setCode(String code) {
        resultCode = code;
    }
}
