/*
 * Collects the key names used in entity and field configuration JSON and in generated meta info,
 * together with a pattern for validating names. As interface fields they are implicitly public,
 * static and final. DynamicEntity and DynamicField refer to several of them unqualified, such as
 * ENTITY_NAME, LISTENERS, TYPE and CONSTRAINTS. Changing a value changes the key that
 * configuration must contain and the key that meta info exposes.
 */
package com.calvodex.sdpod.v3api.entity;

import java.util.regex.Pattern;

public interface EntityFieldConstants {
    /**
     * Required in an entity JSON, because DynamicEntity reads it with getString, which throws when
     * the key is absent.
     */
    String ENTITY_NAME = "entity_name";
    String PATH = "path";
    String PATHS = "paths";
    String HANDLER = "handler";
    String PERSONALITY = "personality";
    String LISTVIEW_PERSONALITY = "listview_personality";
    /**
     * Holds an array of listener names, each of which DynamicEntity qualifies with the base
     * directory and a listener package segment.
     */
    String LISTENERS = "listeners";
    /**
     * Meta info sets this key to string, lookup or the field's own type, depending on
     * selectability, reference entity and allowed values.
     */
    String TYPE = "type";
    String SYSLOG_MODULE = "syslog_module";
    String BEAN = "bean";
    String CACHE_KEY = "cache_key";
    String ATTACHMENT_MODULE = "attachment_module";
    String WORKFLOW = "workflow";
    String FIELDS = "fields";
    String UNIQUE = "unique";
    String WRITE_PROTECT_CRITERIA = "write_protect_criteria";
    String WRITE_PROTECT_RULES = "write_protect_rules";
    String TRANSFORMER = "transformer";
    String ENTITY_GROUP = "entity_group";
    String HISTORY_FIELD = "history_field";
    String HISTORY_DIFF_FIELD = "history_diff_field";
    String HISTORY_TABLE = "history_table";
    String HISTORY_DIFF_TABLE = "history_diff_table";
    String HISTORY_FKCOLUMN = "history_fkcolumn";
    String LOG_SUBENTITY_HISTORY = "log_subentity_history";
    String FIELDNAME_IN_HISTORYDIFF = "fieldname_in_historydiff";
    String LICENSE_TO_CHECK = "license_to_check";
    String OPERATIONS = "operations";
    String PUBLISH_API = "publish_api";
    String PLURAL_NAME = "plural_name";
    String EXTENDS = "extends";
    String EXTENDS_ALL = "extends_all";
    String ETAG = "etag";
    String CACHEABLE = "cacheable";
    /**
     * FIELD_NAME and OPERATION_NAME share the value "name", so the object being read decides which
     * meaning applies.
     */
    String FIELD_NAME = "name";
    String IDENTIFIER = "identifier";
    String DEFAULT_SORT_FIELD = "default_sort_field";
    /**
     * DynamicField places a field's constraints under this key in its meta info only when they are
     * non-empty.
     */
    String CONSTRAINTS = "constraints";
    String SECURITY = "security";
    String ENTITY = "entity";
    String DISPLAY_TYPE = "display_type";
    String LISTVIEW_DEFAULT = "listview_default";
    String EDITABLE = "editable";
    String INTERNAL = "internal";
    String PARTIAL_FIELD = "partial_field";
    String COLLECTION = "collection";
    String NULLABLE = "nullable";
    String STANDALONE_CRUD = "standalone_crud";
    String DEFAULT = "default";
    String ADD_REFERENCE_ENTITY = "add_reference_entity";
    String READONLY = "readonly";
    String DELETE = "delete";
    String CASCADE = "cascade";
    String ON_EDIT = "on_edit";
    String FILL_ALLOWED_VALUES = "fill_allowed_values";
    String GROUP_HOLDER = "group_holder";
    String GROUP = "group";
    String ALLOW_INACTIVE_VALUE = "allow_inactive_value";
    String UDF_MODULE_NAME = "udf_module_name";
    String UDF_MODULE_EXTENSION = "udf_module_extension";
    String UDF_TEMPLATE_TABLE_NAME = "udf_template_table_name";
    String UDF_TEMPLATE_TABLE_PK = "udf_template_table_pk";
    String RELATIONAL_MAPPING = "relational_mapping";
    String RELATIONAL_FIELD = "relational_field";
    /**
     * DynamicField strips this key from every entry of the options additional attribute config
     * before exposing it in meta info.
     */
    String COLUMN_NAME = "column_name";
    String DFS_MODULE_NAME = "dfs_module_name";
    String CREATE_INDEX = "create_index";
    String SINGULAR_NAME = "singular_name";
    String TRIM_LENGTH = "trim_length";
    String RELATIONAL_CRITERIA = "relational_criteria";
    String VALIDATION_RULES = "validation_rules";
    String SUFFIX = "suffix";
    String FORM_FIELD = "form_field";
    String DEPENDS_ON = "depends_on";
    String REGEX = "regex";
    /**
     * These validation keys use hyphens rather than underscores, so configuration must spell them
     * exactly as written here.
     */
    String MAX_LEN = "max-len";
    String MIN_LEN = "min-len";
    String RANGE = "num_range";
    String DECIMAL = "decimal";
    String MAX_OCCURRENCES = "max-occurrences";
    String MIN_OCCURRENCES = "min-occurrences";
    String TEMPLATE = "template";
    String JSON_ARRAY_SIZE = "json-array-size";
    String API_SCOPE = "api_scope";
    String OAUTH_SCOPE = "oauthscope";
    String ORG_OAUTH_SCOPE = "org-oauthscope";
    String AUTHENTICATION = "authentication";
    String USER = "user";
    String DURATION = "duration";
    String THRESHOLD = "threshold";
    String LOCK_PERIOD = "lock_period";
    String OPERATION_NAME = "name";
    String ROLES = "roles";
    String METHOD = "method";
    String PARAMS = "params";
    String BULK = "bulk";
    String WITHOUT_ID = "without_id";
    String URL_TOKEN = "url_token";
    String DELETE_PRIORITY = "delete_priority";
    String ADD_REFERENCE_ENTITY_SEARCH_REQUIRED = "add_ref_entity_search_required";
    String VALIDATOR_CLASS = "validator";
    String G_SEARCH_FIELD = "gsearch";
    String DISPLAY_NAME = "display_name";
    String SEQUENCE_NAME = "sequence_name";
    String MAX_IN_DB = "max_in_db";
    String REFERENCE_FIELD = "reference_field";
    String UDF_SUB_MODULE_NAME = "udf_sub_module_name";
    String IS_TEMPLATE = "is_template";
    String UDF_HOLDER = "udf_holder";
    String TRANSLATION_HOLDER = "translation_holder";
    String TUPLE_PROPS = "tuple_properties";
    String PORTALS = "portals";
    String ENCRYPTED = "encrypted";
    String TRANSIENT_KEYS = "transient_keys";
    /**
     * Accepts names of at least two characters that start with a lowercase letter, end with a
     * lowercase letter or digit, and contain only lowercase letters, digits and underscores.
     * "udf_char1" matches, while "a", "Status" and "due_" do not. The pattern is compiled once
     * and, being an immutable Pattern, may be shared across threads.
     */
    Pattern NAMING_PATTERN = Pattern.compile("^[a-z]([a-z\\d_])*[a-z\\d]$");
    String SELECTABLE = "selectable";
    String API_CONF = "api_conf";
    String ENTITY_CONF_DIR = "entity_conf_directory";
    String SCOPE = "scope";
    String DISPLAY_KEY = "display_key";
    String DO_FIELDS_AUTHORIZATION = "do_fields_authorization";
    String IS_PII_FIELD = "is_pii_field";
    String ENABLE_BEANGEN = "enable_beangen";
    String SECURITY_CONF = "security_conf";
    String URI_PREFIX = "uri_prefix";
    String VERSION_URI = "version_uri";
    String DEFAULTS = "defaults";
    String LISTVIEW = "list_view";
    String CAN_BEAN_EXTEND_PARENT = "can_bean_extend_parent";
    String ALLOWED_VALUES = "allowed_values";
    String DEFAULT_PORTAL = "fw_default";
    String ERROR_CODES = "error_codes";
    String NON_DB_REFERENCE = "non_db_reference";
    String BASE_TABLE = "base_table";
    String REF_TABLE = "ref_table";
    String BASE_COLS = "base_cols";
    String REF_COLS = "ref_cols";
    String JOIN_TYPE = "join_type";
    String REPORT = "report";
    String TABLE_ALIAS_REQUIRED = "table_alias_required";
    /**
     * DynamicField adds this key to the meta info of every field that has allowed values.
     */
    String TRANSLATED_FIELD = "translated";
    String TRANSLATED_PLACEHOLDER = "translated_placeholder";
    String NEW_CRITERIA_IMPL = "new_criteria_impl";
    String SEARCHABLE = "searchable";
    String SORTABLE = "sortable";
    String GLOBAL_LISTENERS = "global_listeners";
    String SKIP_SERIALIZATION = "skip_serialization";
    String HAS_ALLOWED_VALUES = "has_allowed_values";
    String SAVE_AS_ATTACHMENT = "save_as_attachment";
    String ATTACHMENT_COLUMN = "attachment_column";
    String FIELD_ID = "id";
    /**
     * DynamicField reads "additional_info" through a literal, not through this constant, so
     * changing the value here does not change that lookup.
     */
    String ADDITIONAL_INFO = "additional_info";
    String IS_REMOVABLE = "removable";
}
