/*
 * Progress event posted on EventBus by vault work. executorType separates imports (16) from
 * restores (17), and isFinished marks the final event of a run.
 */
package com.ralderex.app.album.vault;

public class VaultExecutorCounter {
    public int executeCount;
    public int executorType;
    public boolean isFinished;

    public VaultExecutorCounter(int executorType) {
        this.executorType = executorType;
    }

    public String toString() {
        return "VaultExecutorCounter{executorType=" + this.executorType + ", isFinished=" + this.isFinished + ", executeCount=" + this.executeCount + '}';
    }
}
