/*
 * Marker interface with no methods; implementing it only adds Serializable.
 */
package com.mivirel.reporting.schedule.vo;

import java.io.Serializable;

public interface ICronScheduler extends Serializable {

}
