// Stand-in for the AOP tool's Runnable hook interface: the wrapped run() body.
package com.alipay.dexaop.stub.java.lang;

public interface Runnable_run__stub {
    void __run_stub();
}
