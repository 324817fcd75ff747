/*
 * Reads a Folio.xml stream into an in-memory Node tree first (readDocument and readNode), then
 * maps that tree onto descriptor objects, so the mapping code can look up attributes and children
 * in any order. readFolioXml maps the folio root straight to a FolioDescriptor, with one bare
 * ArticleDescriptor per content stack. readArticleFolioXml goes through an intermediate
 * ContentStack: readContentStack collects metadata, page renditions per orientation and overlays,
 * and records PDF page counts in a map that buildTiles reads later. toArticleDescriptor then lays
 * the pages out as tiles and attaches the overlays whose bounds overlap each tile. Unsupported
 * overlay types, unknown action types and malformed numbers come up as IllegalArgumentException,
 * which the two public readers rethrow as FolioReaderException.
 */
package com.aldero.toolkit.foliomodel.parser;

import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;

import com.google.common.base.Strings;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.AdOverlay;
import com.aldero.toolkit.foliomodel.Asset;
import com.aldero.toolkit.foliomodel.AudioOverlay;
import com.aldero.toolkit.foliomodel.BaseOverlayAction;
import com.aldero.toolkit.foliomodel.BindableOverlay;
import com.aldero.toolkit.foliomodel.ButtonOverlay;
import com.aldero.toolkit.foliomodel.ChangeStateOverlayAction;
import com.aldero.toolkit.foliomodel.Dimension;
import com.aldero.toolkit.foliomodel.HorizontalJustification;
import com.aldero.toolkit.foliomodel.HtmlAsset;
import com.aldero.toolkit.foliomodel.HyperlinkOverlay;
import com.aldero.toolkit.foliomodel.ImageOverlay;
import com.aldero.toolkit.foliomodel.ImagePanOverlay;
import com.aldero.toolkit.foliomodel.ImageSequenceOverlay;
import com.aldero.toolkit.foliomodel.LayoutType;
import com.aldero.toolkit.foliomodel.MatchOverlayBinding;
import com.aldero.toolkit.foliomodel.MultiStateOverlay;
import com.aldero.toolkit.foliomodel.NextStateOverlayAction;
import com.aldero.toolkit.foliomodel.OnEventOverlayBinding;
import com.aldero.toolkit.foliomodel.OpenLinkAction;
import com.aldero.toolkit.foliomodel.Overlay;
import com.aldero.toolkit.foliomodel.OverlayActionGroup;
import com.aldero.toolkit.foliomodel.OverlayEvent;
import com.aldero.toolkit.foliomodel.PanoramaOverlay;
import com.aldero.toolkit.foliomodel.PauseOverlayAction;
import com.aldero.toolkit.foliomodel.PdfAsset;
import com.aldero.toolkit.foliomodel.PlaySlideshowOverlayAction;
import com.aldero.toolkit.foliomodel.RasterAsset;
import com.aldero.toolkit.foliomodel.ResetOverlayAction;
import com.aldero.toolkit.foliomodel.ScalingBehavior;
import com.aldero.toolkit.foliomodel.ScrollableFrameOverlay;
import com.aldero.toolkit.foliomodel.SetPropertyOverlayAction;
import com.aldero.toolkit.foliomodel.SleepOverlayAction;
import com.aldero.toolkit.foliomodel.StartOverlayAction;
import com.aldero.toolkit.foliomodel.StopOverlayAction;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.foliomodel.Tile;
import com.aldero.toolkit.foliomodel.VerticalJustification;
import com.aldero.toolkit.foliomodel.VideoOverlay;
import com.aldero.toolkit.foliomodel.WebviewOverlay;
import com.aldero.toolkit.model.DistributionState;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.model.vo.DownloadPriority;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.utils.BaseXmlParser;
import com.aldero.toolkit.utils.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the Folio.xml descriptors of a folio: the folio-level one (folio attributes and its list of
 * content stacks) and the per-article content stack descriptor (metadata, page assets per
 * orientation and overlays). Asset sources are relative to the folder holding the Folio.xml and
 * come out as absolute file: Uris. Overlay types the renderers do not know (container, slideshow)
 * are turned into multi-state overlays, buttons and bindings.
 */
@Singleton
public class FolioXmlReader extends BaseXmlParser {

    /**
     * The reader has no fields; every call works only on its arguments and locals.
     */
    @Inject
    public FolioXmlReader() {
    }

    /**
     * Reads an article's content stack descriptor.
     *
     * @param xml the Folio.xml stream, closed here
     * @param articleRoot the folder of the article; asset sources resolve against it
     * @param isRightBinding whether horizontal content runs right to left
     */
    public ArticleDescriptor readArticleFolioXml(InputStream xml, File articleRoot, boolean isRightBinding) throws FolioReaderException {
        // readDocument already turns stream and XML errors into FolioReaderException and closes
        // the stream; this catch covers the mapping phase, including NumberFormatException, which
        // is an IllegalArgumentException.
        try {
            Node root = readDocument(xml);
            // The root is checked before any mapping, so a folio-level Folio.xml handed in here
            // fails fast instead of yielding an empty article.
            if (!"contentStack".equals(root.name)) {
                throw new FolioReaderException("Unexpected root element " + root.name + " in " + articleRoot);
            }
            // Filled by readRendition for paginated renditions and read by buildTiles; entries are
            // looked up with the same rendition instances that created them.
            Map<AssetRendition, Integer> pageCounts = new HashMap<AssetRendition, Integer>();
            ContentStack stack = readContentStack(root, articleRoot, pageCounts);
            return toArticleDescriptor(stack, articleRoot, isRightBinding, pageCounts);
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        }
    }

    /**
     * Reads the folio-level Folio.xml of a folio folder (as served or side-loaded): the folio's
     * attributes and one article descriptor per content stack, in reading order, rooted in the
     * sub-folder named after the stack id.
     */
    public FolioDescriptor readFolioXml(InputStream xml, File folioRoot) throws FolioReaderException {
        try {
            Node root = readDocument(xml);
            if (!"folio".equals(root.name)) {
                throw new FolioReaderException("Unexpected root element " + root.name + " in " + folioRoot);
            }
            FolioDescriptor descriptor = new FolioDescriptor();
            descriptor.root = folioRoot;
            descriptor.id = root.attr("id");
            descriptor.productId = Strings.nullToEmpty(root.attr("productId"));
            descriptor.issueId = root.attr("issueId");
            // The null default selects the Integer overload of intAttr, so a missing version stays
            // null instead of becoming 0.
            descriptor.serverVersion = root.intAttr("version", null);
            descriptor.formatVersion = root.has("formatVersion") ? Version.fromString(root.attr("formatVersion")) : null;
            // formatVersion becomes null when absent, while targetViewerVersion falls back to the
            // shared default constant.
            descriptor.targetViewerVersion = root.has("targetViewerVersion")
                    ? Version.fromString(root.attr("targetViewerVersion")) : FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
            descriptor.orientation = root.has("orientation") ? SupportedOrientations.fromString(root.attr("orientation")) : null;
            descriptor.isRightBinding = root.boolAttr("bindingRight", false);
            // fromString is always called here, with null when the attribute is missing.
            descriptor.targetDimensions = TargetDimension.fromString(root.attr("targetDimensions"));
            // An explicit isFree wins; otherwise a folio counts as free exactly when it has no
            // productId, for example productId "" gives true.
            descriptor.isFree = root.boolAttr("isFree", Strings.isNullOrEmpty(descriptor.productId));
            descriptor.distributionState = root.has("state") ? DistributionState.fromString(root.attr("state")) : null;
            descriptor.landscapePreviewVersion = root.intAttr("landscapePreviewVersion", null);
            descriptor.portraitPreviewVersion = root.intAttr("portraitPreviewVersion", null);
            descriptor.subpath = root.attr("subpath");
            descriptor.filter = root.attr("filter");
            // Texts come from child elements, trimmed; they are null when the element or its text
            // is missing.
            descriptor.magazineTitle = root.childText("magazineTitle");
            descriptor.folioNumber = root.childText("folioNumber");
            descriptor.description = root.childText("description");
            // A date that cannot be parsed throws IllegalArgumentException, which ends the whole
            // read as a FolioReaderException.
            descriptor.date = toDate(root.childText("publicationDate"));
            descriptor.coverDate = toDate(root.childText("coverDate"));
            descriptor.lastUpdated = toDate(root.childText("lastUpdated"));
            // An insertion-ordered set of the distinct section names, with "" standing for a stack
            // without a section.
            Set<String> sections = new LinkedHashSet<String>();
            Node stacks = root.child("contentStacks");
            if (stacks != null) {
                int index = 0;
                // Only contentStack children of contentStacks are read; any other element there is
                // ignored.
                for (Node stack : stacks.children("contentStack")) {
                    ArticleDescriptor article = new ArticleDescriptor();
                    article.id = stack.attr("id");
                    article.serverId = article.id;
                    // The index is the position among contentStack elements, from 0, and so the
                    // reading order.
                    article.index = index++;
                    article.section = Strings.nullToEmpty(stack.attr("section"));
                    article.downloadPriority = DownloadPriority.fromString(stack.attr("priority"));
                    // Each article's folder is the sub-folder of the folio root named after the
                    // stack id.
                    article.root = new File(folioRoot, article.id);
                    descriptor.articleDescriptors.add(article);
                    sections.add(article.section);
                }
            }
            // Sections exist when there are two or more distinct names, or one name that is not
            // empty: {""} gives false, {"News"} gives true, {"", "News"} gives true.
            descriptor.hasSections = sections.size() > 1 || (sections.size() == 1 && !sections.contains(""));
            return descriptor;
        } catch (IllegalArgumentException e) {
            throw new FolioReaderException(e);
        }
    }

