/*
 * Runs one TinyCanvasWidgetBridge inside a FrameLayout that acts as a container component. The
 * constructor creates the bridge and its CubeJsChannel; createView builds the app environment from
 * page info, adds the native canvas view and applies attrs, styles and events through
 * updateComponentData. The JsMethod methods pack their arguments into maps and forward them to the
 * bridge, which replies through the SimpleJSCallback. measureText instead uses a static offscreen
 * bridge that is created on the first call and shared by every instance. Both destroy paths
 * release the per-instance bridge through dispose.
 */
package com.alipay.mobile.canvas.cube;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.canvas.util.AlipayCanvasUtil;
import com.alipay.mobile.canvas.util.LogUtils;
import com.alipay.mobile.h5container.api.H5Page;
import com.alipay.mobile.nebula.util.H5Utils;
import com.alipay.mobile.nebulax.integration.base.api.NXUtils;
import com.alipay.mobile.tinycanvas.bridge.TinyCanvasWidgetBridge;
import com.alipay.mobile.tinycanvas.misc.TinyAppEnv;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.widget.TinyCanvasWidgetParams;
import com.dalvebex.cube.cubecore.api.SimpleJSCallback;
import com.dalvebex.cube.cubecore.component.utils.CKComponentHelper;
import com.dalvebex.cube.platform.api.JsMethod;
import com.dalvebex.cube.platform.component.ICKComponentProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Cube component that hosts one TinyCanvasWidgetBridge and routes JS methods to it.
 */
public class CubeNativeCanvasController extends FrameLayout implements ICKComponentProtocol {
    private Context context;
    private TinyCanvasWidgetBridge canvasWidget;
    private CubeJsChannel jsChannel;
    //用于cube特殊的measureText单独处理
    private static TinyCanvasWidgetBridge canvasWidgetForMeasureText=null;

    public CubeNativeCanvasController(Context context) {
        super(context);
        this.context = context;
        // Runs in the constructor so that canvasWidget and jsChannel exist before createView or
        // any JS method can use them.
        this.onCreate();
    }

    private void onCreate() {
        LogUtils.i("CubeNCanvasController onCreate: " + this);
        this.canvasWidget = new TinyCanvasWidgetBridge(context);
        this.canvasWidget.setIsCubeTinyApp(true);
        this.jsChannel = new CubeJsChannel();
        // The channel carries the bridge's results and events out to JS; it gets its component
        // data later, in updateComponentData.
        this.canvasWidget.setTinyAppJsChannel(jsChannel);
    }

    public View createView(Map<String, Object> data, View reuseView, int width, int height) {
        // The environment has to exist before createView, because handleComponentData reads it
        // back through getTinyAppEnv.
        TinyAppEnv tinyAppEnv = parseTinyEnvData(data);
        View view = canvasWidget.createView(width, height, tinyAppEnv);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The canvas view fills this container with MATCH_PARENT in both dimensions.
        addView(view, lp);
        // Applies the initial attrs, styles and events, and gives the channel the data it needs
        // for fireEvent.
        updateComponentData(data);
        return this; // 返回容器自身，而不是上面的原生view。
    }

    public float[] sizeOfView(Object obj, Map<String, String> map1, Map<String, Object> map2, int flags, int sysFlags) {
        return null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        LogUtils.i("onAttachedToWindow:" + this);

        if (canvasWidget != null) {
            // Runs on every attach to the window, so it happens only after createView has built
            // the view.
            canvasWidget.tryBindViewEventIfNeed();
        }
    }

