/*
 * Base adapter for article list blocks that holds BaseBlockViewHolder items. Subclasses take
 * entries through bind, expose header visibility and report emptiness or pending updates.
 */
package articlelist;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import app.frontpage.blockheader.BaseBlockViewHolder;
import app.frontpage.model.ArticleListEntry;

import java.util.Map;

import app.util.ListDiffer;

import kotlinx.coroutines.flow.MutableStateFlow;

/**
 * Subclasses supply bind, clear, reload, isEmpty, hasPendingUpdate and getHeaderShownState. Diffing comes
 * through ListDiffer.
 */
public abstract class ArticleRecyclerAdapter
        extends RecyclerView.Adapter<BaseBlockViewHolder>
        implements ListDiffer {
    public abstract void bind(Context context, Map<Integer, ArticleListEntry> map);
    public abstract void clear();
    /**
     * Because this is a MutableStateFlow, collectors observe each change to whether the header is
     * shown.
     */
    public abstract MutableStateFlow<Boolean> getHeaderShownState();
    public abstract boolean isEmpty();
    public abstract boolean hasPendingUpdate();
    public abstract void reload();
}
