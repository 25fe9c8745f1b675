package com.mivirel.reporting.domain.metaobjects.business;

import java.util.List;

/**
 * The interface Physical model.
 */
public interface IPhysicalModel extends IMetaObject {

    /**
     * Get physical tables list.
     *
     * @return the list
     */
    List<? extends IPhysicalTable> getPhysicalTables();

    /**
     * Gets query exec name.
     *
     * @return the query exec name
     */
    String getQueryExecName();

    /**
     * Gets default query exec classname.
     *
     * @return the default query exec classname
     */
    String getDefaultQueryExecClassname();
}
