/*
 * A RadioGroup that places its children left to right and starts a new row when the next child,
 * with its margins and the horizontal padding, would pass the width. onMeasure sums the row
 * heights and takes the widest row for the wrapped size. onLayout repeats the same wrapping to
 * place each child. Both cast child layout params to MarginLayoutParams.
 */
package com.example.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioGroup;

//流式布局多选框
public class FlowRadioGroup extends RadioGroup
{
    private final static String TAG = "RadioGroupEx";

    public FlowRadioGroup(Context context)
    {
        super(context);
    }

    public FlowRadioGroup(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int modeWidth = MeasureSpec.getMode(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);
        int modeHeight = MeasureSpec.getMode(heightMeasureSpec);

        // 记录如果是wrap_content是设置的宽和高
        int width = 0;
        int height = 0;

        int lineWidth = 0;
        int lineHeight = 0;
        //  测量子view
        this.measureChildren(widthMeasureSpec, heightMeasureSpec);
        int cCount = getChildCount();

        for (int i = 0; i < cCount; i++)
        {
            View child = getChildAt(i);

            // 子View占据的宽度
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            // Margins are included so this row test matches the one in onLayout.
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            // 换行时候
            if (lineWidth + childWidth + getPaddingLeft() + getPaddingRight() > sizeWidth)
            {
                //由于换行，保存上一行的行宽和累积的高度
                width = Math.max(lineWidth, width);
                // The finished row's height is added only when a new row starts. For example, with
                // width 300, no padding and children 120 wide, the third child gives 240+120>300
                // and opens row two.
                height += lineHeight;

                // 重置行宽和行高
                lineWidth = childWidth;
                // A child wider than the whole row still gets a row of its own. When it comes
                // first, the row before it adds height 0.
                lineHeight = childHeight;

            }
            else  // 否则累加值lineWidth,lineHeight取最大高度
            {
                // lineWidth leaves out padding, which is why the test above adds it.
                lineWidth += childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
            }
            // 如果是最后一个，则将当前记录的最大宽度和当前lineWidth做比较
            if (i == cCount - 1)
            {
                //记录一行的最大高
                height += lineHeight;
                //记录可以使用的区域宽度
                width = Math.max(lineWidth, width);
            }

        }

        // wrap_content
        int wrapWidth = width + getPaddingLeft() + getPaddingRight();
        // With no children, the wrapped size is just the padding.
        int wrapHeight = height + getPaddingTop() + getPaddingBottom();

        // EXACTLY takes the parent size. AT_MOST and UNSPECIFIED both take the wrapped size, even
        // when it passes an AT_MOST limit.
        setMeasuredDimension(modeWidth == MeasureSpec.EXACTLY ? sizeWidth : wrapWidth,
                modeHeight == MeasureSpec.EXACTLY ? sizeHeight : wrapHeight);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int cCount = this.getChildCount();
        int finishLineHeight = 0;
        // These cursors give the left edge of the next slot and the top of the current row.
        int lTotalLength = this.getPaddingLeft(); // 总长度
        int lTotalHeight = this.getPaddingTop(); // 总行高

        int childLeft;
        int childTop;

        for (int i = 0; i < cCount; i++)
        {
            View childView = getChildAt(i);
            int childWidth = childView.getMeasuredWidth();
            int childHeight = childView.getMeasuredHeight();
            MarginLayoutParams lp = (MarginLayoutParams) childView.getLayoutParams();

            // 换行情况
            if ((lTotalLength + lp.leftMargin + childWidth + lp.rightMargin + this.getPaddingRight()) > (r - l))
            {
                // This test uses the laid-out width r - l, where onMeasure used the spec size.
                lTotalLength = this.getPaddingLeft();
                lTotalHeight += finishLineHeight;
                // 保存行高，初始化行宽
                finishLineHeight = getChildAt(i).getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

            }
            else  // 没有换行，取高值
            {
                // The row height is the tallest child in the row, margins included, and it moves
                // the next row down.
                finishLineHeight = Math.max(finishLineHeight, childHeight + lp.topMargin + lp.bottomMargin);
            }

            childLeft = lTotalLength + lp.leftMargin;
            childTop = lTotalHeight + lp.topMargin;
            //为子view进行布局
            childView.layout(childLeft, childTop, childLeft + childView.getMeasuredWidth(), childTop + childView.getMeasuredHeight());

            // The cursor moves past the child and both of its margins, so the next child's left
            // margin is added on top.
            lTotalLength = lTotalLength + lp.leftMargin + childView.getMeasuredWidth() + lp.rightMargin;

        }
    }
}
