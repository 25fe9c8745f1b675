package com.mivirel.reporting.domain.metaobjects.business;

import com.mivirel.reporting.domain.metaobjects.business.types.AggregationType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.FieldType;

import java.util.List;

/**
 * The interface Physical column: a column of a physical table.
 */
public interface IPhysicalColumn extends IMetaObject {

    DataType getDataType();

    void setDataType(DataType dataType);

    FieldType getFieldType();

    void setFieldType(FieldType fieldType);

    AggregationType getAggregationType();

    void setAggregationType(AggregationType aggType);

    List<AggregationType> getAggregationList();

    void setAggregationList(List<AggregationType> aggList);

    /**
     * Gets the physical table the column belongs to.
     *
     * @return the physical table
     */
    IPhysicalTable getPhysicalTable();
}
