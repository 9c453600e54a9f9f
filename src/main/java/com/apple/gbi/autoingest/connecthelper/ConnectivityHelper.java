/*
 * Opens HTTP connections for the client and tests them. getConnection targets either the fixed
 * APPLE_URL, when networkCheck is set, or the web service URL built from the properties, app name
 * and output style, and routes it through the first proxy offered by the default ProxySelector;
 * getConnectionStatus connects through it. Both methods swallow exceptions unless the debug flag
 * is set, in which case they rethrow them.
 */
package com.apple.gbi.autoingest.connecthelper;

import com.apple.gbi.autoingest.common.AutoIngestConstant;
import com.apple.gbi.autoingest.util.AutoIngestClientUtil;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class ConnectivityHelper implements AutoIngestConstant {
	AutoIngestClientUtil autoIngestClientUtil = new AutoIngestClientUtil();
	
	/**
	 * Provides the connection
	 * 
	 * @return HttpURLConnection
	 */
	public static HttpURLConnection getConnection(Properties clientProperties,
			String appName, String outputStyle, boolean debugFlag,
			boolean networkCheck) throws Exception {
		URL url = null;
		HttpURLConnection uc = null;
		Proxy proxy = null;
		
		try {
			if (networkCheck) {
				url = new URL(AutoIngestConstant.APPLE_URL);
			} else {
				url = AutoIngestClientUtil.getWebserviceURLConnection(clientProperties, appName, outputStyle);
			}
						
			// The default selector honours proxy system properties and returns a direct-connection
			// entry when none applies, so only the first entry is looked at; an empty list would
			// leave uc null.
			ProxySelector selector = ProxySelector.getDefault();
			List<Proxy> proxies = selector.select(url.toURI());

			/* Use proxy if found. */
			Iterator<Proxy> proxyIterator = proxies.iterator();
			if (proxyIterator.hasNext()) {
				proxy = proxyIterator.next();

				/*
				 * Modify outgoing connection to specific proxy if not null, else
				 * default.
				 */
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				// A direct entry has no address, so null here means connect without a proxy.
				if (addr == null) {
					uc = (HttpURLConnection) url.openConnection();
					if (debugFlag) {
						System.out.println("Not using a proxy.");
					}
				} else {
					// The chosen proxy is rebuilt as an HTTP proxy from its host and port,
					// whatever its original type.
					Proxy proxynew = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
								addr.getHostName(), addr.getPort()));
					uc = (HttpURLConnection) url.openConnection(proxynew);
					if (debugFlag) {
						System.out.println("Using proxy: " + proxy.toString());
					}
				}
			}
			
		} catch (Exception ex) {
			// Without debug the error is dropped and null is returned.
			if (debugFlag) {
				throw ex;
			}
		}
		return uc;
	}

	/**
	 * True if connection successful to web service.
	 * False if not.
	 *
	 * @return boolean
	 */
	public static boolean getConnectionStatus(Properties clientProperties,
			String appName, String outputStyle, boolean isDebug,
			boolean networkCheck) throws Exception {
		HttpURLConnection uc = null;
		int responseCode = 0, connectCode = 200;
		boolean connectedStatus = false;
		
		try {
			uc = getConnection(clientProperties, appName, outputStyle, isDebug, networkCheck);

			// pass the debug flag to the server as a request header
			if (isDebug) {
				// Request properties must be set before connect, since they cannot be changed once
				// the connection is open.
				uc.setRequestProperty("isDebug", Boolean.toString(isDebug));
			}

			uc.connect();
			responseCode = uc.getResponseCode();
			// Set as soon as any response code arrives, so a 404 still counts as connected; a null
			// connection fails at the first call on uc and, without debug, yields false.
			connectedStatus = true;

			if (responseCode == connectCode) {
				if (isDebug) {
					// Headers print only for a 200 response; the status line appears under a null
					// key.
					Map<String, List<String>> map = uc.getHeaderFields();
					Iterator<String> keyIterator = map.keySet().iterator();

					System.out.println("Connected.");
					System.out.println("Response headers:");
					while (keyIterator.hasNext()) {
						String key = keyIterator.next();
						List<String> header = map.get(key);
						System.out.print("  " + key + ": ");
						Iterator<String> headerIterator = header.iterator();
						while (headerIterator.hasNext()) {
							String value = headerIterator.next();
							System.out.print(value);
							if (headerIterator.hasNext()) {
								System.out.print(", ");
							}
						}
						System.out.println();
					}
				}
			}
		} catch (Exception ex) {
			if (isDebug) {
				throw ex;
			}
		}

		return connectedStatus;
	}
}
