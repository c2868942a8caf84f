// Stand-in for the hot-patch tool's dispatcher. No patch is installed: every call answers
// "not supported", so the patched method's own body runs.
package com.alipay.instantrun;

public class PatchProxy {
    public static PatchProxyResult proxy(Object... args) {
        return new PatchProxyResult();
    }
}
