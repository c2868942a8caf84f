// Stand-in for the result object the canvas engine hands to lifecycle callbacks.
package com.alipay.antgraphic.misc;

public class CanvasCommonResult {
}
