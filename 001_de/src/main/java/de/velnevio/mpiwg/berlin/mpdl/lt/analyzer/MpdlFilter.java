/*
 * Both next variants share getNext, which edits each token from the wrapped stream in place and
 * returns it. Offsets and type stay as the input set them, so a shortened term keeps its original
 * span.
 */
package de.velnevio.mpiwg.berlin.mpdl.lt.analyzer;

import java.io.IOException;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenFilter;
import org.apache.lucene.analysis.TokenStream;

/**
 * Filters the output of a {@link MpdlTokenizer}: removes hyphens, newlines
 * and tabs from terms and strips a trailing "'s".
 */

public class MpdlFilter extends TokenFilter {
    
    /***************************************
     * Constructions
     ***************************************/
    
    public MpdlFilter(TokenStream in) {
        super(in);
    }
    
    /***************************************
     * Implementation of TokenStream
     ***************************************/
    
    public Token next() throws IOException {
        return getNext(null);
    }
    
    /***************************************
     * Implementation of TokenStream
     ***************************************/
    
    public Token next(Token reusableToken) throws IOException {
        return getNext(reusableToken);
    }
    
    private Token getNext(Token reusableToken) throws IOException {
        Token nextToken = null;
        if (reusableToken == null)
            nextToken = input.next();
        else
            nextToken = input.next(reusableToken);
        if (nextToken == null)
            return null;
        
        // Compacting inside the same buffer works because the write index never passes the read
        // index.
        char[] termBuffer = nextToken.termBuffer();
        int termBufferLength = nextToken.termLength();
        int newTermBufferLength = 0;
        char c;
        for (int i = 0; i < termBufferLength; i++) {
            c = termBuffer[i];
            if (!(c == (char)45 || c == (char)10 || c == (char)9))
                termBuffer[newTermBufferLength++] = termBuffer[i];
        }
        
        String tokenText = new String(termBuffer, 0, newTermBufferLength);
        // The suffix is checked after the character removal, so "well-known's" (12 chars) shrinks
        // to 11 and then 9, giving "wellknown"; a term that is just "'s" ends up empty. The
        // upper-case form is matched because lower-casing runs after this filter in the analyzers.
        if (tokenText.endsWith("'s") || tokenText.endsWith("'S")) {
            newTermBufferLength = newTermBufferLength - 2;
        }
        
        nextToken.setTermLength(newTermBufferLength);
        return nextToken;
    }
}
