// Stand-in for the app container's executor kinds.
package com.alibaba.ariver.kernel.common.service.executor;

public enum ExecutorType {
    IO
}
