package com.ixvaza.android;

public final class ResourceIds {

	// The app's declared attributes (res/values/attrs.xml) in ascending id order; the custom
	// views read them by index (e.g. index 24 is the text size).
	public static final int[] attrIds = {
		R.attr.dingalingEdgeColor,
		R.attr.dingalingEdgeColorFocused,
		R.attr.dingalingEdgeWidth,
		R.attr.dingalingFaceColor,
		R.attr.dingalingFaceColorDisabled,
		R.attr.dingalingFaceColorFocused,
		R.attr.dingalingFaceColorNormal,
		R.attr.dingalingFaceColorOff,
		R.attr.dingalingFaceColorOn,
		R.attr.dingalingFaceColorPressed,
		R.attr.dingalingIcon,
		R.attr.dingalingIconOff,
		R.attr.dingalingIconOn,
		R.attr.dingalingLabel,
		R.attr.dingalingSubLabel,
		R.attr.dingalingTextColorDisabled,
		R.attr.dingalingTextColorFocused,
		R.attr.dingalingTextColorNormal,
		R.attr.dingalingTextColorOff,
		R.attr.dingalingTextColorOn,
		R.attr.dingalingTextColorPressed,
		R.attr.dingalingTextLetters,
		R.attr.dingalingTextOff,
		R.attr.dingalingTextOn,
		R.attr.dingalingTextSize};
	public static final int[] styleableIds = attrIds;
}
