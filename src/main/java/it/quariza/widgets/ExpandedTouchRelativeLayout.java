/*
 * A RelativeLayout built from XML through the inflation constructor, which adds no behavior of its
 * own.
 */
package it.quariza.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** The cell's button row. */
public class ExpandedTouchRelativeLayout extends RelativeLayout {
    public ExpandedTouchRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
