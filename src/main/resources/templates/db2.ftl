<#-- Dataset upsert SQL, staging dialect db2. -->
<#include "merge_sql.ftl">
