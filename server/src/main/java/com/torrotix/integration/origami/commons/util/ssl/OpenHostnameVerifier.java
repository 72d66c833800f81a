/*
 * Reports every host name as matching its session, so a check through this verifier never fails on
 * the host name.
 */
package com.torrotix.integration.origami.commons.util.ssl;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

@BridgeMethodsAdded
public class OpenHostnameVerifier implements HostnameVerifier {
	public boolean verify(String hostname, SSLSession session) {
		return true;
	}
}
