package res;

import com.cocos.game.R;

/**
 * The app's string ids by the names the code reads.
 */
public class Strings {
    public static final int default_notification_channel_id = R.string.default_notification_channel_id;
    public static final int default_notification_channel_name = R.string.default_notification_channel_name;
}
