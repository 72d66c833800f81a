package com.torrotix.ubuild.web.controller;

import com.torrotix.air.i18n.TranslateMessage;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ubuild.web.util.FormErrors;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public final class Form {

    protected static List<String> getParameterNames(HttpServletRequest request) {
        return Collections.list(request.getParameterNames());
    }

    public static String get(HttpServletRequest request, String param) {
        String value = request.getParameter(param);
        return normalizeAndTrimToNull(value);
    }

    public static String getOrDefault(HttpServletRequest request, String param, String defaultValue) {
        String value = request.getParameter(param);
        value = normalizeAndTrimToNull(value);

        return (value == null ? defaultValue : value);
    }

    public static String[] getValues(HttpServletRequest request, String param) {
        return request.getParameterValues(param);
    }

    public static boolean isClicked(HttpServletRequest request, String param) {
        return (get(request, param) != null);
    }

    public static boolean isSelected(HttpServletRequest request, String param) {
        return (get(request, param) != null);
    }

    /**
     * Retrieves an Id value from a request and parses it into a Long value.
     *
     * @param request The request.
     * @param param The name of the parameter to use.
     * @return A Long value based on the parameter's string value.
     */
    public static Long getId(HttpServletRequest request, String param) {
        return getLong(request, param);
    }

    /**
     * Retrieves an UUID value from a request and parses it into a UUID value.
     *
     * @param request The request.
     * @param param The name of the parameter to use.
     * @return A UUID value based on the parameter's string value.
     */
    public static UUID getUUID(HttpServletRequest request, String param) {
        String value = get(request, param);
        return value == null ? null : UUID.fromString(value);
    }

    /**
     * Retrieves an Id values from a request and parses it into a Long array value.
     *
     * @param request The request.
     * @param param The name of the parameters to use.
     * @return A Long array based on the parameter's string values.
     */
    public static Long[] getIds(HttpServletRequest request, String param) {
        String[] idstrings = getValues(request, param);
        ArrayList<Long> ids = new ArrayList<Long>();
        if (idstrings != null) {
            for (String idstring : idstrings) {
                if (idstring != null) {
                    try {
                        ids.add(Long.valueOf(idstring));
                    }
                    catch (NumberFormatException ignore) { }
                }
            }
        }
        Long[] idsArray = new Long[ids.size()];
        ids.toArray(idsArray);
        return idsArray;
    }

    /**
     * Retrieves array of Id values from a comma delimited request value.
     *
     * @param request The request.
     * @param param The name of the parameters to use.
     * @return A Long array based on the parameter's string values.
     */
    public static Long[] getIdArray(HttpServletRequest request, String param) {
        String s = Form.get(request, param);

        Long[] ids = new Long[0];
        if (!StringUtil.isEmpty(s)) {
            String[] idStrings = s.split(",");
            List<Long> idList = new ArrayList<Long>();
            for (int i = 0; i < idStrings.length; i++) {
                try {
                    idList.add(Long.valueOf(idStrings[i].trim()));
                }
                catch (NumberFormatException ignore) { }
            }
            ids = idList.toArray(new Long[idList.size()]);
        }

        return ids;
    }

    public static Integer getIndex(HttpServletRequest request, String param) {
        return getInteger(request, param);
    }

    public static Integer getInteger(HttpServletRequest request, String param) {
        Integer result = null;
        String value = get(request, param);
        if (value != null) {
            try {
                result = Integer.valueOf(value);
            }
            catch (NumberFormatException e) {
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns a supplied default value if no integer value if found in the request
     */
    public static Integer getInteger(HttpServletRequest request, String param, Integer defaultValue) {
        Integer result = getInteger(request, param);
        return result == null ? defaultValue : result;
    }

    public static Long getLong(HttpServletRequest request, String param) {
        Long result = null;
        String value = get(request, param);
        if (value != null) {
            try {
                result = Long.valueOf(value);
            }
            catch (NumberFormatException e) {
                result = null;
            }
        }
        return result;
    }

    public static Double getDouble(HttpServletRequest request, String param) {
        Double result = null;
        String value = get(request, param);
        if (value != null) {
            try {
                result = Double.valueOf(value);
            }
            catch (NumberFormatException e) {
                result = null;
            }
        }
        return result;
    }

    public static String getString(HttpServletRequest request, String param) {
        return get(request, param);
    }

    public static String[] getStringValues(HttpServletRequest request, String param) {
        List<String> list = new ArrayList<String>();
        String[] values = getValues(request, param);
        if (values != null) {
            for (String value2 : values) {
                String value = normalizeAndTrimToNull(value2);
                if (value != null) {
                    list.add(value);
                }
            }
        }

        return list.toArray(new String[list.size()]);
    }

    public static Set<String> getParameterNamesStartingWith(HttpServletRequest request, String prefix) {
        Set<String> result = new HashSet<String>();

        for (String paramName : getParameterNames(request)) {
            if (paramName.startsWith(prefix)) {
                result.add(paramName);
            }
        }

        return result;
    }

    public static String[] getStringValuesStartingWith(HttpServletRequest request, String prefix) {
        List<String> valueList = new ArrayList<String>();

        for (String paramName : getParameterNames(request)) {
            if (paramName.startsWith(prefix)) {
                String paramValue = getString(request, paramName);
                valueList.add(paramValue);
            }
        }

        return valueList.toArray(new String[valueList.size()]);
    }

    public static String[] getStringArray(HttpServletRequest request, String param) {
        String[] array = null;

        String value = getString(request, param);
        if (value != null) {
            array = value.split("\r\n|\n|\r");
            List<String> finalList = new ArrayList<String>(Arrays.asList(array));
            ListIterator<String> itr = finalList.listIterator();

            while (itr.hasNext()) {
                String next = itr.next().trim();

                if (next.length() == 0) {
                    itr.remove();
                }
                else {
                    itr.set(next);
                }
            }

            array = new String[finalList.size()];
            finalList.toArray(array);
        }

        return array;
    }

    public static boolean getBoolean(HttpServletRequest request, String paramName) {
        boolean result = false;
        String value = get(request, paramName);

        if ("1".equals(value) || "yes".equalsIgnoreCase(value) || Boolean.valueOf(value)) {
            result = true;
        }

        return result;
    }

    public static Date getDate(HttpServletRequest request,
            String param, String datePattern) {
        Date result = null;
        DateFormat dateFormat = null;
        if (datePattern != null) {
            dateFormat = new SimpleDateFormat(datePattern);
        }
        else {
            dateFormat = new SimpleDateFormat();
        }

        String value = get(request, param);
        if (value != null) {
            try {
                result = dateFormat.parse(value);
            }
            catch (ParseException e) {
                result = null;
            }
        }

        return result;
    }

    /**
     * Gets the password.
     * - null is valid password
     * - **** is a special mask which indicates that the current password is to be used.
     * - all other values are returned as the new password.
     *
     * @param   request         The servlet request from the browser.
     * @param   param           The POST parameter with the password.
     * @param   currentValue    The current value for the password.
     *
     * @return  The new value of the password.
     */
    public static String getPassword(HttpServletRequest request, String param, String currentValue) {
        String value = get(request, param);

        if ("****".equals(value)) {
            value = currentValue;
        }

        return value;
    }

    /**
     * Gets a password, and its confirmation.
     * - null password and null confirmation return null
     * - **** is a special mask which indicates that the current password is to be used.
     * - all other passwords are checked against their confirmation
     * - empty confirmation is invalid
     * - all other confirmations are checked against the password
     *   - same passwords are returned as the new password
     *   - different passwords are rejected
     *
     * @param   request         The servlet request from the browser.
     * @param   errors          The error object for field errors.
     * @param   param           The parameter with the password.
     * @param   currentValue    The current value of the password.
     *
     * @return  The new value of the password.
     */
    public static String getPasswordAndConfirm(HttpServletRequest request,
            FormErrors errors, String param, String currentValue) {
        return getPasswordAndConfirm(request, errors, param, param + "Confirm", currentValue);
    }

    /**
     * Gets a password, and its confirmation.
     * - null password and null confirmation return null
     * - **** is a special mask which indicates that the current password is to be used.
     * - all other passwords are checked against their confirmation
     * - empty confirmation is invalid
     * - all other confirmations are checked against the password
     *   - same passwords are returned as the new password
     *   - different passwords are rejected
     *
     * @param   request         The servlet request from the browser.
     * @param   errors          The error object for field errors.
     * @param   param           The parameter with the password.
     * @param   paramConfirm    The parameter with the confirmation of password.
     * @param   currentValue    The current value of the password.
     *
     * @return  The new value of the password.
     */
    public static String getPasswordAndConfirm(HttpServletRequest request,
            FormErrors errors, String param, String paramConfirm, String currentValue) {
        String value = get(request, param);
        String valueConfirm = get(request, paramConfirm);

        if (value == null && valueConfirm == null) {
            // all passwords are null
            return null;
        }
        else if ("****".equals(value) && valueConfirm == null) {
            return currentValue;
        }
        else if (valueConfirm == null) {
            // New password is set, but not confirmed
            errors.addFieldError(param, "Please confirm the new password");
            return null;
        }
        else if (!valueConfirm.equals(value)) {
            errors.addFieldError(param, "Password and Confirmation did not match");
            return null;
        }

        return value;
    }

    /**
     * Wrapper around the getPasswordAndConfirm method. A field error is added whenever the
     * resulting secure value is null.
     * @param request The servlet request from the browser.
     * @param errors The error object for field errors.
     * @param param The parameter with the field value.
     * @param paramConfirm The parameter with the confirmation of the field value.
     * @param currentValue The current value of the field.
     * @return The new value of the field, or null if no valid value was given.
     */
    public static String getSecureValueAndConfirm(HttpServletRequest request,
            FormErrors errors, String param, String paramConfirm, String currentValue) {

        String value = getPasswordAndConfirm(request, errors, param, paramConfirm, currentValue);
        if (value == null) {
            errors.addFieldError(param, TranslateMessage.translate("ValueRequiredException"));
        }

        return value;
    }

    public static Class<?> getClass(HttpServletRequest request, String param)
            throws ClassNotFoundException {
        String value  = get(request, param);
        return (value == null ? null : Class.forName(value));
    }

    public static List<String[]> getNameValuePairs(HttpServletRequest request, String param) {
        String s = Form.get(request, param);
        s = StringUtils.trimToNull(s);
        ArrayList<String[]> list = new ArrayList<String[]>();
        if (s != null) {
            String[] lines = s.split("\r\n|\n|\r");
            for (String line : lines) {
                if (line.trim().length() > 0) {
                    int separator = line.indexOf("=");
                    if (separator < 0) {
                        continue;
                    }
                    String name = line.substring(0, separator);
                    String value = line.substring(separator + 1);
                    list.add(new String[] {name, value});
                }
            }
        }
        return list;
    }

    /**
     * utility function to normalize line breaks to only have a newline (\n) and trim from any
     * whitespace
     */
    static String normalizeAndTrimToNull(String value) {
        return value == null ? null : StringUtils.trimToNull(value.replaceAll("\r\n|\r|\n", "\n"));
    }

    /**
     * private utilities class (not meant to be instantiated)
     */
    private Form() {
        // does nothing
    }
}
