// Stand-in for Tencent MTA's report strategies; the stand-in sends nothing whichever is chosen.
package com.tencent.stat;

public enum StatReportStrategy {
    /**
     * The real SDK offers further strategies, such as ONLY_WIFI and BATCH.
     */
    INSTANT, PERIOD
}
