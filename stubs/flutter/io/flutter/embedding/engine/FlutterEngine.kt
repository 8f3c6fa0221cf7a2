// Stand-in for the Flutter embedding (io.flutter.*), which no registry here serves: only the
// members this project calls. The Dart side is played through binaryMessenger.send.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
