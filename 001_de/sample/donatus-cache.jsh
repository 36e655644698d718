// Fills the Donatus cache: the lemmas the Donatus server answers for a Latin sentence (run with exist.home set).
import java.util.*;
import de.velnevio.mpiwg.berlin.mpdl.donatus.analysis.DonatusAnalyzer;
import de.velnevio.mpiwg.berlin.mpdl.donatus.xmlrpc.*;

DonatusCache cache = DonatusCache.getInstance();
cache.setMode(DonatusCache.DOCUMENT_MODE);
cache.analyze(new DonatusAnalyzer() {{ setLanguage("la"); }}, "http://localhost/la/rosa.xml", new ArrayList<String>(List.of("Rosam amat")));
cache.saveLemmas();
cache.setMode(DonatusCache.QUERY_MODE);
StringBuilder forms = new StringBuilder();
for (DonatusVariant v : cache.getLemmaByVariantForm("la", "rosam").getVariants())
  forms.append(forms.length() == 0 ? "" : "|").append(v.getForm());
System.out.println("rosam: " + forms);
cache.close();
/exit
