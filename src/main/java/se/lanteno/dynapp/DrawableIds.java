package se.lanteno.dynapp;

/**
 * Drawable resource ids.
 */
public final class DrawableIds {
    public static final int audio_placeholder = R.drawable.audio_placeholder;
    public static final int calendar_event_marker = R.drawable.calendar_event_marker;
    public static final int cloud = R.drawable.cloud;
    public static final int drawerIcon = R.drawable.drawer_icon;
    public static final int fair = R.drawable.fair;
    public static final int fog = R.drawable.fog;
    public static final int ic_locked = R.drawable.ic_locked;
    public static final int ic_unlocked = R.drawable.ic_unlocked;
    public static final int icon = R.drawable.icon;
    public static final int menuIcon = R.drawable.menu_icon;
    public static final int more = R.drawable.more;
    public static final int partcloud = R.drawable.partcloud;
    public static final int pause = R.drawable.pause;
    public static final int play = R.drawable.play;
    public static final int rain = R.drawable.rain;
    public static final int rain_thunder = R.drawable.rain_thunder;
    public static final int rowCollapsedIcon = R.drawable.row_collapsed_icon;
    public static final int rowExpandedIcon = R.drawable.row_expanded_icon;
    public static final int segmentHorizontalFirstFill = R.drawable.segment_horizontal_first_fill;
    public static final int segmentHorizontalFirstFrame = R.drawable.segment_horizontal_first_frame;
    public static final int segmentHorizontalLastFill = R.drawable.segment_horizontal_last_fill;
    public static final int segmentHorizontalLastFrame = R.drawable.segment_horizontal_last_frame;
    public static final int segmentHorizontalMiddleFrame = R.drawable.segment_horizontal_middle_frame;
    public static final int segmentMiddleFill = R.drawable.segment_middle_fill;
    public static final int segmentSingleFill = R.drawable.segment_single_fill;
    public static final int segmentSingleFrame = R.drawable.segment_single_frame;
    public static final int segmentVerticalFirstFill = R.drawable.segment_vertical_first_fill;
    public static final int segmentVerticalFirstFrame = R.drawable.segment_vertical_first_frame;
    public static final int segmentVerticalLastFill = R.drawable.segment_vertical_last_fill;
    public static final int segmentVerticalLastFrame = R.drawable.segment_vertical_last_frame;
    public static final int segmentVerticalMiddleFrame = R.drawable.segment_vertical_middle_frame;
    public static final int showers = R.drawable.showers;
    public static final int showers_thunder = R.drawable.showers_thunder;
    public static final int sleet = R.drawable.sleet;
    public static final int sleet_thunder = R.drawable.sleet_thunder;
    public static final int snow = R.drawable.snow;
    public static final int snow_thunder = R.drawable.snow_thunder;
    public static final int sun = R.drawable.sun;
}
