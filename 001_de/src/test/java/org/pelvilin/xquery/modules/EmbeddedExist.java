/*
 * Runs XQuery strings against one embedded eXist broker pool and returns the result as text. pool
 * configures the pool on first use from a temporary copy of conf.xml, and registers a shutdown
 * hook that stops it and removes the copy. query borrows a broker as the system subject and
 * evaluates the query through eval. It then serializes each item, writing nodes as XML and other
 * items as their string value.
 */
package org.pelvilin.xquery.modules;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Optional;

import javax.xml.transform.OutputKeys;

import org.exist.storage.BrokerPool;
import org.exist.storage.DBBroker;
import org.exist.storage.serializers.Serializer;
import org.exist.util.Configuration;
import org.exist.xquery.XQuery;
import org.exist.xquery.XQueryContext;
import org.exist.xquery.value.Item;
import org.exist.xquery.value.NodeValue;
import org.exist.xquery.value.Sequence;
import org.exist.xquery.value.SequenceIterator;
import org.exist.xquery.value.Type;

/**
 * Test helper: eXist started once per JVM from exist/conf.xml (copied to a temporary folder, which
 * also takes the database files); exist.home stays the exist/ folder.
 */
public class EmbeddedExist {
	private static BrokerPool pool;

	private static synchronized BrokerPool pool() throws Exception {
		// started again when a web application in the same JVM stopped it
		if (pool == null || !BrokerPool.isConfigured()) {
			Path home = Paths.get(System.getProperty("exist.home", "exist")).toAbsolutePath();
			Path tmp = Files.createTempDirectory("exist-test");
			Path conf = Files.copy(home.resolve("conf.xml"), tmp.resolve("conf.xml"));
			// The pool allows one to five brokers; query takes one per call and returns it when
			// its try block closes.
			BrokerPool.configure(1, 5, new Configuration(conf.toString(), Optional.of(home)));
			pool = BrokerPool.getInstance();
			Runtime.getRuntime().addShutdownHook(new Thread(() -> {
				BrokerPool.stopAll(true);
				try {
					// Walking in reverse path order deletes files before their folders. Errors are
					// ignored, as the JVM is already shutting down.
					Files.walk(tmp).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
				} catch (Exception e) {
				}
			}));
		}
		return pool;
	}

	/** Evaluates the query and returns its items, nodes serialized as XML, one a line. */
	public static String query(String query) throws Exception {
		BrokerPool pool = pool();
		try (DBBroker broker = pool.get(Optional.of(pool.getSecurityManager().getSystemSubject()))) {
			Sequence result = eval(broker, query);
			StringBuilder out = new StringBuilder();
			Serializer serializer = broker.borrowSerializer();
			try {
				serializer.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				for (SequenceIterator i = result.iterate(); i.hasNext(); ) {
					Item item = i.nextItem();
					// A newline goes before every item but the first, so an empty sequence gives
					// the empty string.
					if (out.length() > 0)
						out.append('\n');
					out.append(Type.subTypeOf(item.getType(), Type.NODE) ? serializer.serialize((NodeValue) item) : item.getStringValue());
				}
			} finally {
				// The borrowed serializer goes back to the broker even when serializing throws.
				broker.returnSerializer(serializer);
			}
			return out.toString();
		}
	}

	private static Sequence eval(DBBroker broker, String query) throws Exception {
		XQuery xquery = broker.getBrokerPool().getXQueryService();
		XQueryContext context = new XQueryContext(broker.getBrokerPool());
		try {
			return xquery.execute(broker, xquery.compile(context, query), null);
		} finally {
			// Cleanup tasks run whether compiling or executing throws or not; the predicate
			// accepts every task.
			context.runCleanupTasks(o -> true);
		}
	}
}
