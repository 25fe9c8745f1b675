/*
 * Declares no members, so only the base request's fields are carried.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class UpdateSnapshotRequestDTO extends BaseCollaborationRequestDTO {

}
