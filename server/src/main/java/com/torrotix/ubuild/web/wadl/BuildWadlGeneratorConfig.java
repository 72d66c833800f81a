/*
 * Registers BuildWadlGenerator as the only WADL generator, with no properties, for Jersey's WADL
 * configuration.
 */
package com.torrotix.ubuild.web.wadl;

import com.sun.jersey.api.wadl.config.WadlGeneratorConfig;
import com.sun.jersey.api.wadl.config.WadlGeneratorDescription;

import java.util.List;

public class BuildWadlGeneratorConfig extends WadlGeneratorConfig {
    public List<WadlGeneratorDescription> configure() {
        return generator(BuildWadlGenerator.class).descriptions();
    }
}
