package com.mivirel.reporting.domain.metaobjects.business;

import java.util.List;

/**
 * The interface Physical table.
 */
public interface IPhysicalTable extends IMetaObject {

    /**
     * The constant TABLETYPE_PROPERTY.
     */
    static final String TABLETYPE_PROPERTY = "tt";
    /**
     * The constant FILE_RESFRESH_TYPE.
     */
    static final String FILE_RESFRESH_TYPE = "rt";
    /**
     * The constant REFRESH_FILE_NAME_PATTERN.
     */
    static final String REFRESH_FILE_NAME_PATTERN = "rtp";
    /**
     * The constant FILE_META_DATA.
     */
    static final String FILE_META_DATA = "FILE_META_DATA";


    /**
     * Gets physical model.
     *
     * @return the physical model
     */
    IPhysicalModel getPhysicalModel();

    /**
     * Get physical columns list.
     *
     * @return the list
     */
    List<IPhysicalColumn> getPhysicalColumns();

}
