package app.frontpage.sync

import app.frontpage.model.ArticleListFrontpage

/** The state of the list shown: loading, its rows, or the failure that ended the load. */
typealias FrontpageState = SyncResult<ArticleListFrontpage>
