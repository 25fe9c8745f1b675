/*
 * Takes one JDBC data source on a fresh CustomerDb through a connection test, registration, form
 * load, pool start and stop, and deletion. The controller's lists are checked after each step.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.SqlDataSourceDTO;
import com.mivirel.reporting.services.DataSourceDetailDTO;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DataSourceJobsTest extends OrbitApplicationTest {

    @Autowired
    private DataSourceController dataSourceController;

    /** C1: create a JDBC data source on a customer H2 database, test it, run its pool, delete it. */
    @Test
    void managesAJdbcDataSourceAndItsPool() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb();
        SqlDataSourceDTO dto = db.dto();
        assertThat(dataSourceController.testConnection(dto, "")).isEqualTo("Connection success");
        // IFEXISTS=TRUE stops H2 from creating the missing in-memory database "x", so this
        // connection test cannot succeed.
        dto.setJdbcUrl("jdbc:h2:mem:x;IFEXISTS=TRUE");
        assertThat(dataSourceController.testConnection(dto, "")).isNotEqualTo("Connection success");

        Long id = db.register(dataSourceController);
        // The form returns the same file URL that was registered.
        assertThat(dataSourceController.loadDataSourceForm(id).getJdbcUrl()).isEqualTo(db.url);
        assertThat(dataSourceController.getAll().getRecords()).extracting(MetaObjectDTO::getId).contains(id);

        assertThat(dataSourceController.startPooledDataSource(id)).isEqualTo("success");
        assertThat(dataSourceController.getAllPoolsDetails()).extracting(DataSourceDetailDTO::getId).contains(id);
        // After shutdown, the pool details no longer list the id.
        assertThat(dataSourceController.shutdownPooledDataSource(id)).isEqualTo("success");
        assertThat(dataSourceController.getAllPoolsDetails()).extracting(DataSourceDetailDTO::getId)
                .doesNotContain(id);

        MetaObjectDTO toDelete = new MetaObjectDTO();
        toDelete.setId(id);
        // The delete call takes a list of DTOs, and only the id is set on this one.
        dataSourceController.delete(List.of(toDelete));
        assertThat(dataSourceController.getAllDataSources().getRecords()).extracting(MetaObjectDTO::getId)
                .doesNotContain(id);
    }
}
