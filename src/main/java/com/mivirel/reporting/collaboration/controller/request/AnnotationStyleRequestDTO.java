/*
 * Declares no fields, so an instance holds no style values.
 */
package com.mivirel.reporting.collaboration.controller.request;

public class AnnotationStyleRequestDTO {

}
