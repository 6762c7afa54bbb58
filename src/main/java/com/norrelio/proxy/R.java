package com.norrelio.proxy;

public final class R {
	private R() {}
}
