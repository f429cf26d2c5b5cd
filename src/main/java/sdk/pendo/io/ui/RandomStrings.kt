/*
 * Builds random strings of digits and ASCII letters from one shared SecureRandom.
 */
package sdk.pendo.io.ui

import java.security.SecureRandom

class RandomStrings {
    companion object {
        private val alphabet: String = ('0'.rangeTo('9')).joinToString("") +
                ('a'.rangeTo('z')).joinToString("") +
                ('A'.rangeTo('Z')).joinToString("")
        /**
         * setSeed adds the 20 generated bytes to the generator's seeding rather than replacing it.
         */
        private val random = SecureRandom().apply { setSeed(generateSeed(20)) }

        /**
         * Each character is an independent uniform pick from the 62-character alphabet; a length
         * of 8 gives 8 characters, and any length below 1 gives "".
         */
        fun randomString(length: Int): String {
            if (length < 1) return ""
            val sb = StringBuilder(length)
            for (i in 0 until length) {
                val index = random.nextInt(alphabet.length)
                sb.append(alphabet[index])
            }
            return sb.toString()
        }
    }
}
