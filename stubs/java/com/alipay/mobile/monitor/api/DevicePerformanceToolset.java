// Stand-in for the app framework's device performance toolset: reports the level the host set
// (MIDDLE until set).
package com.alipay.mobile.monitor.api;

import android.content.Context;

public class DevicePerformanceToolset {
    public enum LEVEL {
        LOW, MIDDLE, HIGH
    }

    private volatile LEVEL performanceLevel = LEVEL.MIDDLE;

    public LEVEL getPerformanceLevel(Context context) {
        return performanceLevel;
    }

    public void setPerformanceLevel(LEVEL level) {
        performanceLevel = level;
    }
}
