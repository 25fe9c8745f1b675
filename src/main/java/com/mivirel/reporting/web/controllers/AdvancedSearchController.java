/*
 * Serves Ext Direct store reads for a metadata search screen. getAdvSearchResults runs one
 * two-branch UNION query for meta objects whose English name or description starts with the search
 * text and that the logged-in user can see, either through a role or a direct security row or by
 * having created them. It then replaces column hits with their containing objects, using
 * getcatDetails, getParent, getBODetails and getReptDetails. getRelatedReports resolves an object
 * through the repository and lists the objects that inherit from it, recursing through dashboard
 * parts. The helper queries use the jdbcTemplate field, which getAdvSearchResults assigns before
 * calling them, so they only work after that assignment.
 */
package com.mivirel.reporting.web.controllers;

import ch.ralscha.extdirectspring.annotation.ExtDirectMethod;
import ch.ralscha.extdirectspring.annotation.ExtDirectMethodType;
import ch.ralscha.extdirectspring.bean.ExtDirectStoreResult;

import com.mivirel.reporting.domain.metaobjects.business.MetaObject;
import com.mivirel.reporting.domain.metaobjects.business.types.MetaObjectType;
import com.mivirel.reporting.dto.AdvancedSearchDTO;
import com.mivirel.reporting.repositories.MetaObjectRepository;
import com.mivirel.reporting.security.SecurityUtils;
import com.mivirel.reporting.services.exceptions.DataSourceConnectionFailedException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;

import javax.sql.DataSource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Controller;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestParam;

@Controller("AdvancedSearchController")
public class AdvancedSearchController {

    /**
     * Every public method builds a new JdbcTemplate over this DataSource rather than keeping one
     * from startup.
     */
    @Autowired
    private DataSource datasource;

    @Autowired
    private MetaObjectRepository metaObjectRepository;


    /**
     * Shared template read by getcatDetails, getParent, getBODetails and getReptDetails;
     * getAdvSearchResults and getLastRefreshTime assign it, and until one of them has run it is
     * null.
     */
    JdbcTemplate jdbcTemplate = null;
    Long userId = null;

