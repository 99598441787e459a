/*
 * Acts as a startup gate: with a valid page cache it goes straight to HomeActivity, and otherwise
 * it builds the cache on a background coroutine. It loads verses through QuranRepository,
 * paginates them with Paginator, reports progress in a TextView, saves the result through
 * PageStore and then opens HomeActivity. Any error leaves the activity open with the message.
 */
package app.selvirex

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PrepareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = PageStore(this)
        // With a cache present, no layout is set before the activity finishes.
        if (store.hasPageCache()) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_prepare)
        val status = findViewById<TextView>(R.id.status)

        // The Default dispatcher keeps loading and pagination off the main thread, and
        // lifecycleScope ties the job to this activity.
        lifecycleScope.launch(Dispatchers.Default) {
            try {
                val repository = QuranRepository(this@PrepareActivity)
                val verses = repository.loadVerses()
                var pageCount = 0
                var lastReported = -1
                val cache = Paginator(this@PrepareActivity, repository).buildPages(verses) { page, totalVerses ->
                    pageCount++
                    if (page != lastReported && (page % 50 == 0 || page == totalVerses)) {
                        lastReported = page
                        // The callback runs off the main thread, so the view is updated through
                        // post.
                        status.post {
                            status.text = "Preparing pages… $page/$totalVerses  (pages: $pageCount)"
                        }
                    }
                }
                store.savePageCache(cache)
                // Navigation moves back to the main thread once the cache file is written.
                withContext(Dispatchers.Main) {
                    startActivity(Intent(this@PrepareActivity, HomeActivity::class.java))
                    finish()
                }
            } catch (t: Throwable) {
                withContext(Dispatchers.Main) {
                    status.text = "Failed to prepare pages:\n" + (t.message ?: t.javaClass.simpleName)
                }
            }
        }
    }
}
