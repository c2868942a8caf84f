/*
 * Bridges canvas calls from a script runtime onto a native canvas. commitCanvasCall sends draw
 * calls, which carry compact command strings, into NativeCanvas.flushCommand. Every other call
 * goes through invokeCanvasCommand, which maps the API name through drawCallMap to a sub-action:
 * text measuring, pixel reads and writes, or image export as bytes or a base64 data URL. Shared
 * mutable state is the reused parse buffer, the reused string builder and the frame counter, so
 * calls are expected one at a time. The optional Listener is told before and after each frame
 * flush. dispose destroys the canvas element, while the decoder is released only by a separate
 * destroyCommandDecoder call.
 */
package com.alipay.mobile.tinycanvas.backend;

import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.mobile.tinycanvas.backend.CanvasImageData;
import com.alipay.mobile.tinycanvas.bridge.NativeCanvas;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;
import com.alipay.mobile.tinycanvas.util.TinyTraceUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Overrides the two entry points of BaseCanvasBackend: commitCanvasCall for whole calls with
 * callbacks, and invokeCanvasCommand for direct command execution.
 */
public class TinyCanvasBackend extends BaseCanvasBackend {

    /**
     * These codes are the values that drawCallMap maps API names to, and the switch in
     * invokeCanvasCommand keys on them, so a name absent from the map never reaches the switch.
     */
    public static final int SUBACTION_DRAW_MEASURETEXT = 23;//measureText
    public static final int SUBACTION_DRAW_GETIMAGEDATA = 24;//getImageData
    public static final int SUBACTION_DRAW_PUTIMAGEDATA = 25;//putImageData
    public static final int SUBACTION_DRAW_TOTEMPFILEPATH = 26;//toTempFilePath
    public static final int SUBACTION_DRAW_TODATAURL = 36;//toDataURL

    /**
     * Filled once in the constructor with five names and used as the gate for every non-draw
     * command.
     */
    private Map<String, Integer> drawCallMap;

    /**
     * Wraps the canvas native handle; all flushes, pixel reads and writes, text measuring and size
     * queries go through it.
     */
    private NativeCanvas commandDecoder;
    // Canvas Element Object
    private CanvasElement canvasElement;
    private View hostView;
    private String appId;
    private String domId;

    /**
     * Passed along to every trace event so reports can separate the two app kinds.
     */
    private boolean isCube;

    /**
     * Scratch array handed to parseParams; it starts at 24 slots, and the largest shown key list
     * has 8 names, so the shown callers never regrow it.
     */
    private Object[] actionParamsBuffer;
    /**
     * Reused to build the prefixed frame string; it is cleared before each use and again in
     * dispose.
     */
    private StringBuilder tempStringBuilder;

    private Listener listener;
    /**
     * Counts flushes of non-empty compact command strings; it is only reported in the dispose log.
     */
    private int renderFrameCount;

    /**
     * Reads params.canvas.getNativeHandle() immediately, so params.canvas must be non-null or
     * construction throws a NullPointerException.
     */
    public TinyCanvasBackend(CanvasBackendParams params) {
        this.hostView = params.hostView;
        this.domId = params.domId;
        this.appId = params.appId;
        this.isCube = params.isCubeTinyApp;

        this.actionParamsBuffer = new Object[24];
        this.drawCallMap = new HashMap<String, Integer>();
        this.drawCallMap.put("measureText", SUBACTION_DRAW_MEASURETEXT);
        this.drawCallMap.put("getImageData", SUBACTION_DRAW_GETIMAGEDATA);
        this.drawCallMap.put("putImageData", SUBACTION_DRAW_PUTIMAGEDATA);
        this.drawCallMap.put("toTempFilePath", SUBACTION_DRAW_TOTEMPFILEPATH);
        this.drawCallMap.put("toDataURL", SUBACTION_DRAW_TODATAURL);
        this.tempStringBuilder = new StringBuilder();

        this.canvasElement = params.canvas;
        long canvasNativeHandle = params.canvas.getNativeHandle();

        this.commandDecoder = new NativeCanvas(canvasNativeHandle, params.canvasIdPrefix, appId, domId);
    }

    public void setListener(Listener l) {
        listener = l;
    }

