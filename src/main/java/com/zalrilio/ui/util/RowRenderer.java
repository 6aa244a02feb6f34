/*
 * Fills a container view with one inflated row per map in a list, at construction time. Each row
 * takes its values from the map by key, using the keys array and the view id array in parallel, so
 * keys[x] feeds the view viewIds[x]. When the list is null or empty it hides the container, or its
 * FrameLayout parent if it has one, and shows the empty view instead.
 */
package com.zalrilio.ui.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class RowRenderer {

    private int rowLayout;
    private String[] keys;
    private int[] viewIds;
    private List<Map<String, String>> rows;
    private ViewGroup container;
    private View emptyView;
    private LayoutInflater inflater;

    public RowRenderer(Context context, List<Map<String, String>> rows, int rowLayout, String[] from, int[] to,
                       ViewGroup container, View emptyView) {
        this.rowLayout = rowLayout;
        this.keys = from;
        this.viewIds = to;
        this.container = container;
        this.rows = rows;
        this.emptyView = emptyView;
        this.inflater = LayoutInflater.from(context);

        renderRows();

    }

    private void renderRows() {
        // The empty view is hidden first so it appears only on the empty path.
        emptyView.setVisibility(View.GONE);
        if (rows == null || rows.size() == 0) {

            ViewParent parent = container.getParent();

            // Hiding a FrameLayout parent removes the whole framed area, not just the container
            // inside it.
            if (parent instanceof FrameLayout) {
                ((FrameLayout) parent).setVisibility(View.GONE);
            } else {
                container.setVisibility(View.GONE);
            }

            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        TextView textView;
        String key;
        for (Map<String, String> row : rows) {
            // Inflating without attaching keeps the container's layout params on the row; addView
            // then appends it after any existing children.
            ViewGroup tableRow = (ViewGroup) inflater.inflate(rowLayout, container, false);

            // The loop runs to the map's size, so keys and viewIds need at least that many
            // entries; values are found by the key at each index, not by iterating the map.
            for (int x = 0; x < row.size(); x++) {
                key = keys[x];
                textView = (TextView) tableRow.findViewById(viewIds[x]);
                bindText(textView, row.get(key));
            }
            container.addView(tableRow);
        }

    }

    /**
     * Hook for subclasses that need to bind text differently; the default sets it as is.
     */
    protected void bindText(TextView textView, CharSequence text) {
        textView.setText(text);
    }

}
