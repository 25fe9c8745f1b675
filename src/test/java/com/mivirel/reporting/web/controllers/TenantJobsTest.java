/*
 * Drives one tenant through its life cycle as the signed-in administrator. loadTenantForm gives a
 * blank tenant and saveTenant persists it. The tenant is then read back through getAll,
 * loadTenantForm and TenantService, and enableOrDisable switches it on. The last check reads the
 * repository, so it sees the stored flag rather than the controller's copy.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.domain.security.Tenant;
import com.mivirel.reporting.repositories.TenantRepository;
import com.mivirel.reporting.services.TenantService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * B6: the administrator creates a business unit, which starts disabled with its own administrator,
 * opens it in the form and enables it with the activation e-mail (bean "CustomerController").
 */
class TenantJobsTest extends OrbitApplicationTest {

    @Autowired
    private TenantController tenantController;

    @Autowired
    private TenantService tenantService;

    @Autowired
    private TenantRepository tenantRepository;

    @Test
    void administratorCreatesAndEnablesABusinessUnit() {
        signInAs(ADMIN);
        // The nanoTime suffix gives the short name a new value on each run, so the contains check
        // on getAll can only match the tenant made here.
        String key = "b6" + System.nanoTime();
        Tenant tenant = tenantController.loadTenantForm(-1);
        tenant.setName("Unit " + key);
        tenant.setShortName(key);
        tenant.setAdminEmail("boss@example.com");
        tenant.setAdminId("boss");
        // The new id comes back in the result map under "customerId" and is cast to Long. The save
        // gets a null first argument and a fresh binding result that holds no errors.
        Long id = (Long) tenantController.saveTenant(null, tenant, new BeanPropertyBindingResult(tenant, "tenant"))
                .getResult().get("customerId");

        assertThat(tenantController.getAll().getRecords()).extracting(Tenant::getShortName).contains(key);
        Tenant loaded = tenantController.loadTenantForm(id);
        assertThat(loaded.getName()).isEqualTo("Unit " + key);
        // The unit is expected to be stored inactive, which is what gives the later enable
        // something to change.
        assertThat(loaded.getActive()).isFalse();
        assertThat(tenantService.getUserByLoginAndTenenat("boss", loaded).getEmail()).isEqualTo("boss@example.com");

        assertThat(tenantController.enableOrDisable(loaded, true, true, new MockHttpServletRequest())).isTrue();
        // Reading from the repository proves the active flag was persisted, not just set on the
        // object passed to enableOrDisable.
        assertThat(tenantRepository.findById(id).get().getActive()).isTrue();
    }
}
