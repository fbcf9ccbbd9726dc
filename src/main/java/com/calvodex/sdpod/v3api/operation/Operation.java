/*
 * Describes one API operation, either built from its JSON definition or copied from another
 * operation. The JSON constructor lowercases the name and fills in defaults. The five default
 * operations (add, edit, delete, get, get_list) have their HTTP method forced from a fixed table.
 * Other names become convenience operations, and their internal name carries the method as a
 * suffix. Two static tables map default names to methods and URL tokens to operation names, and a
 * static helper builds the request path for an operation.
 */
package com.calvodex.sdpod.v3api.operation;

import com.calvodex.sdpod.v3api.handlerimpl.PreDefaultEntityHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class Operation {
	
	protected String name = null;
	protected List<String> roles = new ArrayList<>();
	protected String method = "";
	protected boolean bulk = false;
	protected String internalName = null;
	protected boolean isConvenienceOp = false;
	protected boolean withoutID = false;
	protected boolean implied = false;
	protected String urlToken = null;
	protected boolean isPrivate = false;
	protected boolean isPublished = true;
	
	/**
	 * Gives the HTTP method for each of the five default operation names; the JSON constructor
	 * uses it to override any "method" given for these names.
	 */
	static final Map<String,String> DEFAULT_NAME_VS_METHOD;

	static {
		Map<String,String> tempMap = new HashMap<String,String>();
		tempMap.put("add", "post");
		tempMap.put("edit", "put");
		tempMap.put("delete", "delete");
		tempMap.put("get", "get");
		tempMap.put("get_list", "get");
		DEFAULT_NAME_VS_METHOD = Collections.unmodifiableMap(tempMap);
	}
	
	/**
	 * Maps a URL token, which always starts with an underscore, to an operation name; it is filled
	 * in the static block below.
	 */
	public static final Map<String,String> DEFAULT_OPERATIONS_NAME_MAP = new HashMap<String, String>();
	public static final List<String> DEFAULT_OPERATIONS = Arrays.asList("add", "edit", "delete", "get", "get_list");
	
	static {
		// Each handler operation name gets a leading underscore if it lacks one, so "close" is
		// stored as "_close" -> "close", while "_x" is stored as "_x" -> "_x".
		Set<String> nameSet = PreDefaultEntityHandler.DefaultOperations.OPERATIONS_MAP.keySet();
		for(String name : nameSet) {
			String urlToken = name;
			if(!urlToken.startsWith("_")) {
				urlToken = "_"+urlToken;
			}
			DEFAULT_OPERATIONS_NAME_MAP.put(urlToken, name);
		}
		// These puts run after the loop, so they replace any entry the loop made under the same
		// token; "_links" keeps its underscore in the value too.
		DEFAULT_OPERATIONS_NAME_MAP.put("_upload", "upload");
		DEFAULT_OPERATIONS_NAME_MAP.put("_links", "_links");
		DEFAULT_OPERATIONS_NAME_MAP.put("_get_performed_by_for_history", "get_performed_by_for_history");
		DEFAULT_OPERATIONS_NAME_MAP.put("_get_records_for_history", "get_records_for_history");
	}
	
	public Operation(){
		
	}
	
	public Operation(JSONObject operationJSON){
		
		// optString gives "" for a missing name, so name is never null here; lowercasing makes the
		// lookups in the default tables case-insensitive.
		name = operationJSON.optString("name").toLowerCase();
		JSONArray rolesArr = operationJSON.has("roles") ? operationJSON.getJSONArray("roles") : null;
		
		if(rolesArr!=null){
			int len = rolesArr.length();
			for(int i=0;i<len;i++){
				Object role = rolesArr.get(i);
				this.roles.add(role.toString());
			}
		}
		// An operation with no "method" key defaults to "get".
		if(operationJSON.has("method")){
			method = operationJSON.optString("method");
		}else{
			method = "get";
		}
		internalName = name.toLowerCase();
		
		// For default names the table's method wins over the JSON. Other names get the method
		// appended, e.g. name "close" with method "put" gives internalName "close_put", so one
		// name with two methods yields two distinct operations.
		if(DEFAULT_NAME_VS_METHOD.containsKey(name)){
			method = DEFAULT_NAME_VS_METHOD.get(name);
		}else{
			internalName = name.toLowerCase() +"_"+method;
		}
		bulk = operationJSON.optBoolean("bulk");
		
		// isConvenienceOperation() derives its answer from name on each call rather than reading
		// this field.
		if(!DEFAULT_OPERATIONS.contains(name)){
			isConvenienceOp = true;
		}
		
		withoutID = operationJSON.optBoolean("without_id");
		// An explicit "without_id" is always kept; when it is absent, add and get_list default to
		// true and edit, delete and get to false.
		if((name.equalsIgnoreCase("add") || name.equalsIgnoreCase("get_list")) && !operationJSON.has("without_id")) {
			withoutID = true;
		} else if((name.equalsIgnoreCase("edit") || name.equalsIgnoreCase("delete") || name.equalsIgnoreCase("get")) && !operationJSON.has("without_id")) {
			withoutID = false;
		}
		
		// A missing url_token becomes "" and a missing private flag becomes false; a missing
		// is_published keeps the field's initial true.
		urlToken = operationJSON.optString("url_token");
		isPrivate = operationJSON.optBoolean("private");
		isPublished = operationJSON.optBoolean("is_published", isPublished);
	}
	
	public Operation(Operation op){
		this.name = op.getName();
		this.bulk = op.isBulk();
		this.internalName = op.getInternalName();
		this.isConvenienceOp = op.isConvenienceOperation();
		this.method = op.getMethod();
		this.implied = op.implied;
		// Roles go into a new list, so adding roles to the copy leaves the source's list
		// unchanged.
		roles = new ArrayList<>();
		roles.addAll(op.getRoles());
		withoutID = op.withoutID;
		urlToken = op.urlToken;
		isPrivate = op.isPrivate;
		isPublished = op.isPublished;
	}

	public String getName() {
		return name;
	}
	
	public String getMethod(){
		return method;
	}

	/**
	 * Returns the live list, so callers that add to it change this operation.
	 */
	public List<String> getRoles(){
		return roles;
	}
	public String getInternalName(){
		return internalName;
	}
	
	public boolean isBulk(){
		return bulk;
	}
	
	public boolean isWithoutID(){
		return withoutID;
	}
	
	public boolean isConvenienceOperation(){
		return !DEFAULT_OPERATIONS.contains(name);
	}
	
	public String getUrlToken() {
		return urlToken;
	}
	
	public boolean isImplied() {
		return implied;
	}
	
	public boolean isPrivate() {
		return isPrivate;
	}
	
	public boolean isPublished() {
		return isPublished;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (bulk ? 1231 : 1237);
		result = prime * result + ((internalName == null) ? 0 : internalName.hashCode());
		result = prime * result + ((method == null) ? 0 : method.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + (withoutID ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof Operation))
			return false;
		Operation other = (Operation) obj;
		if (bulk != other.bulk)
			return false;
		if (internalName == null) {
			if (other.internalName != null)
				return false;
		} else if (!internalName.equals(other.internalName))
			return false;
		if (method == null) {
			if (other.method != null)
				return false;
		} else if (!method.equals(other.method))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (withoutID != other.withoutID)
			return false;
		return true;
	}

	/**
	 * The default names resolve to the prefix itself. Any other name is appended after "/_", or
	 * after "/" if it already starts with an underscore. For example, ("/requests", "close") and
	 * ("/requests", "_close") both give "/requests/_close".
	 */
	public static String getPathForOpertion(String prefixPath, String operation) {
		if(operation.equals("add") || operation.equals("edit") || operation.equals("get_list") || operation.equals("delete") || operation.equals("get")) {
			return prefixPath;
		} else {
			String seperator = "/" + (operation.startsWith("_") ? "" : "_");
			return prefixPath + seperator + operation;
		}
	}
}
