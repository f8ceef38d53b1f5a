package com.renvevio.x7sy;

public final class BuildConfig
{
	public static final boolean DEBUG = true;
};
