// Stand-in for the Xray core's (libXray) socket-protection callback, as XrayRuntime uses it.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
