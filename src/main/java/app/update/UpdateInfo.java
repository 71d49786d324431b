/*
 * Immutable values passed from the manifest check to the prompt and download steps. The
 * constructor's code parameter becomes versionCode, which is compared against the installed
 * version code.
 */
package app.update;

/** Update metadata read from the update feed. */
public final class UpdateInfo
{
    public final String version;
    public final int versionCode;
    public final String apkUrl;
    public final String sha256;
    public final long size;

    public UpdateInfo(String version, int code, String apkUrl, String sha256, long size)
    {
        this.version=version;
        this.versionCode=code;
        this.apkUrl=apkUrl;
        this.sha256=sha256;
        this.size=size;
    }
}
