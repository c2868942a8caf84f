// Stand-in for the app container's extension base: the container calls these when it installs
// and removes an extension.
package com.alibaba.ariver.kernel.api.extension;

public interface Extension {
    void onInitialized();

    void onFinalized();
}
