package com.torrotix.air.notification.template;

import java.io.File;

/**
 * Where a template came from: templates it includes (with #parse or #include) are read from
 * the loader's folder.
 */
public interface TemplateLoader {

    /**
     * @return the folder of the templates, or null
     */
    public File getTemplateDir();
}
