package org.ellaria.common.cli;

/**
 * A client that works with a remote server. Its exceptions are those of CliClient, so
 * AbstractRemoteClient.RemoteRestException and CliClient.RemoteRestException are one type.
 */
public abstract class AbstractRemoteClient extends CliClient {
}
