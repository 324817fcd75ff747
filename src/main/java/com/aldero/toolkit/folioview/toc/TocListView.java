/*
 * Keeps a list of the current folio's articles that are not hidden from the table of contents and
 * rebuilds it whenever the folio view model reports a new current folio. Both signal handlers post
 * their work to the UI thread, where setFolio moves the scroll-position subscription from the old
 * folio to the new one and checkFocusArticle checks the row of the article in focus. A row click
 * navigates through the NavigationController and closes the drawer given to setDrawerLayout, if
 * any. The constructor subscribes to the view model, so onDestroy has to be called to drop that
 * subscription and the folio's.
 */
package com.aldero.toolkit.folioview.toc;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldero.toolkit.MainApplication;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.folioview.controller.NavigationController;
import com.aldero.toolkit.folioview.model.FolioViewModel;
import com.aldero.toolkit.folioview.view.FolioDrawerLayout;
import com.aldero.toolkit.model.Article;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.ScrollPosition;
import com.aldero.toolkit.signal.ChangeSignalMessage;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * The table of contents of the current folio, shown in the drawer of the reading screen. A tap on
 * an article moves the folio to the start of that article and closes the drawer; the article in
 * focus is checked. Articles hidden from the table of contents are not listed.
 */
public class TocListView extends ListView
{
    @Inject FolioViewModel _folioViewModel;
    @Inject NavigationController _navController;
    @Inject ThreadUtils _threadUtils;

    private FolioDrawerLayout _drawerLayout = null;
    private Folio _folio = null;
    private final List<Article> _articles = new ArrayList<Article>();
    private final TocAdapter _adapter = new TocAdapter();

    /**
     * Runs setFolio on the UI thread because it changes the adapter data and the checked row of
     * the list.
     */
    private final Signal.Handler<ChangeSignalMessage<Folio>> _folioChangedHandler = new Signal.Handler<ChangeSignalMessage<Folio>>()
    {
        @Override
        public void onDispatch(final ChangeSignalMessage<Folio> message)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    setFolio(message.getNewValue());
                }
            });
        }
    };

    /**
     * Subscribed to the scroll-position signal of the folio held in _folio only; setFolio moves it
     * when the folio changes.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    checkFocusArticle(message.getNewValue());
                }
            });
        }
    };

    public TocListView(Context context)
    {
        this(context, null);
    }

    public TocListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Injection has to come first, since the handlers and the code below use the injected
        // fields.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Single choice mode lets setItemChecked mark one focus row and unmark the previous one.
        setChoiceMode(CHOICE_MODE_SINGLE);
        setAdapter(_adapter);
        setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions index the filtered _articles list, not the folio's article list;
                // anything outside it is ignored.
                if (position >= 0 && position < _articles.size())
                {
                    Article article = _articles.get(position);
                    DpsLog.d(DpsLogCategory.TOC, "TOC selected article %s", article.getId());
                    _navController.setFolioPosition(article, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                    if (_drawerLayout != null)
                    {
                        _drawerLayout.closeDrawer(TocListView.this);
                    }
                }
            }
        });

        // Subscribing before reading the current folio means a folio set in between still reaches
        // the list through the handler; setFolio ignores a repeat of the same folio.
        _folioViewModel.getCurrentFolioChangedSignal().add(_folioChangedHandler);
        setFolio(_folioViewModel.getCurrentFolio());
    }

    public void setDrawerLayout(FolioDrawerLayout drawerLayout)
    {
        _drawerLayout = drawerLayout;
    }

    /**
     * Stops following the folio. Called when the reading screen goes away.
     */
    public void onDestroy()
    {
        // setFolio(null) also removes the scroll-position handler from the folio and empties the
        // list.
        _folioViewModel.getCurrentFolioChangedSignal().remove(_folioChangedHandler);
        setFolio(null);
        _drawerLayout = null;
    }

    private void setFolio(Folio folio)
    {
        // An unchanged folio, null included, returns here so the position handler is never added
        // twice.
        if (_folio == folio)
        {
            return;
        }
        if (_folio != null)
        {
            _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
        }
        _folio = folio;
        // Hidden articles are skipped, so a row index can differ from the article's index in the
        // folio.
        _articles.clear();
        if (_folio != null)
        {
            for (Article article : _folio.getArticles())
            {
                if (!article.isHideFromToc())
                {
                    _articles.add(article);
                }
            }
            _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
        }
        // The adapter is notified before the focus row is checked, so the row index refers to the
        // new list.
        _adapter.notifyDataSetChanged();
        if (_folio != null)
        {
            checkFocusArticle(_folio.getScrollPosition());
        }
    }

    /**
     * The focus index counts over all articles of the folio and is mapped to a row with indexOf.
     * Example: articles A, B (hidden), C; focus index 2 finds C at row 1 and checks it; focus
     * index 1 finds B, which has no row, and clears the check. A focus index out of range leaves
     * the checked row unchanged.
     */
    private void checkFocusArticle(ScrollPosition position)
    {
        if (_folio == null || position == null)
        {
            return;
        }
        List<Article> folioArticles = _folio.getArticles();
        int focusIndex = position.getFocusIndex();
        if (focusIndex >= 0 && focusIndex < folioArticles.size())
        {
            int row = _articles.indexOf(folioArticles.get(focusIndex));
            if (row >= 0)
            {
                setItemChecked(row, true);
            }
            else
            {
                clearChoices();
            }
        }
    }

    /**
     * One row per article: its title and description.
     */
    private final class TocAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return _articles.size();
        }

        @Override
        public Article getItem(int position)
        {
            return _articles.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are just positions, so they change whenever the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled row is assumed to be one built below: title TextView at child 0,
            // description at child 1.
            LinearLayout row = (LinearLayout) convertView;
            if (row == null)
            {
                Context context = parent.getContext();
                // 12 dp converted to pixels with the display density.
                int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, context.getResources().getDisplayMetrics());
                row = new LinearLayout(context);
                row.setOrientation(LinearLayout.VERTICAL);
                row.setPadding(padding, padding, padding, padding);

                TextView title = new TextView(context);
                title.setTextColor(Color.BLACK);
                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTypeface(Typeface.DEFAULT_BOLD);
                row.addView(title);

                TextView description = new TextView(context);
                description.setTextColor(Color.DKGRAY);
                description.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                row.addView(description);
            }

            Article article = getItem(position);
            String title = article.getTitle();
            ((TextView) row.getChildAt(0)).setText(title == null || title.isEmpty() ? article.getId() : title);
            String description = article.getDescription();
            TextView descriptionView = (TextView) row.getChildAt(1);
            descriptionView.setText(description);
            // GONE rather than INVISIBLE so a row without description takes no space below the
            // title.
            descriptionView.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);
            return row;
        }
    }
}
