/*
 * Binds a list of ChooseInfo rows, each a text label and a checkbox, into a ListView. Data is the
 * list shown. DataAll, when given through the two-list setData, is a second list whose items with
 * the same guid take the same check state whenever a row's box changes. Tapping the label toggles
 * the box, so both the label and the box go through one check handler.
 */
package com.example.searchselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.example.model.ChooseInfo;
import com.example.mycamera.R;

import java.util.List;

public class SearchSelectAdapter extends BaseAdapter
{

    private List<ChooseInfo> Data,DataAll;
    private LayoutInflater inflater;


    public SearchSelectAdapter(Context context, List<ChooseInfo> data)
    {
        super();
        Data = data ;
        //得到一个LayoutInfalter对象用来导入布局
        inflater = LayoutInflater.from(context);
    }


    public void setData(List<ChooseInfo> data) {
        Data = data;
    }
    
    public void setData(List<ChooseInfo> list,List<ChooseInfo> listall) {
        Data = list;
        DataAll = listall;
    }
    
    public void setData() {
    }

    @Override
    public int getCount()
    {
        // Data must be non-null by the time the list asks for a count, since the constructor
        // stores whatever list it is given.
        return Data.size() ;
    }

    @Override
    public ChooseInfo getItem(int position)
    {
        return Data.get(position) ;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;
        if (convertView == null) {
            //导入布局并赋值给convertview
            convertView = inflater.inflate(R.layout.list_cell_select_single, null);
            viewHolder = new ViewHolder(convertView);
            // 绑定对象
            convertView.setTag(viewHolder);
        } else {
            //获取缓存对象
            viewHolder = (ViewHolder) convertView.getTag();
        }


        // Listeners are reattached on every bind so the lambdas capture this call's position, even
        // when the view is recycled.
        CheckBox ckb = convertView.findViewById(R.id.ckb);
        TextView tv = convertView.findViewById(R.id.tv_select_info);
        tv.setOnClickListener(v -> {
            ckb.setChecked(!ckb.isChecked());
        });
        ckb.setOnCheckedChangeListener((buttonView, isChecked) -> {
            Data.get(position).setCheck(isChecked);
            if(DataAll != null) {
                for (ChooseInfo ci : DataAll) {
                    if(ci.getGuid().equals(Data.get(position).getGuid())) {
                        ci.setCheck(isChecked);
                    }
                }
            }
        });
        viewHolder.info.setText(Data.get(position).getValue());
        // If the recycled box's state differs, this call fires the handler set above with this
        // row's position, which writes the row's own value back into Data and DataAll and so
        // leaves them unchanged.
        viewHolder.checkBox.setChecked(Data.get(position).getCheck());

        return convertView;
    }


    static class ViewHolder {
        TextView info;
        CheckBox checkBox;

        public ViewHolder(View view) {
            info = view.findViewById(R.id.tv_select_info);
            checkBox = view.findViewById(R.id.ckb);
        }
    }

}
