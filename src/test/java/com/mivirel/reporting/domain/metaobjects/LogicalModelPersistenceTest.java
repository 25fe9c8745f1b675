/*
 * One transaction builds a metadata graph and saves it: a domain, a physical model with two tables
 * and three columns, a logical model mirroring those tables, a relationship and a business-object
 * category. That transaction returns the model's id, and a second transaction loads the model by
 * that id and walks the graph. The static helpers link each child to its parent in both directions
 * before anything is saved. The domain is saved first, then the physical model, then the logical
 * model, so every reference points at an object that is already stored. The nested configuration
 * matches the user test but has no auditing and no validation setting.
 */
package com.mivirel.reporting.domain.metaobjects;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.domain.metaobjects.business.Category;
import com.mivirel.reporting.domain.metaobjects.business.Domain;
import com.mivirel.reporting.domain.metaobjects.business.IPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.metaobjects.business.LogicalRelationship;
import com.mivirel.reporting.domain.metaobjects.business.LogicalTable;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalColumn;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalModel;
import com.mivirel.reporting.domain.metaobjects.business.SqlPhysicalTable;
import com.mivirel.reporting.domain.metaobjects.business.types.CategoryType;
import com.mivirel.reporting.domain.metaobjects.business.types.DataType;
import com.mivirel.reporting.domain.metaobjects.business.types.JoinType;
import com.mivirel.reporting.domain.metaobjects.business.types.LocalizedString;
import com.mivirel.reporting.repositories.MetaObjectRepository;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.persistence.EntityManagerFactory;
import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A logical model with its tables, columns, relationship and business object, built on a physical
 * model, is stored through MetaObjectRepository and read back from the database (EclipseLink on
 * H2, shared cache off) in a new transaction.
 */
