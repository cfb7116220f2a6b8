/*
 * Swaps two views between their parents; each is added as the last child of the other's parent,
 * not at its previous index.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {
	
	public static void switchChild(View first, View second) {
		
		ViewGroup parent1 = (ViewGroup)first.getParent();
		ViewGroup parent2 = (ViewGroup)second.getParent();
		
		parent1.removeView(first);
		parent2.removeView(second);
		
		parent1.addView(second);
		parent2.addView(first);
	}
	
}
