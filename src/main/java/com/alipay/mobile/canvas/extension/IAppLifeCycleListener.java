package com.alipay.mobile.canvas.extension;

import com.alibaba.ariver.app.api.App;
import com.alipay.mobile.framework.MpaasClassInfo;

/**
 * Told by CanvasNebulaExtension when an app is destroyed or resumed.
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public interface IAppLifeCycleListener {
    /**
     * Called with the app that is being destroyed; onAppResume gets the app that came back.
     */
    void onAppDestroy(App app);

    void onAppResume(App app);
}
