/*
 * Holds a choice's title, icon and launch Intent as public fields.
 */
package com.Qualaria.CatsRush;

import android.content.Intent;
import android.graphics.drawable.Drawable;

public class CropOption 
{
	public CharSequence title;
	public Drawable icon;
	public Intent appIntent;
}