@SpringJUnitConfig(LogicalModelPersistenceTest.JpaConfig.class)
class LogicalModelPersistenceTest {

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Test
    void logicalModelWithTablesAndColumnsIsStoredAndReadBack() {
        TransactionTemplate tx = new TransactionTemplate(transactionManager);

        // execute hands the saved model's id out of the first transaction. That id is the only
        // link the second transaction uses, so nothing it checks comes from objects still held in
        // memory.
        Long modelId = tx.execute(status -> {
            // The domain is saved first and the returned instance is used, so both models
            // reference the stored domain.
            Domain domain = metaObjectRepository.save(named(new Domain(), "Sales"));

            SqlPhysicalModel physicalModel = named(new SqlPhysicalModel(), "Sales DB");
            physicalModel.setDomain(domain);
            SqlPhysicalTable orders = physicalTable(physicalModel, "Orders", "ORDERS");
            // The column order fixes the indexes used later: in Orders, Amount is 0 and Customer
            // id is 1.
            physicalColumn(orders, "Amount", "AMOUNT", DataType.DECIMAL);
            physicalColumn(orders, "Customer id", "CUSTOMER_ID", DataType.INTEGER);
            SqlPhysicalTable customers = physicalTable(physicalModel, "Customers", "CUSTOMERS");
            physicalColumn(customers, "Id", "ID", DataType.INTEGER);
            // The physical model is saved before the logical model refers to it; the returned
            // instance replaces the unsaved one.
            physicalModel = metaObjectRepository.save(physicalModel);

            LogicalModel model = named(new LogicalModel(), "Sales model");
            model.setDomain(domain);
            model.setPhysicalModel(physicalModel);
            // The helper creates one logical column per physical column, in the same order: Orders
            // gives Amount and Customer id, and Customers gives Id.
            LogicalTable logicalOrders = logicalTable(model, orders);
            LogicalTable logicalCustomers = logicalTable(model, customers);
            // The relationship runs from Orders to Customers. Its from column is index 1 of Orders
            // (Customer id) and its to column is index 0 of Customers (Id), and the assertions
            // check exactly those names.
            LogicalRelationship relationship = new LogicalRelationship(model, logicalOrders, logicalCustomers,
                    logicalOrders.getLogicalColumns().get(1), logicalCustomers.getLogicalColumns().get(0));
            relationship.setRelationshipDescription("Orders of a customer");
            relationship.setJoinType(JoinType.LEFT_OUTER);
            model.addLogicalRelationship(relationship);
            Category businessObject = named(new Category(model), "Orders");
            businessObject.setCategoryType(CategoryType.BUSINESS_OBJECT);
            // The category gets the very list of logical columns that the Orders table holds.
            // After reading back, it must hold the same column ids in the same order.
            businessObject.setLogicalColumns(logicalOrders.getLogicalColumns());
            model.addCategory(businessObject);
            // Only the model is saved here. Its tables, columns, relationship and category reach
            // the database through it, which the read-back assertions confirm.
            return metaObjectRepository.save(model).getId();
        });

        tx.executeWithoutResult(status -> {
            // findById is typed to the base meta object, so the result is cast. orElseThrow makes
            // the test fail at once if the model was not stored.
            LogicalModel model = (LogicalModel) metaObjectRepository.findById(modelId).orElseThrow();
            assertThat(model.getName("en")).isEqualTo("Sales model");
            assertThat(model.getDomain().getName("en")).isEqualTo("Sales");
            // Reading the inverse side from the domain must find exactly this one model id.
            assertThat(model.getDomain().getLogicalModels()).extracting(MetaObject::getId).containsExactly(modelId);
            assertThat(model.getPhysicalModel().getName("en")).isEqualTo("Sales DB");
            // The query executor name was never set on the model, so it is expected to fall back
            // to the default constant of the physical model.
            assertThat(model.getQueryExecName()).isEqualTo(SqlPhysicalModel.DEFAULT_QUERY_EXECUTOR_NAME);

            // Table and column names and data types come from the physical objects they inherit.
            assertThat(model.getLogicalTables()).extracting(table -> table.getName("en"))
                    .containsExactly("Orders", "Customers");
            // Tables come back in the order they were added, so index 0 is Orders and index 1 is
            // Customers.
            LogicalTable orders = model.getLogicalTables().get(0);
            assertThat(orders.getLogicalModel().getId()).isEqualTo(modelId);
            // getPhysicalTable is declared with a broader type, so the table is cast to reach its
            // target table name.
            assertThat(((SqlPhysicalTable) orders.getPhysicalTable()).getTargetTable()).isEqualTo("ORDERS");
            assertThat(orders.getLogicalColumns()).extracting(column -> column.getName("en"))
                    .containsExactly("Amount", "Customer id");
            assertThat(orders.getLogicalColumns()).extracting(LogicalColumn::getDataType)
                    .containsExactly(DataType.DECIMAL, DataType.INTEGER);
            assertThat(((SqlPhysicalColumn) orders.getLogicalColumns().get(1).getPhysicalColumn()).getTargetColumn())
                    .isEqualTo("CUSTOMER_ID");

            LogicalRelationship relationship = model.getLogicalRelationships().get(0);
            // The from table is compared by id because it is loaded as its own object rather than
            // as the element of the table list.
            assertThat(relationship.getFromTable().getId()).isEqualTo(orders.getId());
            assertThat(relationship.getToTable().getName("en")).isEqualTo("Customers");
            assertThat(relationship.getFromColumn().getName("en")).isEqualTo("Customer id");
            assertThat(relationship.getToColumn().getName("en")).isEqualTo("Id");
            assertThat(relationship.getRelationshipDescription()).isEqualTo("Orders of a customer");
            assertThat(relationship.getJoinType()).isEqualTo(JoinType.LEFT_OUTER);
            // The tables are passed in reverse order, Customers and then Orders, and the
            // relationship stored as Orders to Customers is still expected to be found.
            assertThat(model.findRelationshipUsing(model.getLogicalTables().get(1), orders)).isNotNull();

            assertThat(model.getCategories()).hasSize(1);
            assertThat(model.getCategories().get(0).getCategoryType()).isEqualTo(CategoryType.BUSINESS_OBJECT);
            // The ids are taken from the reloaded Orders table. containsExactlyElementsOf then
            // requires the category to reference those same columns, in order, rather than copies
            // of them.
            List<Long> orderColumnIds = orders.getLogicalColumns().stream().map(MetaObject::getId)
                    .collect(Collectors.toList());
            assertThat(model.getCategories().get(0).getLogicalColumns()).extracting(MetaObject::getId)
                    .containsExactlyElementsOf(orderColumnIds);
        });
    }

