package com.torrotix.ubuild.main.server;

import org.apache.commons.lang3.StringUtils;

public enum FeatureFlag {

    UserProfileLocale("user.profile.locale.enabled", true),

    GlobalizationTesting("globalization.test.languages.enabled", false),

    DevModeMissingTranslations("dev.mode.missing.translations.enabled", false);

    private String property;

    private boolean defaultValue = false;

    FeatureFlag(final String property, final boolean defaultValue) {
        this.property = property;
        this.defaultValue = defaultValue;
    }

    public boolean isEnabled() {
        String value = System.getProperty(this.property);

        // Accepted "on" values are "true", "yes" and "y", in any case, with surrounding whitespace
        // ignored. A missing or blank value falls back to the flag's default.
        if (StringUtils.isNotBlank(value)) {
            value = value.toLowerCase().trim();
        }

        final boolean enabled = Boolean.valueOf(value) || "yes".equals(value) || "y".equals(value);

        return StringUtils.isBlank(value) ? defaultValue : enabled;
    }
}
