/*
 * Serves app settings from a key-value map that LocalSettingsReader supplies once, with some
 * endpoint keys overwritten by addresses fetched from a configuration service. When the
 * ConfigurationServiceOrigin setting is non-empty, the constructor runs the endpoint refresher on
 * the background executor if the device is online. If it is offline, the constructor registers a
 * network-change handler that retries when connectivity returns. Reading an endpoint key through
 * getString can also run the refresher on the calling thread while endpoints are still missing.
 * The typed getters parse the stored strings and return null when a value is absent or
 * unparseable.
 */
package com.aldero.toolkit.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.aldero.toolkit.debug.log.DpsLog;
import com.aldero.toolkit.debug.log.DpsLogCategory;
import com.aldero.toolkit.foliomodel.TargetDimension;
import com.aldero.toolkit.library.model.Marketplace;
import com.aldero.toolkit.signal.Signal;
import com.aldero.toolkit.utils.NetworkUtils;
import com.aldero.toolkit.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SettingsService {

    private ConfigService _configService;
    private LocalSettingsReader _localSettingsReader;
    /**
     * Read by callers and written by the refresher, which overwrites the endpoint keys in place
     * once the service answers.
     */
    private Map<String, Object> _settings;
    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;

    
    @Inject
    public SettingsService(ConfigService configService,
                           LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils) {
        _configService = configService;
        _localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;    
        // The map has to be loaded before the check below, because getString reads from it. The
        // refresher and handler fields are already initialised at this point, since field
        // initializers run before the constructor body.
        _settings = _localSettingsReader.getSettings();
        // Reading this key never starts a refresh, because it is not in _endpointMap.
        if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
            if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            } else {
                // Offline at start: the handler retries on every network change until a successful
                // refresh removes it.
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            } 
        } else {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
    }
    
    private Runnable _endpointSettingsRefresher = new Runnable() {
        // Synchronized on the Runnable, so a background run and a direct run from getString cannot
        // overlap. Whichever run comes second sees hasRetrievedEndpoints as true and does nothing.
        @Override
        public synchronized void run() {
            // We need to get the viewer/role endpoints
            if (!_configService.hasRetrievedEndpoints()) {
                ConfigService.ViewerRoleResponse viewerRoleResponse = _configService.getViewerRoleEndpoints(
                        getString("Endpoints/ConfigurationServiceOrigin"),
                        getString("AccountId"),
                        getString("IntegratorId"),
                        null);
                // This is checked again because the request may not succeed. In that case no
                // setting changes and the network handler stays registered for another attempt.
                if (_configService.hasRetrievedEndpoints()) {
                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
                    for (Map.Entry<String, String> entry : _endpointMap.entrySet()) {
                        DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + entry.getKey() + " : " + viewerRoleResponse.endpoints.get(entry.getValue()));
                        // If the key already had a local value, the service URL is combined with
                        // that value's path. Otherwise the service value is stored as received.
                        String endpoint = viewerRoleResponse.endpoints.get(entry.getValue());
                        if (_settings.containsKey(entry.getKey())) {
                            endpoint = replaceRootPath(endpoint, _settings.get(entry.getKey()).toString());
                        }
                        _settings.put(entry.getKey(), endpoint);
                    }
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
            }                
        }  
    };
    
    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo value) {
            if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }        
    };
    
    /**
     * Maps local setting keys to the names used in the service's endpoint response. It also
     * decides which keys make getString attempt a refresh.
     */
    static Map<String, String> _endpointMap = new HashMap<String, String>();
    
    static {
        _endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
        _endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
        _endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
        _endpointMap.put("Endpoints/FulfillmentEdge", "edge");
        _endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
        _endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
        _endpointMap.put("Endpoints/LoggingService", "logging");
    }

    /**
     * Keeps the service URL's protocol, host and port, and appends the setting's path to the
     * service path. For example, a service path /a and a setting path /b give the path /a/b, and
     * the query and fragment of both URLs are dropped. If either URL fails to parse, the local
     * setting is returned unchanged.
     */
    private String replaceRootPath(String serviceUrl, String settingUrl) {
        URL serviceBaseUrl, settingPathUrl;
        try {
            serviceBaseUrl = new URL(serviceUrl);
        } catch (MalformedURLException e1) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + serviceUrl);
            
            return settingUrl;
        }        
        
        try {
            settingPathUrl = new URL(settingUrl);
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + settingUrl);
            
            return settingUrl;
        }

        // Stays as the plain service URL if composing the new URL throws.
        URL composeURL = serviceBaseUrl;
        try {
            composeURL = new URL(serviceBaseUrl.getProtocol(), serviceBaseUrl.getHost(), serviceBaseUrl.getPort(), serviceBaseUrl.getPath() + settingPathUrl.getPath());
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
        }
        
        return composeURL.toString();
    }
    
    public String getString(String key) {
        // Only endpoint keys can start a synchronous refresh, and only while online, with an
        // origin configured and endpoints not yet retrieved. The first such read can therefore
        // wait on the service request.
        if (_endpointMap.containsKey(key)) {
            if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
                if (!_configService.hasRetrievedEndpoints() && _networkUtils.isOnline()) {
                    _endpointSettingsRefresher.run();
                }
            }
        }
        // Returns null for a missing key, and a stored value that is not a String makes this cast
        // throw ClassCastException.
        return (String) _settings.get(key);
    }

    public Integer getInteger(String key) {
        String stringValue = getString(key);
        // Ints.tryParse gives null for non-numeric text or values outside int range: "12" gives
        // 12, while "1.5" gives null.
        return stringValue != null ? Ints.tryParse(stringValue) : null;
    }

    public Float getFloat(String key) {
        String stringValue = getString(key);
        // Floats.tryParse likewise gives null for text it cannot parse as a float.
        return stringValue != null ? Floats.tryParse(stringValue) : null;
    }

    public Boolean getBoolean(String key) {
        String stringValue = getString(key);
        Boolean result = null;
        if (stringValue != null) {
            // The comparison ignores case, so "TRUE" gives true, but "yes" or "1" give null rather
            // than false.
            if ("true".equalsIgnoreCase(stringValue)) {
                result = true;
            } else if ("false".equalsIgnoreCase(stringValue)){ 
                result = false;
            }
        }
        return result;
    }

    public Marketplace getMarketplace() {
        Marketplace marketplace = Marketplace.NONE;
        try {
            // A missing Marketplace setting makes equals throw, and the catch turns that into
            // NONE. Matching is case-sensitive, so "amazon" also gives NONE.
            if (getString("Marketplace").equals("GooglePlay")) {
                marketplace = Marketplace.GOOGLE;
            } else if (getString("Marketplace").equals("Amazon")) {
                marketplace = Marketplace.AMAZON;
            } else if (getString("Marketplace").equals("Samsung")) {
                marketplace = Marketplace.SAMSUNG;
            }
        } catch (Throwable ex) {
            marketplace = Marketplace.NONE;
        }
        return marketplace;
    }

    @SuppressWarnings("unchecked")
    public Collection<TargetDimension> getSupportedRenditions() {
        // Unlike the other getters, this returns the raw map object, cast without a check to a
        // collection of TargetDimension.
        return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
    }

    public String getSupportedRenditionsAsServerString() {
        Collection<TargetDimension> renditions = getSupportedRenditions();

        if (renditions != null && renditions.size() > 0) {
            // Each rendition is written with its toString and the results are joined by commas. A
            // missing or empty collection gives null rather than an empty string.
            return Joiner.on(",").join(renditions);
        }

        return null;
    }

    public boolean isAdobeContentViewer() {
        // True when AccountId is null or empty.
        return Strings.isNullOrEmpty(getString("AccountId"));
    }

}
