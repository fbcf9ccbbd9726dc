/*
 * Builds the relation definitions for each portal listed by EntityMetaDataHolder, one portal at a
 * time. Each pass looks up the portal's holder, hands it to DynamicTableJoinUtil with
 * fromGeneration, and logs start and elapsed milliseconds. An exception stops the remaining
 * portals. confDir and isDevelopmentBuild are not read.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.entity.metadata.DynamicTableJoinUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class PortalInitializer {
	public static final Logger LOGGER = Logger.getLogger(PortalInitializer.class.getName());
			
	public static void initialize(String confDir, boolean isDevelopmentBuild, boolean fromGeneration) throws Exception {
			
		for(String portal : EntityMetaDataHolder.getPortals() ) {
			long startTime = System.currentTimeMillis();	
			LOGGER.log(Level.INFO, "initialization start for portal {0}", new Object[]{portal});
			
			EntityMetaDataHolder holder = EntityMetaDataHolder.getHolderForPortal(portal);
			DynamicTableJoinUtil.initializeRelationDefinitions(portal, holder, fromGeneration); 

			LOGGER.log(Level.INFO, "initialization end for portal {0} with time {1}", new Object[]{portal, System.currentTimeMillis() - startTime});
		}
	}
}