    /**
     * Destroys the canvas element but leaves commandDecoder alive; callers release it separately
     * through destroyCommandDecoder. A second dispose skips the destroy step because canvasElement
     * is nulled.
     */
    public void dispose() {
        TinyLogUtils.i("TinyCanvasBackend dispose, render frames:" + renderFrameCount);

        if (tempStringBuilder != null) {
            tempStringBuilder.setLength(0);
        }

        destroyCanvasView();
    }

    /**
     * No null guard is needed for the field itself, since commandDecoder is set in the constructor
     * and never cleared in this class.
     */
    public void destroyCommandDecoder() {
        commandDecoder.dispose();
    }

    /**
     * Ignored once dispose has nulled canvasElement.
     */
    public void setCanvasDimension(int width, int height) {
        if (canvasElement != null) {
            canvasElement.setDimension(width, height);
        }
    }

    private void destroyCanvasView() {
        if (canvasElement != null) {
            canvasElement.destroy();
            canvasElement = null;
        }
    }

    @Override
    public void commitCanvasCall(CanvasCall canvasCall) {
        if (canvasCall != null && !TextUtils.isEmpty(canvasCall.name)) {
            invokeTinyCanvasCall(canvasCall);
        }
    }

    @Override
    public Object invokeCanvasCommand(CanvasCommand command) {
        JSONObject extParams = null;
        if (command.extParams instanceof JSONObject) {
            extParams = (JSONObject) command.extParams;
        }
        return this.invokeCanvasCommand(
                command.name, command.params, extParams, command.callback);
    }

    private void invokeTinyCanvasCall(CanvasCall canvasCall) {
        if (CanvasCall.isDrawCall(canvasCall)) {
            invokeCanvasDrawCall(canvasCall);
        } else {
            invokeCanvasNotDrawCall(canvasCall);
        }
    }

    private void invokeCanvasDrawCall(CanvasCall canvasCall) {
        // reserve decides whether execCompactCommands prefixes the frame with the size-based
        // segment before flushing.
        boolean reserve = CanvasCall.isDrawCallReserve(canvasCall);

        // Only String or Integer data enter the versioned branch, and only a String under protocol
        // "1" is executed; an Integer payload passes the check but draws nothing, and other data
        // types are just logged.
        if (canvasCall.data instanceof String || canvasCall.data instanceof Integer) {
            String protocolVersion = CanvasCall.getProtocolVersion(canvasCall);
            if (TextUtils.isEmpty(protocolVersion)) {
                // 默认是1
                protocolVersion = "1";
            }
            // Any other version, for example "2", is logged and traced as a protocol mismatch and
            // nothing is drawn.
            if (TextUtils.equals(protocolVersion, "1")) {
                if (canvasCall.data instanceof String) {
                    execCompactCommands((String) canvasCall.data, reserve);
                }
            } else {
                TinyLogUtils.w(String.format("协议版本%s高于客户端支持版本1", protocolVersion));
                TinyTraceUtil.traceEventProtocolNotMatch(appId, domId, protocolVersion, isCube);
            }
        } else {
            TinyLogUtils.w(String.format("json Canvas Commands not support %s", canvasCall));
        }

        // The callback gets null whether or not anything was drawn, including for unsupported data
        // or a mismatched version.
        if (canvasCall.callback != null) {
            canvasCall.callback.onResult(null);
        }
    }

    private void invokeCanvasNotDrawCall(CanvasCall canvasCall) {
        // The call is converted and sent through the public invokeCanvasCommand, so names outside
        // drawCallMap yield a null result plus an invalid-sub-action trace.
        CanvasCommand command = CanvasCall.toCanvasCommand(canvasCall);

        Object result = null;
        result = invokeCanvasCommand(command);

        boolean consumeCallbackAsync = false;
        // 先只支持loadImage

        if (TextUtils.equals("loadImage", canvasCall.name)) {
            consumeCallbackAsync = true;
        }

        // Every other non-draw call reports its result, which may be null, to the callback.
        if (canvasCall.callback != null && !consumeCallbackAsync) {
            canvasCall.callback.onResult(result);
        }
    }

