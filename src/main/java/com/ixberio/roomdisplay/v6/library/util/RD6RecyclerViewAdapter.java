/*
 * Binds a list of TagRow items to rd6_row_tag rows, putting each row's tag text into the TextView
 * held by RD6TagViewHolder.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.ixberio.roomdisplay.v6.library.R;

import java.util.ArrayList;
import java.util.List;

public class RD6RecyclerViewAdapter extends RecyclerView.Adapter<RD6TagViewHolder>
{
  private List<TagRow> listData = new ArrayList<>();
  protected View itemView;
  public RD6RecyclerViewAdapter(List<TagRow> listData) {
    // The list is kept by reference, so the caller's later changes show up only after the adapter
    // is notified.
    this.listData = listData;
  }

  @Override
  public RD6TagViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {

    // itemView holds only the most recently inflated row, not the row for any given position.
    itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rd6_row_tag, parent, false);
    // Every new row starts at half opacity.
    itemView.setAlpha(0.5f);
    return new RD6TagViewHolder(itemView);
  }

  @Override
  public void onBindViewHolder(RD6TagViewHolder holder, int position)
  {
    holder.item.setText(listData.get(position).getTag());
  }

  @Override
  public int getItemCount()
  {
    // A null list counts as zero items, so RecyclerView binds nothing.
    if (listData != null)
    {
      return listData.size();
    }
    return 0;
  }


}
