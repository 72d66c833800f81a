package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.buildlife.BuildLife;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;

import java.util.Map;

/**
 * Script-facing view of a build life: its latest stamp, URL and properties.
 */
public class BuildLifeWrapper extends WrapperBase {

    private final BuildLife buildLife;

    public BuildLifeWrapper(BuildLife buildLife) {
        super(buildLife);
        this.buildLife = buildLife;
    }

    /**
     * @return the value of the latest stamp, or null if there is none
     */
    public String getLatestStamp() {
        return buildLife.getLatestStampValue();
    }

    public ProjectWrapper getProject() {
        return new ProjectWrapper(buildLife.getProject());
    }

    public String getUrl() {
        return UrlHelper.getBuildLifeUrl(buildLife);
    }

    /**
     * @return the build life's properties (name=value), resolved
     */
    public Map<String, String> getProperties() {
        return getPropertyValues(buildLife);
    }
}
