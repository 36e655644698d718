/*
 * Registers the mpdltext XQuery module. It supplies the namespace URI and prefix that the function
 * signatures in this package use in their QNames, and lists the FunctionDef pairs through which
 * eXist maps a called function name to the class that evaluates it. A function class in the
 * package is callable only once its signature and class appear in this array.
 */
package org.pelvilin.xquery.modules.mpdltext;

import java.util.List;
import java.util.Map;

import org.exist.xquery.AbstractInternalModule;
import org.exist.xquery.FunctionDef;

public class MPDLTextModule extends AbstractInternalModule {

	public final static String NAMESPACE_URI = "http://exist-db.org/xquery/mpdltext";

	public final static String PREFIX = "mpdltext";

	/**
	 * Each entry pairs a class's static signature with the class itself; the signature's QName
	 * uses NAMESPACE_URI, as the signatures shown do, so that calls resolve within this module.
	 */
	private final static FunctionDef[] functions = {
		new FunctionDef(Dictionarize.signature, Dictionarize.class),
		new FunctionDef(NormalizeChars.signature, NormalizeChars.class),
		new FunctionDef(GetDonatusQueryVariants.signature, GetDonatusQueryVariants.class),
		new FunctionDef(GetQueryMorphForms.signature, GetQueryMorphForms.class),
		new FunctionDef(GetQueryRegularizations.signature, GetQueryRegularizations.class),
		new FunctionDef(GetLemma.signature, GetLemma.class),
		new FunctionDef(GetLemmasByFormName.signature, GetLemmasByFormName.class),
		new FunctionDef(GetLemmasByLuceneQuery.signature, GetLemmasByLuceneQuery.class),
		new FunctionDef(GetLemmasStrByFormName.signature, GetLemmasStrByFormName.class),
		new FunctionDef(GetLexEntriesByFormName.signature, GetLexEntriesByFormName.class),
		new FunctionDef(GetLexEntriesByLuceneQuery.signature, GetLexEntriesByLuceneQuery.class),
		new FunctionDef(GetLexEntryKeysByFormName.signature, GetLexEntryKeysByFormName.class),
		new FunctionDef(GetTranscodedText.signature, GetTranscodedText.class),
		new FunctionDef(GetWordsFunction.signature, GetWordsFunction.class),
		new FunctionDef(InsertAtCharPos.signature, InsertAtCharPos.class),
		new FunctionDef(InsertExternalElements.signature, InsertExternalElements.class),
		new FunctionDef(GetBig5EncodedTerms.signature, GetBig5EncodedTerms.class),
		new FunctionDef(EncodeBig5.signature, EncodeBig5.class),
		new FunctionDef(LuceneQueryParser.signature, LuceneQueryParser.class),
		new FunctionDef(ExternalObject.signature, ExternalObject.class),
		new FunctionDef(ToCLevelGenerator.signature, ToCLevelGenerator.class)};

	/**
	 * The configuration parameters are passed unchanged to AbstractInternalModule together with
	 * the function table.
	 */
	public MPDLTextModule(Map<String, List<? extends Object>> parameters) {
		super(functions, parameters);
	}

	public String getNamespaceURI() {
		return NAMESPACE_URI;
	}

	public String getDefaultPrefix() {
		return PREFIX;
	}

	public String getDescription() {
		return "A module for text functions";
	}

	public String getReleaseVersion() {
		return "1.0";
	}
}
