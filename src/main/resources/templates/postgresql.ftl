<#-- Dataset upsert SQL, staging dialect postgresql. -->
<#include "merge_sql.ftl">
