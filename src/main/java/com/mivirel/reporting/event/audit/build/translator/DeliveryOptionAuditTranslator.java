/*
 * Turns a delivery-option insert, update, delete or connection test into an audit event context
 * holding a list of key/value change items. prepareContext sends each change type to its own
 * builder. The insert, delete and update builders walk the same eighteen fields in the same order
 * through the inherited addNewChangeItem, addOldChangeItem and addUpdateChangeItem helpers, while
 * a test records only its status. Each builder also sets objectId from the option it reads, so the
 * list must be built before the id is copied into the context. Other change types give an empty
 * list and a null id.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.security.DeliveryOption;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class DeliveryOptionAuditTranslator extends AuditTranslator {

	/**
	 * Fixed keys for the change items, one per audited delivery-option field.
	 */
	private static final String DELIVERY_TYPE = "deliveryType";
	private static final String NAME = "name";
	private static final String DESCRIPTION = "description";
	private static final String SERVERNAME = "servername";
	private static final String PORT = "port";
	private static final String SECURITY = "security";
	private static final String USERNAME = "username";
	private static final String REMOTE_FILE = "remotefile";
	private static final String REMOTE_DIRECTORY = "remotedirectory";
	private static final String SECURED = "secured";
	private static final String SERVER_ALIAS = "serveralias";
	private static final String NUMBER = "number";
	private static final String PRINTER = "printer";
	private static final String PRINT_SERVER_ALIAS = "printserveralias";
	private static final String DEFAULT_FLAG = "defaultFlag";
	private static final String DATE_FLAG = "dateFlag";
	private static final String TIME_FLAG = "timeFlag";
	private static final String STRING_FLAG = "stringFlag";

	/**
	 * State before the change; read for update, delete and connection tests.
	 */
	private DeliveryOption oldDeliveryOption;
	/**
	 * State after the change; read for insert and update, and left null by the three- and
	 * five-argument constructors.
	 */
	private DeliveryOption newDeliveryOption;
	private Long objectId;
	/**
	 * Result of a connection test. Only the test-connection branch reads it, and it stays false
	 * unless the five-argument constructor set it.
	 */
	private boolean testStatus;

	/**
	 * Constructor for insert, update and delete; it chains to the three-argument form for the
	 * shared audit fields.
	 */
	public DeliveryOptionAuditTranslator(AuditActionType action,
			String message, AuditChangeType changeType,
			DeliveryOption oldDeliveryOption, DeliveryOption newDeliveryOption) {
		this(action, message, changeType);
		this.oldDeliveryOption = oldDeliveryOption;
		this.newDeliveryOption = newDeliveryOption;
	}

	/**
	 * Leaves both options null, so it fits only change types that read no option; each of the four
	 * recognised types reads one.
	 */
	public DeliveryOptionAuditTranslator(AuditActionType action,
			String message, AuditChangeType changeType) {
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}

	/**
	 * Constructor for connection tests. The tested option is passed as the old option, which the
	 * test builder reads for its id.
	 */
	public DeliveryOptionAuditTranslator(AuditActionType action,
			String message, AuditChangeType changeType, boolean testStatus,
			DeliveryOption oldDeliveryOption) {
		this(action, message, changeType);
		this.testStatus = testStatus;
		this.oldDeliveryOption = oldDeliveryOption;
	}

	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		// Order matters: building the changes is what sets objectId, which the lines below then
		// copy into the context.
		context.setChanges(getDeliveryOptionChanges(changeType,
				oldDeliveryOption, newDeliveryOption));
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	/**
	 * Inserts are matched as INSERT here. changeType must be non-null because equals is called on
	 * it.
	 */
	private List<AuditEventContextChangeItem> getDeliveryOptionChanges(
			AuditChangeType changeType, DeliveryOption oldDeliveryOption,
			DeliveryOption newDeliveryOption) {
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		if (changeType.equals(AuditChangeType.INSERT)) {
			return getNewDeliveryOptionChanges(newDeliveryOption);
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getUpdatedDeliveryOptionChanges(oldDeliveryOption,
					newDeliveryOption);
		} else if (changeType.equals(AuditChangeType.DELETE)) {
			return getOldDeliveryOptionChanges(oldDeliveryOption);
		} else if (changeType.equals(AuditChangeType.TEST_CONNECTION)) {
			return getTestDeliveryOptionChanges(oldDeliveryOption);
		}
		// Reached only for unrecognised change types, giving an empty list and leaving objectId
		// null.
		return changes;
	}

	private List<AuditEventContextChangeItem> getTestDeliveryOptionChanges(
			DeliveryOption deliveryOption) {
		objectId = deliveryOption.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		// The key "testStatus" is a literal, not one of the field constants; a failed test, for
		// example, records testStatus false under the tested option's id.
		addNewChangeItem(changes, "testStatus", testStatus);
		return changes;
	}

	/**
	 * Records each field's value as a new value, in the same key order the delete and update
	 * builders use.
	 */
	private List<AuditEventContextChangeItem> getNewDeliveryOptionChanges(
			DeliveryOption deliveryOption) {
		objectId = deliveryOption.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		addNewChangeItem(changes, DELIVERY_TYPE,
				deliveryOption.getDeliveryType());
		addNewChangeItem(changes, NAME, deliveryOption.getName());
		addNewChangeItem(changes, DESCRIPTION, deliveryOption.getDescription());
		addNewChangeItem(changes, SERVERNAME, deliveryOption.getServername());
		addNewChangeItem(changes, PORT, deliveryOption.getPort());
		addNewChangeItem(changes, SECURITY, deliveryOption.getSecurity());
		addNewChangeItem(changes, USERNAME, deliveryOption.getUsername());
		addNewChangeItem(changes, REMOTE_FILE, deliveryOption.getRemotefile());
		addNewChangeItem(changes, REMOTE_DIRECTORY,
				deliveryOption.getRemotedirectory());
		addNewChangeItem(changes, SECURED, deliveryOption.getSecured());
		addNewChangeItem(changes, SERVER_ALIAS,
				deliveryOption.getServeralias());
		addNewChangeItem(changes, NUMBER, deliveryOption.getNumber());
		addNewChangeItem(changes, PRINTER, deliveryOption.getPrinter());
		addNewChangeItem(changes, PRINT_SERVER_ALIAS,
				deliveryOption.getPrintserveralias());
		addNewChangeItem(changes, DEFAULT_FLAG,
				deliveryOption.getDefaultFlag());
		// STRING_FLAG comes before DATE_FLAG and TIME_FLAG in all three builders, which differs
		// from the constant order; keep the three lists in step when a field is added.
		addNewChangeItem(changes, STRING_FLAG, deliveryOption.getStringFlag());
		addNewChangeItem(changes, DATE_FLAG, deliveryOption.getDateFlag());
		addNewChangeItem(changes, TIME_FLAG, deliveryOption.getTimeFlag());
		return changes;
	}

	/**
	 * Mirrors the insert builder but passes each value as an old value through addOldChangeItem.
	 */
	private List<AuditEventContextChangeItem> getOldDeliveryOptionChanges(
			DeliveryOption deliveryOption) {
		objectId = deliveryOption.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		addOldChangeItem(changes, DELIVERY_TYPE,
				deliveryOption.getDeliveryType());
		addOldChangeItem(changes, NAME, deliveryOption.getName());
		addOldChangeItem(changes, DESCRIPTION, deliveryOption.getDescription());
		addOldChangeItem(changes, SERVERNAME, deliveryOption.getServername());
		addOldChangeItem(changes, PORT, deliveryOption.getPort());
		addOldChangeItem(changes, SECURITY, deliveryOption.getSecurity());
		addOldChangeItem(changes, USERNAME, deliveryOption.getUsername());
		addOldChangeItem(changes, REMOTE_FILE, deliveryOption.getRemotefile());
		addOldChangeItem(changes, REMOTE_DIRECTORY,
				deliveryOption.getRemotedirectory());
		addOldChangeItem(changes, SECURED, deliveryOption.getSecured());
		addOldChangeItem(changes, SERVER_ALIAS,
				deliveryOption.getServeralias());
		addOldChangeItem(changes, NUMBER, deliveryOption.getNumber());
		addOldChangeItem(changes, PRINTER, deliveryOption.getPrinter());
		addOldChangeItem(changes, PRINT_SERVER_ALIAS,
				deliveryOption.getPrintserveralias());
		addOldChangeItem(changes, DEFAULT_FLAG,
				deliveryOption.getDefaultFlag());
		addOldChangeItem(changes, STRING_FLAG, deliveryOption.getStringFlag());
		addOldChangeItem(changes, DATE_FLAG, deliveryOption.getDateFlag());
		addOldChangeItem(changes, TIME_FLAG, deliveryOption.getTimeFlag());
		return changes;
	}

	/**
	 * Passes each field's old and new value pair to addUpdateChangeItem. The id comes from the old
	 * option, and both options must be non-null because every field is read from each.
	 */
	private List<AuditEventContextChangeItem> getUpdatedDeliveryOptionChanges(
			DeliveryOption oldDeliveryOption, DeliveryOption newDeliveryOption) {
		objectId = oldDeliveryOption.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<>();
		addUpdateChangeItem(changes, DELIVERY_TYPE,
				oldDeliveryOption.getDeliveryType(),
				newDeliveryOption.getDeliveryType());
		addUpdateChangeItem(changes, NAME, oldDeliveryOption.getName(),
				newDeliveryOption.getName());
		addUpdateChangeItem(changes, DESCRIPTION,
				oldDeliveryOption.getDescription(),
				newDeliveryOption.getDescription());
		addUpdateChangeItem(changes, SERVERNAME,
				oldDeliveryOption.getServername(),
				newDeliveryOption.getServername());
		addUpdateChangeItem(changes, PORT, oldDeliveryOption.getPort(),
				newDeliveryOption.getPort());
		addUpdateChangeItem(changes, SECURITY,
				oldDeliveryOption.getSecurity(),
				newDeliveryOption.getSecurity());
		addUpdateChangeItem(changes, USERNAME,
				oldDeliveryOption.getUsername(),
				newDeliveryOption.getUsername());
		addUpdateChangeItem(changes, REMOTE_FILE,
				oldDeliveryOption.getRemotefile(),
				newDeliveryOption.getRemotefile());
		addUpdateChangeItem(changes, REMOTE_DIRECTORY,
				oldDeliveryOption.getRemotedirectory(),
				newDeliveryOption.getRemotedirectory());
		addUpdateChangeItem(changes, SECURED, oldDeliveryOption.getSecured(),
				newDeliveryOption.getSecured());
		addUpdateChangeItem(changes, SERVER_ALIAS,
				oldDeliveryOption.getServeralias(),
				newDeliveryOption.getServeralias());
		addUpdateChangeItem(changes, NUMBER, oldDeliveryOption.getNumber(),
				newDeliveryOption.getNumber());
		addUpdateChangeItem(changes, PRINTER, oldDeliveryOption.getPrinter(),
				newDeliveryOption.getPrinter());
		addUpdateChangeItem(changes, PRINT_SERVER_ALIAS,
				oldDeliveryOption.getPrintserveralias(),
				newDeliveryOption.getPrintserveralias());
		addUpdateChangeItem(changes, DEFAULT_FLAG,
				oldDeliveryOption.getDefaultFlag(),
				newDeliveryOption.getDefaultFlag());
		addUpdateChangeItem(changes, STRING_FLAG,
				oldDeliveryOption.getStringFlag(),
				newDeliveryOption.getStringFlag());
		addUpdateChangeItem(changes, DATE_FLAG,
				oldDeliveryOption.getDateFlag(),
				newDeliveryOption.getDateFlag());
		addUpdateChangeItem(changes, TIME_FLAG,
				oldDeliveryOption.getTimeFlag(),
				newDeliveryOption.getTimeFlag());
		return changes;
	}

}
