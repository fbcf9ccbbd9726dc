/*
 * Holds the portals a configuration applies to, read from an optional "scope.portals" array.
 * Without "scope", or with a scope lacking "portals", only the default portal is listed. A
 * "portals" array replaces that default entirely, so an empty array leaves none.
 * getAllowedPortalsList returns the internal list itself.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scope {
	
	private List<String> portals = new ArrayList<String>();
	
	private Scope() {
		portals.add(EntityFieldConstants.DEFAULT_PORTAL);
	}
	
	public static Scope getScopeObject(JSONObject confJSON) {
		Scope scope = new Scope();
		if(!confJSON.has("scope")) {
			return scope;
		}
		else {
			JSONObject scopeObject = confJSON.getJSONObject("scope");
			if(scopeObject.has("portals")) {
				scope.portals.clear();
				JSONArray portalsArray = scopeObject.optJSONArray("portals");
				for(int i=0;i<portalsArray.length();i++) {
					scope.portals.add(portalsArray.getString(i));
				}
			}
		}
		return scope;
	}
	
	public List<String> getAllowedPortalsList() {
		return this.portals;
	}

}
