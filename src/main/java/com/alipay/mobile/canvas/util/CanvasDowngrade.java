/*
 * Records canvas failures for a business id and decides whether that id should be downgraded,
 * using a DowngradeService looked up once and cached in a static field. saveAbnormalInfo stores an
 * abnormal entry tagged with DATA_TYPE. shouldDowngrade queries the service with ext values that
 * mirror that entry and turns a nonzero result type into true. Each method first hands its
 * arguments to PatchProxy and, when the proxy result is marked supported, returns that result
 * instead of running its own body.
 */
package com.alipay.mobile.canvas.util;

import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.downgrade.DowngradeInfo;
import com.alipay.mobile.downgrade.DowngradeResult;
import com.alipay.mobile.downgrade.DowngradeService;
import com.alipay.mobile.downgrade.abnormal.Abnormal;
import com.alipay.mobile.framework.LauncherApplicationAgent;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.trace.CanvasTraceUtils;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasDowngrade {
    public static ChangeQuickRedirect instantRunRedirect;
    private static final String DATA_TYPE = "TINY_CANVAS";
    /**
     * Filled on the first getDowngradeService call and reused after that.
     */
    private static DowngradeService sService;

    public static void saveAbnormalInfo(String bizId) {
        if (instantRunRedirect == null || !PatchProxy.proxy(new Object[]{bizId}, null, instantRunRedirect, "2", new Class[]{String.class}, Void.TYPE).isSupported) {
            // The bizId serves as both the entry's biz id and its abnormal data; the time is the
            // current wall-clock milliseconds.
            getDowngradeService().saveAbnormalInfo(new Abnormal.Builder().bizId(bizId).time(System.currentTimeMillis()).abnormalType(DATA_TYPE).abnormalData(bizId).build());
        }
    }

    public static boolean shouldDowngrade(String bizId) {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{bizId}, null, instantRunRedirect, "3", new Class[]{String.class}, Boolean.TYPE);
            if (proxyResult.isSupported) {
                return ((Boolean) proxyResult.result).booleanValue();
            }
        }
        DowngradeService downgradeService = getDowngradeService();
        DowngradeInfo downgradeInfo = new DowngradeInfo();
        downgradeInfo.setBizId(bizId);
        downgradeInfo.setScene(64);
        // These ext keys carry the same type and data values that saveAbnormalInfo writes into its
        // entry.
        downgradeInfo.addExt("abnormalType", DATA_TYPE);
        downgradeInfo.addExt("abnormalData", bizId);
        DowngradeResult downgradeResult = downgradeService.getDowngradeResult(downgradeInfo);
        boolean result = true;
        // Result type 0 gives false; any other value, such as 1, gives true and also traces the
        // service's reason text and logs an error.
        if (downgradeResult.getResultType() != 0) {
            CanvasTraceUtils.traceInitError(bizId, "downgrade", downgradeResult.getResultReasonDesc());
            TinyLogUtils.e("CanvasDowngrade.shouldDowngrade true");
        } else {
            result = false;
        }
        return result;
    }

    private static DowngradeService getDowngradeService() {
        if (instantRunRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[0], null, instantRunRedirect, "1", new Class[0], DowngradeService.class);
            if (proxyResult.isSupported) {
                return (DowngradeService) proxyResult.result;
            }
        }
        // A null lookup leaves sService null, so the next call looks it up again.
        if (sService == null) {
            sService = (DowngradeService) LauncherApplicationAgent.getInstance().getMicroApplicationContext().findServiceByInterface(DowngradeService.class.getName());
        }
        return sService;
    }
}
