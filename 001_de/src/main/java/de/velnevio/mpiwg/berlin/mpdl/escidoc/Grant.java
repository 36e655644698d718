/*
 * Holds one role grant to a user account and renders it as a standalone XML grant document in the
 * grants 0.5 schema. The constructor replaces all four field defaults. toXmlString writes the user
 * name and id as the granted-to link and the role name and id as the role link, plus a fixed
 * created-by link.
 */
package de.velnevio.mpiwg.berlin.mpdl.escidoc;

public class Grant {

    private String userName = "sampleuser";
    private String userId = "/aa/user-account/escidoc:22650";
    private String roleName = "System-Administrator";
    private String roleId = "/aa/role/escidoc:role-system-administrator";
    
    
    public Grant(String userName, String userId, String roleName, String roleId){
    	
    	this.userName = userName;
    	this.userId = userId;
    	this.roleName = roleName;
    	this.roleId = roleId;
    	
    }
    	
    public String toXmlString(){
    	// Names and ids go into attributes without escaping, so they must not contain quotes, < or
    	// &.
    	StringBuilder str = new StringBuilder();
    	
 	   str.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
 	   str.append("<grants:grant "+" xmlns:grants=\"http://www.escidoc.de/schemas/grants/0.5\" "+" xmlns:prop=\"http://escidoc.de/core/01/properties/\"" +" xmlns:srel=\"http://escidoc.de/core/01/structural-relations/\""+" xmlns:xlink=\"http://www.w3.org/1999/xlink\" "+">" );
	   str.append("<grants:properties>");
	   str.append("<srel:granted-to resource=\"user-account\"  xlink:type=\"simple\" xlink:title=\""+userName+"\" xlink:href=\""+userId+"\"/>");
	   str.append("<srel:created-by  xlink:type=\"simple\" xlink:title=\"System Administrator User\" xlink:href=\"/aa/user-account/escidoc:exuser1\" />");
	   str.append("<srel:role  xlink:type=\"simple\" xlink:title=\""+roleName+"\" xlink:href=\""+roleId+"\" />");
	   str.append("</grants:properties>");
	   str.append("</grants:grant>");
    	
    	return str.toString();
    }
    
}
