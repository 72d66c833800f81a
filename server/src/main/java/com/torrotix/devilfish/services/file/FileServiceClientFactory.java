package com.torrotix.devilfish.services.file;

import com.torrotix.devilfish.client.ServiceEndpoint;

/**
 * Makes file service clients for the endpoints of one kind of connection.
 */
public abstract class FileServiceClientFactory {

    public abstract FileServiceClient newFileServiceClient(ServiceEndpoint endpoint);
}
