package com.torrotix.ubuild.domain.buildlife;

import com.torrotix.ubuild.domain.persistent.AbstractPersistentDependent;

/**
 * A named link (URL) attached to a build life, such as to a report built elsewhere. Fields stay
 * package-private so BuildLifeDaoSql can inject them by name.
 */
public class BuildLifeLink extends AbstractPersistentDependent {

    private static final long serialVersionUID = 1L;

    String url = null;
    String name = null;
    String description = null;

    /**
     * Used by BuildLifeDaoSql, which injects the fields.
     */
    protected BuildLifeLink() {
        super();
    }

    public BuildLifeLink(String url, String name) {
        this(url, name, null);
    }

    public BuildLifeLink(String url, String name, String description) {
        this.url = url;
        this.name = name;
        this.description = description;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the description, or null
     */
    public String getDescription() {
        return description;
    }
}
