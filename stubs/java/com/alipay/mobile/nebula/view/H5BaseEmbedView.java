// Stand-in for the web container's base embed view: keeps the context and page the container hands in.
package com.alipay.mobile.nebula.view;

import android.content.Context;

import com.alipay.mobile.h5container.api.H5Page;

import java.lang.ref.WeakReference;

public class H5BaseEmbedView {
    protected WeakReference<Context> mContext;
    protected WeakReference<H5Page> mH5Page;

    public void onCreate(Context context, H5Page h5Page) {
        mContext = new WeakReference<>(context);
        mH5Page = new WeakReference<>(h5Page);
    }
}
