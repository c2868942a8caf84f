// Stand-in for the app container's load result handed to onLoadResult; the library reads nothing from it.
package com.alibaba.ariver.app.api;

public class AppLoadResult {
}
