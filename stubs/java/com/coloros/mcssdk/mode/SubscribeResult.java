// Stand-in for an OPPO push alias or tag entry; only the callbacks' list type names it.
package com.coloros.mcssdk.mode;

public class SubscribeResult {
}
