/*
 * Declares the single execute hook a slice-planning strategy implements, given the planner
 * callbacks and the statistics it reads and updates.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.xlingest.config.TableStatistics;

public interface SlicePlanStrategy {

    /**
     * @param sliceable Interface allowing hooks into methods associated with performing slice planning
     * @param stats TableStatistics information accrued so far for slice planning
     */
    void execute(Sliceable sliceable, TableStatistics stats);
}
