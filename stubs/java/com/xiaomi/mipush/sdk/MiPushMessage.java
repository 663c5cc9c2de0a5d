// Stand-in for a Xiaomi MiPush message; messages come from the MiPush service, which isn't here.
package com.xiaomi.mipush.sdk;

public class MiPushMessage {
}
