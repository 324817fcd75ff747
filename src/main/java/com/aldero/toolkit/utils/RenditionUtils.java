package com.aldero.toolkit.utils;

import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.library.model.LibraryModel;
import com.aldero.toolkit.model.Orientation;
import com.aldero.toolkit.model.vo.FolioDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Code for choosing the best rendition for a given client device.
 *
 */
@Singleton
public class RenditionUtils {

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    FolioDescriptorUtils _folioDescriptorUtils;


    @Inject
    LibraryModel _libraryModel;


    @Inject
    public RenditionUtils() {
    }


    /**
     * Keeps one rendition per issue. A viewable rendition already chosen is kept;
     * otherwise a viewable one is preferred, then the most suitable rendition for this device.
     *
     * @param vos - A list of FolioDescriptors
     * @return descriptors - one descriptor per issue
     */
    public List<FolioDescriptor> filterFolioByRenditions(List<FolioDescriptor> vos) {
        // Keyed by issue ID, so the output order follows the HashMap and not the input list; an
        // empty input gives an empty list.
        Map<String, FolioDescriptor> mapping = new HashMap<>();
        // Display space and orientation are read once per call, so every comparison in this pass
        // uses the same device values.
        Dimension portraitSpace = _deviceUtils.getPortraitDisplaySpace();
        Dimension landscapeSpace = _deviceUtils.getLandscapeDisplaySpace();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
        for (FolioDescriptor vo : vos) {
            String issueId = vo.issueId;
            // Stage descriptors get the subpath appended to the key, so stages with different
            // subpaths of one issue are kept apart.
            if (_folioDescriptorUtils.isStage(vo)) {
                // For stages, the subpath is part of the issue ID
                issueId += "_" + vo.subpath;
            }
            FolioDescriptor currentValue = mapping.get(issueId);
            // The first descriptor seen for a key is kept as is; later ones replace it only under
            // the rules below.
            if (currentValue == null) {
                mapping.put(issueId, vo);
            } else if (!_folioDescriptorUtils.isViewable(currentValue)) {
                if (_folioDescriptorUtils.isViewable(vo)) {
                    mapping.put(issueId, vo);
                    // A viewable descriptor wins over a non-viewable one without any size
                    // comparison.
                    continue;
                }
                // check if vo has a better rendition than currentValue
                int compare = compareFolioRenditions(vo, currentValue, portraitSpace, landscapeSpace, defaultOrientation);
                if (compare > 0) {
                    mapping.put(issueId, vo);
                } else if (compare == 0) {
                    // On a tie, take the one with the earlier date
                    Date voDate = vo.date;
                    Date curDate = currentValue.date;
                    // A dated descriptor beats an undated one; two undated ones, or equal dates,
                    // keep the one seen first.
                    if (voDate != null && curDate == null
                            || voDate != null && curDate != null && voDate.before(curDate)) {
                        mapping.put(issueId, vo);
                    }
                }
            }
        }

        return new ArrayList<>(mapping.values());
    }


    /**
     * @param vo - A FolioDescriptor.
     * @return pixelCount - The number of pixels in the rendition.
     */
    protected Integer getFolioPixelCount(FolioDescriptor vo) {
        // Assumes targetDimensions is non-null; a null here throws.
        TargetDimension targetDim = vo.targetDimensions;
        int narrow = targetDim.narrowDimension;
        int wide = targetDim.wideDimension;
        // The int product can overflow for very large dimensions; for example, 1536 x 2048 gives
        // 3145728.
        return narrow * wide;
    }


    /**
     * Checks whether a given folio is at least as large as the display space in each Orientation.
     *
     * @param vo            - A FolioDescriptor.
     * @param portraitSpace - The portrait display space.
     * @param landscapeSpace - The landscape display space.
     * @return largerThanDisplaySpace - 1 per Orientation if this folio is at least as large as display, else 0.
     * NOTE: A folio can pass for both portrait and landscape.
     */
    protected Map<Orientation, Integer> largerThanDisplaySpace(FolioDescriptor vo, Dimension portraitSpace, Dimension landscapeSpace) {
        // Both keys start at 0, so callers can sum the two values without a null check.
        Map<Orientation, Integer> largerSpace = new HashMap<>();
        largerSpace.put(Orientation.LANDSCAPE, 0);
        largerSpace.put(Orientation.PORTRAIT, 0);
        // A null result is treated like BOTH, so both orientations are tested.
        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(vo);
        TargetDimension targetDim = vo.targetDimensions;
        // Test portrait.
        boolean isLargerInPortrait = supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY;
        if (isLargerInPortrait) {
            // In portrait the narrow side is checked against the display width and the wide side
            // against its height.
            boolean isSmallEnoughNarrow = targetDim.narrowDimension >= portraitSpace.width;
            boolean isSmallEnoughWide = targetDim.wideDimension >= portraitSpace.height;
            isLargerInPortrait = isSmallEnoughNarrow && isSmallEnoughWide;
        }
        if (isLargerInPortrait) {
            largerSpace.put(Orientation.PORTRAIT, 1);
        }
        // Test landscape.
        boolean isLargerInLandscape = supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY;
        if (isLargerInLandscape) {
            // In landscape the sides swap: narrow against display height, wide against display
            // width.
            boolean isSmallEnoughNarrow = targetDim.narrowDimension >= landscapeSpace.height;
            boolean isSmallEnoughWide = targetDim.wideDimension >= landscapeSpace.width;
            isLargerInLandscape = isSmallEnoughNarrow && isSmallEnoughWide;
        }
        if (isLargerInLandscape) {
            largerSpace.put(Orientation.LANDSCAPE, 1);
        }

        return largerSpace;
    }


