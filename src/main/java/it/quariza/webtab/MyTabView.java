/*
 * A LinearLayout whose child tabTitle carries the tab's title, its left-hand icon and its text
 * size, with the child looked up again on each call.
 */
package it.quariza.webtab;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.quariza.R;

/** A web tab's view: its icon beside its title. */
public class MyTabView extends LinearLayout {

    public MyTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The child must already be inflated before any setter is called, since findViewById returns
     * null otherwise.
     */
    private TextView getTitleView() {
        return (TextView) findViewById(R.id.tabTitle);
    }

    public void setTitle(String title) {
        getTitleView().setText(title);
    }

    public void setIcon(int drawableId) {
        // The icon goes left of the text at its intrinsic size, and 0 for the other sides means no
        // drawable there.
        getTitleView().setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
    }

    /** The title's size, in sp. */
    public void setSize(int size) {
        getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
