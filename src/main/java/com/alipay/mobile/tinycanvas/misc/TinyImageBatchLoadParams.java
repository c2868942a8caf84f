/*
 * Input for a batch image load: canvas session, paths to fetch, and extra parameters.
 */
package com.alipay.mobile.tinycanvas.misc;

import java.util.List;
import java.util.Map;

public class TinyImageBatchLoadParams {
    // canvas sessionid
    public String sessionId;
    // 待下载图片
    public List<String> paths;
    // 扩展信息
    public Map<String, Object> extParams;
}
