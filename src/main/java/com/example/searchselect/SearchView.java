package com.example.searchselect;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A search box: the search key of the keyboard hands the typed text to the listener.
 */
public class SearchView extends LinearLayout {
    private final EditText editText;
    private SearchViewListener searchViewListener;

    public interface SearchViewListener {
        boolean onSearch(String text);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        editText = new EditText(context);
        editText.setHint("搜索");
        editText.setSingleLine(true);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        editText.setOnEditorActionListener((v, actionId, event) ->
                searchViewListener != null && searchViewListener.onSearch(editText.getText().toString()));
        addView(editText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setSearchViewListener(SearchViewListener listener) {
        this.searchViewListener = listener;
    }
}
