/*
 * Turns a raw prompt value from an external report request into typed values, driven by the
 * ClientParameter's component type and data type name. convertToActualValue returns a List for
 * multi-value components and a single object otherwise. convertToCommaSeparatedValue follows the
 * same branches but joins the outcome into one comma-separated string. Both accept value either as
 * a List or as a comma-joined string, and in both a null value or a null component type throws
 * NullPointerException.
 */
package com.mivirel.reporting.web.util;

import com.google.common.base.Joiner;
import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;
import com.mivirel.reporting.dto.query.ClientParameter;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("PMD.UseUtilityClass")
public class ExternalReportUtil {

    private ExternalReportUtil() {
        throw new IllegalStateException("External Report Util");
    }

    /**
     * For example, a multiselection-prompt of type INTEGER with value "1,,3" gives [1, 3] as
     * Longs, while a single-valued INTEGER parameter with "7" gives 7L.
     */
    public static Object convertToActualValue(Object value, ClientParameter clientParameter) {
        // These three component kinds carry several values, so this branch always returns a list.
        if (clientParameter.getComponentType().equals("multiselection-prompt")
                || clientParameter.getComponentType().equals("daterange-single")
                || clientParameter.getComponentType().equals("numberrange-single")) {
            String[] vals = null;
            // List elements become strings first so both input shapes share one conversion loop; a
            // null element throws here.
            if (value instanceof List<?>) {
                List<Object> objs = (List<Object>) value;
                vals = new String[objs.size()];
                for (int i = 0; i < objs.size(); i++) {
                    vals[i] = objs.get(i).toString();
                }
            } else {
                // String.split drops trailing empty pieces, so "1,2," yields two pieces.
                vals = value.toString().split(",");
            }

            List<Object> listVals = new ArrayList<>();
            for (int i = 0; i < vals.length; i++) {
                Object val = null;
                // Dates stay as the strings received; nothing here parses or checks them.
                if ("DATE".equals(clientParameter.getType().getName())
                        || "DATETIME".equals(clientParameter.getType().getName())) {
                    val = vals[i];
                } else {
                    if ("DECIMAL".equals(clientParameter.getType().getName())) {
                        String objValue = vals[i];
                        // Blank pieces leave val null for DECIMAL, INTEGER and STRING, while DATE,
                        // DATETIME and unlisted types keep blank pieces as they are.
                        if (StringUtils.isNotBlank(objValue)) {
                            // Double.parseDouble trims surrounding whitespace itself, so " 2.5"
                            // parses to 2.5.
                            val = Double.parseDouble(vals[i]);
                        }
                    } else if ("INTEGER".equals(clientParameter.getType().getName())) {
                        String objValue = vals[i];
                        if (StringUtils.isNotBlank(objValue)) {
                            // Long.parseLong does not trim: "1, 2" throws NumberFormatException on
                            // " 2".
                            val = Long.parseLong(vals[i]);
                        }
                    } else if ("STRING".equals(clientParameter.getType().getName())) {
                        String objValue = vals[i];
                        if (StringUtils.isNotBlank(objValue)) {
                            val = vals[i];
                        }
                    } else {
                        val = vals[i];
                    }
                }
                listVals.add(val);
                // Runs after every add and removes the null just added, so only non-blank numbers
                // and strings remain.
                Iterables.removeIf(listVals, Predicates.isNull());
            }
            return listVals;
        }else {
            // Single-valued components: a List passes through unchanged without element
            // conversion, while other values are parsed by type.
            Object val = null;
            if ("DATE".equals(clientParameter.getType().getName())
                    || "DATETIME".equals(clientParameter.getType().getName())) {
                if (value instanceof List<?>) {
                    // The cast is unchecked; the list is returned with whatever element types it
                    // holds.
                    val = (List<String>) value;
                } else {
                    val = value.toString();
                }
            } else {
                if ("DECIMAL".equals(clientParameter.getType().getName())) {
                    if (value instanceof List<?>) {
                        List<Double> objs = (List<Double>) value;
                        val = objs;
                    } else {
                        val = Double.parseDouble(value.toString());
                    }
                } else if ("INTEGER".equals(clientParameter.getType().getName())) {
                    if (value instanceof List<?>) {
                        List<Integer> objs = (List<Integer>) value;
                        val = objs;
                    } else {
                        val = Long.parseLong(value.toString());
                    }
                } else if ("STRING".equals(clientParameter.getType().getName())) {
                    if (value instanceof List<?>) {
                        val = (List<String>) value;
                    } else {
                        val = value.toString();
                    }
                }
            }
            // For type names other than DATE, DATETIME, DECIMAL, INTEGER and STRING, val is still
            // null, so the method returns null.
            return val;
        }
    }

