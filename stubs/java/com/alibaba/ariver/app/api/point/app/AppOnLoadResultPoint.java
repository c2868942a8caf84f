// Stand-in for the app container's extension point the container calls: onLoadResult(App app, AppLoadResult result).
package com.alibaba.ariver.app.api.point.app;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.app.api.AppLoadResult;
import com.alibaba.ariver.kernel.api.extension.Extension;

public interface AppOnLoadResultPoint extends Extension {
    void onLoadResult(App app, AppLoadResult result);
}
