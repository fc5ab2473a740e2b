/* Stand-in of the channel SDK, for building and testing here only: not the channel's own SDK. */
package cn.gundam.sdk.shell.exception;

public class AliLackActivityException extends Exception {
    public AliLackActivityException(String message) {
        super(message);
    }
}
