package com.ixvaza.android;

public final class ResourceIds {

	public static final int[] attrIds = {};
	public static final int[] styleableIds = {};
}
