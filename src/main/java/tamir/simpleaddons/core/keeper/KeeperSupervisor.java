package tamir.simpleaddons.core.keeper;

import java.util.ArrayDeque;
import java.util.Deque;

import tamir.simpleaddons.core.config.AddonConfig;

/**
 * The offline Keeper state machine: wait for the world, join, stay online, and
 * rejoin after a disconnect - with exponential backoff and an attempt guard.
 *
 * <p>Pure logic: the client session handler asks {@link #tick} what to do and
 * reports results back. Rules enforced here:
 * <ul>
 *   <li>After each failed attempt, wait {@code rejoinDelaySeconds * 2^failures}
 *       (at most 2^6, capped at 5 minutes).</li>
 *   <li>Give up after {@code maxRejoinAttemptsPerHour} attempts; the Keeper must
 *       be toggled to resume.</li>
 * </ul>
 */
public final class KeeperSupervisor {

    /**
     * DISABLED is the only state cleared when the Keeper is toggled on; tick() moves it to WAITING
     * on the first enabled tick.
     */
    public enum State {
        DISABLED,
        /** Waiting for the world to be ready. */
        WAITING,
        /** A join is in flight; waiting for joinSucceeded/joinFailed. */
        JOINING,
        /** Connected with the keeper account. */
        ONLINE,
        /** Waiting out a backoff delay before the next join. */
        BACKING_OFF,
        /** Stopped because auto-rejoin is off or by the attempt guard. */
        GAVE_UP
    }

    /** What the client loop should do this tick. */
    public enum Action {
        NONE,
        /** Start a join now. */
        JOIN,
        /** Leave the current session. */
        LEAVE
    }

    public record Status(State state, String detail, long onlineSinceMillis,
                         int attemptsLastHour, int deaths, int rejoins, String lastError) {
    }

    private State state = State.DISABLED;
    private long nextAttemptAt;
    private int consecutiveFailures;
    private long onlineSince = -1L;
    private int deaths;
    private int rejoins;
    private String lastError = "";
    private final Deque<Long> attempts = new ArrayDeque<>();

    public synchronized State state() {
        return state;
    }

    /**
     * Decide the next action for this client tick.
     *
     * @param now         current millis
     * @param worldReady  whether the client is in a world right now
     * @param online      whether the connection is live
     */
    public synchronized Action tick(long now, boolean worldReady, boolean online, AddonConfig.Keeper cfg) {
        // Forget join attempts older than one hour.
        while (!attempts.isEmpty() && now - attempts.peekFirst() > 3_600_000L) {
            // Attempts are appended in time order, so stopping at the first entry less than an
            // hour old leaves the window exact.
            attempts.removeFirst();
        }
        // Turning the Keeper off keeps the hourly attempt log, deaths, rejoins and the last error,
        // so toggling it back on does not reset the attempt guard.
        if (!cfg.enabled) {
            State before = state;
            state = State.DISABLED;
            consecutiveFailures = 0;
            onlineSince = -1L;
            // If we were in a session, ask the client to leave it.
            if (online || before == State.ONLINE) {
                return Action.LEAVE;
            }
            return Action.NONE;
        }
        // nextAttemptAt = now lets the first join start as soon as the world is ready, with no
        // delay.
        if (state == State.DISABLED) {
            state = State.WAITING;
            nextAttemptAt = now;
        }
        if (!worldReady) {
            return Action.NONE;
        }
        // A live connection wins over every state, including GAVE_UP and JOINING, and clears the
        // failure streak.
        if (online) {
            if (state != State.ONLINE) {
                state = State.ONLINE;
                onlineSince = now;
                consecutiveFailures = 0;
            }
            return Action.NONE;
        }
        // Not online from here on.
        switch (state) {
            case JOINING -> {
                // Join in flight; wait for joinSucceeded/joinFailed.
                return Action.NONE;
            }
            case GAVE_UP -> {
                return Action.NONE;
            }
            // rejoins counts every drop from ONLINE, even when auto-rejoin is off. The first
            // rejoin after a drop uses the plain delay without backoff, e.g. 10 s gives 10 000 ms.
            case ONLINE -> {
                // Just disconnected. Move to backoff and plan the next join.
                state = State.BACKING_OFF;
                onlineSince = -1L;
                rejoins++;
                if (!cfg.autoRejoin) {
                    state = State.GAVE_UP;
                    lastError = "Keeper left and auto-rejoin is off.";
                    return Action.NONE;
                }
                nextAttemptAt = now + cfg.rejoinDelaySeconds * 1000L;
                return Action.NONE;
            }
            default -> {
                // WAITING / BACKING_OFF: wait out the delay, then join.
                if (now < nextAttemptAt) return Action.NONE;
                // The guard is checked only when a join is due. A limit of 0 gives up on the very
                // first attempt.
                if (attempts.size() >= cfg.maxRejoinAttemptsPerHour) {
                    state = State.GAVE_UP;
                    lastError = "Too many join attempts in one hour (" + attempts.size() + "); "
                            + "toggle the Keeper to retry.";
                    return Action.NONE;
                }
                // The attempt is logged before its result is known, so successful joins also count
                // toward the hourly limit.
                attempts.addLast(now);
                state = State.JOINING;
                return Action.JOIN;
            }
        }
    }

    /**
     * Sets ONLINE whatever the current state is.
     */
    public synchronized void joinSucceeded(long now) {
        state = State.ONLINE;
        onlineSince = now;
        consecutiveFailures = 0;
        lastError = "";
    }

    public synchronized void joinFailed(long now, String error, AddonConfig.Keeper cfg) {
        consecutiveFailures++;
        lastError = error == null ? "unknown error" : error;
        // Even the first failure doubles the delay. With a 5 s delay, failure 1 waits 10 000 ms
        // and failure 6 would wait 320 000 ms, which is capped to 300 000 ms. The shift stops at
        // 2^6, so long streaks cannot overflow.
        long delay = Math.min(300_000L, cfg.rejoinDelaySeconds * 1000L * (1L << Math.min(6, consecutiveFailures)));
        nextAttemptAt = now + delay;
        state = State.BACKING_OFF;
    }

    public synchronized void died() {
        deaths++;
    }

    /** Re-arm and clear the failure history. */
    public synchronized void resetFailures() {
        // JOINING, ONLINE and DISABLED keep their state. nextAttemptAt = 0 lets a WAITING Keeper
        // join on its next ready tick.
        consecutiveFailures = 0;
        attempts.clear();
        lastError = "";
        if (state == State.GAVE_UP || state == State.BACKING_OFF) {
            state = State.WAITING;
        }
        nextAttemptAt = 0L;
    }

    public synchronized Status status(long now) {
        String detail = switch (state) {
            case DISABLED -> "Disabled";
            case WAITING -> "Waiting for the world";
            case JOINING -> "Joining";
            case ONLINE -> "Online";
            // A late tick cannot show a negative wait, and integer division truncates, so 1 999 ms
            // left shows as "1 s".
            case BACKING_OFF -> "Reconnecting in " + Math.max(0, (nextAttemptAt - now) / 1000L) + " s";
            case GAVE_UP -> "Stopped";
        };
        return new Status(state, detail, onlineSince, attempts.size(), deaths, rejoins, lastError);
    }
}
