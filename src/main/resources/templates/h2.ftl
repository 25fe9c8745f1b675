<#-- Dataset upsert SQL, staging dialect h2. -->
<#include "merge_sql.ftl">
