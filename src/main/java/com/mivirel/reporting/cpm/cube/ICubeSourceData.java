/*
 * Contract that a cube's source system implements. It fetches GL daily conversion rates and
 * journal or sub-ledger drill-down data through a source connection passed in by the caller. It
 * also lists or downloads journal attachments, and those two calls take only a DTO, so any
 * connection they need has to come from it. Every method answers with a result map rather than a
 * typed object.
 */
package com.mivirel.reporting.cpm.cube;

import com.mivirel.reporting.cpm.dto.GLDailyRateDTO;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDownloadDto;
import com.mivirel.reporting.cpm.dto.JournalAttachmentDto;
import com.mivirel.reporting.cpm.dto.JournalDrillDownDto;
import com.mivirel.reporting.cpm.dto.SubLedgerDrillDownDto;
import com.mivirel.reporting.domain.metaobjects.business.MetaObject;

import java.util.List;
import java.util.Map;

public interface ICubeSourceData {

	Map<String, Object> getGLDailyRates(MetaObject sourceDataConnection, GLDailyRateDTO glDailyrateDTO);

	Map<String, Object> processJournalDrillDown(MetaObject sourceDataConnection,List<JournalDrillDownDto> journalDrillDownDto, Long cubeId);

	Map<String, Object> processSubLedgerDrillDown(MetaObject sourceDataConnection, List<SubLedgerDrillDownDto> subLedgerDownDtoList, Long cubeId);
	
	Map<String, Object> getJournalAttachmentFiles(JournalAttachmentDto journalAttachmentDto);

	Map<String, Object> getJournalAttachments(JournalAttachmentDownloadDto journalAttachmentDownloadDto);
}
