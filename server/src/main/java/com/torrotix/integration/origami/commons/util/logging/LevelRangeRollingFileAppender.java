/*
 * Rolling file appender that writes only events within an optional level range and, when the flag
 * is set, only events carrying a throwable. The bounds and the flag are exposed as bean getters
 * and setters. Filtering happens in subAppend, so any event it drops is never written and does not
 * move the file toward a rollover.
 */
package com.torrotix.integration.origami.commons.util.logging;

import com.infradna.tool.bridge_method_injector.BridgeMethodsAdded;

import org.apache.log4j.Level;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;

@BridgeMethodsAdded
public class LevelRangeRollingFileAppender
        extends RollingFileAppender {
    private Level levelMin = null;
    private Level levelMax = null;
    private boolean printOnlyStackTraces = false;

    public Level getLevelMin() {
      return this.levelMin;
    }
    public void setLevelMin(Level levelMin) {
        this.levelMin = levelMin;
    }
    
    public Level getLevelMax() {
      return this.levelMax;
    }
    public void setLevelMax(Level levelMax) {
      this.levelMax = levelMax;
    }

    public boolean getPrintOnlyStackTraces() {
      return this.printOnlyStackTraces;
    }
    public void setPrintOnlyStackTraces(boolean printOnlyStackTraces) {
      this.printOnlyStackTraces = printOnlyStackTraces;
    }

    @Override
    protected
    void subAppend(LoggingEvent event) {
        boolean allow = true;
        // Bounds compare level integers and are inclusive, and a null bound imposes no limit; with
        // levelMin INFO and levelMax WARN, both DEBUG and ERROR events are dropped.
        if (levelMin != null && event.getLevel().toInt() < levelMin.toInt()) {
            allow = false;
        }
        if (levelMax != null && event.getLevel().toInt() > levelMax.toInt()) {
            allow = false;
        }
        if (printOnlyStackTraces) {
          if (event.getThrowableInformation() == null) {
            allow = false;
          }
        }
        if (allow) {
            super.subAppend(event);
        }
    }

}
