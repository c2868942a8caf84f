// Stand-in for the hot-patch tool's redirect type. No patch is ever installed here, so every
// redirect field stays null.
package com.alipay.instantrun;

public interface ChangeQuickRedirect {
}
