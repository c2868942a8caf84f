/*
 * Bridges canvas calls from a tiny app to a native CanvasElement: commitCanvasCall routes each
 * call by kind, sending draw calls as compact command strings to a CommandDecoder and other calls
 * through a name-to-code table to handlers for text measuring, pixel reads and writes, and image
 * export. The bridge, the decoder and the handlers share the canvas element, a reusable
 * StringBuilder and a parameter buffer, and nothing locks them. dispose destroys the element,
 * after which commitCanvasCall drops calls. destroyCommandDecoder must be called on its own to
 * release the decoder. Every method first offers the call to PatchProxy when patchRedirect is set,
 * and returns the proxy's result instead of running its body when the proxy reports it supported.
 */
package com.alipay.mobile.tinycanvas.bridge;

import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alipay.antgraphic.CanvasElement;
import com.alipay.antgraphic.misc.CanvasUtil;
import com.alipay.instantrun.ChangeQuickRedirect;
import com.alipay.instantrun.PatchProxy;
import com.alipay.instantrun.PatchProxyResult;
import com.alipay.mobile.framework.MpaasClassInfo;
import com.alipay.mobile.tinycanvas.backend.BaseCanvasBackend;
import com.alipay.mobile.tinycanvas.backend.CanvasBackendParams;
import com.alipay.mobile.tinycanvas.backend.CanvasCall;
import com.alipay.mobile.tinycanvas.backend.CanvasCommand;
import com.alipay.mobile.tinycanvas.backend.CanvasImageData;
import com.alipay.mobile.tinycanvas.backend.TinyCanvasBackend;
import com.alipay.mobile.tinycanvas.trace.error.RenderErrorEvent;
import com.alipay.mobile.tinycanvas.util.TinyCanvasUtil;
import com.alipay.mobile.tinycanvas.util.TinyLogUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@MpaasClassInfo(BundleName = "android-phone-wallet-canvas", ExportJarName = "unknown", Level = "product", Product = ":android-phone-wallet-canvas")
public class TinyCanvasBackendBridge {
    /**
     * Static and shared by all instances; while it stays null, every method runs its own body
     * without consulting PatchProxy.
     */
    public static ChangeQuickRedirect patchRedirect;
    private String appId;
    private CanvasElement canvasElement;
    private CommandDecoder commandDecoder;
    private View hostView;
    private boolean isCube;
    /**
     * Reused by commitClearRectOnNotReserve to build each prefixed command string, and emptied on
     * dispose.
     */
    private StringBuilder tempStringBuilder;
    /**
     * Scratch array handed to TinyCanvasUtil.parseParams; parseParams replaces it when a call asks
     * for more keys than it has slots.
     */
    private Object[] actionParamsBuffer;
    /**
     * Maps the non-draw action names accepted by invokeCanvasCommand to their sub-action codes; a
     * name missing from it is logged and yields null.
     */
    private Map<String, Integer> drawCallMap;
    /**
     * Incremented once per compact command string passed to the decoder, whether or not the flush
     * succeeded.
     */
    private int renderFrameCount;
    private String domId;

    public TinyCanvasBackendBridge(CanvasBackendParams params) {
        TinyLogUtils.logLifeCycle(String.format("TinyCanvasBackend(%s) Constructor", hashCode()));
        hostView = params.hostView;
        appId = params.appId;
        tempStringBuilder = new StringBuilder();
        canvasElement = params.canvas;
        domId = params.domId;
        isCube = params.isCubeTinyApp;

        // Starts with 24 slots, which covers the eight keys of the largest parseParams call in
        // this class.
        actionParamsBuffer = new Object[6 * 4];

        drawCallMap = new HashMap<>();
        drawCallMap.put("measureText", TinyCanvasBackend.SUBACTION_DRAW_MEASURETEXT);
        drawCallMap.put("getImageData", TinyCanvasBackend.SUBACTION_DRAW_GETIMAGEDATA);
        drawCallMap.put("putImageData", TinyCanvasBackend.SUBACTION_DRAW_PUTIMAGEDATA);
        drawCallMap.put("toTempFilePath", TinyCanvasBackend.SUBACTION_DRAW_TOTEMPFILEPATH);
        drawCallMap.put("toDataURL", TinyCanvasBackend.SUBACTION_DRAW_TODATAURL);

        // The decoder holds the element only through a weak reference, so the bridge field is what
        // keeps the element reachable until destroyCanvasView clears it.
        commandDecoder = new CommandDecoder(new WeakReference<>(canvasElement));
    }

