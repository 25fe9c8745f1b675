/*
 * Splits a date column into derived dimension columns and groups them under a new child category
 * of a given parent category. createDateDimensions loads the parent category and the date column
 * by id, builds one column per requested dimension code through the static lookup, and saves the
 * column's logical table. It then moves the date column out of the parent into a new "<column
 * name>-Dimensions" category and saves the parent, all inside one transaction. businessObjectId is
 * not read, and getImplType reports EXPRESSIONBASED so the factory can pick this bean.
 */
package com.mivirel.reporting.services.datehierarchy;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ExpressionBasedSplitDateHierarchyImpl implements ISplitDateHierarchy {

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    private final Logger logger = LoggerFactory.getLogger(ExpressionBasedSplitDateHierarchyImpl.class);

    /**
     * Maps each DateDimensionType's getValue() string to its constant, filled once in the static
     * block below; if two constants shared a value, the later one in values() order would win.
     */
    private static final Map<String, DateDimensionType> lookup = new HashMap<>();

    static {
        for(DateDimensionType dimensionType : DateDimensionType.values()){
            lookup.put(dimensionType.getValue(), dimensionType);
        }
    }

    @Override
    @Transactional
    public void createDateDimensions(Long businessObjectId, Long parentCategoryId, Long objectId, String[] dimensions) {
        logger.info("Started creating expression based datedimensions on column {}", objectId);
        // The casts throw ClassCastException if either id names a different kind of meta object.
        Category businessCat = (Category)metaObjectRepository.getOne(parentCategoryId);
        LogicalColumn dateColumn = (LogicalColumn)metaObjectRepository.getOne(objectId);
        LogicalTable dateLogicalTable = dateColumn.getLogicalTable();

        List<LogicalColumn> dimensionColumns = new ArrayList<>();

        // Columns keep the order of the dimensions array; a code missing from lookup hands null to
        // DimensionColumnBuilder.
        for(String dimension : dimensions){
            dimensionColumns.add(
                    new DimensionColumnBuilder(lookup.get(dimension))
                            .forDateColumn(dateColumn).build()
            );
        }
        logger.debug("Saving Logical table with dimension columns...");
        metaObjectRepository.save(dateLogicalTable);

        String dateColumnName = dateColumn.getDefaultLocaleName();
        // For a column named "OrderDate" the new category is called "OrderDate-Dimensions" and
        // hangs under the original parent.
        Category category  = new Category();
        category.setDefaultLocaleName(dateColumnName+"-Dimensions");
        category.setParent(businessCat);

        //Remove the original date column in Category
        businessCat.getLogicalColumns().remove(dateColumn);

        // The dimension list is handed over as the category's column list, so the date column is
        // appended after the dimensions in request order.
        category.setLogicalColumns(dimensionColumns);
        category.addLogicalColumn(dateColumn );
        businessCat.addCategory(category);
        logger.debug("saving new date dimension category");
        // A single save of the parent category follows once the new child is attached and the
        // column has been moved.
        metaObjectRepository.save(businessCat);

    }

    @Override
    public SplitDateHierarchyImplType getImplType() {
        return SplitDateHierarchyImplType.EXPRESSIONBASED;
    }
}
