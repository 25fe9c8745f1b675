<#-- Dataset upsert SQL, staging dialect mssql. -->
<#include "merge_sql.ftl">
