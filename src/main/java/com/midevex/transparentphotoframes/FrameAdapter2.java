/*
 * Gives a RecyclerView one ImageView per drawable id in the given array, each a square 90 dp wide
 * converted to pixels by SplashScreen.dpToPx. Cells are built in code instead of being inflated,
 * and binding only swaps the drawable.
 */
package com.midevex.transparentphotoframes;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The editor's horizontal frames list: one square image cell per frame resource.
 */
public class FrameAdapter2 extends RecyclerView.Adapter<FrameAdapter2.FrameHolder> {
    private final Context context;
    /**
     * The caller's array is held, not copied. Its length is the item count, and each entry is read
     * again whenever a cell is bound.
     */
    private final int[] frameResIds;

    public FrameAdapter2(Context context, int[] frameResIds) {
        this.context = context;
        this.frameResIds = frameResIds;
    }

    @Override
    public int getItemCount() {
        return frameResIds.length;
    }

    @Override
    public FrameHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        int size = SplashScreen.dpToPx(90);
        // The params come from RecyclerView because the ImageView is the cell itself and is added
        // straight into the list.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        return new FrameHolder(imageView);
    }

    @Override
    public void onBindViewHolder(FrameHolder holder, int position) {
        holder.imageView.setImageResource(frameResIds[position]);
    }

    static class FrameHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;

        FrameHolder(ImageView imageView) {
            super(imageView);
            this.imageView = imageView;
        }
    }
}
