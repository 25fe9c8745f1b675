/*
 * Maps one row of orb_logger_level_config, holding a logger context type and a logger package name
 * as plain strings that the schema marks non-null. equals, canEqual and hashCode follow the same
 * hand-written pattern as LoggerLevel. They cover the id and both strings but none of the
 * inherited auditing state.
 */
package com.mivirel.reporting.logger.model;

import com.mivirel.reporting.domain.AbstractAuditingEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "orb_logger_level_config")
public class LoggerLevelConfig extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Assigned by the persistence provider on save. Until then it is null and still takes part in
	 * equality and hashing.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	@Getter
	@Setter
	private Long id;


	/**
	 * Free text rather than an enum, so any string is accepted here. The length and non-null
	 * limits come from the column definitions, not from checks in this class.
	 */
	@Column(name = "logger_context_type", length = 100, nullable = false)
	@Getter
	@Setter
	private String loggerContextType;

	@Column(name = "logger_package_name", length = 300, nullable = false)
	@Getter
	@Setter
	private String loggerPackageName;

	@Override
	public String toString() {
		return "LoggerLevelConfig(id=" + getId() + ", loggerContextType=" + getLoggerContextType()
				+ ", loggerPackageName=" + getLoggerPackageName() + ")";
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof LoggerLevelConfig)) {
			return false;
		}
		final LoggerLevelConfig other = (LoggerLevelConfig) o;
		// Rejects an object whose class narrows canEqual, keeping equality symmetric between this
		// class and its subclasses.
		if (!other.canEqual((Object) this)) {
			return false;
		}
		// Compares id, context type and package name in that order, treating two nulls as equal
		// and stopping at the first difference.
		Object this$id = getId();
		Object other$id = other.getId();
		if (this$id == null) {
			if (other$id != null) {
				return false;
			}
		} else if (!this$id.equals(other$id)) {
			return false;
		}
		Object this$loggerContextType = getLoggerContextType();
		Object other$loggerContextType = other.getLoggerContextType();
		if (this$loggerContextType == null) {
			if (other$loggerContextType != null) {
				return false;
			}
		} else if (!this$loggerContextType.equals(other$loggerContextType)) {
			return false;
		}
		Object this$loggerPackageName = getLoggerPackageName();
		Object other$loggerPackageName = other.getLoggerPackageName();
		if (this$loggerPackageName == null) {
			if (other$loggerPackageName != null) {
				return false;
			}
		} else if (!this$loggerPackageName.equals(other$loggerPackageName)) {
			return false;
		}
		return true;
	}

	protected boolean canEqual(final Object other) {
		return other instanceof LoggerLevelConfig;
	}

	@Override
	public int hashCode() {
		// With three fields and all of them null, the hash runs 1*59+43=102, then 6061, then
		// 357642. The id term makes the value change once an id is generated.
		final int PRIME = 59;
		int result = 1;
		Object id = getId();
		result = result * PRIME + ((id == null) ? 43 : id.hashCode());
		Object loggerContextType = getLoggerContextType();
		result = result * PRIME + ((loggerContextType == null) ? 43 : loggerContextType.hashCode());
		Object loggerPackageName = getLoggerPackageName();
		result = result * PRIME + ((loggerPackageName == null) ? 43 : loggerPackageName.hashCode());
		return result;
	}
}
