/*
 * Emits Android trace sections only in debuggable builds, reading that flag lazily in
 * beginSection, so beginSection must run before endSection.
 */
package com.alipay.mobile.canvas.util;

import android.os.Trace;

public class SysTraceUtil {
    private static Boolean isDebuggable = null;

    public static void beginSection(String sectionName) {
        if (isDebuggable == null) {
            isDebuggable = AlipayCanvasUtil.isDebuggable();
        }

        if (isDebuggable) {
            Trace.beginSection(sectionName);
        }
    }

    public static void endSection() {
        if (isDebuggable) {
            Trace.endSection();
        }
    }
}
