/*
 * Lets ApkInstallHelper's install observer start the lock-screen demo after that package installs.
 */
package com.htc.demoflopackageinstaller.demorecovery;

interface InstallCallback
{
	void startLockScreenDemo();
}