    /**
     * Returns size of area not covered by folio in display (letterboxing).
     *
     * @param vo            - FolioDescriptor.
     * @param portraitSpace
     * @param landscapeSpace
     * @return area - the area of the resulting letterbox space
     */
    protected Map<Orientation, Integer> getFolioLetterBoxArea(FolioDescriptor vo, Dimension portraitSpace, Dimension landscapeSpace) {
        Map<Orientation, Integer> letterboxAreas = new HashMap<>();
        // An orientation the folio doesn't support keeps MAX_VALUE, so it always loses the
        // smaller-is-better letterbox comparison.
        letterboxAreas.put(Orientation.LANDSCAPE, Integer.MAX_VALUE);
        letterboxAreas.put(Orientation.PORTRAIT, Integer.MAX_VALUE);
        // Calculate Portrait letterbox.
        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(vo);
        TargetDimension targetDim = vo.targetDimensions;
        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY) {
            int displayHeight = portraitSpace.height;
            // This is the folio width once it is scaled to the display height. For example, a
            // 768x1024 folio on an 800x1280 portrait display gives 768*1280/1024 = 960.
            int folioWidthDisplayHeight = (int) ((float) targetDim.narrowDimension * displayHeight / targetDim.wideDimension);
            int portraitLetterboxArea = 0;
            // If the scaled width overflows the display, the folio is fitted to the width instead
            // and the bars are above and below; otherwise the bars are at the sides.
            if (folioWidthDisplayHeight > portraitSpace.width) {
                int displayWidth = portraitSpace.width;
                int folioHeightDisplayWidth = (int) ((float) targetDim.wideDimension * displayWidth / targetDim.narrowDimension);
                // Following the example, 1024*800/768 = 1066, so the area is 800*(1280-1066) =
                // 171200.
                portraitLetterboxArea = displayWidth * (portraitSpace.height - folioHeightDisplayWidth);
            } else {
                portraitLetterboxArea = displayHeight * (portraitSpace.width - folioWidthDisplayHeight);
            }
            letterboxAreas.put(Orientation.PORTRAIT, portraitLetterboxArea);
        }

        // Calculate landscape letterbox.
        if (supportedOrientations == null || supportedOrientations == SupportedOrientations.BOTH || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY) {
            int displayHeight = landscapeSpace.height;
            // In landscape the wide side runs along the display width, so the ratio is the inverse
            // of the portrait case.
            int folioWidthDisplayHeight = (int) ((float) targetDim.wideDimension * displayHeight / targetDim.narrowDimension);
            // This initial value is always overwritten by one of the two branches below.
            int landscapeLetterboxArea = Integer.MAX_VALUE;
            if (folioWidthDisplayHeight > landscapeSpace.width) {
                int displayWidth = landscapeSpace.width;
                int folioHeightDisplayWidth = (int) ((float) targetDim.narrowDimension * displayWidth / targetDim.wideDimension);
                landscapeLetterboxArea = displayWidth * (landscapeSpace.height - folioHeightDisplayWidth);
            } else {
                landscapeLetterboxArea = displayHeight * (landscapeSpace.width - folioWidthDisplayHeight);
            }
            letterboxAreas.put(Orientation.LANDSCAPE, landscapeLetterboxArea);
        }

