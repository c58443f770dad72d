/*
 * Holds process-wide game data: the package info read at startup, the base data pack from the
 * assets, and a versioned directory of downloaded patch packs. checkPatchData must run before
 * installPatchFile or mountPatchFilePacks, since it sets the flag both consult, leaves it false on
 * any failure, and wipes the patch directory whenever the stored version differs from the
 * installed versionCode. Patches are numbered consecutively from patch-1.dat, installed at the
 * first free number and mounted highest number first.
 */
package com.brinovan.popbugs;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cobalt.android.FilePack;
import cobalt.android.FileSystem;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Application extends android.app.Application
{
	private FilePack baseDataPack;
	private PackageInfo packageInfo;
	private boolean loadPatchData;

	@Override
	public void onCreate()
	{
		super.onCreate();

		this.loadPackageInfo();
		this.baseDataPack = new FilePack(this.getAssets(), "data.dat");
	}

	public FilePack getBaseDataPack()
	{
		return this.baseDataPack;
	}

	public PackageInfo getPackageInfo()
	{
		return this.packageInfo;
	}

	private void loadPackageInfo()
	{
		try
		{
			PackageManager pm = this.getPackageManager();
			if (pm != null)
				this.packageInfo = pm.getPackageInfo(
					this.getPackageName(),
					PackageManager.GET_SIGNATURES
				);
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			this.packageInfo = null;
		}
	}

	public void checkPatchData()
	{
		this.loadPatchData = false;

		if (this.packageInfo == null)
			return;

		int appVersion = this.packageInfo.versionCode;

		// create patch directory if necessary
		//
		File patchDir = new File(this.getFilesDir(), "patch");
		// mkdir returns false when the directory already exists, so that case is accepted; any
		// other failure stops here with patch loading off.
		if (!patchDir.mkdir() && !(patchDir.exists() && patchDir.isDirectory()))
			return;

		// load patch version
		//
		boolean flushPatchData = true;
		File patchVerFile = new File(patchDir, ".version");
		byte[] patchVerData = Util.readFileContents(patchVerFile);
		if (patchVerData != null && patchVerData.length == 4)
		{
			// Decodes a big-endian int, e.g. bytes 00 00 01 02 give (1 << 8) | 2 = 258; a file of
			// any length other than four forces a flush.
			int patchVerInt = ((patchVerData[0] & 0xFF) << 24) | ((patchVerData[1] & 0xFF) << 16) | ((patchVerData[2] & 0xFF) << 8) | (patchVerData[3] & 0xFF);
			if (patchVerInt == appVersion)
				flushPatchData = false;
		}

		// flush all patch data if version has changed
		//
		if (flushPatchData)
		{
			// The listing includes .version itself, which is rewritten below; a failed delete
			// aborts and leaves patch loading off.
			for (File f : patchDir.listFiles())
			{
				if (!f.delete())
					return;
			}

			byte[] appVerData = new byte[] { (byte)(appVersion >> 24), (byte)(appVersion >> 16), (byte)(appVersion >> 8), (byte)appVersion };
			if (!Util.writeFileContents(patchVerFile, appVerData))
				return;
		}

		this.loadPatchData = true;
	}

	public boolean installPatchFile(File srcFile)
	{
		if (!this.loadPatchData)
			return false;

		File patchDir = new File(this.getFilesDir(), "patch");

		for (int i = 0; ; ++i)
		{
			File patchFile = new File(patchDir, String.format("patch-%d.dat", i + 1));
			if (!patchFile.exists())
			{
				// Clears the slot just past the target so a leftover file there cannot extend the
				// numbered chain once this install fills the gap.
				File forgottenPatchFile = new File(patchDir, String.format("patch-%d.dat", i + 2));
				if (forgottenPatchFile.exists() && !forgottenPatchFile.delete())
					return false;

				if (!srcFile.exists())
					return false;

				return srcFile.renameTo(patchFile);
			}
		}
	}

	public void mountPatchFilePacks(FileSystem.MountPointList mountPoints)
	{
		if (!this.loadPatchData)
			return;

		File patchDir = new File(this.getFilesDir(), "patch");
		List<File> patches = new ArrayList<File>();

		for (int i = 0; ; ++i)
		{
			File patchFile = new File(patchDir, String.format("patch-%d.dat", i + 1));
			if (!patchFile.exists())
				break;

			patches.add(patchFile);
		}

		// Reversal puts the highest-numbered patch first, so it is added to the mount list before
		// older ones.
		Collections.reverse(patches);

		for (int i = 0; i < patches.size(); ++i)
		{
			FilePack pack;
			try
			{
				pack = new FilePack(patches.get(i));
			}
			catch (Exception ex)
			{
				// patch file could not be opened, so delete it and all that follow (the newer ones,
				// which come before it in the reversed list)
				for (; i >= 0; --i)
					patches.get(i).delete();

				return;
			}

			mountPoints.add("/", pack);
		}
	}
}
