/*
 * Exercises domain building on the customer H2 database through the data source, meta object and
 * domain controllers, plus GL segment lookup. Each test builds its own domain with
 * CustomerDb.buildDomain, which returns the ids of the domain, logical model, business object and
 * category. The first test reads those ids back through the domain listing, the logical model, the
 * business objects and the business view tree. The second test checks that GL segments for a
 * freshly saved role are refused.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Role;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.LogicalModelDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;
import com.mivirel.reporting.dto.MetaObjectModelDTO;
import com.mivirel.reporting.repositories.RoleRepository;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class DomainJobsTest extends OrbitApplicationTest {

    @Autowired
    private DataSourceController dataSourceController;

    @Autowired
    private MetaObjectController metaObjectController;

    @Autowired
    private DomainController domainController;

    @Autowired
    private GLLOVController glLovController;

    @Autowired
    private RoleRepository roleRepository;

    /**
     * C3: a domain on the customer H2 database: tables imported into the physical model, joined logical tables,
     * a business object whose category holds the columns.
     */
    @Test
    void buildsABusinessDomainFromAJdbcDataSource() throws Exception {
        signInAs(ADMIN);
        // Each call builds a new domain, so the ids held in db belong to this test alone.
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);

        // Only containment is asserted, since other tests in this class also build domains in the
        // same application context.
        assertThat(domainController.getAll(null, null).getRecords()).extracting(MetaObjectDTO::getId)
                .contains(db.domainId);
        LogicalModelDTO model = domainController.getLogicalTablesAndRelations(db.logicalModelId);
        // The logical model must hold exactly the two imported tables, in any order, and the
        // single relation that joins ORDERS to CUSTOMER.
        assertThat(model.getLogicalTables()).extracting(INode::getText).containsExactlyInAnyOrder("CUSTOMER",
                "ORDERS");
        assertThat(model.getLogicalRelations()).extracting(INode::getText).containsExactly("ORDERS_CUSTOMER");
        assertThat(domainController.findDomainBusinessObjects(db.domainId).getRecords())
                .extracting(MetaObjectModelDTO::getId).containsExactly(db.businessObjectId);
        // The category id is passed as text; the three flag arguments are passed as they stand,
        // and the tree must include columns from both tables.
        assertThat(domainController.loadBusinessViewTree(String.valueOf(db.categoryId), db.businessObjectId, "Y",
                "G", "N")).extracting(INode::getText).contains("NAME", "AMOUNT", "ORDER_DATE");
    }

    /** C3: the GL segments of a business object are refused for a role that the user does not hold. */
    @Test
    void refusesTheGlSegmentsForARoleTheUserDoesNotHold() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);
        Role role = new Role();
        // The time suffix keeps this role's name distinct from roles saved by earlier runs against
        // the same database.
        role.setName("gl-" + System.nanoTime());
        // The role is saved but never granted to ADMIN, so the signed-in user does not hold it
        // when the segments are requested.
        Long roleId = roleRepository.save(role).getId();

        assertThatThrownBy(() -> glLovController.loadGLlovSegments(roleId, db.businessObjectId))
                .isInstanceOf(UnAuthorizedOrbitActionException.class);
    }
}
