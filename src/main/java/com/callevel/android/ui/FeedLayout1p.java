/*
 * RelativeLayout subclass with no behavior of its own; its constructors forward context, XML
 * attributes and default style to the superclass so it can be inflated from layout XML.
 */
package com.callevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FeedLayout1p extends RelativeLayout {
    public FeedLayout1p(Context context) {
        super(context);
    }

    public FeedLayout1p(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedLayout1p(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
