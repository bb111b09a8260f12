/*
 * Shows a small, non-modal progress spinner dialog over the game activity and removes it again.
 * Show and Hide post their work to the UI thread, and the one mSpinnerDialog field acts as both
 * the dialog handle and the visible flag: it is set when the dialog is built and cleared in
 * Dismiss.
 */
package com.evrivel.ue4;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

public class SystemSpinner
{
	private GameActivity mActivity = null;
	protected Dialog mSpinnerDialog = null;

	SystemSpinner(GameActivity mainActivity)
	{
		this.mActivity = mainActivity;
	}

	/**
	 * Default placement of {centre x, centre y, size}. For example, a 1920x1080 screen gives {960,
	 * 540, 64}.
	 */
	public int[] Init()
	{
		return new int[] {  this.mActivity.GScreenWidth / 2,  this.mActivity.GScreenHeight / 2, 64 };
	}
	
	public void Show(final int PosX, final int PosY, final int Size)
	{
		this.mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A Show call while a dialog already exists does nothing, so repeated calls never
				// stack spinners.
				if (mSpinnerDialog == null)
				{
					mSpinnerDialog = new Dialog(mActivity);
					mSpinnerDialog.setCancelable(false);
					mSpinnerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					try
					{
						Window window = mSpinnerDialog.getWindow();
						window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						window.setGravity(Gravity.TOP | Gravity.LEFT);
						window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
						window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

						WindowManager.LayoutParams windowAttr = window.getAttributes();
						// Top-left gravity makes x and y the window's corner, so half the size is
						// subtracted to centre it on PosX and PosY. For example, 960 with size 64
						// gives 928.
						windowAttr.x = PosX - Size / 2;
						windowAttr.y = PosY - Size / 2;

						mSpinnerDialog.setContentView(new ProgressBar(mActivity), new ViewGroup.LayoutParams(Size, Size));
						mSpinnerDialog.show();
					}
					catch (Exception e)
					{
						GameActivity.Log.debug("System Spinner Show Exception: " + e);
						// Already on the UI thread here, so Dismiss is called directly to drop a
						// half-built dialog.
						Dismiss();
					}
				}
			}
		});
	}

	public void Hide()
	{
		this.mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Dismiss();
			}
		});
	}
	
	private void Dismiss()
	{
		if (mSpinnerDialog != null)
		{
			try
			{
				mSpinnerDialog.dismiss();
			}
			catch (Exception e)
			{
				GameActivity.Log.debug("System Spinner Hide Exception: " + e);
			}
			// Cleared even when dismiss throws, so the next Show builds a fresh dialog.
			mSpinnerDialog = null;
		}
	}	
	
	/**
	 * Show is posted asynchronously, so this can still return false just after Show returns.
	 */
	public boolean IsVisible()
	{
		return mSpinnerDialog != null;
	}
}
