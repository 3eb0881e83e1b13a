/*
 * Shows a job ad's title and image and opens its URL on click. update only stores the ad, and the
 * views are filled when bind runs, which onViewAttachedToWindow also triggers.
 */
package app.frontpage.blockheader

import android.view.View
import databinding.JobAdBinding
import app.image.loadImage
import app.util.openUriIfOnline
import dk.jp.android.entities.jobAds.JobAd

class JobAdViewHolder(view: View) : BaseBlockViewHolder(view), View.OnAttachStateChangeListener {
    /**
     * Job to view model
     */
    private var jobAd: JobAd? = null

    fun update(jobAd: JobAd) {
        this.jobAd = jobAd
    }

    fun bind() {
        // With no stored ad, bind does nothing and the views keep whatever they showed before.
        jobAd?.let { job ->
            val binding = JobAdBinding.bind(itemView)
            binding.title.text = job.title
            binding.imgJob.loadImage(job.imageUrl)
            binding.clickArea.setOnClickListener { job.openJobAdUrl(it) }
        }
    }

    private fun JobAd.openJobAdUrl(view: View) = openUriIfOnline(view.context, url)

    // View attached to window
    override fun onViewAttachedToWindow(v: View) {
        bind()
    }

    // View detached from window
    override fun onViewDetachedFromWindow(v: View) {
        // Nothing to do on detach
    }
}
