<#-- Dataset upsert SQL, staging dialect mariadb. -->
<#include "merge_sql.ftl">
