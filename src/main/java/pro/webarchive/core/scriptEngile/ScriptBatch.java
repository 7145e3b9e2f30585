/*
 * Joins several scripts into one code string for a single run, keeping their order and ending each
 * with a semicolon and a newline.
 */
package pro.webarchive.core.scriptEngile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScriptBatch implements Executable {
    private List<Script> scripts = new ArrayList<>();

    public ScriptBatch(Script... script) {
        // Copies the varargs into a mutable ArrayList so that addScript can still append to it.
        scripts = new ArrayList<>(Arrays.asList(script));
    }

    public ScriptBatch() {
    }

    public void addScript(Script script) {
        scripts.add(script);
    }

    @Override
    public String getCode() {
        StringBuilder b = new StringBuilder();
        for (Script s : scripts) {
            b.append(s.getCode()).append(";\n");
        }
        return b.toString();
    }
}
