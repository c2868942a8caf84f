/*
 * Handles one JS action that asks the WebGL helper to compile a shader ahead of its use.
 * onActionCalled boots the canvas engine for the page's app, then passes the requested shader type
 * and source to GLHelper. The outcome is only logged; no bridge reply is sent, whether compilation
 * succeeds, fails or throws.
 */
package com.alipay.mobile.canvas.tinyapp;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.misc.GLHelper;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.h5container.api.H5BridgeContext;
import com.alipay.mobile.h5container.api.H5Event;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.tinycanvas.CanvasBooter;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class PrecompileWebGLShaderPlugin extends BaseH5Plugin {
    /**
     * Bridge action name
     * */
    private static final String ACTION = "precompileWebGLShader";

    /**
     * When this is set, each method offers its call to PatchProxy under its own index and skips
     * its body if the proxy reports the call as supported.
     */
    public static ChangeQuickRedirect patchRedirect;

    /**
     * Returns true for any action, but only the registered action boots the engine and compiles.
     */
    @Override
    protected boolean onActionCalled(String action, H5Event event, H5BridgeContext bridgeContext, Bundle param) {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{action, event, bridgeContext, param,
                    String.class, H5Event.class, H5BridgeContext.class, Bundle.class, boolean.class}, this, patchRedirect, "1");
            if (proxy.isSupported) {
                return (Boolean) proxy.result;
            }
        }

        TinyLogUtils.i("PrecompileWebGLShaderPlugin onActionCalled: " + action);

        if (TextUtils.equals(action, ACTION)) {
            H5Page h5Page = event.getH5page();
            String appId = TinyCanvasUtil.getAppIdOfH5Page(h5Page);
            // The engine for this app is booted before compiling.
            performLoadAntGfx(appId);

            onPrecompileWebGLShader(event, bridgeContext);
        }
        return true;
    }

    private void performLoadAntGfx(String appId) {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(appId, this, patchRedirect, "4", String.class, void.class);
            if (proxy.isSupported) {
                return;
            }
        }

        // boot the canvas engine for this app if not done yet
        CanvasBooter.initIfNot(appId);
    }

    @Override
    public void onRelease() {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, patchRedirect, "3", void.class);
            if (proxy.isSupported) {
                return;
            }
        }

        TinyLogUtils.i("PrecompileWebGLShaderPlugin onRelease");
        super.onRelease();
    }

    /**
     * No reply is sent on any path, so a caller waiting on this bridge call gets no answer.
     */
    private void onPrecompileWebGLShader(H5Event event, final H5BridgeContext bridgeContext) {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(new Object[]{ event, bridgeContext,
                    H5Event.class, H5BridgeContext.class, void.class }, this, patchRedirect, "2");
            if (proxy.isSupported) {
                return;
            }
        }

        try {
            JSONObject param = event.getParam();

            // Missing keys give null values, which are passed to the helper unchecked.
            String shaderType = param.getString("shaderType");
            String shaderSource = param.getString("shaderSource");

            // compile the shader ahead of use; no result is sent back to JS
            boolean ret = GLHelper.getInstance().precompileShader(shaderType, shaderSource);
            TinyLogUtils.i("onPrecompileWebGLShader:ret=" + ret);
        } catch (Exception e) {
            // Exceptions, including a null param object, are only logged.
            TinyLogUtils.e("AntCanvas:Tiny", e);
        }
    }

    /**
     * Registers the single action name handled above.
     */
    @Override
    protected String[] registerAction() {
        if (patchRedirect != null) {
            PatchProxyResult proxy = PatchProxy.proxy(this, patchRedirect, "5", String[].class);
            if (proxy.isSupported) {
                return (String[]) proxy.result;
            }
        }

        return new String[]{ACTION};
    }
}
