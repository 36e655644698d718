/*
 * Provides the XQuery function getWords, which splits a text into tokens with a Java regular
 * expression, much like fn:tokenize. eval reads the text, an optional pattern and an optional
 * flags string, and turns the flags into java.util.regex bits via parseFlags. It then compiles the
 * pattern and returns every piece of the split as a string item. Bad flag letters and bad patterns
 * both end as XPathException.
 */
package org.pelvilin.xquery.modules.mpdltext;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.exist.dom.QName;
import org.exist.xquery.BasicFunction;
import org.exist.xquery.Cardinality;
import org.exist.xquery.FunctionSignature;
import org.exist.xquery.XPathException;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceType;
import org.exist.xquery.value.StringValue;
import org.exist.xquery.value.Type;
import org.exist.xquery.value.ValueSequence;

public class GetWordsFunction extends BasicFunction
{

    public final static FunctionSignature signature =
            new FunctionSignature(
                    new QName("getWords", MPDLTextModule.NAMESPACE_URI, MPDLTextModule.PREFIX),
                    "A function which delivers words of a given text by a split pattern and a flags string (see also fn:tokenize)",
                    new SequenceType[]{
                        new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                        new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE),
                        new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)},
                    new SequenceType(Type.STRING, Cardinality.ZERO_OR_MORE)
                            );

    public GetWordsFunction(XQueryContext context)
    {
        super(context, signature);
    }

    public Sequence eval(Sequence[] args, Sequence contextSequence)
            throws XPathException {
        
        Sequence seqText = args[0];
        Sequence seqPattern = args[1];
        Sequence seqFlags = args[2];

        String text = "";
        // Default separator when no pattern is given is a single space, so "a  b" with two spaces
        // yields "a", "" and "b".
        String pattern = " ";
        int flags = 0;

        if(seqText.isEmpty())
        {
          return Sequence.EMPTY_SEQUENCE;
        }
        text = seqText.getStringValue();

        if(!seqPattern.isEmpty())
        {
          pattern = seqPattern.getStringValue();
        }

        if(!seqFlags.isEmpty())
        {
          // Reached only with a nonempty flags sequence; without one the pattern compiles with no
          // flags.
          flags = parseFlags(seqFlags.getStringValue());
        }

        ValueSequence result = null;
        try {
            Pattern pat = Pattern.compile(pattern, flags);
            // Limit -1 keeps trailing empty strings: splitting "a b " on " " gives "a", "b" and
            // "". A leading separator also gives a leading empty token, so the result may contain
            // empty strings.
            String[] tokens = pat.split(text, -1);
            result = new ValueSequence();
            for (int i = 0; i < tokens.length; i++)
            {
                result.add(new StringValue(tokens[i]));
            }

            return result;

        } catch (PatternSyntaxException e)
        {
            throw new XPathException(e);
        }

    }
 
    /**
     * Letters are ORed into one bit set, so their order and repeats don't matter and "" gives 0;
     * "is", for example, sets CASE_INSENSITIVE, UNICODE_CASE and DOTALL. Any other character,
     * including a space or a comma, throws XPathException.
     */
    private int parseFlags(String s) throws XPathException
    {
        int flags = 0;

        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);

            switch (ch)
            {

            case 'm':
                flags |= Pattern.MULTILINE;
                break;
            case 'i':
                flags |= Pattern.CASE_INSENSITIVE;
                // UNICODE_CASE extends case-insensitive matching beyond ASCII letters.
                flags |= Pattern.UNICODE_CASE;
                break;
            case 's':
                flags |= Pattern.DOTALL;
                break;
            case 'x':
                flags |= Pattern.COMMENTS;
                break;

            default:
                throw new XPathException("Invalid regular expression flag: " + ch);
            }
        }
        return flags;
    }
}
