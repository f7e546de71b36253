package com.mitara.client.proxy;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.httpclient.ProxyHost;

/**
 * Detecta el proxy que la JVM (y el Java Plug-in) elige para un URL.
 */
public class PluginProxyUtil {

	/**
	 * @return el proxy HTTP para el URL, o null si la conexion es directa
	 */
	public static ProxyHost detectProxy(URL url) throws ProxyDetectionException {
		try {
			for (Proxy proxy : ProxySelector.getDefault().select(url.toURI())) {
				if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
					InetSocketAddress address = (InetSocketAddress) proxy.address();
					return new ProxyHost(address.getHostString(), address.getPort());
				}
			}
			return null;
		} catch (URISyntaxException exc) {
			throw new ProxyDetectionException("URL invalido para detectar el proxy: " + url, exc);
		}
	}

}
