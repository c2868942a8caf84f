// Stand-in for the canvas engine's default frame animator; nothing is animated.
package com.alipay.antgraphic.isolate;

public class DefaultCanvasFrameAnimator {
}
