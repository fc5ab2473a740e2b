/* Stand-in of the channel SDK, for building and testing here only: not the channel's own SDK. */
package cn.gundam.sdk.shell.even;

/** Receivers subclass this; their methods marked {@link Subscribe} get the SDK's events. */
public class SDKEventReceiver {
}
