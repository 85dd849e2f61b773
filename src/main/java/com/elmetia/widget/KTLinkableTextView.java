package com.elmetia.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A text in which some parts are links; a tap on one tells the listener which.
 */
public class KTLinkableTextView extends TextView {
    public interface OnLinkClickListener {
        void onLinkClick(View view, String link);
    }

    /**
     * Links are kept for later setFullText calls too.
     */
    private final ArrayList<String> links = new ArrayList<String>();
    private OnLinkClickListener listener;

    public KTLinkableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A part of the text to come that is a link; add it before setFullText.
     */
    public void addLink(String link) {
        links.add(link);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        this.listener = listener;
    }

    public void setFullText(String text) {
        SpannableString spannable = new SpannableString(text);
        for (final String link : links) {
            // Only the first occurrence of each link is made clickable; a link not in the text is
            // skipped.
            int start = text.indexOf(link);
            if (start >= 0) {
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        // The listener is read at tap time and must be set by then.
                        listener.onLinkClick(view, link);
                    }
                }, start, start + link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        setText(spannable);
        // Without LinkMovementMethod the ClickableSpans get no taps.
        setMovementMethod(LinkMovementMethod.getInstance());
    }
}
