/*
 * Answers formula lookups against period and segment lists that callers pass in, and sorts formula
 * text into kinds by its function name. Each public period or segment getter logs its inputs and
 * hands a string from GLSenseFormulaEnum to a private lookup. The lookup scans for the matching
 * entry and picks the field whose enum value equals that string. The isGLSense… checks test for a
 * function name after the "=_XLL." prefix, or anywhere in the text for isGLSenseFormula. No state
 * is kept between calls apart from the logger, and the lists are only read.
 */
package com.mivirel.reporting.cpm.function;

import com.mivirel.reporting.cpm.dto.PeriodDto;
import com.mivirel.reporting.cpm.dto.SegmentValuesDto;
import com.mivirel.reporting.cpm.dto.SegmentsDto;
import com.mivirel.reporting.cpm.enums.GLSenseFormulaEnum;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class GLSenseFunctions {

    private static final Logger LOGGER = LoggerFactory.getLogger(GLSenseFunctions.class);

    public Long getPeriodNumber(String periodName, List<PeriodDto> periodList) {
        LOGGER.info("Getting period number for period name : {}", periodName);
        return getPeriodInfo(periodName, periodList, GLSenseFormulaEnum.GETPERIODNUM.value());
    }
    
    public Long getPeriodQuarter(String periodName, List<PeriodDto> periodList) {
        LOGGER.info("Getting period quarter for period name : {}", periodName);
        return getPeriodInfo(periodName, periodList, GLSenseFormulaEnum.GETPERIODQUARTER.value());
    }
    
    public Long getPeriodYear(String periodName, List<PeriodDto> periodList) {
        LOGGER.info("Getting period year for period name : {}", periodName);
        return getPeriodInfo(periodName, periodList, GLSenseFormulaEnum.GETPERIODYEAR.value());
    }
    
    /**
     * Returns the name offIndex positions away from the first entry named period, and a negative
     * offset walks backwards. For names [P1, P2, P3], period P2 with offIndex -1 gives index 0, so
     * the result is P1. If no name matches, the search falls back to index 0, so offIndex 2 gives
     * P3. Any index outside the list makes List.get throw IndexOutOfBoundsException.
     */
    public String getOffsetPeriodName(String period, int offIndex, List<PeriodDto> periodList) {
            int foundIndex = 0;
            for (int i = 0; i<periodList.size(); i++) {
                    if (periodList.get(i).getPeriodName().equals(period)) {
                            foundIndex = i;
                            break;
                    }
            }
            
            period = periodList.get(foundIndex + offIndex).getPeriodName();
            return period;
    }
    
    /**
     * Uses the first entry whose name matches. If none matches, the entry at index 0 is used, and
     * an empty list throws IndexOutOfBoundsException. An infoType outside the three period values
     * returns null.
     */
    private Long getPeriodInfo(String periodName, List<PeriodDto> periodList, String infoType) {
        Long periodInfo = null;
        int foundIndex = 0;
        for (int i= 0; i<periodList.size(); i++) {
            if (periodList.get(i).getPeriodName().equals(periodName)) {
                foundIndex = i;
                break;
            }
        }
        // The comparison is on the enum's string value, so callers must pass value() strings and
        // not enum constants.
        if (GLSenseFormulaEnum.GETPERIODNUM.value().equals(infoType)) {
            periodInfo = periodList.get(foundIndex).getPeriodNum();
        } else if (GLSenseFormulaEnum.GETPERIODQUARTER.value().equals(infoType)) {
            periodInfo = periodList.get(foundIndex).getQuarterNum();
        } else if (GLSenseFormulaEnum.GETPERIODYEAR.value().equals(infoType)) {
            periodInfo = periodList.get(foundIndex).getPeriodYear();
        }
        
        return periodInfo;
    }

    public String getSegmentDescription(String segmentName, String segmentValue, List<SegmentsDto> segmentList) {
        LOGGER.info("Getting segment description for segment name : {}, segment value : {}", segmentName,
                segmentValue);
        return getSegmentInfo(segmentName, segmentValue, segmentList, GLSenseFormulaEnum.GETSEGMENTDESC.value());

    }
    
    public String getSegmentEnabledFlag(String segmentName, String segmentValue, List<SegmentsDto> segmentList) {
        LOGGER.info("Getting segment Enabled Flag for segment name : {}, segment value : {}", segmentName,
                segmentValue);
        return getSegmentInfo(segmentName, segmentValue, segmentList, GLSenseFormulaEnum.GETSEGMENTENABLEDFLAG.value());

    }
    
    public String getSegmentSummaryFlag(String segmentName, String segmentValue, List<SegmentsDto> segmentList) {
        LOGGER.info("Getting segment summary flag for segment name : {}, segment value : {}", segmentName,
                segmentValue);
        return getSegmentInfo(segmentName, segmentValue, segmentList, GLSenseFormulaEnum.GETSEGMENTSUMMARYFLAG.value());

    }
    
    public String getPreviousSegment(String segmentName, String segmentValue, List<SegmentsDto> segmentList) {
        LOGGER.info("Getting previous segment for segment name : {}, segment value : {}", segmentName,
                segmentValue);
        return getSegmentInfo(segmentName, segmentValue, segmentList, GLSenseFormulaEnum.GETPREVIOUSSEGMENT.value());
    }
    
    public String getNextSegment(String segmentName, String segmentValue, List<SegmentsDto> segmentList) {
        LOGGER.info("Getting next segment for segment name : {}, segment value : {}", segmentName,
                segmentValue);
        return getSegmentInfo(segmentName, segmentValue, segmentList, GLSenseFormulaEnum.GETNEXTSEGMENT.value());
    }
    
    /**
     * Only the first SegmentsDto with a matching name is searched. If segmentValue is not in its
     * values, null is returned there, and later segments with the same name are never examined. An
     * unknown segment name also gives null, as does a matched value with an infoType outside the
     * five handled ones.
     */
    private String getSegmentInfo(String segmentName, String segmentValue, List<SegmentsDto> segmentList, String infoType ) {
        String segmentInfo = null;
        for (SegmentsDto segmentDto : segmentList) {
            if (segmentDto.getSegmentName().equals(segmentName)) {
                List<SegmentValuesDto> segmentValuesDtoList = segmentDto.getSegmentValues();
                for (int i = 0; i < segmentValuesDtoList.size(); i++) {
                    SegmentValuesDto segmentValDto = segmentValuesDtoList.get(i);
                    if (segmentValDto.getSegmentValue().equals(segmentValue)) {
                        if (GLSenseFormulaEnum.GETSEGMENTDESC.value().equals(infoType)) {
                            segmentInfo = segmentValDto.getDescription();
                            return segmentInfo;
                        } else if (GLSenseFormulaEnum.GETSEGMENTENABLEDFLAG.value().equals(infoType)) {
                            segmentInfo = segmentValDto.getEnabledFlag();
                            return segmentInfo;
                        } else if (GLSenseFormulaEnum.GETSEGMENTSUMMARYFLAG.value().equals(infoType)) {
                            segmentInfo = segmentValDto.getSummaryFlag();
                            return segmentInfo;
                        } else if (GLSenseFormulaEnum.GETPREVIOUSSEGMENT.value().equals(infoType)) {
                                // At the first position the value itself comes back. For values
                                // [100, 200, 300], asking for the one before 200 gives 100, and
                                // asking for the one before 100 gives 100.
                                segmentInfo = (i>0) ? segmentValuesDtoList.get(i-1).getSegmentValue() : segmentValue;
                                return segmentInfo;
                        } else if (GLSenseFormulaEnum.GETNEXTSEGMENT.value().equals(infoType)) {
                                // At the last position the value itself comes back: for [100, 200,
                                // 300], the one after 300 is 300. This branch relies on the shared
                                // return that follows.
                                segmentInfo = (i < segmentValuesDtoList.size() - 1) ? segmentValuesDtoList.get(i+1).getSegmentValue() : segmentValue;
                        }
                        return segmentInfo;
                    }
                }
                return segmentInfo;
            }
        }
        return segmentInfo;
    }
    
    /**
     * Matches a function name anywhere in the text, so a call nested inside a larger expression
     * still counts. A null formula throws NullPointerException. The period number, quarter and
     * year names are not listed here.
     */
    public Boolean isGLSenseFormula(String formula) {
        Boolean isGLSenseFormula = false;
        if (formula.contains(GLSenseFormulaEnum.GETBALANCE.value()) || 
                formula.contains(GLSenseFormulaEnum.GETPERIOD.value())||
                formula.contains(GLSenseFormulaEnum.GETSEGMENTDESC.value())||
                formula.contains(GLSenseFormulaEnum.GETSEGMENTSUMMARYFLAG.value())||
                formula.contains(GLSenseFormulaEnum.GETSEGMENTENABLEDFLAG.value())||
                formula.contains(GLSenseFormulaEnum.GETNEXTSEGMENT.value())||
                formula.contains(GLSenseFormulaEnum.GETPREVIOUSSEGMENT.value())) {
            isGLSenseFormula = true;
        }
        return isGLSenseFormula;
    }
    /**
     * Starts as true and turns false only for the listed prefixes. Any other text, including text
     * with no GL function at all, is reported as a balance formula.
     */
    public Boolean isGLSenseBalanceFormula(String formula){
    	Boolean isBalanceFormula = true;
    	if(formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETPERIOD.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETSEGMENTDESC.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETSEGMENTSUMMARYFLAG.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETSEGMENTENABLEDFLAG.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETNEXTSEGMENT.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETPREVIOUSSEGMENT.value())
    			){
    		isBalanceFormula = false;
    	}
    	return isBalanceFormula;
    }
    /**
     * Unlike isGLSenseFormula, this needs the function name right after "=_XLL." at the start, so
     * a nested call does not match.
     */
    public Boolean isGLSenseSegmentFormula(String formula){
        Boolean isSegmentFormula = false;
    	if(formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETSEGMENTDESC.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETSEGMENTSUMMARYFLAG.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETSEGMENTENABLEDFLAG.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETNEXTSEGMENT.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETPREVIOUSSEGMENT.value())
    			){
    		isSegmentFormula = true;
    	}
    	return isSegmentFormula;
    }
    /**
     * Covers the period lookups, and GETPERIOD is checked alongside its number, quarter and year
     * variants.
     */
    public Boolean isGLSensePeriodFormula(String formula){
        Boolean isPeriodFormula = false;
    	if(formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETPERIOD.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETPERIODNUM.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETPERIODQUARTER.value())||
    			formula.startsWith("=_XLL."+GLSenseFormulaEnum.GETPERIODYEAR.value())
    			){
    		isPeriodFormula = true;
    	}
    	return isPeriodFormula;
    }
}