        return letterboxAreas;
    }


    /**
     * This checks whether there is a pixel by pixel match on the device. It
     * expects the folio to support the Orientation as other cases are excluded.
     *
     * @param vo            - A FolioDescriptor.
     * @param portraitSpace
     * @param landscapeSpae
     * @param preferredOrientation - The Orientation that would give a better match (preferred Orientation).
     * @return matchesDisplaySpace - a score of 1 indicates there is a match if using non preferred Orientation
     * and score of 2 if using preferred Orientation.
     */
    protected Map<Orientation, Integer> matchDisplaySpace(FolioDescriptor vo, Dimension portraitSpace, Dimension landscapeSpae,
                                                          Orientation preferredOrientation) {
        // Both keys start at 0, so an unsupported orientation scores nothing, and callers can sum
        // the values safely.
        Map<Orientation, Integer> matchesDisplaySpace = new HashMap<>();
        matchesDisplaySpace.put(Orientation.LANDSCAPE, 0);
        matchesDisplaySpace.put(Orientation.PORTRAIT, 0);

        SupportedOrientations supportedOrientations = _folioDescriptorUtils.evaluateSupportedOrientations(vo);
        TargetDimension targetDim = vo.targetDimensions;
        // Test portrait.
        boolean isMatchInPortrait = supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.PORTRAIT_ONLY;
        if (isMatchInPortrait) {
            // Only an exact pixel-for-pixel size counts; a folio one pixel larger or smaller
            // scores 0 here.
            isMatchInPortrait = targetDim.narrowDimension == portraitSpace.width &&
                    targetDim.wideDimension == portraitSpace.height;
        }
        if (isMatchInPortrait) {
            // 2 - yes and it's the preferred Orientation
            Integer value;
            // A match in portrait scores 2 only when portrait is the preferred orientation, so a
            // match in the preferred orientation outranks the other one.
            if (preferredOrientation == Orientation.PORTRAIT) {
                value = 2;
            } else {
                value = 1;
            }
            matchesDisplaySpace.put(Orientation.PORTRAIT, value);
        }
        // Test landscape.
        boolean isMatchInLandscape = supportedOrientations == null
                || supportedOrientations == SupportedOrientations.BOTH
                || supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY;
        if (isMatchInLandscape) {
            isMatchInLandscape = targetDim.narrowDimension == landscapeSpae.height &&
                    targetDim.wideDimension == landscapeSpae.width;
        }
        if (isMatchInLandscape) {
            // 2 - yes and it's the preferred Orientation.
            Integer value = (preferredOrientation == Orientation.LANDSCAPE) ? 2 : 1;
            matchesDisplaySpace.put(Orientation.LANDSCAPE, value);
        }

        return matchesDisplaySpace;
    }

    /**
     * Compares two renditions by exact display match, then by covering the display,
     * then by pixel count or letterbox area.
     *
     * @param vo1            -  A FolioDescriptor.
     * @param vo2            -  A FolioDescriptor.
     * @param portraitSpace
     * @param landscapeSpace
     * @param preferredOrientation - Orientation (with Orientation making a match better).
     * @return compareFolioRenditions - -1,0,1 returns better rendition.
     */
    protected int compareFolioRenditions(FolioDescriptor vo1, FolioDescriptor vo2, Dimension portraitSpace, Dimension landscapeSpace,
                                         Orientation preferredOrientation) {
        // A positive result means vo1 is the better rendition, and a negative result means vo2 is.
        int comparison; // -1,0,1 returns better rendition.

        // Match.
        Map<Orientation, Integer> matches1 = matchDisplaySpace(vo1, portraitSpace, landscapeSpace, preferredOrientation);
        Integer match1 = matches1.get(Orientation.PORTRAIT) + matches1.get(Orientation.LANDSCAPE);

        Map<Orientation, Integer> matches2 = matchDisplaySpace(vo2, portraitSpace, landscapeSpace, preferredOrientation);
        Integer match2 = matches2.get(Orientation.PORTRAIT) + matches2.get(Orientation.LANDSCAPE);

        // An exact match on either side decides the result outright; the sums range from 0 to 3 (1
        // + 2 for a folio matching in both orientations).
        if (match1 > 0 || match2 > 0) {
            comparison = match1.compareTo(match2);
        } else {
            // Larger.
            Map<Orientation, Integer> larger1 = largerThanDisplaySpace(vo1, portraitSpace, landscapeSpace);
            Integer largerCount1 = larger1.get(Orientation.PORTRAIT) + larger1.get(Orientation.LANDSCAPE);
            Map<Orientation, Integer> larger2 = largerThanDisplaySpace(vo2, portraitSpace, landscapeSpace);
            Integer largerCount2 = larger2.get(Orientation.PORTRAIT) + larger2.get(Orientation.LANDSCAPE);

            // The product is 0 when at least one folio fails to cover the display in either
            // orientation.
            if (largerCount1 * largerCount2 == 0) {
                if (largerCount1 != largerCount2) {
                    // When only one covers the display, the one covering more orientations wins.
                    comparison = largerCount1.compareTo(largerCount2);
                } else {
                    Integer folio1PixCount = getFolioPixelCount(vo1);
                    Integer folio2PixCount = getFolioPixelCount(vo2);
                    // When neither covers the display, the bigger folio wins, because upscaling
                    // less is better.
                    comparison = folio1PixCount.compareTo(folio2PixCount);
                }
            } else {
                // Letterboxing
                Map<Orientation, Integer> letterbox1 = getFolioLetterBoxArea(vo1, portraitSpace, landscapeSpace);
                // Both folios cover the display here, so less letterbox in the preferred
                // orientation wins; the sign is negated because smaller is better.
                Integer letterbox1Area = letterbox1.get(preferredOrientation);
                Map<Orientation, Integer> letterbox2 = getFolioLetterBoxArea(vo2, portraitSpace, landscapeSpace);
                comparison = -letterbox1Area.compareTo(letterbox2.get(preferredOrientation));
                if (comparison == 0) {
                    // If the preferred orientation ties, the other orientation breaks the tie the
                    // same way.
                    Orientation alternativeOrientation = (preferredOrientation == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
                    comparison = -letterbox1.get(alternativeOrientation).compareTo(letterbox2.get(alternativeOrientation));
                }
            }
        }
        return comparison;
    }
}