    /**
     * Gives the object an English name and returns it with its own type, so constructors can be
     * wrapped inline.
     */
    private static <T extends MetaObject> T named(T metaObject, String name) {
        metaObject.setName(new LocalizedString("en", name));
        return metaObject;
    }

    /**
     * Links the table to the model both through the constructor and through addPhysicalTable
     * before returning it.
     */
    private static SqlPhysicalTable physicalTable(SqlPhysicalModel model, String name, String targetTable) {
        SqlPhysicalTable table = named(new SqlPhysicalTable(model), name);
        table.setTargetTable(targetTable);
        model.addPhysicalTable(table);
        return table;
    }

    /**
     * The column is tied to its table through the constructor and through addPhysicalColumn. It
     * gets a name, a target column and a data type, which the logical column later reads back.
     */
    private static void physicalColumn(SqlPhysicalTable table, String name, String targetColumn, DataType dataType) {
        SqlPhysicalColumn column = named(new SqlPhysicalColumn(table), name);
        column.setTargetColumn(targetColumn);
        column.setDataType(dataType);
        table.addPhysicalColumn(column);
    }

    /**
     * Each physical column gets one logical column that points both to it and to the new table.
     * The logical columns set no name or data type of their own, so those come from the physical
     * column. The table is then added to the model.
     */
    private static LogicalTable logicalTable(LogicalModel model, SqlPhysicalTable physicalTable) {
        LogicalTable table = new LogicalTable(model, physicalTable);
        for (IPhysicalColumn physicalColumn : physicalTable.getPhysicalColumns()) {
            LogicalColumn column = new LogicalColumn();
            column.setPhysicalColumn(physicalColumn);
            column.setLogicalTable(table);
            table.addLogicalColumn(column);
        }
        model.addLogicalTable(table);
        return table;
    }

    /**
     * The metadata store as the application sets it up (EclipseLink, entities of the domain
     * packages, one tenant), on an in-memory H2 database created from the entities.
     */
    @Configuration
    @EnableJpaRepositories(basePackageClasses = MetaObjectRepository.class, includeFilters = @ComponentScan.Filter(
            type = FilterType.ASSIGNABLE_TYPE, classes = MetaObjectRepository.class))
    static class JpaConfig {

        @Bean
        DataSource dataSource() {
            // A database named apart from the one in the user test, so the two contexts never
            // share tables.
            DriverManagerDataSource dataSource = new DriverManagerDataSource(
                    "jdbc:h2:mem:metaobjects;DB_CLOSE_DELAY=-1;NON_KEYWORDS=VALUE", "sa", "");
            dataSource.setDriverClassName("org.h2.Driver");
            return dataSource;
        }

        @Bean
        LocalContainerEntityManagerFactoryBean entityManagerFactory(DataSource dataSource) {
            EclipseLinkJpaVendorAdapter vendorAdapter = new EclipseLinkJpaVendorAdapter();
            vendorAdapter.setDatabasePlatform("org.eclipse.persistence.platform.database.H2Platform");
            Map<String, Object> properties = new HashMap<>();
            properties.put("eclipselink.ddl-generation", "drop-and-create-tables");
            properties.put("eclipselink.ddl-generation.output-mode", "database");
            properties.put("eclipselink.weaving", "static");
            properties.put("eclipselink.weaving.internal", "false");
            properties.put("eclipselink.tenant-id", "1");
            // A session name of its own, different from the one the user test's factory uses.
            properties.put("eclipselink.session-name", "logical-model-test");
            properties.put("eclipselink.cache.shared.default", "false");

            LocalContainerEntityManagerFactoryBean factory = new LocalContainerEntityManagerFactoryBean();
            factory.setDataSource(dataSource);
            factory.setJpaVendorAdapter(vendorAdapter);
            factory.setPackagesToScan("com.mivirel.reporting.domain");
            factory.setJpaPropertyMap(properties);
            return factory;
        }

        @Bean
        PlatformTransactionManager transactionManager(EntityManagerFactory entityManagerFactory) {
            return new JpaTransactionManager(entityManagerFactory);
        }
    }
}
