// Stand-in for the Facebook SDK 3 (a sign-in service that can't run here): Graph request methods.
package com.facebook;

public enum HttpMethod {
	GET
}
