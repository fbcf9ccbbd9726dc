/*
 * Resolves a REST request path into a URIParseResult by walking its slash-separated tokens against
 * entity metadata, and builds API handlers for entities by reflection. getURIParseResult strips
 * format and version segments via getURLTokenList and maps the first token to a root entity. It
 * then treats numeric tokens as record ids and field names as navigation steps that switch the
 * current entity and extend a NavigationInfo chain. Any other token becomes a convenience
 * operation whose later tokens are joined into its parameter. getEntityHandler returns the handler
 * cached in EntityMetaDataHolder or instantiates one from the entity's configured handler class
 * and caches it.
 */
package com.calvodex.sdpod.v3api.entity;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EntityLocator
{
    private static final Logger LOGGER = Logger.getLogger(EntityLocator.class.getName());
            
    public static void init()
    {
    }

    /**
     * Returns the token at index parsed as a Long, or null when it is not a valid long, e.g. "123"
     * gives 123 while "abc" or "99999999999999999999" (overflow) give null.
     */
    private static Long checkAndGetIdFromToken(List<String> urlTokens, int index)
    {
        String str = urlTokens.get(index);

        Long id = null;
        try
        {
            id = Long.parseLong(str);
            return id;
        }
        catch(Exception e)
        {
            //ignore
        }
        
        return id;
    }
    
    /**
     * Example: "/api/v3/requests/5/notes" becomes [requests, 5, notes]; requests sets the root
     * entity, 5 its id, and if notes is a field referencing another entity the result is that
     * entity with a null id and a NavigationInfo recording requests #5. An unknown root or an
     * unnavigable field throws 4007; an empty path has no first token, so get(0) throws
     * IndexOutOfBoundsException.
     */
    public static URIParseResult getURIParseResult(String reqPath) throws SDPAPIException
    {
        LOGGER.log(Level.FINE, "request path {0}", reqPath);
        URIParseResult result = new URIParseResult();

        List<String> urlTokens = getURLTokenList(reqPath);
        int size = urlTokens.size();

        Entity curEntity = null;
        Long curEntityId = null;
        Field curField = null;
        NavigationInfo navInfo = null;
        // Checked on the raw path so that, during metainfo calls, tokens after an operation are
        // not collected as parameters.
        boolean metaInfoCall = isMetaInfoCall(reqPath);

        String token = urlTokens.get(0);
        result.firstTokenInPath = token;

        // Root entities are looked up by path key with a leading slash.
        curEntity = Entity.getByPath("/"+token);
        
        if(curEntity == null)
        {
            throw new SDPAPIException(4007);
        }

        for(int i=1;i<size;i++)
        {
            token = urlTokens.get(i);

            Long id = null;
            try
            {
                // A non-numeric or overflowing token leaves id null, so it is handled as a field
                // or operation name.
                id = Long.parseLong(token);
            }
            catch(Exception ignore)
            {
                LOGGER.log(Level.FINE, "given token is not a number");
            }

            // Once an operation is set, later tokens are appended as parameters, e.g. "_op/a/b"
            // gives "a,b". A "download" token still goes through normal handling. For
            // allowed_values only a numeric last token becomes the parameter, so earlier tokens
            // keep navigating.
            if(!metaInfoCall && result.convenienceOperationName != null && !"download".equals(token) && 
                    (!"allowed_values".equals(result.convenienceOperationName) || (id != null && i == (size -1))))
            {
                String param = result.convenienceOperationParam != null ? result.convenienceOperationParam+"," : "";
                param = param.concat(token);
                result.convenienceOperationParam = param;
            }
            else
            {
                if(id != null)
                {
                    // A numeric token sets the id of the current entity; two numbers in a row
                    // leave only the second.
                    curEntityId = id;
                }
                else
                {
                    Field field = EntityFields.getFieldByName(curEntity, token);
                    if(field == null)
                    {
                        String operationName = token;
                        // Underscore tokens are mapped through the entity's own operation names;
                        // bare tokens are kept as given and flagged with
                        // operationWithoutUnderscore.
                        if(token.startsWith("_"))
                        {
                            operationName = curEntity.getOperationName(token);
                        }
                        else
                        {
                            result.operationWithoutUnderscore = true;
                        }
                        result.convenienceOperationName = operationName;
                    }
                    else
                    {
                        if(field.isUDFFieldHolder())
                        {
                            // A UDF holder consumes the next token as the dynamic field name, so
                            // as the last token it is an invalid URL.
                            if(i + 1 >= urlTokens.size())
                            {
                                throw new SDPAPIException(4007);
                            }
                            String dynamicFieldName = urlTokens.get(i + 1);
                            Field dynamicField = UDFValueHandler.getDynamicField(field, dynamicFieldName);
                            if(dynamicField == null)
                            {
                                throw new SDPAPIException(4007);
                            }
                            field = dynamicField;
                            // Skips the dynamic field name already consumed above.
                            i++;
                        }

                        // A field without standalone CRUD can only be navigated if it is a UDF
                        // holder, a selectable dynamic field, or references an entity, and such
                        // navigation is a lookup of allowed values.
                        if(!field.isStandaloneCRUD())
                        {
                            if(!field.isUDFFieldHolder() && !(field.isDynamicField() && field.isSelectable()) && field.getRefEntity() == null)
                            {
                                throw new SDPAPIException(4007);
                            }

                            result.convenienceOperationName = "allowed_values";
                        }

                        curField = field;
                        // Records the parent entity, its id and the field, linked to the previous
                        // step so nested paths form a chain.
                        navInfo = new NavigationInfo(curEntity, curEntityId, curField, navInfo);

                        // Because && binds tighter than ||, this reads as (dynamic with no
                        // referenced entity) or UDF holder; both resolve to an option entity
                        // through the API interface.
                        if(field.isDynamicField() && field.getRefEntity() == null || field.isUDFFieldHolder())
                        {
                            curEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFField(field);
                        }
                        else
                        {
                            curEntity = field.getRefEntity();
                            
                            // For a udf_field referencing option, the current udf_field record id
                            // picks a specific option entity, with the generic referenced entity
                            // kept when none is found.
                            if(field.getEntity().getName().equals("udf_field") && field.getRefEntity() != null && "option".equals(field.getRefEntity().getName()))
                            {
                            	Entity optionEntity = ApiInterfaceUtil.getApiInterfaceImpl().getOptionEntityByUDFFieldId(curEntityId);
                            	if(optionEntity != null)
                            {
                            		curEntity = optionEntity;
                            	}
                            }

                        }

                        if("allowed_values".equals(result.convenienceOperationName) && "images".equals(field.getName()))
                        {
                            result.convenienceOperationName = null;
                        }

                        // Cleared so the next numeric token is taken as an id of the newly reached
                        // entity.
                        curEntityId = null;
                        curField = null;
                    }
                }
            }
        }

        if(!"metainfo".equals(result.convenienceOperationName) && metaInfoCall)
        {
            result.convenienceOperationName = "metainfo";
        }

        result.entity = curEntity;
        result.entityId = curEntityId;
        result.navigationInfo = navInfo;

        return result;
    }

    /**
     * Trims one trailing slash, so "/requests/_metainfo/" and "/requests/metainfo" both match.
     */
    private static boolean isMetaInfoCall(String path)
    {
        path = path.endsWith("/") ? path.substring(0, path.length()-1) : path;
        return (path.endsWith("/metainfo") || path.endsWith("/_metainfo"));
    }

    /**
     * Every occurrence of these segments is removed, even as the start of a longer segment
     * ("/apiary" becomes "ary"). StringTokenizer drops empty segments, so repeated slashes produce
     * no empty tokens.
     */
    private static List<String> getURLTokenList(String reqPath)
    {
        List<String> urlTokenList = new ArrayList<>();

        reqPath = reqPath.replaceAll("/xml", "");
        reqPath = reqPath.replaceAll("/json", "");
        reqPath = reqPath.replaceAll("/v3", "");
        reqPath = reqPath.replaceAll("/api", "");

        StringTokenizer tokenizer = new StringTokenizer(reqPath, "/");

        while(tokenizer.hasMoreTokens())
        {
            urlTokenList.add(tokenizer.nextToken());
        }

        return urlTokenList;
    }
    
    public static APIHandler getEntityHandler(Entity entity) throws SDPAPIException
    {
        APIHandler apiHandler = EntityMetaDataHolder.getApiHandler(entity);
        if(apiHandler != null)
        {
            return apiHandler;
        }
        
        // The class name is the base directory, "handlerimpl" and the entity's handler name joined
        // with dots.
        String handlerClassName = String.join(".", APIConfiguration.getBaseDirectory(), "handlerimpl", entity.getHandler());
        try 
        {
            Class<?> handlerClass = Class.forName(handlerClassName);
            Constructor<?> constructor;
            
            // The constructor is chosen by entity subtype, checked as SettingsEntity, then
            // ManyToManyRelationship, then plain Entity.
            if(entity instanceof SettingsEntity)
            {
                constructor = handlerClass.getConstructor(SettingsEntity.class);
            }
            else if(entity instanceof ManyToManyRelationship)
            {
                constructor = handlerClass.getConstructor(ManyToManyRelationship.class);
            }
            else
            {
                constructor = handlerClass.getConstructor(Entity.class);
            }
            
            apiHandler= (APIHandler) constructor.newInstance(entity);
            // Cached in the holder of the entity's own portal, so later calls return this
            // instance.
            EntityMetaDataHolder.addToHandlerMap(entity, apiHandler);
            return apiHandler;
        } 
        catch (Exception ex) 
        {
            // Any reflection failure (missing class or constructor, failing constructor, wrong
            // type) is logged and reported as 4004.
            LOGGER.log(Level.SEVERE, ex.getMessage(), ex);
        }
        
        throw new SDPAPIException(4004);
    }
}
