/*
 * Answers the host hooks from classpath configuration. The constructor loads messages.properties,
 * users.json and udf_fields.json once, and other settings are read from APIConfiguration's config
 * object on each call. setCurrentUser chooses the caller for each thread, and getApiCredential
 * looks that caller up in the users array; the $current_user placeholder relies on it. encrypt and
 * decrypt derive the same AES key from a configured secret, and UDF definitions are built on first
 * use and cached per holder field. Many hooks return fixed answers, such as null, false, an empty
 * collection or their input unchanged.
 */
package com.calvodex.sdpod.v3api.interfaces;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.ReadOnlyPersistence;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.URIParseResult;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Constraint;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityConfLoader;
import com.calvodex.sdpod.v3api.entity.EntityFieldConstants;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.entity.FileObject;
import com.calvodex.sdpod.v3api.listener.QEvent;
import com.calvodex.sdpod.v3api.utils.APIConfiguration;
import com.calvodex.sdpod.v3api.utils.ExperimentalFeature;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This program's own answers to the host hooks of ApiInterface, read from the configuration under
 * conf/ on the class path.
 *
 * Sign-in is not done here: the nested UserCredential is a plain stand-in that takes the caller
 * from the X-User request header (the first user of conf/users.json when absent).
 */
public class ApiInterfaceImpl implements ApiInterface {

	private static final Logger LOGGER = Logger.getLogger(ApiInterfaceImpl.class.getName());
	/**
	 * The caller's name is held per thread so that concurrent requests do not see each other's
	 * caller. It stays set until setCurrentUser(null) removes it.
	 */
	private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

	/**
	 * Filled once in the constructor. It serves i18n lookups, error-code texts and
	 * getLocalisedField translations.
	 */
	private final Properties messages = new Properties();
	private final JSONArray users;
	private final JSONObject udfConf;
	/**
	 * Keyed by the identity of the Field object rather than equals. Because the map is
	 * synchronized, computeIfAbsent runs its builder under the map's lock, so each holder is built
	 * at most once.
	 */
	private final Map<Field, Map<String, Field>> dynamicFields = Collections.synchronizedMap(new IdentityHashMap<>());

	public ApiInterfaceImpl() {
		try {
			String text = APIConfiguration.readResource("conf/messages.properties");
			// When the file is absent, messages stays empty, so getI18nMsg hands back the keys
			// themselves.
			if (text != null) {
				messages.load(new StringReader(text));
			}
		} catch (java.io.IOException ex) {
			// A read failure aborts construction instead of leaving the messages half loaded.
			throw new IllegalStateException(ex);
		}
		String usersText = APIConfiguration.readResource("conf/users.json");
		// A missing file gives an empty user list. Malformed JSON throws from the constructor.
		users = usersText != null ? new JSONArray(usersText) : new JSONArray();
		String udfText = APIConfiguration.readResource("conf/udf_fields.json");
		udfConf = udfText != null ? new JSONObject(udfText) : new JSONObject();
	}

	/**
	 * Names the caller of the current thread's request (the X-User header); null means the first
	 * configured user.
	 */
	public static void setCurrentUser(String userName) {
		// Removing the name, rather than storing null, makes getUser fall back to the first
		// configured user.
		if (userName == null) {
			CURRENT_USER.remove();
		} else {
			CURRENT_USER.set(userName);
		}
	}

