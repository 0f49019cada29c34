/*
 * ViewHolder that returns its item view typed as T; the constructor accepts only a T.
 */
package com.galtevio.photogallery;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class TypedHolder<T extends View> extends RecyclerView.ViewHolder {
    TypedHolder(T itemView) {
        super(itemView);
    }

    T getView() {
        return (T) itemView;
    }
}
