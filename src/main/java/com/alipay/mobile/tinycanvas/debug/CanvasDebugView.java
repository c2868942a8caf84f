/*
 * Debug overlay that places a CanvasLayoutDebugView behind two small white text lines: one shows
 * canvas version, backend and init time, the other shows frames per second. The caller builds it
 * with a start time and may pass native dump JSON to setCanvasDumpInfo. addDebugView then fills in
 * the info line once and attaches the overlay at full size to the parent, so dump info set later
 * is not shown. updateFpsInfo is meant to be called once per frame; it counts calls and publishes
 * the count after at least a second has passed.
 */
package com.alipay.mobile.tinycanvas.debug;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.antgraphic.misc.CanvasNativeDumpInfo;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.trace.CanvasTraceUtils;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

/**
 * 展示Canvas设备信息界面<br>
 *
 */
@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class CanvasDebugView extends FrameLayout {
    public static ChangeQuickRedirect $Redirect;

    private CanvasLayoutDebugView mCanvasLayoutView;
    private TextView mInfoTv;
    private TextView mFpsTv;
    /**
     * Marks the start of the current fps window; the first window begins when the view is
     * constructed.
     */
    private long mCurrentMillsTime = System.currentTimeMillis();
    private int mFpsCount;
    /**
     * Caller-supplied start time, subtracted from the clock when the info line is built to give
     * the init duration.
     */
    private long mStartTime;
    private CanvasNativeDumpInfo dumpInfo;

    public CanvasDebugView(@NonNull Context context, long startMillisTime) {
        super(context);

        mStartTime = startMillisTime;

        mInfoTv = new TextView(context);
        mInfoTv.setPadding(5, 0, 0, 0);
        mInfoTv.setTextSize(9);
        mInfoTv.setTextColor(Color.WHITE);
        mInfoTv.setText("");

        mFpsTv = new TextView(context);
        mFpsTv.setPadding(5, 0, 0, 0);
        mFpsTv.setTextSize(9);
        mFpsTv.setTextColor(Color.WHITE);
        mFpsTv.setText("");

        // Added first so it is drawn beneath the text column added afterwards.
        mCanvasLayoutView = new CanvasLayoutDebugView(context);
        FrameLayout.LayoutParams bgParam = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(mCanvasLayoutView, bgParam);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.addView(mInfoTv);
        linearLayout.addView(mFpsTv);

        addView(linearLayout);
    }


    public void addDebugView(ViewGroup parent,String canvasTag) {
        if (null != $Redirect
                && PatchProxy.proxy(new Object[]{parent, canvasTag, ViewGroup.class, String.class,
                Void.TYPE}, this, $Redirect, "2").isSupported) {
            return;
        }

        // The info line is built from whatever dump info exists now, so setCanvasDumpInfo must run
        // before this for the backend to appear.
        updateBaseInfo();

        parent.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setCanvasDumpInfo(String dumpInfoJSON) {

        if (null != $Redirect
                && PatchProxy.proxy(dumpInfoJSON, this, $Redirect, "3", String.class, Void.TYPE).isSupported) {
            return;
        }

        try {
            // If parsing fails, the error is logged and any earlier dumpInfo is kept.
            dumpInfo = CanvasNativeDumpInfo.deserialize(dumpInfoJSON);

        } catch (Exception e) {
            TinyLogUtils.e("AntCanvas:Tiny", e);
        }
    }

    private void updateBaseInfo() {
        if (null != $Redirect && PatchProxy.proxy(this, $Redirect, "4", Void.TYPE).isSupported) {
            return;
        }


        String backendType = "";
        if(dumpInfo != null){
            backendType = dumpInfo.usedBackendType;
        }

        // A missing dump, or a missing or empty backend field, is shown as "unknown".
        if (TextUtils.isEmpty(backendType)) {
            backendType = "unknown";
        }

        String version; // 当前版本 存在1.0/2.0两套逻辑
        String method = CanvasTraceUtils.createContextTag;
        // Only the tags "createCanvasContext" and "_createCanvasContext" count as version 1.0; any
        // other tag, null included, is shown as 2.0.
        boolean isCanvas1 = TextUtils.equals(method,
            "createCanvasContext") || TextUtils.equals(method, "_createCanvasContext");

        version = isCanvas1 ? "1.0" : "2.0";

        long endTime = System.currentTimeMillis();
        // Example: start time 1000 and now 1350 gives "NativeCanvas 2.0 (skia, 初始化350 ms)" for a
        // skia dump with a 2.0 tag.
        long initTime = endTime - mStartTime;

        String s = String.format("NativeCanvas %s (%s, 初始化%d ms)", version,backendType, initTime);
        mInfoTv.setText(s);
    }

    public void updateFpsInfo(){
        if (null != $Redirect && PatchProxy.proxy(this, $Redirect, "5", Void.TYPE).isSupported) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // 1s
        if (currentTime - mCurrentMillsTime >= 1000) {
            final String fpsInfo = String.format("fps:%d", this.mFpsCount);

            TinyLogUtils.d("sx dev: ", fpsInfo);

            // post runs the text change on the view's UI thread, so updateFpsInfo can be called
            // from a render thread; the string is captured as final for the Runnable.
            mFpsTv.post(new Runnable() {
                @Override
                public void run() {
                    mFpsTv.setText(fpsInfo);
                }
            });

            this.mFpsCount = 0;
            this.mCurrentMillsTime = currentTime;
        } else {
            this.mFpsCount += 1;
        }
    }
}
