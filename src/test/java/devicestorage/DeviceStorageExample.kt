package devicestorage

import android.app.Activity
import android.provider.MediaStore
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.ModuleDefinitionData
import mediastore.MediaStoreProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Does the Expo host's part on Robolectric's device: the MediaStore stand-in, an app context and an activity. */
fun startModule(): Pair<DeviceStorageModule, ModuleDefinitionData> {
    ShadowEnvironment.addExternalDir("storage")
    Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val module = DeviceStorageModule().apply { appContext = AppContext(RuntimeEnvironment.getApplication(), activity) }
    return module to module.definition()
}

/** Runs the calls in -Dcalls="name arg [list,arg]; name arg" and prints each result or error. */
@RunWith(RobolectricTestRunner::class)
class DeviceStorageExample {
    @Test
    fun run() {
        val definition = startModule().second
        println("${definition.name} ${definition.constants}")
        System.getProperty("calls").orEmpty().split(';').map { it.trim().split(Regex("\\s+")) }.filter { it[0].isNotEmpty() }.forEach { words ->
            val arguments = words.drop(1).map { word ->
                if (word.startsWith("[")) word.removeSurrounding("[", "]").split(',').filter { it.isNotEmpty() } else word
            }
            // runCatching lets a failing call print its error while the remaining calls still run.
            val result = runCatching { definition.call(words[0], *arguments.toTypedArray()) }
            println("${words.joinToString(" ")} -> " + result.fold({ "$it" }, { "${it.javaClass.name}: ${it.message}" }))
            // Each check removes one intent from Robolectric's started list, so each intent is
            // printed only once.
            shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.let { println("  started $it") }
        }
    }
}
