package com.aldero.toolkit.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The view of one article in the folio: it holds the article's info view until its content is
 * available, then the article content. Children without layout parameters fill the article.
 */
public class ArticleView extends FrameLayout
{
    /**
     * Built in code only; there is no constructor for inflation from XML.
     */
    public ArticleView(Context context)
    {
        super(context);
    }
}