    // ------------------------------------------------------------------ content stack

    private ContentStack readContentStack(Node root, File articleRoot, Map<AssetRendition, Integer> pageCounts) {
        // Maps the contentStack root into a ContentStack; attributes first, then toc, metadata,
        // page assets and overlays, and finally the orientation inferred when none was declared.
        ContentStack stack = new ContentStack();
        stack.contentId = root.attr("id");
        // The stack id and contentId are the same value; the article descriptor takes its id from
        // contentId.
        stack.id = stack.contentId;
        // Here lastUpdated is an attribute, whereas the folio-level file carries it as a child
        // element.
        stack.lastUpdated = toDate(root.attr("lastUpdated"));
        // In this file the stack's format version is in the version attribute.
        stack.formatVersion = root.has("version") ? Version.fromString(root.attr("version")) : null;
        stack.targetViewerVersion = root.has("targetViewerVersion")
                ? Version.fromString(root.attr("targetViewerVersion")) : FolioXmlParserConstants.DEFAULT_TARGET_VIEWER_VERSION;
        stack.orientation = root.has("orientation") ? SupportedOrientations.fromString(root.attr("orientation")) : null;
        stack.targetDimensions = root.has("targetDimensions") ? TargetDimension.fromString(root.attr("targetDimensions")) : null;
        // smoothScrolling reuses the orientation enum to say which orientations scroll smoothly;
        // toArticleDescriptor splits it into two flags.
        if (root.has("smoothScrolling")) {
            stack.smoothScrolling = SupportedOrientations.fromString(root.attr("smoothScrolling"));
        }
        if (root.has("layout")) {
            stack.layout = LayoutType.fromString(root.attr("layout"));
        }
        // Passing the current field as the default keeps ContentStack's own default when the
        // attribute is absent or empty.
        stack.alwaysDisplayOverlays = root.boolAttr("alwaysDisplayOverlays", stack.alwaysDisplayOverlays);
        stack.enableZooming = root.boolAttr("enableZooming", stack.enableZooming);
        stack.isTrustedContent = root.boolAttr("isTrustedContent", stack.isTrustedContent);
        stack.subFolio = root.attr("subFolio");
        // section becomes "" rather than null, matching the folio-level reader.
        stack.section = Strings.nullToEmpty(root.attr("section"));

        Node toc = root.child("toc");
        if (toc != null && toc.has("source")) {
            // The toc source resolves like any asset: relative paths become file Uris under the
            // article folder.
            stack.toc = resolve(articleRoot, toc.attr("source"));
        }

        Node metadata = root.child("metadata");
        if (metadata != null) {
            // Scalar entries take the last occurrence when an element repeats; tags and intents
            // add up across every element.
            for (Node item : metadata.children) {
                String name = item.name;
                if ("title".equals(name)) {
                    stack.title = item.textOrEmpty();
                } else if ("description".equals(name)) {
                    stack.description = item.textOrEmpty();
                } else if ("author".equals(name)) {
                    stack.author = item.textOrEmpty();
                } else if ("kicker".equals(name)) {
                    stack.kicker = item.textOrEmpty();
                } else if ("tags".equals(name)) {
                    for (Node tag : item.children("tag")) {
                        stack.tags.add(tag.textOrEmpty());
                    }
                } else if ("intents".equals(name)) {
                    for (Node intent : item.children("intent")) {
                        stack.intents.add(intent.textOrEmpty());
                    }
                } else if ("hasPhoto".equals(name)) {
                    // The flag elements pass their untrimmed text, with false as the default when
                    // there is none.
                    stack.hasPhoto = convertToBoolean(item.text, false);
                } else if ("hasVideo".equals(name)) {
                    stack.hasVideo = convertToBoolean(item.text, false);
                } else if ("hasAudio".equals(name)) {
                    stack.hasAudio = convertToBoolean(item.text, false);
                } else if ("hasSlideshow".equals(name)) {
                    stack.hasSlideshow = convertToBoolean(item.text, false);
                } else if ("isAdvertisement".equals(name)) {
                    stack.isAdvertisement = convertToBoolean(item.text, false);
                } else if ("hideFromToc".equals(name)) {
                    stack.hideFromToc = convertToBoolean(item.text, false);
                } else {
                    // Unknown metadata elements are kept by element name with trimmed text, a
                    // repeated name keeping its last value.
                    stack.otherMetadata.put(name, item.textOrEmpty());
                }
            }
        }

        // Each assets element fills one orientation: "landscape" goes to landscape, and any other
        // value, or none, goes to portrait; a later element for the same orientation replaces the
        // earlier list.
        for (Node assets : root.children("assets")) {
            List<ContentStackAsset> list = new ArrayList<ContentStackAsset>();
            for (Node assetNode : assets.children("asset")) {
                ContentStackAsset asset = new ContentStackAsset();
                // thumbnail and scrubber are optional and may be null; only content decides
                // whether the asset is kept.
                asset.content = readRendition(assetNode.child("content"), articleRoot, pageCounts);
                asset.thumbnail = readRendition(assetNode.child("thumbnail"), articleRoot, pageCounts);
                asset.scrubber = readRendition(assetNode.child("scrubber"), articleRoot, pageCounts);
                // An asset without a content source is dropped, so it gives no page.
                if (asset.content != null) {
                    list.add(asset);
                }
            }
            if ("landscape".equals(assets.attr("orientation"))) {
                stack.landscapeAssets = list;
            } else {
                stack.portraitAssets = list;
            }
        }

        Node overlays = root.child("overlays");
        if (overlays != null) {
            // Both lists are created only when an overlays element exists; without one they keep
            // ContentStack's defaults.
            stack.portraitOverlays = new ArrayList<Overlay>();
            stack.landscapeOverlays = new ArrayList<Overlay>();
            for (Node overlayNode : overlays.children("overlay")) {
                // readOverlay may return several overlays for one element: a slideshow gives its
                // multi-state overlay and its buttons.
                for (Overlay overlay : readOverlay(overlayNode, articleRoot)) {
                    // An overlay is listed for each orientation it has bounds in; one with neither
                    // is read but listed nowhere.
                    if (overlay.portraitBounds != null) {
                        stack.portraitOverlays.add(overlay);
                    }
                    if (overlay.landscapeBounds != null) {
                        stack.landscapeOverlays.add(overlay);
                    }
                }
            }
        }

        // Inferred only when the stack declared no orientation: portrait and landscape assets give
        // BOTH, one kind alone gives PORTRAIT_ONLY or LANDSCAPE_ONLY, none gives NONE.
        if (stack.orientation == null) {
            boolean portrait = stack.portraitAssets != null && !stack.portraitAssets.isEmpty();
            boolean landscape = stack.landscapeAssets != null && !stack.landscapeAssets.isEmpty();
            stack.orientation = portrait && landscape ? SupportedOrientations.BOTH
                    : portrait ? SupportedOrientations.PORTRAIT_ONLY
                    : landscape ? SupportedOrientations.LANDSCAPE_ONLY : SupportedOrientations.NONE;
        }
        return stack;
    }

    /**
     * Reads a rendition. The page count of a paginated one goes into pageCounts, from its pageCount
     * attribute or else from the file.
     */
    private AssetRendition readRendition(Node node, File articleRoot, Map<AssetRendition, Integer> pageCounts) {
        // Missing elements and empty sources both give null, which the caller treats as "no
        // rendition".
        if (node == null || !node.has("source")) {
            return null;
        }
        AssetRendition rendition = new AssetRendition();
        rendition.source = resolve(articleRoot, node.attr("source"));
        // An explicit type wins; otherwise the file extension decides, so "page1.pdf" gives PDF.
        rendition.type = node.has("type") ? AssetType.fromString(node.attr("type")) : typeFromSource(node.attr("source"));
        rendition.size = readSize(node);
        rendition.includesOverlays = node.boolAttr("includesOverlays", false);
        rendition.paginated = node.boolAttr("paginated", false);
        if (rendition.paginated) {
            // The pageCount attribute is used when present; otherwise the file itself is scanned.
            // Counts are stored for every paginated rendition, but buildTiles only reads them for
            // PDF content.
            pageCounts.put(rendition, node.has("pageCount") ? node.intAttr("pageCount", 1) : countPdfPages(rendition.source));
        }
        return rendition;
    }

