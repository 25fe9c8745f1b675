/*
 * Marker interface with no members of its own; it only makes implementers Serializable.
 */
package com.mivirel.reporting.publisher.model;

import java.io.Serializable;

public interface IPublishModel extends Serializable {

}
