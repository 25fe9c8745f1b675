<#-- Dataset upsert SQL, staging dialect mysql. -->
<#include "merge_sql.ftl">
