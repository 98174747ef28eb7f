/*
 * Holds the state of one connection attempt. Identity and environment data are fixed when the
 * record is created: ticket, request id, profile hash, app version, start time as UTC text and as
 * elapsed milliseconds, network kind and validation. Progress fields are public and non-final so
 * they can be updated in place: endpoints, stage, failure reason, handshake flag and finish data.
 * equals, hashCode and toString cover all nineteen fields, including the mutable ones, so two
 * records are equal only while every field matches.
 */
package app.tunnel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import app.util.EmptyLists;

/**
 * Запись о попытке подключения.
 */
public final class ConnectionRecord {
        public final RequestTicket ticket;
        public final String requestId;
        public final String profileHash;
        public final String versionName;
        public final Long versionCode;
        public final String startedAtUtc;
        public final long startElapsedMs;
        public final String networkKind;
        public final Boolean networkValidated;
        /**
         * endpointCount starts null independently of endpoints, so the count and the list can be
         * set separately.
         */
        public Integer endpointCount;
        public List endpoints;
        public final SocketState ipv4;
        public final SocketState ipv6;
        public Stage stage;
        public FailureReason reason;
        public Boolean handshakeObserved;
        public Long finishedElapsedMs;
        public boolean finished;
        /**
         * The reference is final, so progress can only change this list's contents, never swap the
         * list.
         */
        public final List milestones;

        /**
         * A new record starts at Stage.PREPARE, unfinished, with no endpoint count, endpoints from
         * EmptyLists.EMPTY, empty milestones and fresh socket states for both families.
         */
        public ConnectionRecord(RequestTicket ticket, String requestId, String profileHash, String versionName, Long versionCode, String startedAtUtc, long startElapsedMs, String networkKind, Boolean networkValidated) {
            this.ticket = ticket;
            this.requestId = requestId;
            this.profileHash = profileHash;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.startedAtUtc = startedAtUtc;
            this.startElapsedMs = startElapsedMs;
            this.networkKind = networkKind;
            this.networkValidated = networkValidated;
            this.endpointCount = null;
            this.endpoints = EmptyLists.EMPTY;
            this.ipv4 = new SocketState();
            this.ipv6 = new SocketState();
            this.stage = Stage.PREPARE;
            this.reason = null;
            this.handshakeObserved = null;
            this.finishedElapsedMs = null;
            this.finished = false;
            this.milestones = new ArrayList();
        }

        /**
         * Two records are equal when every field matches. stage and reason are compared by
         * identity as enum constants, and startElapsedMs and finished by value. All other fields
         * go through Objects.equals, which also treats two nulls as equal. The same object returns
         * true at once.
         */
        @Override
        public final boolean equals(Object other) {
            if (this != other) {
                if (other instanceof ConnectionRecord) {
                    ConnectionRecord entry = (ConnectionRecord) other;
                    if (Objects.equals(this.ticket, entry.ticket) && Objects.equals(this.requestId, entry.requestId) && Objects.equals(this.profileHash, entry.profileHash) && Objects.equals(this.versionName, entry.versionName) && Objects.equals(this.versionCode, entry.versionCode) && Objects.equals(this.startedAtUtc, entry.startedAtUtc) && this.startElapsedMs == entry.startElapsedMs && Objects.equals(this.networkKind, entry.networkKind) && Objects.equals(this.networkValidated, entry.networkValidated) && Objects.equals(this.endpointCount, entry.endpointCount) && Objects.equals(this.endpoints, entry.endpoints) && Objects.equals(this.ipv4, entry.ipv4) && Objects.equals(this.ipv6, entry.ipv6) && this.stage == entry.stage && this.reason == entry.reason && Objects.equals(this.handshakeObserved, entry.handshakeObserved) && Objects.equals(this.finishedElapsedMs, entry.finishedElapsedMs) && this.finished == entry.finished && Objects.equals(this.milestones, entry.milestones)) {
                        return true;
                    }
                }
                return false;
            }
            return true;
        }

