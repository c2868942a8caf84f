/*
 * Empty class with no fields or methods, so it carries no data.
 */
package com.alipay.mobile.tinycanvas.bridge;

public class CanvasCommandDecodeErrorInfo {
}