    /**
     * Copies the stack's metadata onto an ArticleDescriptor and builds tiles for each orientation
     * the stack supports.
     */
    private ArticleDescriptor toArticleDescriptor(ContentStack stack, File articleRoot, boolean isRightBinding,
                                                  Map<AssetRendition, Integer> pageCounts) {
        ArticleDescriptor descriptor = new ArticleDescriptor();
        descriptor.id = stack.contentId;
        descriptor.root = articleRoot;
        descriptor.lastUpdated = stack.lastUpdated;
        descriptor.formatVersion = stack.formatVersion;
        descriptor.targetViewerVersion = stack.targetViewerVersion;
        descriptor.orientations = stack.orientation;
        descriptor.targetDimensions = stack.targetDimensions;
        descriptor.alwaysDisplayOverlays = stack.alwaysDisplayOverlays;
        descriptor.enableZooming = stack.enableZooming;
        descriptor.isTrustedContent = stack.isTrustedContent;
        descriptor.title = stack.title;
        descriptor.description = stack.description;
        descriptor.author = stack.author;
        descriptor.kicker = stack.kicker;
        descriptor.tags = stack.tags;
        descriptor.intents = stack.intents;
        descriptor.hasPhoto = stack.hasPhoto;
        descriptor.hasVideo = stack.hasVideo;
        descriptor.hasAudio = stack.hasAudio;
        descriptor.hasSlideshow = stack.hasSlideshow;
        descriptor.isAdvertisement = stack.isAdvertisement;
        descriptor.hideFromToc = stack.hideFromToc;
        descriptor.otherMetadata = stack.otherMetadata;
        // The toc reference is stored as the string form of its resolved Uri.
        descriptor.tocThumbnail = stack.toc != null ? stack.toc.toString() : null;

        // These flags derive from the stored or inferred orientation, so with NONE neither
        // orientation gets tiles.
        boolean portrait = stack.orientation == SupportedOrientations.BOTH || stack.orientation == SupportedOrientations.PORTRAIT_ONLY;
        boolean landscape = stack.orientation == SupportedOrientations.BOTH || stack.orientation == SupportedOrientations.LANDSCAPE_ONLY;

        // An unsupported orientation gets null tiles; a supported one with no assets gets an empty
        // list.
        descriptor.portraitTiles = portrait ? buildTiles(stack.portraitAssets, stack.portraitOverlays, stack.layout, false, isRightBinding, pageCounts) : null;
        descriptor.landscapeTiles = landscape ? buildTiles(stack.landscapeAssets, stack.landscapeOverlays, stack.layout, true, isRightBinding, pageCounts) : null;
        // -1 marks an orientation without tiles, unlike 0, which means supported but with no
        // pages.
        descriptor.portraitPages = descriptor.portraitTiles != null ? descriptor.portraitTiles.size() : -1;
        descriptor.landscapePages = descriptor.landscapeTiles != null ? descriptor.landscapeTiles.size() : -1;
        // The stack has one layout, used for both orientations.
        descriptor.portraitLayoutPolicy = stack.layout;
        descriptor.landscapeLayoutPolicy = stack.layout;
        // BOTH enables smooth scrolling in both orientations; a missing smoothScrolling value
        // leaves both flags false.
        descriptor.isPortraitSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.PORTRAIT_ONLY;
        descriptor.isLandscapeSmoothscrolling = stack.smoothScrolling == SupportedOrientations.BOTH
                || stack.smoothScrolling == SupportedOrientations.LANDSCAPE_ONLY;
        // The orientation's thumbnail is the first tile's browseThumbnail, when the first tile has
        // one.
        if (descriptor.portraitTiles != null && !descriptor.portraitTiles.isEmpty()
                && descriptor.portraitTiles.get(0).browseThumbnail != null) {
            descriptor.portraitThumbnail = descriptor.portraitTiles.get(0).browseThumbnail.uri.toString();
        }
        if (descriptor.landscapeTiles != null && !descriptor.landscapeTiles.isEmpty()
                && descriptor.landscapeTiles.get(0).browseThumbnail != null) {
            descriptor.landscapeThumbnail = descriptor.landscapeTiles.get(0).browseThumbnail.uri.toString();
        }
        return descriptor;
    }

    /**
     * One tile per page, stacked along the layout direction (right to left for horizontal
     * right-bound content). A paginated PDF gives one tile per page. Overlays go to every tile
     * their bounds for this orientation touch.
     */
    private List<Tile> buildTiles(List<ContentStackAsset> assets, List<Overlay> overlays, LayoutType layout,
                                  boolean isLandscape, boolean isRightBinding, Map<AssetRendition, Integer> pageCounts) {
        // Without assets for this orientation the result is an empty list, not null.
        List<Tile> tiles = new ArrayList<Tile>();
        if (assets == null) {
            return tiles;
        }
        // pages and pageSources grow together, so index i of both refers to the same page and the
        // asset it came from.
        List<Asset> pages = new ArrayList<Asset>();
        List<ContentStackAsset> pageSources = new ArrayList<ContentStackAsset>();
        for (ContentStackAsset source : assets) {
            AssetRendition content = source.content;
            if (content.type == AssetType.PDF) {
                // A paginated PDF with a recorded count gives that many pages; any other PDF gives
                // one. For example, pageCount 3 gives pages 1, 2 and 3 of the same file.
                int count = content.paginated && pageCounts.containsKey(content) ? pageCounts.get(content) : 1;
                for (int page = 0; page < count; page++) {
                    // PdfAsset page numbers start at 1 (0 also means the first page)
                    pages.add(new PdfAsset(content.source, page + 1, content.size));
                    pageSources.add(source);
                }
            } else {
                // Non-PDF content is one page, built by the rendition-to-asset mapping below.
                pages.add(toAsset(content));
                pageSources.add(source);
            }
        }

        // Only HORIZONTAL places pages side by side; any other layout, including null, stacks them
        // top to bottom.
        boolean horizontal = layout == LayoutType.HORIZONTAL;
        // The total length along the layout axis is needed before placement, so right-bound pages
        // can be placed from the far end.
        int total = 0;
        for (Asset page : pages) {
            total += horizontal ? width(page.size) : height(page.size);
        }
        int offset = 0;
        for (int i = 0; i < pages.size(); i++) {
            Asset page = pages.get(i);
            int w = width(page.size);
            int h = height(page.size);
            Rect bounds;
            if (horizontal) {
                // Right-bound pages run right to left: widths 768 and 768 give a total of 1536, so
                // page 0 spans 768 to 1536 and page 1 spans 0 to 768.
                int left = isRightBinding ? total - offset - w : offset;
                bounds = new Rect(left, 0, left + w, h);
                offset += w;
            } else {
                // Vertical stacking ignores the binding and always runs top to bottom.
                bounds = new Rect(0, offset, w, offset + h);
                offset += h;
            }
            ContentStackAsset source = pageSources.get(i);
            // Pages split from one PDF share that asset's thumbnail and scrubber.
            Tile tile = new Tile(i, page, bounds, toAsset(source.thumbnail), toAsset(source.scrubber));
            if (overlays != null) {
                for (Overlay overlay : overlays) {
                    Rect overlayBounds = isLandscape ? overlay.landscapeBounds : overlay.portraitBounds;
                    // Rect.intersects needs a positive overlap, so an overlay that only touches a
                    // page edge is not added; one crossing a page boundary is added to both tiles.
                    if (overlayBounds != null && Rect.intersects(bounds, overlayBounds)) {
                        tile.overlays.add(overlay);
                    }
                }
            }
            tiles.add(tile);
        }
        return tiles;
    }

    /**
     * A page without a known size counts as 0 wide, so it adds nothing to the offset.
     */
    private static int width(Dimension size) {
        return size != null ? size.width : 0;
    }

    private static int height(Dimension size) {
        return size != null ? size.height : 0;
    }

    /**
     * A PDF here becomes page 0 of its file; HTML gets an HtmlAsset, and every other type gets a
     * RasterAsset.
     */
    private static Asset toAsset(AssetRendition rendition) {
        if (rendition == null) {
            return null;
        }
        switch (rendition.type) {
            case PDF:
                return new PdfAsset(rendition.source, 0, rendition.size);
            case HTML:
                return new HtmlAsset(rendition.source, rendition.size);
            default:
                return new RasterAsset(rendition.source, rendition.size);
        }
    }

    // ------------------------------------------------------------------ overlays

