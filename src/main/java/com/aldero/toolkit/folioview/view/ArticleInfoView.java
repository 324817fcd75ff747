package com.aldero.toolkit.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.aldero.toolkit.R;
import com.aldero.toolkit.model.Article;

/**
 * The page shown in place of an article whose content is not loaded yet: its title, its
 * description and a progress indicator, which only runs while the article is in focus.
 */
public class ArticleInfoView extends LinearLayout
{
    private Article _article = null;
    private TextView _titleView;
    private TextView _descriptionView;
    private ProgressBar _progressBar;

    public ArticleInfoView(Context context)
    {
        super(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Found only after inflation from the layout. Until then, and after removeContent, these
        // fields are null, and every method checks for that.
        _titleView = (TextView) findViewById(R.id.article_info_title);
        _descriptionView = (TextView) findViewById(R.id.article_info_description);
        _progressBar = (ProgressBar) findViewById(R.id.article_info_progress);
    }

    public void setArticle(Article article)
    {
        _article = article;
        if (_titleView != null)
        {
            // A null article clears both texts.
            _titleView.setText(article == null ? null : article.getTitle());
        }
        if (_descriptionView != null)
        {
            _descriptionView.setText(article == null ? null : article.getDescription());
        }
    }

    public Article getArticle()
    {
        return _article;
    }

    /**
     * Lets the info view know how far its article is from the focus article; the progress
     * indicator shows only for the focus article.
     */
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle)
    {
        if (_progressBar != null)
        {
            // INVISIBLE keeps the indicator's space, so the layout does not shift when the focus
            // moves.
            _progressBar.setVisibility(distanceFromFocusArticle == 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Drops the article and the views showing it, once the article content replaces this view.
     */
    public void removeContent()
    {
        _article = null;
        // After this, setArticle only stores the article and setDistanceFromFocusArticle does
        // nothing, because the views are gone.
        removeAllViews();
        _titleView = null;
        _descriptionView = null;
        _progressBar = null;
    }
}
