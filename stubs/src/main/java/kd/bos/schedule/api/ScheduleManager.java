/*
 * Stand-in for the platform: SKELETON
 */
package kd.bos.schedule.api;

import java.math.*;
import java.util.*;

public class ScheduleManager {

    public void disableJob(String arg0) {
        throw new UnsupportedOperationException();
    }

    public void disableSchedule(String arg0) {
        throw new UnsupportedOperationException();
    }
}
