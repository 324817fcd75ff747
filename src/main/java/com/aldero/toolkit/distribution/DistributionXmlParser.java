/*
 * Turns the fulfillment server's XML replies into descriptor objects, using the pull parser that
 * the base class creates. The reply readers step to the root element and check its name
 * (parseError accepts any root). They read the root's attributes and walk its direct children,
 * passing known children to a private reader and skipping the rest. The private readers
 * parseIssue, parsePart and parseArticleMetadata are called on a child's start tag and must leave
 * the parser on that child's end tag (parsePart uses skipTag for this), so the caller's loop stays
 * aligned. Attribute text becomes typed values through the toInteger, toLong, toBoolean and toDate
 * helpers at the bottom of the class.
 */
package com.aldero.toolkit.distribution;

import com.google.common.base.Strings;
import com.aldero.toolkit.foliomodel.SupportedOrientations;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.model.DistributionState;
import com.aldero.toolkit.model.vo.ArticleDescriptor;
import com.aldero.toolkit.model.vo.DownloadPriority;
import com.aldero.toolkit.model.vo.FolioDescriptor;
import com.aldero.toolkit.model.vo.SectionDescriptor;
import com.aldero.toolkit.utils.BaseXmlParser;
import com.aldero.toolkit.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the XML answers of the fulfillment server: the issue list, the entitlement verification,
 * the folio manifest and the folio metadata. Every method closes the stream it is given and wraps
 * read and parse failures in DistributionParserException.
 */
@Singleton
class DistributionXmlParser extends BaseXmlParser {

    /**
     * Error body of a non-success reply: any root holding httpStatus, errorCode and errorMessage.
     */
    static class ErrorResponse {
        /**
         * The defaults (0 and empty strings) stand for a value the body did not carry or that
         * could not be read; parseError fills only the fields it finds.
         */
        int httpStatus = 0;
        String errorCode = "";
        String errorMessage = "";
    }

    /**
     * The parser keeps no fields, so one injected singleton can serve every call.
     */
    @Inject
    DistributionXmlParser() {
    }

