// Stand-in for Google Mobile Ads: NativeExpressAdView, an empty view like the AdView stand-in
// that loads nothing and reports no fill (not the real library; written for this project from
// its callers).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;

public class NativeExpressAdView extends AdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