	private JSONObject getUser(String name) {
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			// A null name matches the first entry. A name that is not listed makes the loop end
			// and return null. Every entry must have a string "name", or getString throws.
			if (name == null || name.equals(user.getString("name"))) {
				return user;
			}
		}
		return null;
	}

	/**
	 * The sign-in stand-in: the configured user named by the request, with its roles.
	 */
	static class UserCredential implements ApiCredential {
		private final JSONObject user;

		UserCredential(JSONObject user) {
			this.user = user;
		}

		@Override
		public Long getUserId() {
			return user.getLong("id");
		}

		@Override
		public boolean isUserInRole(String role) {
			// A user without a "roles" array is in no role. Roles are compared as exact strings.
			return user.optJSONArray("roles") != null && user.getJSONArray("roles").toList().contains(role);
		}

		@Override
		public boolean isUserContainsPermission(Long id, String role) {
			// The record id plays no part, so a permission is granted exactly when the user holds
			// a role of that name.
			return isUserInRole(role);
		}
	}

	@Override
	public ApiCredential getApiCredential() {
		// An unknown X-User name gives a null credential, not an exception.
		JSONObject user = getUser(CURRENT_USER.get());
		return user != null ? new UserCredential(user) : null;
	}

	@Override
	public Long getMandatoryUserID() throws Exception {
		// Always the first entry. An empty users array makes getJSONObject(0) throw.
		return users.getJSONObject(0).getLong("id");
	}

	@Override
	public boolean isModuleEnabled(String moduleName) {
		return true;
	}

	@Override
	public boolean isDevelopmentBuild() {
		return false;
	}

	@Override
	public String extractTextFromHTML(String description_new) throws Exception {
		// Removes everything from a "<" to the next ">", then trims. For example "<p>Hi
		// <b>there</b></p> " becomes "Hi there". Entities such as &amp; are left as they are.
		return description_new == null ? null : description_new.replaceAll("<[^>]*>", "").trim();
	}

	/**
	 * Place holders a default value may name: $current_time and $current_user.
	 */
	@Override
	public boolean hasValueForOperation(String operation, EntityOperation entityOperation) {
		// Only these two exact strings count. The entity operation does not affect the answer.
		return "$current_time".equals(operation) || "$current_user".equals(operation);
	}

	@Override
	public Object getPlaceHolderReplaceValue(String field, Field fieldObj, EntityOperation operation) throws Exception {
		if ("$current_time".equals(field)) {
			// The current time in epoch milliseconds is wrapped as {"value":"<millis>"}, the same
			// value shape that getDateTimeObject builds.
			return new JSONObject().put("value", String.valueOf(System.currentTimeMillis()));
		}
		if ("$current_user".equals(field)) {
			// Without a credential, the first configured user's id is used.
			return getApiCredential() != null ? getApiCredential().getUserId() : getMandatoryUserID();
		}
		// Any other placeholder is answered with null.
		return null;
	}

	@Override
	public String getI18nMsg(String i18nMessageKey) {
		// A key with no entry is returned as its own text.
		return messages.getProperty(i18nMessageKey, i18nMessageKey);
	}

	@Override
	public String getI18nMsg(String i18nMessageKey, Object[] attributes) {
		// Uses MessageFormat, so "Field {0} is required" with ["subject"] gives "Field subject is
		// required". A single quote in a message must be doubled to appear.
		return MessageFormat.format(getI18nMsg(i18nMessageKey), attributes);
	}

	@Override
	public String getMessageForErrorCode(int errorCode) {
		// No fallback here: code 4007 looks up "error.4007" and gives null when that entry is
		// absent.
		return messages.getProperty("error." + errorCode);
	}

	@Override
	public Object getFileObject(Object value_obj, Entity entityPortalContext) {
		return null;
	}

	@Override
	public FileObject getFileObject(Field fieldObj, Object value) throws Exception {
		return null;
	}

	@Override
	public Object getDateOrDateTimeObject(Object value, Field fieldObj) throws Exception {
		// Date and date-time fields both get the date-time shape, including the time of day.
		return getDateTimeObject(value);
	}

	@Override
	public Object getDoubleObject(Object value) {
		// Parses the value's string form, so both "12.5" and an Integer 3 work. Text that is not a
		// number throws NumberFormatException.
		return value == null ? null : Double.valueOf(value.toString());
	}

	@Override
	public Object getTimeDiffObject(Object value) {
		return value;
	}

	@Override
	public String getDescriptionFromFile(DataObject existingDO, Field fieldObj, String templateType, String pId, Long templateID) throws Exception {
		return null;
	}

	@Override
	public String getHTMLContentFromFile(Entity entityPortalContext, Long recordId, Field fieldObj) throws Exception {
		return null;
	}

	@Override
	public void storeHTMLContentInFile(Entity entityPortalContext, Long recordId, Field fieldObj, EntityBeanObject existingBeanObj) throws Exception {
	}

	@Override
	public void deleteHTMLFile(Entity entityPortalContext, Long recordId, Field fieldObj) throws Exception {
	}

	@Override
	public JSONObject getDateTimeObject(Object value) throws Exception {
		// Accepts a Date or anything whose string form is a long count of epoch milliseconds. A
		// null value fails on toString.
		long millis = value instanceof Date ? ((Date) value).getTime() : Long.parseLong(value.toString());
		return new JSONObject().put("value", String.valueOf(millis)).put("display_value", longdateToString(millis, "dd/MM/yyyy hh:mm a"));
	}

	@Override
	public void addNotiticationJob(HashMap jobParams) {
		// Only logs the parameters. No job is queued.
		LOGGER.log(Level.INFO, "notification job {0}", jobParams);
	}

	@Override
	public Object getFromCache(Entity entityPortalContext, Long recordId) {
		return null;
	}

	@Override
	public void handleCache(Entity entityPortalContext, Object bean, Long recordId, EntityOperation entityOperation) throws Exception {
	}

	private SecretKeySpec getKey() throws Exception {
		// The system property overrides the "encryption_key" entry of the config object.
		String key = System.getProperty("v3api.encryption.key", APIConfiguration.getConfigObject().optString("encryption_key"));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		// SHA-256 yields 32 bytes, and the first 16 become an AES-128 key, so a secret of any
		// length works. Changing the secret makes values encrypted earlier unreadable.
		return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	@Override
	public String encrypt(String value) throws Exception {
		if (value == null) {
			return null;
		}
		// The bare "AES" transformation uses the provider's default mode and padding, and decrypt
		// must use the same transformation.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, getKey());
		// The cipher bytes are Base64-encoded so the result can be stored as text.
		return Base64.getEncoder().encodeToString(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
	}

	@Override
	public String decrypt(String value) throws Exception {
		if (value == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, getKey());
		// Reverses encrypt: Base64 decoding, then decryption, then UTF-8 decoding. Text that is
		// not Base64, or a different key, makes this throw.
		return new String(cipher.doFinal(Base64.getDecoder().decode(value)), StandardCharsets.UTF_8);
	}

	@Override
	public String encrypt(String value, Field field) throws Exception {
		// The field does not select a key, so every field shares the same key.
		return encrypt(value);
	}

	@Override
	public String decrypt(String value, Field field) throws Exception {
		return decrypt(value);
	}

	@Override
	public Persistence getPersistence() throws Exception {
		return new Persistence();
	}

	@Override
	public ReadOnlyPersistence getReadOnlyPersistence() throws Exception {
		return new ReadOnlyPersistence();
	}

	@Override
	public ReadOnlyPersistence getCachedPersistence() throws Exception {
		return new ReadOnlyPersistence();
	}

	@Override
	public DynamicField getDynamicField(Field field, EntityBeanObject beanObj) {
		// Only a field that is itself a DynamicField is returned. The bean is not consulted.
		return field instanceof DynamicField ? (DynamicField) field : null;
	}

	@Override
	public String longdateToString(long value, String format) {
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. It
		// uses the JVM's default time zone and locale.
		return new SimpleDateFormat(format).format(new Date(value));
	}

	@Override
	public Object getFromDOCache(Object bean, String portal) {
		return null;
	}

	@Override
	public void addToCache(Object doBean, Object bean, String portal, List requestDependentDOLists) throws Exception {
	}

	@Override
	public String getDisplayValue(Field field, Object value) throws Exception {
		if (value == null) {
			return null;
		}
		FieldType type = field.getFieldType();
		if (type == FieldType.DATETIME || type == FieldType.DATE) {
			long millis = value instanceof Date ? ((Date) value).getTime() : Long.parseLong(value.toString());
			// DATE values drop the time. hh is the 12-hour clock, and "a" adds the AM/PM marker.
			return longdateToString(millis, type == FieldType.DATE ? "dd/MM/yyyy" : "dd/MM/yyyy hh:mm a");
		}
		if (type == FieldType.TIMEDIFF) {
			// The value is in milliseconds, and seconds are truncated. 5,400,000 ms is 90 minutes,
			// giving "1:30"; 3,599,999 ms gives "0:59".
			long minutes = Long.parseLong(value.toString()) / 60000;
			return (minutes / 60) + ":" + String.format("%02d", minutes % 60);
		}
		return String.valueOf(value);
	}

	@Override
	public String getContextSpecificSequenceName(String baseSequenceName) {
		return baseSequenceName;
	}

	/**
	 * The UDFs of a holder field, from conf/udf_fields.json under the holder's UDF module name,
	 * built once per holder.
	 */
	@Override
	public Map<String, Field> getDynamicFields(Field field) throws Exception {
		// The map is built on the first call for a holder and reused afterwards, including an
		// empty map for a holder with no configured UDFs.
		return dynamicFields.computeIfAbsent(field, holder -> {
			Map<String, Field> fields = new LinkedHashMap<>();
			// The holder's UDF module name selects an array in udf_fields.json. A name with no
			// array leaves the map empty.
			JSONArray list = udfConf.optJSONArray(holder.getUdfModuleName());
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject udf = list.getJSONObject(i);
				// LinkedHashMap keeps the file's order. A repeated name replaces the earlier field
				// but keeps the first position. An entry without a "name" or a numeric "id" throws
				// out of computeIfAbsent, and nothing is cached for that holder.
				fields.put(udf.getString("name"), new DynamicField(holder, udf, udf.getLong("id")));
			}
			return fields;
		});
	}

	@Override
	public Map<String, Field> getTranslationFields(Field field) throws Exception {
		return new HashMap<>();
	}

	@Override
	public Object getFormattedValueForValidation(Field field, Object value, Object bean) throws SDPAPIException {
		return value;
	}

	@Override
	public Map<String, Constraint> getFieldConstraints(Field field) {
		return field.getConstraints();
	}

	/**
	 * A pick-list UDF takes only one of its allowed values.
	 */
	@Override
	public void validateDynamicFieldValue(DynamicField field, Object value, Object existingBean) throws Exception {
		// Empty values, and UDFs without a list of allowed values, are not checked.
		if (value == null || value == JSONObject.NULL || !field.hasAllowedValues()) {
			return;
		}
		// The given value may be plain or a {"value": ...} object. An object with no "value" key
		// gives null, which never matches.
		String given = value instanceof JSONObject ? ((JSONObject) value).optString("value", null) : value.toString();
		JSONArray allowed = field.getAllowedValues();
		for (int i = 0; allowed != null && i < allowed.length(); i++) {
			Object entry = allowed.get(i);
			// Allowed entries are read the same way and compared as strings, so an allowed number
			// 1 matches a given "1".
			String allowedValue = entry instanceof JSONObject ? ((JSONObject) entry).optString("value", null) : entry.toString();
			if (allowedValue != null && allowedValue.equals(given)) {
				return;
			}
		}
		// The error names the field as holder name, dot, field name when it has a holder, and by
		// its own name otherwise.
		String name = field.getUdfHolder() != null ? field.getUdfHolder().getName() + "." + field.getName() : field.getName();
		throw new SDPAPIException(4001, name);
	}

	@Override
	public JSONObject getCostFieldObject(Double value) throws Exception {
		// 12.5 gives display "12.50". String.format uses the default locale, so the decimal
		// separator follows it.
		return new JSONObject().put("value", value).put("display_value", String.format("%.2f", value));
	}

	@Override
	public Double getCostFieldValueInBaseCurrency(Double fieldValue, APIRequest apiRequest) throws Exception {
		// Values are returned unconverted.
		return fieldValue;
	}

	@Override
	public JSONArray getAllowedValuesForDynamicField(Field field) throws Exception {
		return new JSONArray();
	}

	/**
	 * The allowed values of a UDF are served by the udf_field entity.
	 */
	@Override
	public Entity getOptionEntityByUDFField(Field field) {
		// Every UDF, whatever the field, is served by the entity named "udf_field".
		return Entity.getByName("udf_field");
	}

	@Override
	public Entity getOptionEntityByUDFFieldId(Long fieldId) {
		return null;
	}

	@Override
	public int getMaxOptionsAllowedToSelect(String entityName, String fieldName) {
		return -1;
	}

	@Override
	public Long getMemoryValueToStore(Object value, Field fieldObj) throws Exception {
		// Parses the string form, so "2048" becomes 2048.
		return value == null ? null : Long.valueOf(value.toString());
	}

	@Override
	public JSONObject getMemoryFieldObject(Object memoryInByte, Field fieldObj) throws Exception {
		// No unit scaling: 2048 is displayed as "2048 B".
		return new JSONObject().put("value", memoryInByte).put("display_value", memoryInByte + " B");
	}

	/**
	 * This program has no custom-field rules beyond what the UDF configuration says.
	 */
	@Override
	public void checkAndUpdateCustomFields(EntityBeanObject newBean, EntityBeanObject existingObj, APIRequest request, Entity field) throws Exception {
	}

	@Override
	public boolean isInlineImageSupported(DynamicField fieldObj) {
		return false;
	}

	@Override
	public List<String> getPortals() {
		List<String> portals = new ArrayList<>();
		// The portal list is required in the config: a missing key throws. Each entry must be a
		// string.
		JSONArray arr = APIConfiguration.getConfigObject().getJSONArray(EntityFieldConstants.PORTALS);
		for (int i = 0; i < arr.length(); i++) {
			portals.add(arr.getString(i));
		}
		return portals;
	}

	@Override
	public void initDynamicEntities() throws Exception {
		// The list of file names is optional. Each file is read from the entity configuration
		// directory and loaded in list order, and a failure stops the files after it.
		JSONArray files = APIConfiguration.getConfigObject().optJSONArray("dynamic_entity_files");
		String dir = APIConfiguration.getConfigObject().getString(EntityFieldConstants.ENTITY_CONF_DIR);
		for (int i = 0; files != null && i < files.length(); i++) {
			EntityConfLoader.loadDynamicEntity(new JSONObject(APIConfiguration.readResource(dir + "/" + files.getString(i))));
		}
	}

	@Override
	public String getPortalShortName(String portal) throws Exception {
		return portal;
	}

	@Override
	public Object getFieldGroupValue(DynamicField field, Object fieldGrpValue) {
		return fieldGrpValue;
	}

	@Override
	public boolean retainEntityJson(Entity entityRef) {
		return false;
	}

	@Override
	public String getTranslatedValue(String value, Long rId) {
		return null;
	}

	@Override
	public boolean canPerformTranslation(String localeNameToResolve, String localeNameForXX_XXLiceneseCheck) throws Exception {
		return false;
	}

	@Override
	public boolean isUdfHolderBackwardCompatible(URIParseResult result, HttpServletRequest request) throws Exception {
		return false;
	}

	/**
	 * The translation of a value, from conf/messages.properties under "translation.<value>"; the
	 * value itself when none is configured.
	 */
	@Override
	public String getLocalisedField(Field field, Long rId, String origValue) {
		// origValue "High" looks up "translation.High", and the text is returned unchanged when
		// there is no entry.
		return messages.getProperty("translation." + origValue, origValue);
	}

	@Override
	public String getSecurityFilterContext() throws Exception {
		JSONObject securityConf = APIConfiguration.getConfigObject().optJSONObject(EntityFieldConstants.SECURITY_CONF);
		// Returns the "rules_file" of the security section, or null when the section or entry is
		// missing.
		return securityConf != null ? securityConf.optString("rules_file", null) : null;
	}

	@Override
	public boolean isExperimentalFeatureEnabled(ExperimentalFeature feature, Entity entityRef) {
		JSONObject features = APIConfiguration.getConfigObject().optJSONObject("experimental_features");
		// "experimental_features" maps entity names to arrays of feature names. A null entity or
		// an unlisted entity gives false.
		JSONArray list = features != null && entityRef != null ? features.optJSONArray(entityRef.getName()) : null;
		// Features are matched by the enum constant's name().
		return list != null && list.toList().contains(feature.name());
	}

	@Override
	public void broadcast(QEvent event) {
		// Only logs the event's name and data. No listener is called.
		LOGGER.log(Level.INFO, "broadcast {0} {1}", new Object[] { event.getName(), event.getData() });
	}
}
