/*
 * Chooses the underlying network for the VPN and keeps the last pick, per-network block times, an
 * exclusion set and a candidate with its expiry. select clears the candidate, marks a selection
 * pending and stores the result of pick, and reset clears all of this state. pick drops VPN,
 * offline, zero-priority and excluded networks, and uses only unblocked ones whenever there are
 * any. It then looks, in order, for a validated default, for any default when nothing is
 * validated, for the current pick or a better validated one, and finally for the best by
 * validation and then priority.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import app.checks.Checks;
import functions.Supplier;

public final class RouteSelector {
    public final LinkedHashMap<Object, Object> attempts = new LinkedHashMap<>();
    /**
     * Values are clock readings. A network stays blocked while its stored time is later than
     * clock.get(). Entries are only removed by reset, never when they expire.
     */
    public final LinkedHashMap<Object, Long> blockedUntil = new LinkedHashMap<>();
    public final LinkedHashSet<Object> excluded = new LinkedHashSet<>();
    /**
     * Returns the current time as a Number; the no-argument constructor uses ProfileIdTask kind 2
     * as this clock.
     */
    public final Supplier clock;
    public Long candidateExpiry;
    public Object candidate;
    public Object selected;
    public long candidateTime;
    public boolean pending;

    public RouteSelector(Supplier clock) {
        this.clock = clock;
    }

    public RouteSelector() {
        this(new ProfileIdTask(2));
    }

    public final void reset() {
        pending = false;
        selected = null;
        excluded.clear();
        attempts.clear();
        blockedUntil.clear();
        clearCandidate();
    }

    /**
     * The result can be null when no candidate passes filterUsable.
     */
    public final Object select(ArrayList<NetworkCandidate> candidates) {
        pending = true;
        clearCandidate();
        selected = pick(candidates);
        return selected;
    }

    public final Object pick(ArrayList<NetworkCandidate> input) {
        ArrayList<NetworkCandidate> usable = filterUsable(input);
        ArrayList<NetworkCandidate> unblocked = new ArrayList<>();
        for (NetworkCandidate candidate : usable) {
            if (!isBlocked(candidate.network)) {
                unblocked.add(candidate);
            }
        }
        // If every usable network is blocked, the blocked ones are still used rather than
        // returning nothing.
        if (!unblocked.isEmpty()) {
            usable = unblocked;
        }
        NetworkCandidate defaultNetwork = null;
        for (NetworkCandidate candidate : usable) {
            if (candidate.isDefault && candidate.validated) {
                defaultNetwork = candidate;
                break;
            }
        }
        if (defaultNetwork != null) {
            return defaultNetwork.network;
        }
        NetworkCandidate validated = null;
        if (!usable.isEmpty()) {
            for (NetworkCandidate candidate : usable) {
                if (candidate.validated) {
                    validated = candidate;
                    break;
                }
            }
        }
        // The default network is only taken when no candidate is validated
        if (validated == null) {
            NetworkCandidate defaultCandidate = null;
            for (NetworkCandidate candidate : usable) {
                if (candidate.isDefault) {
                    defaultCandidate = candidate;
                    break;
                }
            }
            if (defaultCandidate != null) {
                return defaultCandidate.network;
            }
        }
        NetworkCandidate current = null;
        for (NetworkCandidate candidate : usable) {
            if (Checks.areEqual(candidate.network, selected)) {
                current = candidate;
                break;
            }
        }
        // For example, if the current pick is unvalidated with priority 5 and another network is
        // validated with priority 1, the validated one wins. A validated current pick at priority
        // 5 is only replaced by a validated one above 5, and the highest such priority wins, with
        // the first one kept on ties.
        if (current != null) {
            ArrayList<NetworkCandidate> better = new ArrayList<>();
            for (NetworkCandidate candidate : usable) {
                if (candidate.validated && (!current.validated || candidate.priority > current.priority)) {
                    better.add(candidate);
                }
            }
            NetworkCandidate bestBetter = null;
            for (NetworkCandidate candidate : better) {
                if (bestBetter == null || candidate.priority > bestBetter.priority) {
                    bestBetter = candidate;
                }
            }
            if (bestBetter != null && bestBetter.network != null) {
                return bestBetter.network;
            }
            return current.network;
        }
        NetworkCandidate fallback = null;
        for (NetworkCandidate candidate : usable) {
            // Without a current pick, a validated network beats an unvalidated one and then a
            // higher priority wins, with the first one kept on ties; for example (validated, 1)
            // beats (unvalidated, 9).
            if (fallback == null || (candidate.validated && !fallback.validated) || (candidate.validated == fallback.validated && candidate.priority > fallback.priority)) {
                fallback = candidate;
            }
        }
        return fallback == null ? null : fallback.network;
    }

    public final ArrayList<NetworkCandidate> filterUsable(ArrayList<NetworkCandidate> input) {
        ArrayList<NetworkCandidate> result = new ArrayList<>();
        for (NetworkCandidate candidate : input) {
            if (!candidate.isVpn && candidate.hasInternet && candidate.priority > 0 && !excluded.contains(candidate.network)) {
                result.add(candidate);
            }
        }
        return result;
    }

    public final boolean isBlocked(Object network) {
        Long value = blockedUntil.get(network);
        // A missing entry falls back to Long.MIN_VALUE, so a network with no stored time is never
        // blocked.
        long expiresAt = value != null ? value : Long.MIN_VALUE;
        return expiresAt > ((Number) clock.get()).longValue();
    }

    public final void clearCandidate() {
        candidate = null;
        candidateExpiry = null;
    }
}
