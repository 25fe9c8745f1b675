/*
 * Column entry of a table model; it adds nothing to PublishModel but its own type.
 */
package com.mivirel.reporting.publisher.model;

public class ColumnModel extends PublishModel {

}
