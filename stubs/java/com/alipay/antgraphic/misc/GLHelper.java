// Stand-in for the canvas engine's GL helper. There is no GL context: precompileShader records each
// call in calls and accepts a vertex or fragment shader with non-empty source.
package com.alipay.antgraphic.misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GLHelper {
    private static final GLHelper INSTANCE = new GLHelper();

    /** Each call as {shaderType, shaderSource}. */
    public final List<String[]> calls = Collections.synchronizedList(new ArrayList<String[]>());

    public static GLHelper getInstance() {
        return INSTANCE;
    }

    public boolean precompileShader(String shaderType, String shaderSource) {
        calls.add(new String[]{shaderType, shaderSource});
        if (shaderType == null || shaderSource == null || shaderSource.trim().isEmpty()) {
            return false;
        }
        String type = shaderType.toLowerCase();
        return type.contains("vertex") || type.contains("fragment");
    }
}
