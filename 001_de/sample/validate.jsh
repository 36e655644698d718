import de.velnevio.mpiwg.berlin.mpdl.schedule.MpdlDocOperation;
import de.velnevio.mpiwg.berlin.mpdl.xml.SchemaHandler;
var documents = System.getProperty("exist.home") + "/webapp/WEB-INF/dataMpdl/documents";
var schemaHandler = new SchemaHandler();
var echo = new MpdlDocOperation("create", null, null, "echo", "la", "Sample_echo_1600.xml");
schemaHandler.validate(documents + echo.getDestUrl(), echo);
System.out.println(echo.getMdRecord());
var archimedes = new MpdlDocOperation("create", null, null, "archimedes", "la", "Sample_archimedes_1600.xml");
schemaHandler.validate(documents + archimedes.getDestUrl(), archimedes);
System.out.println(archimedes.getMdRecord());
/exit
