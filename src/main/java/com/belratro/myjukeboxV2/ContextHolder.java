/*
 * Holds one Android Context, stored by the package-private constructor in a package-visible field.
 */
package com.belratro.myjukeboxV2;

import android.content.Context;

public class ContextHolder 
{
	Context context;
	
	ContextHolder(Context context)
	{
		this.context = context;
	}
}
