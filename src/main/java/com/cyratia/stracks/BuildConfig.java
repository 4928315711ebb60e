package com.cyratia.stracks;

public final class BuildConfig
{
public final static boolean DEBUG = Boolean.parseBoolean(null);
}
