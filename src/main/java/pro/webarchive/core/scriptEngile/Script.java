/*
 * Base for script sources: subclasses fill resultCode, which getCode returns and setParameter
 * edits in place.
 */
package pro.webarchive.core.scriptEngile;

import android.content.Context;

public abstract class Script implements Executable {
    protected Context context;
    protected String rawFileNameOrCode;
    protected String resultCode;

    @Override
    public String getCode() {
        return resultCode;
    }

    public Script(Context context, String rawFileNameOrCode) {
        this.rawFileNameOrCode = rawFileNameOrCode;
        this.context = context;
    }

    /**
     * Replaces every {key} placeholder in resultCode, so key "id" with value "7" turns "{id}" into
     * "7"; resultCode must already be set.
     */
    public Script setParameter(String key, String value) {
        resultCode = resultCode.replaceAll("\\{" + key + "\\}", value);
        return this;
    }
}
