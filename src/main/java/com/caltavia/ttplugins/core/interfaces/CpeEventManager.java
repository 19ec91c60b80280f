/*
 * Receives integer counters for ads watched, ARPU and level, each through its own setter.
 */
package com.caltavia.ttplugins.core.interfaces;

public interface CpeEventManager {
    public void setInterRvWatchedCount(int interRvWatchedCount);
    public void setRvWatchedCount(int rvWatchedCount);
    public void setInterWatchedCount(int interWatchedCount);
    public void setArpu(int arpu);
    public void setLevel(int level);
}
