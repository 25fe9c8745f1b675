/*
 * Reformats one cell value as text according to its data type: dates stored as yyyy-MM-dd are
 * re-rendered with a SimpleDateFormat pattern, and integer or decimal text is parsed as a double
 * and rendered with a DecimalFormat pattern. Callers set the value, format string and data type
 * through the setters, then call format(). Any other data type, a blank value or a failed parse
 * returns the value unchanged, with failures only logged.
 */
package com.mivirel.reporting.xslt;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OrbitDataFormatter
{

    private final Logger logger = LoggerFactory.getLogger(OrbitDataFormatter.class);

    private String columnValue;
    private String columnName;
    private String formatString;
    private String dataType;

    public OrbitDataFormatter()
    {
    }

    public String getColumnValue()
    {
        return columnValue;
    }

    public void setColumnValue(String columnValue)
    {
        this.columnValue = columnValue;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public void setColumnName(String columnName)
    {
        this.columnName = columnName;
    }

    public String getFormatString()
    {
        return formatString;
    }

    public void setFormatString(String formatString)
    {
        this.formatString = formatString;
    }

    public String getDataType()
    {
        return dataType;
    }

    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }


    /**
     * The data type must be set first, since switching on a null string throws
     * NullPointerException; matching is exact and case-sensitive.
     */
    public String format()
    {
        String output = this.columnValue;
        switch (dataType)
        {
            case "DATE":
                try
                {
                    // A null value throws here and is caught below, so format() returns null.
                    if (columnValue.trim().length() > 0)
                    {
                        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd");
                        // Parsing is lenient by default, so input such as 2023-02-30 rolls over to
                        // a later date instead of failing.
                        Date currentDate = currentFormat.parse(columnValue);
                        SimpleDateFormat formatToBeConverted = new SimpleDateFormat(formatString);
                        output = formatToBeConverted.format(currentDate);
                    }
                }
                catch (Exception ex)
                {
                    logger.error("columnValue : {}", columnValue);
                    logger.error("formatString : {}", formatString);
                    logger.error("Error : {}", ex.toString());
                }
                break;
            case "INTEGER":
            case "DECIMAL":
                if (columnValue != null && columnValue.trim().length() > 0)
                {
                    output = this.columnValue;
                    // '@' in the format string stands for the '#' digit placeholder
                    formatString = StringUtils.replace(formatString, "@", "#");
                    // A trailing percent is quoted so DecimalFormat prints it literally instead of
                    // multiplying by 100, e.g. "#.#%" becomes "#.# '%'" and 0.5 prints "0.5 %".
                    // Both rewrites change the field itself, but a repeat call leaves it as is
                    // because the pattern then ends with a quote.
                    if (formatString != null && formatString.endsWith("%"))
                    {
                        formatString = formatString.replaceAll("%", " '%'");
                    }
                    try
                    {
                        // Non-numeric text fails here and the raw value is returned.
                        double target = Double.parseDouble(columnValue);
                        NumberFormat formatter = null;
                        try
                        {
                            // An invalid pattern fails here, leaving the raw value as output.
                            formatter = new DecimalFormat(formatString);
                            output = formatter.format(target);
                        }
                        catch (Exception e)
                        {
                            logger.error("Error : {}", e.toString());
                        }
                    }
                    catch (Exception ex)
                    {
                        logger.error("columnValue : {}", columnValue);
                        logger.error("formatString : {}", formatString);
                        logger.error("Error : {}", ex.toString());
                    }
                }
                break;
            default:
                break;
        }
        return output;
    }
}