    /**
     * Parses &lt;issues&gt;&lt;issue .../&gt;...&lt;/issues&gt;, one descriptor per issue rendition.
     */
    List<FolioDescriptor> parseIssues(InputStream inputStream) throws DistributionParserException {
        // Collected in document order; a reply whose issues element has no issue children gives an
        // empty list, not an error.
        List<FolioDescriptor> result = new ArrayList<FolioDescriptor>();
        try {
            XmlPullParser parser = createParser(inputStream);
            // nextTag moves past the prolog and leading whitespace to the root start tag; require
            // then throws XmlPullParserException when the root is not issues, and that is wrapped
            // below.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "issues");
            // The loop ends on the END_TAG of issues, because each child is consumed up to its own
            // end tag by parseIssue or skipTag; text and whitespace events between children fall
            // through the START_TAG check.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("issue".equals(parser.getName())) {
                        result.add(parseIssue(parser));
                    } else {
                        // Unknown siblings of issue are consumed whole so that their end tags do
                        // not end the loop early.
                        skipTag(parser);
                    }
                }
            }
        } catch (IOException e) {
            // IOException and XmlPullParserException are wrapped the same way, so callers see one
            // checked exception type.
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            throw new DistributionParserException(e);
        } catch (RuntimeException e) {
            // Bad numbers, versions, dimensions or enum values in the reply.
            throw new DistributionParserException(e);
        } finally {
            // Runs on success and on every failure path, so the stream is closed before any
            // wrapped exception reaches the caller.
            close(inputStream);
        }
        return result;
    }

    /**
     * Parses &lt;verification nonce="N"&gt;&lt;issue .../&gt;&lt;/verification&gt;.
     */
    EntitlementVerificationResponse parseVerification(InputStream inputStream) throws DistributionParserException {
        EntitlementVerificationResponse response = new EntitlementVerificationResponse();
        try {
            XmlPullParser parser = createParser(inputStream);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "verification");
            // Read before the children are walked, while the parser still sits on the root start
            // tag; stays null when the attribute is missing.
            response.downloadCompleteNonce = parser.getAttributeValue(null, "nonce");
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("issue".equals(parser.getName())) {
                        // If the reply holds several issue elements, the last one parsed is kept.
                        response.folioDescriptor = parseIssue(parser);
                    } else {
                        skipTag(parser);
                    }
                }
            }
        } catch (IOException e) {
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            throw new DistributionParserException(e);
        } catch (RuntimeException e) {
            throw new DistributionParserException(e);
        } finally {
            close(inputStream);
        }
        // Checked after the finally block, so the stream is already closed; a verification without
        // an issue fails here rather than returning a response with a null descriptor.
        if (response.folioDescriptor == null) {
            throw new DistributionParserException("Entitlement verification carries no issue");
        }
        return response;
    }

    /**
     * Parses &lt;manifest id version downloadSize&gt;&lt;section name version&gt;&lt;part .../&gt;
     * &lt;/section&gt;&lt;/manifest&gt; into sections and one article descriptor per part.
     */
    FolioDescriptor parseManifest(InputStream inputStream) throws DistributionParserException {
        // A fresh descriptor holds only what the manifest carries; the caller merges it with data
        // from the other replies.
        FolioDescriptor descriptor = new FolioDescriptor();
        try {
            XmlPullParser parser = createParser(inputStream);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "manifest");
            descriptor.id = parser.getAttributeValue(null, "id");
            // toInteger gives null for a missing or empty attribute; text such as "v3" throws
            // NumberFormatException, which the RuntimeException catch below wraps.
            descriptor.serverVersion = toInteger(parser.getAttributeValue(null, "version"));
            descriptor.downloadSize = toLong(parser.getAttributeValue(null, "downloadSize"));
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("section".equals(parser.getName())) {
                        // The section is added to the descriptor before its parts are read, and
                        // each part records the section's name; a missing name becomes "" rather
                        // than null.
                        SectionDescriptor section = new SectionDescriptor();
                        section.name = Strings.nullToEmpty(parser.getAttributeValue(null, "name"));
                        section.serverVersion = toInteger(parser.getAttributeValue(null, "version"));
                        descriptor.sectionDescriptors.add(section);
                        // Inner loop over the section's children; it ends on the section's
                        // END_TAG, after which the outer loop resumes with the next sibling.
                        while (parser.next() != XmlPullParser.END_TAG) {
                            if (parser.getEventType() == XmlPullParser.START_TAG) {
                                if ("part".equals(parser.getName())) {
                                    // Articles from every section go into one flat list in
                                    // document order, tagged with their section name.
                                    descriptor.articleDescriptors.add(parsePart(parser, section.name));
                                } else {
                                    skipTag(parser);
                                }
                            }
                        }
                    } else {
                        skipTag(parser);
                    }
                }
            }
        } catch (IOException e) {
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            throw new DistributionParserException(e);
        } catch (RuntimeException e) {
            throw new DistributionParserException(e);
        } finally {
            close(inputStream);
        }
        // Without a downloadSize attribute the folio size is the sum of its parts, with parts
        // lacking a size counting as 0; for example, parts of 100, none and 250 give 350.
        if (descriptor.downloadSize == null) {
            long total = 0;
            for (ArticleDescriptor article : descriptor.articleDescriptors) {
                total += article.downloadSize != null ? article.downloadSize : 0;
            }
            descriptor.downloadSize = total;
        }
        return descriptor;
    }

    /**
     * Parses &lt;metadata id bindingRight orientation targetDimensions downloadSize&gt;&lt;article .../&gt;
     * &lt;/metadata&gt;: folio-level layout values and the per-article metadata shown before parsing.
     */
    FolioDescriptor parseMetadata(InputStream inputStream) throws DistributionParserException {
        // The layout values are read from the root's attributes before the article children are
        // walked, because the parser only moves forward.
        FolioDescriptor descriptor = new FolioDescriptor();
        try {
            XmlPullParser parser = createParser(inputStream);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "metadata");
            descriptor.id = parser.getAttributeValue(null, "id");
            // Stays null when bindingRight is absent, so callers can tell a missing value from
            // false.
            descriptor.isRightBinding = toBoolean(parser.getAttributeValue(null, "bindingRight"));
            String orientation = parser.getAttributeValue(null, "orientation");
            if (orientation != null) {
                // Without the attribute, the descriptor keeps whatever orientation its constructor
                // gave it.
                descriptor.orientation = SupportedOrientations.fromString(orientation);
            }
            String dimensions = parser.getAttributeValue(null, "targetDimensions");
            if (dimensions != null) {
                descriptor.targetDimensions = TargetDimension.fromString(dimensions);
            }
            descriptor.downloadSize = toLong(parser.getAttributeValue(null, "downloadSize"));
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("article".equals(parser.getName())) {
                        // One article descriptor per article element, in document order.
                        descriptor.articleDescriptors.add(parseArticleMetadata(parser));
                    } else {
                        skipTag(parser);
                    }
                }
            }
        } catch (IOException e) {
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            throw new DistributionParserException(e);
        } catch (RuntimeException e) {
            throw new DistributionParserException(e);
        } finally {
            close(inputStream);
        }
        return descriptor;
    }

    /**
     * Parses &lt;result allowed="true|false"/&gt;.
     */
    boolean parseDownloadAllowed(InputStream inputStream) throws DistributionParserException {
        try {
            XmlPullParser parser = createParser(inputStream);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "result");
            // A missing or unreadable allowed attribute counts as false, through
            // convertToBoolean's default; the finally block still closes the stream after this
            // return.
            return convertToBoolean(parser.getAttributeValue(null, "allowed"), false);
        } catch (IOException e) {
            throw new DistributionParserException(e);
        } catch (XmlPullParserException e) {
            throw new DistributionParserException(e);
        } finally {
            close(inputStream);
        }
    }

    /**
     * Reads an error body. A missing or unreadable body gives an empty error.
     */
    ErrorResponse parseError(InputStream inputStream) {
        ErrorResponse error = new ErrorResponse();
        // No body at all returns the defaults without creating a parser.
        if (inputStream == null) {
            return error;
        }
        try {
            XmlPullParser parser = createParser(inputStream);
            // Only moves to the root; its name is not checked, so any root element whose children
            // carry these names is read.
            parser.nextTag();
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("httpStatus".equals(name)) {
                        // The text is trimmed before conversion, so " 404 " gives 404; non-numeric
                        // text gives 0 through convertToInt's default.
                        error.httpStatus = convertToInt(readXmlTextNoFail(parser).trim(), 0);
                    } else if ("errorCode".equals(name)) {
                        // The error code and message are stored as the element text is returned,
                        // without trimming.
                        error.errorCode = readXmlTextNoFail(parser);
                    } else if ("errorMessage".equals(name)) {
                        error.errorMessage = readXmlTextNoFail(parser);
                    } else {
                        // Other children are skipped whole, so the loop ends on the root's
                        // END_TAG.
                        skipTag(parser);
                    }
                }
            }
        } catch (Exception e) {
            // An error body that cannot be read leaves the defaults; the status code still tells.
        } finally {
            close(inputStream);
        }
        return error;
    }

    /**
     * Precondition: the parser sits on an issue start tag; require throws otherwise. All
     * attributes are read first, then the child elements are walked until the issue's END_TAG.
     */
    private FolioDescriptor parseIssue(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "issue");
        FolioDescriptor descriptor = new FolioDescriptor();
        descriptor.id = parser.getAttributeValue(null, "id");
        // productId becomes "" when absent, while id and issueId stay null.
        descriptor.productId = Strings.nullToEmpty(parser.getAttributeValue(null, "productId"));
        descriptor.issueId = parser.getAttributeValue(null, "issueId");
        String formatVersion = parser.getAttributeValue(null, "formatVersion");
        // Version values are parsed only when present; otherwise the descriptor keeps its own
        // default.
        if (formatVersion != null) {
            descriptor.formatVersion = Version.fromString(formatVersion);
        }
        String targetViewerVersion = parser.getAttributeValue(null, "targetViewerVersion");
        if (targetViewerVersion != null) {
            descriptor.targetViewerVersion = Version.fromString(targetViewerVersion);
        }
        // serverVersion is the server's revision number of the issue, null when absent.
        descriptor.serverVersion = toInteger(parser.getAttributeValue(null, "version"));
        // Never null: the rendition filter reads it for every descriptor.
        descriptor.targetDimensions = TargetDimension.fromString(parser.getAttributeValue(null, "targetDimensions"));
        String orientation = parser.getAttributeValue(null, "orientation");
        if (orientation != null) {
            descriptor.orientation = SupportedOrientations.fromString(orientation);
        }
        descriptor.isRightBinding = toBoolean(parser.getAttributeValue(null, "bindingRight"));
        String state = parser.getAttributeValue(null, "state");
        if (state != null) {
            // Only a present state attribute is converted; absent, the descriptor's default is
            // kept.
            descriptor.distributionState = DistributionState.fromString(state);
        }
        // Never null: the library unboxes it.
        descriptor.isFree = convertToBoolean(parser.getAttributeValue(null, "isFree"), false);
        // Counts the same way as in parseManifest: null when absent, an exception when not
        // numeric.
        descriptor.downloadSize = toLong(parser.getAttributeValue(null, "downloadSize"));
        descriptor.hasSections = toBoolean(parser.getAttributeValue(null, "hasSections"));
        descriptor.landscapePreviewVersion = toInteger(parser.getAttributeValue(null, "landscapePreviewVersion"));
        descriptor.portraitPreviewVersion = toInteger(parser.getAttributeValue(null, "portraitPreviewVersion"));
        // subpath and filter are kept as raw strings, null when absent.
        descriptor.subpath = parser.getAttributeValue(null, "subpath");
        descriptor.filter = parser.getAttributeValue(null, "filter");

        // Children give the display texts and dates; element order does not matter, and unknown
        // elements are skipped.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if ("magazineTitle".equals(name)) {
                    descriptor.magazineTitle = readXmlTextNoFail(parser);
                } else if ("folioNumber".equals(name)) {
                    descriptor.folioNumber = readXmlTextNoFail(parser);
                } else if ("description".equals(name)) {
                    descriptor.description = readXmlTextNoFail(parser);
                } else if ("publicationDate".equals(name)) {
                    // Dates use readXmlText rather than readXmlTextNoFail, so a read failure
                    // propagates; text that toDate cannot parse throws IllegalArgumentException,
                    // which the calling reader wraps.
                    descriptor.date = toDate(readXmlText(parser));
                } else if ("coverDate".equals(name)) {
                    descriptor.coverDate = toDate(readXmlText(parser));
                } else if ("lastUpdated".equals(name)) {
                    descriptor.lastUpdated = toDate(readXmlText(parser));
                } else {
                    skipTag(parser);
                }
            }
        }
        return descriptor;
    }

    /**
     * Reads only attributes, then skipTag consumes the part's content and end tag, so the section
     * loop in parseManifest resumes on the next sibling.
     */
    private ArticleDescriptor parsePart(XmlPullParser parser, String sectionName) throws XmlPullParserException, IOException {
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = parser.getAttributeValue(null, "id");
        // serverId mirrors id; both hold the server's part id.
        article.serverId = article.id;
        article.serverVersion = toInteger(parser.getAttributeValue(null, "version"));
        article.section = sectionName;
        // The size attribute becomes downloadSize, which parseManifest sums when the manifest has
        // no total.
        article.downloadSize = toLong(parser.getAttributeValue(null, "size"));
        article.uncompressedSize = toLong(parser.getAttributeValue(null, "uncompressedSize"));
        article.md5 = parser.getAttributeValue(null, "md5");
        // fromString is called even when priority is missing, so it receives null in that case.
        article.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "priority"));
        article.index = toInteger(parser.getAttributeValue(null, "index"));
        String orientation = parser.getAttributeValue(null, "orientation");
        if (orientation != null) {
            article.orientations = SupportedOrientations.fromString(orientation);
        }
        String dimensions = parser.getAttributeValue(null, "targetDimensions");
        if (dimensions != null) {
            article.targetDimensions = TargetDimension.fromString(dimensions);
        }
        String formatVersion = parser.getAttributeValue(null, "formatVersion");
        if (formatVersion != null) {
            article.formatVersion = Version.fromString(formatVersion);
        }
        // Must come after every getAttributeValue call, since attributes are readable only while
        // the parser sits on the start tag.
        skipTag(parser);
        return article;
    }

    /**
     * Called on an article start tag; attributes first, then tag children, until the article's
     * END_TAG.
     */
    private ArticleDescriptor parseArticleMetadata(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArticleDescriptor article = new ArticleDescriptor();
        article.id = parser.getAttributeValue(null, "id");
        article.serverId = article.id;
        article.index = toInteger(parser.getAttributeValue(null, "index"));
        article.section = parser.getAttributeValue(null, "section");
        article.title = parser.getAttributeValue(null, "title");
        article.description = parser.getAttributeValue(null, "description");
        article.author = parser.getAttributeValue(null, "author");
        article.kicker = parser.getAttributeValue(null, "kicker");
        // Each flag stays null when absent, so a missing flag differs from an explicit false.
        article.hasPhoto = toBoolean(parser.getAttributeValue(null, "hasPhoto"));
        article.hasVideo = toBoolean(parser.getAttributeValue(null, "hasVideo"));
        article.hasAudio = toBoolean(parser.getAttributeValue(null, "hasAudio"));
        article.hasSlideshow = toBoolean(parser.getAttributeValue(null, "hasSlideshow"));
        article.isAdvertisement = toBoolean(parser.getAttributeValue(null, "isAdvertisement"));
        article.hideFromToc = toBoolean(parser.getAttributeValue(null, "hideFromToc"));
        article.portraitThumbnail = parser.getAttributeValue(null, "portraitThumbnail");
        article.landscapeThumbnail = parser.getAttributeValue(null, "landscapeThumbnail");
        article.tocThumbnail = parser.getAttributeValue(null, "tocThumbnail");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if ("tag".equals(parser.getName())) {
                    // The list is made lazily, so tags stays null for an article without tag
                    // children rather than becoming empty.
                    if (article.tags == null) {
                        article.tags = new ArrayList<String>();
                    }
                    article.tags.add(readXmlTextNoFail(parser));
                } else {
                    skipTag(parser);
                }
            }
        }
        return article;
    }

    /**
     * Null or empty gives null; surrounding whitespace is trimmed, so " 12 " gives 12; other text
     * throws NumberFormatException.
     */
    private static Integer toInteger(String value) {
        return Strings.isNullOrEmpty(value) ? null : Integer.valueOf(value.trim());
    }

    /**
     * The same rules as toInteger, for sizes that can pass the int range.
     */
    private static Long toLong(String value) {
        return Strings.isNullOrEmpty(value) ? null : Long.valueOf(value.trim());
    }

    /**
     * Keeps null for a missing attribute; a present value is trimmed before conversion.
     */
    private static Boolean toBoolean(String value) {
        return value == null ? null : convertToBoolean(value.trim());
    }

    /**
     * A ParseException becomes an unchecked IllegalArgumentException, so the reply readers can
     * handle it in their RuntimeException catch.
     */
    private static java.util.Date toDate(String value) {
        try {
            return parseDateString(value == null ? null : value.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date: " + value, e);
        }
    }

    /**
     * A failure while closing is swallowed, so it cannot hide the result or the exception of the
     * parse that ran before it.
     */
    private static void close(InputStream inputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
                // ignore errors while closing the stream.
            }
        }
    }
}