    /**
     * Same dispatch as convertToActualValue, but every outcome is rendered as text; blank pieces
     * are not skipped here, so a blank INTEGER or DECIMAL piece throws NumberFormatException.
     */
    public static String convertToCommaSeparatedValue(Object value, ClientParameter clientParameter) {
        String result = "";
        if (clientParameter.getComponentType().equals("multiselection-prompt")
                || clientParameter.getComponentType().equals("daterange-single")
                || clientParameter.getComponentType().equals("numberrange-single")) {
            String[] vals = null;
            if (value instanceof List<?>) {
                List<Object> objs = (List<Object>) value;
                vals = new String[objs.size()];
                for (int i = 0; i < objs.size(); i++) {
                    vals[i] = objs.get(i).toString();
                }
            } else {
                vals = value.toString().split(",");
            }

            List<Object> listVals = new ArrayList<Object>();
            for (int i = 0; i < vals.length; i++) {
                Object val = null;
                if ("DATE".equals(clientParameter.getType().getName())
                        || "DATETIME".equals(clientParameter.getType().getName())) {
                    val = vals[i];
                } else {
                    if ("DECIMAL".equals(clientParameter.getType().getName())) {
                        try {
                            // Integer is tried first so whole numbers keep no decimal point:
                            // "5,2.50" becomes "5,2.5".
                            val = Integer.parseInt(vals[i]);
                        } catch (NumberFormatException e) {
                            val = Double.parseDouble(vals[i]);
                        }
                    } else if ("INTEGER".equals(clientParameter.getType().getName())) {
                        val = Long.parseLong(vals[i]);
                    } else {
                        val = vals[i];
                    }
                }
                listVals.add(val);
            }
            // Joiner writes each value's toString separated by bare commas, with no spaces.
            result = Joiner.on(",").join(listVals);
        } else {
            Object val = null;
            if ("DATE".equals(clientParameter.getType().getName())
                    || "DATETIME".equals(clientParameter.getType().getName())) {
                if (value instanceof List<?>) {
                    // Lists are joined as they are, whatever their element types.
                    val = Joiner.on(",").join((List<String>) value);
                } else {
                    val = value.toString();
                }
            } else {
                if ("DECIMAL".equals(clientParameter.getType().getName())) {
                    if (value instanceof List<?>) {
                        val = Joiner.on(",").join((List<Double>) value);
                    } else {
                        try {
                            // Values beyond int range fall through to Double, whose text switches
                            // to exponent form: "3000000000" becomes "3.0E9".
                            val = Integer.parseInt(value.toString());
                        } catch (NumberFormatException e) {
                            val = Double.parseDouble(value.toString());
                        }
                    }
                } else if ("INTEGER".equals(clientParameter.getType().getName())) {
                    if (value instanceof List<?>) {
                        val = Joiner.on(",").join((List<Integer>) value);
                    } else {
                        val = Long.parseLong(value.toString());
                    }
                } else if ("STRING".equals(clientParameter.getType().getName())) {
                    if (value instanceof List<?>) {
                        val = Joiner.on(",").join((List<String>) value);
                    } else {
                        val = value.toString();
                    }
                } else if (value instanceof List<?>) {
                    val = Joiner.on(",").join((List<?>) value);
                } else {
                    val = value.toString();
                }
            }
            // val is never null here, because every branch above assigns it.
            result = val.toString();
        }
        return result;
    }

}
