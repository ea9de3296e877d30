// Stand-in for Minecraft's ServerTickRateManager: the tick rate and /tick sprint.
package net.minecraft.server;

public class ServerTickRateManager {
    private long sprintTicksLeft;

    public float tickrate() {
        return 20.0f;
    }

    public boolean isSprinting() {
        return sprintTicksLeft > 0;
    }

    public boolean runsNormally() {
        return true;
    }

    /** Runs the next {@code ticks} ticks as fast as the machine allows. */
    public void requestGameToSprint(long ticks) {
        sprintTicksLeft = ticks;
    }

    /** Counts one sprinted tick; true while the loop must not wait. */
    public boolean checkShouldSprintThisTick() {
        if (sprintTicksLeft <= 0) return false;
        sprintTicksLeft--;
        return true;
    }
}
