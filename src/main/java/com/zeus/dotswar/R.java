package com.zeus.dotswar;

public final class R {
    
    public static final class drawable {
        public static final int app_banner = 0x7F010000;
    }
    
    public static final class id {
        public static final int unitySurfaceView = 0x7F020000;
    }
    
    public static final class mipmap {
        public static final int app_icon = 0x7F030000;
        public static final int app_icon_round = 0x7F030001;
    }
    
    public static final class string {
        public static final int app_name = 0x7F040000;
        public static final int game_view_content_description = 0x7F040001;
    }
    
    public static final class style {
        public static final int BaseUnityTheme = 0x7F050000;
        public static final int UnityThemeSelector = 0x7F050001;
        public static final int UnityThemeSelector_Translucent = 0x7F050002;
    }
}
