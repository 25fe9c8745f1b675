/*
 * Checks the full life of a report's delivery plan through DeliveryPlanController, driven as an
 * administrator against a shared report fixture. One plan is saved, then found through the
 * report's listing, then read back by id field by field. It is then renamed and switched to e-mail
 * delivery, and finally deleted. Each step reads state left by the one before it, so the steps
 * must run in this order.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.DeliveryPlanDTO;
import com.mivirel.reporting.dto.MetaObjectDTO;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/** D16: define a report's delivery plan (recipients query, delivery type, mapped field), read, change and delete it. */
class DeliveryPlanJobsTest extends OrbitApplicationTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private DeliveryPlanController controller;

    @Test
    void managesTheDeliveryPlansOfAReport() throws Exception {
        signInAs(ADMIN);
        // The fixture supplies the report id that every controller call here is keyed on, and the
        // client query model that becomes the plan's recipients query.
        ReportOutputFixture fixture = ReportOutputFixture.get(context);
        DeliveryPlanDTO plan = new DeliveryPlanDTO();
        plan.setName("by region");
        plan.setDescription("one file per region");
        plan.setDeliveryType("FILE");
        plan.setClientQueryModel(fixture.query());
        plan.setHistory(true);
        plan.setMapField("REGION");
        controller.saveDevliveryPlan(fixture.reportId, plan);

        // Takes the first listed record, so the listing must hold at least this plan; its id is
        // reused for every later find and for the delete.
        MetaObjectDTO listed = controller.getDeliveryPlans(fixture.reportId).getRecords().iterator().next();
        assertThat(listed.getName()).isEqualTo("by region");
        DeliveryPlanDTO found = controller.findDeliveryPlan(listed.getId());
        assertThat(found.getDeliveryType()).isEqualTo("FILE");
        assertThat(found.getMapField()).isEqualTo("REGION");
        assertThat(found.getHistory()).isTrue();
        // The stored recipients query is expected to come back with the fixture query's two
        // selections, not as an empty model.
        assertThat(found.getClientQueryModel().getSelections()).hasSize(2);

        found.setName("by region 2");
        found.setDeliveryType("EMAIL");
        // Saving the DTO that was read back carries the plan's id, so this is expected to update
        // the plan in place: the listing below holds only the renamed plan, not a second one.
        controller.saveDevliveryPlan(fixture.reportId, found);
        assertThat(controller.getDeliveryPlans(fixture.reportId).getRecords()).extracting(MetaObjectDTO::getName)
                .containsExactly("by region 2");
        assertThat(controller.findDeliveryPlan(listed.getId()).getDeliveryType()).isEqualTo("EMAIL");

        controller.deleteDeliveryPlan(listed.getId());
        assertThat(controller.getDeliveryPlans(fixture.reportId).getRecords()).isEmpty();
    }
}