    /**
     * Store-read entry point: a blank or missing searchText matches every name, and the objType
     * codes pick which object types may appear before the column-hit rewriting below.
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<AdvancedSearchDTO> getAdvSearchResults(@RequestParam(value = "newValue", required = false) String searchText, @RequestParam(value = "objtype", required = false) List<Integer> objType) throws DataSourceConnectionFailedException {
        // Each type starts at -1 and takes its real code only when selected, so an unselected type
        // leaves -1 in the generated IN lists instead of its code.
        int reportType = -1, lcolumnType =-1, categoryType =-1, rcolumnType =-1;

        // A null or empty objType list falls to the else branch and selects all four types.
        if (!CollectionUtils.isEmpty(objType)) {
            // The four checks are independent ifs, so any mix can be selected; for example a list
            // holding only the REPORT code leaves the second UNION branch with IN (-1, -1, -1).
            if (objType.contains(MetaObjectType.LOGICAL_COLUMN.getCode())) {
                lcolumnType = MetaObjectType.LOGICAL_COLUMN.getCode();
            }if (objType.contains(MetaObjectType.CATEGORY.getCode())) {
                categoryType = MetaObjectType.CATEGORY.getCode();
            }if (objType.contains(MetaObjectType.REPORT.getCode())) {
                reportType = MetaObjectType.REPORT.getCode();
            }if (  objType.contains(MetaObjectType.REPORT_COLUMN.getCode())) {
                rcolumnType = MetaObjectType.REPORT_COLUMN.getCode();
            }
        } else {
            lcolumnType = MetaObjectType.LOGICAL_COLUMN.getCode();
            categoryType = MetaObjectType.CATEGORY.getCode();
            reportType = MetaObjectType.REPORT.getCode();
            rcolumnType = MetaObjectType.REPORT_COLUMN.getCode();
        }

        // Local id of the logged-in user; it is bound to three placeholders in each UNION branch.
        Long userId = SecurityUtils.loggedInUser().getId();
        // Must be assigned before the loop below, because the helper lookups it triggers read this
        // field.
        jdbcTemplate = new JdbcTemplate(datasource);

        // Builds a case-insensitive prefix pattern: "sales" becomes "sales%" and matches "Sales
        // Summary", while blank input becomes "%"; any wildcard characters the user types stay
        // active because the text is bound as-is.
        searchText =  StringUtils.isBlank(searchText) ? "%" : searchText + "%";
        // The first branch takes report-type objects and needs a report_type property row, which
        // supplies widget_type; the second takes the other three types with an empty widget_type.
        // Both branches join English name and description rows and the parent's English name, so
        // an object missing any of them never appears. UNION drops rows that are identical across
        // the branches.
        String sql = "SELECT mo.id                             id,\r\n" +
            "       name_locale.PROPERTY_VALUE        name,\r\n" +
            "       mo.obj_type                       TYPE,\r\n" +
            "       description_locale.PROPERTY_VALUE description,\r\n" +
            "       parent_locale.PROPERTY_VALUE      parent_name,\r\n" +
            "       parent_locale.META_OBJECT_ID      parent_id,\r\n" +
            "       mo.created_date                   created_date,\r\n" +
            "       mo.last_modified_date             updated_date,\r\n" +
            "       u.login                           updated_by,\r\n" +
            "       created.login                     created_by,\r\n" +
            "       pf.PROPERTY_VALUE                 widget_type\r\n" +
            "  FROM orb_meta_object          mo,\r\n" +
            "       ORB_LOCALIZEDSTRING_FLAT description_locale,\r\n" +
            "       ORB_LOCALIZEDSTRING_FLAT name_locale,\r\n" +
            "       ORB_LOCALIZEDSTRING_FLAT parent_locale,\r\n" +
            "       orb_user                 u,\r\n" +
            "       orb_user                 created,\r\n" +
            "       ORB_PROPERTIES_FLAT      pf\r\n" +
            " WHERE     description_locale.META_OBJECT_ID = mo.id\r\n" +
            "       AND parent_locale.META_OBJECT_ID = mo.parent_id\r\n" +
            "       AND name_locale.META_OBJECT_ID = mo.id\r\n" +
            "       AND name_locale.PROPERTY_KEY = 'name'\r\n" +
            "       AND parent_locale.PROPERTY_KEY = 'name'\r\n" +
            "       AND description_locale.PROPERTY_KEY = 'description'\r\n" +
            "       AND name_locale.Locale = 'en'\r\n" +
            "       AND parent_locale.Locale = 'en'\r\n" +
            "       AND description_locale.Locale = 'en'\r\n" +
            "       AND pf.PROPERTY_KEY = 'report_type'\r\n" +
            "       AND pf.META_OBJECT_ID = mo.id\r\n" +
            "       AND mo.last_modified_by = u.id\r\n" +
            "       And created.id = mo.created_by\r\n" +
            "       AND mo.obj_type IN (" + reportType + ")\r\n" +
            "       AND (   (UPPER (name_locale.PROPERTY_VALUE) LIKE UPPER (?))\r\n" +
            "            OR (UPPER (description_locale.PROPERTY_VALUE) LIKE UPPER (?)))\r\n" +
            "       And (mo.id in (select mos.meta_object_id from orb_meta_object_security mos where mos.role_id in(select ur.role_id from orb_user u , orb_user_role ur where u.id = ur.user_id and u.id =?) or mos.user_id = ?)or mo.created_by = ?)\r\n" +
            "UNION\r\n" +
            "SELECT mo.id                             id,\r\n" +
            "       name_locale.PROPERTY_VALUE        name,\r\n" +
            "       mo.obj_type                       TYPE,\r\n" +
            "       description_locale.PROPERTY_VALUE description,\r\n" +
            "       parent_locale.PROPERTY_VALUE      parent_name,\r\n" +
            "       parent_locale.META_OBJECT_ID      parent_id,\r\n" +
            "       mo.created_date                   created_date,\r\n" +
            "       mo.last_modified_date             updated_date,\r\n" +
            "       u.login                           updated_by,\r\n" +
            "       created.login                     created_by,\r\n" +
            "       ''                                widget_type\r\n" +
            "  FROM orb_meta_object          mo,\r\n" +
            "       ORB_LOCALIZEDSTRING_FLAT description_locale,\r\n" +
            "       ORB_LOCALIZEDSTRING_FLAT name_locale,\r\n" +
            "       ORB_LOCALIZEDSTRING_FLAT parent_locale,\r\n" +
            "       orb_user                 u,\r\n" +
            "       orb_user                 created\r\n" +
            " WHERE     description_locale.META_OBJECT_ID = mo.id\r\n" +
            "       AND parent_locale.META_OBJECT_ID = mo.parent_id\r\n" +
            "       AND name_locale.META_OBJECT_ID = mo.id\r\n" +
            "       AND name_locale.PROPERTY_KEY = 'name'\r\n" +
            "       AND parent_locale.PROPERTY_KEY = 'name'\r\n" +
            "       AND description_locale.PROPERTY_KEY = 'description'\r\n" +
            "       AND name_locale.Locale = 'en'\r\n" +
            "       AND parent_locale.Locale = 'en'\r\n" +
            "       AND description_locale.Locale = 'en'\r\n" +
            "       And created.id = mo.created_by\r\n" +
            "       AND mo.last_modified_by = u.id\r\n" +
            "       AND (   (UPPER (name_locale.PROPERTY_VALUE) LIKE UPPER (?))\r\n" +
            "            OR (UPPER (description_locale.PROPERTY_VALUE) LIKE UPPER (?)))\r\n" +
            "       AND mo.obj_type IN ("+ lcolumnType +", "+ categoryType +", "+ rcolumnType +")\r\n" +
            "      And (mo.id in (select mos.meta_object_id from orb_meta_object_security mos where mos.role_id in(select ur.role_id from orb_user u , orb_user_role ur where u.id = ur.user_id and u.id =?) or mos.user_id = ?)or mo.created_by = ?)\r\n " +
            "      ";


        // Bind order follows the placeholders in each branch: name pattern, description pattern,
        // then the user id for the role subquery, the direct security row and the creator.
        // BeanPropertyRowMapper fills AdvancedSearchDTO properties from the column aliases.
        List<AdvancedSearchDTO> reports = jdbcTemplate.query(sql,
             new Object[]{searchText,searchText,userId,userId,userId,searchText,searchText,userId,userId,userId}, new BeanPropertyRowMapper(AdvancedSearchDTO.class));


        // Column hits are replaced by the business objects or reports that contain them
        ListIterator<AdvancedSearchDTO> itr = reports.listIterator();
        // A ListIterator lets the loop remove hits and insert replacements in one pass; itr.add
        // inserts before the cursor, so inserted entries are not returned by next() and are never
        // re-examined as hits.
        while (itr.hasNext()) {
            final AdvancedSearchDTO advancedSearchDTO = itr.next();
            // The type arrives as a String, so it is compared with "8" as text; such a row is
            // dropped and each object that getcatDetails finds for its id takes its place.
            if (advancedSearchDTO.getType().equals("8")) {
                itr.remove();
                List<AdvancedSearchDTO> adv1 = getcatDetails(advancedSearchDTO.getId());
                for (AdvancedSearchDTO advancedSearchDTO2 : adv1) {
                    // contains and indexOf depend on AdvancedSearchDTO.equals; a match already in
                    // the list gets this hit's name appended, so "Amount" plus a hit named
                    // "Region" becomes "Amount, Region".
                    if (reports.contains(advancedSearchDTO2)) {
                        final String cols = reports.get(reports.indexOf(advancedSearchDTO2)).getColumns();
                        reports.get(reports.indexOf(advancedSearchDTO2)).setColumns(cols != null ? cols.concat(", " + advancedSearchDTO.getName()) : advancedSearchDTO.getName());
                    } else {
                        // A container not yet listed starts its columns with this hit's name and
                        // is inserted at the cursor position.
                        advancedSearchDTO2.setColumns(advancedSearchDTO.getName());
                        itr.add(advancedSearchDTO2);
                    }
                }
            } else if (advancedSearchDTO.getType().equals("15")) {
                itr.remove();
                AdvancedSearchDTO adv = getReptDetails(advancedSearchDTO.getParent_id());
                if (adv != null) {
                    if (reports.contains(adv)) {
                        final String cols = reports.get(reports.indexOf(adv)).getColumns();
                        reports.get(reports.indexOf(adv)).setColumns(cols != null ? cols.concat(", " + advancedSearchDTO.getName()) : advancedSearchDTO.getName());
                    } else {
                        adv.setColumns(advancedSearchDTO.getName());
                        itr.add(adv);
                    }
                }
            }
        }

        return new ExtDirectStoreResult<>(reports);
    }

    /**
     * Maps a logical column id to business object ids whose category includes that column, climbs
     * from each to the object whose parent has type "6", then loads the visible details of each
     * result; it returns an empty list when any step finds nothing.
     */
    private List<AdvancedSearchDTO> getcatDetails(Long id) {
        String boCats = "SELECT bo.id FROM orb_business_object bo WHERE bo.category_id IN (SELECT ca.id FROM orb_category_column cc, orb_category ca WHERE cc.category_id = ca.id AND cc.logical_column_id = ?)";
        // Single-column mapper; rs.getLong returns 0 for a SQL NULL.
        List<Long> catIds = jdbcTemplate.query(boCats,  new Object[]{id}, new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                return rs.getLong(1);
            }
        });

        // Ids that getParent resolves are collected in query order; duplicates are not removed
        // here.
        List<Long> bos = new ArrayList<Long>();
        for(Long catid : catIds){
            // getParent returns null when the chain ends before a parent of type "6" is reached,
            // and such ids are skipped.
            Long parent = getParent(catid,"6");
            if(parent != null){
                bos.add(parent);
            }
        }

        List<AdvancedSearchDTO> advl = new ArrayList<AdvancedSearchDTO>();
        for(Long catid : bos){
            // getBODetails returns null when the user cannot see the object or its English name or
            // description rows are missing, so the object is left out.
            AdvancedSearchDTO bo = getBODetails( catid);
            if(bo != null){
                advl.add(bo);
            }
        }
        return advl;
    }

    // Walks up the parent chain until the parent's object type matches parentType
    private Long getParent(Long id, String parentType) {
        // Reuses the DTO shape: parent_name carries the parent's obj_type and parent_id the
        // parent's id, while the name and description fields are empty. The join needs an existing
        // parent row, so an object without a parent yields no rows.
        String boCats = "SELECT mo.id id,\r\n" +
                "       '' name,\r\n" +
                "       mo.obj_type TYPE,\r\n" +
                "       '' description,\r\n" +
                "       mo1.obj_type parent_name,\r\n" +
                "       mo1.id parent_id,\r\n" +
                "       mo.created_date created_date,\r\n" +
                "       mo.last_modified_date updated_date,\r\n" +
                "       mo.last_modified_by  updated_by,\r\n" +
                "       mo.created_by created_by,\r\n" +
                "       '' widget_type                                 \r\n" +
                "from orb_meta_object mo, orb_meta_object mo1 where mo.parent_id = mo1.id and mo.id =?";
        // At most one row is expected here, since the query filters on a single mo.id and joins
        // that object's parent by id.
        List<AdvancedSearchDTO> catIds = jdbcTemplate.query(boCats, new Object[]{id}, new BeanPropertyRowMapper(AdvancedSearchDTO.class));
        for(AdvancedSearchDTO catid : catIds){
            // On a match it returns the child's id, not the parent's; for a chain A→B where B has
            // type "6", getParent(A) returns A. Otherwise it recurses with the parent id, and the
            // loop never goes past its first row.
            if(catid.getParent_name().equals(parentType)){
                return catid.getId();
            } else {
                return getParent(catid.getParent_id(), parentType);
            }
        }
        // No row means the object has no parent, so the climb ends without a match.
        return null;
    }

    /**
     * Loads one object by id with the same visibility rule and English name, description and
     * parent-name joins as the search, leaving widget_type and columns empty; it returns null when
     * no row qualifies.
     */
    private AdvancedSearchDTO getBODetails(Long repid) {
        Long userId = SecurityUtils.loggedInUser().getId();
        String repDetails = "SELECT mo.id                             id,\r\n" +
                "       name_locale.PROPERTY_VALUE        name,\r\n" +
                "       mo.obj_type                       TYPE,\r\n" +
                "       description_locale.PROPERTY_VALUE description,\r\n" +
                "       parent_locale.PROPERTY_VALUE      parent_name,\r\n" +
                "       parent_locale.META_OBJECT_ID      parent_id,\r\n" +
                "       mo.created_date                   created_date,\r\n" +
                "       mo.last_modified_date             updated_date,\r\n" +
                "       u.login                           updated_by,\r\n" +
                "       created.login                     created_by,\r\n" +
                "       ''                widget_type,\r\n" +
                "\t\t  '' \t\t\t\t\t\t\t\tcolumns\r\n" +
                "  FROM orb_meta_object          mo,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT description_locale,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT name_locale,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT parent_locale,\r\n" +
                "       orb_user                 u,\r\n" +
                "       orb_user                 created\r\n" +
                " WHERE     description_locale.META_OBJECT_ID = mo.id\r\n" +
                "       AND parent_locale.META_OBJECT_ID = mo.parent_id\r\n" +
                "       AND name_locale.META_OBJECT_ID = mo.id\r\n" +
                "       AND name_locale.PROPERTY_KEY = 'name'\r\n" +
                "       AND parent_locale.PROPERTY_KEY = 'name'\r\n" +
                "       AND description_locale.PROPERTY_KEY = 'description'\r\n" +
                "       AND name_locale.Locale = 'en'\r\n" +
                "       AND parent_locale.Locale = 'en'\r\n" +
                "       AND description_locale.Locale = 'en'\r\n" +
                "       And created.id = mo.created_by\r\n" +
                "       AND mo.last_modified_by = u.id\r\n" +
                "       And (mo.id in (select mos.meta_object_id from orb_meta_object_security mos where mos.role_id in(select ur.role_id from orb_user u , orb_user_role ur where u.id = ur.user_id and u.id =?) or mos.user_id = ?) or mo.created_by = ?)\r\n" +
                "       And mo.id = ?";

        // Bind order: the user id for the role subquery, the direct security row and the creator,
        // then the object id.
        List<AdvancedSearchDTO> report = jdbcTemplate.query(repDetails,
                new Object[]{userId,userId,userId, repid}, new BeanPropertyRowMapper(AdvancedSearchDTO.class));
        // Only the first row is used; an empty result becomes null for the caller to skip.
        if(report.size() > 0){
            return report.get(0);
        }
        return null;
    }

    /**
     * Same lookup as getBODetails but also requires a report_type property row, whose value fills
     * widget_type; an object without that property yields null.
     */
    private AdvancedSearchDTO getReptDetails(Long repid) {
        Long userId = SecurityUtils.loggedInUser().getId();
        String repDetails = "SELECT mo.id                             id,\r\n" +
                "       name_locale.PROPERTY_VALUE        name,\r\n" +
                "       mo.obj_type                       TYPE,\r\n" +
                "       description_locale.PROPERTY_VALUE description,\r\n" +
                "       parent_locale.PROPERTY_VALUE      parent_name,\r\n" +
                "       parent_locale.META_OBJECT_ID      parent_id,\r\n" +
                "       mo.created_date                   created_date,\r\n" +
                "       mo.last_modified_date             updated_date,\r\n" +
                "       u.login                           updated_by,\r\n" +
                "       created.login                     created_by,\r\n" +
                "       pf.PROPERTY_VALUE                 widget_type,\r\n" +
                "\t\t  '' \t\t\t\t\t\t\t\tcolumns\r\n" +
                "  FROM orb_meta_object          mo,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT description_locale,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT name_locale,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT parent_locale,\r\n" +
                "       orb_user                 u,\r\n" +
                "       orb_user                 created,\r\n" +
                "       ORB_PROPERTIES_FLAT      pf\r\n" +
                " WHERE     description_locale.META_OBJECT_ID = mo.id\r\n" +
                "       AND parent_locale.META_OBJECT_ID = mo.parent_id\r\n" +
                "       AND name_locale.META_OBJECT_ID = mo.id\r\n" +
                "       AND name_locale.PROPERTY_KEY = 'name'\r\n" +
                "       AND parent_locale.PROPERTY_KEY = 'name'\r\n" +
                "       AND description_locale.PROPERTY_KEY = 'description'\r\n" +
                "       AND name_locale.Locale = 'en'\r\n" +
                "       AND parent_locale.Locale = 'en'\r\n" +
                "       AND description_locale.Locale = 'en'\r\n" +
                "       AND pf.PROPERTY_KEY = 'report_type'\r\n" +
                "       AND pf.META_OBJECT_ID = mo.id\r\n" +
                "       And created.id = mo.created_by\r\n" +
                "       AND mo.last_modified_by = u.id\r\n" +
                "       And (mo.id in (select mos.meta_object_id from orb_meta_object_security mos where mos.role_id in(select ur.role_id from orb_user u , orb_user_role ur where u.id = ur.user_id and u.id =?) or mos.user_id = ?) or mo.created_by = ?)\r\n" +
                "       And mo.id = ?";

        // Same bind order as getBODetails: three user ids, then the object id.
        List<AdvancedSearchDTO> report = jdbcTemplate.query(repDetails,
                new Object[]{userId,userId,userId, repid}, new BeanPropertyRowMapper(AdvancedSearchDTO.class));
        if(report.size() > 0){
            return report.get(0);
        }
        return null;
       }


    /**
     * Store-read entry point for the objects related to the one whose id arrives in newValue.
     */
    @ExtDirectMethod(ExtDirectMethodType.STORE_READ)
    public ExtDirectStoreResult<AdvancedSearchDTO> getRelatedReports(@RequestParam(value ="newValue", required = false) Long id ) throws DataSourceConnectionFailedException {
        return new ExtDirectStoreResult<>(findRelatedReports(id));
    }

    /**
     * Picks the lookup from the object's properties and type, and can recurse through
     * getDashboardRelated when the object is a dashboard.
     */
    private List<AdvancedSearchDTO> findRelatedReports(Long id) {

        MetaObject obj = metaObjectRepository.getOne(id);
        JdbcTemplate jdbcTemplate = new JdbcTemplate(datasource);
        Long userId = SecurityUtils.loggedInUser().getId();

        List<AdvancedSearchDTO> reports = new ArrayList<AdvancedSearchDTO>();
        // Lists objects of type 13 that inherit from the bound id, are visible to the user and
        // have a report_type property; the bind order is three user ids, then the inherited id.
        String sql = "SELECT mo.id                             id,\r\n" +
                "       name_locale.PROPERTY_VALUE        name,\r\n" +
                "       mo.obj_type                       TYPE,\r\n" +
                "       description_locale.PROPERTY_VALUE description,\r\n" +
                "       parent_locale.PROPERTY_VALUE      parent_name,\r\n" +
                "       parent_locale.META_OBJECT_ID      parent_id,\r\n" +
                "       mo.created_date                   created_date,\r\n" +
                "       mo.last_modified_date             updated_date,\r\n" +
                "       u.login                           updated_by,\r\n" +
                "       created.login                     created_by,\r\n" +
                "       pf.PROPERTY_VALUE                 widget_type,\r\n" +
                "\t\t  '' \t\t\t\t\t\t\t\tcolumns\r\n" +
                "  FROM orb_meta_object          mo,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT description_locale,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT name_locale,\r\n" +
                "       ORB_LOCALIZEDSTRING_FLAT parent_locale,\r\n" +
                "       orb_user                 u,\r\n" +
                "       orb_user                 created,\r\n" +
                "       ORB_PROPERTIES_FLAT      pf\r\n" +
                " WHERE     description_locale.META_OBJECT_ID = mo.id\r\n" +
                "       AND parent_locale.META_OBJECT_ID = mo.parent_id\r\n" +
                "       AND name_locale.META_OBJECT_ID = mo.id\r\n" +
                "       AND name_locale.PROPERTY_KEY = 'name'\r\n" +
                "       AND parent_locale.PROPERTY_KEY = 'name'\r\n" +
                "       AND description_locale.PROPERTY_KEY = 'description'\r\n" +
                "       AND name_locale.Locale = 'en'\r\n" +
                "       AND parent_locale.Locale = 'en'\r\n" +
                "       AND description_locale.Locale = 'en'\r\n" +
                "       AND pf.PROPERTY_KEY = 'report_type'\r\n" +
                "       AND pf.META_OBJECT_ID = mo.id\r\n" +
                "       And created.id = mo.created_by\r\n" +
                "       AND mo.last_modified_by = u.id\r\n" +
                "       And (mo.id in (select mos.meta_object_id from orb_meta_object_security mos where mos.role_id in(select ur.role_id from orb_user u , orb_user_role ur where u.id = ur.user_id and u.id =?) or mos.user_id = ?) or mo.created_by = ?)\r\n" +
                "       AND mo.obj_type IN (13)\r\n" +
                "       And mo.inherited_meta_obj_id = ?";
        // The dashboard check runs first, so a dashboard goes through getDashboardRelated whatever
        // its obj_type. A report is matched by its inherited object's id, so objects sharing that
        // source are returned; a category is matched by its own id. Any other type leaves the
        // empty list.
        if(obj.getChildProperties().containsKey("report_type") && obj.getChildProperties().get("report_type").equals("dashboard")){
            reports = getDashboardRelated(obj.getId());
        } else if(obj.getObjType() == MetaObjectType.REPORT.getCode()){
            reports = jdbcTemplate.query(sql,
                    new Object[]{userId, userId, userId, obj.getInheritedMetaObject().getId()}, new BeanPropertyRowMapper(AdvancedSearchDTO.class));
       } else if(obj.getObjType() == MetaObjectType.CATEGORY.getCode()){
            reports = jdbcTemplate.query(sql,
                    new Object[]{userId, userId, userId, obj.getId()}, new BeanPropertyRowMapper(AdvancedSearchDTO.class));
        }
        return reports;
    }

    /**
     * Follows dashboard → group → part meta object → dashboard_part → report and collects each
     * report's inherited id, then gathers related objects for each of those ids.
     */
    private List<AdvancedSearchDTO> getDashboardRelated(Long id) {
        List<AdvancedSearchDTO> reports = new ArrayList<AdvancedSearchDTO>();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(datasource);
        String dbPartsQuery = "select report.inherited_meta_obj_id from orb_meta_object dashboard,orb_meta_object dashboard_group,orb_meta_object dashboard_partmo, \r\n" +
                "orb_dashboard_part dashboard_part, orb_meta_object report\r\n" +
                "where dashboard.id = ?\r\n" +
                "and dashboard.id = dashboard_group.parent_id\r\n" +
                "and dashboard_group.id = dashboard_partmo.parent_id\r\n" +
                "and dashboard_partmo.id = dashboard_part.id\r\n" +
                "and dashboard_part.report_id = report.id";
        List<Long> partsIds = jdbcTemplate.query(dbPartsQuery,
                new Object[]{ id }, new RowMapper<Long>() {
            @Override
            public Long mapRow(ResultSet rs, int rowNum) throws SQLException {
                // wasNull turns a SQL NULL into a Java null instead of the 0 that getLong returns,
                // so the loop below can skip it.
                long inheritedId = rs.getLong(1);
                return rs.wasNull() ? null : inheritedId;
            }
        });
        // The HashSet ensures each inherited id is queried once. Because findRelatedReports is
        // called again, a part whose inherited object is itself a dashboard is expanded in turn.
        for(final Long partId: new HashSet<Long>(partsIds)){
            // Reports without an inherited object yield null ids and add nothing.
            if (partId == null) {
                continue;
            }
            reports.addAll(findRelatedReports(partId));
        }
        return reports;
    }
/**
 * Returns the newest last_modified across the whole properties table, or null when the table is
 * empty because MAX then yields NULL; it also reassigns the shared template field.
 */
@ExtDirectMethod
public Date getLastRefreshTime(){
    jdbcTemplate =  new JdbcTemplate(datasource);
    return jdbcTemplate.queryForObject("select max(last_modified) from ORB_PROPERTIES_FLAT", Date.class);
}

}
