// Stand-in for the S3 bucket of the secondary storage that archived cases are copied to: each object
// is a file under the folder that the node setting archival/secondaryStorageDirectory names (blank:
// ArchivedCases in the temporary directory), at the path of its key.
package com.lanritec.stubs.s3;

import com.lanritec.pegarules.exec.external.basic.SystemSettings;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.inject.Inject;

public class S3ObjectStore {
    private final SystemSettings settings;

    @Inject
    public S3ObjectStore(SystemSettings aSettings) {
        settings = aSettings;
    }

    /** The folder of the objects (the setting as it is now). */
    public Path getRoot() {
        String folder = settings.getDynamic("archival", "secondaryStorageDirectory");
        return folder == null || folder.isBlank() ? Paths.get(System.getProperty("java.io.tmpdir"), "ArchivedCases") : Paths.get(folder);
    }

    private Path pathOf(String aKey) throws IOException {
        Path root = getRoot().toAbsolutePath().normalize();
        Path path = root.resolve(aKey).normalize();
        if (!path.startsWith(root) || path.equals(root)) {
            throw new IOException("Invalid object key " + aKey);
        }
        return path;
    }

    /** Stores the object under the key, replacing one that is there. */
    public void putObject(String aKey, byte[] aContent) throws IOException {
        Path path = pathOf(aKey);
        Files.createDirectories(path.getParent());
        Files.write(path, aContent);
    }
}
