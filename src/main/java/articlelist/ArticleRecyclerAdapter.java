package articlelist;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

import app.util.ListDiffer;

import io.y_2;

/**
 * Subclasses supply bind, clear, reload, hasItems and getHost. Diffing comes through ListDiffer.
 */
public abstract class ArticleRecyclerAdapter
        extends RecyclerView.h_2
        implements ListDiffer {
    public abstract void bind(Context context, Map map);
    public abstract void clear();
    public abstract y_2 getHost();
    public abstract boolean hasItems();
    public abstract void reload();
}
