/*
 * Message-only exception that Generator sends inside error notifications.
 */
package io.velvitor.tests

class MyException(s: String): Exception(s) {

}
