// Stand-in for the GetJar SDK: the picked account.
package com.getjar.sdk;

public class User {
}
