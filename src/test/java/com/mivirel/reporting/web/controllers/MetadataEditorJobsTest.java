/*
 * Works the metadata editor through MetaObjectController and DomainController on a domain built by
 * CustomerDb. It creates a parent metaobject under the seeded node whose object key is cpmo, then
 * attaches and detaches it on the ORDERS.AMOUNT logical column. It also renames that column and
 * renames the labels of the ORDERS table. Nodes from getMetadataEditorItems are found with
 * flatten, which walks the whole tree. Each change is checked through a different read call from
 * the one that made it.
 */
package com.mivirel.reporting.web.controllers;

import static org.assertj.core.api.Assertions.assertThat;

import com.mivirel.reporting.OrbitApplicationTest;
import com.mivirel.reporting.dto.INode;
import com.mivirel.reporting.dto.PropertiesNodeDTO;
import com.mivirel.reporting.dto.RenameLabelDTO;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

class MetadataEditorJobsTest extends OrbitApplicationTest {

    @Autowired
    private DataSourceController dataSourceController;

    @Autowired
    private MetaObjectController metaObjectController;

    @Autowired
    private DomainController domainController;

    /**
     * C4: in the metadata editor a new parent metaobject is made under the seeded Currency one; a logical column
     * inherits its format while attached; the column's own name is edited and a table's labels are renamed.
     */
    @Test
    void editsMetaObjectPropertiesAndParentMetaObjects() throws Exception {
        signInAs(ADMIN);
        CustomerDb db = new CustomerDb().buildDomain(dataSourceController, metaObjectController, domainController);
        // Logical column ids are looked up first by table name and then by column name.
        Long amount = db.logicalColumns.get("ORDERS").get("AMOUNT");

        // The whole editor tree is walked, not just its top level, and the test fails if no node
        // has that object key.
        Long currency = flatten(metaObjectController.getMetadataEditorItems())
                .filter(n -> "cpmo".equals(n.getObjectKey())).findFirst().orElseThrow().getId();
        // Appending db.name makes the format unique, so the new node can be found by it among all
        // the editor items.
        String format = "EUR #,##0.00 " + db.name;
        PropertiesNodeDTO euro = new PropertiesNodeDTO();
        // The node is sent with id -1, so its real id is found afterwards by searching for its fmt
        // value.
        euro.setId(-1L);
        euro.getProperties().putAll(Map.of("Name(en)", db.name, "fmt", format));
        // Every list passed is a mutable ArrayList copy, and the string argument is built from the
        // seeded node's id.
        assertThat(domainController.saveProperties(new ArrayList<>(List.of(euro)), null, null,
                new ArrayList<>(List.of("-1~-1~" + currency)))).isEqualTo("success");
        Long euroId = flatten(metaObjectController.getMetadataEditorItems())
                .filter(n -> format.equals(n.getProperties().get("fmt"))).findFirst().orElseThrow().getId();

        // While the parent is attached, getProperties on the column returns the parent's fmt.
        // After detaching it no longer does, so the inherited value was not copied into the
        // column.
        assertThat(metaObjectController.attachParentMetaObject(new Long[] { amount }, euroId)).isEqualTo("SUCCESS");
        assertThat(metaObjectController.getProperties(amount)).containsEntry("fmt", format);
        assertThat(metaObjectController.detachParentMetaObject(new Long[] { amount })).isEqualTo("SUCCESS");
        assertThat(metaObjectController.getProperties(amount)).doesNotContainEntry("fmt", format);

        PropertiesNodeDTO rename = new PropertiesNodeDTO();
        rename.setId(amount);
        rename.getProperties().put("Name(en)", "Order amount");
        // With only the column's id and Name(en) set, the save changes the column's displayed
        // text, which is checked through getLogicalTableColumns.
        assertThat(domainController.saveProperties(new ArrayList<>(List.of(rename)), null, null, null))
                .isEqualTo("success");
        Long orders = db.logicalTables.get("ORDERS");
        assertThat(domainController.getLogicalTableColumns(orders)).extracting(INode::getText)
                .contains("Order amount");

        // renameLabels with type 2 on the ORDERS table must leave the table shown as Orders in
        // getLogicalTables.
        RenameLabelDTO titleCase = new RenameLabelDTO();
        titleCase.setType(2);
        assertThat(metaObjectController.renameLabels(orders, List.of(titleCase)).getMessage()).isEqualTo("success");
        assertThat(domainController.getLogicalTables(db.logicalModelId).getLogicalTables()).extracting(INode::getText)
                .contains("Orders");
    }

    /**
     * Returns each node followed by all its descendants, recursively. A null child list gives an
     * empty stream, so leaf nodes need no special case.
     */
    private static Stream<PropertiesNodeDTO> flatten(List<PropertiesNodeDTO> nodes) {
        return nodes == null ? Stream.empty()
                : nodes.stream().flatMap(n -> Stream.concat(Stream.of(n), flatten(n.getChildren())));
    }
}
