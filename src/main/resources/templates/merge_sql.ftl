<#-- Upsert of a dataset refresh (RefreshDatasetService, RefreshDatasetJob, DatasetController), included
     by <staging dialect>.ftl: the rows loaded into the staging table replace the dataset rows with the
     same primary key. The staging table is a copy of the dataset table, so the columns line up.
     Statements are split on ";". -->
DELETE FROM ${dataNode.tableName} WHERE EXISTS (SELECT 1 FROM ${dataNode.stagingTableName} s WHERE <#list dataNode.primaryKeyColumns as key>s.${key} = ${dataNode.tableName}.${key}<#sep> AND </#sep></#list>);
INSERT INTO ${dataNode.tableName} SELECT * FROM ${dataNode.stagingTableName}