    public void updateComponentData(Map<String, Object> data) {
        // data must not be null, since containsKey is called on it directly.
        LogUtils.i("updateComponentData:" + data);

        // 为jsChannel设置最新的组件数据。jsChannel需要用到此数据。
        if (jsChannel != null) {
            jsChannel.setComponentData(data);
        }

        // Each of attrs, events and styles stays null when its key is missing or its value is not
        // a Map, and is passed on as null.
        Map<String, Object> attrs = null;
        if (data.containsKey("attrs")) {
            Object value = data.get("attrs");
            if (value instanceof Map) {
                attrs = (Map<String, Object>) value;
            }
        }
        Map<String, Object> events = null;
        if (data.containsKey("events")) {
            Object value = data.get("events");
            if (value instanceof Map) {
                events = (Map<String, Object>) value;
            }
        }
        Map<String, Object> styles = null;
        if (data.containsKey("styles")) {
            Object value = data.get("styles");
            if (value instanceof Map) {
                styles = (Map<String, Object>) value;
            }
        }
        handleComponentData(styles, attrs, events);
    }

    private TinyAppEnv parseTinyEnvData(Map<String, Object> data) {
        // The page and app instance ids locate the H5Page session, from which the app id, page
        // path and page id are derived; appInstanceId also becomes the app session id.
        Map<String, String> pageInfo = CKComponentHelper.getPageInfo(data);
        String pageInstanceId = pageInfo.get("pageInstanceId");
        String appInstanceId = pageInfo.get("appInstanceId");
        H5Page h5Page = NXUtils.getSessionByCubeId(appInstanceId, pageInstanceId);

        String appId = AlipayCanvasUtil.getAppIdOfH5Page(h5Page);
        String pagePath = AlipayCanvasUtil.getPagePathOfH5Page(h5Page);

        TinyAppEnv tinyAppEnv = new TinyAppEnv();
        tinyAppEnv.setAppSessionId(appInstanceId);
        tinyAppEnv.setAppId(appId);
        tinyAppEnv.setPagePath(pagePath);
        // "DefaultPageId" is used as the fallback page id.
        tinyAppEnv.setPageId(AlipayCanvasUtil.getH5PageWebViewId(h5Page, "DefaultPageId"));

        return tinyAppEnv;
    }

    private void handleComponentData(Map<String, Object> style, Map<String, Object> attrs, Map<String, Object> events) {
        try {
            // Parse or update failures are only logged, so bad component data leaves the canvas on
            // its previous parameters.
            TinyCanvasWidgetParams cvsAttrs = TinyCanvasUtil.parseCanvasParams(style, attrs, events, canvasWidget.getTinyAppEnv());
            canvasWidget.updateCanvas(cvsAttrs);
        } catch (Exception ex) {
            LogUtils.e(ex);
        }
    }

    public void reset() {

    }

    public boolean canReuse() {
        // Always false, so the container never reuses this component.
        return false;
    }

    public void onActivityCreate() {

    }

    public void onActivityStart() {

    }

    public void onActivityPause() {
        LogUtils.i("CubeCanvasController onActivityPause: " + this);
    }

    public void onActivityResume() {
        LogUtils.i("CubeCanvasController onActivityResume: " + this);
    }

    public void onActivityStop() {
    }

    public void onActivityDestroy() {
        // Releases the bridge here as well as in destroy, so either lifecycle path frees it.
        LogUtils.i("CubeCanvasController onActivityDestroy(Real is Fragment): " + this);
        // The widget is released here or, for a single component, in destroy().
        dispose();
    }

    public boolean onActivityBack() {
        return false;
    }

    public void destroy() {
        LogUtils.i("CubeCanvasController onDestroy: " + this);
        dispose();
    }

    private void dispose() {
        // 当前Canvas组件销毁时，释放canvasWidget
        if (canvasWidget != null) {
            this.canvasWidget.dispose();
        }
    }

    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////
    ////////////////以下是JSMethod方法的定义///////////////////

    @JsMethod(uiThread = true)
    public void draw(boolean reserve, Object actions, String callbackId, long enter, Map<String, Object> params, SimpleJSCallback callback) {
        Map<String, Object> extData = new HashMap<>();
        Object jsonDataStr = null;
        // Only String actions are forwarded; anything else, including null, is logged and dropped,
        // and the callback is never invoked.
        if (actions != null && actions instanceof String) {
            jsonDataStr = actions;
        }

        if (jsonDataStr != null) {
            extData.put("reserve", reserve);
            // The callbackId argument is passed on under the protocolVersion key, next to the
            // reserve flag.
            extData.put("protocolVersion", callbackId);
            canvasWidget.draw(jsonDataStr, extData, callback);
        } else {
            LogUtils.w("invalid actions");
        }
    }

