// Stand-in for the canvas engine's isolate config.
package com.alipay.antgraphic.isolate;

public class CanvasIsolateConfig {
    public String isolateId;
    public String backend;
}
