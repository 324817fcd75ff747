/*
 * A LinearLayout that fills its sign_in_text and learn_more_text children with HTML string
 * resources. Each link in those strings is swapped for a clickable span that passes the URL to an
 * OnLinkClickListener instead of acting on it. The listener is looked up at click time, so it can
 * be set after inflation; while it is null, taps do nothing.
 */
package com.aldero.toolkit.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldero.toolkit.R;

public class LibraryInfoView extends LinearLayout
{
	public LibraryInfoView(Context context) 
	{
		super(context);
	}
	
	public LibraryInfoView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
	}
	
	private TextView _signInTextView;
	private TextView _learnMoreTextView;
	
	private OnLinkClickListener _onLinkClickListener;
	public void setOnLinkClickListener(OnLinkClickListener listener)
	{
		_onLinkClickListener = listener;
	}
	
	@Override
	protected void onFinishInflate() {
		_signInTextView = (TextView)findViewById(R.id.sign_in_text);
		// A layout without one of these children skips it silently.
		if (_signInTextView != null) {
			// LinkMovementMethod is what sends taps to the ClickableSpans; without it the links
			// would not respond.
			_signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String signInText = getResources().getString(R.string.adobe_id_info_text);
			setTextViewHTML(_signInTextView, signInText);
		}
		
		_learnMoreTextView = (TextView)findViewById(R.id.learn_more_text);
		if (_learnMoreTextView != null) {
			_learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
			String learnMoreText = getResources().getString(R.string.learn_more_info_text);
			setTextViewHTML(_learnMoreTextView, learnMoreText);
		}
	}
	
	protected void setTextViewHTML(TextView text, String html)
    {
	    CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    // Collects every URLSpan over the whole converted text.
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	    for(URLSpan span : urls) {
	        makeLinkClickable(strBuilder, span);
	    }
	    text.setText(strBuilder);   
    }
	
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span)
    {
	    // Copying the start, end and flags makes the replacement cover the same range with the
	    // same span behaviour.
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        public void onClick(View view) {
	            if (_onLinkClickListener != null)
                {
                    _onLinkClickListener.onClick(span.getURL());
                }
	        }
	        
	        @Override
	        public void updateDrawState(TextPaint ds)
	        {
	            super.updateDrawState(ds);
	            // Draws the link without an underline.
	            ds.setUnderlineText(false);
	        }
	    };
	    
	    strBuilder.setSpan(clickable, start, end, flags);
	    // Removing the original URLSpan leaves only the custom span on that range, so a tap cannot
	    // trigger the URLSpan's own handling.
	    strBuilder.removeSpan(span);
	}
	
	public interface OnLinkClickListener
	{
		/**
		 * Receives the link's href exactly as written in the HTML.
		 */
		public void onClick(String url);
	}
}
