package com.aldero.toolkit.entitlement;

import com.aldero.toolkit.ViewerExceptionCode;
import com.aldero.toolkit.entitlement.exceptions.EntitlementException;
import com.aldero.toolkit.entitlement.exceptions.EntitlementsRetrievalException;
import com.aldero.toolkit.entitlement.exceptions.ReceiptRegistrationException;
import com.aldero.toolkit.logging.LoggingService;
import com.aldero.toolkit.logging.LoggingServiceParameterBuilder;
import com.aldero.toolkit.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Implements parsing specifics into deserialized objects.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

	/**
	 * Primary constructor.
	 */
	@Inject
	public EntitlementXmlParser(LoggingService loggingService) {

		_loggingService = loggingService;
	}

	/**
	 * Called after a successful request to parse the token
	 *
	 * @param inputStream returned from stream connection
	 * @return the ticket and whether the user is logged in
	 * @throws EntitlementParserException thrown on various parse issues
	 */
	public TicketResponse parseTicketResponse(InputStream inputStream ) throws EntitlementParserException {

		TicketResponse response = new TicketResponse();

		try {

			XmlPullParser parser = createParser(inputStream);

			// consume the root tag
			parser.nextTag();
			// A root other than <response> throws XmlPullParserException, which is wrapped below.
			parser.require(XmlPullParser.START_TAG, null, "response");

			// now the root has sub elements
			while (parser.next() != XmlPullParser.END_TAG) {
				// Whitespace text between elements is ignored. Because readers and skipTag leave
				// the parser on the child's end tag, the loop stops only at the root's END_TAG.
				if(parser.getEventType() == XmlPullParser.START_TAG) {
					String tag_name = parser.getName();
					if(tag_name.equals("ticket")) {
						// If a tag repeats, the last value wins.
						response.ticket = readXmlTextNoFail(parser);
					} else if(tag_name.equals("isLoggedIn")) {
						response.isLoggedIn = readTextAsBoolean(parser, false);
					} else {
						// skip tags you don't care about
						skipTag(parser);
					}
				}
			}

		} catch(IOException e) {
			// wrap IOException, make it one type easily caught.
			throw new EntitlementParserException(e);

		} catch(XmlPullParserException e) {
			// wrap, make it one type easily caught.
			throw new EntitlementParserException(e);

		} finally {

			// The stream is closed on every path, including success, so callers must not read it
			// afterwards. Close failures are swallowed so they never replace the parsed result or
			// the wrapped exception.
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(Exception io) {}
			}

		}

		return response;
	}

	/**
	 * Primary parser for entitlement details response.
	 *
	 * @param inputStream server response to parse.
	 * @return complete entitlement response object.
	 * @throws EntitlementParserException thrown on various parse issues
	 */
	public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream ) throws EntitlementParserException {

		EntitlementsResponse response = new EntitlementsResponse();
		// This is created up front so ticket fields can be assigned directly. entitlements and
		// integrators stay null when their elements are absent, and become empty lists when
		// present but empty.
		response.ticketResponse = new TicketResponse();

		try {

			XmlPullParser parser = createParser(inputStream);

			// consume the root tag
			parser.nextTag();
			// A different root element fails here rather than yielding an empty response.
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");

			// now the root has sub elements
			while (parser.next() != XmlPullParser.END_TAG) {

				if(parser.getEventType() == XmlPullParser.START_TAG) {

					String tag_name = parser.getName();

					if(tag_name.equals("ticket")) {
						response.ticketResponse.ticket = readXmlTextNoFail(parser);

					} else if(tag_name.equals("isLoggedIn")) {
						response.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);

					} else if(tag_name.equals("entitlements")) {
						response.entitlements = parseEntitlements(parser);

					} else if(tag_name.equals("integrators")) {
						response.integrators = parseIntegrators(parser);

					} else {
						skipTag(parser);
					}
				}
			}

		} catch(IOException e) {
			throw new EntitlementParserException(e);

		} catch(XmlPullParserException e) {
			throw new EntitlementParserException(e);

		} finally {

			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(Exception io) {}
			}
		}

		return response;
	}

	/**
	 * Parses the server response, and throws an appropriate exception.  Even though
	 * this method is used like a parser, throwing exceptions always means an
	 * initial step of "throw" is required by the calling method.
	 *
	 * @param inputStream server error response.
	 * @throws EntitlementException && (sub-type of) ReceiptRegistrationException, guaranteed
	 */
	public void throwReceiptRegistrationError(InputStream inputStream ) throws EntitlementException {

		ResponseError responseError = parseError(inputStream);
		final LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
		payload.httpStatusCode = responseError.errorCode;

		// The builder is sent only on branches that log. Paths that fall through to the generic
		// check or the fallback never emit this event here.
		LoggingServiceParameterBuilder log = _loggingService.createLogBuilder()
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
				.setPayload(payload);

		// Call-specific codes are matched before throwGenericEntitlementError, because the generic
		// switch throws on every 503. A STORE_DOWN reply checked after it would surface as
		// SERVICE_UNAVAILABLE instead.
		switch(responseError.responseCode) {
			case 400:
				// Literal-first equals keeps these checks from throwing if errorCode were null.
				if("INVALID_PURCHASE".equals(responseError.errorCode)) {
					log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_PURCHASE).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, responseError.errorMessage, true);
				}
				if("INVALID_BROKER".equals(responseError.errorCode)) {
					log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.INVALID_BROKER).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, responseError.errorMessage, true);
				}
				if(PUBLICATION_CONFIGURATION.equals(responseError.errorCode)) {
					log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, responseError.errorMessage, true);
				}
				// Other 400 codes continue to the generic check, which handles INVALID_TICKET and
				// INVALID_ARGUMENTS.
				break;

			case 503:
				if("STORE_DOWN".equals(responseError.errorCode)) {
					log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_CONTACT_STORE).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, responseError.errorMessage, true);
				}
				break;

			default:
				break;
		}

		// Will throw if applicable
		throwGenericEntitlementError(responseError);

		// If nothing else fits...
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * Parses the server response, and throws an appropriate exception.  Even though
	 * this method is used like a parser, throwing exceptions always means an
	 * initial step of "throw" is required by the calling method.
	 *
	 * @param inputStream server error response.
	 * @throws EntitlementException && (sub-type of) EntitlementsRetrievalException, guaranteed
	 */
	public void throwEntitlementsRetrievalError(InputStream inputStream ) throws EntitlementException {

		ResponseError responseError = parseError(inputStream);

		// This must run before the generic check, or a 503 carrying VERIFICATION_FAILED would be
		// thrown as SERVICE_UNAVAILABLE.
		switch(responseError.responseCode) {
			case 503:
				if(VERIFICATION_FAILED.equals(responseError.errorCode)) {
					throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, responseError.errorMessage, true);
				}
				break;

			default:
				break;
		}

		// Will throw if applicable
		throwGenericEntitlementError(responseError);

		// If nothing else fits...
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * Parses the server response, and throws an appropriate exception.  Even though
	 * this method is used like a parser, throwing exceptions always means an
	 * initial step of "throw" is required by the calling method.
	 *
	 * @param inputStream server error response.
	 * @throws EntitlementException guaranteed
	 */
	public void throwTicketParseError(InputStream inputStream ) throws EntitlementException {
 
		// There are no call-specific codes here. Anything the generic check lets through ends as
		// an EntitlementsRetrievalException.
		ResponseError responseError = parseError(inputStream);

		// Will throw if applicable
		throwGenericEntitlementError(responseError);

		// If nothing else fits...
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage);
	}

	/**
	 * Throws a generic entitlement error if there is a matching error code.
	 *
	 * @param responseError component to use and rely on for error data.
	 * @throws EntitlementException thrown if applicable, otherwise nothing.
	 */
	private void throwGenericEntitlementError(final ResponseError responseError) throws EntitlementException {

		final LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
		payload.httpStatusCode = responseError.errorCode;

		LoggingServiceParameterBuilder log = _loggingService.createLogBuilder()
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.ENTITLEMENT)
				.setPayload(payload);

		// 401, 404, 500 and 503 throw whatever the errorCode is. 400 throws only for the two
		// listed codes. Any other status returns normally, so the caller's own fallback exception
		// applies.
		switch(responseError.responseCode) {
			case 400:
				if("INVALID_TICKET".equals(responseError.errorCode)) {
					// The 400 branches throw without sending a log event, unlike the other
					// statuses.
					throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, responseError.errorMessage, true);
				}
				if("INVALID_ARGUMENTS".equals(responseError.errorCode)) {
					throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, responseError.errorMessage, true);
				}
				break;

			case 401:
				log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.USER_NOT_SIGNED_IN).send();
				throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, responseError.errorMessage,false);

			case 404:
				log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, responseError.errorMessage, true);

			case 500:
				log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, responseError.errorMessage, true);

			case 503:
				log.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, responseError.errorMessage, true);

			default:
				break;
		}
	}

	/**
	 * Parses entitlement service server errors into error object.
	 *
	 * @param inputStream to parse for server error
	 * @return parsed data as an ResponseError object.
	 * @throws EntitlementException on unrecoverable process related error.
	 */
	private ResponseError parseError(final InputStream inputStream) throws EntitlementException {

		// These defaults hold when an element is missing. Status 0 and an empty code match no
		// case, so the caller ends at UNKNOWN_ERROR with an empty message.
		ResponseError error = new ResponseError();

		try {

			XmlPullParser parser = createParser(inputStream);

			// consume the root tag
			parser.nextTag();

			// The root element name is not checked here, so any root is accepted. Each child is
			// read or skipped through its own end tag, so the first END_TAG seen by this loop is
			// the root's.
			while (parser.next() != XmlPullParser.END_TAG) {

				if(parser.getEventType() == XmlPullParser.START_TAG) {

					String name = parser.getName();

					if(name.equals("httpStatus")) {
						// A non-numeric httpStatus raises NumberFormatException, which neither
						// catch below handles, so it reaches the caller unwrapped.
						error.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
					} else if(name.equals("errorCode")) {
						error.errorCode = readXmlTextNoFail(parser);
					} else if(name.equals("errorMessage")) {
						error.errorMessage = readXmlTextNoFail(parser);
					} else {
						skipTag(parser);
					}
				}
			}

		} catch(XmlPullParserException e) {
			// Read or parse failures end here as a plain EntitlementException with UNKNOWN_ERROR,
			// before any status or code matching in the calling method.
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");

		} catch(IOException e) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");

		} finally {
			if(inputStream != null) {
				try {
					inputStream.close();
				} catch(Exception e) {}
			}
		}

		return error;
	}

	/**
	 * Parses a list of entitlement items for:
	 *  - current entitlement.
	 *  - entitlement source.
	 *  - subscriber details.
	 *
	 * @param parser context of the parser
	 * @return List of Entitlement items, with details.
	 * @throws XmlPullParserException thrown on parser errors
	 * @throws IOException thrown on low level input/output errors
	 */
	private List<Entitlement> parseEntitlements(final XmlPullParser parser) throws XmlPullParserException, IOException {

		// This expects the parser on the <entitlements> start tag and returns on its matching end
		// tag.
		parser.require(XmlPullParser.START_TAG, null, "entitlements");
		List<Entitlement> entitlements = new ArrayList<Entitlement>();

		// Process each item in the list
		while(parser.next() != XmlPullParser.END_TAG) {

			if(parser.getEventType() == XmlPullParser.START_TAG) {

				// Add only tags that are entitlement items.
				if(parser.getName().equals("entitlement")) {
					// Only <entitlement> children are kept, in document order. Other children are
					// skipped with their whole subtree.
					entitlements.add(parseEntitlement(parser));

				} else {
					skipTag(parser);
				}
			}
		}

		return entitlements;
	}

	/**
	 * Parses entitlement item, ignoring unknown items.
	 *
	 * @param parser current context
	 * @return Entitlement item with associated data
	 * @throws XmlPullParserException thrown on parser errors
	 * @throws IOException thrown on low level input/output errors
	 */
	private Entitlement parseEntitlement(final XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "entitlement");
		Entitlement entitlement = new Entitlement();

		while(parser.next() != XmlPullParser.END_TAG) {

			if(parser.getEventType() == XmlPullParser.START_TAG ) {
				String name = parser.getName();

				if(name.equals("productId")) {
					entitlement.productId = readXmlTextNoFail(parser);

				} else if(name.equals("source")) {
					// The source element is stored in the type field.
					entitlement.type = readXmlTextNoFail(parser);

				} else if(name.equals("subscriberInfo")) {
					// This fills the same entitlement object. A second subscriberInfo overwrites
					// values from the first, and fields it lacks keep earlier values.
					parseSubscriberInfo(entitlement, parser);

				} else {
					skipTag(parser);
				}
			}
		}

		return entitlement;
	}

	/**
	 * Parses list of integrators.
	 *
	 * @param parser current context
	 * @return list of integrators
	 * @throws XmlPullParserException thrown on parser errors
	 * @throws IOException thrown on low level input/output errors
	 */
	private List<IntegratorDetails> parseIntegrators(final XmlPullParser parser) throws XmlPullParserException, IOException {

		LinkedList<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();

		// An <integrators> element with no integratorDetails children yields an empty list, not
		// null.
		parser.require(XmlPullParser.START_TAG, null, "integrators");

		while(parser.next() != XmlPullParser.END_TAG) {

			if(parser.getEventType() == XmlPullParser.START_TAG ) {

				if(parser.getName().equals("integratorDetails")) {
					integrators.add(parseIntegratorDetails(parser));

				} else {
					skipTag(parser);
				}
			}
		}

		return integrators;
	}

	/**
	 * Parses integrator details, in its simplest form of id and auth token.
	 *
	 * @param parser current context
	 * @return details in object form
	 * @throws XmlPullParserException thrown on parser errors
	 * @throws IOException thrown on low level input/output errors
	 */
	private IntegratorDetails parseIntegratorDetails(final XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "integratorDetails");

		IntegratorDetails details = new IntegratorDetails();

		while(parser.next() != XmlPullParser.END_TAG) {

			if(parser.getEventType() == XmlPullParser.START_TAG) {

				String name = parser.getName();

				if(name.equals("integratorId")) {
					details.id = readXmlTextNoFail(parser);

				} else if(name.equals("authToken")) {
					details.authToken = readXmlTextNoFail(parser);

				} else {
					skipTag(parser);
				}
			}
		}

		return details;
	}

	/**
	 * Parses subscriber info into the given entitlement.
	 *
	 * @param entitlement to fill with subscriber data
	 * @param parser entitlement at subscriber info depth
	 * @throws XmlPullParserException thrown on parser errors
	 * @throws IOException thrown on low level input/output errors
	 */
	private void parseSubscriberInfo(Entitlement entitlement, XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");

		while(parser.next() != XmlPullParser.END_TAG) {

			if(parser.getEventType() == XmlPullParser.START_TAG) {

				String name = parser.getName();

				if(name.equals("id")) {
					entitlement.subscriberId = readXmlTextNoFail(parser);

				} else if(name.equals("type")) {
					entitlement.subscriberType = readXmlTextNoFail(parser);

				} else {
					skipTag(parser);
				}
			}
		}
	}

	/**
	 * Internal error container. Interim error object used to form specific errors.
	 */
	private class ResponseError {
		public int responseCode = 0;
		public String errorCode = "";
		public String errorMessage = "";
	}

	// Error codes
	private static final Object VERIFICATION_FAILED = "VERIFICATION_FAILED";
	/**
	 * Typed Object but holding Strings, so equals still compares text with errorCode.
	 */
	private static final Object PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";

	// Logging service object
	private LoggingService _loggingService = null;
}
