/*
 * Abstract sink for canvas failure events. Each method reports one kind of problem against the
 * EmbedCanvas it occurred on, together with the input involved, such as an action name, an image
 * source, a URL, text, a canvas size with an output type, or a pixel rectangle. The class holds no
 * state; a concrete subclass decides where the reports go.
 */
package com.alipay.mobile.tinycanvas.misc;

import com.alipay.mobile.tinycanvas.view.EmbedCanvas;

import java.util.Map;

public abstract class TinyCanvasTrace {

    // canvas初始化失败
    public abstract void traceEventInitFail(EmbedCanvas view);

    // 尺寸错误变化
    public abstract void traceEventWrongDimensionChange(EmbedCanvas view, Map<String, String> attrs);

    // 不支持的actions
    public abstract void traceEventInvalidCall(EmbedCanvas view, String action);

    // 不支持的子actions
    public abstract void traceEventInvalidDrawSubAction(EmbedCanvas view, String action);

    // image加载失败
    public abstract void traceEventImageLoadFail(EmbedCanvas view, String imgSrc);

    // 协议不匹配
    public abstract void traceEventProtocolNotMatch(EmbedCanvas view, String url);

    // toDataUrl 异常
    public abstract void traceEventToDataUrl(EmbedCanvas view, Object canvasSize, String type);

    // toTempfilePath 异常
    public abstract void traceEventToTempFilePath(EmbedCanvas view, Object canvasSize, String type);

    // 文本测量异常
    public abstract void traceEventMeasureTextFail(EmbedCanvas view, String text);

    // getImageData 异常
    public abstract void traceEventGetImageDataFail(EmbedCanvas view, int x, int y, int w, int h);

    // putImageData 异常
    public abstract void traceEventPutImageDataFail(EmbedCanvas view, int w, int h, int dx, int dy);
}
