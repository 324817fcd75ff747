/*
 * Derives properties of a folio from its descriptor: the orientation set shared by its articles,
 * whether the library's matching folio is viewable, and whether it is a stage. Only isViewable
 * reads the injected LibraryModel.
 */
package com.aldero.toolkit.utils;

import com.google.common.base.Strings;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Folio;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.model.vo.FolioDescriptor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioDescriptorUtils {

    @Inject
    LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils() { }

    /**
     * Starts from the first article's orientations and folds in each article's non-null value with
     * lowestCommonSupportedOrientation, stopping early once NONE is reached. Returns null when
     * there are no articles.
     */
    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor fd) {
        SupportedOrientations folioSo = null;
        if (!fd.articleDescriptors.isEmpty()) {
            folioSo = fd.articleDescriptors.get(0).orientations;
            for (ArticleDescriptor ad : fd.articleDescriptors) {
                if (ad.orientations != null) {
                    folioSo = SupportedOrientations.lowestCommonSupportedOrientation(folioSo, ad.orientations);
                    if (folioSo == SupportedOrientations.NONE) {
                        break;
                    }
                }
            }
        }
        return folioSo;
    }

    public boolean isViewable(FolioDescriptor fd) {
        // A folio id missing from the library's map counts as not viewable.
        Folio f = _libraryModel.getFolios().get(fd.id);
        return f == null ? false : f.isViewable();
    }

    /** Returns true if the folio is a stage associated with a parent folio (fd.subpath not empty). */
    public boolean isStage(FolioDescriptor fd) {
        return !Strings.isNullOrEmpty(fd.subpath);
    }
}
