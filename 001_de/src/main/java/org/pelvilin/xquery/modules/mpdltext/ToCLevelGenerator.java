/*
 * Implements an eXist XQuery function that takes a sequence of toc entry nodes and returns a new
 * in-memory toc-entries document: each entry that has children is copied as a toc-entry element,
 * with each child rebuilt as an element holding its text, and two extra elements are appended,
 * level-string with a dotted section number and real-level with that number's depth. Section
 * numbers come from seven counters that persist across entries, so each entry's number depends on
 * the level children of all earlier entries. eval handles in-memory input itself and hands
 * persistent input to evalAsPersistentSeq, which repeats the same numbering logic over database
 * nodes.
 */
package org.pelvilin.xquery.modules.mpdltext;

import org.exist.dom.persistent.NodeSet;
import org.exist.dom.QName;
import org.exist.dom.memtree.MemTreeBuilder;
import org.exist.dom.memtree.NodeImpl;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Item;
import org.exist.xquery.value.MemoryNodeSet;
import org.exist.xquery.value.NodeValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.Type;
import org.w3c.dom.Node;

/**
 * This function can be used to generate the table of contents levels of mpdl-text toc entries.
 * 
 * @see org.exist.xquery.BasicFunction#BasicFunction(org.exist.xquery.XQueryContext,
 *      org.exist.xquery.FunctionSignature)
 */
public class ToCLevelGenerator extends BasicFunction {

    /**
     * Registered as mpdltext:generate-toc-levels; it takes one argument of any items and returns
     * nodes.
     */
    public final static FunctionSignature signature = new FunctionSignature(
            new QName("generate-toc-levels", "http://exist-db.org/xquery/mpdltext", "mpdltext"),
            "A function which generates toc levels of the given toc entries and the starting levels",
            new SequenceType[] { new SequenceType(Type.ITEM, Cardinality.ZERO_OR_MORE) },
            new SequenceType(Type.NODE, Cardinality.ZERO_OR_MORE));

    public ToCLevelGenerator(XQueryContext context) {
        super(context, ToCLevelGenerator.signature);
    }

