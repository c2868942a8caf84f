/*
 * Plain holder of one image load request: owning session, image path and open-ended extra values.
 */
package com.alipay.mobile.tinycanvas.plugin;

import java.util.Map;

public class TinyImageLoadParams {
    public String sessionId;


    public String path;


    /*
     * 扩展参数，如果有新的需要传递的新的属性，则赋予其中
     * */
    public Map<String, Object> extParams;
}
