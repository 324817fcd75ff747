/*
 * Turns the XML body sent by the configuration service into a flat map of strings.
 * parseViewerRoles requires a root result element and merges two kinds of maps into one.
 * parseEndpoints copies each child element's name and text. parseApis picks the highest api
 * version within the supported range, and parseApi resolves the URL for one api element. I/O and
 * XML errors come back as ConfigParserException, and the input stream is closed whether parsing
 * succeeds or fails.
 */
package com.aldero.toolkit.configuration;

import com.google.common.base.Strings;
import com.aldero.toolkit.configuration.exceptions.ConfigParserException;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.utils.BaseXmlParser;
import com.aldero.toolkit.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser {

    /**
     * These are inclusive bounds on an api element's version attribute, so only versions 1 and 2
     * can be chosen.
     */
    private int _minimumSupportedApiVersion = 1;
    private int _maximumSupportedApiVersion = 2;

    @Inject
    public ConfigXmlParser() {};
    
    /**
     * Results are merged with putAll, so when apis and endpoints elements, or repeated ones,
     * produce the same key, the value parsed last wins.
     */
    public Map<String, String> parseViewerRoles(InputStream xmlInputStream) throws ConfigParserException {
        Map<String, String> toReturn = new HashMap<String, String>();

        try {
            XmlPullParser parser = createParser(xmlInputStream);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "result");

            while (parser.next() != XmlPullParser.END_TAG) {
                // Only START_TAG events are dispatched, and text between the child elements is
                // ignored.
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equals("apis")) {
                        toReturn.putAll(parseApis(parser));
                    }
                    else if (name.equals("endpoints")){
                        toReturn.putAll(parseEndpoints(parser));
                    }
                    else {
                        DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.",
                                                        name);
                        skipTag(parser);
                    }
                }
            }
        }
        catch (IOException e) {
            throw new ConfigParserException(e);
        }
        catch (XmlPullParserException e) {
            throw new ConfigParserException(e);
        }
        finally {
            // The stream is always closed here, so callers must not reuse it afterwards. Errors
            // from close are swallowed so that they never replace the result or the parse
            // exception.
            if (xmlInputStream != null) {
                try {
                    xmlInputStream.close();
                }
                catch (Exception e) {}
            }
        }
        return toReturn;
    }

    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException {
        Map<String, String> toReturn = new HashMap<String, String>();

        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                // Keys are the raw element names, so a repeated element keeps only its last text.
                String value = readXmlTextNoFail(parser);
                toReturn.put(name, value);
            }
        }

        return toReturn;
    }

    private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException,
                                                                       IOException,
                                                                       ConfigParserException {
        Map<String, String> toReturn = new HashMap<String, String>();

        // maxVersion starts at 0, so the first api in range is always taken, and a later one
        // replaces it only with a strictly higher version.
        int maxVersion = 0;
        String maxVersionServiceUrl = null;

        parser.require(XmlPullParser.START_TAG, null, "apis");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("api")) {
                    String versionString = parser.getAttributeValue(null, "version");
                    // A missing attribute makes parseInt(null) throw, and so does a non-numeric
                    // value. Either way -1 remains, which is below the minimum, so that api is
                    // skipped.
                    int versionInt = -1;
                    try {
                        versionInt = Integer.parseInt(versionString);
                    }
                    catch (NumberFormatException e) {
                        DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionString);
                    }

                    if (_minimumSupportedApiVersion > versionInt) {
                        DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionString);
                        skipTag(parser);
                    }
                    else if (versionInt > maxVersion && versionInt <= _maximumSupportedApiVersion) {
                        maxVersionServiceUrl = parseApi(parser);
                        maxVersion = versionInt;
                    }
                    // Not a higher version than the current one. Skip it.
                    else {
                        skipTag(parser);
                    }
                }
                else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.",
                                                    name);
                    skipTag(parser);
                }
            }
        }

        // Both keys are written together or not at all.
        if (!Strings.isNullOrEmpty(maxVersionServiceUrl)) {
            toReturn.put("external_signin", maxVersionServiceUrl);
            toReturn.put("external_signin_version", Integer.toString(maxVersion));
        }
        else {
            DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
        }

        return toReturn;
    }

    /**
     * The result is serviceAuthURL when it is non-empty. Otherwise it is serviceHost joined with
     * servicePath, where a missing path counts as an empty string. Failing both, it is whatever
     * serviceAuthURL held, which is null or empty.
     */
    private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException {
        String serviceHost = null;
        String servicePath = null;
        String serviceAuthUrl = null;

        parser.require(XmlPullParser.START_TAG, null, "api");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                String name = parser.getName();
                if (name.equals("serviceHost")) {
                    serviceHost = readXmlTextNoFail(parser);
                }
                else if (name.equals("servicePath")) {
                    servicePath = readXmlTextNoFail(parser);
                }
                else if (name.equals("serviceAuthURL")) {
                    serviceAuthUrl = readXmlTextNoFail(parser);
                }
                else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.",
                                                    name);
                    skipTag(parser);
                }
            }
        }

        // Preferred path for info is the serviceAuthUrl. If that fails, then attempt to fall back to building it with host and path.
        if (Strings.isNullOrEmpty(serviceAuthUrl)
                && !Strings.isNullOrEmpty(serviceHost)) {
            // Build an serviceAuthUrl by combining the host and path, but make sure we have an empty string at worst for second argument
            serviceAuthUrl = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
        }
        return serviceAuthUrl;
    }
}
