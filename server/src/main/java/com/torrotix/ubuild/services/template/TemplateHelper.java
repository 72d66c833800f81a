/*
 * Gathers helpers around one TemplateApplication: job status tests, date, duration and number
 * formatting, script evaluation, XML escaping, and pass-through access to the application's
 * property map. The formatting and duration methods catch any exception, log it and return null or
 * 0, so bad input never raises an error to the caller. Property calls go straight to the wrapped
 * TemplateApplication, so values set here are the ones it holds. Instances come only from
 * getInstance, a new one per call.
 */
package com.torrotix.ubuild.services.template;

import com.torrotix.integration.origami.commons.util.SynchronizedDateFormat;
import com.torrotix.commons.xml.XMLUtils;
import com.torrotix.ubuild.runtime.scripting.ScriptEvaluator;
import com.torrotix.ubuild.services.jobs.JobStatusEnum;

import java.text.DecimalFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public final class TemplateHelper {
    private static final Logger log =
        Logger.getLogger(TemplateHelper.class.getName());


    public static TemplateHelper getInstance(TemplateApplication templateApp) {
        return new TemplateHelper(templateApp);
    }

    private final TemplateApplication templateApp;


    /** Creates a new instance of TemplateHelper.
     *
     */
    private TemplateHelper(TemplateApplication inTemplateApp) {
        super();

        templateApp = inTemplateApp;
    }

    /**
     * This is an identity comparison with the enum constant, so null gives false, as in the other
     * status tests.
     */
    public boolean isSuccess(JobStatusEnum jobStatus) {
        return (jobStatus == JobStatusEnum.SUCCESS);
    }

    public boolean isFailed(JobStatusEnum jobStatus) {
        return (jobStatus == JobStatusEnum.FAILED);
    }

    public boolean isRunning(JobStatusEnum jobStatus) {
        return (jobStatus == JobStatusEnum.RUNNING);
    }

    public boolean isQueued(JobStatusEnum jobStatus) {
        return (jobStatus == JobStatusEnum.QUEUED);
    }

    public boolean isAborting(JobStatusEnum jobStatus) {
        return (jobStatus == JobStatusEnum.ABORTING);
    }

    public boolean isAborted(JobStatusEnum jobStatus) {
        return (jobStatus == JobStatusEnum.ABORTED);
    }

    public String formatDate(Date date) {
        return formatDate(date, "EEE, d MMM yyyy HH:mm:ss Z");
    }

    /**
     * Returns null, after logging, when the pattern is invalid or formatting fails.
     */
    public String formatDate(Date date, String format) {
        String result = null;

        try {
            SynchronizedDateFormat formatter = SynchronizedDateFormat.getInstance( format );
            result = formatter.format(date);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Converts milliseconds to seconds, for example 1500 gives 1.5; zero or negative input gives
     * 0.
     */
    public float duration(long millis) {
        float result = 0;

        if (millis > 0) {
            try {
                result = millis / (float)1000;
            }
            catch (Exception e) {
                log.error(e.getMessage(), e);
            }
        }

        return result;
    }

    /**
     * A null start is thrown and caught here, so it logs and returns 0. A stop before start gives
     * a negative result; for example, 2500 ms apart gives 2.5.
     */
    public float duration(Date start, Date stop) {
        float result = 0;

        try {

            if (start == null) {
                throw new NullPointerException("start is null");
            }
            if (stop == null) {
                // If stop is null, the duration will be computed as offset to
                // current time
                stop = new Date();
            }
            long startInMillis = start.getTime();
            long stopInMillis = stop.getTime();

            result = (stopInMillis - startInMillis) / 1000f;

        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * For example 3.14159 with "0.00" gives "3.14"; an invalid pattern logs and returns null.
     */
    public String formatNumber(float number, String format) {
        String result = null;

        try {
            DecimalFormat formatter = new DecimalFormat(format);
            result = formatter.format(number);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result;
    }

    public String formatNumber(double number, String format) {
        String result = null;

        try {
            DecimalFormat formatter = new DecimalFormat(format);
            result = formatter.format(number);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result;
    }
    /**
     * The text is parsed as a float, so digits beyond float precision are lost; null or unparsable
     * text logs and returns null.
     */
    public String formatNumber(String number, String format) {
        String result = null;

        try {
            result = formatNumber(Float.parseFloat(number), format);
        }
        catch (Exception e) {
            log.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * A null name makes TemplateApplication throw IllegalArgumentException, which is not caught
     * here; removeProperty and setProperty throw NullPointerException instead.
     */
    public Object getProperty(String name) {
        return templateApp.getProperty(name);
    }

    public String[] getPropertyNameArray() {
        return templateApp.getPropertyNameArray();
    }

    public Object removeProperty(String name) {
        return templateApp.removeProperty(name);
    }

    public void setProperty(String name, Object value) {
        templateApp.setProperty(name, value);
    }

    public Object executeScript(String text) {
        return ScriptEvaluator.evaluate(text);
    }

    public String escapeXml(String text) {
        return XMLUtils.escapeStringAndNull(text);
    }

}
