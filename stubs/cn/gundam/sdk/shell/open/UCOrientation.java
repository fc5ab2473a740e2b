/* Stand-in of the channel SDK, for building and testing here only: not the channel's own SDK. */
package cn.gundam.sdk.shell.open;

public enum UCOrientation {
    PORTRAIT,
    LANDSCAPE
}
