/*
 * Holds shared constants: Redis key names, the realtime field keys SyncRunner checks for lock
 * state, a did key name and a batch size.
 */
package uml.tech.bigdata.azkabantimedsnedunlockcommand.util;

public class Constant {
    public static final Integer BATCH_SIZE = 10000;
    public static final String FARM_SESSION = "farm:session";
    public static final String FARM_SESSION_OFFSET = "farm:session:offset";
    public static final String FARM_SESSION_OFFSET_LOCK_KEY = "lock";
    /**
     * The text before the {} placeholder matches the prefix SyncRunner concatenates with a did.
     */
    public static final String FARM_REALTIME_PREFIX = "farm:realtime:{}";

    public static final String F3203 = "3203";
    public static final String F4257 = "4257";

    public static final String DID = "did";
}
