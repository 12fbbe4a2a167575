package com.service.common.widgets;
import android.content.Context; import android.util.AttributeSet;
public class ViewCaption extends android.widget.LinearLayout { public ViewCaption(Context c, AttributeSet a){super(c,a);} }
