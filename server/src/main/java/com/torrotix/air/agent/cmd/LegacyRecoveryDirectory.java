package com.torrotix.air.agent.cmd;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;

/**
 * Where the results of steps run before the agent restarted are kept until the server has them.
 */
public interface LegacyRecoveryDirectory {

    void createDiskDirectory() throws IOException;

    Map<UUID, LegacyRecoveryObject> getLegacyRecoveryObjects();
}
