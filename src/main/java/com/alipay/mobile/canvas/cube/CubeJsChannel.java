/*
 * Connects the canvas bridge to JS in the host container: call results go back through the call's
 * SimpleJSCallback, and events are fired through AntComponentHelper along with the component data
 * last passed to setComponentData.
 */
package com.alipay.mobile.canvas.cube;

import com.alipay.mobile.antcube.componment.AntComponentHelper;
import com.alipay.mobile.tinycanvas.misc.BaseJsChannel;
import com.dalvebex.cube.cubecore.api.SimpleJSCallback;

import java.util.Map;

/**
 * TinyCanvas在Cube容器中的JS通道。
 */
public class CubeJsChannel extends BaseJsChannel {

    //初始化时传入的组件数据。
    //在调用fireEvent等方法时，需要使用这个参数
    private Map<String, Object> componentData;

    public void setComponentData(Map<String, Object> componentData) {
        this.componentData = componentData;
    }

    /**
     * 回传JS方法的调用结果给JS。
     *
     * @param fnArgs          JS方法的本次调用中的回调对象，仅SimpleJSCallback会被调用。
     * @param resultJsonObject JSON结果数据。
     */
    @Override
    public void sendResultToJs(Object fnArgs, Map<String, Object> resultJsonObject) {
        // Any other callback type is ignored, so that call gets no result.
        if (fnArgs instanceof SimpleJSCallback) 
            ((SimpleJSCallback)fnArgs).invoke(resultJsonObject);
    }

    /**
     * 给Js派发事件。
     *
     * @param eventName  事件名称
     * @param event JSON格式的事件参数
     */
    @Override
    public void sendEventToJs(String eventName, Map<String, Object> event) {
        // componentData is null until setComponentData runs; the controller sets it on every
        // updateComponentData.
        AntComponentHelper.fireEvent(eventName, componentData, event, null);
    }
}
