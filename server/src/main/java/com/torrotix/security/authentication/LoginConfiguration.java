package com.torrotix.security.authentication;

import com.torrotix.security.AuthenticationRealm;
import com.torrotix.security.SecurityConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration made from the enabled authentication realms: each one's login module, in
 * realm sort order, is tried until one succeeds. The module finds its realm under the option
 * "AuthenticationRealm". The realms are read on every login, so changes apply at once.
 */
public class LoginConfiguration extends Configuration {

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        List<AppConfigurationEntry> entries = new ArrayList<AppConfigurationEntry>();
        for (AuthenticationRealm realm
                : SecurityConfiguration.getAuthenticationRealmFactory().getEnabledAuthenticationRealms()) {
            entries.add(new AppConfigurationEntry(realm.getLoginModuleClassName(),
                    LoginModuleControlFlag.SUFFICIENT,
                    Collections.singletonMap("AuthenticationRealm", realm)));
        }
        return entries.toArray(new AppConfigurationEntry[entries.size()]);
    }
}
