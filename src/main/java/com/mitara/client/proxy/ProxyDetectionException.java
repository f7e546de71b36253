package com.mitara.client.proxy;

/**
 * Falla en la deteccion automatica del proxy.
 */
public class ProxyDetectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ProxyDetectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
