/*
 * Fills the slice-planning role with an empty execute, leaving the sliceable and statistics
 * unchanged.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.xlingest.config.TableStatistics;

public class CompositePkSliceStrategy implements SlicePlanStrategy {
    // No slice planning is performed by this strategy.
    @Override
    public void execute(Sliceable sliceable, TableStatistics stats) {
    }
}
