package com.aldero.toolkit.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.aldero.toolkit.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser {
    
    @Inject
    DirectEntitlementParser() {
    }
    
    /**
     * Create a properly formatted XML payload with the credentials that are required for direct entitlement.
     * @param username the username to include; null is treated as empty.
     * @param password the password to include; null is treated as empty.
     * @return the formatted XML payload to send to the server
     * @throws DirectEntitlementParserException, should effectively never occur.
     */
    public String createCredentialsPayload(String username, String password) throws DirectEntitlementParserException {
        // Content escaping turns characters such as < and & in a credential into entities, so
        // neither value can open, close or add XML elements.
        Escaper xmlContentEscaper = XmlEscapers.xmlContentEscaper();
        return String.format("<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>",
                xmlContentEscaper.escape(username == null ? "" : username),
                xmlContentEscaper.escape(password == null ? "" : password));
    }
    
    /**
     * Parse an input stream that contains the authToken.
     * @param inputStream the input stream that presumably contains the XML that was received from
     * a successful login to the server; a null stream yields an empty response.
     * @return the populated response, maybe; may be empty, but never null.
     * @throws DirectEntitlementParserException occurs if there is a runtime issue parsing the response stream.
     */
    public DirectEntitlementResponse parseSignInResponse(InputStream inputStream) throws DirectEntitlementParserException {
        DirectEntitlementResponse response = new DirectEntitlementResponse();
        
        if (inputStream != null) {
            try {
                XmlPullParser xmlParser = createParser(inputStream);
                // Loops until the first END_TAG event. Each child element must be fully consumed
                // by its branch below, or its end tag ends the loop early.
                while (xmlParser.next() != XmlPullParser.END_TAG) {
                    if (xmlParser.getEventType() == XmlPullParser.START_TAG) {
                        String name = xmlParser.getName();
                        if (name.equals("result")) {
                            // A missing or non-numeric httpResponseCode attribute makes parseInt
                            // throw NumberFormatException, which is rethrown below as
                            // DirectEntitlementParserException.
                            response.httpResponseCode = Integer.parseInt(xmlParser.getAttributeValue(null, "httpResponseCode"));
                            response.errorCode = xmlParser.getAttributeValue(null, "errorCode");
                        } else if (name.equals("authToken")) {
                            response.token = readXmlTextNoFail(xmlParser);
                        } else {
                            skipTag(xmlParser);
                        }
                    }
                }
            } catch (final IOException ex) {
                // All parse failures are wrapped in one checked type, so callers handle a single
                // exception.
                throw new DirectEntitlementParserException(ex);
            } catch (final XmlPullParserException ex) {
                throw new DirectEntitlementParserException(ex);
            } catch (final NumberFormatException ex) {
                throw new DirectEntitlementParserException(ex);
            } finally {
                // The stream is closed on every path. A failure to close is swallowed so it cannot
                // replace the parse result or the exception already in flight.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        // ignore
                    }
                }
            }
        }
        
        // A null stream, or XML without result or authToken, leaves the defaults: code -1, null
        // token and null error code.
        return response;
    }
}
