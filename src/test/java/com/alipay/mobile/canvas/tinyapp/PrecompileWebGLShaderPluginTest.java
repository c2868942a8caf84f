/*
 * Checks that sending the precompileWebGLShader action through a test page boots the canvas engine
 * and hands the shader type and source, in that order, to the engine as one call that the GL
 * helper records.
 */
package com.alipay.mobile.canvas.tinyapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.misc.GLHelper;
import com.alipay.mobile.canvas.TestHost;
import com.alipay.mobile.tinycanvas.CanvasBooter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrecompileWebGLShaderPluginTest {
    @Before
    public void setUp() {
        TestHost.setUp();
    }

    @Test
    public void precompileHandsTypeAndSourceToTheEngine() {
        String source = "precision mediump float; void main() { gl_FragColor = vec4(1.0); }";
        JSONObject param = new JSONObject();
        param.put("shaderType", "fragment");
        param.put("shaderSource", source);
        // The recorded call list is shared by the whole process, so the test notes its size first
        // and inspects only the entry added at that index.
        List<String[]> calls = GLHelper.getInstance().calls;
        int before = calls.size();
        PluginTestPage page = new PluginTestPage("s-shader");
        page.send(new PrecompileWebGLShaderPlugin(), page, "precompileWebGLShader", param);

        assertTrue(CanvasBooter.hasInited());
        assertArrayEquals(new String[]{"fragment", source}, calls.get(before));
    }
}
