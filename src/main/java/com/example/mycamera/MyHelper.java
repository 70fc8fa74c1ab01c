/*
 * Splits a container into equal tiles for video participants and reads room video settings from
 * the default SharedPreferences. caclSubViewRect picks a column count h and a row count v from the
 * participant count, and places one rect per participant row by row. caclSubViewRectEx uses a
 * different table and fills the whole h by v grid.
 */
package com.example.mycamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class MyHelper
{
    public static List<SubViewRect> caclSubViewRect(int width, int height, int size)
    {
        List<SubViewRect> subViewRects = new ArrayList<SubViewRect>();

        int margin_left, margin_top, subWidth, subHeight, h, v;

        // Zero participants yield an empty list, so a caller's loop over participants places
        // nothing.
        if (size == 0)
        {
            return subViewRects;
        }
        else if (size <= 2)
        {
            // One or two participants are stacked in a single column, each as wide as the
            // container.
            h = 1;
            v = size;
        }
        else if(size <= 3)
        {
            h = 2;
            v = 2;
        }
        else if(size <= 4)
        {
            h = 2;
            v = 2;
        }
        else if(size <= 8)
        {
            h = 2;
            v = 4;
        }
        else if (size <= 12)
        {
            h = 2;
            v = 6;
        }
        else if (size <= 15)
        {
            h = 3;
            v = 5;
        }
        else if (size <= 18)
        {
            h = 3;
            v = 6;
        }
        else if (size <= 21)
        {
            h = 3;
            v = 7;
        }
        else
        {
            // More participants keep three columns and add rows.
            h = 3;
            // Beyond 21, rows are rounded up; 25 participants give 3 columns and 9 rows.
            v = (size + 2) / 3;
        }

        // Integer division leaves any remainder pixels unused at the right and bottom edges.
        subWidth = width / h;
        subHeight = height / v;
        // Three participants get a 2x2 grid with the first tile centred on the top row. At
        // 720x1280 this gives (180,0), (0,640) and (360,640), each 360x640.
        if (size == 3)
        {
            margin_left = subWidth / 2;
            margin_top = 0;
            SubViewRect rect = new SubViewRect(margin_left, margin_top, subWidth, subHeight);
            subViewRects.add(rect);

            margin_left = 0;
            margin_top = subHeight;
            rect = new SubViewRect(margin_left, margin_top, subWidth, subHeight);
            subViewRects.add(rect);
            margin_left = subWidth;
            rect = new SubViewRect(margin_left, margin_top, subWidth, subHeight);
            subViewRects.add(rect);
        }
        else
        {
            for (int i = 0; i < size; i++)
            {
                // h acts as the column count: i % h picks the column and i / h the row. With h=2,
                // i=4 lands at column 0, row 2.
                margin_left = (i % h) * subWidth;
                margin_top = (i / h) * subHeight;
                SubViewRect rect = new SubViewRect(margin_left, margin_top, subWidth, subHeight);
                subViewRects.add(rect);
            }
        }
        return subViewRects;
    }

    public static List<SubViewRect> caclSubViewRectEx(int width, int height, int size)
    {
        List<SubViewRect> subViewRects = new ArrayList<SubViewRect>();

        int h, v;
        if (size == 0)
        {
            return subViewRects;
        }
        else if (size == 1)
        {
            h = 1;
            v = 1;
        }
        else if (size == 2)
        {
            h = 2;
            v = 1;
        }
        else if(size <= 6)
        {
            // Columns are rounded up, so 5 participants give 3 columns and 2 rows.
            h = (size + 1) / 2;
            v = 2;
        }
        else if (size <= 12)
        {
            h = (size + 2) / 3;
            v = 3;
        }
        else if (size <= 16)
        {
            h = (size + 3) / 4;
            v = 4;
        }
        else
        {
            // More participants keep four columns and add rows.
            h = 4;
            v = (size + 3) / 4;
        }

        int subWidth = width / h;
        int subHeight = height / v;
        // Every cell of the h by v grid gets a rect, so the list can be longer than size. Seven
        // participants give 3x3, which is 9 rects.
        for (int j = 0; j < v; j++)
        {
            int margin_top = j * subHeight;
            for (int i = 0; i < h; i++)
            {
                int margin_left = i * subWidth;
                SubViewRect rect = new SubViewRect(margin_left, margin_top, subWidth, subHeight);
                subViewRects.add(rect);
            }
        }
        return subViewRects;
    }

    public static int caclRequestVideoSize(SubViewRect subViewRect)
    {
        // Returns the same value for every rect; the argument is not read.
        return 4;
    }

    private static final String ROOM_RESOLUTION = "RoomResolution";
    private static final String ROOM_FRAMERATE = "RoomFramerate";

    public static int getResolution(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to 1 when no resolution has been stored.
        return settings.getInt(ROOM_RESOLUTION, 1);
    }

    public static int getFramerate(Context context)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getInt(ROOM_FRAMERATE, 24); //默认24fps
    }
}
