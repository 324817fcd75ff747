/*
 * Collects event fields through chained setters, each of which returns this, and forwards them to
 * the LoggingService it was created with. send() uses the detailed overload. send(data) passes the
 * caller's string as data and ignores the article id, reason and payload.
 */
package com.aldero.toolkit.logging;

import com.aldero.toolkit.logging.LoggingService.ClientEvent;
import com.aldero.toolkit.logging.LoggingService.ClientEventErrorType;
import com.aldero.toolkit.logging.LoggingService.ClientEventPayload;
import com.aldero.toolkit.logging.LoggingService.ClientEventUnderlyingReason;

public class LoggingServiceParameterBuilder
{
    private String _issueId;

    private ClientEvent _event;

    /**
     * Defaults to empty rather than null, so the description includes the externalErrorCode key
     * even when no code is set.
     */
    private String _externalErrorCode = "";

    private ClientEventErrorType _errorType;

    /**
     * No setter assigns this field or the two size fields, so they reach logClientEvent as null
     * and are dropped from the entries string.
     */
    private String _integratorId = null;

    private String _articleId = null;

    private String _responseSizeExpected = null;

    private String _responseSizeActual = null;

    private ClientEventUnderlyingReason _reason;

    private ClientEventPayload _payload;

    /**
     * Set once by the constructor; if the service is null, both send methods throw
     * NullPointerException.
     */
    private LoggingService _service = null;

    public LoggingServiceParameterBuilder(LoggingService service)
    {
        _service = service;
    }

    public LoggingServiceParameterBuilder setIssueId(String issueId)
    {
        _issueId = issueId;

        return this;
    }

    public LoggingServiceParameterBuilder setClientEvent(ClientEvent event)
    {
        _event = event;

        return this;
    }

    public LoggingServiceParameterBuilder setExternalErrorCode(String externalErrorCode)
    {
        _externalErrorCode = externalErrorCode;

        return this;
    }

    public LoggingServiceParameterBuilder setClientEventErrorType(ClientEventErrorType errorType)
    {
        _errorType = errorType;

        return this;
    }

    public LoggingServiceParameterBuilder setArticleId(String articleId)
    {
        _articleId = articleId;

        return this;
    }

    public LoggingServiceParameterBuilder setClientEventUnderlyingReason(ClientEventUnderlyingReason reason)
    {
        _reason = reason;

        return this;
    }

    public LoggingServiceParameterBuilder setPayload(ClientEventPayload payload)
    {
        _payload = payload;

        return this;
    }

    public void send()
    {
        _service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, _integratorId, _articleId,
                _responseSizeExpected, _responseSizeActual, _reason, _payload);
    }

    public void send(String data)
    {
        _service.logClientEvent(_issueId, _event, _externalErrorCode, _errorType, data);
    }
}
