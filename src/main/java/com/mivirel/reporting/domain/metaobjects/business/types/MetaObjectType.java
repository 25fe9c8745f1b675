/*
 * Assigns every kind of metadata object a fixed integer code, running 0 to 34 and then 40 and 41
 * for the SQL folder and command kinds. ConcurrentJob's discriminator value 20 equals the code of
 * JOB.
 */
package com.mivirel.reporting.domain.metaobjects.business.types;

public enum MetaObjectType {
	METAOBJECT(0),
	DOMAIN(1),
	SQL_PHYSICAL_MODEL(2),
	SQL_DATASOURCE(3),
	SQL_PHYSICAL_TABLE(4),
	SQL_PHYSICAL_COLUMN(5),
	LOGICAL_MODEL(6),
	LOGICAL_TABLE(7),
	LOGICAL_COLUMN(8),
	LOGICAL_RELATIONSHIP(9),
	CATEGORY(10),
	BUSINESS_OBJECT(11),
	FOLDER(12),
	REPORT(13),
	DASHBOARD(14),
	REPORT_COLUMN(15),
	REPORT_PARAMETER(16),
	REPORT_CONSTRIANT(17),
	DASHBOARD_GROUP(18),
	DASHBOARD_PART(19),
	JOB(20),
	COLLABORATION_SNAPSHOT(21),
	COLLABORATION_COLLABTHREAD(22),
	COLLABORATION_COLLABUSER(23),
	COLLABORATION_COLLABSHOT(24),
	COLLABORATION_COLLABSHOT_ANNOTATION(25),
	COLLABORATION_COLLABTHREAD_POST(26),
	VOTING_CONFIG(27),
	VOTING_REQUEST(28),
	DELIVERY_PLAN(29),
	CUSTOM_WIDGET(30),
	FINANCE_CUBE(31),
	FINANCE_CUBE_BATCH(32),
	CLOUD_DATASOURCE(33),
	EXTERNAL_PLUGIN(34),
	
	SQL_FOLDER(40),
	SQL_COMMAND(41)
	;
	/**
	 * Codes are set explicitly, so reordering constants leaves getCode results unchanged, unlike
	 * ordinal().
	 */
	private final int code;
	
	private MetaObjectType(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return this.code;
	}
}
