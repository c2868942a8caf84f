// Stand-in for the host build of the canvas engine's launcher; behaves as AntGfxLauncher.
package com.alipay.antgraphic;

public class APAntGfxLauncher extends AntGfxLauncher {
}
