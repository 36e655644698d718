/*
 * Every request enters handle. A GET for stored content is answered at once if the path is a
 * staging file or the escidocCookie is a known handle. Every other request goes through answer
 * while holding the server lock. Login takes two steps: j_spring_security_check ties a JSESSIONID
 * to the user, or to null on a wrong password, and /aa/login turns that session into a handle,
 * sent Base64-encoded in the Location header. All new hrefs, grants and components draw on one
 * counter, lastId, which starts above the configured ids. Each change runs touch, which raises the
 * version and rewrites the root attributes and properties.
 */
package de.velnevio.mpiwg.berlin.mpdl.stubs.escidoc;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the eSciDoc repository: its REST interface and login, as ESciDocRestSession calls
 * them. A small in-memory HTTP server on 127.0.0.1 that keeps the contexts, containers, items,
 * members, user accounts, grants, staging files and component contents it is sent and answers from
 * them. At start it holds the context and the two document base containers that
 * mpdl-system.properties names (escidoc.contextId, escidoc.archimedesContainerId,
 * escidoc.echoContainerId), the user escidoc.adminUserName (password escidoc.adminUserPW, system
 * administrator) and the users of escidoc-users.properties; only users with a password may log in.
 * Start: java -Dexist.home=exist -cp stubs/target/classes
 * de.velnevio.mpiwg.berlin.mpdl.stubs.escidoc.ESciDocServer (port escidoc.port).
 */
public class ESciDocServer {
	private static final String XLINK = "http://www.w3.org/1999/xlink";
	private static final String PROP = "http://escidoc.de/core/01/properties/";
	private static final String VERSION = "http://escidoc.de/core/01/properties/version/";
	private static final String SREL = "http://escidoc.de/core/01/structural-relations/";
	private static final String DC = "http://purl.org/dc/elements/1.1/";
	private static final String SCHEMAS = "http://www.escidoc.de/schemas/";
	private static final String SYSTEM_ADMINISTRATOR = "escidoc:role-system-administrator";
	private static final String STAGE_PATH = "/st/staging-file";
	private static final Pattern RESOURCE = Pattern.compile("/(?:ir/(?:item|container|context)|aa/user-account)/escidoc:\\d+");

	private final HttpServer server;
	private final Map<String, Resource> resources = new LinkedHashMap<String, Resource>();
	private final Map<String, byte[]> contents = new ConcurrentHashMap<String, byte[]>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> handles = new ConcurrentHashMap<String, String>();
	private int lastId;

	/** A stored object: its href, kind (item, container, context, user-account, grant) and document. */
	private static class Resource {
		String href;
		String kind;
		Document doc;
		String status;
		int version;
		List<String> members = new ArrayList<String>();
	}

	public static void main(String[] args) throws Exception {
		ESciDocServer server = new ESciDocServer(Integer.parseInt(mpdlSettings().getProperty("escidoc.port")));
		server.start();
		System.out.println("eSciDoc stand-in on http://127.0.0.1:" + server.getPort());
	}

	/** Port 0 takes a free port. */
	public ESciDocServer(int port) throws Exception {
		Properties mpdl = mpdlSettings();
		String[] ids = {mpdl.getProperty("escidoc.oumId"), mpdl.getProperty("escidoc.cmmId"), mpdl.getProperty("escidoc.contextId"),
				mpdl.getProperty("escidoc.archimedesContainerId"), mpdl.getProperty("escidoc.echoContainerId")};
		for (String id : ids)
			lastId = Math.max(lastId, Integer.parseInt(id.replaceAll(".*:", "")));
		put(ids[2], "context", parse("<context:context xmlns:context=\"" + SCHEMAS + "context/0.7\" xmlns:prop=\"" + PROP + "\">"
				+ "<context:properties><prop:name>MPDL</prop:name></context:properties></context:context>"), "opened");
		put(ids[3], "container", container("archimedes"), "pending");
		put(ids[4], "container", container("echo"), "pending");
		addUser(mpdl.getProperty("escidoc.adminUserName"), mpdl.getProperty("escidoc.adminUserPW"), SYSTEM_ADMINISTRATOR);
		Properties users = new Properties();
		try (InputStream in = ESciDocServer.class.getResourceAsStream("escidoc-users.properties")) {
			users.load(in);
		}
		for (String key : new TreeSet<String>(users.stringPropertyNames())) {
			String name = key.substring(0, key.lastIndexOf('.'));
			if (!passwords.containsKey(name) && findUser(name) == null)
				addUser(name, users.getProperty(name + ".password"), users.getProperty(name + ".role"));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		// more than one thread: an item's content may be fetched from a URL while a request is answered
		server.setExecutor(Executors.newCachedThreadPool());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private static Properties mpdlSettings() throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(System.getProperty("exist.home", "exist") + "/mpdl/extensions/mpdl-modules/mpdl-system.properties")) {
			properties.load(in);
		}
		return properties;
	}

