package io.velvitor.persistence.interfaces

interface IReadAllDao<T> {
    fun getAll(): List<T>;
}
