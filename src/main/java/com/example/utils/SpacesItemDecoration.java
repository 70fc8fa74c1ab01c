/*
 * Gives every RecyclerView item the same inset on left, right and top and a separate bottom inset;
 * e.g. space 8 and bottomSpace 16 leave 24 between two items stacked vertically.
 */
package com.example.utils;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {
    private int space;
    private int bottomSpace;
    public SpacesItemDecoration(int space,int bottomSpace) {
        this.space = space;
        this.bottomSpace=bottomSpace;
    }
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.top = space;
        outRect.bottom = bottomSpace;
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = space;
        }

    }



}