    @JsMethod(uiThread = true)
    public void getImageData(float x, float y, float width, float height, SimpleJSCallback fnArgs) {
        // The region arrives as floats and is boxed into the map under the key names the bridge
        // reads.
        Map<String, Object> params = new HashMap<>();
        params.put("x", x);
        params.put("y", y);
        params.put("width", width);
        params.put("height", height);
        canvasWidget.getImageData(params, fnArgs);
    }

    @JsMethod(uiThread = true)
    public void putImageData(String data, float x, float y, float width, float height, SimpleJSCallback fnArgs) {
        try {
            Map<String, Object> params = new HashMap<>();
            // The pixel data arrives as a JSON string and is parsed here, with an empty string
            // becoming null; a parse failure is caught below, so putImageData is skipped and the
            // callback never runs.
            params.put("data", TextUtils.isEmpty(data)? null: JSONObject.parse(data));
            params.put("x", x);
            params.put("y", y);
            params.put("width", width);
            params.put("height", height);
            canvasWidget.putImageData(params, fnArgs);

        } catch (Exception ex) {
            LogUtils.w(ex);
        }
    }

    @JsMethod
    public static JSONObject measureText(String text, String font) {
        Map<String, Object> params = new HashMap<>();
        params.put("font", font);
        params.put("text", text);
        // Lazily creates the shared measuring bridge on the first call; every later call and every
        // controller instance reuses it.
        if(canvasWidgetForMeasureText==null){
            initMeasureTextCanvasWidget();
        }
        return canvasWidgetForMeasureText.measureTextSync(params);
    }

    @JsMethod(uiThread = true)
    public void toTempFilePath(float x, float y, float width, float height, float destWidth, float destHeight, String fileType, float quality, SimpleJSCallback fnArgs) {
        // toTempFilePath and toDataURL build the same parameter map and differ only in which
        // bridge method they call.
        Map<String, Object> params = buildTransformImageParams(x, y, width, height, destWidth, destHeight, fileType, quality);
        canvasWidget.toTempFilePath(params, fnArgs);
    }

    @JsMethod(uiThread = true)
    public void toDataURL(float x, float y, float width, float height, float destWidth, float destHeight, String fileType, float quality, SimpleJSCallback fnArgs) {
        Map<String, Object> params = buildTransformImageParams(x, y, width, height, destWidth, destHeight, fileType, quality);
        canvasWidget.toDataURL(params, fnArgs);
    }

    private Map<String, Object> buildTransformImageParams(float x, float y, float width, float height, float destWidth, float destHeight, String fileType, float quality) {
        Map<String, Object> params = new HashMap<>();
        params.put("x", x);
        params.put("y", y);
        params.put("width", width);
        params.put("height", height);
        params.put("destWidth", destWidth);
        params.put("destHeight", destHeight);
        params.put("fileType", fileType);
        params.put("quality", quality);
        return params;
    }
    /**
     * Builds the shared measuring bridge as a 10x10 offscreen canvas with an empty TinyAppEnv,
     * because it belongs to no page and in this class is used only for measureTextSync.
     */
    private static void initMeasureTextCanvasWidget(){
        // Built on the application context, so it outlives any single component and activity and
        // is never disposed here.
        canvasWidgetForMeasureText = new TinyCanvasWidgetBridge(H5Utils.getContext());
        canvasWidgetForMeasureText.setIsCubeTinyApp(true);
        int w = 10;
        int h = 10;
        canvasWidgetForMeasureText.createView(w, h, new TinyAppEnv());
        TinyCanvasWidgetParams cvsAttrs = new TinyCanvasWidgetParams();
        cvsAttrs.setCanvasWidth(w);
        cvsAttrs.setCanvasHeight(h);
        cvsAttrs.setOffscreen(true);
        canvasWidgetForMeasureText.updateCanvas(cvsAttrs);
    }
}
