/*
 * Repository for custom chart widgets, with DTO projections for listing and single lookup, plus
 * finders by marketplace key.
 */
package com.mivirel.reporting.repositories;

import com.mivirel.reporting.domain.metaobjects.report.CustomWidget;
import com.mivirel.reporting.dto.CustomWidgetDTO;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface CustomWidgetRepository extends JpaRepository<CustomWidget, Long> {

    /**
     * The listing leaves out chartSourceCode and cssCode, so it uses the shorter DTO constructor.
     */
    @Query("select new com.mivirel.reporting.dto.CustomWidgetDTO(w.id,w.properties,w.chartLibrary,w.cdnPath,w.group,w.iconCls,w.axis,w.objVersion,w.marketPlaceWidgetkey,w.base64Icon,w.iconFileName,w.sourceLanguage) from CustomWidget w")
    List<CustomWidgetDTO> findAllWidgets();

    /**
     * Returns the full DTO including source and CSS, or null when no widget has the id.
     */
    @Query("select new com.mivirel.reporting.dto.CustomWidgetDTO(w.id,w.properties,w.chartLibrary,w.cdnPath,w.group,w.iconCls,w.axis,w.objVersion,w.chartSourceCode,w.cssCode,w.marketPlaceWidgetkey,w.base64Icon,w.iconFileName,w.sourceLanguage) from CustomWidget w where w.id=?1")
    CustomWidgetDTO findWidgetById(Long id);

    /**
     * Only widgets linked to a marketplace entry.
     */
    List<CustomWidget> findByMarketPlaceWidgetkeyIsNotNull();

    /**
     * Single-result finder, so it throws if two widgets share the key.
     */
    CustomWidget findOneByMarketPlaceWidgetkey(String marketPlaceWidgetkey);
}
