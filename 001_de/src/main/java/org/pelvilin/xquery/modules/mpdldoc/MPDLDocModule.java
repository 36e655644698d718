/*
 * Registers four document functions with eXist's XQuery engine under the mpdldoc prefix and
 * namespace, passing the function table and the module parameters on to AbstractInternalModule.
 */
package org.pelvilin.xquery.modules.mpdldoc;

import java.util.List;
import java.util.Map;

import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;

/**
 * Internal module that binds the mpdldoc prefix and namespace to the document functions listed below.
 */
public class MPDLDocModule extends AbstractInternalModule {

	public final static String NAMESPACE_URI = "http://exist-db.org/xquery/mpdldoc";

	public final static String PREFIX = "mpdldoc";

	/**
	 * Each FunctionDef pairs the signature that a query call is matched against with the class
	 * that implements it.
	 */
	private final static FunctionDef[] functions = {
		new FunctionDef(CheckUri.signature, CheckUri.class),
		new FunctionDef(ESciDocLogin.signature, ESciDocLogin.class),
		new FunctionDef(GetESciDocContainerIdByExistId.signature, GetESciDocContainerIdByExistId.class),
		new FunctionDef(GetESciDocs.signature, GetESciDocs.class)};

	public MPDLDocModule(Map<String, List<? extends Object>> parameters) {
		super(functions, parameters);
	}

	public String getNamespaceURI() {
		return NAMESPACE_URI;
	}

	public String getDefaultPrefix() {
		return PREFIX;
	}

	public String getDescription() {
		return "A module for eSciDoc document functions";
	}

	public String getReleaseVersion() {
		return "1.0";
	}
}
