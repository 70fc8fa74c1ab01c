/*
 * Renders the problems of one dispatch, each row titled with its number and "ProblemContent", with
 * a nested three-column grid of its "ReplyPhoto" images shown through ImageAdapter. Depending on
 * status, a row shows either the stored reply as read-only text or an editor. One shared
 * TextWatcher is attached to each editor while its row is on screen. It writes to the row whose
 * editor last took focus (etFocusPos), caching the text without spaces in etTextAry and storing a
 * URL-encoded copy as that row's "ProblemReply". Tapping a row's layout saves its position through
 * SharedHelper and opens the bottom dialog; getListData returns the edited array.
 */
package com.example.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.example.mycamera.R;
import com.example.utils.SharedHelper;
import com.example.utils.ShowBottomDialog;
import com.example.utils.SpacesItemDecoration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RecyclerViewAdapterDispatch extends RecyclerView.Adapter<RecyclerViewAdapterDispatch.MyViewHolder> {

    /**
     * The last bound position, overwritten on every bind, so it does not name a tapped or focused
     * row.
     */
    public int position;
    InputMethodManager inputMethodManager = null;
    /**
     * Typed text per row position, so a row that scrolls away and back shows what was typed.
     */
    SparseArray<String> etTextAry = new SparseArray<>();
    /**
     * Row whose editor last gained focus; starts at 0 and is the target of every text change.
     */
    int etFocusPos = 0;
    private JSONArray list;
    private Context context;
    /**
     * The preview dialog in ImageAdapter and the bottom dialog are both built on this context.
     */
    private Context activityContext;
    private SharedHelper helper;
    /**
     * "查看" shows read-only text; "补充回复" edits starting from the stored reply; any other value
     * edits starting empty.
     */
    private String status;
    private ShowBottomDialog showBottomDialog;

    public RecyclerViewAdapterDispatch(Context context, JSONArray list, Context activityContext, String status) {
        this.context = context;
        this.list = list;
        this.status = status;
        this.activityContext = activityContext;
        helper = new SharedHelper(context);

        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public JSONArray getListData() {
        return list;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // A new dialog helper is made per holder and replaces the field; every row's click uses
        // the one in the field when the tap happens.
        showBottomDialog = new ShowBottomDialog(activityContext);

        View view = LayoutInflater.from(context).inflate(R.layout.item_dispatch_detail, parent, false);
        return new MyViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, @SuppressLint("RecyclerView") int position) {

        this.position = position;
        StringBuffer problemNo = new StringBuffer();
        // For example, position 0 with content "漏水" gives "问题1:漏水".
        problemNo.append("问题").append(position + 1).append(":").append(
                list.getJSONObject(position).getString("ProblemContent"));

        holder.textView.setText(list.getJSONObject(position).getString("ProblemReply"));
        holder.question.setText(problemNo);


        holder.linearLayout.setOnClickListener(v -> {
            // The row is saved under "position" before the dialog opens.
            helper.save("position", position);
            showBottomDialog.BottomDialog(1);
        });

        holder.description.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                // Focus, not the keyboard, selects the row the shared watcher writes to.
                etFocusPos = position;

            }

        });

        // 列表显示操作
        boolean isCheck = false;
        if (!"查看".equals(status)) {
            holder.textView.setVisibility(View.GONE);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
            holder.textView.setVisibility(View.VISIBLE);
            holder.linearLayout.setVisibility(View.GONE);
        }

        // The editor shows what was typed for this row; only 补充回复 starts from the stored reply and
        // keeps delete buttons. Every other status passes isCheck true, which hides them.
        if ("补充回复".equals(status)) {
            // get(key, default) falls back to the stored reply, e.g. an untouched row 2 shows its
            // "ProblemReply".
            holder.description.setText(etTextAry.get(position, list.getJSONObject(position).getString("ProblemReply")));
        } else {
            holder.description.setText(etTextAry.get(position, ""));
            isCheck = true;
        }

        // Each item needs a "ReplyPhoto" object holding an "_Items" array.
        JSONArray imageList = list.getJSONObject(position).getJSONObject("ReplyPhoto").getJSONArray("_Items");

        // Stays null, so ImageAdapter's delete removes only from imageList.
        JSONArray myList = null;

        // Each row's own grid: with no images it has no adapter, so a reused row shows none of
        // another row's photos. The spacing is added once per grid.
        if (imageList.size() > 0) {

            ImageAdapter imageAdapter = new ImageAdapter(this.activityContext, imageList, myList, isCheck);
            GridLayoutManager manager = new GridLayoutManager(context, 3);
            holder.recyclerViewImage.setLayoutManager(manager);
            holder.recyclerViewImage.setAdapter(imageAdapter);
            if (holder.recyclerViewImage.getItemDecorationCount() == 0) {
                holder.recyclerViewImage.addItemDecoration(new SpacesItemDecoration(5, 5));
            }
        } else {
            holder.recyclerViewImage.setAdapter(null);
        }

    }

    // 脱离窗口时移除输入监听，清除焦点并隐藏软键盘
    @Override
    public void onViewDetachedFromWindow(@NonNull MyViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Removing the watcher keeps an off-screen editor from writing into the focused row's
        // data.
        holder.description.removeTextChangedListener(textWatcher);
        holder.description.clearFocus();
        // The keyboard is hidden only when the row leaving is the focused one.
        if (etFocusPos == holder.getAdapterPosition()) {
            inputMethodManager.hideSoftInputFromWindow(holder.description.getWindowToken(), 0);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull MyViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        holder.description.addTextChangedListener(textWatcher);
        // A focused row that comes back regains focus, with the cursor at the end of its text.
        if (etFocusPos == holder.getAdapterPosition()) {
            holder.description.requestFocus();
            holder.description.setSelection(holder.description.getText().length());
        }
    }

    @Override
    public int getItemCount() {

        return this.list.size();
    }

    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // All spaces are removed, e.g. "a b c" is cached as "abc".
            etTextAry.put(etFocusPos, s.toString().replace(" ", ""));

            String problemReply = null;

            try {
                // Stored URL-encoded, e.g. "a&b" becomes "a%26b"; UTF-8 is always supported in
                // Java, so the catch is not expected to run.
                problemReply = URLEncoder.encode(s.toString().replace(" ", ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            list.getJSONObject(etFocusPos).put("ProblemReply", problemReply);
        }
    };

    /**
     * Row views: title, editor, read-only reply, tap area and photo grid.
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {
        TextView question;
        EditText description;
        TextView textView;
        LinearLayout linearLayout;
        RecyclerView recyclerViewImage;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            question = itemView.findViewById(R.id.textView);
            description = itemView.findViewById(R.id.edit_question);
            textView = itemView.findViewById(R.id.text_dispatch);
            linearLayout = itemView.findViewById(R.id.linearLayout);
            recyclerViewImage = itemView.findViewById(R.id.recyclerView3);
        }
    }
}
