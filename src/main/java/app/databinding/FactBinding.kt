package app.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import dk.jp.android.R

/** The views of res/layout/article_content_fact.xml: a fact box: its header, which expands it, and its content. */
class FactBinding private constructor(
    override val root: LinearLayout,
    val tvHeader: TextView,
    val factList: RecyclerView,
) : ViewBinding {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): FactBinding {
            val root = inflater.inflate(R.layout.article_content_fact, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /** Throws NullPointerException when rootView lacks one of the views. */
        @JvmStatic
        fun bind(rootView: View): FactBinding = FactBinding(
            rootView as LinearLayout,
            rootView.findViewById(R.id.tv_header),
            rootView.findViewById(R.id.fact_list),
        )
    }
}