	private Document container(String title) throws Exception {
		return parse("<container:container xmlns:container=\"" + SCHEMAS + "container/0.8\" xmlns:escidocMetadataRecords=\"" + SCHEMAS
				+ "metadatarecords/0.5\"><container:properties/><escidocMetadataRecords:md-records><escidocMetadataRecords:md-record name=\"escidoc\">"
				+ "<metadata xmlns:dc=\"" + DC + "\"><dc:title>" + title + "</dc:title></metadata>"
				+ "</escidocMetadataRecords:md-record></escidocMetadataRecords:md-records></container:container>");
	}

	private void addUser(String name, String password, String role) throws Exception {
		Resource user = put("/aa/user-account/escidoc:" + (++lastId), "user-account", parse("<user-account:user-account xmlns:user-account=\""
				+ SCHEMAS + "useraccount/0.7\" xmlns:prop=\"" + PROP + "\"><user-account:properties><prop:name>" + name + "</prop:name><prop:login-name>"
				+ name + "</prop:login-name></user-account:properties></user-account:user-account>"), "active");
		if (password != null)
			passwords.put(name, password);
		if (role != null)
			put(user.href + "/resources/grants/grant/escidoc:" + (++lastId), "grant", parse("<grants:grant xmlns:grants=\"" + SCHEMAS
					+ "grants/0.5\" xmlns:srel=\"" + SREL + "\" xmlns:xlink=\"" + XLINK + "\"><grants:properties><srel:granted-to resource=\"user-account\" xlink:href=\""
					+ user.href + "\"/><srel:role xlink:href=\"/aa/role/" + role + "\"/></grants:properties></grants:grant>"), "granted");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String method = exchange.getRequestMethod();
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			byte[] content = contents.get(path);
			// staging files need no login; a content fetch here waits for no other request
			if (method.equals("GET") && content != null && (path.startsWith(STAGE_PATH) || handles.containsKey(cookie(exchange, "escidocCookie"))))
				send(exchange, 200, "application/octet-stream", content);
			else
				synchronized (this) {
					answer(exchange, method, path, body);
				}
		} catch (Exception e) {
			send(exchange, 500, exception(e.toString()));
		}
	}

	private void answer(HttpExchange exchange, String method, String path, byte[] body) throws Exception {
		if (method.equals("POST") && path.equals("/aa/j_spring_security_check")) {
			Map<String, String> form = form(body);
			String user = form.get("j_username");
			String password = passwords.get(user);
			String session = UUID.randomUUID().toString();
			sessions.put(session, password != null && password.equals(form.get("j_password")) ? user : null);
			exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
			send(exchange, 200, "");
			return;
		}
		if (method.equals("POST") && path.equals("/aa/login")) {
			String user = sessions.get(cookie(exchange, "JSESSIONID"));
			if (user == null) {
				send(exchange, 401, exception("Not logged in"));
			} else {
				String handle = "ESCIDOC-" + UUID.randomUUID();
				handles.put(handle, user);
				String location = form(body).get("target") + "?eSciDocUserHandle=" + Base64.getEncoder().encodeToString(handle.getBytes(StandardCharsets.UTF_8));
				exchange.getResponseHeaders().add("Location", location);
				send(exchange, 303, "");
			}
			return;
		}
		if (!handles.containsKey(cookie(exchange, "escidocCookie"))) {
			send(exchange, 401, exception("Authentication failed: no valid escidocCookie"));
			return;
		}
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		Matcher matcher = RESOURCE.matcher(path);
		Resource resource = matcher.find() ? resources.get(matcher.group()) : null;
		String rest = resource != null ? path.substring(matcher.end()) : null;
		if (method.equals("PUT") && path.equals(STAGE_PATH)) {
			String href = STAGE_PATH + "/escidoc:" + (++lastId);
			contents.put(href, body);
			send(exchange, 200, "<staging-file xmlns:xlink=\"" + XLINK + "\" xlink:type=\"simple\" xlink:href=\"" + href + "\" xml:base=\"" + base + "\"/>");
		} else if (method.equals("PUT") && path.matches("/ir/(item|container|context)")) {
			String kind = path.substring(4);
			send(exchange, 200, xml(create(kind, body, base)));
		} else if (method.equals("POST") && path.matches("/ir/(items|containers|contexts)/filter")) {
			String kind = path.substring(4, path.indexOf("s/"));
			send(exchange, 200, list(kind + "-list", SCHEMAS + kind + "list/" + (kind.equals("item") ? "0.9" : kind.equals("container") ? "0.8" : "0.7"),
					kinds(kind), parse(body).getDocumentElement()));
		} else if (method.equals("POST") && path.equals("/aa/user-accounts/filter")) {
			send(exchange, 200, list("user-account-list", SCHEMAS + "useraccountlist/0.7", kinds("user-account"), parse(body).getDocumentElement()));
		} else if (method.equals("POST") && path.equals("/aa/grants/filter")) {
			send(exchange, 200, list("grant-list", SCHEMAS + "grants/0.5", kinds("grant"), parse(body).getDocumentElement()));
		} else if (resource == null && method.equals("GET") && path.startsWith("/aa/user-account/")) {
			Resource user = findUser(path.substring(17).replaceAll(",.*", ""));
			send(exchange, user != null ? 200 : 404, user != null ? xml(user) : exception("Resource not found: " + path));
		} else if (resource == null) {
			send(exchange, 404, exception("Resource not found: " + path));
		} else if (method.equals("GET") && rest.equals("")) {
			send(exchange, 200, xml(resource));
		} else if (method.equals("PUT") && rest.equals("") && !resource.kind.equals("context") && !resource.kind.equals("user-account")) {
			update(resource, body, base);
			send(exchange, 200, xml(resource));
		} else if (method.equals("DELETE") && rest.equals("") && !resource.kind.equals("context") && !resource.kind.equals("user-account")) {
			delete(resource);
			send(exchange, 200, "");
		} else if (method.equals("PUT") && rest.equals("/resources/grants/grant") && resource.kind.equals("user-account")) {
			send(exchange, 200, xml(put(resource.href + rest + "/escidoc:" + (++lastId), "grant", parse(body), "granted")));
		} else if (method.equals("POST") && rest.matches("/create-(item|container)") && resource.kind.equals("container")) {
			Resource member = create(rest.substring(8), body, base);
			resource.members.add(member.href);
			touch(resource);
			send(exchange, 200, xml(member));
		} else if (method.equals("POST") && rest.matches("/members/(add|remove)") && resource.kind.equals("container")) {
			List<String> hrefs = new ArrayList<String>();
			for (String id : texts(parse(body).getDocumentElement(), "id")) {
				Resource member = resources.get("/ir/item/" + id) != null ? resources.get("/ir/item/" + id) : resources.get("/ir/container/" + id);
				if (member == null) {
					send(exchange, 404, exception("Resource not found: " + id));
					return;
				}
				hrefs.add(member.href);
			}
			resource.members.removeAll(hrefs);
			if (rest.endsWith("add"))
				resource.members.addAll(hrefs);
			send(exchange, 200, result(touch(resource)));
		} else if (method.equals("POST") && rest.equals("/members/filter") && resource.kind.equals("container")) {
			List<Resource> members = new ArrayList<Resource>();
			for (String href : resource.members)
				members.add(resources.get(href));
			send(exchange, 200, list("member-list", SCHEMAS + "memberlist/0.8", members, parse(body).getDocumentElement()));
		} else if (method.equals("POST") && rest.equals("/submit") && !resource.kind.equals("user-account")) {
			resource.status = "submitted";
			send(exchange, 200, result(touch(resource)));
		} else if (method.equals("POST") && rest.equals("/open") && resource.kind.equals("context")) {
			resource.status = "opened";
			send(exchange, 200, result(touch(resource)));
		} else {
			send(exchange, 405, exception("Not supported: " + method + " " + path));
		}
	}

	private Resource create(String kind, byte[] body, String base) throws Exception {
		Resource resource = put("/ir/" + kind + "/escidoc:" + (++lastId), kind, parse(body), kind.equals("context") ? "created" : "pending");
		storeComponents(resource, base);
		return resource;
	}

	private void update(Resource resource, byte[] body, String base) throws Exception {
		List<String> oldContents = new ArrayList<String>();
		for (String key : contents.keySet())
			if (key.startsWith(resource.href + "/"))
				oldContents.add(key);
		resource.doc = parse(body);
		storeComponents(resource, base);
		contents.keySet().removeAll(oldContents);
		touch(resource);
	}

	private void delete(Resource resource) {
		resources.remove(resource.href);
		for (Resource r : resources.values())
			r.members.remove(resource.href);
		contents.keySet().removeIf(key -> key.startsWith(resource.href + "/"));
	}

	/**
	 * Gives each component an href; the content of an internal-managed component is copied from
	 * its xlink:href (a staging file or any URL) and served at the component's content href.
	 */
	private void storeComponents(Resource resource, String base) throws Exception {
		NodeList components = resource.doc.getElementsByTagNameNS("*", "component");
		for (int i = 0; i < components.getLength(); i++) {
			Element component = (Element) components.item(i);
			String href = resource.href + "/components/component/escidoc:" + (++lastId);
			component.setAttributeNS(XLINK, "xlink:href", href);
			Element content = child(component, "*", "content");
			if (content != null && content.getAttribute("storage").equals("internal-managed")) {
				String src = content.getAttributeNS(XLINK, "href");
				String key = src.startsWith(base) ? src.substring(base.length()) : src;
				byte[] bytes = contents.get(key);
				if (bytes == null) {
					try (InputStream in = new URL(new URL(base + "/"), src).openStream()) {
						bytes = in.readAllBytes();
					}
				}
				contents.put(href + "/content", bytes);
				content.setAttributeNS(XLINK, "xlink:href", href + "/content");
			}
		}
	}

	private Resource put(String href, String kind, Document doc, String status) {
		Resource resource = new Resource();
		resource.href = href;
		resource.kind = kind;
		resource.doc = doc;
		resource.status = status;
		resources.put(href, resource);
		touch(resource);
		return resource;
	}

	/**
	 * A new modification: href, title and date on the root; the status of a context, container or
	 * item and the version of a container or item in its properties.
	 */
	private String touch(Resource resource) {
		String date = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now());
		resource.version++;
		Document doc = resource.doc;
		Element root = doc.getDocumentElement();
		root.setAttributeNS(XLINK, "xlink:type", "simple");
		root.setAttributeNS(XLINK, "xlink:href", resource.href);
		root.setAttributeNS(XLINK, "xlink:title", title(resource));
		root.setAttribute("last-modification-date", date);
		if (resource.kind.equals("user-account") || resource.kind.equals("grant"))
			return date;
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:prop", PROP);
		root.setAttributeNS(XMLConstants.XMLNS_ATTRIBUTE_NS_URI, "xmlns:version", VERSION);
		Element properties = child(root, root.getNamespaceURI(), "properties");
		if (properties == null) {
			String prefix = root.getPrefix() != null ? root.getPrefix() + ":" : "";
			properties = (Element) root.insertBefore(doc.createElementNS(root.getNamespaceURI(), prefix + "properties"), root.getFirstChild());
		}
		setProperty(properties, "public-status").setTextContent(resource.status);
		for (String name : resource.kind.equals("context") ? new String[0] : new String[] {"version", "latest-version"}) {
			Element version = setProperty(properties, name);
			version.setAttributeNS(XLINK, "xlink:href", resource.href + ":" + resource.version);
			version.appendChild(doc.createElementNS(VERSION, "version:number")).setTextContent("" + resource.version);
			version.appendChild(doc.createElementNS(VERSION, "version:date")).setTextContent(date);
		}
		return date;
	}

	private Element setProperty(Element properties, String name) {
		Element old = child(properties, PROP, name);
		if (old != null)
			properties.removeChild(old);
		return (Element) properties.appendChild(properties.getOwnerDocument().createElementNS(PROP, "prop:" + name));
	}

	/** The dc:title of the metadata, else the name property, else "". */
	private String title(Resource resource) {
		NodeList titles = resource.doc.getElementsByTagNameNS(DC, "title");
		NodeList names = resource.doc.getElementsByTagNameNS(PROP, "name");
		return titles.getLength() > 0 ? titles.item(0).getTextContent() : names.getLength() > 0 ? names.item(0).getTextContent() : "";
	}

	private Resource findUser(String name) {
		for (Resource resource : kinds("user-account"))
			if (title(resource).equals(name))
				return resource;
		return null;
	}

	private List<Resource> kinds(String kind) {
		List<Resource> list = new ArrayList<Resource>();
		for (Resource resource : resources.values())
			if (resource.kind.equals(kind))
				list.add(resource);
		return list;
	}

	/**
	 * The resources that pass every filter of the param: filter with id children (one of the ids or
	 * hrefs), filter named by a path ("/properties/pid": the text at that path from the root) or by a
	 * property URI (".../properties/user", ".../properties/role": the href or id it refers to); an
	 * empty filter passes all.
	 */
	private String list(String name, String namespace, List<Resource> candidates, Element param) {
		StringBuilder xml = new StringBuilder("<list:" + name + " xmlns:list=\"" + namespace + "\">");
		for (Resource resource : candidates) {
			boolean passes = true;
			for (Node n = param.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (!(n instanceof Element) || !n.getLocalName().equals("filter"))
					continue;
				Element filter = (Element) n;
				List<String> ids = texts(filter, "id");
				List<String> values = new ArrayList<String>();
				String filterName = filter.getAttribute("name");
				if (!ids.isEmpty())
					passes &= ids.contains(resource.href) || ids.contains(resource.href.substring(resource.href.lastIndexOf('/') + 1));
				else if (filterName.startsWith("/"))
					collect(resource.doc.getDocumentElement(), filterName.substring(1).split("/"), 0, values);
				else if (!filterName.equals("")) {
					String property = filterName.substring(filterName.lastIndexOf('/') + 1);
					NodeList refs = resource.doc.getElementsByTagNameNS(SREL, property.equals("user") ? "granted-to" : property);
					for (int i = 0; i < refs.getLength(); i++) {
						String href = ((Element) refs.item(i)).getAttributeNS(XLINK, "href");
						values.add(href);
						values.add(href.substring(href.lastIndexOf('/') + 1));
					}
				}
				if (ids.isEmpty() && !filterName.equals(""))
					passes &= values.contains(filter.getTextContent().trim());
			}
			if (passes)
				xml.append(serialize(resource));
		}
		return xml.append("</list:" + name + ">").toString();
	}

	private void collect(Element element, String[] steps, int step, List<String> values) {
		for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getLocalName().equals(steps[step])) {
				if (step == steps.length - 1)
					values.add(n.getTextContent().trim());
				else
					collect((Element) n, steps, step + 1, values);
			}
		}
	}

	private String xml(Resource resource) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + serialize(resource);
	}

	/** A container is written with its members in a struct-map. */
	private String serialize(Resource resource) {
		Document doc = resource.doc;
		Element root = doc.getDocumentElement();
		if (resource.kind.equals("container")) {
			Element old = child(root, "*", "struct-map");
			if (old != null)
				root.removeChild(old);
			Element structMap = (Element) root.appendChild(doc.createElementNS(SCHEMAS + "structmap/0.4", "struct-map:struct-map"));
			for (String href : resource.members) {
				Resource member = resources.get(href);
				Element ref = (Element) structMap.appendChild(doc.createElementNS(SREL, "srel:" + member.kind));
				ref.setAttributeNS(XLINK, "xlink:href", href);
				ref.setAttributeNS(XLINK, "xlink:title", title(member));
			}
		}
		LSSerializer serializer = ((DOMImplementationLS) doc.getImplementation()).createLSSerializer();
		serializer.getDomConfig().setParameter("xml-declaration", false);
		return serializer.writeToString(root);
	}

	private static Element child(Element parent, String namespace, String localName) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getLocalName().equals(localName) && (namespace.equals("*") || namespace.equals(n.getNamespaceURI())))
				return (Element) n;
		return null;
	}

	private static List<String> texts(Element parent, String localName) {
		List<String> texts = new ArrayList<String>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getLocalName().equals(localName))
				texts.add(n.getTextContent().trim());
		return texts;
	}

	private static Document parse(String xml) throws Exception {
		return parse(xml.getBytes(StandardCharsets.UTF_8));
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String result(String date) {
		return "<result last-modification-date=\"" + date + "\"/>";
	}

	private static String exception(String message) {
		return "<exception><message>" + message.replace("&", "&amp;").replace("<", "&lt;") + "</message></exception>";
	}

	private static Map<String, String> form(byte[] body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(body, StandardCharsets.ISO_8859_1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String cookie(HttpExchange exchange, String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null)
			for (String header : headers)
				for (String pair : header.split(";")) {
					String[] nameValue = pair.trim().split("=", 2);
					if (nameValue.length == 2 && nameValue[0].equals(name))
						return nameValue[1];
				}
		return null;
	}

	private static void send(HttpExchange exchange, int status, String xml) throws IOException {
		send(exchange, status, "text/xml; charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
