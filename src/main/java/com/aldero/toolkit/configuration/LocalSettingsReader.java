package com.aldero.toolkit.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.aldero.toolkit.R;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
/**
 * <b>WARNING!</b> This class is managed by Dagger and should not be directly instantiated via the "new" operator.  In order
 *                 to fulfill dependencies on this class, all classes which  <i>depend</i> on this class need to explicitly
 *                 acknowledge a dependency via <code>@Inject</code> with a field or a constructor parameter.  This class
 *                 is assigned the <code>@Singleton</code> annotation which means there will only be a single instance
 *                 of this class doled out by the injector.
 * <br /><br />
 * Instances of this class can be injected into other classes in order to enable access to settings
 * defined in application-settings.xml.
 */
class LocalSettingsReader {

    /**
     * The following class is used to parse the application-settings.xml
     * 
     */
    private static class AppSettingsXmlParser extends BaseXmlParser {

        /**
         * Parses the inStream and finds the Settings/Android node to read the default values.
         * 
         * @param inStream Input stream of the application-settings.xml file.
         * @param mapToUpdate The map to update with the new values.
         * @throws XmlPullParserException
         * @throws IOException
         */
        public static void parseAppSettingsXml(final InputStream inStream,
                                               final Map<String, Object> mapToUpdate) throws XmlPullParserException, IOException {

            final XmlPullParser parser = createParser(inStream);
            parser.nextTag();                      

            try {
                int elementType = parser.getEventType();
               while (elementType != XmlPullParser.END_TAG) {

                    if (parser.getEventType() == XmlPullParser.START_TAG) {
                        final String tagName = parser.getName();

                        // The Settings root is passed over without skipping, so the next iteration
                        // steps into its children.
                        if (!"Settings".equals(tagName)) {
                            // First actual tag should be "Android", anything else can safely be ignored.
                            if ("Android".equals(tagName)) {
                                processAndroidTag(parser, mapToUpdate);
                            } else {
                                skipTag(parser);
                            }                                

                        }
                    }
                    elementType = parser.next();
                }
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (final Exception ioex) {
                        // ignore errors while closing the stream.
                    }
                }
            }
        }

        /**
         * Process the Android tag of the settings xml. This takes the current XMLParser position and keeps looking into the inner sub tags.
         * <br /><br />
         * This will build the map with key/value pairs from the sub tags.
         * 
         * @param parser the Current position of the parser.
         * @param mapToUpdate the map to update with all of the key/value pairs.
         * @throws XmlPullParserException
         * @throws IOException
         */
        private static void processAndroidTag(final XmlPullParser parser,
                                              final Map<String, Object> mapToUpdate) throws XmlPullParserException, IOException {

            // Steps past <Android> so that processSubTag starts inside it. Its loop ends at
            // </Android>.
            parser.next();
            // An empty prefix makes top-level keys bare tag names.
            processSubTag(parser, mapToUpdate, "");
        }


        /**
         * This function process a sub tag inside of the AndroidTag in the Xml. 
         * 
         * @param parser This is the XML parser.
         * @param mapToUpdate This is the map in which to update with the key/value pairs.
         * @param pathPrefix The contains the previous tags prefixs.
         * @throws XmlPullParserException
         * @throws IOException
         */
        private static void processSubTag(final XmlPullParser parser,
                                          final Map<String, Object> mapToUpdate,
                                          final String pathPrefix) throws XmlPullParserException, IOException {

            int elementType = parser.getEventType();
            // Keys are slash-joined tag paths below Android. For example, <A><B>v</B></A> gives
            // "A/B" -> "v". Non-empty trimmed text is stored under the path. Empty text recurses
            // with the tag appended to the prefix.
            while (elementType != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = parser.getName();

                    // Rendition attributes are read before the element's text. The prefix test
                    // uses startsWith, so any path that begins with SupportedRenditions qualifies.
                    if (pathPrefix.startsWith("SupportedRenditions") && tagName.equals("Rendition")) {
                        processRenditionTag(parser, mapToUpdate);
                    }

                    final String tagValue = readXmlTextNoFail(parser).trim();

                    // The tag name itself is stored as the value. For example, Marketplace/Amazon
                    // stores "Marketplace" -> "Amazon". If several are present, the last one wins.
                    if (pathPrefix.startsWith("Marketplace") && ((tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung")) )) {
                        mapToUpdate.put("Marketplace", tagName);
                    }

                    if (!Strings.isNullOrEmpty(tagValue)) {
                        mapToUpdate.put(pathPrefix + tagName, tagValue);
                    } else {
                        processSubTag(parser, mapToUpdate, pathPrefix + tagName + "/");
                    }

                }
                elementType = parser.next();
            }
        }

        /**
         * Adds one TargetDimension for each Rendition whose ShortEdge and LongEdge both parse as
         * integers. Any other Rendition is dropped without a log. The list is created on first use
         * under the "SupportedRenditions" key.
         */
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> mapToUpdate) {
            final String shortEdgeString = parser.getAttributeValue(null, "ShortEdge");
            final String longEdgeString = parser.getAttributeValue(null, "LongEdge");

            if (shortEdgeString != null && longEdgeString != null) {
                Integer shortEdge = Ints.tryParse(shortEdgeString);
                Integer longEdge = Ints.tryParse(longEdgeString);

                if (shortEdge != null && longEdge != null) {
                    Collection<TargetDimension> supportedRenditions = (Collection<TargetDimension>) mapToUpdate.get("SupportedRenditions");
                    if (supportedRenditions == null) {
                        supportedRenditions = new ArrayList<TargetDimension>();
                        mapToUpdate.put("SupportedRenditions", supportedRenditions);
                    }

                    try {
                    	// The constructor takes the long edge first. An IllegalArgumentException
                    	// drops only this entry.
                    	supportedRenditions.add(new TargetDimension(longEdge, shortEdge));
                    } catch (IllegalArgumentException e) {
                        DpsLog.e(DpsLogCategory.SETTINGS, e);
                    }
                }
            }
        }
    }

    private Context _context = null;

    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }

    /**
     * Gets the default settings from the local 'application-settings.xml' file
     *
     * @return The map which contains all the default values from the 'application-settings.xml' file.
     */
    public Map<String,Object> getSettings() {
        // A fresh map is built on every call. A missing or malformed file is logged, and whatever
        // was parsed before the failure is returned, which may be nothing.
        Map<String,Object> result = new HashMap<String,Object>();

        try {
            // The raw resource stream is closed inside parseAppSettingsXml.
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), result);
        } catch (Resources.NotFoundException ex) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", ex);
        } catch (XmlPullParserException ex) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ex);
        } catch (IOException ex) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ex);
        }

        return result;
    }
}
