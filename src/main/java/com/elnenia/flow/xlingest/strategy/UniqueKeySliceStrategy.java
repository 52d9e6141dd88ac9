/*
 * A SlicePlanStrategy whose execute leaves the sliceable and statistics unchanged.
 */
package com.elnenia.flow.xlingest.strategy;

import com.elnenia.flow.xlingest.config.TableStatistics;

public class UniqueKeySliceStrategy implements SlicePlanStrategy {

    @Override
    public void execute(Sliceable sliceable, TableStatistics stats) {}
}
