package com.torrotix.ubuild.scripting.wrappers;

import com.torrotix.ubuild.domain.buildrequest.BuildRequest;
import com.torrotix.ubuild.runtime.scripting.helpers.UrlHelper;

import java.util.Map;

/**
 * Script-facing view of a build request: its URL and properties.
 */
public class BuildRequestWrapper extends WrapperBase {

    private final BuildRequest buildRequest;

    public BuildRequestWrapper(BuildRequest buildRequest) {
        super(buildRequest);
        this.buildRequest = buildRequest;
    }

    public String getUrl() {
        return UrlHelper.getBuildRequestUrl(buildRequest);
    }

    /**
     * @return the request's properties (name=value), resolved
     */
    public Map<String, String> getProperties() {
        return getPropertyValues(buildRequest);
    }
}
