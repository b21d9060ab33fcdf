package tr.xip.widget.simpleratingview;

public final class R {
    private R() {}

    public static final class attr {
        public static final int srv_iconColor = 0x7f040219;
        public static final int srv_negativeIcon = 0x7f04021a;
        public static final int srv_neutralIcon = 0x7f04021b;
        public static final int srv_positiveIcon = 0x7f04021c;

        private attr() {}
    }

    public static final class color {
        public static final int srv_icon_color_default = 0x7f0600c7;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_rating_negative = 0x7f08009b;
        public static final int ic_rating_neutral = 0x7f08009c;
        public static final int ic_rating_positive = 0x7f08009d;

        private drawable() {}
    }

    public static final class styleable {
        public static final int[] SimpleRatingView = { 0x7f040219, 0x7f04021a, 0x7f04021b, 0x7f04021c };
        public static final int SimpleRatingView_srv_iconColor = 0x00000000;
        public static final int SimpleRatingView_srv_negativeIcon = 0x00000001;
        public static final int SimpleRatingView_srv_neutralIcon = 0x00000002;
        public static final int SimpleRatingView_srv_positiveIcon = 0x00000003;

        private styleable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f110030;
        public static final int srv_rating_negative = 0x7f1100ae;
        public static final int srv_rating_neutral = 0x7f1100af;
        public static final int srv_rating_positive = 0x7f1100b0;

        private string() {}
    }
}
