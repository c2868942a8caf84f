// Stand-in for the app framework's monitor factory: one monitor context holding the device
// performance toolset.
package com.alipay.mobile.monitor.api;

public class MonitorFactory {
    private static final MonitorContext MONITOR_CONTEXT = new MonitorContext();

    public static MonitorContext getMonitorContext() {
        return MONITOR_CONTEXT;
    }

    public static class MonitorContext {
        private final DevicePerformanceToolset devicePerformanceToolset = new DevicePerformanceToolset();

        public DevicePerformanceToolset getDevicePerformanceToolset() {
            return devicePerformanceToolset;
        }
    }
}
