/*
 * Converts an elapsedRealtime reading in milliseconds into a wall-clock Date.
 */
package com.belletec.eventAnalyzer.timing;

import java.util.Date;

public interface CalibratedClock {
    Date toDate(long elapsedRealtime);
}
