/*
 * Immutable record of a stage reached and the milliseconds since the attempt started.
 * ConnectionTracker.advanceStage creates these and keeps at most eight per attempt.
 */
package app.tunnel;

public final class Milestone {
    public final Stage stage;
    public final long elapsedMs;

    public Milestone(Stage stage, long elapsedMs) {
        this.stage = stage;
        this.elapsedMs = elapsedMs;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Milestone)) {
            return false;
        }
        Milestone milestone = (Milestone) obj;
        if (this.stage != milestone.stage) {
            return false;
        }
        return this.elapsedMs == milestone.elapsedMs;
    }

    public final int hashCode() {
        // Combines stage and elapsed time with multiplier 31, matching equals, which compares both
        // fields.
        int hashCode = this.stage.hashCode();
        return Long.hashCode(this.elapsedMs) + (hashCode * 31);
    }

    public final String toString() {
        Stage stage = this.stage;
        long j = this.elapsedMs;
        StringBuilder sb = new StringBuilder("Milestone(stage=");
        sb.append(stage);
        sb.append(", elapsedMs=");
        sb.append(j);
        sb.append(")");
        return sb.toString();
    }
}
