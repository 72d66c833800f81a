/*
 * Builds DvlfFileServiceClient instances for the file service client factory.
 */
package com.torrotix.devilfish.services.file.dvlf;

import com.torrotix.devilfish.client.DvlfServiceEndpoint;
import com.torrotix.devilfish.client.ServiceEndpoint;
import com.torrotix.devilfish.services.file.FileServiceClientFactory;

public class DvlfFileServiceClientFactory extends FileServiceClientFactory {
    @Override
    public DvlfFileServiceClient newFileServiceClient(ServiceEndpoint endpoint) {
        // The cast throws ClassCastException for any endpoint that is not a DvlfServiceEndpoint.
        return new DvlfFileServiceClient((DvlfServiceEndpoint) endpoint);
    }
}
