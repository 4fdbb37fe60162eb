/*
 * Supplies the row-count threshold, 5000 unless a system property read once at class load holds an
 * integer, that join code compares store sizes against; an unparsable value is only logged.
 */
package kd.bos.algo.dataset.join;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JoinPolicy {

    private static int nestTableSizeThreshold = 5000;

    private static Logger logger = LoggerFactory.getLogger(JoinPolicy.class);

    static {
        String str = System.getProperty("algo.join.nest.treshold");
        if (str != null) {
            try {
                nestTableSizeThreshold = Integer.parseInt(str);

            } catch (Throwable t) {
                logger.error("algo.join.nest.tableSizeThreshold parse to Integer error:" + str + ", use default value: " + nestTableSizeThreshold);
            }
        }
    }

    public static int getThreshold(){
        return nestTableSizeThreshold;
    }

}
