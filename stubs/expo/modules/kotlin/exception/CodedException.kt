// Stand-in for expo-modules-core's CodedException and the Exceptions the module throws.
package expo.modules.kotlin.exception

/**
 * Carries only a message here, while Expo's CodedException also has an error code.
 */
open class CodedException(message: String?) : Exception(message)

object Exceptions {
    class ReactContextLost : CodedException("The react context has been lost.")
    class MissingActivity : CodedException("The current activity is no longer available.")
}
