/*
 * Stores each added string, then passes it to the single listener, which must be set before add.
 */
package io.velvitor.tests

class StringEmitter() {

    companion object {
        interface Listener { fun onAdd(string: String) }
    }

    var arrayList = ArrayList<String>()
    lateinit var listener: Listener

    fun add(string: String) {
        arrayList.add(string)
        listener.onAdd(string)
    }

}
