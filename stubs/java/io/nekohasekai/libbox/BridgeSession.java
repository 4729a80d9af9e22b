// Stand-in for the sing-box core's Android binding (libbox): a type SingBoxHostService only names.
package io.nekohasekai.libbox;

public interface BridgeSession {
}
