/*
 * Drives an eSciDoc REST session from the console for manual checks: main reads a password, logs
 * in, then asks for one user's id, all users, one role grant and that user's grants, and prints
 * each result. init must run first, because it stores the cookie and the ESciDocRestSession that
 * every session-backed method reads from the shared eSciDocRestSession field. The small wrappers
 * pass their arguments straight to that session, and createContext also keeps the returned id in
 * fullContextId. A separate group validates a local XML file with the JAXP validation API against
 * RELAX NG or W3C XML Schema, wrapping parser and I/O failures in ApplicationException.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

import de.velnevio.mpiwg.berlin.mpdl.exception.ApplicationException;
import de.velnevio.mpiwg.berlin.mpdl.general.MpdlConstants;
import de.velnevio.mpiwg.berlin.mpdl.util.XmlUtil;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TestESciDoc {

  /**
   * Session cookie returned by login; init hands it to getInstance to bind the session object.
   */
  private String cookieId;
  /**
   * Null until init runs, and every wrapper below dereferences it, so calling a wrapper before
   * init throws NullPointerException.
   */
  private ESciDocRestSession eSciDocRestSession;
  /**
   * These ids default to MpdlConstants values; of the four, only fullContextId is ever reassigned,
   * by init and by createContext.
   */
  private String organizationalUnit = MpdlConstants.MPDL_ESCIDOC_OUM_ID;
  private String fullContextId = MpdlConstants.MPDL_ESCIDOC_CONTEXT_ID;
  private String archimedesContainerId = MpdlConstants.MPDL_ESCIDOC_ARCHIMEDES_CONTAINER_ID;
  private String echoContainerId = MpdlConstants.MPDL_ESCIDOC_ECHO_CONTAINER_ID;

  /**
   * @param args
   */
  public static void main(String[] args) {

    try {
      // init has to come before the queries because it creates the session they all go through.
      TestESciDoc test = new TestESciDoc();
      String userName = "testuser";

      test.init(userName);

      // Each query returns the session's String result, which main prints unchanged; the role name
      // is passed in its full escidoc:role-... form.
      String userId = test.getUserId("otheruser");
      String allUsers = test.getAllUsers();
      String grantHref = test.getGrantHrefByUserNameAndRoleName("otheruser", "escidoc:role-system-administrator");
      String grants = test.getGrantsByUserName("otheruser");
      System.out.println("user id of otheruser: " + userId);
      System.out.println("all users: " + allUsers);
      System.out.println("system administrator grant of otheruser: " + grantHref);
      System.out.println("grants of otheruser: " + grants);
      String bla = "";
    }
    catch (Exception e) {
      // Any exception from login or the queries ends up here as a printed stack trace, so main
      // itself does not throw it.
      e.printStackTrace();
    }
  }

  /**
   * Reads the password from the console and logs in.
   * 
   * @param userName
   * @throws ApplicationException
   */
  private void init(String userName) throws ApplicationException {
    // The password is one line read from standard input; closing the Scanner also closes
    // System.in, so init can read only once per run.
    Scanner in = new Scanner(System.in);
    System.out.print("Username: " + userName + ", Password: ");
    String password = in.nextLine();
    in.close();

    // login is static, so calling it through the still-null field works; the returned cookie
    // identifies the authenticated session.
    this.cookieId = eSciDocRestSession.login(userName, password);

    // getInstance is also static and binds a session object to the cookie; from here on the field
    // is non-null.
    this.eSciDocRestSession = eSciDocRestSession.getInstance(this.cookieId);

    // Resets the context id to the configured default, replacing any value an earlier
    // createContext stored.
    this.fullContextId = MpdlConstants.MPDL_ESCIDOC_CONTEXT_ID;
  }

  /**
   * 
   * @throws ApplicationException
   */
  private void testSchemaValidation() throws ApplicationException {

    // RELAX NG compact-syntax module paths for the ECHO schema and its XHTML parts, passed on to
    // validateByRelaxNG together with the input file.
    String[] rncSchemaFiles = {"echo/echo.rnc", "echo/modules/echo-datatype.rnc", "echo/modules/echo-handwritten.rnc",
        "echo/modules/echo-start.rnc", "echo/modules/echo-attribute.rnc", "echo/modules/echo-de.rnc",
        "echo/modules/echo-import-mathml.rnc", "echo/modules/echo-text.rnc", "echo/modules/echo-block-scholarly.rnc",
        "echo/modules/echo-div.rnc", "echo/modules/echo-import-xhtml.rnc", "echo/modules/echo-textflows.rnc",
        "echo/modules/echo-block.rnc", "echo/modules/echo-figure.rnc", "echo/modules/echo-mathematics.rnc",
        "echo/modules/echo-chinese-text.rnc", "echo/modules/echo-float.rnc", "echo/modules/echo-metadata.rnc",
        "echo/modules/echo-content-scholarly.rnc", "echo/modules/echo-gap.rnc", "echo/modules/echo-milestone.rnc",
        "echo/modules/echo-content.rnc", "echo/modules/echo-gis.rnc", "echo/modules/echo-note.rnc",
        "xhtml/xhtml-datatypes.rnc", "xhtml/xhtml-list.rnc", "xhtml/xhtml-attribs.rnc", "xhtml/xhtml-basic-table.rnc"};

    String[] schemas = {"echo-schema/dcterms.xsd", "echo-schema/echo-datatype.xsd", "echo-schema/echo-handwritten.xsd",
        "echo-schema/echo-start.xsd", "echo-schema/xhtml-datatypes.xsd", "echo-schema/echo-attribute.xsd",
        "echo-schema/echo-de.xsd", "echo-schema/ echo-import-mathml.xsd", "echo-schema/echo-text.xsd",
        "echo-schema/xhtml-list.xsd", "echo-schema/echo-block-scholarly.xsd", "echo-schema/echo-div.xsd",
        "echo-schema/echo-import-xhtml.xsd", "echo-schema/echo-textflows.xsd", "echo-schema/xlink.xsd",
        "echo-schema/echo-block.xsd", "echo-schema/echo-figure.xsd", "echo-schema/echo-mathematics.xsd",
        "echo-schema/echo.xsd", "echo-schema/xml.xsd", "echo-schema/echo-chinese-text.xsd",
        "echo-schema/echo-float.xsd", "echo-schema/  echo-metadata.xsd", "echo-schema/local.xsd",
        "echo-schema/xsi.xsd", "echo-schema/echo-content-scholarly.xsd", "echo-schema/echo-gap.xsd",
        "echo-schema/echo-milestone.xsd", "echo-schema/xhtml-attribs.xsd", "echo-schema/echo-content.xsd",
        "echo-schema/echo-gis.xsd", "echo-schema/echo-note.xsd", "echo-schema/xhtml-basic-table.xsd"};

    // Fixed local input file; any schema load or validation error reaches the caller as
    // ApplicationException.
    File xmlFile = new File("/Users/testuser/texts/echo/SongYingxing_1637.xml");
    validateByRelaxNG(xmlFile, rncSchemaFiles);
  }

  /**
   * 
   * @param xmlFile
   * @param schemaFileNames
   * @throws ApplicationException
   */
  private void validateDocumentBuilder(File xmlFile, String[] schemaFileNames) throws ApplicationException {

    // Standard JAXP property names: the language property selects W3C XML Schema and the source
    // property supplies where the schemas are.
    String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
    String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    Node root = null;

    try {

      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      dbf.setNamespaceAware(true);
      // Turning validation on together with the schema-language attribute makes the parser
      // validate against XSD rather than a DTD.
      dbf.setValidating(true);
      dbf.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
      // The String array is read as a list of schema locations, one per entry.
      dbf.setAttribute(JAXP_SCHEMA_SOURCE, schemaFileNames);

      DocumentBuilder db = dbf.newDocumentBuilder();
      // the default handler only prints validation errors
      db.setErrorHandler(new DefaultHandler() {
        // Rethrowing turns each recoverable validation error into a failed parse, so db.parse
        // throws and the catch below wraps it in ApplicationException.
        public void error(SAXParseException e) throws SAXException {
          throw e;
        }
      });
      Document doc = db.parse(xmlFile);

      root = doc.getFirstChild();
      String bla = "";

    }
    catch (Exception e) {
      throw new ApplicationException(e);
    }

  }

  /**
   * Validates xmlFile against the ECHO RELAX NG compact schema served by the eXist REST interface,
   * so the eXist host must be reachable for the schema to load.
   */
  public void validateByRelaxNG(File xmlFile, String[] schemaFileNames) throws ApplicationException {

    // use the compact syntax RELAX NG schema factory
    System.setProperty(SchemaFactory.class.getName() + ":" + XMLConstants.RELAXNG_NS_URI,
        "com.thaiopensource.relaxng.jaxp.CompactSyntaxSchemaFactory");

    // The system property set just above is the JAXP lookup key for the RELAX NG language, so it
    // must be set before newInstance, which throws IllegalArgumentException when no factory for
    // that language is found; the property is JVM-wide and stays set after this call.
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.RELAXNG_NS_URI);

    Schema schema = null;

    try {
      URL schemaUrl = new URL("http://" + MpdlConstants.MPDL_EXIST_HOST_NAME + ":" + MpdlConstants.MPDL_EXIST_PORT + "/exist/rest/db/mpdl/schema/echo/echo.rnc");

      schema = factory.newSchema(schemaUrl);
    }
    catch (SAXException e) {
      throw new ApplicationException(e);
    }
    catch (MalformedURLException e) {
      throw new ApplicationException(e);
    }

    // schema is non-null here because both failure paths of newSchema throw.
    Validator validator = schema.newValidator();

    // The file path serves as the system id, so the parser opens the file itself rather than
    // reading a stream.
    InputSource inputSource = new InputSource(xmlFile.getPath());
    Source source = new SAXSource(inputSource);

    try {
      validator.validate(source);
    }
    catch (SAXException e) {
      throw new ApplicationException(e);
    }
    catch (IOException e) {
      throw new ApplicationException(e);
    }

  }

  /**
   * 
   * @param xmlFile
   * @param schemaFileNames
   * @throws ApplicationException
   */
  private void validate(File xmlFile, String[] schemaFileNames) throws ApplicationException {
    // Builds one W3C XML Schema from all the given files and validates xmlFile against it.
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);

    Schema schema = null;

    Source[] schemaInputSources = new SAXSource[schemaFileNames.length];
    for (int i = 0; i < schemaFileNames.length; i++) {
      // Each name is prefixed with a fixed relative source directory, so whether the files are
      // found depends on the working directory.
      String schemaFileName = "mpdl/extensions/mpdl-modules/src/de/velnevio/mpiwg/berlin/mpdl/escidoc/" + schemaFileNames[i];
      InputSource inputSource = new InputSource(schemaFileName);
      Source source = new SAXSource(inputSource);
      schemaInputSources[i] = source;
    }

    try {
      // newSchema with an array combines the sources into a single Schema; an error in any one of
      // them throws SAXException.
      schema = factory.newSchema(schemaInputSources);
    }
    catch (SAXException e) {
      throw new ApplicationException(e);
    }

    Validator validator = schema.newValidator();

    InputSource inputSource = new InputSource(xmlFile.getPath());
    Source source = new SAXSource(inputSource);

    try {
      validator.validate(source);
    }
    catch (SAXException e) {
      throw new ApplicationException(e);
    }
    catch (IOException e) {
      throw new ApplicationException(e);
    }

  }

  /**
   * 
   * @param userName
   * @throws ApplicationException
   */
  private String getUserId(String userName) throws ApplicationException {

    // Pure delegation to the session; requires init to have run.
    return this.eSciDocRestSession.getUserId(userName);
  }

  /**
   * 
   * @throws ApplicationException
   */
  private String getAllUsers() throws ApplicationException {

    return this.eSciDocRestSession.getAllUsers();
  }

  /**
   * 
   * @param userName
   * @throws ApplicationException
   */
  private String getGrantsByUserName(String userName) throws ApplicationException {

    return this.eSciDocRestSession.getGrantsByUserName(userName);
  }

  /**
   * 
   * @param userName
   * @param roleName
   * @throws ApplicationException
   */
  private String getGrantHrefByUserNameAndRoleName(String userName, String roleName) throws ApplicationException {

    return this.eSciDocRestSession.getGrantHrefByUserNameAndRoleName(userName, roleName);
  }

  /**
   * 
   * @param userId
   * @param role
   * @throws ApplicationException
   */
  private void grant(String userId, String role) throws ApplicationException {

    this.eSciDocRestSession.grant(userId, role);
  }

  /**
   * 
   * @return
   * @throws ApplicationException
   */
  private String createContext(String organizationalUnit, String name, String description, String type) throws ApplicationException {

    // Stores the new id in fullContextId, replacing the default set at construction or by init,
    // and also returns it.
    this.fullContextId = this.eSciDocRestSession.createContext(organizationalUnit, name, description, type);
    return this.fullContextId;
  }

  /**
   * 
   * @throws ApplicationException
   */
  private void openContext(String contextId) throws ApplicationException {
    this.eSciDocRestSession.openContext(contextId);
  }

  /**
   * 
   * @throws ApplicationException
   */
  private String createContainer(String containerName) throws ApplicationException {

    // container md
    MetadataRecord mdContainerEcho = new MetadataRecord(containerName, null, null, null, null, null, null, null, null);

    // The metadata record carries only the container name, with every other field null.
    String containerId = this.eSciDocRestSession.createContainer(containerName, mdContainerEcho);

    String pageImageUrl = "http://images.example/digitallibrary/servlet/Scaler?fn=/permanent/archimedes/monte_mecha_037_it_1581/037-01-pageimg&amp;pn=1&amp;dh=600";

    return containerId;
  }

  /**
   * @throws ApplicationException 
   */
  private Item createItemInContainer(String containerId, String pid, MetadataRecord mdRecord, ArrayList<Component> components)
      throws ApplicationException {

    // Unlike createItem, this places the new item into containerId; the session builds and sends
    // the request.
    return eSciDocRestSession.createItemInContainer(containerId, pid, mdRecord, components);
  }

  /**
   * @throws ApplicationException 
   */
  private Item createItem(String pid, MetadataRecord mdRecord, ArrayList<Component> components)
      throws ApplicationException {

    return eSciDocRestSession.createItem(pid, mdRecord, components);
  }

  private Date addMembersToContainer(String containerId) throws ApplicationException {

    // Fixed modification timestamp in ISO 8601 UTC form, parsed by XmlUtil and sent together with
    // the ids.
    String modDateStr = "2010-04-16T15:00:53.409Z";

    Date modDate = XmlUtil.getInstance().toDate(modDateStr);

    // every second id in the range
    ArrayList<String> memberIds = new ArrayList<String>();
    // Both ends are odd, so stepping by 2 yields 40761, 40763, ..., 41645, which is (41645 -
    // 40761) / 2 + 1 = 443 ids.
    for (int i = 40761; i <= 41645; i += 2) {
      // Ids are sent as plain decimal strings without any prefix.
      String memberId = "" + i;
      memberIds.add(memberId);
    }

    // Returns the Date that the session reports after adding the members.
    return eSciDocRestSession.addMembers(containerId, modDate, memberIds);
  }

  /**
   * 
   * @return
   * @throws ApplicationException
   */
  private String getItemsByContainerIdAndFilter(String containerId, String filter) throws ApplicationException {

    // filter is passed through unchanged, and the result is the session's raw String response.
    return this.eSciDocRestSession.getMembersByContainerIdAndFilter(containerId, filter);
  }

  private void deleteContainer(String containerId) throws ApplicationException {

    // Deletion goes through the session by id; failures propagate as ApplicationException.
    this.eSciDocRestSession.deleteContainer(containerId);

  }

  private void deleteItem(String itemId) throws ApplicationException {

    this.eSciDocRestSession.deleteItem(itemId);

  }

  private void test() {
  }

}