    public Sequence eval(Sequence[] args, Sequence contextSequence)
            throws XPathException {

        // *** parameters ***************************************************

    	Sequence tocEntriesSeq = args[0];
    	// Empty input yields the empty sequence rather than an empty toc-entries document.
    	if (tocEntriesSeq.isEmpty())
    		return Sequence.EMPTY_SEQUENCE;

        // Persistent (database) nodes cannot be read through toMemNodeSet, so they take the
        // separate path.
        boolean tocEntriesIsPersistent = (tocEntriesSeq.isPersistentSet());
        if (tocEntriesIsPersistent)
        	return evalAsPersistentSeq(args, contextSequence);

        // level holds the previous entry's level; level1 to level7 are the running section
        // counters for each depth.
        int level=0;
        int level1=0;
        int level2=0;
        int level3=0;
        int level4=0;
        int level5=0;
        int level6=0;
        int level7=0;
        
        // All output is written into a single document whose root is toc-entries.
        MemTreeBuilder builder = context.getDocumentBuilder();
        builder.startElement("", "toc-entries", "toc-entries", null);
        for (int i=0; i<tocEntriesSeq.getItemCount(); i++) {
        	
        	// Each child is later cast to NodeImpl, so this path expects in-memory nodes
        	// throughout.
        	MemoryNodeSet nodeToNodeSet = tocEntriesSeq.toMemNodeSet();
        	org.w3c.dom.Node node = nodeToNodeSet.get(i);
        	org.w3c.dom.NodeList childNodeList = node.getChildNodes();
        	int childsLength = childNodeList.getLength();
        	// Entries with no children produce no output and leave the counters untouched.
        	if ( childsLength > 0 ) {
        			
        	    builder.startElement("", "toc-entry", "toc-entry", null);
                for (int j=0; j<childsLength; j++) {

                    NodeImpl childNode = (NodeImpl) childNodeList.item(j);
                	String childNodeName = childNode.getLocalName();
                	String childNodeValue = childNode.getStringValue();
                	
                    builder.startElement("", childNodeName, childNodeName, null);
                    if (childNodeValue!=null) {
                        builder.characters(childNodeValue);
                    }
                    builder.endElement();

                    // new level check
                    if (childNodeName.equals("level")) {

                    	// A level text that does not parse as an integer is treated as level 1.
                    	int nodeLevel = 1;
                    	try { 
                    		nodeLevel = (new Integer(childNodeValue)).intValue(); 
                    	} catch (NumberFormatException ex) { } 
                    	
                    	// Moving up to a shallower level clears every deeper counter, so numbering
                    	// below it restarts from 1. For example, levels 1,2,2,1,2 give 1., 1.1.,
                    	// 1.2., 2., 2.1. because the fourth entry clears level2.
                    	if (level > nodeLevel) {
                    		if (nodeLevel==1) { level2=0; level3=0; level4=0; level5=0; level6=0; level7=0; }
                    		else if (nodeLevel==2) { level3=0; level4=0; level5=0; level6=0; level7=0; }
                    		else if (nodeLevel==3) { level4=0; level5=0; level6=0; level7=0; }
                    		else if (nodeLevel==4) { level5=0; level6=0; level7=0; }
                    		else if (nodeLevel==5) { level6=0; level7=0; }
                    		else if (nodeLevel==6) { level7=0; }
                    	}
                    	// Values outside 1..7 still update level but increment no counter, and
                    	// only targets 1 to 6 clear deeper counters.
                    	level = nodeLevel;
                    	
                        // Going deeper never clears anything, so a jump from level 1 to level 3
                        // leaves level2 at 0, and the string skips it (for example 1.1. rather
                        // than 1.0.1.).
                        if (level==1) level1++;
                    	else if (level==2) level2++;
                    	else if (level==3) level3++; 
                    	else if (level==4) level4++; 
                    	else if (level==5) level5++; 
                    	else if (level==6) level6++; 
                    	else if (level==7) level7++; 
                    }
                    
                }				

                // Zero counters are omitted, and every present counter is followed by a dot.
                String levelString = "";
                if (level1!=0) levelString += level1 + ".";
                if (level2!=0) levelString += level2 + ".";
                if (level3!=0) levelString += level3 + ".";
                if (level4!=0) levelString += level4 + ".";
                if (level5!=0) levelString += level5 + ".";
                if (level6!=0) levelString += level6 + ".";
                if (level7!=0) levelString += level7 + ".";
                builder.startElement("", "level-string", "level-string", null);
                builder.characters(levelString);
                builder.endElement();

                // split drops the trailing empty piece, so "1.2." gives two parts and real-level
                // 2. An empty level string splits into one empty part, which gives 1. An entry
                // with no level child reuses the counters as earlier entries left them.
                String [] splitStr = levelString.split("\\.");
                int realLevel = splitStr.length;
                builder.startElement("", "real-level", "real-level", null);
                builder.characters(""+realLevel);
                builder.endElement();
                
        	    // Closes the toc-entry opened above.
        	    builder.endElement();

        	}
        }
        builder.endElement();
        // Returns the document node of the built tree, not the toc-entries element itself.
        return builder.getDocument();
    }
    