    /**
     * The only caller passes useProtocol true. With true, it returns commands prefixed by a
     * segment built from the canvas size, and a size of zero or less becomes 99999. Example: a
     * 300x150 canvas and commands "X" give "c0,0,300,150;X". With false, it issues a clearRect
     * command and returns an empty string.
     */
    private String commitClearRectOnNotReserve(boolean useProtocol, String commands) {
        String ret = "";
        if (useProtocol) {
            int maxWidth = getCanvasWidth();
            int maxHeight = getCanvasHeight();
            if (maxWidth <= 0) {
                maxWidth = 99999;
            }
            if (maxHeight <= 0) {
                maxHeight = 99999;
            }
            // The builder is shared, so it is reset first to keep the previous frame's text out of
            // the result.
            tempStringBuilder.setLength(0);
            tempStringBuilder.append("c0,0,").append(maxWidth).append(",").append(maxHeight).append(";");
            ret = tempStringBuilder.append(commands).toString();
        } else {
            Object[] args = {0, 0, 0, 0};
            invokeCanvasCommandNoCallback("clearRect", args, null);
        }
        return ret;
    }

    /**
     * Frames with reserve false are flushed with the prefix segment in front of the caller's
     * commands.
     */
    private void execCompactCommands(String commands, boolean reserve) {
        if (!reserve) {
            commands = commitClearRectOnNotReserve(true, commands);
        }

        // Because of the prefix, a non-reserved frame is never empty here, even when the commands
        // are ""; only a reserved empty string reaches the warning branch.
        if (!TextUtils.isEmpty(commands)) {
            // The listener callbacks bracket the flush, and the frame counter is incremented
            // between them.
            dispatchFrameDrawStart(commands, reserve);
            commandDecoder.flushCommand(commands, false, true);
            renderFrameCount++;
            dispatchFrameDrawEnd(commands, reserve);

        } else {
            TinyLogUtils.w("compact协议下command为空");
        }
    }

    /**
     * Flushes an empty command string with the same flags as a frame flush; it is used right after
     * putImageData.
     */
    private void swapBuffer() {
        commandDecoder.flushCommand("", false, true);
    }

    /**
     * Same as invokeCanvasCommand but passes no callback.
     */
    private Object invokeCanvasCommandNoCallback(final String apiName, Object params, JSONObject extParams) {
        return invokeCanvasCommand(apiName, params, extParams, null);
    }

