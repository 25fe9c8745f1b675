/*
 * Empty abstract base class that RoleService extends; it declares no members.
 */
package com.mivirel.reporting.role;

public abstract class AbstractRoleService {

}
