/*
 * Reports canvas failures as log events. Each public method fills a string map of context, tags it
 * with the renderer type, and hands it to traceEvent, which adds the session id under source_appid
 * and sends the event. Rectangle coordinates and request parameters are flattened into one
 * extra_info string by buildMapString. Long free-text values are cut to 1024 characters. The class
 * keeps no state between calls, so its methods can be called in any order.
 */
package com.alipay.mobile.tinycanvas.util;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.common.logging.api.antevent.AntEvent;
import com.alipay.mobile.tinycanvas.backend.TinyCanvasBackend;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TinyTraceUtil {
    /**
     * Event identifiers sent as the event ID; each public trace method sends exactly one of them.
     */
    static final String EVENT_INIT_FAIL = "10203";
    static final String EVENT_WRONG_DIMENSION_FAIL = "10204";
    static final String EVENT_INVALID_CALL = "10205";
    static final String EVENT_INVALID_DRAW_ACTION = "10206";
    static final String EVENT_PROTOCOL_NOT_MATCH = "10207";
    static final String EVENT_MEASURE_TEXT_FAIL = "10208";
    static final String EVENT_PUT_IMAGE_DATA_FAIL = "10209";
    static final String EVENT_GET_IMAGE_DATA_FAIL = "102010";

    static final String EVENT_TO_TEMP_FILE_PATH_FAIL = "102011";
    static final String EVENT_TO_DATA_URL_FAIL = "102012";

    static final String EVENT_LOAD_IMAGE_FAIL = "102013";

    static final String EVENT_CONTEXT_LOST = "102016";


    /**
     * Records the view size the canvas failed to start with, as decimal strings under width and
     * height.
     */
    public static void traceEventInitFail(String sessionId,
                                          String domId,
                                          int viewWidth,
                                          int viewHeight,
                                          boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        extParam.put("width", String.valueOf(viewWidth));
        extParam.put("height", String.valueOf(viewHeight));
        addRenderType(extParam, isCube);

        traceEvent(sessionId, EVENT_INIT_FAIL, extParam);
    }


    public static void traceEventWrongDimensionChange(String sessionId,
                                                      String domId,
                                                      Map<String, String> extParam,
                                                      boolean isCube) {

        // Writes into the caller's map in place, so extParam must be non-null and mutable, and the
        // caller sees the added renderer and dom id entries afterwards.
        addRenderType(extParam, isCube);
        extParam.put("canvas_dome_id", domId);

        traceEvent(sessionId, EVENT_WRONG_DIMENSION_FAIL, extParam);
    }

    public static void traceEventInvalidCall(String sessionId, String domId, String actionType, boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        // A null or empty action becomes an empty string, so the event always carries an action
        // value.
        extParam.put("action", TextUtils.isEmpty(actionType) ? "" : actionType);

        addRenderType(extParam, isCube);

        traceEvent(sessionId, EVENT_INVALID_CALL, extParam);
    }

    public static void traceEventInvalidDrawSubAction(String sessionId,
                                                      String domId,
                                                      String subActionName,
                                                      boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        // Same empty-string substitution as for the action name in traceEventInvalidCall.
        extParam.put("draw_action_name", TextUtils.isEmpty(subActionName) ? "" : subActionName);

        addRenderType(extParam, isCube);

        traceEvent(sessionId, EVENT_INVALID_DRAW_ACTION, extParam);

    }

    public static void traceEventProtocolNotMatch(String sessionId,
                                                  String domId,
                                                  String protocolVersion,
                                                  boolean isCube) {

        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        extParam.put("version", protocolVersion);

        addRenderType(extParam, isCube);

        traceEvent(sessionId, EVENT_PROTOCOL_NOT_MATCH, extParam);
    }

    public static void traceEventMeasureTextFail(String sessionId, String domId, String text, boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        // The text is sent at full length, unlike the 1024-character cap applied to image paths
        // and context-lost info.
        extParam.put("text", text);

        addRenderType(extParam, isCube);

        traceEvent(sessionId, EVENT_MEASURE_TEXT_FAIL, extParam);
    }


    public static void traceEventGetImageDataFail(
            String sessionId,
            String domId,
            TinyCanvasBackend backend,
            int x,
            int y,
            int w,
            int h,
            boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        // backend must be non-null; both the drawing-buffer size and the view size in dp are
        // recorded so the failed rectangle can be compared with them.
        extParam.put("canvas_width", String.valueOf(backend.getCanvasWidth()));
        extParam.put("canvas_height", String.valueOf(backend.getCanvasHeight()));
        extParam.put("width", String.valueOf(backend.getViewWidthInDp()));
        extParam.put("height", String.valueOf(backend.getViewHeightInDp()));
        addRenderType(extParam, isCube);

        Map<String, String> extraInfo = new HashMap<>();
        // The requested rectangle becomes one extra_info string, e.g. x=0, y=0, w=100, h=50 gives
        // x=0|y=0|w=100|h=50, with entries in hash-map order rather than insertion order.
        extraInfo.put("x", String.valueOf(x));
        extraInfo.put("y", String.valueOf(y));
        extraInfo.put("w", String.valueOf(w));
        extraInfo.put("h", String.valueOf(h));
        extParam.put("extra_info", buildMapString(extraInfo));

        traceEvent(sessionId, EVENT_GET_IMAGE_DATA_FAIL, extParam);
    }


    public static void traceEventPutImageDataFail(
            String sessionId,
            String domId,
            int x,
            int y,
            int w,
            int h,
            boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        addRenderType(extParam, isCube);

        Map<String, String> extraInfo = new HashMap<>();
        extraInfo.put("x", String.valueOf(x));
        extraInfo.put("y", String.valueOf(y));
        extraInfo.put("w", String.valueOf(w));
        extraInfo.put("h", String.valueOf(h));
        // Same flattening as for getImageData, but no canvas or view size is recorded because no
        // backend is passed in.
        extParam.put("extra_info", buildMapString(extraInfo));

        traceEvent(sessionId, EVENT_PUT_IMAGE_DATA_FAIL, extParam);
    }

    /**
     * Temp-file and data-URL export failures share traceEventImageToSomeFormat and differ only in
     * event ID.
     */
    public static void traceEventToTempFilePath(String sessionId, String domId, TinyCanvasBackend backend, Object params, String failCode, boolean isCube) {
        traceEventImageToSomeFormat(sessionId, domId, backend, EVENT_TO_TEMP_FILE_PATH_FAIL, params, failCode, isCube);
    }

    public static void traceEventToDataUrl(String sessionId, String domId, TinyCanvasBackend backend, Object params, String failCode, boolean isCube) {
        traceEventImageToSomeFormat(sessionId, domId, backend, EVENT_TO_DATA_URL_FAIL, params, failCode, isCube);
    }


    public static void traceEventCanvasContextLost(String sessionId, String domId, String info) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);

        // Caps info at 1024 characters, e.g. a 3000-character message is sent as its first 1024;
        // null or empty info passes through unchanged.
        int max = 1024;
        extParam.put("info", (!TextUtils.isEmpty(info) && info.length() > max) ? info.substring(0, max) : info);

        traceEvent(sessionId, EVENT_CONTEXT_LOST, extParam);
    }


    private static void traceEventImageToSomeFormat(
            String sessionId,
            String domId,
            TinyCanvasBackend backend,
            String eventId,
            Object params,
            String failCode,
            boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        extParam.put("canvas_width", String.valueOf(backend.getCanvasWidth()));
        extParam.put("canvas_height", String.valueOf(backend.getCanvasHeight()));
        extParam.put("width", String.valueOf(backend.getViewWidthInDp()));
        extParam.put("height", String.valueOf(backend.getViewHeightInDp()));
        extParam.put("fail_code", failCode);

        addRenderType(extParam, isCube);

        // extra_info is added only when params is a JSONObject; null or any other type leaves the
        // key out entirely.
        if (params instanceof JSONObject) {
            JSONObject jo = (JSONObject) params;
            Map<String, String> extraInfo = new HashMap<>();
            for (String key : jo.keySet()) {
                // Each value is converted to text with TinyCanvasUtil.toStr before the entries are
                // joined.
                extraInfo.put(key, TinyCanvasUtil.toStr(jo.get(key)));
            }
            extParam.put("extra_info", buildMapString(extraInfo));
        }

        traceEvent(sessionId, eventId, extParam);
    }

    public static void traceEventImageLoadFail(String sessionId, String domId, String pathOrData, boolean isCube) {
        Map<String, String> extParam = new HashMap<>();

        extParam.put("canvas_dom_id", domId);
        addRenderType(extParam, isCube);
        int max = 1024;
        // Same 1024-character cap as context-lost info, so a long path or inline image data is
        // sent as its first 1024 characters.
        extParam.put("img_url", (!TextUtils.isEmpty(pathOrData) && pathOrData.length() > max) ? pathOrData.substring(0, max) : pathOrData);
        traceEvent(sessionId, EVENT_LOAD_IMAGE_FAIL, extParam);
    }


    /**
     * Builds and sends one event: business type and logger level are fixed for every event from
     * this class, and the session id always travels as source_appid.
     */
    private static void traceEvent(String sessionId, String eventId, Map<String, String> extParam) {
        AntEvent.Builder eventBuilder = new AntEvent.Builder();
        eventBuilder.setEventID(eventId);
        eventBuilder.setBizType("middle");
        eventBuilder.setLoggerLevel(2);
        eventBuilder.addExtParam("source_appid", sessionId);

        // A null or empty map still sends an event that carries only source_appid.
        if (null != extParam && !extParam.isEmpty()) {
            Set<String> keySet = extParam.keySet();
            for (String key : keySet) {
                eventBuilder.addExtParam(key, extParam.get(key));
            }
        }

        AntEvent event = eventBuilder.build();
        event.send();
    }


    /**
     * Joins entries as key=value separated by |, with no trailing separator; a null or empty map
     * gives an empty string.
     */
    private static String buildMapString(Map<String, String> extraInfo) {
        String ret = "";
        if (null != extraInfo && !extraInfo.isEmpty()) {
            List<String> tmpList = new ArrayList<>();
            Set<String> keys = extraInfo.keySet();
            for (String key : keys) {
                tmpList.add(key + "=" + extraInfo.get(key));
            }
            ret = tmpList.isEmpty() ? (ret) : (TextUtils.join("|", tmpList));
        }
        return ret;
    }

    /**
     * Every event is tagged cube or web so failures can be split by renderer.
     */
    private static void addRenderType(Map<String, String> params, boolean isCube) {
        params.put("renderer", isCube ? "cube" : "web");
    }


}
