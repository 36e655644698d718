/*
 * Cuts the text between two numbered milestone elements out of a document and returns it as one
 * string, wrapped in tags that reopen and then close the surrounding elements. It first runs small
 * XQueries through executeXQuery to count the milestones of that name and to get the parent paths
 * of the start and end milestones. It then scans the document's file in the file-system cache with
 * a regular expression, counting milestones as it reads. The same uri names the document in the
 * database and, appended to the cache directory, the file that is scanned.
 */
package org.pelvilin.xquery.modules.document;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.exist.dom.QName;
import org.exist.security.PermissionDeniedException;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.CompiledXQuery;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQuery;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Item;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;

public class GetFragmentBetweenFunctionByFileSearch extends BasicFunction {
	
	/**
	 * This path is joined to the eXist home directory, and the document uri is appended directly,
	 * so the uri must bring its own leading separator.
	 */
	private final static String FS_DOC_CACHE_PATH = "/webapp/WEB-INF/data/fs-doc-cache";
	
    public final static FunctionSignature signature = new FunctionSignature(
            new QName("getFragmentBetween", DocumentModule.NAMESPACE_URI, DocumentModule.PREFIX),
            "A function which delivers the xml fragment between milestones)",
            new SequenceType[]{
        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
        		new SequenceType(Type.STRING, Cardinality.EXACTLY_ONE),
        		new SequenceType(Type.INTEGER, Cardinality.EXACTLY_ONE),
        		new SequenceType(Type.INTEGER, Cardinality.EXACTLY_ONE)
            },
            new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE));

    public GetFragmentBetweenFunctionByFileSearch(XQueryContext context) {
        super(context, signature);
    }

    public Sequence eval(Sequence[] args, Sequence contextSequence) throws XPathException {
    	Sequence docUri = args[0];
    	Sequence milestoneName = args[1];
    	Sequence milestonePositionFrom = args[2];
    	Sequence milestonePositionTo = args[3];
    	String docUriStr = docUri.getStringValue();
    	String milestoneNameStr = milestoneName.getStringValue();
    	int milestonePositionFromInt = new Integer(milestonePositionFrom.getStringValue()).intValue();
    	int milestonePositionToInt = new Integer(milestonePositionTo.getStringValue()).intValue();    	
    	ValueSequence resultFragment = new ValueSequence();
    	
    	// error handling
    	int countMs = getCountMs(docUriStr, milestoneNameStr);
    	// Positions count from 1 and the end position is exclusive, so the end may be one past the
    	// count, which means reading to the end of the file. With 5 milestones, 5 to 6 passes,
    	// while 0 to 2, 3 to 3 or 5 to 7 fail.
    	if (milestonePositionFromInt < 1 || milestonePositionToInt <= milestonePositionFromInt ||
    			milestonePositionFromInt > countMs || milestonePositionToInt > countMs + 1) {
    		// A rejected range still returns one item, an empty string, not an empty sequence.
    		resultFragment.add(new StringValue(""));
    		return resultFragment;
    	}
    	
		String msFromPathName = getNodePath(docUriStr, milestoneNameStr, milestonePositionFromInt);
		String msToPathName = getNodePath(docUriStr, milestoneNameStr, milestonePositionToInt);
	    // Opening tags for the ancestors of the start milestone go before the slice and closing
	    // tags for the ancestors of the end milestone go after it. When no element matches a
	    // position, its path is empty and adds no tags.
	    String openElementsOfMsFrom = pathName2XmlTags(msFromPathName, "open");
	    String closingElementsOfMsTo = pathName2XmlTags(msToPathName, "close");

	    String fragment = getFragmentBetween(docUriStr, milestoneNameStr, milestonePositionFromInt, milestonePositionToInt);
	    fragment = openElementsOfMsFrom + fragment + closingElementsOfMsTo;
	    StringValue strValFragment = new StringValue(fragment);
	    resultFragment.add(strValFragment);
	    return resultFragment;
    }
    
    private String getFragmentBetween(String docUriStr, String msName, int msPositionFrom, int msPositionTo) throws XPathException {
    	// A milestone split across two reads is still found, because unmatched text is carried
    	// over into the next pass.
    	int bufferSize = 16384;
    	String existHomeFilePath = getExistHomeFilePath();
    	String cacheDirPath = existHomeFilePath + FS_DOC_CACHE_PATH;
    	String docLocalFileName = cacheDirPath + docUriStr;
    	// Matches a self-closing milestone such as <pb n="3"/>, or an opening and closing pair
    	// whose content holds no '>'. The name is quoted so that regex characters in it match
    	// literally, and case is ignored.
    	String regExprMsInternClosed = "<" + Pattern.quote(msName) + "[^>]*?/>";
    	String regExprMsExternClosed = "<" + Pattern.quote(msName) + "[^>]*?>"
										+ "[^>]*?" + "</" + Pattern.quote(msName) + "\\s*>";
    	String regExprMilestone = regExprMsInternClosed + "|" + regExprMsExternClosed;
    	Pattern p = Pattern.compile(regExprMilestone, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
    	String readBufferStr = "";
    	char[] readBuffer = new char[bufferSize];
    	String msFragmentBuffer = "";
    	int msCount = 0;
    	String result = "";
    	boolean eof = false;
    	String ms = "";
    	try {
			// Canonical paths resolve '..' segments and links before the prefix check, so a uri
			// that leads out of the cache directory raises an XPathException before any file is
			// opened.
			if (!isInsideFolder(new File(docLocalFileName), new File(cacheDirPath)))
				throw new XPathException("Document path is outside of the document cache: " + docUriStr);
			BufferedReader in = new BufferedReader(new FileReader(docLocalFileName));
			// msCount is the number of milestones passed so far; reading stops as soon as the end
			// milestone is reached.
			while (!eof && msCount < msPositionTo) {
				int countReadChars = in.read(readBuffer, 0, bufferSize);
				if (countReadChars == -1) {
					eof = true;   
					in.close();
					// This is reached only when the end lies past the last milestone: the last
					// milestone seen and the text after it are added, so the slice runs to the end
					// of the file.
					return result + ms + msFragmentBuffer;
				}
				readBufferStr = new String(readBuffer, 0, countReadChars);
				msFragmentBuffer = msFragmentBuffer + readBufferStr;
				
				// checking whether it is a milestone
				Matcher m = p.matcher(msFragmentBuffer);
				int fragmentBeginPos = 0;
				while (m.find()) {
					int msBeginPos = m.start();
					int msEndPos = m.end();		
					// Each piece is the previously matched milestone plus the text up to the
					// current match, so a kept piece starts with its own milestone tag.
					String msFragment = ms + msFragmentBuffer.substring(fragmentBeginPos, msBeginPos);
					// With start 2 and end 3, the piece is kept at the third match, while msCount
					// is 2, and it holds milestone 2 plus the text before milestone 3.
					if (msCount >= msPositionFrom && msCount < msPositionTo) {
						result = result + msFragment;
					}
					fragmentBeginPos = msEndPos;
					ms = msFragmentBuffer.substring(msBeginPos, msEndPos);
					msCount++;
				}
				// Only the text after the last match is kept, so it is not scanned twice and can
				// join with the next chunk.
				msFragmentBuffer = msFragmentBuffer.substring(fragmentBeginPos, msFragmentBuffer.length());
			}
			in.close();
		} catch (IOException e) {
			throw new XPathException(e);
		}
    	return result;
    }
    
private String getNodePath(String docPath, String msName, int position) throws XPathException {
		
		// Returns the util:node-xpath path of the parent of the selected element, or an empty
		// string when nothing is selected. The position is written into the query text, while the
		// path and the name are bound as variables.
		String query = "declare variable $docPath external; declare variable $msName external; \n"
		+ "let $ms := doc($docPath)//*[name() eq $msName][" + position + "]/.. \n"
		+ "let $result := "
		+ "  if ($ms) "
		+ "  then util:node-xpath($ms)"
		+ "  else (\"\") \n"
		+ "return $result";
		
		return executeXQuery(query, docPath, msName);
	}
	
	private int getCountMs(String docPath, String msName) throws XPathException {
		int count = -1;
		String query = "declare variable $docPath external; declare variable $msName external; \n"
		+ "let $result := count(doc($docPath)//*[name() eq $msName])" + "\n"
		+ "return $result";
		
		String resultStr = executeXQuery(query, docPath, msName);
		count = new Integer(resultStr).intValue();
		
		return count;
	}
	
    
    private String pathName2XmlTags(String pathName, String mode) {
    	String result = "";
    	ArrayList<String> elements = pathName2ElementsWithAttributes(pathName);
    	if (mode.equals("open")) {
			for (int i=0; i<elements.size(); i++) {
				String element = elements.get(i);
				element = element.replaceAll("\\[", " ");
				element = element.replaceAll(" eq ", "=");
				element = element.replaceAll("@", "");
				element = element.replaceAll("\\]", "");
				if (element.length() != 0)
					result = result + "<" + element + ">" + "\n";
			}
    	} else if (mode.equals("close")) {
    		for (int i=elements.size()-1; i>=0; i--) {
				String element = elements.get(i);
				element = element.replaceAll("\\[[^\\]]*\\]", "");
				if (element.length() != 0)
					result = result + "</" + element + ">" + "\n";
			}
    	}
    	return result;
    }

    
    private ArrayList<String> pathName2ElementsWithAttributes(String pathName) {
    	ArrayList<String> result = new ArrayList<String>();
    	// A step is a slash and a name followed by one bracketed predicate, or a slash and a name
    	// with no predicate; the slash is cut off each match.
    	String regExpr = "/[^/]+\\[[^\\]]*\\]|/[^/\\[]+";
    	Pattern p = Pattern.compile(regExpr, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
		Matcher m = p.matcher(pathName);
		while(m.find()) {
			int msBeginPos = m.start();
			int msEndPos = m.end();
			String elementName = pathName.substring(msBeginPos + 1, msEndPos);
			result.add(elementName);
		}
		return result;
    }
    
    
    private boolean isInsideFolder(File file, File folder) throws IOException {
    	String folderPath = folder.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	// Appending the separator stops a sibling directory whose name merely starts with the
    	// cache directory's name from counting as inside it.
    	return filePath.startsWith(folderPath + File.separator);
    }
    
    private String getExistHomeFilePath() throws XPathException {
    	return context.getBroker().getConfiguration().getExistHome().get().toAbsolutePath().toString();
    }
	
	
	// the document path and milestone name are bound to the external variables $docPath and $msName
	// of a context of its own, never put into the query text
	private String executeXQuery(String xQueryStr, String docPath, String msName) throws XPathException {	
		XQuery xQuery = context.getBroker().getBrokerPool().getXQueryService(); 		
		// Each query gets a fresh context, and its cleanup tasks run in the finally block whether
		// compiling and executing succeed or fail.
		XQueryContext xQueryContext = new XQueryContext(context.getBroker().getBrokerPool());
		Sequence sequence;
		try {
			xQueryContext.declareVariable("docPath", docPath);
			xQueryContext.declareVariable("msName", msName);
			CompiledXQuery compiledXQuery = xQuery.compile(xQueryContext, xQueryStr);
			sequence = xQuery.execute(context.getBroker(), compiledXQuery, null);
		} catch (PermissionDeniedException e) {
			throw new XPathException(e);
		} finally {
			xQueryContext.runCleanupTasks(o -> true);
		}
		// Only the first item of the result is used, converted to a string.
		Item item = sequence.itemAt(0);		
		return item.getStringValue();
	}
	
	
	private String getNamespaceString(String docPath) throws XPathException {
		// returns e.g. "xmlns:idx=\"http://exist.sourceforge.net/NS/exist\""
		String query = "declare variable $docPath external; \n"
		+ "let $elem := doc($docPath)/*" + "\n"
		+ "let $prefs := in-scope-prefixes($elem)" + "\n"
		+ "for $pref in $prefs" + "\n"
		+ "  let $uri := namespace-uri-for-prefix($pref, $elem)" + "\n"
		+ "  let $result := "
		+ "    if ($pref = \"xml\") "
		+ "    then ()"
		+ "\n"
		+ "    else  concat(\"xmlns:\", $pref, \"=&quot;\", $uri, \"&quot;\") \n"	
		+ "return $result";
	
		return executeXQuery(query, docPath, "");
	}
    
}
