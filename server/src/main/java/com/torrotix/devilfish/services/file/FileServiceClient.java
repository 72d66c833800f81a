package com.torrotix.devilfish.services.file;

/**
 * The client side of a remote {@link FileService}; each kind of connection has its own.
 */
public abstract class FileServiceClient {
}
