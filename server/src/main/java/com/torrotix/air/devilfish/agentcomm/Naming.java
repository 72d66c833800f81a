package com.torrotix.air.devilfish.agentcomm;

/**
 * The forms of endpoint ids: a server's starts with "server-", a relay's with "agentRelay-", and
 * an agent's is 1 to 64 characters without "/" holding neither prefix.
 */
final class Naming {

    static final String SERVER_PREFIX = "server-";
    static final String RELAY_PREFIX = "agentRelay-";

    static boolean isServerId(String id) {
        return id != null && id.startsWith(SERVER_PREFIX) && id.length() > SERVER_PREFIX.length();
    }

    static boolean isRelayId(String id) {
        return id != null && id.startsWith(RELAY_PREFIX) && id.length() > RELAY_PREFIX.length();
    }

    static boolean isAgentId(String id) {
        return id != null && id.length() >= 1 && id.length() <= 64 && id.indexOf('/') < 0
                && !id.contains(SERVER_PREFIX) && !id.contains(RELAY_PREFIX);
    }

    private Naming() {
    }
}