    /**
     * Reads one overlay element. Most give one overlay; a slideshow gives its multi-state overlay
     * followed by its buttons.
     */
    private List<Overlay> readOverlay(Node node, File articleRoot) {
        // Overlay elements are read from the Node tree, so this can recurse for nested overlays in
        // frames and containers.
        String id = node.attr("id");
        OverlayType type = OverlayType.fromString(node.attr("type"));
        Overlay overlay;
        switch (type) {
            case HYPERLINK:
            case APPLICATION: {
                HyperlinkOverlay hyperlink = new HyperlinkOverlay(id);
                // A url without a scheme is taken as a file under the article folder; one with a
                // scheme is kept as given.
                hyperlink.uri = node.has("url") ? resolve(articleRoot, node.attr("url")) : null;
                hyperlink.uriDescription = node.attr("description");
                hyperlink.requestNavigationConfirmation = node.boolAttr("requestNavigationConfirmation", false);
                hyperlink.openInApplication = node.boolAttr("openInApplication", false);
                // up and down assets are looked up in either orientation, and only their Uris are
                // kept.
                Asset up = findAsset(node, articleRoot, null, "up");
                Asset down = findAsset(node, articleRoot, null, "down");
                hyperlink.upStateAssetUri = up != null ? up.uri : null;
                hyperlink.downStateAssetUri = down != null ? down.uri : null;
                overlay = hyperlink;
                break;
            }
            case IMAGE: {
                ImageOverlay image = new ImageOverlay(id);
                // The untagged asset of each orientation is the image; assets tagged "thumbnail"
                // are the PDF thumbnails.
                image.portraitAsset = findAsset(node, articleRoot, Boolean.FALSE, null);
                image.landscapeAsset = findAsset(node, articleRoot, Boolean.TRUE, null);
                image.portraitPdfThumbnail = findAsset(node, articleRoot, Boolean.FALSE, "thumbnail");
                image.landscapePdfThumbnail = findAsset(node, articleRoot, Boolean.TRUE, "thumbnail");
                // colorAttr takes #RRGGBB or #AARRGGBB; absent, the overlay's own default colour
                // is kept.
                image.backgroundColor = node.colorAttr("backgroundColor", image.backgroundColor);
                image.pdfBackgroundColor = node.colorAttr("pdfBackgroundColor", image.pdfBackgroundColor);
                if (node.has("scaling")) {
                    image.scalingBehavior = ScalingBehavior.fromString(node.attr("scaling"));
                }
                if (node.has("horizontalJustification")) {
                    image.horizontalJustification = HorizontalJustification.fromString(node.attr("horizontalJustification"));
                }
                if (node.has("verticalJustification")) {
                    image.verticalJustification = VerticalJustification.fromString(node.attr("verticalJustification"));
                }
                overlay = image;
                break;
            }
            case IMAGE_PAN: {
                ImagePanOverlay pan = new ImagePanOverlay(id);
                pan.portraitAsset = findAsset(node, articleRoot, Boolean.FALSE, null);
                pan.landscapeAsset = findAsset(node, articleRoot, Boolean.TRUE, null);
                pan.portraitInitialViewport = readRect(node.child("portraitViewport"));
                pan.landscapeInitialViewport = readRect(node.child("landscapeViewport"));
                // The anchor is set only when at least one coordinate is given; a missing
                // coordinate defaults to 0.5.
                if (node.has("anchorX") || node.has("anchorY")) {
                    pan.anchorPoint = new PointF(node.floatAttr("anchorX", 0.5f), node.floatAttr("anchorY", 0.5f));
                }
                overlay = pan;
                break;
            }
            case IMAGE_SEQUENCE: {
                ImageSequenceOverlay sequence = new ImageSequenceOverlay(id);
                sequence.circularViewEnabled = node.boolAttr("circularViewEnabled", sequence.circularViewEnabled);
                sequence.swipeEnabled = node.boolAttr("swipeEnabled", sequence.swipeEnabled);
                sequence.tapEnabled = node.boolAttr("tapEnabled", sequence.tapEnabled);
                sequence.framesPerSecond = node.floatAttr("framesPerSecond", sequence.framesPerSecond);
                sequence.autoStart = node.boolAttr("autoStart", sequence.autoStart);
                sequence.autoStartDelay = node.intAttr("autoStartDelay", sequence.autoStartDelay);
                sequence.loopCount = node.intAttr("loopCount", sequence.loopCount);
                sequence.autoPlayStopAtLast = node.boolAttr("autoPlayStopAtLast", sequence.autoPlayStopAtLast);
                sequence.reverseImageOrder = node.boolAttr("reverseImageOrder", sequence.reverseImageOrder);
                // The frames are every untagged asset of the orientation, in document order.
                sequence.portraitAssets = findAssets(node, articleRoot, false, null);
                sequence.landscapeAssets = findAssets(node, articleRoot, true, null);
                overlay = sequence;
                break;
            }
            case AUDIO: {
                AudioOverlay audio = new AudioOverlay(id);
                audio.uri = node.has("url") ? resolve(articleRoot, node.attr("url")) : null;
                audio.autoStart = node.boolAttr("autoStart", audio.autoStart);
                audio.autoStartDelay = node.intAttr("autoStartDelay", audio.autoStartDelay);
                audio.continuePlayingInBackground = node.boolAttr("continuePlayingInBackground", audio.continuePlayingInBackground);
                // play and pause images are told apart by their asset tag, per orientation.
                audio.portraitPlayAssets = findAssets(node, articleRoot, false, "play");
                audio.portraitPauseAssets = findAssets(node, articleRoot, false, "pause");
                audio.landscapePlayAssets = findAssets(node, articleRoot, true, "play");
                audio.landscapePauseAssets = findAssets(node, articleRoot, true, "pause");
                overlay = audio;
                break;
            }
            case VIDEO: {
                VideoOverlay video = new VideoOverlay(id);
                video.uri = node.has("url") ? resolve(articleRoot, node.attr("url")) : null;
                video.playInContext = node.boolAttr("playInContext", video.playInContext);
                video.showControlsByDefault = node.boolAttr("showControlsByDefault", video.showControlsByDefault);
                video.autoStart = node.boolAttr("autoStart", video.autoStart);
                video.autoStartDelay = node.intAttr("autoStartDelay", video.autoStartDelay);
                video.hideWhenFinishedPlaying = node.boolAttr("hideWhenFinishedPlaying", video.hideWhenFinishedPlaying);
                video.allowPause = node.boolAttr("allowPause", video.allowPause);
                overlay = video;
                break;
            }
            case WEBVIEW: {
                WebviewOverlay web = new WebviewOverlay(id);
                web.uri = node.has("url") ? resolve(articleRoot, node.attr("url")) : null;
                web.hasSoftBottom = node.boolAttr("hasSoftBottom", web.hasSoftBottom);
                web.autoStart = node.boolAttr("autoStart", web.autoStart);
                web.autoStartDelay = node.intAttr("autoStartDelay", web.autoStartDelay);
                web.useTransparentBackground = node.boolAttr("useTransparentBackground", web.useTransparentBackground);
                web.userInteractionEnabled = node.boolAttr("userInteractionEnabled", web.userInteractionEnabled);
                web.scaleContentToFit = node.boolAttr("scaleContentToFit", web.scaleContentToFit);
                web.isTrustedContent = node.boolAttr("isTrustedContent", web.isTrustedContent);
                overlay = web;
                break;
            }
            case BUTTON: {
                ButtonOverlay button = new ButtonOverlay(id);
                // The button states are picked by asset tag; a state without a matching asset
                // stays null.
                button.portraitNormalAsset = findAsset(node, articleRoot, Boolean.FALSE, "normal");
                button.portraitDownAsset = findAsset(node, articleRoot, Boolean.FALSE, "down");
                button.portraitDisabledAsset = findAsset(node, articleRoot, Boolean.FALSE, "disabled");
                button.landscapeNormalAsset = findAsset(node, articleRoot, Boolean.TRUE, "normal");
                button.landscapeDownAsset = findAsset(node, articleRoot, Boolean.TRUE, "down");
                button.landscapeDisabledAsset = findAsset(node, articleRoot, Boolean.TRUE, "disabled");
                button.landscapeSelectedAsset = findAsset(node, articleRoot, Boolean.TRUE, "selected");
                button.stateTransitionDuration = node.intAttr("stateTransitionDuration", button.stateTransitionDuration);
                overlay = button;
                break;
            }
            case SCROLLABLE_FRAME: {
                ScrollableFrameOverlay frame = new ScrollableFrameOverlay(id);
                frame.showScrollIndicators = node.boolAttr("showScrollIndicators", frame.showScrollIndicators);
                frame.allowVerticalScroll = node.boolAttr("allowVerticalScroll", frame.allowVerticalScroll);
                frame.allowHorizontalScroll = node.boolAttr("allowHorizontalScroll", frame.allowHorizontalScroll);
                frame.portraitScrollableBounds = readRect(node.child("portraitScrollableBounds"));
                frame.landscapeScrollableBounds = readRect(node.child("landscapeScrollableBounds"));
                // Nested overlays are read recursively and sorted into child lists by bounds, the
                // same way as the stack's overlays.
                for (Node childNode : node.children("overlay")) {
                    for (Overlay child : readOverlay(childNode, articleRoot)) {
                        if (child.portraitBounds != null) {
                            frame.portraitChildren.add(child);
                        }
                        if (child.landscapeBounds != null) {
                            frame.landscapeChildren.add(child);
                        }
                    }
                }
                overlay = frame;
                break;
            }
            case CONTAINER:
                // readContainer already applied readCommon, and the early return skips the shared
                // readCommon below; the copy gives the caller a growable list.
                return new ArrayList<Overlay>(Arrays.asList(toMultiState(readContainer(node, articleRoot))));
            case SLIDESHOW:
                // A slideshow is not returned as such; the multi-state overlay and button overlays
                // built from it take its place.
                return fromSlideshow(readSlideshow(node, articleRoot));
            case AD: {
                AdOverlay ad = new AdOverlay(id);
                ad.provider = Strings.nullToEmpty(node.attr("provider"));
                ad.slotName = Strings.nullToEmpty(node.attr("slotName"));
                // Keyword lists are split on spaces or commas.
                ad.keywords.addAll(node.listAttr("keywords"));
                ad.blockingKeywords.addAll(node.listAttr("blockingKeywords"));
                for (Node keyValue : node.children("keyValue")) {
                    // A key-value entry without a value gets "".
                    ad.keyValues.put(keyValue.attr("key"), Strings.nullToEmpty(keyValue.attr("value")));
                }
                overlay = ad;
                break;
            }
            case PANORAMA: {
                PanoramaOverlay panorama = new PanoramaOverlay(id);
                panorama.upLimit = node.floatAttr("upLimit", panorama.upLimit);
                panorama.downLimit = node.floatAttr("downLimit", panorama.downLimit);
                panorama.leftLimit = node.floatAttr("leftLimit", panorama.leftLimit);
                panorama.rightLimit = node.floatAttr("rightLimit", panorama.rightLimit);
                panorama.rotX = node.floatAttr("rotX", panorama.rotX);
                panorama.rotY = node.floatAttr("rotY", panorama.rotY);
                panorama.initialFieldOfView = node.floatAttr("initialFieldOfView", panorama.initialFieldOfView);
                panorama.minFieldOfView = node.floatAttr("minFieldOfView", panorama.minFieldOfView);
                panorama.maxFieldOfView = node.floatAttr("maxFieldOfView", panorama.maxFieldOfView);
                panorama.useRectilinearFieldOfView = node.boolAttr("useRectilinearFieldOfView", panorama.useRectilinearFieldOfView);
                List<Asset> portraitFaces = findAssets(node, articleRoot, false, null);
                List<Asset> landscapeFaces = findAssets(node, articleRoot, true, null);
                // Cube faces are filled by index up to the length of portraitAssets; a missing
                // face stays null, and extra assets are ignored.
                for (int i = 0; i < panorama.portraitAssets.length; i++) {
                    panorama.portraitAssets[i] = i < portraitFaces.size() ? portraitFaces.get(i) : null;
                    panorama.landscapeAssets[i] = i < landscapeFaces.size() ? landscapeFaces.get(i) : null;
                }
                overlay = panorama;
                break;
            }
            default:
                // Type names that map to none of the cases stop the whole article read.
                throw new IllegalArgumentException("Unsupported overlay type " + type);
        }
        // Every single overlay built above gets its bounds, description and bindings here.
        readCommon(overlay, node, articleRoot);
        List<Overlay> result = new ArrayList<Overlay>();
        result.add(overlay);
        return result;
    }

