/*
 * Declares a physical column type that adds no fields or methods of its own.
 */
package com.mivirel.reporting.domain.metaobjects.business.thin;

public class TransSqlPhysicalColumn extends TransMetaObject {

}
