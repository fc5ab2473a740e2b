/* Stand-in of the channel SDK, for building and testing here only: not the channel's own SDK. */
package cn.gundam.sdk.shell.param;

import java.util.HashMap;

public class SDKParams extends HashMap<String, Object> {
}
