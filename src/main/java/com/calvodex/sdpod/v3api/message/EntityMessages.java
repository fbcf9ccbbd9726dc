/*
 * Collects the result messages for one entity during an API operation and reports them as JSON
 * with one overall status. Messages are appended by the add methods, either as localized keys, as
 * fixed English text, or built from exceptions. getMessagesJSON then renders the list and asks
 * getFinalStatus to fold it into a single status, where a failure outranks a warning and a warning
 * outranks success. Whether the entity id and name appear in the output depends on the bulk and
 * sub-request flags.
 */
package com.calvodex.sdpod.v3api.message;

import com.adventnet.persistence.DataAccessException;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class EntityMessages {

    private static final Logger LOGGER = Logger
        .getLogger(EntityMessages.class.getName()); // No i18n
    private Long entityID;
    /**
     * getMessages returns this list itself, so any change a caller makes to it also changes the
     * computed final status.
     */
    List<Message> messages = new ArrayList<>();
    private boolean isSubRequestMessage = false;
    private String entityName = null;

    public EntityMessages() {
        // Constructor
    }

    public EntityMessages(Long entityID) {
        this.entityID = entityID;
    }

    public EntityMessages(Long entityID, String entityName, boolean isSubRequestMessage) {
        this.entityID = entityID;
        this.isSubRequestMessage = isSubRequestMessage;
        this.entityName = entityName;
    }

    public void setEntityID(Long entityID) {
        this.entityID = entityID;
    }

    public Long getEntityId() {
        return this.entityID;
    }

    /**
     * The key is resolved through SDResourceBundle when the message is added, not when it is
     * rendered.
     */
    public void addLocalizedSuccessMessage(String msg) {
        messages.add(new Message(MessageType.SUCCESS, SDResourceBundle.getI18nMsg(msg)));
    }

    public void addLocalizedMesasge(MessageType type, String msg) {

        messages.add(new Message(type, SDResourceBundle.getI18nMsg(msg)));
    }

    public void addLocalizedMesasge(MessageType type, String msg, Object[] attributes) {
        messages.add(new Message(type, SDResourceBundle.getI18nMsg(msg, attributes)));

    }

    /**
     * The text is stored exactly as given, with no resource bundle lookup.
     */
    public void addMessageInEnglish(MessageType messageType, String mesg) {
        messages.add(new Message(messageType, mesg));
    }

    /**
     * For SDPAPIException the message is built from the first of these that is present: the input
     * field list, the details object, or the plain message with a single input field. Any other
     * exception becomes code 4002 when it is a DataAccessException whose text contains
     * UNAUTHORIZED_ACCESS. In every other case it becomes code 4004, and the full exception is
     * sent only to the log while the response says just "Internal Error".
     */
    public void addFailure(Exception ex) {
        if (ex instanceof SDPAPIException) {
            SDPAPIException apiex = (SDPAPIException) ex;
            Message msg = null;
            if (apiex.getErrorCode() == 1) { // Aborted operation: nothing is recorded
                return;
            }
            if (apiex.getInputFields() != null) {
                msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getMessage(), apiex.getInputFields());
            } else if (apiex.getDetails() != null) {
                msg = new Message(MessageType.FAILED, apiex.getErrorCode(), (JSONObject) apiex.getDetails(), apiex.getInputField());
            } else {
                msg = new Message(MessageType.FAILED, apiex.getErrorCode(), apiex.getMessage(), apiex.getInputField());
            }
            messages.add(msg);
        } else {
            Message msg = null;
            if (ex instanceof DataAccessException && ex.getMessage() != null && ex.getMessage().contains("UNAUTHORIZED_ACCESS")) {
                msg = new Message(MessageType.FAILED, 4002, "UNAUTHORIZED_ACCESS");
            } else {
                LOGGER.log(Level.SEVERE, "Unknown Error in v3 api", ex);
                msg = new Message(MessageType.FAILED, 4004, "Internal Error");
            }
            messages.add(msg);
        }
    }

    public void addFailure(int errorCode, String field) {
        messages.add(new Message(errorCode, field));
    }

    public void addWarning(int errorCode, List fields) {
        messages.add(new Message(MessageType.WARNING, errorCode, fields));
    }

    /**
     * The messages array is added only when at least one message exists. The id is added for bulk
     * output, and both id and name are added for a sub-request with a non-empty name, writing the
     * same id twice when both apply. For example, a bulk entity 42 with one warning renders an id
     * of "42", a status of "warning", its status code and a one-item messages array.
     */
    public JSONObject getMessagesJSON(EntityOperation operation, boolean isBulk) {
        JSONObject entityMsg = new JSONObject();
        JSONArray arr = null;
        int count = messages.size();
        if (count != 0) {
            arr = new JSONArray();
            for (int i = 0; i < count; i++) {
                Message msg = messages.get(i);
                arr.put(msg.getMessageJSON());
            }
        }
        MessageType finalStatus = getFinalStatus();
        if (this.entityID != null && isBulk) {
            entityMsg.put("id", String.valueOf(this.entityID));
        }
        if (this.entityID != null && isSubRequestMessage && this.entityName != null && !this.entityName.equals("")) {
            entityMsg.put("id", String.valueOf(this.entityID));
            entityMsg.put("name", String.valueOf(this.entityName));
        }
        // The enum name is lowercased for output, so FAILED becomes "failed".
        entityMsg.put("status", finalStatus.name().toLowerCase());// No I18N
        entityMsg.put("status_code", finalStatus.getStatusCode());// No i18n

        if (arr != null) {
            entityMsg.put("messages", arr);
        }

        return entityMsg;
    }

    /**
     * Scans every message, and one FAILED anywhere decides the result. For example SUCCESS,
     * WARNING, FAILED, WARNING gives FAILED, and SUCCESS, WARNING gives WARNING. An empty list, or
     * a list with neither FAILED nor WARNING, gives SUCCESS.
     */
    public MessageType getFinalStatus() {
        MessageType finalStatus = MessageType.SUCCESS;
        int count = messages.size();
        if (count == 0) {
            return finalStatus;
        }
        for (int i = 0; i < count; i++) {
            Message msg = messages.get(i);
            if (msg.getMessageType() == MessageType.FAILED) {
                finalStatus = MessageType.FAILED;
            } else if (msg.getMessageType() == MessageType.WARNING) {
                if (finalStatus != MessageType.FAILED) {
                    finalStatus = MessageType.WARNING;
                }
            } else if (finalStatus != MessageType.FAILED && finalStatus != MessageType.WARNING) {
                finalStatus = MessageType.SUCCESS;
            }
        }
        return finalStatus;
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    public void addMessageObject(MessageType messageType, int errCode, JSONObject messageObject) {
        messages.add(new Message(messageType, errCode, messageObject));
    }

    public void addMessageObject(MessageType messageType, int errCode, String message, JSONObject details) {
        messages.add(new Message(messageType, errCode, message, details));
    }

    /**
     * The message is appended as given, with no localization or conversion.
     */
    public void addMessageObj(Message msg) {
        messages.add(msg);
    }
}
