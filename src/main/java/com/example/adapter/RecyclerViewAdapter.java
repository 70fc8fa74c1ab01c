/*
 * Lists dispatch records from a fastjson array, each row showing the converted "DispatchDate", the
 * "AuditStateVal" status and an action label taken from the status: 待回复 gives 回复, 已回复 gives 补充回复,
 * 已归档 gives 查看. The adapter is itself the click listener of every row view. On a click it passes
 * the row's tag position to the listener set through setonItemClickListener.
 */
package com.example.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.example.Enum.EnumOperate;
import com.example.Enum.EnumStatus;
import com.example.mycamera.R;
import com.example.utils.TimeUtils;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.MyViewHolder>
    implements View.OnClickListener
{
  private Context context;
  private JSONArray list;
  /**
   * Holds the most recently inflated row; each onCreateViewHolder overwrites it.
   */
  private View rowView;
  /**
   * 短按的监听器
   */
  private OnItemClickListener mOnItemClickListener = null;

  public RecyclerViewAdapter(Context context, JSONArray list)
  {
    this.context = context;
    this.list = list;
  }

  @Override
  public void onClick(View v)
  {
    // setonItemClickListener must be called before any click. The tag is the position set in
    // onBindViewHolder; a voided row has none and opens nothing.
    if (list != null && v.getTag() != null)
    {
      //把短按的监听回调给监听器
      mOnItemClickListener.onItemClick(v, (Integer) v.getTag());
    }

  }

  /**
   * item短按的监听器的接口
   */
  public interface OnItemClickListener
  {
    /**
     * position is the adapter position read from the clicked row's tag.
     */
    void onItemClick(View view, int position);
  }

  public void setonItemClickListener(OnItemClickListener listener)
  {
    this.mOnItemClickListener = listener;
  }

  @NonNull
  @Override
  public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
  {
    rowView = LayoutInflater.from(context).inflate(R.layout.item_dispatch, parent, false);

    MyViewHolder holder = new MyViewHolder(rowView);
    //在Adapter提供的方法中，给每一个item添加点击监听
    rowView.setOnClickListener(this);

    return holder;
  }

  @Override
  public void onBindViewHolder(@NonNull MyViewHolder holder, int position)
  {
    // A missing status becomes "", e.g. null gives "": not voided, so the date shows, the status
    // text is empty, no label matches, and the tag is set so a click still opens.
    String status = list.getJSONObject(position).getString("AuditStateVal") == null ? "" : list.getJSONObject(position).getString("AuditStateVal");
    // The date is converted for every row, voided ones included, but shown only for the others.
    String date = TimeUtils.convertDate((String) list.getJSONObject(position).get("DispatchDate"));

    // Voided rows get no date, status, label or tag, and a reused row keeps none of another's.
    holder.textViewDate.setText("");
    holder.textViewStatus.setText("");
    holder.textViewAction.setText("");
    holder.itemView.setTag(null);
    // An enum constant's toString() is its name, so the raw status text is compared with the
    // Chinese names.
    if (!EnumStatus.已作废.toString().equals(status))
    {
      holder.textViewDate.setText(date);
      holder.textViewStatus.setText(status);

      // A status matches at most one of these checks; any status not listed leaves the action
      // label blank.
      if (EnumStatus.待回复.toString().equals(status)){
        holder.textViewAction.setText(EnumOperate.回复.toString());
      }

      if (EnumStatus.已回复.toString().equals(status)){
        holder.textViewAction.setText(EnumOperate.补充回复.toString());
      }

      if (EnumStatus.已归档.toString().equals(status)){
        holder.textViewAction.setText(EnumOperate.查看.toString());
      }

      holder.itemView.setTag(position);
    }
  }

  @Override
  public int getItemCount()
  {
    return list.size();
  }

  /**
   * Row views: date, status and action label.
   */
  class MyViewHolder extends RecyclerView.ViewHolder {
        TextView textViewDate;
        TextView textViewStatus;
        TextView textViewAction;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            textViewDate = itemView.findViewById(R.id.textView_date);
            textViewStatus = itemView.findViewById(R.id.textView_status);
            textViewAction = itemView.findViewById(R.id.textView10);
        }
    }
}
