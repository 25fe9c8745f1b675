/*
 * Builds a customer domain with CustomerDb as the administrator. It then shares the domain and its
 * business object with a fresh user and gives that user a row-level constraint on the logical
 * model. Checks are made as the user, then as admin, then as the user again, so each result is
 * tied to the identity that signInAs set. share packs one user and an access value into the list
 * object that both sharing calls take.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import ch.ralscha.extdirectspring.bean.ExtDirectStoreReadRequest;
import ch.ralscha.extdirectspring.filter.NumericFilter;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.metaobjects.business.LogicalModel;
import com.mivirel.reporting.domain.security.User;
import com.mivirel.reporting.dto.DataSecurityDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityDTO;
import com.mivirel.reporting.dto.MetaObjectSecurityListDTO;
import com.mivirel.reporting.dto.RoleBasedConstraintsDTO;
import com.mivirel.reporting.dto.UserDTO;
import com.mivirel.reporting.metadata.query.impl.OrbitDomainRepository;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.repositories.UserRepository;
import com.mivirel.reporting.services.UserService;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MetaObjectSecurityJobsTest extends OrbitApplicationTest {

    @Autowired
    private DataSourceController dataSourceController;

    @Autowired
    private MetaObjectController metaObjectController;

    @Autowired
    private DomainController domainController;

    @Autowired
    private MetaObjectRepository metaObjectRepository;

    @Autowired
    private UserService userService;

    @Autowired
    private UserRepository userRepository;

    /**
     * C5: the owner shares a domain and its business object with a user, and gives that user a row-level
     * constraint on the logical model; the user then has the granted ACL and gets the constraint, others do not.
     */
    @Test
    void sharesADomainAndDefinesRowLevelSecurity() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);
        User user = TestUsers.activeUser(userService, userRepository, "c5");

        signInAs(user.getLogin());
        // Before any sharing, every ACL flag the user gets for the domain is false.
        assertThat(metaObjectController.getDomainACLPermissions(db.domainId)).containsOnly(false);

        signInAs(ADMIN);
        // The domain is shared with access value 3 and the business object with access value 1,
        // through two different controller calls, and both must answer success.
        assertThat(metaObjectController.saveMetaObjectSecurity(share(db.domainId, user, 3))).isEqualTo("success");
        assertThat(metaObjectController.mapUsersAndRolesToBO(List.of(share(db.businessObjectId, user, 1)), false))
                .isEqualTo("success");
        ExtDirectStoreReadRequest byBusinessObject = new ExtDirectStoreReadRequest();
        byBusinessObject.setFilters(List.of(new NumericFilter("businessObjectId", db.businessObjectId, null, null)));
        // Reading users by business object through a NumericFilter shows the new user as the only
        // mapped user.
        assertThat(metaObjectController.getUsersByBusinessObject(byBusinessObject).getRecords())
                .extracting(UserDTO::getLogin).containsExactly(user.getLogin());

        // The USER constraint names the user by login, and its formula comes back unchanged for
        // that user, as the last assertion shows.
        RoleBasedConstraintsDTO constraint = new RoleBasedConstraintsDTO();
        constraint.setType("USER");
        constraint.setName(user.getLogin());
        constraint.setFormula("[ORDERS.AMOUNT] > 10");
        DataSecurityDTO dataSecurity = new DataSecurityDTO();
        dataSecurity.setType("ROLEBASED");
        dataSecurity.getRoleConstraints().add(constraint);
        assertThat(domainController.saveDataSecurity(db.logicalModelId, dataSecurity)).isEqualTo("success");
        // The model is loaded once and reused. The same model gives different constraints for
        // admin and for the user, so the generator's result depends on who is signed in.
        LogicalModel model = (LogicalModel) metaObjectRepository.getOne(db.logicalModelId);
        // As admin, for whom no constraint was defined, the generated constraint is FALSE().
        assertThat(new OrbitDomainRepository().generateRowLevelSecurityConstraint(model)).isEqualTo("FALSE()");

        signInAs(user.getLogin());
        // startsWith checks only the first three flags: the first two must be true and the third
        // false.
        assertThat(metaObjectController.getDomainACLPermissions(db.domainId)).startsWith(true, true, false);
        assertThat(new OrbitDomainRepository().generateRowLevelSecurityConstraint(model))
                .isEqualTo("[ORDERS.AMOUNT] > 10");
    }

    /**
     * Wraps a single MetaObjectSecurityDTO for the user in a list DTO keyed by the metaobject id.
     * Set.of makes that security set immutable.
     */
    private static MetaObjectSecurityListDTO share(Long metaObjectId, User user, int access) {
        MetaObjectSecurityDTO security = new MetaObjectSecurityDTO();
        security.setUser(user);
        security.setAccessPermission(access);
        MetaObjectSecurityListDTO list = new MetaObjectSecurityListDTO();
        list.setMetaObjectId(metaObjectId);
        list.setSecurity(Set.of(security));
        return list;
    }
}
