<#-- Dataset upsert SQL, staging dialect oracle. -->
<#include "merge_sql.ftl">
