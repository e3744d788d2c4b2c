/*
 * A View with only the code constructor and no drawing of its own; LayoutInflater needs a
 * (Context, AttributeSet) constructor, so it can only be created in code.
 */
package com.dalteza.yling.widgets;

import android.content.Context;
import android.view.View;

/**
 * 更新进度视图。
 */
public class UpdateProgressView extends View {

    public UpdateProgressView(Context context) {
        super(context);
    }
}
