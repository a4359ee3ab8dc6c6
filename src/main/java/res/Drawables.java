package res;

import com.cocos.game.R;

/**
 * The app's drawable ids by the names the code reads.
 */
public class Drawables {
    public static final int vpn_connected_96 = R.drawable.vpn_connected_96;
    public static final int vpn_connected_192 = R.drawable.vpn_connected_192;
}
