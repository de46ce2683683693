/*
 * Filters directory listings down to entries whose names end in ".apk"; the check is
 * case-sensitive.
 */
package com.htc.demoflopackageinstaller.demorecovery;

import java.io.File;
import java.io.FileFilter;

final class ApkFileFilter implements FileFilter
{
	@Override
	public boolean accept(File pathname)
	{
		return (pathname.getName().endsWith(".apk"));
	}
}
