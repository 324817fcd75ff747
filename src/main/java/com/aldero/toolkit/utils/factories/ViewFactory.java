/*
 * Inflates the folio layouts and builds article views for injected callers; createFolioView also
 * links the drawer's table-of-contents list back to its drawer.
 */
package com.aldero.toolkit.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.aldero.toolkit.R;
import com.aldero.toolkit.folioview.toc.TocListView;
import com.aldero.toolkit.folioview.view.ArticleView;
import com.aldero.toolkit.folioview.view.FolioDrawerLayout;
import com.aldero.toolkit.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {

    @Inject
    public ViewFactory() {
    }

    public ScrollView2D createScrollView(Context context) {
        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null root returns the view unattached, and layout_* attributes on the
        // layout's root are ignored.
        return (ScrollView2D) inflator.inflate(R.layout.folio_scroll_view, null);
    }

    public ArticleView createArticleView(Context context) {
        return new ArticleView(context);
    }

    public FolioDrawerLayout createFolioView(Context context) {
        LayoutInflater inflator = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        FolioDrawerLayout layout = (FolioDrawerLayout) inflator.inflate(R.layout.folio_main, null);

        // folio_main must contain a TocListView with id toc_list_view, or the cast or the
        // setDrawerLayout call fails.
        TocListView tocList = (TocListView) layout.findViewById(R.id.toc_list_view);
        tocList.setDrawerLayout(layout);

        return layout;
    }
}
