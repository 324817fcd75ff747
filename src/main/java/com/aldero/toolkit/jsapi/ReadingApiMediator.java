/*
 * Routes JavaScript API messages from a WebView to seven injected API services, each registered in
 * _services under the name it returns from getName. The two overrides name the events used when
 * the reading API is ready and when it sends actions.
 */
package com.aldero.toolkit.jsapi;

import android.webkit.WebView;

import javax.inject.Inject;

public class ReadingApiMediator extends JsApiMediator
{
    @Inject
    ReadingApi		_readingApi;
    @Inject
    TransactionApi	_transactionApi;
    @Inject
    DialogApi		_dialogApi;
    @Inject
    DeviceApi		_deviceApi;
    @Inject
    ConfigurationApi _configurationApi;
    @Inject
    AnalyticsApi 	_analyticsApi;
	@Inject
	FolioDataApi	_folioDataApi;

    public ReadingApiMediator (WebView view)
    {
        // The seven services are added only after super(view) returns, so none of them is
        // registered while the parent constructor runs.
        super(view);
        
        //Add services for JSON API messages
        _services.put(_readingApi.getName(), _readingApi);
        _services.put(_transactionApi.getName(), _transactionApi);
        _services.put(_dialogApi.getName(), _dialogApi);
        _services.put(_deviceApi.getName(), _deviceApi);
        _services.put(_configurationApi.getName(), _configurationApi);
        _services.put(_analyticsApi.getName(), _analyticsApi);
		_services.put(_folioDataApi.getName(), _folioDataApi);
    }

    @Override
    protected String getJsApiReadyEventType ()
    {
        return "ReadingAPIReady";
    }

    @Override
    protected String getJsApiActionsEventType ()
    {
        return "ReadingAPIActions";
    }
}
