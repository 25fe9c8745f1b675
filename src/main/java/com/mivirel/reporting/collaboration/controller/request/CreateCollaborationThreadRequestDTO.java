/*
 * Declares no members, so it carries only the base request's fields.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class CreateCollaborationThreadRequestDTO extends BaseCollaborationRequestDTO {

}
