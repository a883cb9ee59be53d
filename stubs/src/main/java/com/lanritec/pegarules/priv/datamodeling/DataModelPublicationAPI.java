// Stand-in for the engine's API (called by its rules) that publishes the data models of applications to
// a storage (named by its prefix, e.g. SRS) and removes them.
package com.lanritec.pegarules.priv.datamodeling;

import java.util.List;
import java.util.Objects;

public interface DataModelPublicationAPI {
    PublicationResult publishModel(String aStorageType, List<ApplicationData> aApplications);

    PublicationResult unPublishModel(String aStorageType, List<ApplicationData> aApplications);

    /** An application by name and version. */
    final class ApplicationData {
        private final String name;
        private final String version;

        public ApplicationData(String aName, String aVersion) {
            name = aName;
            version = aVersion;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }

        @Override
        public boolean equals(Object aOther) {
            if (this == aOther) {
                return true;
            }
            if (!(aOther instanceof ApplicationData)) {
                return false;
            }
            ApplicationData other = (ApplicationData) aOther;
            return Objects.equals(name, other.name) && Objects.equals(version, other.version);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, version);
        }

        @Override
        public String toString() {
            return version == null || version.isEmpty() ? name : name + ":" + version;
        }
    }
}
