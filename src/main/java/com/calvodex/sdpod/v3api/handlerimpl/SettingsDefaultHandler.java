package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.JSONDOConverter;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.SettingsEntity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Serves a settings entity: one set of values kept in the tables of its fields (one row a table).
 * GET answers the stored values through JSONDOConverter.convertToSettingsJSON; other operations
 * are not offered (4007).
 */
public class SettingsDefaultHandler implements EntityHandler {

	private static final Logger LOGGER = Logger.getLogger(SettingsDefaultHandler.class.getName());

	protected SettingsEntity entity;

	public SettingsDefaultHandler(SettingsEntity entity) {
		this.entity = entity;
	}

	@Override
	public void handleAPICall(APIRequest request) throws Exception {
		APIContext.setAPIrequest(request);
		try {
			if (request.requestPolicy.fromClient) {
				APIRequestValidator.validate(request);
			}
			if (request.operation != EntityOperation.GET || request.convenienceOperationName != null) {
				throw new SDPAPIException(4007);
			}
			request.er.setData(JSONDOConverter.convertToSettingsJSON(getSettingsDO(), entity));
			request.er.addMessages(new EntityMessages());
		} catch (Exception ex) {
			LOGGER.log(Level.INFO, ex.getMessage(), ex);
			EntityMessages em = new EntityMessages();
			em.addFailure(ex);
			request.er.addMessages(em);
		} finally {
			request.setResult(new APIResult(request.er));
			APIContext.removeAPIRequest();
		}
	}

	/**
	 * Reads the rows of every table the settings fields are kept in; a table without a row is
	 * simply absent from the DO.
	 */
	protected DataObject getSettingsDO() throws Exception {
		Set<String> tables = new LinkedHashSet<>();
		for (Field field : EntityFields.getFields(entity)) {
			if (field.getTableName() != null) {
				tables.add(field.getTableName());
			}
		}
		DataObject dobj = DataAccessUtil.getInstance().constructDataObject();
		for (String table : tables) {
			DataObject tableDO = DataAccessUtil.getInstance().get(table, null);
			if (tableDO.containsTable(table)) {
				dobj.merge(tableDO);
			}
		}
		return dobj;
	}

	/**
	 * Turns a stored value into its output form: null stays JSON null, otherwise the field type's
	 * display form (for instance a date as its epoch milliseconds, an encrypted value decrypted).
	 */
	public Object getTransformedValue(Field field, Object value) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return JSONObject.NULL;
		}
		return field.getFieldType().getValueToDisplay(value, field);
	}
}
