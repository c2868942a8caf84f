// Stand-in for the canvas engine's process-wide launcher. Nothing is loaded; init records the
// config and answers initResult, which a test may set to drive a failed launch.
package com.alipay.antgraphic;

public class AntGfxLauncher {
    /** Status that init answers; any value other than STATUS_OK/STATUS_INITED is a failure. */
    public static volatile int initResult = InitConfig.STATUS_OK;
    /** Config given to the last init call. */
    public static volatile InitConfig lastConfig;

    public static int init(InitConfig config) {
        lastConfig = config;
        return initResult;
    }

    public static class InitConfig {
        public static final int STATUS_OK = 0;
        public static final int STATUS_INITED = 1;

        public boolean loadSkiaSo;
    }
}