    /**
     * Forwards the size to the element; after dispose the element is null and the call does
     * nothing.
     */
    public void setCanvasDimension(int srcWidth, int srcHeight) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{srcWidth, srcHeight, Integer.TYPE, Integer.TYPE, Void.TYPE}, this, patchRedirect, "20").isSupported) {
            if (canvasElement != null) {
                canvasElement.setDimension(srcWidth, srcHeight);
            }
        }
    }

    /**
     * Clears the string builder and destroys the canvas element, but leaves the command decoder
     * alive; call destroyCommandDecoder separately to release it.
     */
    @UiThread
    public void dispose() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "5", Void.TYPE).isSupported) {
            if (tempStringBuilder != null) {
                tempStringBuilder.setLength(0);
            }
            destroyCanvasView();
        }
    }

    /**
     * Nulls the field after destroy so that a second call skips the work and commitCanvasCall
     * starts dropping calls.
     */
    private void destroyCanvasView() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "3", Void.TYPE).isSupported) {
            if (canvasElement != null) {
                TinyLogUtils.logLifeCycle(String.format("CanvasElement Destroy %s", canvasElement.hashCode()));
                canvasElement.destroy();
                canvasElement = null;
            }
        }
    }

    /**
     * Unlike the other lifecycle methods, this one has no null check: commandDecoder is assigned
     * once in the constructor and never cleared.
     */
    public void destroyCommandDecoder() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "4", Void.TYPE).isSupported) {
            commandDecoder.dispose();
        }
    }

    /**
     * Reads straight from the element, so it needs canvasElement to be non-null, that is, called
     * before dispose.
     */
    public int getCanvasWidth() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "10", Integer.TYPE);
            if (proxyResult.isSupported) {
                return ((Integer) proxyResult.result).intValue();
            }
        }
        return canvasElement.getWidth();
    }

    public int getCanvasHeight() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "9", Integer.TYPE);
            if (proxyResult.isSupported) {
                return ((Integer) proxyResult.result).intValue();
            }
        }
        return canvasElement.getHeight();
    }

    public CanvasElement getCanvas() {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(this, patchRedirect, "8", CanvasElement.class);
            if (proxyResult.isSupported) {
                return (CanvasElement) proxyResult.result;
            }
        }
        return canvasElement;
    }

    /**
     * Drops a call that is null, has an empty name, or arrives after the element was destroyed; no
     * callback fires in those cases.
     */
    public void commitCanvasCall(CanvasCall call) {
        if (patchRedirect == null || !PatchProxy.proxy(call, this, patchRedirect, "1", CanvasCall.class, Void.TYPE).isSupported) {
            if (call != null && !TextUtils.isEmpty(call.name) && this.canvasElement != null) {
                invokeTinyCanvasCall(call);
            }
        }
    }

    /**
     * Draw calls carry compact command text; every other call is turned into a CanvasCommand and
     * answered with a result.
     */
    private void invokeTinyCanvasCall(CanvasCall call) {
        if (patchRedirect == null || !PatchProxy.proxy(call, this, patchRedirect, "18", CanvasCall.class, Void.TYPE).isSupported) {
            if (CanvasCall.isDrawCall(call)) {
                invokeCanvasDrawCall(call);
            } else {
                invokeCanvasNotDrawCall(call);
            }
        }
    }

    /**
     * Only protocol version 1 with String data is executed; a missing version counts as 1. Integer
     * data under version 1 does nothing, and a higher version is only logged. The callback gets
     * null in every branch, so it signals completion rather than returning data.
     */
    private void invokeCanvasDrawCall(CanvasCall call) {
        if (patchRedirect == null || !PatchProxy.proxy(call, this, patchRedirect, "16", CanvasCall.class, Void.TYPE).isSupported) {
            boolean reserve = CanvasCall.isDrawCallReserve(call);
            if ((call.data instanceof String) || (call.data instanceof Integer)) {
                String protocolVersion = CanvasCall.getProtocolVersion(call);
                if (TextUtils.isEmpty(protocolVersion)) {
                    protocolVersion = "1";
                }
                if (TextUtils.equals(protocolVersion, "1")) {
                    if (call.data instanceof String) {
                        execCompactCommands((String) call.data, reserve);
                    }
                } else {
                    TinyLogUtils.e(String.format("协议版本%s高于客户端支持版本1", protocolVersion));
                }
            } else {
                TinyLogUtils.e(String.format("json Canvas Commands not support %s", call));
            }
            if (call.callback != null) {
                call.callback.onResult(null);
            }
        }
    }

    /**
     * The handler's return value goes to the callback, except for loadImage, whose callback is
     * never invoked from here.
     */
    private void invokeCanvasNotDrawCall(CanvasCall call) {
        if (patchRedirect == null || !PatchProxy.proxy(call, this, patchRedirect, "17", CanvasCall.class, Void.TYPE).isSupported) {
            Object result = invokeCanvasCommand(CanvasCall.toCanvasCommand(call));
            boolean ignoreCallback = TextUtils.equals("loadImage", call.name);
            if (call.callback != null && !ignoreCallback) {
                call.callback.onResult(result);
            }
        }
    }

    /**
     * With reserve false, a command built from the canvas size is put ahead of the batch; e.g. a
     * 300x150 canvas and commands "X" give "c0,0,300,150;X". An empty string is traced as a render
     * error instead of being flushed.
     */
    private void execCompactCommands(String commands, boolean reserve) {
        if (patchRedirect == null || !PatchProxy.proxy(new Object[]{commands, reserve, String.class, Boolean.TYPE, Void.TYPE}, this, patchRedirect, "6").isSupported) {
            if (!reserve) {
                commands = commitClearRectOnNotReserve(true, commands);
            }
            if (!TextUtils.isEmpty(commands)) {
                // A false return is reported through RenderErrorEvent, yet the frame is still
                // counted below.
                if (!commandDecoder.flushCommand(commands, false, true)) {
                    RenderErrorEvent.traceErrorEvent(appId, RenderErrorEvent.CANVAS_BRIDGE_RENDER_ERROR, "flushCommand Error");
                }
                this.renderFrameCount++;
                return;
            }
            TinyLogUtils.e("compact协议下command为空");
            RenderErrorEvent.traceErrorEvent(appId, RenderErrorEvent.CANVAS_BRIDGE_RENDER_ERROR, "compact command is empty");
        }
    }

    private Object invokeCanvasCommand(String action, Object params, JSONObject extParams, BaseCanvasBackend.Callback callback) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{action, params, extParams, callback, String.class, Object.class, JSONObject.class, BaseCanvasBackend.Callback.class, Object.class}, this, patchRedirect, "14");
            if (proxyResult.isSupported) {
                return proxyResult.result;
            }
        }
        // Actions are matched against drawCallMap by exact name, so an unknown or empty action
        // logs and returns null without touching the canvas.
        if (TextUtils.isEmpty(action) || !drawCallMap.containsKey(action)) {
            TinyLogUtils.e("invalid draw sub action: " + action);
            return null;
        }
        int paramsLen = -1;
        if (params != null) {
            if (params instanceof Map) {
                paramsLen = ((Map) params).size();
            } else if (params instanceof JSONArray) {
                paramsLen = ((JSONArray) params).size();
            } else {
                paramsLen = ((Object[]) params).length;
            }
        }
        // Each case reads its named fields through parseParams and converts them with toInteger or
        // toStr before calling the decoder.
        switch (drawCallMap.get(action).intValue()) {
            case TinyCanvasBackend.SUBACTION_DRAW_MEASURETEXT:
                Object[] textParams = parseParams(params, "text", "font");
                return commandDecoder.measureText(toStr(textParams[0]), toStr(textParams[1]));
            case TinyCanvasBackend.SUBACTION_DRAW_GETIMAGEDATA:
                Object[] imageDataParams = parseParams(params, "x", "y", "width", "height");
                int sx = toInteger(imageDataParams[0]);
                int sy = toInteger(imageDataParams[1]);
                int width = toInteger(imageDataParams[2]);
                int height = toInteger(imageDataParams[3]);
                Map<String, Object> data = new HashMap<>();

                // A negative size is flipped into a positive one by moving the origin; e.g. x=10,
                // width=-4 becomes x=6, width=4, the same 4-pixel span.
                if(width < 0){
                    sx = sx+width;
                    width = Math.abs(width);
                }
                if(height < 0){
                    sy = sy+height;
                    height = Math.abs(height);
                }

                // Reads wider or taller than 8192 return a map holding only an "error" entry
                // instead of pixel data.
                if (width > 8192 || height > 8192) {
                    data = new HashMap<>();
                    data.put("error", "size exceed 8192");
                    TinyLogUtils.e("get image data filed exceed 8192");
                } else {
                    CanvasImageData imageData = commandDecoder.getImageData(sx, sy, width, height);
                    if (imageData != null) {
                        data.put("width", Integer.valueOf(imageData.width));
                        data.put("height", Integer.valueOf(imageData.height));
                        // Masking with 255 turns the signed bytes into 0..255 values, e.g. byte -1
                        // becomes 255, giving the caller unsigned channel values in an int array.
                        int[] result = new int[imageData.pixels.length];
                        for (int i = 0; i < imageData.pixels.length; i++) {
                            result[i] = imageData.pixels[i] & 255;
                        }
                        data.put("data", result);
                    } else {
                        data = new HashMap<>();
                        data.put("error", "get fail: pixels is empty");
                        TinyLogUtils.e("getImageData fail: pixels is empty");
                    }
                }
                return data;
            case TinyCanvasBackend.SUBACTION_DRAW_PUTIMAGEDATA:
                // The pixel list is not among the parsed keys; it is read below straight from the
                // "data" entry of the params map.
                Object[] putImageDataParams = parseParams(params, "x", "y", "width", "height", "dirtyX", "dirtyY", "dirtyWidth", "dirtyHeight");
                List<?> dataarray = null;
                if (params instanceof JSONObject) {
                    dataarray = ((JSONObject)params).getJSONArray("data");
                } else if (params instanceof Map) {
                    Object mapData = ((Map)params).get("data");
                    if (mapData instanceof List) {
                        dataarray = (List) mapData;
                    }
                }

                byte[] pixels = null;
                if (dataarray != null) {
                    pixels = new byte[dataarray.size()];
                    // Each element becomes one byte: a Character is cast directly, a String
                    // contributes its first char, and an Integer keeps its low 8 bits (255 becomes
                    // -1). Any other type leaves the byte 0.
                    for (int i = 0; i< dataarray.size(); ++i) {
                        Object o = dataarray.get(i);
                        byte b = 0;
                        if (o instanceof Character) {
                            b = (byte)((Character)o).charValue();
                        } else if (o instanceof String) {
                            b = (byte)((String)o).charAt(0);
                        } else if(o instanceof Integer) {
                            b = ((Integer) o).byteValue();
                        }
                        pixels[i] = b;
                    }
                }
                if (pixels != null) {
                    int putDataX = toInteger(putImageDataParams[0]);
                    int putDataY = toInteger(putImageDataParams[1]);
                    int putDataWidth = toInteger(putImageDataParams[2]);
                    int putDataHeight = toInteger(putImageDataParams[3]);
                    int drawX = toInteger(putImageDataParams[4]);
                    int drawY = toInteger(putImageDataParams[5]);
                    int drawWidth = toInteger(putImageDataParams[6]);
                    int drawHeight = toInteger(putImageDataParams[7]);
                    // A dirty width or height of zero or less means the whole data width or height
                    // is drawn.
                    if (drawWidth <= 0) {
                        drawWidth = putDataWidth;
                    }
                    if (drawHeight <= 0) {
                        drawHeight = putDataHeight;
                    }
                    // The product is computed in long so large sizes cannot overflow; e.g. 2x2
                    // needs 16 bytes, so a 15-byte array is rejected. Extra bytes beyond
                    // width*height*4 are accepted.
                    if (putDataWidth < 0 || putDataHeight < 0
                            || (long) putDataWidth * (long) putDataHeight * 4L > pixels.length) {
                        TinyLogUtils.e("putImageData fail: pixels length does not match width and height");
                        return null;
                    }

                    CanvasImageData imageData = new CanvasImageData(pixels, putDataWidth, putDataHeight);
                    commandDecoder.putImageData(imageData, putDataX, putDataY, drawX, drawY, drawWidth, drawHeight);
                    // Flushing an empty command after the put lets the written pixels be presented
                    // without waiting for the next draw call.
                    swapBuffer();
                } else {
                    TinyLogUtils.e("putImageData fail: pixels is empty");
                }
                return null;
            // Returns encoded image bytes instead of a map; the export settings are read by
            // position from the parsed array.
            case TinyCanvasBackend.SUBACTION_DRAW_TOTEMPFILEPATH:
                Object[] outImageParams = parseParams(params, "x", "y", "width", "height", "destWidth", "destHeight", "fileType", "quality");
                return getImageBytesForFileType(outImageParams, params, "toTempFilePath");
            case TinyCanvasBackend.SUBACTION_DRAW_TODATAURL:
                return handleToDataUrl(params);
            default:
                return null;
        }
    }

    private String commitClearRectOnNotReserve(boolean isFirst, String contents) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{isFirst, contents, Boolean.TYPE, String.class, String.class}, this, patchRedirect, "2");
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        // Width or height of zero or less is replaced with 99999 before building the prefix, so
        // the prefix always has positive sizes.
        if (isFirst) {
            int w = getCanvasWidth();
            int h = getCanvasHeight();
            if (w <= 0) {
                w = 99999;
            }
            if (h <= 0) {
                h = 99999;
            }
            // The builder is reset first because it is shared; the returned String is a copy, so
            // later reuse does not affect it.
            this.tempStringBuilder.setLength(0);
            this.tempStringBuilder.append("c0,0,").append(w).append(",").append(h).append(";");
            return this.tempStringBuilder.append(contents).toString();
        }
        invokeCanvasCommandNoCallback("clearRect", new Object[]{Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0)}, null);
        return "";
    }

    protected Object invokeCanvasCommand(CanvasCommand command) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(command, this, patchRedirect, "13", CanvasCommand.class, Object.class);
            if (proxyResult.isSupported) {
                return proxyResult.result;
            }
        }
        JSONObject jsonExtParams = null;
        // extParams that are not a JSONObject are passed on as null.
        if (command.extParams instanceof JSONObject) {
            jsonExtParams = (JSONObject) command.extParams;
        }
        return invokeCanvasCommand(command.name, command.params, jsonExtParams, command.callback);
    }

    private void swapBuffer() {
        if (patchRedirect == null || !PatchProxy.proxy(this, patchRedirect, "21", Void.TYPE).isSupported) {
            commandDecoder.flushCommand("", false, true);
        }
    }

    /**
     * Positions 0-7 of params are x, y, width, height, destWidth, destHeight, fileType and
     * quality, as laid out by the parseParams calls; each group is read only if the array is long
     * enough. Returns null when reading pixels or compressing fails.
     */
    private byte[] getImageBytesForFileType(Object[] params, Object originParams, String tag) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{params, originParams, tag, Object[].class, Object.class, String.class, byte[].class}, this, patchRedirect, "11");
            if (proxyResult.isSupported) {
                return (byte[]) proxyResult.result;
            }
        }
        int sx = 0;
        int sy = 0;
        int sw = 0;
        int sh = 0;
        if (params.length >= 2) {
            sx = toInteger(params[0]);
            sy = toInteger(params[1]);
        }
        if (params.length >= 4) {
            sw = toInteger(params[2]);
            sh = toInteger(params[3]);
        }
        // A source size of zero or less runs to the canvas edge; e.g. canvas width 300 and x=50
        // give width 250.
        if (sw <= 0) {
            sw = getCanvasWidth() - sx;
        }
        if (sh <= 0) {
            sh = getCanvasHeight() - sy;
        }
        byte[] result = null;
        CanvasImageData imageData = commandDecoder.getImageData(sx, sy, sw, sh);
        if (imageData == null || imageData.pixels == null) {
            TinyLogUtils.e("getImageBytesForFileType.getImageData fail: " + tag);
        } else {
            TinyLogUtils.i("getImageBytes result bytes len=" + imageData.pixels.length);
            byte[] pixels = imageData.pixels;
            int dw = 0;
            int dh = 0;
            if (params.length >= 6) {
                dw = toInteger(params[4]);
                dh = toInteger(params[5]);
            }
            // Output size defaults to the source size, so without destWidth/destHeight the image
            // is not scaled.
            if (dw <= 0) {
                dw = sw;
            }
            if (dh <= 0) {
                dh = sh;
            }
            String fileType = "";
            if (params.length >= 7) {
                fileType = toStr(params[6]);
            }
            // Anything other than "jpg" or "png" is encoded as png, and quality defaults to 1.0
            // when absent or not convertible.
            fileType = formatOutImageFileType(fileType);
            float quality = params.length >= 8 ? toFloat(params[7], 1.0f) : 1.0f;
            result = TinyCanvasUtil.compressImageData(pixels, sw, sh, dw, dh, fileType, quality);
            if (result == null) {
                TinyLogUtils.e("getImageBytesForFileType.compress fail: " + tag);
            }
        }
        return result;
    }

    /**
     * Builds a data URL from the exported bytes. The result always has "base64" and "format" keys;
     * both stay empty when export or encoding fails.
     */
    private Map<String, Object> handleToDataUrl(Object value) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(value, this, patchRedirect, "12", Object.class, Map.class);
            if (proxyResult.isSupported) {
                return (Map) proxyResult.result;
            }
        }
        StringBuilder builder = new StringBuilder("");
        String format = "";
        String base64 = "";
        String fileType = "";
        Object[] params = parseParams(value, "x", "y", "width", "height", "destWidth", "destHeight", "fileType", "quality");
        if (params.length >= 7) {
            fileType = toStr(params[6]);
        }
        // Normalised the same way as inside getImageBytesForFileType, so the MIME type chosen
        // below matches the encoded bytes.
        fileType = formatOutImageFileType(fileType);
        byte[] bytes = getImageBytesForFileType(params, value, "toDataURL");
        if (bytes != null && bytes.length > 0) {
            // formatOutImageFileType returns only "png" or "jpg", so one of these two branches
            // always sets the format.
            if (TextUtils.equals(fileType, "png")) {
                format = "image/png";
            } else if (TextUtils.equals(fileType, "jpg")) {
                format = "image/jpeg";
            }
            String prefix = "data:" + format + ";base64,";
            // NO_WRAP keeps the encoded text on one line, as a data URL needs.
            String bs64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            if (!TextUtils.isEmpty(bs64)) {
                base64 = builder.append(prefix).append(bs64).toString();
            } else {
                TinyLogUtils.e("handleToDataUrl toBase64 fail");
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("base64", base64);
        result.put("format", format);
        return result;
    }

    /**
     * Runs an action through the same dispatch as invokeCanvasCommand, passing a null callback.
     */
    private Object invokeCanvasCommandNoCallback(String action, Object params, JSONObject extParams) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{action, params, extParams, String.class, Object.class, JSONObject.class, Object.class}, this, patchRedirect, "15");
            if (proxyResult.isSupported) {
                return proxyResult.result;
            }
        }
        return invokeCanvasCommand(action, params, extParams, null);
    }

    /**
     * Returns one value per key, in key order, from a map or array of parameters. When the buffer
     * is shorter than the key list it is replaced with one twice the key count, e.g. 30 keys give
     * 60 slots.
     */
    private Object[] parseParams(Object dataMapObject, String... keys) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{dataMapObject, keys, Object.class, String[].class, Object[].class}, this, patchRedirect, "19");
            if (proxyResult.isSupported) {
                return (Object[]) proxyResult.result;
            }
        }
        if (this.actionParamsBuffer.length < keys.length) {
            this.actionParamsBuffer = null;
            this.actionParamsBuffer = new Object[(keys.length * 2)];
        }
        return TinyCanvasUtil.parseParams(this.actionParamsBuffer, dataMapObject, keys);
    }

    private String formatOutImageFileType(String fileType) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(fileType, this, patchRedirect, "7", String.class, String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        // Both an empty value and any unlisted type fall back to "png"; e.g. "jpeg" becomes "png",
        // and only the exact strings "jpg" and "png" are kept.
        return (TextUtils.isEmpty(fileType) || !(TextUtils.equals("jpg", fileType) || TextUtils.equals("png", fileType))) ? "png" : fileType;
    }

    private String toStr(Object obj) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(obj, this, patchRedirect, "24", Object.class, String.class);
            if (proxyResult.isSupported) {
                return (String) proxyResult.result;
            }
        }
        return TinyCanvasUtil.toStr(obj);
    }

    private int toInteger(Object obj) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(obj, this, patchRedirect, "23", Object.class, Integer.TYPE);
            if (proxyResult.isSupported) {
                return ((Integer) proxyResult.result).intValue();
            }
        }
        return TinyCanvasUtil.toInteger(obj);
    }

    /**
     * Returns defVal when the value cannot be read as a float.
     */
    private float toFloat(Object value, float defVal) {
        if (patchRedirect != null) {
            PatchProxyResult proxyResult = PatchProxy.proxy(new Object[]{value, defVal, Object.class, Float.TYPE, Float.TYPE}, this, patchRedirect, "22");
            if (proxyResult.isSupported) {
                return ((Float) proxyResult.result).floatValue();
            }
        }
        return CanvasUtil.toFloat(value, defVal);
    }
}
