/*
 * Builds the main activity with Robolectric and checks that it runs under the Hilt-generated
 * JpApplication, has reached RESUMED, has inflated its fragment container and has received each
 * injected field.
 */
package dk.jp.android

import androidx.lifecycle.Lifecycle
import dagger.hilt.internal.GeneratedComponentManager
import dk.jp.android.app.JpApplication
import dk.jp.android.features.articleList.ArticleListActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun appStartsIntoTheMainActivityWithItsLayoutAndInjectedFields() {
        // setup() takes the activity through create, start and resume, which is why the lifecycle
        // check expects RESUMED.
        val activity = Robolectric.buildActivity(ArticleListActivity::class.java).setup().get()

        val application = activity.application
        assertTrue(application is JpApplication)
        // The cast holds only because Hilt generates the application's base class.
        assertNotNull((application as GeneratedComponentManager<*>).generatedComponent())
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertNotNull(activity.findViewById(R.id.fragment_container))
        // lateinit fields throw when Hilt did not inject them
        assertNotNull(activity.consentManagement)
        assertNotNull(activity.database)
        assertNotNull(activity.analyticsFacade)
        assertNotNull(activity.navigator)
        assertNotNull(activity.audioUrlProvider)
        assertNotNull(activity.cacheLookup)
    }
}