    private Object invokeCanvasCommand(
            final String apiName, Object params, JSONObject extParams, Callback callback) {

        Object result = null;
        // An empty or unknown name returns null after a warning log and a trace event.
        if (TextUtils.isEmpty(apiName) || !drawCallMap.containsKey(apiName)) {
            result = null;
            TinyLogUtils.w("invalid draw sub action: " + apiName);
            TinyTraceUtil.traceEventInvalidDrawSubAction(appId, domId, apiName, isCube);
        } else {
            int paramsLen = 0;
            if (params != null) {
                if (params instanceof Map) {
                    paramsLen = ((Map) params).size();
                } else if (params instanceof JSONArray) {
                    paramsLen = ((JSONArray) params).size();
                } else {
                    paramsLen = ((Object[]) params).length - 1;
                }
            }

            int subDrawType = drawCallMap.get(apiName);
            switch (subDrawType) {
                case SUBACTION_DRAW_MEASURETEXT:
                    // 对应的方法:
                    // measureText
                    Object[] parsedParams = parseParams(params, "text", "font");
                    String text = toStr(parsedParams[0]);
                    String font = toStr(parsedParams[1]);
                    result = commandDecoder.measureText(text, font);
                    break;
                case SUBACTION_DRAW_TOTEMPFILEPATH:
                    // toTempFilePath returns the compressed image bytes, or null when reading or
                    // compressing fails.
                    parsedParams = parseParams(params, "x", "y", "width", "height", "destWidth", "destHeight", "fileType", "quality");
                    result = getImageBytesForFileType(parsedParams, params, "toTempFilePath");
                    break;
                case SUBACTION_DRAW_GETIMAGEDATA:
                    //getImageData和putImageData可接收webView传的非负和负数的宽和高
                    parsedParams = parseParams(params, "x", "y", "width", "height");
                    int x = toInteger(parsedParams[0]);
                    int y = toInteger(parsedParams[1]);
                    int width = toInteger(parsedParams[2]);
                    int height = toInteger(parsedParams[3]);
                    int xOrigin = x;
                    int yOrigin = y;
                    int widthOrigin = width;
                    int heightOrigin = height;
                    Map<String, Object> resultMap = new HashMap<>();
                    if (width < 0) {
                        x = x + width;
                        width = Math.abs(width);
                    }
                    if (height < 0) {
                        y = y + height;
                        height = Math.abs(height);
                    }
                    // The 8192 limit is checked after flipping, so width=-9000 is rejected as
                    // well; the caller gets an error map instead of pixels.
                    if (width > 8192 || height > 8192) {
                        resultMap.put("error", "size exceed 8192");
                        result = resultMap;
                        // The trace reports the values as requested, before any flipping.
                        TinyTraceUtil.traceEventGetImageDataFail(appId, domId, this, xOrigin,
                                yOrigin, widthOrigin, heightOrigin, isCube);
                    } else {
                        CanvasImageData canvasImageData = commandDecoder.getImageData(x, y, width, height);
                        if (canvasImageData != null) {
                            resultMap.put("width", canvasImageData.width);
                            resultMap.put("height", canvasImageData.height);
                            // Each byte is widened to an unsigned int, so byte -1 becomes 255 and
                            // the data array holds values 0 to 255.
                            int[] tmp = new int[canvasImageData.pixels.length];
                            for (int i = 0; i < canvasImageData.pixels.length; i++) {
                                tmp[i] = canvasImageData.pixels[i] & 0xFF;
                            }
                            resultMap.put("data", tmp);
                            result = resultMap;
                        } else {
                            resultMap = new HashMap<>();
                            resultMap.put("error", "get fail: pixels is empty");
                            result = resultMap;
                            TinyLogUtils.i("getImageData fail: pixels is empty");
                            TinyTraceUtil.traceEventGetImageDataFail(appId, domId, this, xOrigin,
                                    yOrigin, widthOrigin, heightOrigin, isCube);
                        }
                    }
                    break;
                case SUBACTION_DRAW_PUTIMAGEDATA:
                    parsedParams = parseParams(params, "x", "y", "width", "height", "dirtyX", "dirtyY", "dirtyWidth", "dirtyHeight");
                    byte[] pixels = null;
                    Object pixelsObj = null;
                    // Pixels come only from a "data" array in a JSONObject or a "data" List in a
                    // Map; JSONObject is tested first because it is also a Map. Any other params
                    // type leaves pixels null and takes the failure branch.
                    if (params instanceof JSONObject) {
                        JSONObject paramsJson = (JSONObject) params;
                        pixelsObj = paramsJson.getJSONArray("data");
                    } else if (params instanceof Map) {
                        Map<String, Object> paramsJson = (Map<String, Object>) params;
                        if (paramsJson.get("data") instanceof List) {
                            pixelsObj = (List<Object>) paramsJson.get("data");
                        }
                    }
                    if (pixelsObj != null) {
                        pixels = new byte[((List) pixelsObj).size()];
                        for (int i = 0; i < ((List) pixelsObj).size(); i++) {
                            Object itemObj = ((List) pixelsObj).get(i);
                            byte item = 0;
                            // A Character or a String's first char is narrowed to a byte, and an
                            // Integer keeps its low 8 bits (255 becomes -1, 256 becomes 0); any
                            // other element type, such as Long or Double, is stored as 0.
                            if (itemObj instanceof Character) {
                                item = (byte) ((Character) itemObj).charValue();
                            } else if (itemObj instanceof String) {
                                item = (byte) ((String) itemObj).charAt(0);
                            } else if (itemObj instanceof Integer) {
                                item = ((Integer) itemObj).byteValue();
                            }
                            pixels[i] = item;
                        }
                    }
                    if (pixels != null) {
                        x = toInteger(parsedParams[0]);
                        y = toInteger(parsedParams[1]);
                        width = toInteger(parsedParams[2]);
                        height = toInteger(parsedParams[3]);
                        int dirtyX = toInteger(parsedParams[4]);
                        int dirtyY = toInteger(parsedParams[5]);
                        int dirtyWidth = toInteger(parsedParams[6]);
                        int dirtyHeight = toInteger(parsedParams[7]);
                        // A dirty width or height of zero or less falls back to the full width or
                        // height; dirtyX and dirtyY are used as given.
                        if (dirtyWidth <= 0) {
                            dirtyWidth = width;
                        }
                        if (dirtyHeight <= 0) {
                            dirtyHeight = height;
                        }
                        CanvasImageData imageData = new CanvasImageData(pixels, width, height);
                        commandDecoder.putImageData(imageData, x, y, dirtyX, dirtyY, dirtyWidth, dirtyHeight);
                        // Flushes the decoder after the write.
                        swapBuffer();
                    } else {
                        TinyLogUtils.i("putImageData fail: pixels is empty");
                        // This failure trace carries zeros for all four coordinates.
                        TinyTraceUtil.traceEventPutImageDataFail(appId, domId, 0, 0, 0, 0, isCube);
                    }
                    break;
                case SUBACTION_DRAW_TODATAURL:
                    result = handleToDataUrl(params);
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Builds a data URL from the same compressed bytes that toTempFilePath produces. When no bytes
     * come back, both base64 and format in the result stay empty strings. When only the base64
     * encoding comes out empty, format is set but base64 stays empty.
     */
    private Map<String, Object> handleToDataUrl(Object params) {
        StringBuilder outSb = new StringBuilder();//拼接的字符串
        String realOutFileType = "";//传递出来的真实图片类型
        String prefix = "";//拼接base64前的字符串
        String base64 = "";//拼接后的字符串
        String outFileType = "";//传入的图片类型
        Object[] parsedParams = parseParams(params, "x", "y", "width", "height", "destWidth",
                "destHeight", "fileType", "quality");
        if (parsedParams.length >= 7) {
            outFileType = toStr(parsedParams[6]);
        }
        outFileType = formatOutImageFileType(outFileType);
        byte[] outBytes = getImageBytesForFileType(parsedParams, params, "toDataURL");
        if (outBytes != null && outBytes.length > 0) {
            // formatOutImageFileType returns only "png" or "jpg", so one branch always matches.
            // Example: "jpg" produces a string starting "data:image/jpeg;base64,".
            if (TextUtils.equals(outFileType, "png")) {
                realOutFileType = "image/png";
            } else if (TextUtils.equals(outFileType, "jpg")) {
                realOutFileType = "image/jpeg";
            }
            prefix = "data:" + realOutFileType + ";base64,";

            // NO_WRAP keeps the encoded text free of line breaks, so it can be joined straight
            // onto the prefix.
            String base64Str = Base64.encodeToString(outBytes, Base64.NO_WRAP);
            if (!TextUtils.isEmpty(base64Str)) {
                outSb.append(prefix);
                outSb.append(base64Str);
                base64 = outSb.toString();
            } else {
                TinyLogUtils.i("handleToDataUrl toBase64 fail");
                TinyTraceUtil.traceEventToTempFilePath(appId, domId, this, params, "3", isCube);
            }
        }
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("base64", base64);
        resultMap.put("format", realOutFileType);
        return resultMap;
    }

    /**
     * Reads a canvas region and compresses it. A source width or height of zero or less defaults
     * to the rest of the canvas: a 300-wide canvas with x=50 and width 0 reads 250 columns. The
     * destination size defaults to the source size. Quality falls back to 1.0. Failures return
     * null and trace code "1" when the read fails, or "2" when compression fails.
     */
    private byte[] getImageBytesForFileType(Object[] parsedParams, Object params, String apiName) {
        byte[] returnBytes = null;
        int x = 0;
        int y = 0;
        int sWidth = 0;
        int sHeight = 0;
        if (parsedParams.length >= 2) {
            x = toInteger(parsedParams[0]);
            y = toInteger(parsedParams[1]);
        }
        if (parsedParams.length >= 4) {
            sWidth = toInteger(parsedParams[2]);
            sHeight = toInteger(parsedParams[3]);
        }
        if (sWidth <= 0) {
            sWidth = getCanvasWidth() - x;
        }
        if (sHeight <= 0) {
            sHeight = getCanvasHeight() - y;
        }
        CanvasImageData imageDataT = commandDecoder.getImageData(x, y, sWidth, sHeight);
        if (imageDataT != null && imageDataT.pixels != null) {
            TinyLogUtils.i("getImageBytes result bytes len=" + imageDataT.pixels.length);
            byte[] decodeBytes = imageDataT.pixels;

            int destWidth = 0;
            int destHeight = 0;
            if (parsedParams.length >= 6) {
                destWidth = toInteger(parsedParams[4]);
                destHeight = toInteger(parsedParams[5]);
            }
            if (destWidth <= 0) {
                destWidth = sWidth;
            }
            if (destHeight <= 0) {
                destHeight = sHeight;
            }

            String outFileType = "";
            if (parsedParams.length >= 7) {
                outFileType = toStr(parsedParams[6]);
            }
            outFileType = formatOutImageFileType(outFileType);

            float quality = 1.0f;
            if (parsedParams.length >= 8) {
                quality = toFloat(parsedParams[7], 1.0f);
            }
            byte[] compressedBytes = TinyCanvasUtil.compressImageData(decodeBytes, sWidth, sHeight,
                    destWidth, destHeight, outFileType, quality);
            if (compressedBytes != null) {
                returnBytes = compressedBytes;
            } else {
                TinyLogUtils.i("getImageBytesForFileType.compress fail: " + apiName);
                if (TextUtils.equals(apiName, "toDataURL")) {
                    TinyTraceUtil.traceEventToDataUrl(appId, domId, this, params, "2", isCube);
                } else {
                    TinyTraceUtil.traceEventToTempFilePath(appId, domId, this, params, "2", isCube);
                }
            }
        } else {
            TinyLogUtils.i("getImageBytesForFileType.getImageData fail: " + apiName);
            if (TextUtils.equals(apiName, "toDataURL")) {
                TinyTraceUtil.traceEventToDataUrl(appId, domId, this, params, "1", isCube);
            } else {
                TinyTraceUtil.traceEventToTempFilePath(appId, domId, this, params, "1", isCube);
            }
        }

        return returnBytes;
    }

    private String formatOutImageFileType(String outFileType) {
        String returnOutFileType = "";
        // Only an exact "jpg" or "png" is kept; anything else, such as "jpeg", "PNG" or an empty
        // value, becomes "png".
        if (TextUtils.isEmpty(outFileType)
                || !(TextUtils.equals("jpg", outFileType) || TextUtils.equals("png", outFileType))) {
            // 默认使用png格式
            returnOutFileType = "png";
        } else {
            returnOutFileType = outFileType;
        }
        return returnOutFileType;
    }

    /**
     * Reports the decoder's canvas width in canvas units, unlike getViewWidthInDp, which measures
     * the host view.
     */
    public int getCanvasWidth() {
        return commandDecoder.getCanvasWidth();
    }

    public int getCanvasHeight() {
        return commandDecoder.getCanvasHeight();
    }

    /**
     * Converts the host view's measured pixel width to dp; it returns 0 without a host view, and
     * also before the view has been measured, since Android's measured width is 0 until then.
     */
    public int getViewWidthInDp() {
        int width = 0;
        if (hostView != null) {
            width = hostView.getMeasuredWidth();
            width = TinyCanvasUtil.px2dip(hostView.getContext(), width);
        }
        return width;
    }

    /**
     * Same as getViewWidthInDp, for the measured height.
     */
    public int getViewHeightInDp() {
        int height = 0;
        if (hostView != null) {
            height = hostView.getMeasuredHeight();
            height = TinyCanvasUtil.px2dip(hostView.getContext(), height);
        }
        return height;
    }

    public CanvasElement getCanvas() {
        return canvasElement;
    }

    /**
     * Grows the shared buffer to twice the key count only when a call needs more slots than it
     * has, then lets TinyCanvasUtil fill it from a map, array or list of params.
     */
    private Object[] parseParams(Object params, String... keys) {
        if (actionParamsBuffer.length < keys.length) {
            actionParamsBuffer = null;
            actionParamsBuffer = new Object[keys.length * 2];
        }
        return TinyCanvasUtil.parseParams(actionParamsBuffer, params, keys);
    }

    private String toStr(Object obj) {
        return TinyCanvasUtil.toStr(obj);
    }

    /**
     * toStr, toInteger and toFloat delegate to the util classes, so conversion of null or
     * malformed values follows their rules.
     */
    private int toInteger(Object obj) {
        return TinyCanvasUtil.toInteger(obj);
    }

    private float toFloat(Object obj, float defaultValue) {
        return CanvasUtil.toFloat(obj, defaultValue);
    }

    /**
     * The listener is optional, and with none set both dispatch methods do nothing.
     */
    private void dispatchFrameDrawStart(String commands, boolean reserve) {
        if (listener != null) {
            listener.onFlushCommandsStart(commands, reserve);
        }
    }

    private void dispatchFrameDrawEnd(String commands, boolean reserve) {
        if (listener != null) {
            listener.onFlushCommandsEnd(commands, reserve);
        }
    }

    /**
     * Both methods receive the string actually flushed, which for non-reserved frames already
     * includes the size-based prefix, despite the originCommands parameter name.
     */
    public interface Listener {
        void onFlushCommandsStart(String originCommands, boolean reserve);
        void onFlushCommandsEnd(String originCommands, boolean reserve);
    }
}
