/*
 * Maps one row of the orb_logger_level table, pairing a logger name with a level and a node type.
 * Both enum fields are stored by constant name, not ordinal. Equality and hashing are written by
 * hand over the id and the three data fields. canEqual keeps equals symmetric when a subclass
 * overrides it. Inherited auditing fields take no part, since super.equals and super.hashCode are
 * never called.
 */
package com.mivirel.reporting.logger.model;

import com.mivirel.reporting.domain.AbstractAuditingEntity;
import com.mivirel.reporting.logger.enums.LoggerLevelTypes;
import com.mivirel.reporting.node.registry.OrbitNodeType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

@Entity
@Table(name = "orb_logger_level")
public class LoggerLevel extends AbstractAuditingEntity implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the persistence provider assigns a value on save. A null id still counts in
	 * equals and hashCode like any other value.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	@Column(name = "id")
	@Getter 
	@Setter
	private Long id;

	@Column(name = "logger_name", length = 300, nullable = false)
	@Getter 
	@Setter
	private String loggerName;
	
	/**
	 * Stored as the enum constant's name, so the ten-character column must fit the longest name in
	 * LoggerLevelTypes. Reordering the constants leaves stored rows valid.
	 */
	@Column(name = "logger_level", length = 10, nullable = false)
	@Enumerated(EnumType.STRING)
	@Getter 
	@Setter
	private LoggerLevelTypes loggerLevel;

	@Column(name = "logger_node_type", length = 20, nullable = false)
	@Enumerated(EnumType.STRING)
	@Getter 
	@Setter
	private OrbitNodeType nodeType;

	@Override
	public String toString() {
		return "LoggerLevel(id=" + getId() + ", loggerName=" + getLoggerName() + ", loggerLevel=" + getLoggerLevel()
				+ ", nodeType=" + getNodeType() + ")";
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof LoggerLevel)) {
			return false;
		}
		final LoggerLevel other = (LoggerLevel) o;
		// Asks the other object whether it accepts this one as a peer. A subclass that narrows
		// canEqual is then never equal to a plain LoggerLevel, in either direction.
		if (!other.canEqual((Object) this)) {
			return false;
		}
		// Fields are compared null-safely in the order id, name, level, node type, returning false
		// on the first mismatch. Two unsaved rows with matching data and both ids null compare
		// equal.
		Object this$id = getId();
		Object other$id = other.getId();
		if (this$id == null) {
			if (other$id != null) {
				return false;
			}
		} else if (!this$id.equals(other$id)) {
			return false;
		}
		Object this$loggerName = getLoggerName();
		Object other$loggerName = other.getLoggerName();
		if (this$loggerName == null) {
			if (other$loggerName != null) {
				return false;
			}
		} else if (!this$loggerName.equals(other$loggerName)) {
			return false;
		}
		Object this$loggerLevel = getLoggerLevel();
		Object other$loggerLevel = other.getLoggerLevel();
		if (this$loggerLevel == null) {
			if (other$loggerLevel != null) {
				return false;
			}
		} else if (!this$loggerLevel.equals(other$loggerLevel)) {
			return false;
		}
		Object this$nodeType = getNodeType();
		Object other$nodeType = other.getNodeType();
		if (this$nodeType == null) {
			if (other$nodeType != null) {
				return false;
			}
		} else if (!this$nodeType.equals(other$nodeType)) {
			return false;
		}
		return true;
	}
	protected boolean canEqual(final Object other) {
		return other instanceof LoggerLevel;
	}

	@Override
	public int hashCode() {
		// Each field is folded in as result*59 plus its hash, with 43 for null. With every field
		// null this gives 102, then 6061, 357642 and 21100921. Because id is included, the hash
		// changes when the generated id is assigned.
		final int PRIME = 59;
		int result = 1;
		Object id = getId();
		result = result * PRIME + ((id == null) ? 43 : id.hashCode());
		Object loggerName = getLoggerName();
		result = result * PRIME + ((loggerName == null) ? 43 : loggerName.hashCode());
		Object loggerLevel = getLoggerLevel();
		result = result * PRIME + ((loggerLevel == null) ? 43 : loggerLevel.hashCode());
		Object nodeType = getNodeType();
		result = result * PRIME + ((nodeType == null) ? 43 : nodeType.hashCode());
		return result;
	}
}
