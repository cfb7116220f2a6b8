/*
 * Keeps the rd6_tag_text_row TextView of one tag row so RD6RecyclerViewAdapter can set its text
 * without looking it up on each bind.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ixberio.roomdisplay.v6.library.R;

public class RD6TagViewHolder extends RecyclerView.ViewHolder
{
  protected TextView item;

  public RD6TagViewHolder(View itemView)
  {
    super(itemView);
    item = itemView.findViewById(R.id.rd6_tag_text_row);

  }

}
