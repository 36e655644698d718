/*
 * Registers one XQuery function, the milestone fragment extractor, under the namespace and default
 * prefix held in the two constants; eXist passes its configuration map to the constructor.
 */
package org.pelvilin.xquery.modules.document;

import java.util.List;
import java.util.Map;

import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;

public class DocumentModule extends AbstractInternalModule {

	public final static String NAMESPACE_URI = "http://exist-db.org/xquery/document";
	
	public final static String PREFIX = "doc";
	
	/**
	 * Maps each function signature to the class that evaluates it; a call whose name matches the
	 * signature is handled by that class.
	 */
	private final static FunctionDef[] functions = {
        new FunctionDef(GetFragmentBetweenFunctionByFileSearch.signature, GetFragmentBetweenFunctionByFileSearch.class)
    };
	
	public DocumentModule(Map<String, List<? extends Object>> parameters) {
		super(functions, parameters);
	}
	
	public String getNamespaceURI() {
		return NAMESPACE_URI;
	}
	
	public String getDefaultPrefix() {
		return PREFIX;
	}
	
	public String getDescription() {
		return "A module for document functions";
	}
	
	/*
	 * @see org.exist.xquery.Module#getReleaseVersion()
	 */
	public String getReleaseVersion() {
		return "A module for document functions";
	}
	
}
