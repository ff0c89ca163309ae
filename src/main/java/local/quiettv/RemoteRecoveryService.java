/*
 * A member-free subclass that inherits all RemoteService behavior unchanged.
 */
package local.quiettv;

public final class RemoteRecoveryService extends RemoteService{}
