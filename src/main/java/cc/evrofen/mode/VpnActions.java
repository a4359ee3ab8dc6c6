/*
 * Maps numeric agent commands to names for logging.
 */
package cc.evrofen.mode;

public class VpnActions {
    /**
     * Request codes the agent's Messenger handles.
     */
    public static class Command {
        public static String commandToString(int command) {
            switch (command) {
                case 2:
                    return "sessionInfo";
                case 3:
                    return "update";
                case 4:
                    return "stop";
                case 254:
                    return "command";
                default:
                    // Codes 2, 3, 4 and 254 have names; any other shows its number, such as
                    // unknown(7).
                    return "unknown(" + command + ")";
            }
        }
    }
}
