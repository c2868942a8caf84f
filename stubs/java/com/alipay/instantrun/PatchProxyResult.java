// Stand-in for the hot-patch tool's proxy result: never supported, so the method's own body runs.
package com.alipay.instantrun;

public class PatchProxyResult {
    public boolean isSupported;
    public Object result;
}
