// The Lucene 2.3 token streams of the German and the Latin analyzer (run with exist.home set).
import java.io.StringReader;
import org.apache.lucene.analysis.*;
import de.velnevio.mpiwg.berlin.mpdl.lt.analyzer.lang.*;

void print(Analyzer analyzer, String text) throws Exception {
  TokenStream stream = analyzer.tokenStream("content", new StringReader(text));
  StringBuilder terms = new StringBuilder();
  for (Token t = stream.next(); t != null; t = stream.next())
    terms.append(t.termText()).append(' ');
  System.out.println(text + "\n  -> " + terms.toString().trim());
}

print(new MpdlAnalyzerDE(), "Der Mann ging in die Häuſer und the");
print(new MpdlAnalyzerLA(), "Rosa est in horto et amat rosam");
/exit
