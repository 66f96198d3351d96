/*
 * The base layout for the SDK's dialog screens. It is a vertical LinearLayout holding a bold title
 * and a body text, then the buttons that subclasses append with addButton, in call order.
 * Subclasses set the title and text once, through the constructor, and they are not changed
 * afterwards.
 */
package com.dorbevex.android.view;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The body of an in-app dialog: a title, a text, and a row of buttons per action.
 */
abstract class DialogContentView extends LinearLayout {

    DialogContentView(Context context, String title, String text) {
        super(context);
        setOrientation(VERTICAL);
        // 16dp turned into pixels by the screen density, e.g. 32 px at density 2.0; the body text
        // gets half of that above and below.
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        // The one-argument setTextSize takes sp units, so the title follows the user's font scale.
        titleView.setTextSize(20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        addView(titleView);
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(0, padding / 2, 0, padding / 2);
        addView(textView);
    }

    /**
     * Each button goes below everything added before it, stretched to the full width; it is
     * returned so a caller can adjust it further.
     */
    final Button addButton(String label, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setOnClickListener(listener);
        addView(button, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return button;
    }
}
