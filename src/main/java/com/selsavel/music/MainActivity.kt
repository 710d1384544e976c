/*
 * Builds the Compose UI around a MusicViewModel and sends the data URI of any ACTION_VIEW intent
 * to that view model for playback. Intents arrive at launch in onCreate and later in onNewIntent.
 * Both paths go through handleIntent, and ViewModelProvider returns the same activity-scoped
 * instance, so the UI sees either playback request.
 */
package com.selsavel.music

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.ViewModelProvider
import com.selsavel.music.ui.MusicViewModel
import com.selsavel.music.ui.theme.TTMMUSICTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val viewModel = ViewModelProvider(this)[MusicViewModel::class.java]
        handleIntent(intent, viewModel)
        setContent {
            TTMMUSICTheme {
                TTMMUSICApp(viewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // This makes later reads of `intent` return the new intent instead of the one that
        // launched the activity.
        setIntent(intent)
        val viewModel = ViewModelProvider(this)[MusicViewModel::class.java]
        handleIntent(intent, viewModel)
    }

    private fun handleIntent(intent: Intent?, viewModel: MusicViewModel) {
        // A null intent, any other action, or a view intent without data is ignored.
        if (intent?.action == Intent.ACTION_VIEW) {
            intent.data?.let { uri ->
                viewModel.playExternalUri(uri)
            }
        }
    }
}
