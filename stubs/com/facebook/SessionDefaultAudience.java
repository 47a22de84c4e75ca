// Stand-in for the Facebook SDK 3 (a sign-in service that can't run here): who sees published posts.
package com.facebook;

public enum SessionDefaultAudience {
	FRIENDS
}
