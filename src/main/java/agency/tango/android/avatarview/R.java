package agency.tango.android.avatarview;

/**
 *
 * Contains information about all the resources,
 * all IDs from application's resource directory
 *
 */
public final class R {
    public R() {
    }

    public static final class attr {
        public static final int av_border_color = 2130772186;
        public static final int av_border_width = 2130772187;
        public static final int av_text_size_percentage = 2130772188;

        public attr() {
        }
    }

    public static final class color {
        public static final int av_bitmap_background_color = 2131558408;
        public static final int av_default_border = 2131558409;

        public color() {
        }
    }

    public static final class dimen {
        public static final int av_default_border_width = 2131296347;
        public static final int av_default_height = 2131296348;
        public static final int av_default_width = 2131296349;

        public dimen() {
        }
    }

    public static final class string {
        public static final int app_name = 2131230792;

        public string() {
        }
    }

    public static final class styleable {
        public static final int AvatarView_av_border_color = 0;
        public static final int AvatarView_av_border_width = 1;
        public static final int AvatarView_av_text_size_percentage = 2;
        public static final int[] AvatarView = new int[]{2130772186, 2130772187, 2130772188};

        public styleable() {
        }
    }
}
