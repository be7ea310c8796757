/*
 * Records where coverage data comes from: data type, server, build configuration id, build id,
 * build number, finish time and artifact paths. Equality and hash code use only the server and the
 * configuration id, so locations for two builds of one configuration are equal; the job's sets and
 * the tree's location maps depend on this to swap one build for another.
 */
package jetbrains.teamcity.coverage.internal.model;

import jetbrains.teamcity.coverage.ICoverageDataLocation;

import org.jetbrains.annotations.NotNull;

public class CoverageDataLocation  implements ICoverageDataLocation {
    private static final long serialVersionUID = 1L;

    private final String[] myPaths;
    private final String myServer;
    private final String myBuildTypeId;
    private final long myBuildId;
    private final long myBuildTime;
    private final Type myType;
    private final String myBuildNumber;

    /**
     * The paths array is stored as passed, and getArtifactPaths returns that same array.
     */
    public CoverageDataLocation(@NotNull final Type type, @NotNull final String serverUrl, final String buildTypeId, final long buildId, final String buildNumber, final long buildTime, final String[] paths) {
        myType = type;
        myServer = serverUrl;
        myBuildTypeId = buildTypeId;
        myBuildId = buildId;
        myBuildTime = buildTime;
        myBuildNumber = buildNumber;
        myPaths = paths;
    }

    @NotNull
    public String[] getArtifactPaths() {
        return myPaths;
    }

    @NotNull
    public String getServer() {
        return myServer;
    }

    @NotNull
    public String getBuildTypeId() {
        return myBuildTypeId;
    }

    public long getBuildTime() {
        return myBuildTime;
    }

    @NotNull
    public String getBuildNumber() {
        return myBuildNumber;
    }

    public long getBuildId() {
        return myBuildId;
    }

    @NotNull
    public Type getType() {
        return myType;
    }

    @Override
    public int hashCode() {
        // Hashes the text "server-configurationId", for example "s-bt1" for server s and
        // configuration bt1, which matches the two fields that equals compares.
        return String.format("%s-%s", myServer, myBuildTypeId).hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        // Any ICoverageDataLocation is compared by server and configuration id, whatever its
        // class. Anything else falls back to Object identity.
        if (o instanceof ICoverageDataLocation) {
            if (myServer.equals(((ICoverageDataLocation) o).getServer()) && myBuildTypeId.equals(((ICoverageDataLocation) o).getBuildTypeId())) {
                return true;
            }
            else {
                return false;
            }
        }

        return super.equals(o);
    }
}