    /**
     * The bounds come from child elements; a missing element gives null bounds, which keeps the
     * overlay out of that orientation.
     */
    private void readCommon(Overlay overlay, Node node, File articleRoot) {
        overlay.portraitBounds = readRect(node.child("portraitBounds"));
        overlay.landscapeBounds = readRect(node.child("landscapeBounds"));
        overlay.contentDescriptionForAutomation = node.attr("contentDescription");
        // Only bindable overlays read onEvent and match children; for the others those children
        // are ignored.
        if (overlay instanceof BindableOverlay) {
            readBindings((BindableOverlay) overlay, node, articleRoot);
        }
    }

    /**
     * Bindings are added in document order; children other than onEvent and match are ignored.
     */
    private void readBindings(BindableOverlay overlay, Node node, File articleRoot) {
        for (Node child : node.children) {
            if ("onEvent".equals(child.name)) {
                OnEventOverlayBinding binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(child.attr("type")));
                binding.target = child.attr("target");
                List<BaseOverlayAction> actions = readActions(child, articleRoot);
                // One action is used directly, several are wrapped in a SEQUENCE group, and none
                // leaves the action unset.
                if (actions.size() == 1) {
                    binding.action = actions.get(0);
                } else if (!actions.isEmpty()) {
                    OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                    group.actions = actions;
                    binding.action = group;
                }
                // The binding is added even when it has no action.
                overlay.bindings.add(binding);
            } else if ("match".equals(child.name)) {
                MatchOverlayBinding binding = new MatchOverlayBinding();
                binding.target = child.attr("target");
                binding.attributeToMatch = child.attr("attributeToMatch");
                binding.valueToMatch = child.attr("valueToMatch");
                binding.attributeToSet = child.attr("attributeToSet");
                binding.valueToSetIfMatch = child.attr("valueToSetIfMatch");
                binding.valueToSetIfNoMatch = child.attr("valueToSetIfNoMatch");
                overlay.bindings.add(binding);
            }
        }
    }

    /**
     * Reads the &lt;action type=...&gt; and &lt;group type=sequence|parallel&gt; children of node.
     */
    private List<BaseOverlayAction> readActions(Node node, File articleRoot) {
        // Reads actions in document order; groups recurse, so sequences and parallel groups can
        // nest to any depth.
        List<BaseOverlayAction> actions = new ArrayList<BaseOverlayAction>();
        for (Node child : node.children) {
            BaseOverlayAction action;
            if ("group".equals(child.name)) {
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.fromString(child.attr("type")));
                group.actions = readActions(child, articleRoot);
                action = group;
            } else if ("action".equals(child.name)) {
                action = readAction(child, articleRoot);
            } else {
                continue;
            }
            // loopCount applies to groups as well as single actions; absent, the action's default
            // is kept.
            action.loopCount = child.intAttr("loopCount", action.loopCount);
            actions.add(action);
        }
        return actions;
    }

    private BaseOverlayAction readAction(Node node, File articleRoot) {
        String type = node.attr("type");
        String target = node.attr("target");
        // The action type is matched exactly and is case-sensitive.
        if ("changeState".equals(type)) {
            ChangeStateOverlayAction action = new ChangeStateOverlayAction();
            action.target = target;
            action.state = node.attr("state");
            return action;
        } else if ("nextState".equals(type) || "previousState".equals(type)) {
            // previousState shares the class with nextState and passes false for the backward
            // direction.
            NextStateOverlayAction action = new NextStateOverlayAction("nextState".equals(type));
            action.target = target;
            action.stopAtEnd = node.boolAttr("stopAtEnd", action.stopAtEnd);
            return action;
        } else if ("openLink".equals(type)) {
            // A missing url gives a null Uri, since resolve returns null for a null source.
            OpenLinkAction action = new OpenLinkAction(resolve(articleRoot, node.attr("url")),
                    node.boolAttr("requestConfirmation", false), node.boolAttr("openInApp", false));
            action.target = target;
            return action;
        } else if ("setProperty".equals(type)) {
            SetPropertyOverlayAction action = new SetPropertyOverlayAction();
            action.target = target;
            action.propertyName = node.attr("name");
            action.propertyValue = node.attr("value");
            return action;
        } else if ("sleep".equals(type)) {
            SleepOverlayAction action = new SleepOverlayAction();
            action.target = target;
            action.timeInMs = node.intAttr("timeInMs", action.timeInMs);
            return action;
        } else if ("start".equals(type)) {
            StartOverlayAction action = new StartOverlayAction();
            action.target = target;
            action.stopAtEnd = node.boolAttr("stopAtEnd", action.stopAtEnd);
            return action;
        } else if ("stop".equals(type)) {
            StopOverlayAction action = new StopOverlayAction();
            action.target = target;
            return action;
        } else if ("pause".equals(type)) {
            PauseOverlayAction action = new PauseOverlayAction();
            action.target = target;
            return action;
        } else if ("reset".equals(type)) {
            ResetOverlayAction action = new ResetOverlayAction();
            action.target = target;
            return action;
        } else if ("playSlideshow".equals(type)) {
            PlaySlideshowOverlayAction action = new PlaySlideshowOverlayAction();
            action.target = target;
            action.stopAtEnd = node.boolAttr("stopAtEnd", action.stopAtEnd);
            action.delayInMs = node.intAttr("delayInMs", action.delayInMs);
            action.reverseDirection = node.boolAttr("reverseDirection", action.reverseDirection);
            action.toggle = node.boolAttr("toggle", action.toggle);
            action.stateTransitionDurationInMs = node.intAttr("stateTransitionDurationInMs", action.stateTransitionDurationInMs);
            return action;
        }
        // An unknown or missing type ends the whole article read.
        throw new IllegalArgumentException("Unknown overlay action " + type);
    }

    /**
     * Builds the intermediate container, which toMultiState then turns into a multi-state overlay.
     */
    private ContainerOverlay readContainer(Node node, File articleRoot) {
        ContainerOverlay container = new ContainerOverlay(node.attr("id"));
        if (node.has("layoutPolicy")) {
            container.layoutPolicy = ContainerOverlay.LayoutPolicy.fromString(node.attr("layoutPolicy"));
        }
        container.showScrollIndicators = node.boolAttr("showScrollIndicators", container.showScrollIndicators);
        container.hiddenUntilTriggered = node.boolAttr("hiddenUntilTriggered", container.hiddenUntilTriggered);
        container.circularViewEnabled = node.boolAttr("circularViewEnabled", container.circularViewEnabled);
        container.stateTransitionDuration = node.intAttr("stateTransitionDuration", container.stateTransitionDuration);
        container.defaultState = node.attr("defaultState");
        // Children are read recursively and sorted by bounds per orientation.
        for (Node childNode : node.children("overlay")) {
            for (Overlay child : readOverlay(childNode, articleRoot)) {
                if (child.portraitBounds != null) {
                    container.portraitChildren.add(child);
                }
                if (child.landscapeBounds != null) {
                    container.landscapeChildren.add(child);
                }
            }
        }
        for (Node state : node.children("state")) {
            // Each state maps its id to the ids listed in its overlays attribute; the ordered set
            // drops repeated ids.
            container.overlayStates.put(state.attr("id"), new LinkedHashSet<String>(state.listAttr("overlays")));
        }
        // Events are kept in document order; toMultiState only uses those with the change-state
        // handler.
        for (Node eventNode : node.children("event")) {
            OverlayEvent event = new OverlayEvent();
            event.type = OverlayEvent.Type.fromString(eventNode.attr("type"));
            event.handler = OverlayEvent.Handler.fromString(eventNode.attr("handler"));
            event.reverseDirection = eventNode.boolAttr("reverseDirection", false);
            container.overlayEvents.add(event);
        }
        // Run last, so the container's bounds and bindings are set before toMultiState copies
        // them.
        readCommon(container, node, articleRoot);
        return container;
    }

    /**
     * A container becomes a multi-state overlay: one state per declared state holding the children
     * it names (or a single state with every child), and a swipe behaviour from its change-state
     * swipe events.
     */
    private MultiStateOverlay toMultiState(ContainerOverlay container) {
        // Copies the container's common values; the bindings are copied over, so the multi-state
        // overlay reacts to the same events.
        MultiStateOverlay result = new MultiStateOverlay(container.id);
        result.portraitBounds = container.portraitBounds;
        result.landscapeBounds = container.landscapeBounds;
        result.contentDescriptionForAutomation = container.contentDescriptionForAutomation;
        result.bindings.addAll(container.bindings);
        result.hiddenUntilTriggered = container.hiddenUntilTriggered;
        result.circularViewEnabled = container.circularViewEnabled;
        result.stateTransitionDuration = container.stateTransitionDuration;

        Map<String, Set<String>> states = container.overlayStates;
        // Without declared states, one state holds every child: a container "c1" gets a state
        // "c1_default" with all portrait and landscape child ids.
        if (states.isEmpty()) {
            Set<String> all = new LinkedHashSet<String>();
            for (Overlay child : container.portraitChildren) {
                all.add(child.id);
            }
            for (Overlay child : container.landscapeChildren) {
                all.add(child.id);
            }
            states = new LinkedHashMap<String, Set<String>>();
            states.put(container.id + "_default", all);
        }
        // Children are matched to a state by id, per orientation, keeping each orientation's child
        // order.
        for (Map.Entry<String, Set<String>> entry : states.entrySet()) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(entry.getKey(), result);
            for (Overlay child : container.portraitChildren) {
                if (entry.getValue().contains(child.id)) {
                    state.portraitChildren.add(child);
                }
            }
            for (Overlay child : container.landscapeChildren) {
                if (entry.getValue().contains(child.id)) {
                    state.landscapeChildren.add(child);
                }
            }
            result.states.put(state.id, state);
        }
        // The declared default state is used only when it names an existing state; otherwise the
        // first state in the map's order. There is always at least one state here.
        result.defaultState = container.defaultState != null && result.states.containsKey(container.defaultState)
                ? result.states.get(container.defaultState) : result.states.values().iterator().next();

        // Only change-state events set the swipe, and the last one wins; any type other than
        // horizontal swipe gives vertical swiping.
        for (OverlayEvent event : container.overlayEvents) {
            if (event.handler == OverlayEvent.Handler.CHANGE_STATE) {
                if (event.type == OverlayEvent.Type.HORIZONTAL_SWIPE) {
                    result.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                            : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
                } else {
                    result.swipeBehavior = event.reverseDirection ? MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE
                            : MultiStateOverlay.SwipeBehavior.VERTICAL;
                }
            }
        }
        return result;
    }

    /**
     * The slideshow does not go through readCommon, so bounds and description are read here and
     * onEvent or match children are not read.
     */
    private SlideshowOverlay readSlideshow(Node node, File articleRoot) {
        SlideshowOverlay slideshow = new SlideshowOverlay(node.attr("id"));
        slideshow.crossFadeImages = node.boolAttr("crossFadeImages", slideshow.crossFadeImages);
        slideshow.crossFadeImageDelay = node.floatAttr("crossFadeImageDelay", slideshow.crossFadeImageDelay);
        slideshow.defaultSelected = node.boolAttr("defaultSelected", slideshow.defaultSelected);
        slideshow.autoStart = node.boolAttr("autoStart", slideshow.autoStart);
        slideshow.autoStartDelay = node.floatAttr("autoStartDelay", slideshow.autoStartDelay);
        slideshow.loopCount = node.intAttr("loopCount", slideshow.loopCount);
        slideshow.reverseImageOrder = node.boolAttr("reverseImageOrder", slideshow.reverseImageOrder);
        slideshow.tapEnabled = node.boolAttr("tapEnabled", slideshow.tapEnabled);
        slideshow.swipeEnabled = node.boolAttr("swipeEnabled", slideshow.swipeEnabled);
        slideshow.swipeStop = node.boolAttr("swipeStop", slideshow.swipeStop);
        slideshow.autoTransitionDuration = node.floatAttr("autoTransitionDuration", slideshow.autoTransitionDuration);
        slideshow.autoPlayStopAtLast = node.boolAttr("autoPlayStopAtLast", slideshow.autoPlayStopAtLast);
        slideshow.portraitBounds = readRect(node.child("portraitBounds"));
        slideshow.landscapeBounds = readRect(node.child("landscapeBounds"));
        slideshow.contentDescriptionForAutomation = node.attr("contentDescription");
        slideshow.portraitAssets = new LinkedHashMap<String, Asset>();
        slideshow.landscapeAssets = new LinkedHashMap<String, Asset>();
        // A slide's key is its asset id, or the asset's position among every asset of the
        // slideshow: assets "a" (portrait), unnamed (landscape), unnamed (portrait) get keys "a",
        // "1" and "2".
        int index = 0;
        for (OverlayAsset overlayAsset : readOverlayAssets(node)) {
            String key = overlayAsset.id != null ? overlayAsset.id : Integer.toString(index);
            index++;
            Asset asset = toAsset(overlayAsset, articleRoot);
            (overlayAsset.isLandscape ? slideshow.landscapeAssets : slideshow.portraitAssets).put(key, asset);
        }
        // A layout exists only for an orientation with bounds.
        slideshow.portraitLayout = readSlideshowLayout(slideshow.portraitBounds, node, false);
        slideshow.landscapeLayout = readSlideshowLayout(slideshow.landscapeBounds, node, true);
        return slideshow;
    }

    private SlideshowOverlay.Layout readSlideshowLayout(Rect displayBounds, Node node, boolean isLandscape) {
        // No bounds for this orientation means no layout, so no buttons are made for it.
        if (displayBounds == null) {
            return null;
        }
        SlideshowOverlay.Layout layout = new SlideshowOverlay.Layout();
        layout.displayBounds = displayBounds;
        layout.buttons = new ArrayList<SlideshowOverlay.Button>();
        for (Node buttonNode : node.children("button")) {
            // The landscape layout takes buttons marked landscape; the portrait layout takes every
            // other button, including unmarked ones.
            if (isLandscape != "landscape".equals(buttonNode.attr("orientation"))) {
                continue;
            }
            SlideshowOverlay.Button button = new SlideshowOverlay.Button();
            // A button's bounds are the x, y, width and height attributes of the button element
            // itself.
            button.bounds = readRect(buttonNode);
            button.targetId = buttonNode.attr("target");
            button.defaultId = buttonNode.attr("default");
            button.selectedId = buttonNode.attr("selected");
            button.stopEnabled = buttonNode.boolAttr("stopEnabled", false);
            layout.buttons.add(button);
        }
        return layout;
    }

    /**
     * A slideshow becomes a multi-state overlay with one image per state (slide), bindings for the
     * auto-start, and one button overlay per slideshow button that changes to its target slide.
     */
    private List<Overlay> fromSlideshow(SlideshowOverlay slideshow) {
        // The first element of the result is the multi-state overlay; the merged button overlays
        // follow it.
        List<Overlay> result = new ArrayList<Overlay>();
        MultiStateOverlay multiState = new MultiStateOverlay(slideshow.id);
        multiState.portraitBounds = slideshow.portraitBounds;
        multiState.landscapeBounds = slideshow.landscapeBounds;
        multiState.contentDescriptionForAutomation = slideshow.contentDescriptionForAutomation;
        // Any non-zero loopCount makes the states wrap around.
        multiState.circularViewEnabled = slideshow.loopCount != 0;
        // The cross-fade delay is in seconds: 0.75 gives a 750 ms state transition; without
        // cross-fading, the transition is 0.
        multiState.stateTransitionDuration = slideshow.crossFadeImages ? Math.round(slideshow.crossFadeImageDelay * 1000) : 0;
        if (slideshow.swipeEnabled) {
            multiState.swipeBehavior = slideshow.reverseImageOrder ? MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                    : MultiStateOverlay.SwipeBehavior.HORIZONTAL;
        }

        // The slide order is portrait keys as inserted, then landscape-only keys; a portrait and a
        // landscape asset form one slide when they share a key.
        Set<String> slideIds = new LinkedHashSet<String>(slideshow.portraitAssets.keySet());
        slideIds.addAll(slideshow.landscapeAssets.keySet());
        List<String> ordered = new ArrayList<String>(slideIds);
        if (slideshow.reverseImageOrder) {
            java.util.Collections.reverse(ordered);
        }
        for (String slideId : ordered) {
            MultiStateOverlay.State state = new MultiStateOverlay.State(slideId, multiState);
            Asset portrait = slideshow.portraitAssets.get(slideId);
            Asset landscape = slideshow.landscapeAssets.get(slideId);
            // Each slide is an image overlay with id "<slideshow id>_<slide key>".
            ImageOverlay image = new ImageOverlay(slideshow.id + "_" + slideId);
            image.portraitAsset = portrait;
            image.landscapeAsset = landscape;
            // A slide fills its slideshow; a state places its children relative to itself.
            if (portrait != null && slideshow.portraitBounds != null) {
                // A slide is added to an orientation only when it has an asset and the slideshow
                // has bounds in that orientation.
                image.portraitBounds = new Rect(0, 0, slideshow.portraitBounds.width(), slideshow.portraitBounds.height());
                state.portraitChildren.add(image);
            }
            if (landscape != null && slideshow.landscapeBounds != null) {
                image.landscapeBounds = new Rect(0, 0, slideshow.landscapeBounds.width(), slideshow.landscapeBounds.height());
                state.landscapeChildren.add(image);
            }
            // A state is stored even when it has no children in either orientation.
            multiState.states.put(slideId, state);
        }
        if (!multiState.states.isEmpty()) {
            // The default is the first state in the map's order; a slideshow without slides has no
            // default state.
            multiState.defaultState = multiState.states.values().iterator().next();
        }
        // A tap moves forward one slide, stopping at the last slide when the slideshow does not
        // loop.
        if (slideshow.tapEnabled) {
            OnEventOverlayBinding tap = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            tap.target = slideshow.id;
            NextStateOverlayAction next = new NextStateOverlayAction(true);
            next.target = slideshow.id;
            next.stopAtEnd = slideshow.loopCount == 0;
            tap.action = next;
            multiState.bindings.add(tap);
        }
        // Auto start becomes an enter-view binding that plays the slideshow.
        if (slideshow.autoStart) {
            OnEventOverlayBinding enter = new OnEventOverlayBinding(OnEventOverlayBinding.Type.ENTERVIEW);
            enter.target = slideshow.id;
            PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
            play.target = slideshow.id;
            // The seconds values become milliseconds here, as with the cross-fade.
            play.delayInMs = Math.round(slideshow.autoTransitionDuration * 1000);
            play.stopAtEnd = slideshow.autoPlayStopAtLast;
            play.stateTransitionDurationInMs = multiState.stateTransitionDuration;
            play.loopCount = slideshow.loopCount;
            // A positive start delay runs a sleep before the play, in one sequence.
            if (slideshow.autoStartDelay > 0) {
                SleepOverlayAction sleep = new SleepOverlayAction();
                sleep.target = slideshow.id;
                sleep.timeInMs = Math.round(slideshow.autoStartDelay * 1000);
                OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(sleep, play));
                enter.action = group;
            } else {
                enter.action = play;
            }
            multiState.bindings.add(enter);
        }
        result.add(multiState);

        // Buttons are keyed by overlay id, so portrait and landscape buttons for the same target
        // merge into one overlay, kept in first-seen order.
        Map<String, ButtonOverlay> buttons = new LinkedHashMap<String, ButtonOverlay>();
        addSlideshowButtons(slideshow, slideshow.portraitLayout, false, buttons);
        addSlideshowButtons(slideshow, slideshow.landscapeLayout, true, buttons);
        result.addAll(buttons.values());
        return result;
    }

    private void addSlideshowButtons(SlideshowOverlay slideshow, SlideshowOverlay.Layout layout, boolean isLandscape,
                                     Map<String, ButtonOverlay> buttons) {
        if (layout == null) {
            return;
        }
        Map<String, Asset> assets = isLandscape ? slideshow.landscapeAssets : slideshow.portraitAssets;
        for (SlideshowOverlay.Button source : layout.buttons) {
            // The button id comes from the target slide, so two buttons for the same slide in one
            // orientation share one overlay, the later one setting its bounds.
            String id = slideshow.id + "_button_" + source.targetId;
            ButtonOverlay button = buttons.get(id);
            // The click binding is built once, on the first sighting; its stopEnabled comes from
            // the first button seen, the portrait one when both exist.
            if (button == null) {
                button = new ButtonOverlay(id);
                // The click binding listens to the button itself (no target).
                OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
                ChangeStateOverlayAction change = new ChangeStateOverlayAction();
                change.target = slideshow.id;
                change.state = source.targetId;
                if (source.stopEnabled) {
                    StopOverlayAction stop = new StopOverlayAction();
                    stop.target = slideshow.id;
                    OverlayActionGroup group = new OverlayActionGroup(OverlayActionGroup.Type.SEQUENCE);
                    group.actions = new ArrayList<BaseOverlayAction>(Arrays.asList(stop, change));
                    click.action = group;
                } else {
                    click.action = change;
                }
                button.bindings.add(click);
                buttons.put(id, button);
            }
            // The default and selected ids are slide keys, looked up among this orientation's
            // slides; an unknown key gives null.
            Asset normal = source.defaultId != null ? assets.get(source.defaultId) : null;
            Asset selected = source.selectedId != null ? assets.get(source.selectedId) : null;
            // The selected image also serves as the pressed image.
            if (isLandscape) {
                button.landscapeBounds = source.bounds;
                button.landscapeNormalAsset = normal;
                button.landscapeDownAsset = selected;
                button.landscapeSelectedAsset = selected;
            } else {
                button.portraitBounds = source.bounds;
                button.portraitNormalAsset = normal;
                button.portraitDownAsset = selected;
            }
        }
    }

    // ------------------------------------------------------------------ overlay assets

    private List<OverlayAsset> readOverlayAssets(Node node) {
        // Assets without a source are dropped; the type comes from the attribute or else from the
        // extension.
        List<OverlayAsset> result = new ArrayList<OverlayAsset>();
        for (Node assetNode : node.children("asset")) {
            OverlayAsset asset = new OverlayAsset();
            asset.source = assetNode.attr("source");
            if (assetNode.has("type")) {
                asset.type = AssetType.fromString(assetNode.attr("type"));
            } else if (asset.source != null) {
                asset.type = typeFromSource(asset.source);
            }
            asset.tag = assetNode.attr("tag");
            asset.id = assetNode.attr("id");
            asset.size = readSize(assetNode);
            // Only "landscape" marks a landscape asset; any other value, or none, means portrait.
            asset.isLandscape = "landscape".equals(assetNode.attr("orientation"));
            if (asset.source != null) {
                result.add(asset);
            }
        }
        return result;
    }

    /**
     * The first asset with the tag (null for untagged) in the orientation (null for either).
     */
    private Asset findAsset(Node node, File articleRoot, Boolean isLandscape, String tag) {
        // Every call re-reads the asset children. Tags are compared with null as "", so a null tag
        // matches untagged assets only, and a null orientation matches either.
        for (OverlayAsset asset : readOverlayAssets(node)) {
            if ((isLandscape == null || asset.isLandscape == isLandscape) && Strings.nullToEmpty(tag).equals(Strings.nullToEmpty(asset.tag))) {
                return toAsset(asset, articleRoot);
            }
        }
        return null;
    }

    /**
     * Same matching as findAsset, but the orientation must match and every hit is returned in
     * document order.
     */
    private List<Asset> findAssets(Node node, File articleRoot, boolean isLandscape, String tag) {
        List<Asset> result = new ArrayList<Asset>();
        for (OverlayAsset asset : readOverlayAssets(node)) {
            if (asset.isLandscape == isLandscape && Strings.nullToEmpty(tag).equals(Strings.nullToEmpty(asset.tag))) {
                result.add(toAsset(asset, articleRoot));
            }
        }
        return result;
    }

    private static Asset toAsset(OverlayAsset asset, File articleRoot) {
        // The source cannot be null here, because readOverlayAssets drops assets without one.
        Uri uri = resolve(articleRoot, asset.source);
        switch (asset.type) {
            case PDF:
                return new PdfAsset(uri, 0, asset.size);
            case HTML:
                return new HtmlAsset(uri, asset.size);
            default:
                return new RasterAsset(uri, asset.size);
        }
    }

    // ------------------------------------------------------------------ values

    private static Rect readRect(Node node) {
        // Attributes x, y, width and height become edges: x=10, y=20, width=100, height=50 give
        // the Rect (10, 20, 110, 70); each missing attribute counts as 0.
        if (node == null) {
            return null;
        }
        int x = node.intAttr("x", 0);
        int y = node.intAttr("y", 0);
        return new Rect(x, y, x + node.intAttr("width", 0), y + node.intAttr("height", 0));
    }

    private static Dimension readSize(Node node) {
        // Both width and height must be present; otherwise the size is unknown (null), which tile
        // layout treats as 0.
        if (node.has("width") && node.has("height")) {
            return new Dimension(node.intAttr("width", 0), node.intAttr("height", 0));
        }
        return null;
    }

    private static AssetType typeFromSource(String source) {
        // Locale.US keeps the lower-casing the same on every device locale, so ".PDF" also
        // matches.
        String lower = source.toLowerCase(java.util.Locale.US);
        if (lower.endsWith(".pdf")) {
            return AssetType.PDF;
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return AssetType.HTML;
        }
        return AssetType.RASTER;
    }

    /**
     * Sources with a scheme (http:, https:, navto:, ...) stay as they are; others are paths
     * relative to the article folder and become absolute file: Uris.
     */
    private static Uri resolve(File articleRoot, String source) {
        if (source == null) {
            return null;
        }
        if (source.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
            return Uri.parse(source);
        }
        return Uri.fromFile(new File(articleRoot, source));
    }

    /**
     * Counts the page objects of a PDF file ("/Type /Page", not "/Pages"). Unreadable files count
     * as one page.
     */
    private static int countPdfPages(Uri pdf) {
        // Only local files can be scanned; a null or non-file Uri counts as one page.
        if (pdf == null || !"file".equals(pdf.getScheme())) {
            return 1;
        }
        int count = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(pdf.getPath()));
            // The whole file is read into memory before counting.
            byte[] data = com.google.common.io.ByteStreams.toByteArray(in);
            // ISO-8859-1 turns each byte into exactly one char, so binary content cannot break the
            // decoding and the byte markers stay searchable.
            String text = new String(data, "ISO-8859-1");
            // The negative lookahead stops "/Type /Pages" from matching, so only page objects are
            // counted.
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("/Type\\s*/Page(?![a-zA-Z])").matcher(text);
            while (matcher.find()) {
                count++;
            }
        } catch (IOException e) {
            // A read failure is logged and the count found so far is kept.
            DpsLog.e(DpsLogCategory.FOLIO_PROCESSING, e, "Cannot count the pages of %s", pdf);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore errors while closing the stream.
                }
            }
        }
        // At least one page, so a file with no matches or a failed read still gives one tile.
        return Math.max(count, 1);
    }

    /**
     * A missing value is passed on as null; a ParseException becomes an unchecked
     * IllegalArgumentException, which the public readers turn into FolioReaderException.
     */
    private static java.util.Date toDate(String value) {
        try {
            return parseDateString(value == null ? null : value.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date: " + value, e);
        }
    }

    // ------------------------------------------------------------------ document tree

    /**
     * One element of the descriptor: its attributes, its text and its child elements.
     */
    private static final class Node {
        final String name;
        /**
         * Attribute names map to their raw values; lookups go through has, attr and the typed
         * getters.
         */
        final Map<String, String> attributes = new HashMap<String, String>();
        final List<Node> children = new ArrayList<Node>();
        /**
         * All TEXT and CDSECT content directly inside the element, untrimmed; null when there is
         * none.
         */
        String text;

        Node(String name) {
            this.name = name;
        }

        boolean has(String attribute) {
            // An empty value counts as absent, so attr="" falls back to the default in every typed
            // getter.
            return !Strings.isNullOrEmpty(attributes.get(attribute));
        }

        String attr(String attribute) {
            return attributes.get(attribute);
        }

        boolean boolAttr(String attribute, boolean defaultValue) {
            // A present value is true only when it reads "true", ignoring case and whitespace;
            // "yes" or "1" give false.
            return has(attribute) ? "true".equalsIgnoreCase(attr(attribute).trim()) : defaultValue;
        }

        int intAttr(String attribute, int defaultValue) {
            // A present value that is not an integer throws NumberFormatException, which ends the
            // whole read.
            return has(attribute) ? Integer.parseInt(attr(attribute).trim()) : defaultValue;
        }

        Integer intAttr(String attribute, Integer defaultValue) {
            // This boxed overload lets callers pass a null default, so an absent value stays null.
            return has(attribute) ? Integer.valueOf(attr(attribute).trim()) : defaultValue;
        }

        float floatAttr(String attribute, float defaultValue) {
            return has(attribute) ? Float.parseFloat(attr(attribute).trim()) : defaultValue;
        }

        /**
         * Colours as #RRGGBB or #AARRGGBB.
         */
        int colorAttr(String attribute, int defaultValue) {
            if (!has(attribute)) {
                return defaultValue;
            }
            String value = attr(attribute).trim();
            // The hex digits are parsed as a long so an 8-digit value with a high alpha does not
            // overflow before the cast.
            long color = Long.parseLong(value.startsWith("#") ? value.substring(1) : value, 16);
            // Up to 7 characters (with "#") means there is no alpha, so full opacity is added:
            // "#336699" gives 0xFF336699.
            if (value.length() <= 7) {
                color |= 0xFF000000L;
            }
            return (int) color;
        }

        /**
         * A space or comma separated list.
         */
        List<String> listAttr(String attribute) {
            List<String> result = new ArrayList<String>();
            if (has(attribute)) {
                // Separators may repeat or mix: "a, b  c" gives a, b and c.
                for (String item : attr(attribute).split("[\\s,]+")) {
                    if (!item.isEmpty()) {
                        result.add(item);
                    }
                }
            }
            return result;
        }

        String textOrEmpty() {
            // Null text becomes "", other text is trimmed.
            return text == null ? "" : text.trim();
        }

        /**
         * Returns the first child with the name; later ones are reached only through
         * children(name).
         */
        Node child(String childName) {
            for (Node child : children) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }

        List<Node> children(String childName) {
            List<Node> result = new ArrayList<Node>();
            for (Node child : children) {
                if (child.name.equals(childName)) {
                    result.add(child);
                }
            }
            return result;
        }

        String childText(String childName) {
            Node child = child(childName);
            // Unlike textOrEmpty, null is kept when the child or its text is missing.
            return child != null && child.text != null ? child.text.trim() : null;
        }
    }

    /**
     * The stream is closed in every case, including when parsing fails.
     */
    private static Node readDocument(InputStream xml) throws FolioReaderException {
        try {
            XmlPullParser parser = createParser(xml);
            // nextTag moves past the prolog and whitespace to the root start tag, where readNode
            // must start.
            parser.nextTag();
            return readNode(parser);
        } catch (XmlPullParserException e) {
            throw new FolioReaderException(e);
        } catch (IOException e) {
            throw new FolioReaderException(e);
        } finally {
            if (xml != null) {
                try {
                    xml.close();
                } catch (IOException e) {
                    // ignore errors while closing the stream.
                }
            }
        }
    }

    /**
     * Called on a start tag; reads the element recursively and returns with the parser on its
     * matching end tag.
     */
    private static Node readNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        Node node = new Node(parser.getName());
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            // Attributes must be copied before next() is called, because they can only be read
            // while the parser is on the start tag.
            node.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder text = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                node.children.add(readNode(parser));
            } else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT) {
                if (text == null) {
                    text = new StringBuilder();
                }
                // Text pieces before, between and after child elements are joined into one string.
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                // A document that ends before this element closes never reaches its END_TAG; this
                // stops the loop with an error.
                throw new XmlPullParserException("Unexpected end of document in " + node.name);
            }
        }
        node.text = text != null ? text.toString() : null;
        return node;
    }
}
