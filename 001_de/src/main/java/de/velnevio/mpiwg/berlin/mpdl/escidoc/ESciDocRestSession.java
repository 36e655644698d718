/*
 * Wraps a document repository's REST interface for one logged-in user. The static login trades a
 * user name and password for a cookie id and checks that the user holds the system-administrator
 * role; getInstance then builds a session that sends that id as an escidocCookie header on every
 * request. Public methods build small XML param bodies, or XML from Item, Container, Context and
 * Grant templates, and send them through the private perform*Request helpers, which share one
 * HttpClient. Ids and dates are then read from the reply with XPath through XmlUtil and the
 * prefixes from getNsContext. Updates need the resource's last-modification-date from an earlier
 * reply, so callers pass the Date returned by one call into the next.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.util.FileUtil;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.namespace.NamespaceContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.cookie.CookieSpec;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;

public class ESciDocRestSession{
	/**
	 * Charset used only by uploadFileToESciDocStageArea when the reply names no content encoding;
	 * the perform* helpers always decode as utf-8.
	 */
	private static String CONTENT_ENCODING = "utf-8";
	/**
	 * Added after protocol, host and port to form the upload URL for staged files.
	 */
	private static String STAGE_PATH = "/st/staging-file";
	/**
	 * Appended after each line read from the upload reply, so obtainResourceHref searches the
	 * reply text with its line breaks restored.
	 */
	private static String LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Each pattern captures the first quoted value of its attribute; obtainResourceHref joins the
	 * two captures, xml:base first.
	 */
	private static Pattern PATTERN_XML_BASE_ATTRIBUTE = Pattern.compile("xml:base=\"([^\"]*)\"");
	private static Pattern PATTERN_XLINK_HREF_ATTRIBUTE = Pattern.compile("xlink:href=\"([^\"]*)\"");

	private String protocol = "http";
	private String host = "escidoc-dev.example";
	private int port = 8080;
	/**
	 * Both ids are put into every Item and Container template that this session builds;
	 * getInstance fills them from MpdlConstants.
	 */
	private String contentModelId;
	private String contextId;

	/**
	 * One client shared by all perform* helpers of this session; login uses a separate client of
	 * its own.
	 */
	private HttpClient httpClient;
	/**
	 * Sent as escidocCookie=<id> on every request; it is set once in getInstance and is never
	 * checked there.
	 */
	private String cookieId;

	/**
	 * Builds a session without any network traffic; the cookie id is not tested, so a bad id only
	 * shows when a request fails or returns an error page.
	 */
	public static ESciDocRestSession getInstance(String cookieId) throws ApplicationException {
		ESciDocRestSession instance = new ESciDocRestSession();

		instance.protocol = "http";
		instance.host = MpdlConstants.MPDL_ESCIDOC_HOST_NAME;
		instance.port = MpdlConstants.MPDL_ESCIDOC_PORT;
		
		instance.contentModelId= MpdlConstants.MPDL_ESCIDOC_CMM_ID;
		instance.contextId= MpdlConstants.MPDL_ESCIDOC_CONTEXT_ID;

		instance.cookieId = cookieId;
		// Each session gets its own client, so sessions made for different users share no
		// connection or cookie state.
		instance.httpClient = new HttpClient();

		return instance;
	}

	/**
	 * Logs in in two steps: it posts the credentials to the security check, then posts to
	 * /aa/login with the session cookie and reads the Location header of that reply. The text
	 * after the first '=' in that header is Base64-decoded into the cookie id. It returns null
	 * when the reply has no Location header. It returns the string -10 in place of the id when the
	 * user has no system-administrator grant. Any exception is wrapped in ApplicationException.
	 */
	public static String login(String userName, String pw) throws ApplicationException {
		String protocol = "http";
		String host = MpdlConstants.MPDL_ESCIDOC_HOST_NAME;
		int port = MpdlConstants.MPDL_ESCIDOC_PORT;
		String cookieId = null;
		try {
			String frameworkUrl = protocol + "://" + host + ":" + port;

			HttpClient client = new HttpClient();
			// The second request is built with the relative path /aa/login, so the host
			// configuration set here supplies its host and port.
			client.getHostConfiguration().setHost(host, port, "http");
			// The browser-compatible policy lets the client store the session cookie set by the
			// credentials reply so that it can be matched below.
			client.getParams().setCookiePolicy(CookiePolicy.BROWSER_COMPATIBILITY);

			PostMethod login = new PostMethod(frameworkUrl + "/aa/j_spring_security_check");
			login.addParameter("j_username", userName);
			login.addParameter("j_password", pw);
			client.executeMethod(login);
			// The connection is released before the client is reused for the second request.
			login.releaseConnection();

			CookieSpec cookiespec = CookiePolicy.getDefaultSpec();
			// Takes the first stored cookie that matches host, port and path "/"; if none matches,
			// indexing [0] throws, and the catch below turns this into ApplicationException.
			Cookie sessionCookie = cookiespec.match(host, port, "/", false, client.getState().getCookies())[0];

			// New request with 'LOCATION, entered in the response header and
			// attach the cookie
			PostMethod postMethod = new PostMethod("/aa/login");

			// The target parameter is the framework's root URL, built from the same protocol, host
			// and port as the login URL.
			postMethod.addParameter("target", frameworkUrl);

			// The matched cookie is put back into the client state so that it goes out with the
			// /aa/login request.
			client.getState().addCookie(sessionCookie);

			client.executeMethod(postMethod);
			// Get the Location entry
			Header[] headers = postMethod.getResponseHeaders();
			// Every header is scanned, so if several Location headers arrive, the last one decides
			// the cookie id.
			for (int i = 0; i < headers.length; i++) {
				if ("Location".equals(headers[i].getName())) {
					String location = headers[i].getValue();

					// Example: a Location ending in "?h=QUJD" gives the substring "QUJD", which
					// decodes to "ABC". If there is no '=', the index is -1 and the whole header
					// value is decoded.
					int index = location.indexOf('=');
					Base64 base64 = new Base64();
			
					String locationTemp = location.substring(index+1,location.length());
					// new String with no charset uses the platform default charset to turn the
					// decoded bytes into the id.
					cookieId = new String(base64.decode(locationTemp.getBytes()));
				}
			}
			// check if userName has admin privileges
			if (cookieId != null) {
				// A throwaway session that carries the new cookie performs the role check, so the
				// lookup runs as the user who just logged in.
				ESciDocRestSession session = getInstance(cookieId);
				String grantAdminHref = session
						.getGrantHrefByUserNameAndRoleName(userName, "escidoc:role-system-administrator");
				// A null href means the grants filter found no system-administrator grant for this
				// user; the caller then receives -10 and not a usable cookie id.
				if (grantAdminHref == null) {
					cookieId = "-10";
				}
			}

			postMethod.releaseConnection();

			return cookieId;
		} catch (Exception e) {
			throw new ApplicationException(e);
		}
	}
	
	/**
	 * Wraps srcUrl in a single component with fixed status, visibility, category, mime type and
	 * storage values, builds a full item from it and posts the item to the validation endpoint.
	 * The raw reply text is returned without parsing.
	 */
	public String validate(String pid, MetadataRecord mdRecord, String srcUrl) throws ApplicationException{
		Component component = new Component("valid", "public", "any fulltext", "text/xml", srcUrl, "internal-managed");
		
		ArrayList<Component> components = new ArrayList<Component>();
		
		components.add(component);
		
		Item xmlTemplate = new Item(contextId, pid, mdRecord, contentModelId, components);
		String itemXmlStr = xmlTemplate.toXmlString();
		
		
		String uri = "/validation/rest/validateItemXmlBySchema";
		
		// Both parameters go into the query string with empty values; the item XML is sent as the
		// request body.
		NameValuePair[] parameter = {new NameValuePair("validation-point", ""), new NameValuePair("validation-schema", "")};
		
		return performPostRequest(uri,itemXmlStr,parameter);

	}
	
	
	public String getCookieId() {
		return cookieId;
	}

	/**
	 * Makes two requests. The first fetches the context through the filter endpoint to read its
	 * current last-modification-date. The second posts that date to the open path. The contextId
	 * parameter hides the field of the same name, so the session's own context is not used here.
	 */
	public void openContext(String contextId) throws ApplicationException {

		//get last-modification-date of context
		String contextXmlStr = getContextById(contextId);
		// getLastModificationDate takes the first last-modification-date attribute anywhere in the
		// filter reply, so the reply is expected to hold this one context.
		Date lastModificationDate = getLastModificationDate(contextXmlStr);
		String lastModificationDateStr = XmlUtil.getInstance().toXsDate(lastModificationDate);

		String bodyContentStr = "<param last-modification-date=\"" + lastModificationDateStr + "\"/>";
		String uri = "/ir/context/" + contextId + "/open";
		
		performPostRequestByBody(uri, bodyContentStr);
	}
	
	/**
	 * PUTs a new context built from the four values and returns the first context href in the
	 * reply; the session's contextId field is left unchanged.
	 */
	public String createContext(String organizationalUnit, String name, String description, String type) throws ApplicationException{
		Context xmlTemplate = new Context(organizationalUnit,name,description,type);
		String bodyContentXmlStr = xmlTemplate.toXmlString();
		
		String contextXmlStr = this.performPutRequestByBody("/ir/context", bodyContentXmlStr);
		// The id returned is the xlink:href attribute of the context element in the reply.
		String contextId = getFirstContextId(contextXmlStr);
		
		return contextId;
	}

	/**
	 * Returns the raw filter reply for a single id; openContext depends on this call.
	 */
	public String getContextById(String contextId) throws ApplicationException {
		String bodyContent = "<param><filter><id>" + contextId + "</id></filter></param>";
		String requestUrlStr = "/ir/contexts/filter";

		String resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);

		return resultXmlStr;
	}

	/**
	 * Only the role name "admin" builds a grant, and it maps to the system-administrator role. The
	 * existing-grant lookup runs first, and the PUT is sent only when that lookup finds nothing,
	 * so a repeat call does not add a second grant.
	 */
	public void grant(String userName, String roleName) throws ApplicationException {
		String grantXmlStr = null;
		String userId = null;
		String internalRoleName = null;

		// The null check comes first, so a null roleName does not throw here.
		if (roleName != null && roleName.equals("admin")) {
			internalRoleName = "escidoc:role-system-administrator";

			userId = getUserId(userName);

			Grant grant = new Grant(userName, userId, "System-Administrator", "/aa/role/" + internalRoleName);
			grantXmlStr = grant.toXmlString();
		}

		String grantHref = getGrantHrefByUserNameAndRoleName(userName, internalRoleName);
		if ((grantHref == null) || grantHref.equals("")) {
			// userId is the full account href from getUserId, and the grant path is appended to
			// it. Example: href "/a/u/7" gives the request path "/a/u/7/resources/grants/grant".
			performPutRequestByBody((userId + "/resources/grants/grant"), grantXmlStr);
		}
	}

	/**
	 * Resolves the user's account href, keeps only the part after its last '/', and filters grants
	 * by that id and the role. It returns the first matching grant href. It returns null with no
	 * grants request when the user is not found or the href has no '/'.
	 */
	public String getGrantHrefByUserNameAndRoleName(String userName, String roleName) throws ApplicationException {
		String resultXmlStr = null;

		String fullUserId = getUserId(userName);
		if (fullUserId != null) {
			// Example: "/a/u/42" has its last '/' at index 4, so the substring from index 5 is
			// "42".
			int userIdIndex = fullUserId.lastIndexOf("/");
			if (userIdIndex != -1) {
				String userId = fullUserId.substring((userIdIndex + 1));

				String filterUserName = "<filter name=\"http://escidoc.de/core/01/properties/user\">" + userId
						+ "</filter>";
				String filterRoleName = "<filter name=\"http://escidoc.de/core/01/properties/role\">" + roleName
						+ "</filter>";

				String bodyContent = "<param>" + filterUserName + filterRoleName + "</param>";
				String requestUrlStr = "/aa/grants/filter";

				resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);
				// The raw filter reply is replaced by the first grant href found in it; login and
				// grant test this value for null or empty.
				resultXmlStr = getFirstGrantId(resultXmlStr);
			}
		}

		return resultXmlStr;
	}

	/**
	 * Same user-id derivation as getGrantHrefByUserNameAndRoleName but with no role filter; it
	 * returns the raw grants XML, or null when the user cannot be resolved.
	 */
	public String getGrantsByUserName(String userName) throws ApplicationException {
		String resultXmlStr = null;

		String fullUserId = getUserId(userName);
		if (fullUserId != null) {
			int userIdIndex = fullUserId.lastIndexOf("/");
			if (userIdIndex != -1) {
				String userId = fullUserId.substring((userIdIndex + 1));

				String filterUserName = "<filter name=\"http://escidoc.de/core/01/properties/user\">" + userId
						+ "</filter>";

				String bodyContent = "<param>" + filterUserName + "</param>";
				String requestUrlStr = "/aa/grants/filter";

				resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);
			}
		}

		return resultXmlStr;
	}
	
	/**
	 * PUTs a top-level container built with the session's content model and context and returns
	 * the new container's href. Later calls append paths such as /create-item to that href.
	 */
	public String createContainer(String pid, MetadataRecord mdRecord) throws ApplicationException{
		Container xmlTemplate = new Container(contentModelId,contextId, pid, mdRecord);
		String bodyContentXmlStr = xmlTemplate.toXmlString();
		
		String containerXmlStr = this.performPutRequestByBody("/ir/container", bodyContentXmlStr);
		String containerId = this.getFirstContainerId(containerXmlStr);

		return containerId;
	}

	/**
	 * Posts a new container into an existing one and returns a Container holding only the new href
	 * and its last-modification-date, which the caller needs for a later submit.
	 */
	public Container createContainerInContainer(String pid, MetadataRecord mdRecord, String containerId) throws ApplicationException{
		Container xmlTemplate = new Container(contentModelId,contextId, pid, mdRecord);
		String bodyContentXmlStr = xmlTemplate.toXmlString();
		
		// The id is appended straight after host:port, so it must be a server path that starts
		// with '/', such as an href returned by createContainer.
		String uri = containerId + "/create-container";
		
		String containerXmlStr = this.performPostRequestByBody(uri, bodyContentXmlStr);
		String retContainerId = this.getFirstContainerId(containerXmlStr);
		Date lastModificationDate = this.getLastModificationDate(containerXmlStr);
		
		Container container = new Container(retContainerId, lastModificationDate);
		
		return container;
	}

	/**
	 * Builds the item from the session's context and content model, posts it to the container's
	 * create-item path and returns an Item that holds only its href and last-modification-date.
	 */
	public Item createItemInContainer(String containerId, String pid, MetadataRecord mdRecord,
			ArrayList<Component> components) throws ApplicationException{
		Item xmlTemplate = new Item(contextId, pid, mdRecord, contentModelId, components);		
		
		String bodyContentXmlStr = xmlTemplate.toXmlString();
		
		String uri = containerId + "/create-item";
		
		String itemXmlStr = this.performPostRequestByBody(uri, bodyContentXmlStr);
		String itemId = this.getFirstItemId(itemXmlStr);
		Date lastModificationDate = this.getLastModificationDate(itemXmlStr);
		
		Item item = new Item(itemId, lastModificationDate);

		return item;
	}

	/**
	 * Posts caller-built item XML as it is. The returned Item gets one Component whose url is the
	 * first component content href in the reply; all other Component fields are empty strings.
	 */
	public Item createItemInContainer(String containerId, String itemXmlStr) throws ApplicationException{
		String uri = containerId + "/create-item";
		
		String retItemXmlStr = this.performPostRequestByBody(uri, itemXmlStr);
		String itemId = this.getFirstItemId(retItemXmlStr);
		Date lastModificationDate = this.getLastModificationDate(retItemXmlStr);
		
		String validStatus = "";
		String visibility = "";
		String contentCategory = "";
		String mimeType = "";
		// Uses the same XPath as getFirstStageAreaURL, so this is the content href of the first
		// component in the reply.
		String url = this.getFirstComponentId(retItemXmlStr);
		String storage = "";

		Component component = new Component(validStatus, visibility, contentCategory, mimeType, url, storage);
		
		Item item = new Item(itemId, lastModificationDate);
		item.addComponent(component);

		return item;
	}
	

	/**
	 * Posts the container's current last-modification-date, formatted by XmlUtil.toXsDate,
	 * together with the comment to the submit path. The reply is discarded, so a caller that needs
	 * the new date must fetch it again, for example with getContainerLastModificationDate.
	 */
	public void submitContainer(String containerId, Date lastModificationDate, String comment) throws ApplicationException {
		String uri = containerId + "/submit";
		String dateStr = XmlUtil.getInstance().toXsDate(lastModificationDate);
		String xmlStr = "<param last-modification-date=\"" + dateStr + "\"><comment>" + comment + "</comment></param>";
		
		performPostRequestByBody(uri, xmlStr);
	}

	/**
	 * Same request shape as submitContainer, aimed at the item's submit path; the reply is
	 * discarded.
	 */
	public void submitItem(String itemId, Date lastModificationDate, String comment) throws ApplicationException {		
		String uri = itemId + "/submit";
		String dateStr = XmlUtil.getInstance().toXsDate(lastModificationDate);
		String xmlStr = "<param last-modification-date=\"" + dateStr + "\"><comment>" + comment
				+ "</comment></param>";

		performPostRequestByBody(uri, xmlStr);
	}
	
	/**
	 * Returns null without any request if any argument is null. Otherwise it posts one id element
	 * per member and returns the container's new last-modification-date from the reply, which must
	 * be used for the next change.
	 */
	public Date addMembers(String containerId, Date lastModificationDate, ArrayList<String> memberIds) throws ApplicationException{
		if(containerId != null && lastModificationDate != null && memberIds != null){
			
			String dateStr = XmlUtil.getInstance().toXsDate(lastModificationDate);
			String membersXmlStr = "<param last-modification-date=\"" + dateStr + "\">";
			
			// Each member id gets the prefix escidoc:, so bare ids are expected. Example:
			// ["12","13"] gives <id>escidoc:12</id><id>escidoc:13</id>. An empty list still posts
			// a param with no ids.
			for(int i=0; i<memberIds.size(); i++){
				String memberId = memberIds.get(i);
				
				membersXmlStr = membersXmlStr + "<id>" + "escidoc:" + memberId + "</id>";
			}
			
			membersXmlStr = membersXmlStr + "</param>";
			
			String lastModDateXmlStr = performPostRequestByBody((containerId + "/members/add"), membersXmlStr);
			Date lastModDate = getLastModificationDate(lastModDateXmlStr);
			
			return lastModDate;
		}
		
		return null;
	}
	

	/**
	 * Same contract as addMembers, but it also accepts ids that carry a prefix or a path, because
	 * each id is reduced to its digits before the prefix is added.
	 */
	public Date removeMembers(String containerId, Date lastModificationDate, ArrayList<String> memberIds) throws ApplicationException{
		if(containerId != null && lastModificationDate != null && memberIds != null){
			
			String dateStr = XmlUtil.getInstance().toXsDate(lastModificationDate);
			String membersXmlStr = "<param last-modification-date=\"" + dateStr + "\">";
			
			for(int i=0; i<memberIds.size(); i++){
				String memberId = memberIds.get(i);
				
				// Only ids that are not all digits are rewritten, and every non-digit run is
				// removed. Example: "/x/escidoc:12" becomes "12" and then <id>escidoc:12</id>.
				if (!memberId.matches("[0-9]+")) {
					memberId = memberId.replaceAll("[^0-9]+", "");					
				}

				membersXmlStr = membersXmlStr + "<id>" + "escidoc:" + memberId + "</id>";
			}
			
			membersXmlStr = membersXmlStr + "</param>";
			
			String lastModDateXmlStr = performPostRequestByBody((containerId + "/members/remove"), membersXmlStr);
			Date lastModDate = getLastModificationDate(lastModDateXmlStr);
			
			return lastModDate;
		}
		
		return null;
	}

	/**
	 * PUTs a standalone item in the session's context and returns an Item holding only the new
	 * href and last-modification-date.
	 */
	public Item createItem(String pid, MetadataRecord mdRecord, ArrayList<Component> components) throws ApplicationException{
		Item xmlTemplate = new Item(contextId, pid, mdRecord, contentModelId, components);		
		
		String xmlStr = xmlTemplate.toXmlString();
		String itemXmlStr = this.performPutRequestByBody("/ir/item",xmlStr);
		
		String itemId = this.getFirstItemId(itemXmlStr);
		Date lastModificationDate = this.getLastModificationDate(itemXmlStr);
		
		Item item = new Item(itemId, lastModificationDate);

		return item;		
	}

	/**
	 * PUTs the full item XML to the item's href, with the given date written into the template. It
	 * returns the date read from version:date in the reply. It returns null without any request
	 * when itemId or lastModificationDate is null.
	 */
	public Date updateItem(String itemId, Date lastModificationDate, String pid, MetadataRecord mdRecord,
			ArrayList<Component> components) throws ApplicationException {
		if (itemId != null && lastModificationDate != null) {
			Item xmlTemplate = new Item(contextId, pid, mdRecord, contentModelId, components);
			// The template carries the caller's date; it must match the item's current
			// last-modification-date, so callers pass the date from the previous create or update.
			xmlTemplate.setLastModificationDate(lastModificationDate);
			
			String xmlStr = xmlTemplate.toXmlString();
			String itemXmlStr = this.performPutRequestByBody(itemId, xmlStr);
			
			// Unlike the other methods, this reads version:date and not the last-modification-date
			// attribute.
			lastModificationDate = this.getVersionDate(itemXmlStr);

			return lastModificationDate;
		}

		return null;
	}
	
	/**
	 * A null id does nothing; otherwise the DELETE reply is ignored, so a failed delete shows up
	 * only through an ApplicationException from the transport.
	 */
	public void deleteItem(String itemId) throws ApplicationException {
		if (itemId != null) {
			performDeleteRequest(itemId);
		}
	}

	public void deleteContainer(String containerId) throws ApplicationException {
		if (containerId != null) {
			performDeleteRequest(containerId);
		}
	}

	/**
	 * Fetches the container XML and reads its first last-modification-date attribute; a null
	 * containerId gives null with no request.
	 */
	public Date getContainerLastModificationDate(String containerId) throws ApplicationException {
		Date lastModificationDate = null;

		String resultXmlStr = getContainer(containerId);
		if (resultXmlStr != null) {
			lastModificationDate = getLastModificationDate(resultXmlStr);
		}

		return lastModificationDate;
	}

	/**
	 * GETs the href as a path after host:port and returns the raw reply; a null id gives null.
	 */
	public String getContainer(String containerId) throws ApplicationException {
		String resultXmlStr = null;

		if (containerId != null) {
			resultXmlStr = performGetRequest(containerId);
		}

		return resultXmlStr;
	}

	public String getItem(String itemId) throws ApplicationException {
		String resultXmlStr = null;

		if (itemId != null) {
			resultXmlStr = performGetRequest(itemId);
		}

		return resultXmlStr;
	}

	/**
	 * Streams the content at the given href into the named file through FileUtil; a null id writes
	 * nothing.
	 */
	public void saveComponentContentToLocalFile(String componentContentId, String localFileName) throws ApplicationException {
		if (componentContentId != null) {
			performGetRequestToLocalFile(componentContentId, localFileName);
		}
	}


	/**
	 * Looks up the user account by an access string that repeats userName twice before a fixed
	 * suffix, and returns the account element's xlink:href. A null userName gives null with no
	 * request.
	 */
	public String getUserId(String userName) throws ApplicationException {
		String userId = null;

		if (userName != null) {
			// The user name is concatenated into the path as it is, so a name containing '/' or
			// ',' changes the path that is requested.
			String userNameAccessStr = userName + ",uid=" + userName + ",ou=users,dc=wisges,dc=rz-berlin,dc=mpg,dc=de";
			String resultXmlStr = performGetRequest("/aa/user-account/" + userNameAccessStr);
			
			userId = getFirstUserId(resultXmlStr);
		}

		return userId;
	}

	/**
	 * Uses the same account path as getUserId but returns the whole reply XML.
	 */
	public String getUser(String userName) throws ApplicationException {
		String resultXmlStr = null;

		if (userName != null) {
			String userNameAccessStr = userName + ",uid=" + userName + ",ou=users,dc=wisges,dc=rz-berlin,dc=mpg,dc=de";
			
			resultXmlStr = performGetRequest("/aa/user-account/" + userNameAccessStr);
		}

		return resultXmlStr;
	}

	/**
	 * Posts an empty filter element to the user-accounts filter endpoint and returns the raw
	 * reply.
	 */
	public String getAllUsers() throws ApplicationException {
		String bodyContent = "<param><filter></filter></param>";
		String requestUrlStr = "/aa/user-accounts/filter";

		String resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);

		return resultXmlStr;
	}

	/**
	 * filter is raw XML placed inside the param element; null falls back to the empty filter.
	 * containerId must be an href path that starts with '/'.
	 */
	public String getMembersByContainerIdAndFilter(String containerId, String filter) throws ApplicationException {
		String bodyContent = "<param><filter></filter></param>";

		// Example: a filter of <filter name="n">v</filter> yields the body <param><filter
		// name="n">v</filter></param>.
		if(filter != null){
			bodyContent = "<param>" + filter + "</param>";
		}

		String requestUrlStr = containerId + "/members/filter";

		String resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);

		return resultXmlStr;
	}

	public String getAllItems() throws ApplicationException {
		String bodyContent = "<param><filter></filter></param>";
		String requestUrlStr = "/ir/items/filter";

		String resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);

		return resultXmlStr;
	}
	
	/**
	 * Filters containers on the exist-identifier element inside the metadata record; the raw reply
	 * goes to getContainerIdByEXistId.
	 */
	private String getContainerByEXistId(String existId) throws ApplicationException {
		String bodyContent = "<param><filter name=\"/md-records/md-record/metadata/exist-identifier\">" + existId + "</filter></param>";
		String requestUrlStr = "/ir/containers/filter";

		String resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);

		return resultXmlStr;
	}
	
	/**
	 * Returns the first container href in the filter reply, or null when the reply is null or
	 * empty.
	 */
	public String getContainerIdByEXistId(String existId) throws ApplicationException {
		String containerXmlStr = getContainerByEXistId(existId);
		String eScidDocContainerId = null;

		if (containerXmlStr != null && !containerXmlStr.equals("")) {
			eScidDocContainerId = getFirstContainerId(containerXmlStr);
		}

		return eScidDocContainerId;
	}

	/**
	 * Filters items on /properties/pid and returns the raw reply; callers read ids or metadata
	 * from it with the getFirst* helpers.
	 */
	public String getItemByPid(String pid) throws ApplicationException {
		String bodyContent = "<param><filter name=\"/properties/pid\">" + pid + "</filter></param>";
		String requestUrlStr = "/ir/items/filter";

		String resultXmlStr = performPostRequestByBody(requestUrlStr, bodyContent);

		return resultXmlStr;
	}

	/**
	 * Uploads a local file with a plain HttpURLConnection PUT rather than the shared HttpClient,
	 * and returns the staged file's URL built by obtainResourceHref from the reply. IOException is
	 * wrapped; a reply without xlink:href raises UnsupportedOperationException instead.
	 */
	public String uploadFileToESciDocStageArea(String filePath) throws ApplicationException {
		StringBuffer result = new StringBuffer();

		try {
			URL createUrl = new URL(protocol + "://" + host + ":" + port + STAGE_PATH);

			// The cookie header is set by hand because this connection does not go through the
			// shared client.
			HttpURLConnection uploadConnection = (HttpURLConnection) createUrl.openConnection();

			uploadConnection.setRequestProperty("Cookie", "escidocCookie=" + cookieId);
			uploadConnection.setRequestMethod("PUT");
			uploadConnection.setDoOutput(true);

			OutputStream out = uploadConnection.getOutputStream();

			InputStream in = new FileInputStream(filePath);
			byte[] bytes = new byte[4096];
			// read returns -1 at end of file, and l bytes are written each round. Example: a
			// 10000-byte file is written as 4096, 4096 and 1808 bytes.
			for (int l = in.read(bytes); l > -1; l = in.read(bytes)) {
				out.write(bytes, 0, l);
			}
			in.close();
			out.close();
			// getOutputStream has already connected, so this connect call has no further effect;
			// the reply is read only after the output stream is closed.
			uploadConnection.connect();

			BufferedReader createdReader = null;

			// The Content-Encoding header value is used as the charset name, with utf-8 as the
			// fallback when the header is absent.
			String contentEncoding = uploadConnection.getContentEncoding();
			if (contentEncoding == null)
				contentEncoding = CONTENT_ENCODING;
			createdReader = new BufferedReader(new InputStreamReader(uploadConnection.getInputStream(), contentEncoding));
			for (String line = createdReader.readLine(); line != null; line = createdReader.readLine()) {
				result.append(line);
				result.append(LINE_SEPARATOR);
			}
			createdReader.close();
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		// The staged URL is xml:base plus xlink:href from the first matches in the reply text.
		String stageUrl = obtainResourceHref(result.toString());

		return stageUrl;
	}

	// returns a fixed pid
	public String getPid() throws ApplicationException {
		return "mpiwg:47114711";
	}
	
	
	/**
	 * Returns every srel:container href in document order; the list is empty or filled only as
	 * XmlUtil.evaluateToStringArray returns it.
	 */
	public ArrayList<String> getContainerIds(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		ArrayList<String> containerIds = xmlUtil.evaluateToStringArray(xmlStr, "//srel:container/@xlink:href", nsContext);

		return containerIds;
	}
	
	/**
	 * Uses the same elements as getContainerIds, but the two lists pair up by index only when
	 * every srel:container carries both href and title.
	 */
	public ArrayList<String> getContainerTitles(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		ArrayList<String> containerTitles = xmlUtil.evaluateToStringArray(xmlStr, "//srel:container/@xlink:title", nsContext);

		return containerTitles;
	}
	
	/**
	 * Returns the href of the latest-version property in the given item or container XML.
	 */
	public String getLatestVersionId(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String id = xmlUtil.evaluateToString(xmlStr, "//prop:latest-version/@xlink:href", nsContext);

		return id;
	}
	
	/**
	 * The getFirst* helpers differ only in their XPath; each reads the xlink:href of a typed
	 * element, with prefixes resolved through getNsContext.
	 */
	public String getFirstUserId(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String id = xmlUtil.evaluateToString(xmlStr, "//user-account:user-account/@xlink:href", nsContext);

		return id;
	}
	
	public String getFirstGrantId(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String grantId = xmlUtil.evaluateToString(xmlStr, "//grants:grant/@xlink:href", nsContext);

		return grantId;
	}
	
	public String getFirstContextId(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String id = xmlUtil.evaluateToString(xmlStr, "//context:context/@xlink:href", nsContext);

		return id;
	}
	
	/**
	 * Used after container create, filter and nested-create replies; callers append paths such as
	 * /submit or /members/add to the returned href.
	 */
	public String getFirstContainerId(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String id = xmlUtil.evaluateToString(xmlStr, "//container:container/@xlink:href", nsContext);

		return id;
	}
	
	public String getFirstItemId(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String id = xmlUtil.evaluateToString(xmlStr, "//escidocItem:item/@xlink:href", nsContext);

		return id;
	}
	
	/**
	 * Same XPath as getFirstComponentId, so both return the same component content href.
	 */
	public String getFirstStageAreaURL(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String eSciDocStageAreaUrl = xmlUtil.evaluateToString(xmlStr, "//escidocComponents:content/@xlink:href", nsContext);

		return eSciDocStageAreaUrl;
	}
	
	/**
	 * Used by the XML overload of createItemInContainer to fill the returned Component's url.
	 */
	public String getFirstComponentId(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String componentId = xmlUtil.evaluateToString(xmlStr, "//escidocComponents:content/@xlink:href", nsContext);

		return componentId;
	}

	/**
	 * The XPath is absolute from the item root, and the unprefixed metadata step matches only an
	 * element in no namespace, under XPath 1.0 rules.
	 */
	public String getFirstEXistId(String xmlStr) throws ApplicationException {
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();

		String id = xmlUtil
				.evaluateToString(
						xmlStr,
						"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/mpiwg:exist-identifier",
						nsContext);

		return id;
	}

	/**
	 * Reads each Dublin Core field and each mpiwg field from the first metadata record of an item
	 * with one XPath per field, and builds a MetadataRecord from them. The two constructor slots
	 * passed as null are never filled from the XML.
	 */
	public MetadataRecord getFirstMdRecord(String xmlStr) throws ApplicationException {
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();

		String id = xmlUtil.evaluateToString(xmlStr,
				"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/dc:identifier",
				nsContext);

		String language = xmlUtil.evaluateToString(xmlStr,
				"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/dc:language",
				nsContext);

		String creator = xmlUtil.evaluateToString(xmlStr,
				"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/dc:creator",
				nsContext);

		String title = xmlUtil.evaluateToString(xmlStr,
				"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/dc:title",
				nsContext);

		String type = xmlUtil.evaluateToString(xmlStr,
				"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/dc:type",
				nsContext);

		String rights = xmlUtil.evaluateToString(xmlStr,
				"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/dc:rights",
				nsContext);

		String dateStr = xmlUtil.evaluateToString(xmlStr,
				"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/dc:date",
				nsContext);
		// written with Date.toString (MetadataRecord), else an xs:date or xs:dateTime; none gives null
		Date date = null;
		// The ParsePosition form of parse returns null on a mismatch rather than throwing, which
		// is what lets the XmlUtil.toDate fallback run.
		if (dateStr != null) {
			date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(dateStr, new ParsePosition(0));
			if (date == null)
				date = xmlUtil.toDate(dateStr);
		}

		String license = xmlUtil
				.evaluateToString(
						xmlStr,
						"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/mpiwg:license",
						nsContext);

		String accessRights = xmlUtil
				.evaluateToString(
						xmlStr,
						"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/mpiwg:accessRights",
						nsContext);

		String mediaType = xmlUtil
				.evaluateToString(
						xmlStr,
						"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/mpiwg:mediaType",
						nsContext);

		String existId = xmlUtil
				.evaluateToString(
						xmlStr,
						"/escidocItem:item/escidocMetadataRecords:md-records/escidocMetadataRecords:md-record/metadata/mpiwg:exist-identifier",
						nsContext);

		// The license, access rights, media type and exist id are set after construction because
		// the constructor has no slots for them.
		MetadataRecord mdRecord = new MetadataRecord(id, language, creator, title, null, null, type, rights, date);
		mdRecord.setLicense(license);
		mdRecord.setAccessRights(accessRights);
		mdRecord.setMediaType(mediaType);
		mdRecord.setEXistIdentifier(existId);

		return mdRecord;
	}
	
	/**
	 * Reads the first version:date element and converts it with XmlUtil.toDate; updateItem uses
	 * this on PUT replies.
	 */
	public Date getVersionDate(String xmlStr) throws ApplicationException{
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();
		
		String dateStr = xmlUtil.evaluateToString(xmlStr, "//version:date", nsContext);
		Date lastModificationDate = xmlUtil.toDate(dateStr);

		return lastModificationDate;
	}

	/**
	 * Takes the first last-modification-date attribute on any element, so the reply must hold the
	 * target resource's attribute before any other.
	 */
	public Date getLastModificationDate(String xmlStr) throws ApplicationException {
		NamespaceContext nsContext = this.getNsContext();
		XmlUtil xmlUtil = XmlUtil.getInstance();

		// In a reply that lists several resources, only the first attribute in document order
		// counts.
		String dateStr = xmlUtil.evaluateToString(xmlStr, "//*/@last-modification-date", nsContext);
		Date lastModificationDate = xmlUtil.toDate(dateStr);

		return lastModificationDate;
	}

	private String obtainResourceHref(String xml) {
		String base = "";
		Matcher baseMatcher = PATTERN_XML_BASE_ATTRIBUTE.matcher(xml);
		if (baseMatcher.find()) {
			base = baseMatcher.group(1);
		}

		String href = null;
		Matcher hrefMatcher = PATTERN_XLINK_HREF_ATTRIBUTE.matcher(xml);
		// A missing href throws an unchecked exception, which the ApplicationException wrapping in
		// the upload does not catch.
		if (hrefMatcher.find()) {
			href = hrefMatcher.group(1);
		} else {
			throw new UnsupportedOperationException("Can not obtain href for resources without xlink:href attribute.");
		}

		return (base + href);
	}

	/**
	 * Sends a POST with the session cookie and an optional body and returns the reply decoded as
	 * utf-8, whatever the HTTP status. releaseConnection is reached only when no exception occurs.
	 */
	private String performPostRequestByBody(String requestUrlStr, String bodyContent) throws ApplicationException {
		String resultStr = null;

		try {
			String urlStr = protocol + "://" + host + ":" + port + requestUrlStr;
			PostMethod method = new PostMethod(urlStr);
			// Redirects are not followed, so a redirect reply's own body is returned to the
			// caller.
			method.setFollowRedirects(false);
			method.setRequestHeader("Cookie", "escidocCookie=" + cookieId);

			if (bodyContent != null) {
				method.setRequestBody(bodyContent);
			}
			httpClient.executeMethod(method);

			byte[] responseBody = method.getResponseBody();
			// Decoding is fixed to utf-8 and ignores any charset the server declares.
			resultStr = new String(responseBody, "utf-8");

			method.releaseConnection();
		} catch (HttpException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		return resultStr;
	}
	
	/**
	 * Same as performPostRequestByBody but also sets the query string from the given pairs; only
	 * validate calls it.
	 */
	private String performPostRequest(String requestUrlStr, String bodyContent, NameValuePair[] parameter) throws ApplicationException {
		String resultStr = null;

		try {
			String urlStr = protocol + "://" + host + ":" + port + requestUrlStr;
			PostMethod method = new PostMethod(urlStr);
			method.setFollowRedirects(false);
			method.setRequestHeader("Cookie", "escidocCookie=" + cookieId);

			if (bodyContent != null) {
				method.setRequestBody(bodyContent);
			}
			
			// setQueryString replaces any query already present in the URL with these pairs.
			if (parameter != null) {
				method.setQueryString(parameter);
			}

			
			httpClient.executeMethod(method);

			byte[] responseBody = method.getResponseBody();
			resultStr = new String(responseBody, "utf-8");

			method.releaseConnection();
		} catch (HttpException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		return resultStr;
	}

	
	/**
	 * Sends a PUT to the given path with the session cookie and returns the reply body decoded as
	 * utf-8; createContext, createContainer, createItem, updateItem and grant use it.
	 */
	private String performPutRequestByBody(String requestName, String bodyContent) throws ApplicationException {
		String resultStr = null;

		try {
			String urlStr = protocol + "://" + host + ":" + port + requestName;
			PutMethod method = new PutMethod(urlStr);
			method.setRequestHeader("Cookie", "escidocCookie=" + cookieId);

			if (bodyContent != null) {
				method.setRequestBody(bodyContent);
			}

			httpClient.executeMethod(method);

			byte[] responseBody = method.getResponseBody();

			resultStr = new String(responseBody, "utf-8");

			method.releaseConnection();
		} catch (HttpException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		return resultStr;
	}

	/**
	 * Sends a DELETE and discards the reply; only transport errors surface, as
	 * ApplicationException.
	 */
	private void performDeleteRequest(String requestName) throws ApplicationException {
		try {
			String urlStr = protocol + "://" + host + ":" + port + requestName;
			DeleteMethod method = new DeleteMethod(urlStr);
			method.setRequestHeader("Cookie", "escidocCookie=" + cookieId);

			httpClient.executeMethod(method);

			method.releaseConnection();
		} catch (HttpException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	/**
	 * GETs the path with the session cookie and returns the whole body decoded as utf-8.
	 */
	private String performGetRequest(String requestName) throws ApplicationException {
		String resultStr = null;

		try {
			String urlStr = protocol + "://" + host + ":" + port + requestName;
			GetMethod method = new GetMethod(urlStr);
			method.setRequestHeader("Cookie", "escidocCookie=" + cookieId);

			httpClient.executeMethod(method);

			byte[] responseBody = method.getResponseBody();

			resultStr = new String(responseBody, "utf-8");

			method.releaseConnection();
		} catch (HttpException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}

		return resultStr;
	}

	/**
	 * Streams the body into the file rather than buffering it as a string; the stream must be read
	 * to the end before releaseConnection, which is why the save comes first.
	 */
	private void performGetRequestToLocalFile(String requestName, String localFileName) throws ApplicationException {
		try {
			String urlStr = protocol + "://" + host + ":" + port + requestName;
			GetMethod method = new GetMethod(urlStr);
			method.setRequestHeader("Cookie", "escidocCookie=" + cookieId);

			httpClient.executeMethod(method);

			// The body stream belongs to the method, so it is consumed before the connection is
			// released.
			InputStream responseBodyInputStream = method.getResponseBodyAsStream();
			FileUtil.getInstance().saveInputStreamToLocalFile(responseBodyInputStream, localFileName);

			method.releaseConnection();
		} catch (HttpException e) {
			throw new ApplicationException(e);
		} catch (IOException e) {
			throw new ApplicationException(e);
		}
	}

	// static methods
	
	public static NamespaceContext getNsContext() {
		// Builds a new fixed two-way map between the prefixes used in this class's XPaths and
		// their namespace URIs on each call. It is static, though the instance methods call it
		// through this.
		NamespaceContext nsContext = new NamespaceContext() {

			// Reverse listing of prefixes is not supported; null is returned for any URI.
			@SuppressWarnings("unchecked")
			@Override
			public Iterator getPrefixes(String uri) {
				return null;
			}

			// Maps each known URI back to its prefix; an unknown URI gives null.
			@Override
			public String getPrefix(String uri) {
				if (uri.equals("http://www.w3.org/1999/xlink")) {
					return "xlink";
				} else if (uri.equals("http://www.escidoc.de/schemas/item/0.9")) {
					return "escidocItem";
				} else if (uri.equals("http://www.escidoc.de/schemas/useraccount/0.7")) {
					return "user-account";
				} else if (uri.equals("http://www.escidoc.de/schemas/grants/0.5")) {
					return "grants";
				} else if (uri.equals("http://www.escidoc.de/schemas/context/0.7")) {
					return "context";
				} else if (uri.equals("http://www.escidoc.de/schemas/container/0.8")) {
					return "container";
				} else if (uri.equals("http://www.escidoc.de/schemas/metadatarecords/0.5")) {
					return "escidocMetadataRecords";
				} else if (uri.equals("http://www.escidoc.de/schemas/components/0.9")) {
					return "escidocComponents";
				} else if (uri.equals("http://escidoc.de/core/01/properties/")) {
					return "prop";
				} else if (uri.equals("http://www.escidoc.de/schemas/structmap/0.4")) {
					return "struct-map";
				}  else if (uri.equals("http://escidoc.de/core/01/properties/version/")) {
					return "version";
				} else if (uri.equals("http://escidoc.de/core/01/structural-relations/")) {
					return "srel";
				} else if (uri.equals("http://www.w3.org/XML/1998/namespace")) {
					return "xml";
				} else if (uri.equals("http://purl.org/dc/elements/1.1/")) {
					return "dc";
				} else if (uri.equals("http://www.mpiwg-berlin.velnevio.de/ns/mpiwg")) {
					return "mpiwg";
				}
				return null;
			}

			// Resolves the prefixes used in the XPath strings above; a prefix added to any XPath
			// must also be added here, or that step cannot resolve.
			@Override
			public String getNamespaceURI(String prefix) {
				String uri;
				if (prefix.equals("xlink")) {
					uri = "http://www.w3.org/1999/xlink";
				} else if (prefix.equals("escidocItem")) {
					uri = "http://www.escidoc.de/schemas/item/0.9";
				} else if (prefix.equals("user-account")) {
					uri = "http://www.escidoc.de/schemas/useraccount/0.7";
				} else if (prefix.equals("grants")) {
					uri = "http://www.escidoc.de/schemas/grants/0.5";
				} else if (prefix.equals("context")) {
					uri = "http://www.escidoc.de/schemas/context/0.7";
				} else if (prefix.equals("container")) {
					uri = "http://www.escidoc.de/schemas/container/0.8";
				} else if (prefix.equals("escidocMetadataRecords")) {
					uri = "http://www.escidoc.de/schemas/metadatarecords/0.5";
				} else if (prefix.equals("escidocComponents")) {
					uri = "http://www.escidoc.de/schemas/components/0.9";
				} else if (prefix.equals("prop")) {
					uri = "http://escidoc.de/core/01/properties/";
				} else if (prefix.equals("struct-map")) {
					uri = "http://www.escidoc.de/schemas/structmap/0.4";
				} else if (prefix.equals("version")) {
					uri = "http://escidoc.de/core/01/properties/version/";
				} else if (prefix.equals("srel")) {
					uri = "http://escidoc.de/core/01/structural-relations/";
				} else if (prefix.equals("xml")) {
					uri = "http://www.w3.org/XML/1998/namespace";
				} else if (prefix.equals("dc")) {
					uri = "http://purl.org/dc/elements/1.1/";
				} else if (prefix.equals("mpiwg")) {
					uri = "http://www.mpiwg-berlin.velnevio.de/ns/mpiwg";
				} else {
					uri = null;
				}
				return uri;
			}
		};

		return nsContext;
	}
}
