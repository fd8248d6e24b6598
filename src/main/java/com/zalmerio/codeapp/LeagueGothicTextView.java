/*
 * A text view that sets the LeagueGothic-Regular.otf font from the app's assets and a text size of
 * 22 in each of its constructors.
 */
package com.zalmerio.codeapp;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class LeagueGothicTextView extends AppCompatTextView {

    public LeagueGothicTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public LeagueGothicTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LeagueGothicTextView(Context context) {
        super(context);
        init();
    }

    /**
     * Each view loads the font file from assets again, and the size is in scaled pixels, the unit
     * setTextSize(float) uses.
     */
    public void init() {
        Typeface tf = Typeface.createFromAsset(getContext().getAssets(), "LeagueGothic-Regular.otf");
        setTypeface(tf);
        setTextSize(22);
    }
}
