package com.google.android.exoplayer2.ext.okhttp;

public final class R {
    public static final class attr {
        public static final int controller_layout_id = 2130771969;
        public static final int fastforward_increment = 2130771971;
        public static final int player_layout_id = 2130771985;
        public static final int resize_mode = 2130771986;
        public static final int rewind_increment = 2130771987;
        public static final int show_timeout = 2130771988;
        public static final int surface_type = 2130771989;
        public static final int use_artwork = 2130772333;
        public static final int use_controller = 2130772334;
    }
    
    public static final class drawable {
        public static final int exo_controls_fastforward = 2130837667;
        public static final int exo_controls_next = 2130837668;
        public static final int exo_controls_pause = 2130837669;
        public static final int exo_controls_play = 2130837670;
        public static final int exo_controls_previous = 2130837671;
        public static final int exo_controls_rewind = 2130837672;
    }
    
    public static final class dimen {
        public static final int exo_media_button_height = 2131427462;
        public static final int exo_media_button_width = 2131427463;
    }
    
    public static final class id {
        public static final int exo_artwork = 2131755026;
        public static final int exo_content_frame = 2131755027;
        public static final int exo_controller_placeholder = 2131755028;
        public static final int exo_duration = 2131755029;
        public static final int exo_ffwd = 2131755030;
        public static final int exo_next = 2131755031;
        public static final int exo_overlay = 2131755032;
        public static final int exo_pause = 2131755033;
        public static final int exo_play = 2131755034;
        public static final int exo_position = 2131755035;
        public static final int exo_prev = 2131755036;
        public static final int exo_progress = 2131755037;
        public static final int exo_rew = 2131755038;
        public static final int exo_shutter = 2131755039;
        public static final int exo_subtitles = 2131755040;
        public static final int fill = 2131755051;
        public static final int fit = 2131755052;
        public static final int fixed_height = 2131755053;
        public static final int fixed_width = 2131755054;
        public static final int none = 2131755055;
        public static final int surface_view = 2131755056;
        public static final int texture_view = 2131755057;
    }
    
    public static final class layout {
        public static final int exo_playback_control_view = 2130968622;
        public static final int exo_simple_player_view = 2130968623;
    }
    
    public static final class string {
        public static final int exo_controls_fastforward_description = 2131361865;
        public static final int exo_controls_next_description = 2131361866;
        public static final int exo_controls_pause_description = 2131361867;
        public static final int exo_controls_play_description = 2131361868;
        public static final int exo_controls_previous_description = 2131361869;
        public static final int exo_controls_rewind_description = 2131361870;
        public static final int exo_controls_stop_description = 2131361871;
    }
    
    public static final class style {
        public static final int ExoMediaButton = 2131492894;
        public static final int ExoMediaButton_FastForward = 2131493082;
        public static final int ExoMediaButton_Next = 2131493083;
        public static final int ExoMediaButton_Pause = 2131493084;
        public static final int ExoMediaButton_Play = 2131493085;
        public static final int ExoMediaButton_Previous = 2131493086;
        public static final int ExoMediaButton_Rewind = 2131493087;
    }
    
    public static final class styleable {
        public static final int[] AspectRatioFrameLayout;
        public static final int AspectRatioFrameLayout_resize_mode = 0;
        public static final int[] PlaybackControlView;
        public static final int PlaybackControlView_controller_layout_id = 0;
        public static final int PlaybackControlView_fastforward_increment = 1;
        public static final int PlaybackControlView_rewind_increment = 2;
        public static final int PlaybackControlView_show_timeout = 3;
        public static final int[] SimpleExoPlayerView;
        public static final int SimpleExoPlayerView_controller_layout_id = 0;
        public static final int SimpleExoPlayerView_fastforward_increment = 1;
        public static final int SimpleExoPlayerView_player_layout_id = 2;
        public static final int SimpleExoPlayerView_resize_mode = 3;
        public static final int SimpleExoPlayerView_rewind_increment = 4;
        public static final int SimpleExoPlayerView_show_timeout = 5;
        public static final int SimpleExoPlayerView_surface_type = 6;
        public static final int SimpleExoPlayerView_use_artwork = 7;
        public static final int SimpleExoPlayerView_use_controller = 8;
        
        static {
            AspectRatioFrameLayout = new int[] { 2130771986 };
            PlaybackControlView = new int[] { 2130771969, 2130771971, 2130771987, 2130771988 };
            SimpleExoPlayerView = new int[] { 2130771969, 2130771971, 2130771985, 2130771986, 2130771987, 2130771988, 2130771989, 2130772333, 2130772334 };
        }
    }
}
