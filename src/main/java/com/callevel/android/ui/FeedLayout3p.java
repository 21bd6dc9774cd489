/*
 * LinearLayout subclass with no behavior of its own; its constructors forward context, XML
 * attributes and default style to the superclass so it can be inflated from layout XML.
 */
package com.callevel.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class FeedLayout3p extends LinearLayout {
    public FeedLayout3p(Context context) {
        super(context);
    }

    public FeedLayout3p(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedLayout3p(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