    /**
     * Mirrors eval for database-backed input: the shared counters, reset rule and output layout
     * are the same, and only the way nodes and their text are read differs. Because it is public
     * and may be called directly, it repeats the empty check.
     */
    public Sequence evalAsPersistentSeq(Sequence[] args, Sequence contextSequence)
    	throws XPathException {

        // *** parameters ***************************************************

    	Sequence tocEntriesSeq = args[0];
    	if (tocEntriesSeq.isEmpty())
    		return Sequence.EMPTY_SEQUENCE;
        
        int level=0;
        int level1=0;
        int level2=0;
        int level3=0;
        int level4=0;
        int level5=0;
        int level6=0;
        int level7=0;
        
        MemTreeBuilder builder = context.getDocumentBuilder();
        builder.startElement("", "toc-entries", "toc-entries", null);
        for (int i=0; i<tocEntriesSeq.getItemCount(); i++) {
        	
        	Item item = tocEntriesSeq.itemAt(i);
        	// The cast requires every item to be a node.
        	NodeValue nv = (NodeValue) item;
        	NodeSet nodeToNodeSet = nv.toNodeSet();
        		// Only the first node of each item's node set is used as the toc entry.
        		Node node = nodeToNodeSet.item(0);
                org.w3c.dom.NodeList childNodeList = node.getChildNodes();
            	int childsLength = childNodeList.getLength();
            	if ( childsLength > 0 ) {
            			
            	    builder.startElement("", "toc-entry", "toc-entry", null);
                    for (int j=0; j<childsLength; j++) {

                        org.w3c.dom.Node childNode = childNodeList.item(j);
                    	String childNodeName = childNode.getLocalName();
                    	// getTextContent supplies the child's text here, in place of
                    	// getStringValue on the in-memory path.
                    	String childNodeValue = childNode.getTextContent();
                    	
                        builder.startElement("", childNodeName, childNodeName, null);
                        if (childNodeValue!=null) {
                            builder.characters(childNodeValue);
                        }
                        builder.endElement();

                        // new level check
                        if (childNodeName.equals("level")) {

                        	// As in eval, an unparsable level counts as 1.
                        	int nodeLevel = 1;
                        	try { 
                        		nodeLevel = (new Integer(childNodeValue)).intValue(); 
                        	} catch (NumberFormatException ex) { } 
                        	
                        	// Same rule as in eval: returning to a shallower level clears the
                        	// deeper counters.
                        	if (level > nodeLevel) {
                        		if (nodeLevel==1) { level2=0; level3=0; level4=0; level5=0; level6=0; level7=0; }
                        		else if (nodeLevel==2) { level3=0; level4=0; level5=0; level6=0; level7=0; }
                        		else if (nodeLevel==3) { level4=0; level5=0; level6=0; level7=0; }
                        		else if (nodeLevel==4) { level5=0; level6=0; level7=0; }
                        		else if (nodeLevel==5) { level6=0; level7=0; }
                        		else if (nodeLevel==6) { level7=0; }
                        	}
                        	level = nodeLevel;
                        	
                            if (level==1) level1++;
                        	else if (level==2) level2++;
                        	else if (level==3) level3++; 
                        	else if (level==4) level4++; 
                        	else if (level==5) level5++; 
                        	else if (level==6) level6++; 
                        	else if (level==7) level7++; 
                        }
                        
                    }				

                    // The dotted number is built exactly as in eval, so both paths number
                    // identical input identically.
                    String levelString = "";
                    if (level1!=0) levelString += level1 + ".";
                    if (level2!=0) levelString += level2 + ".";
                    if (level3!=0) levelString += level3 + ".";
                    if (level4!=0) levelString += level4 + ".";
                    if (level5!=0) levelString += level5 + ".";
                    if (level6!=0) levelString += level6 + ".";
                    if (level7!=0) levelString += level7 + ".";
                    builder.startElement("", "level-string", "level-string", null);
                    builder.characters(levelString);
                    builder.endElement();

                    // real-level counts the non-empty counters, not the numeric level of the
                    // entry.
                    String [] splitStr = levelString.split("\\.");
                    int realLevel = splitStr.length;
                    builder.startElement("", "real-level", "real-level", null);
                    builder.characters(""+realLevel);
                    builder.endElement();
                    
            	    builder.endElement();

            	}
        }
        // Closes the toc-entries root before the document is returned.
        builder.endElement();
        return builder.getDocument();
    }

}