        @Override
        public final int hashCode() {
            // Uses the 31-multiplier scheme over all nineteen fields in declaration order, with
            // nullable fields contributing 0 when null. ticket, requestId, profileHash,
            // startedAtUtc, networkKind, endpoints, ipv4, ipv6, stage and milestones are
            // dereferenced directly, so they must be non-null here. Example: ticket hash 1 and
            // requestId hash 2 give hashCode 31, then hashCode1 = (2 + 31) * 31 = 1023.
            int hashCode = this.ticket.hashCode() * 31;
            int hashCode1 = (this.requestId.hashCode() + hashCode) * 31;
            int hashCode2 = (this.profileHash.hashCode() + hashCode1) * 31;
            String str2 = this.versionName;
            int hashCode3 = (hashCode2 + (str2 == null ? 0 : str2.hashCode())) * 31;
            Long l = this.versionCode;
            int hashCode4 = (hashCode3 + (l == null ? 0 : l.hashCode())) * 31;
            int hashCode5 = (this.startedAtUtc.hashCode() + hashCode4) * 31;
            int hashCode6 = (Long.hashCode(this.startElapsedMs) + hashCode5) * 31;
            int hashCode7 = (this.networkKind.hashCode() + hashCode6) * 31;
            Boolean bool = this.networkValidated;
            int hashCode8 = (hashCode7 + (bool == null ? 0 : bool.hashCode())) * 31;
            Integer num = this.endpointCount;
            int hashCode9 = (hashCode8 + (num == null ? 0 : num.hashCode())) * 31;
            int hashCode10 = (this.endpoints.hashCode() + hashCode9) * 31;
            int hashCode11 = (this.ipv4.hashCode() + hashCode10) * 31;
            int hashCode12 = (this.ipv6.hashCode() + hashCode11) * 31;
            int hashCode13 = (this.stage.hashCode() + hashCode12) * 31;
            FailureReason failureReason = this.reason;
            int hashCode14 = (hashCode13 + (failureReason == null ? 0 : failureReason.hashCode())) * 31;
            Boolean bool2 = this.handshakeObserved;
            int hashCode15 = (hashCode14 + (bool2 == null ? 0 : bool2.hashCode())) * 31;
            Long l2 = this.finishedElapsedMs;
            int hashCode16 = (hashCode15 + (l2 != null ? l2.hashCode() : 0)) * 31;
            int hashCode17 = (Boolean.hashCode(this.finished) + hashCode16) * 31;
            // The last field is added without a further multiplication, and int overflow simply
            // wraps. Because stage, milestones and other mutable fields take part, the value
            // changes as the record is updated.
            return this.milestones.hashCode() + hashCode17;
        }

        @Override
        public final String toString() {
            RequestTicket u = this.ticket;
            String str = this.requestId;
            String str2 = this.profileHash;
            String str3 = this.versionName;
            Long l = this.versionCode;
            String str4 = this.startedAtUtc;
            long j = this.startElapsedMs;
            String str5 = this.networkKind;
            Boolean bool = this.networkValidated;
            Integer num = this.endpointCount;
            List list = this.endpoints;
            SocketState u2 = this.ipv4;
            SocketState u3 = this.ipv6;
            Stage currentStage = this.stage;
            FailureReason failureReason = this.reason;
            Boolean bool2 = this.handshakeObserved;
            Long l2 = this.finishedElapsedMs;
            boolean z = this.finished;
            List list2 = this.milestones;
            // The text starts with Entry( rather than the class name; lists and socket states
            // appear through their own toString.
            return "Entry(ticket=" + u + ", requestId=" + str + ", profileHash=" + str2 + ", versionName=" + str3 + ", versionCode=" + l + ", startedAtUtc=" + str4 + ", startElapsedMs=" + j + ", networkKind=" + str5 + ", networkValidated=" + bool + ", endpointCount=" + num + ", endpoints=" + list + ", ipv4=" + u2 + ", ipv6=" + u3 + ", stage=" + currentStage + ", reason=" + failureReason + ", handshakeObserved=" + bool2 + ", finishedElapsedMs=" + l2 + ", finished=" + z + ", milestones=" + list2 + ")";
        }
}
