/*
 * Stand-in for the framework's hidden android.content.pm.IPackageInstallObserver, which SDK 35 no
 * longer carries. Only the interface and its abstract Stub that the app's observers extend;
 * InstallFlags.installPackage calls packageInstalled when a PackageInstaller session finishes.
 */
package android.content.pm;

public interface IPackageInstallObserver {
    void packageInstalled(String packageName, int returnCode);

    abstract class Stub implements IPackageInstallObserver {
    }
}
