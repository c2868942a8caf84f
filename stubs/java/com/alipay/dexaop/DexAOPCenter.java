// Stand-in for the AOP hook switch board. No AOP hook is installed: the flags stay 0.
package com.alipay.dexaop;

public class DexAOPCenter {
    public static int sFlag = 0;
}
