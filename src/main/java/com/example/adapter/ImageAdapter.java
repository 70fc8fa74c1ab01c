/*
 * Shows a grid of image items from a fastjson array, loading each with Glide from its "ImageUrl"
 * or, failing that, "imageUrl" field. Tapping a picture opens a dialog that fills the window with
 * it, and tapping the dialog's image closes it. Tapping a row's delete icon removes that index
 * from the shown array. Unless the "status" saved through SharedHelper is empty or equals 查看, it
 * also removes the same index from a second array. Both arrays are held by reference, so removals
 * change the caller's data, and a true isCheck hides the delete icons.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.bumptech.glide.Glide;
import com.example.Enum.EnumOperate;
import com.example.mycamera.MyApplication;
import com.example.mycamera.R;
import com.example.utils.SharedHelper;
import com.example.utils.WindowUtils;

import java.util.Objects;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.MyViewHolder> {

    /**
     * Items shown and counted; deletes remove from this same array in place.
     */
    private JSONArray list;
    /**
     * Kept index-aligned with list on delete; may be null, in which case only list changes.
     */
    private JSONArray myList;
    private Context context;
    /**
     * Unboxed during binding, so it must not be null.
     */
    private Boolean isCheck;
    private SharedHelper helper;

    public ImageAdapter(Context context, JSONArray list, JSONArray myList, Boolean isCheck) {
        this.context = context;
        this.myList = myList;
        this.list = list;
        this.isCheck = isCheck;
        // Built on the application context, not on the context passed in.
        helper = new SharedHelper(MyApplication.getInstance().getApplicationContext());
    }



    public JSONArray getList() {
        return list;
    }

    public Boolean getCheck() {
        return isCheck;
    }

    public void setCheck(Boolean check) {
        isCheck = check;
    }

    /**
     * Replaces the array without notifying; the caller must refresh the adapter itself.
     */
    public void setList(JSONArray list) {
        this.list = list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_dispatch_picture, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {

        //点击删除按钮就是删除当前item
        holder.imageView_delete.setOnClickListener((View view) -> {
            // The index captured at bind time; notifyDataSetChanged below rebinds every row, so
            // each listener gets a current index again.
            list.remove(position);

            //查询状态 如果不为空且不是查看 同步删除myList中对应项
            String status = helper.read("status", "");

            // With nothing saved the default "" skips the sync, as does 查看.
            if (!"".equals(status) && !EnumOperate.查看.toString().equals(status)) {

                if (myList != null && myList.size() > 0) {
                    // Assumes myList has at least position + 1 entries, matching list item for
                    // item.
                    myList.remove(position);
                }
            }
            // A full refresh rather than an item removal, so every remaining row's captured
            // position is renewed.
            notifyDataSetChanged();
        });

        //显示整张图片
        holder.imageView.setOnClickListener((View view) -> {
            String imageUrl = list.getJSONObject(position).getString("ImageUrl");
            if (imageUrl == null) {
                imageUrl = list.getJSONObject(position).getString("imageUrl");
            }
            final Dialog dialog = new Dialog(context);
            //点击Dialog外部消失
            dialog.setCanceledOnTouchOutside(true);
            //设置ImageView
            ImageView iv = new ImageView(context);
            //ImageView 的点击事件
            iv.setOnClickListener((View v) -> dialog.dismiss());

            // The view is sized to the full window width and height.
            iv.setLayoutParams(new LinearLayout.LayoutParams(WindowUtils.getWindowWidth(context), WindowUtils.getWindowHeight(context)));

            disPlayImage(context, imageUrl, 0, iv);

            dialog.setContentView(iv);

            // The window's size and black background are applied after show().
            dialog.show();

            WindowManager.LayoutParams params = Objects.requireNonNull(dialog.getWindow()).getAttributes();//获得窗口属性。
            params.width = WindowUtils.getWindowWidth(context);
            params.height = WindowUtils.getWindowHeight(context);
            dialog.getWindow().setBackgroundDrawableResource(R.color.black);
            dialog.getWindow().setAttributes(params);

        });

        // The tag is the bound position.
        holder.itemView.setTag(position);

        if (isCheck) {
            holder.imageView_delete.setVisibility(View.GONE);
        }

        // A null URL makes disPlayImage look the URL up from the item at position.
        disPlayImage(context, null, position, holder.imageView);

    }

    @Override
    public int getItemCount() {

        return list.size();
    }

    @SuppressLint("CheckResult")
    private void disPlayImage(Context context, String imageUrl, int position, ImageView imageView) {

        // With a null URL, the item at position is read under "ImageUrl", then "imageUrl", as the
        // preview does.
        imageUrl = imageUrl == null ? list.getJSONObject(position).getString("ImageUrl") : imageUrl;
        imageUrl = imageUrl == null ? list.getJSONObject(position).getString("imageUrl") : imageUrl;

        // Shows the loading drawable until the image arrives and the error drawable if the load
        // fails; a 10% size thumbnail is loaded first.
        Glide.with(context)
                .load(imageUrl)
                .placeholder(R.drawable.loding)
                .error(R.drawable.error)
                .thumbnail(0.1f)
                .into(imageView);

    }

    static class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        ImageView imageView_delete;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.item_img);
            imageView_delete = itemView.findViewById(R.id.imageView_delete);
        }
    }
}
