/*
 * Builds the audit context for user account changes, deriving field changes from an old and a new
 * User according to the change type. The constructor captures the action, message, change type and
 * both users. prepareContext calls getUserChanges first, because each branch sets objectId from
 * the relevant user before setObjectId reads it. Inserts list all four profile fields, updates
 * list only the fields that differ, deletes list just the login, and password resets set the id
 * but produce no items.
 */
package com.mivirel.reporting.event.audit.build.translator;

import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.event.EventContext;
import com.mivirel.reporting.event.audit.AuditActionType;
import com.mivirel.reporting.event.audit.AuditChangeType;
import com.mivirel.reporting.event.audit.build.AuditEventContext;
import com.mivirel.reporting.event.audit.build.AuditEventContextChangeItem;

import java.util.ArrayList;
import java.util.List;

public class UserAuditTranslator extends AuditTranslator {
	private static final String EMAIL = "email";
	private static final String LAST_NAME = "last_name";
	private static final String FIRST_NAME = "first_name";
	private static final String LOGIN = "login";

	private static final String PASSWORD = "password";
	private static final String GENERATED_PWD = "generated password";

	private User oldUser;
	private User newUser;
	/**
	 * Filled during getUserChanges, and left null if the change type matches none of its branches.
	 */
	private Long objectId;

	@Override
	public EventContext prepareContext() {
		AuditEventContext context = new AuditEventContext();
		context.setChanges(getUserChanges(changeType, oldUser, newUser));
		context.setActionType(action);
		context.setActor(actor);
		context.setMessage(message);
		context.setChangeType(changeType);
		context.setObjectId(objectId);
		return context;
	}

	private List<AuditEventContextChangeItem> getUserChanges(AuditChangeType changeType, User oldUser, User newUser) {
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		// For a delete only the old user's login is recorded, stored in the item's new-value slot,
		// and the id comes from the old user.
		if (changeType.equals(AuditChangeType.DELETE)) {
			AuditEventContextChangeItem changeItem = new AuditEventContextChangeItem();
			changeItem.setKey(LOGIN);
			objectId = oldUser.getId();
			changeItem.setNewValue(oldUser.getLogin());
			changes.add(changeItem);
		} else if (changeType.equals(AuditChangeType.INSERT)) {
			return getnewUser(newUser);
		} else if (changeType.equals(AuditChangeType.UPDATE)) {
			return getUpdatedUserChanges(oldUser, newUser);
		} else if (changeType.equals(AuditChangeType.PWD_RESET)) {
			return getUserPasswordChanges(oldUser, newUser);
		}

		return changes;
	}

	/**
	 * Only records the user id from the old user. The returned list is always empty, so a password
	 * reset event carries no change items.
	 */
	private List<AuditEventContextChangeItem> getUserPasswordChanges(User oldUser, User newUser) {
		objectId = oldUser.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		return changes;
	}

	/**
	 * Compares login, first name, last name and email with equals and adds an item for each field
	 * that differs. Example: if only the email changes from "a" to "b", the result is one item
	 * keyed email with old value "a" and new value "b". Identical users give an empty list.
	 */
	private List<AuditEventContextChangeItem> getUpdatedUserChanges(User oldUser, User newUser) {
		objectId = oldUser.getId();
		List<AuditEventContextChangeItem> changes = new ArrayList<AuditEventContextChangeItem>();
		if (!oldUser.getLogin().equals(newUser.getLogin())) {
			AuditEventContextChangeItem loginChange = new AuditEventContextChangeItem();
			loginChange.setKey(LOGIN);
			loginChange.setNewValue(newUser.getLogin());
			loginChange.setOldValue(oldUser.getLogin());
			changes.add(loginChange);
		}
		if (!oldUser.getFirstName().equals(newUser.getFirstName())) {
			AuditEventContextChangeItem firstNameChange = new AuditEventContextChangeItem();
			firstNameChange.setKey(FIRST_NAME);
			firstNameChange.setNewValue(newUser.getFirstName());
			firstNameChange.setOldValue(oldUser.getFirstName());
			changes.add(firstNameChange);
		}

		if (!oldUser.getLastName().equals(newUser.getLastName())) {
			AuditEventContextChangeItem lastNameChange = new AuditEventContextChangeItem();
			lastNameChange.setKey(LAST_NAME);
			lastNameChange.setNewValue(newUser.getLastName());
			lastNameChange.setOldValue(oldUser.getLastName());
			changes.add(lastNameChange);
		}

		if (!oldUser.getEmail().equals(newUser.getEmail())) {
			AuditEventContextChangeItem emailChange = new AuditEventContextChangeItem();
			emailChange.setKey(EMAIL);
			emailChange.setNewValue(newUser.getEmail());
			emailChange.setOldValue(oldUser.getEmail());
			changes.add(emailChange);
		}

		return changes;
	}

	/**
	 * Adds all four fields without any checks, with new values only, in the order login, first
	 * name, last name, email. The id comes from the new user.
	 */
	private List<AuditEventContextChangeItem> getnewUser(User newUser) {
		objectId = newUser.getId();
		List<AuditEventContextChangeItem> insertChanges = new ArrayList<AuditEventContextChangeItem>();

		AuditEventContextChangeItem loginChange = new AuditEventContextChangeItem();
		loginChange.setKey(LOGIN);
		loginChange.setNewValue(newUser.getLogin());
		insertChanges.add(loginChange);

		AuditEventContextChangeItem firstNameChange = new AuditEventContextChangeItem();
		firstNameChange.setKey(FIRST_NAME);
		firstNameChange.setNewValue(newUser.getFirstName());
		insertChanges.add(firstNameChange);

		AuditEventContextChangeItem lastNameChange = new AuditEventContextChangeItem();
		lastNameChange.setKey(LAST_NAME);
		lastNameChange.setNewValue(newUser.getLastName());
		insertChanges.add(lastNameChange);

		AuditEventContextChangeItem emailChange = new AuditEventContextChangeItem();
		emailChange.setKey(EMAIL);
		emailChange.setNewValue(newUser.getEmail());
		insertChanges.add(emailChange);

		return insertChanges;
	}

	/**
	 * This constructor does not set actor, so prepareContext reads the inherited field as it
	 * stands.
	 */
	public UserAuditTranslator(AuditActionType action, String message, AuditChangeType changeType, User oldUser, User newUser) {
		this.oldUser = oldUser;
		this.newUser = newUser;
		this.action = action;
		this.message = message;
		this.changeType = changeType;
	}

}
