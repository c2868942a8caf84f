// Stand-in for the app container's extension point the container calls: onAppDestroy(App app).
package com.alibaba.ariver.app.api.point.app;

import com.alibaba.ariver.app.api.App;
import com.alibaba.ariver.kernel.api.extension.Extension;

public interface AppDestroyPoint extends Extension {
    void onAppDestroy(App app);
}
