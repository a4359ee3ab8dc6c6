package res;

import com.cocos.game.R;

/**
 * The local push channel's string ids.
 */
public class ChannelStrings {
    public static final int channelId = R.string.channelId;
    public static final int channelName = R.string.channelName;
}
