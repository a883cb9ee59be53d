// Stand-in for the engine's presence record as the public API sees it: an operator's state, the
// time of the first log-in and the sessions, each with its requestor, node, device and state.
package com.lanritec.pegarules.pub.presence;

import java.util.List;

public interface PresenceRecord {
    /** The states, ranked by value: a record that merges sessions takes the highest. */
    enum State {
        OFFLINE(0), DISCONNECTED(5), AWAY(10), ACTIVE(20);

        private final int value;

        State(int aValue) {
            value = aValue;
        }

        public int getValue() {
            return value;
        }

        /** The state of a stored value ("20"), or of a name ("ACTIVE"); OFFLINE when blank. */
        public static State fromString(String aValue) {
            if (aValue == null || aValue.trim().isEmpty()) {
                return OFFLINE;
            }
            for (State state : values()) {
                if (String.valueOf(state.value).equals(aValue.trim()) || state.name().equalsIgnoreCase(aValue.trim())) {
                    return state;
                }
            }
            throw new IllegalArgumentException("No presence state " + aValue);
        }
    }

    String getOperatorId();

    State getState();

    String getLoggedInTime();

    List<Session> getSessions();

    /** One requestor's session. */
    final class Session {
        private final String requestorId;
        private final String nodeId;
        private final String device;
        private final State state;
        private final boolean passivated;

        private Session(Builder aBuilder) {
            requestorId = aBuilder.requestorId;
            nodeId = aBuilder.nodeId;
            device = aBuilder.device;
            state = aBuilder.state;
            passivated = aBuilder.passivated;
        }

        public String getRequestorId() {
            return requestorId;
        }

        public String getNodeId() {
            return nodeId;
        }

        public String getDevice() {
            return device;
        }

        public State getState() {
            return state;
        }

        public boolean isAPassivatedSession() {
            return passivated;
        }

        @Override
        public String toString() {
            return "Session[" + requestorId + ", " + nodeId + ", " + state + (passivated ? ", passivated" : "") + "]";
        }

        public static final class Builder {
            private String requestorId;
            private String nodeId;
            private String device;
            private State state;
            private boolean passivated;

            public Builder setRequestorId(String aRequestorId) {
                requestorId = aRequestorId;
                return this;
            }

            public Builder setNodeId(String aNodeId) {
                nodeId = aNodeId;
                return this;
            }

            public Builder setDevice(String aDevice) {
                device = aDevice;
                return this;
            }

            public Builder setState(State aState) {
                state = aState;
                return this;
            }

            public Builder setIsAPassivatedSession(boolean aPassivated) {
                passivated = aPassivated;
                return this;
            }

            public Session build() {
                return new Session(this);
            }
        }
    }
}
