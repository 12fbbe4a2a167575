package com.service.common.widgets;
import android.content.Context; import android.util.AttributeSet;
public class MyToolbar extends androidx.appcompat.widget.Toolbar { public MyToolbar(Context c, AttributeSet a){super(c,a);} }
