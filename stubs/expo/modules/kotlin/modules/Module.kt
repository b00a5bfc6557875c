// Stand-in for expo-modules-core's Module and ModuleDefinition, the Expo host runtime that loads
// this module: just the members the module calls, plus name, constants and call() for a host.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context

class AppContext(var reactContext: Context?, var currentActivity: Activity?)

abstract class Module {
    lateinit var appContext: AppContext
    abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val constants: Map<String, Any?>, private val functions: Map<String, (List<Any?>) -> Any?>) {
    /** Calls the function defined under [name] with [args], as the host does from JavaScript. */
    fun call(name: String, vararg args: Any?): Any? = functions.getValue(name)(args.toList())
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder {
    private var name = ""
    private val constants = mutableMapOf<String, Any?>()
    private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

    fun Name(name: String) { this.name = name }
    fun Constants(vararg pairs: Pair<String, Any?>) { constants += pairs }
    fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
    fun AsyncFunction(name: String, body: () -> Any?) { functions[name] = { body() } }
    /**
     * Runs the body at once on the caller's thread and casts arguments unchecked. Expo runs
     * AsyncFunction bodies off the JS thread, converts arguments and resolves a promise.
     */
    fun <P0> AsyncFunction(name: String, body: (P0) -> Any?) { functions[name] = { body(it[0] as P0) } }
    fun <P0, P1> AsyncFunction(name: String, body: (P0, P1) -> Any?) { functions[name] = { body(it[0] as P0, it[1] as P1) } }
    fun <P0, P1, P2> AsyncFunction(name: String, body: (P0, P1, P2) -> Any?) { functions[name] = { body(it[0] as P0, it[1] as P1, it[2] as P2) } }
    fun build() = ModuleDefinitionData(name, constants, functions)
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
