/*
 * Reads PackageInfo.signingInfo, which Android fills only when signing certificates were requested
 * and otherwise leaves null.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.SigningInfo;

public final class PackageCompat {

    private PackageCompat() {}

    public static SigningInfo getSigningInfo(PackageInfo packageInfo) {
        return packageInfo.signingInfo;
    }
}
