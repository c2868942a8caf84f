package com.alipay.mobile.canvasnative;

import com.alipay.mobile.framework.MpaasClassInfo;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public final class R {

    @MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
    public static final class string {
        public static final int app_name = 2130837504;
    }
}
