/*
 * Handles clicks on the activator's prompt dialogs: the negative button finishes the activity, and
 * the positive button acts on the activator's current dialogType, with values other than 1 to 4
 * doing nothing.
 */
package com.htc.demoflopackageinstaller;

import android.content.DialogInterface;

class ActivatorDialogListener implements DialogInterface.OnClickListener
{
	final DemoActivator activator;
	
	ActivatorDialogListener(DemoActivator activator)
	{
		this.activator = activator;
	}

	@Override
	public void onClick(DialogInterface dialog, int id)
	{
		if(id == DialogInterface.BUTTON_NEGATIVE)
		{
			activator.finish();
		}
		else if(id == DialogInterface.BUTTON_POSITIVE)
		{
			switch(activator.dialogType)
			{
			case 1:
				activator.showPromptDialog(2);
				break;
			// Dialog 2 starts the install service and sets the screen timeout before showing
			// dialog 3, whose positive button then starts the download.
			case 2:
				activator.startInstallService();
				activator.setScreenTimeout();
				activator.showPromptDialog(3);
				break;
			case 3:
				activator.startDownloadService();
				break;
			case 4:
				activator.openSettings();
			}
		}
	}
}
